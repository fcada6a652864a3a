import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas implements Runnable {
    public static Image splashImage;
    public Sprite playerSprite = null;
    public Sprite targetSprite = null;
    public short cameraX;
    public short cameraY;
    public short tempX;
    public short tempY;
    public short energy;
    public boolean paused = false;
    public int[] standFrames = {8};
    public int[] jumpFrames = {27};
    public int[] fallFrames = {26};
    public int[] walkFrames = {17, 18, 19, 18};
    public int[] attackFrames = {14, 15};
    public int[] climbFrames = {25};
    public int[] hurtFrames = {21};
    public short[][] activeMap;
    public Sprite[] enemySprites = new Sprite[4];
    public byte dialogType;
    public long lastBlinkTime;
    public boolean blinkOn;
    public String[] menuItems = null;
    public boolean redrawNeeded = true;
    public String[] optionLabels;
    public String[] optionValues;
    public byte mainMenuIndex = 0;
    public byte detailSelection = 0;
    public String[] helpLabels = new String[4];
    public byte optionSelection = 0;
    public int[] jumpSpeeds = {5, 5, 4, 3, 2};
    public int charge = 0;
    public byte levelIndex;
    public byte lives;
    public byte bombsLeft;
    public Sprite iconSprite0;
    public Sprite bombsIcon;
    public Sprite chargeIcon;
    public byte energyLevel;
    public byte doorState;
    public byte clearPercent;
    public long elapsedTime;
    public int score;
    public String message;
    public int lineCursor;
    public int messageY;
    public String comboText;
    public int messageX;
    public int messageY2;
    public int messageTimer;
    public int cameraX2;
    public int cameraY2;
    public int viewHeight = 208;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static int screenState;
    public int fadeStep = 0;
    public int animCounter;
    public String[] buttonLabels;
    public int buttonSelection = 0;
    public static int difficulty;
    public static int animTick;
    public static int bestCoins = 0;
    public static int volume = 50;
    public static int highScore = 0;
    public String[] highScoreNamesList = new String[7];
    public int[] highScoreValues = new int[7];
    public static Image[] images = new Image[24];
    public int mapWidth;
    public int mapHeight;
    public LayerManager layers;
    public short[][] layerE;
    public short[][] cellIds;
    public short[][] foregroundGrid;
    public int cameraTileX = 0;
    public int cameraTileY = 0;
    public Image[] iconImages;
    public short[] animPositions;
    public short[][] tileMapObject;
    public Image[][] tileImages;
    public int bufferColumn;
    public int bufferRow;

    private void checkHighScore() {
        // The score is compared times ten against the seventh, lowest entry of the table, so it
        // only reaches the name-entry state when it would make the list.
        if (this.score * 10 > this.highScoreValues[6]) {
            this.setScreenState(16);
        } else {
            this.setScreenState(3);
        }
    }

    private void paintCurrentScreen() {
        Graphics v7 = this.getGraphics();
        v7.setClip(0, 0, 176, 208);
        switch(GameScreen.screenState) {
            case 1:
            case 2: {
                paintFadeScreen(v7, GameScreen.splashImage, this.fadeStep);
                break;
            }
            case 3: {
                this.paintMenu(v7);
                break;
            }
            case 4: {
                this.paintOptionMenu(v7);
                break;
            }
            case 5: {
                this.paintGameScreen(v7);
                break;
            }
            case 6: {
                this.paintTransitionBars(v7);
                break;
            }
            case 7: {
                this.paintLevelIntro(v7);
                break;
            }
            case 8: {
                this.paintLeftMenu(v7);
                break;
            }
            case 9: {
                this.paintOverlayScreen(v7);
                break;
            }
            case 10: {
                if(GameScreen.splashImage != null) {
                    v7.drawImage(GameScreen.splashImage, 88, 104, 3);
                }

                break;
            }
            case 11: {
                this.paintPausedGame(v7);
                break;
            }
            case 12: {
                this.paintStatsScreen(v7);
                break;
            }
            case 13: {
                this.paintDialogBox(v7);
                break;
            }
            case 14: {
                this.paintDualMenu(v7);
                break;
            }
            case 15: {
                this.paintRankingScreen(v7);
                break;
            }
            case 16: {
                this.paintButtonMenu(v7);
                break;
            }
            case 17: {
                v7.setColor(0, 0, 0);
                v7.fillRect(0, 0, 176, 208);
                v7.setColor(255, 255, 255);
                v7.drawString(GameScreen.messages[44], 88, 104, 65);
                v7.drawString(GameScreen.messages[45], 5, 203, 68);
                v7.drawString(GameScreen.messages[46], 171, 203, 72);
                break;
            }
            case 18: {
                this.paintTransitionBars(v7);
                break;
            }
            case 19: {
                this.drawFrame(0, 0, 176, 208, v7);
                this.paintOverlayContent(v7);
                break;
            }
        }

        // Cleared after every frame, so screens that redraw their background only on redrawNeeded
        // paint it just once. Later frames draw only the parts that change.
        this.redrawNeeded = false;
        // GameCanvas draws into an off-screen buffer; nothing becomes visible until this flush.
        this.flushGraphics();
    }

    // Draws the splash image behind a 4x4 dither pattern; cells with 0 stay black.
    private static void paintFadeScreen(Graphics g, Image splash, int step) {
        byte[][] v1;
        byte[][] v0 = null;
        // Steps 1 to 4 let through more and more of the image: 2, 5, 9 and then 12 of each 16
        // cells. Any other step leaves the matrix null, so no dither pass runs.
        if(step == 1) {
            v1 = new byte[][]{{0, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 1}};
        }
        else if(step == 2) {
            v1 = new byte[][]{{0, 0, 1, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}, {1, 0, 0, 1}};
        }
        else if(step == 3) {
            v1 = new byte[][]{{1, 0, 1, 0}, {0, 1, 0, 1}, {1, 0, 1, 0}, {1, 0, 0, 1}};
        }
        else {
            if(step == 4) {
                v1 = new byte[][]{{1, 1, 1, 0}, {0, 1, 1, 1}, {1, 0, 1, 1}, {1, 1, 0, 1}};
            }
            else {
                v1 = v0;
            }
        }

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        // Step 0 leaves the screen fully black. A step outside 1..4 but above 0 shows the image
        // with no mask at all.
        if(step > 0) {
            g.drawImage(splash, 88, 104, 3);
        }

        if(v1 != null) {
            // The pattern is laid in 8-pixel blocks: 26 rows by 22 columns covers 208 by 176. Row
            // and column modulo 4 tile the 4x4 matrix across the screen.
            for(int v2 = 0; v2 < 26; ++v2) {
                for(int v3 = 0; v3 < 22; ++v3) {
                    if(v1[v2 % 4][v3 % 4] == 0) {
                        g.fillRect(v3 << 3, v2 << 3, 8, 8);
                    }
                }
            }

            return;
        }

        // The prompt text appears only once the fade is done, with no mask, and only in state 1.
        if(GameScreen.screenState == 1) {
            g.setFont(GameScreen.smallFont);
            g.setColor(255, 255, 255);
            g.drawString(GameScreen.messages[11], 88, 199, 65);
        }
    }

    private void paintMenu(Graphics v10) {
        int v5;
        int v4;
        // tile the background image over the whole screen
        for(v4 = 0; v4 < 208; v4 += GameScreen.images[13].getHeight()) {
            v5 = 0;
            while(v5 < 176) {
                v10.drawImage(GameScreen.images[13], v5, v4, 20);
                v5 += GameScreen.images[13].getWidth();
            }
        }

        v10.drawImage(GameScreen.images[17], 85, 4, 20);
        v10.drawImage(GameScreen.images[15], 5, 12, 20);
        for(v5 = 0; v5 < this.menuItems.length; ++v5) {
            if(v5 == this.mainMenuIndex) {
                v10.setClip(0, 0, 176, 208);
                v10.setColor(57, 75, 96);
                int v6 = this.measureText(this.menuItems[v5]);
                // The highlight starts 2 pixels left of the centred text at x=122 and is 4 pixels
                // wider, so the label sits inside it with padding.
                v10.fillRect(120 - v6 / 2, 60 + v5 * 11, v6 + 4, 11);
            }

            this.drawCenteredText(this.menuItems[v5], 122, 60 + v5 * 11, v10);
        }

        v10.setClip(0, 0, 176, 208);
    }

    private void paintDualMenu(Graphics graphics) {
        if(this.redrawNeeded) {
            this.paintOptionMenu(graphics);
            graphics.setClip(0, 0, 176, 208);
        }

        this.paintLeftMenu(graphics);
    }

    private void paintOptionMenu(Graphics v11) {
        int v3;
        int v10;
        if(this.redrawNeeded) {
            this.paintGameScreen(v11);
            v11.setClip(0, 0, 176, 208);
        }

        // Centres a box of height cameraTileY+35 on the 104 midline. Items begin 23 pixels below
        // its top, 11 pixels each; for example, cameraTileY 44 gives a 79-pixel box from y=65.
        int v4 = 104 - (this.cameraTileY + 35) / 2;
        this.drawFrame(33, v4, 110, this.cameraTileY + 35, v11);
        for(v3 = 0, v4 += 23, v10 = v4; v3 < this.helpLabels.length; ++v3) {
            if(this.optionSelection == v3) {
                v11.setClip(0, 0, 176, 208);
                v11.setColor(57, 75, 96);
                v11.fillRect(48, v10, 80, 11);
            }

            this.drawCenteredText(this.helpLabels[v3], 88, v10 + 1, v11);
            v10 += 11;
        }
    }

    private void paintLeftMenu(Graphics graphics) {
        int v8 = 104 - (this.cameraTileX + 35) / 2;
        this.drawFrame(26, v8, 125, this.cameraTileX + 35, graphics);
        int v0;
        int v7;
        for(v7 = 0, v8 += 23, v0 = v8; v7 < this.optionLabels.length; ++v7) {
            // A row with a value takes two lines (21 pixels): the label, then the value
            // right-aligned 4 pixels in from x=136. A row without one is a single centred 11-pixel
            // line.
            int v5 = this.optionValues[v7] == null ? 11 : 21;
            if(this.detailSelection == v7) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(57, 75, 96);
                graphics.fillRect(41, v0, 95, v5);
            }

            if(this.optionValues[v7] != null) {
                this.drawText(this.optionLabels[v7], 44, v0 + 1, graphics);
                int v2 = this.measureText(this.optionValues[v7]) + 4;
                this.drawText(this.optionValues[v7], 136 - v2, v0 + 9 + 2, graphics);
            }
            else {
                this.drawCenteredText(this.optionLabels[v7], 88, v0 + 1, graphics);
            }

            v0 += v5;
        }
    }

    private void flushMapBuffer() {
        int v0;
        // Each buffer image covers 2x2 map tiles, so buffer index plus bufferColumn or bufferRow,
        // times 2, gives the map tile at its top left.
        for(v0 = 0; v0 < this.tileImages[0].length; ++v0) {
            int v7 = 0;
            while(v7 < this.tileImages.length) {
                this.flushTile(this.tileImages[v7][v0], (this.bufferColumn + v7) * 2, (this.bufferRow + v0) * 2);
                ++v7;
            }
        }
    }

    private void scrollMapLeft() {
        // Rotates the column array instead of allocating, so the image that scrolls off the right
        // is reused for the new left column and redrawn there.
        Image[] v3 = this.tileImages[this.tileImages.length - 1];
        int v1 = this.tileImages.length - 1;
        while(v1 > 0) {
            this.tileImages[v1] = this.tileImages[v1 - 1];
            --v1;
        }

        this.tileImages[0] = v3;
        // The origin must move before the flush, since flushMapColumn reads bufferColumn to pick
        // the map tiles.
        --this.bufferColumn;
        this.flushMapColumn(0);
    }

    private void scrollMapRight() {
        Image[] v3 = this.tileImages[0];
        int v1 = 0;
        while(v1 < this.tileImages.length - 1) {
            this.tileImages[v1] = this.tileImages[v1 + 1];
            ++v1;
        }

        this.tileImages[this.tileImages.length - 1] = v3;
        ++this.bufferColumn;
        this.flushMapColumn(this.tileImages.length - 1);
    }

    private void scrollMapUp() {
        int v0;
        for(v0 = 0; v0 < this.tileImages.length; ++v0) {
            Image v4 = this.tileImages[v0][this.tileImages[0].length - 1];
            int v2 = this.tileImages[0].length - 1;
            while(v2 > 0) {
                this.tileImages[v0][v2] = this.tileImages[v0][v2 - 1];
                --v2;
            }

            this.tileImages[v0][0] = v4;
        }

        --this.bufferRow;
        this.flushMapRow(0);
    }

    private void scrollMapDown() {
        int v0;
        for(v0 = 0; v0 < this.tileImages.length; ++v0) {
            Image v4 = this.tileImages[v0][0];
            int v2 = 0;
            while(v2 < this.tileImages[0].length - 1) {
                this.tileImages[v0][v2] = this.tileImages[v0][v2 + 1];
                ++v2;
            }

            this.tileImages[v0][this.tileImages[0].length - 1] = v4;
        }

        ++this.bufferRow;
        this.flushMapRow(this.tileImages[0].length - 1);
    }

    private void flushMapColumn(int col) {
        int v0 = 0;
        while(v0 < this.tileImages[col].length) {
            this.flushTile(this.tileImages[col][v0], (this.bufferColumn + col) * 2, (this.bufferRow + v0) * 2);
            ++v0;
        }
    }

    private void flushMapRow(int row) {
        int v0 = 0;
        while(v0 < this.tileImages.length) {
            this.flushTile(this.tileImages[v0][row], (this.bufferColumn + v0) * 2, (this.bufferRow + row) * 2);
            ++v0;
        }
    }

    private void redrawDirtyTiles(boolean[][] dirty) {
        int v0;
        for(v0 = 0; v0 < this.tileImages.length; ++v0) {
            int v1 = 0;
            // The loop stops one short of the last buffer row, so dirty flags in that row are
            // never redrawn.
            while(v1 < this.tileImages[0].length - 1) {
                if(dirty[v0][v1]) {
                    this.flushTile(this.tileImages[v0][v1], (this.bufferColumn + v0) * 2, (this.bufferRow + v1) * 2);
                }

                ++v1;
            }
        }
    }

    // Renders a 2x2 block of map tiles (background and cell layer) into one buffer image.
    private void flushTile(Image target, int col, int row) {
        // Draws on top of whatever is already in the image. An empty cell (id 0) leaves the old
        // pixels, so a reused image keeps its previous content where both layers are empty.
        Graphics v0 = target.getGraphics();
        int v2;
        for(v2 = 0; v2 < 2; ++v2) {
            int v4 = 0;
            while(v4 < 2) {
                // Tiles past the map edge are skipped. This bound check uses layerE and also
                // guards the cellIds lookup, so both grids must share dimensions.
                if(col + v4 < this.layerE.length && row + v2 < this.layerE[0].length) {
                    if(this.layerE[col + v4][row + v2] != 0) {
                        // Tile ids are 1-based, with 0 meaning empty, hence the -1 into
                        // iconImages.
                        v0.drawImage(this.iconImages[this.layerE[col + v4][row + v2] - 1], v4 << 4, v2 << 4, 20);
                    }

                    if(this.cellIds[col + v4][row + v2] != 0) {
                        v0.drawImage(this.iconImages[this.cellIds[col + v4][row + v2] - 1], v4 << 4, v2 << 4, 20);
                    }
                }

                ++v4;
            }
        }
    }

    private void paintGameScreen(Graphics v19) {
        // A negative camera shows area outside the map, so that strip is cleared to black before
        // tiles are drawn.
        if(this.cameraX2 < 0 || this.cameraY2 < 0) {
            v19.setClip(0, 0, 176, 208);
            v19.setColor(0, 0, 0);
            v19.fillRect(0, 0, 176, this.viewHeight);
        }

        int v15 = this.cameraX2 / 16;
        int v1 = this.cameraY2 / 16;
        // 12 columns of 16 pixels cover the 176-pixel width plus one partial tile. The row count
        // adds one for the same reason.
        int v17 = v15 + 12;
        int v18 = v1 + (this.viewHeight / 16 + 1);
        if(v17 >= this.layerE.length) {
            v17 = this.layerE.length - 1;
        }

        if(v18 >= this.layerE[0].length) {
            v18 = this.layerE[0].length - 1;
        }

        int bufferCol = v15 / 2;
        int bufferRowIndex = v1 / 2;
        // Only one step per frame in each direction. If the camera moves more than 32 pixels in a
        // frame, the buffer lags and catches up over the next frames.
        if(bufferCol < this.bufferColumn) {
            this.scrollMapLeft();
        }
        else if(bufferCol > this.bufferColumn) {
            this.scrollMapRight();
        }

        if(bufferRowIndex < this.bufferRow) {
            this.scrollMapUp();
        }
        else if(bufferRowIndex > this.bufferRow) {
            this.scrollMapDown();
        }

        int v8 = this.bufferRow * 16 * 2;
        // Everything between the translates is drawn in world coordinates. The LayerManager and
        // the HUD need screen coordinates, so the translation is undone around them.
        v19.translate(-this.cameraX2, -this.cameraY2);
        for(int v4 = 0; v4 < this.tileImages[0].length; ++v4) {
            int v5 = this.bufferColumn * 16 * 2;
            if(v8 > this.cameraY2 + this.viewHeight) {
                break;
            }

            for(int v6 = 0; v6 < this.tileImages.length && v5 <= this.cameraX2 + 176; v5 += 32, ++v6) {
                v19.drawImage(this.tileImages[v6][v4], v5, v8, 20);
            }

            v8 += 32;
        }

        // animated map objects below the sprite layers
        int tileY = v1 * 16;
        for(int row = v1; row <= v18; ++row) {
            int tileX = v15 * 16;
            for(int col = v15; col <= v17; ++col) {
                if(this.tileMapObject[col][row] != 0) {
                    // tileMapObject holds a 1-based animation id. animPositions gives that
                    // animation's current frame, and activeMap maps the frame to a 1-based icon
                    // id.
                    v19.drawImage(this.iconImages[this.activeMap[this.tileMapObject[col][row] - 1][this.animPositions[this.tileMapObject[col][row] - 1]] - 1], tileX, tileY, 20);
                }

                tileX += 16;
            }

            tileY += 16;
        }

        v19.translate(this.cameraX2, this.cameraY2);
        this.layers.setViewWindow(this.cameraX2, this.cameraY2, 176, this.viewHeight);
        this.layers.paint(v19, 0, 0);
        v19.translate(-this.cameraX2, -this.cameraY2);
        // foreground tiles over the sprite layers
        tileY = v1 * 16;
        for(int row = v1; row <= v18; ++row) {
            int tileX = v15 * 16;
            for(int col = v15; col <= v17; ++col) {
                if(this.foregroundGrid[col][row] != 0) {
                    v19.drawImage(this.iconImages[this.foregroundGrid[col][row] - 1], tileX, tileY, 20);
                }

                tileX += 16;
            }

            tileY += 16;
        }

        v19.translate(this.cameraX2, this.cameraY2);
        v19.drawImage(GameScreen.images[21], 2, 2, 20);
        // Painted from last to first, so lower indices end up on top.
        for(int v4 = this.enemySprites.length - 1; v4 >= 0; --v4) {
            if(this.enemySprites[v4] != null) {
                this.enemySprites[v4].paint(v19);
            }
        }

        // energy bar width in fixed point
        int v5 = (this.energy << 8 << 8) / 256000 * 10496 >> 8 >> 8;
        // paused acts as a one-frame flag here: it draws the full white bar once, then clears
        // itself.
        if(this.paused) {
            v19.setColor(255, 255, 255);
            v19.fillRect(30, 7, v5, 10);
            this.paused = false;
        }

        if(this.energy < 150) {
            // Below 150 energy, the red border toggles every 500 ms. It is hidden again at zero
            // energy.
            if(this.lastBlinkTime + 500L < System.currentTimeMillis()) {
                this.lastBlinkTime = System.currentTimeMillis();
                this.blinkOn = !this.blinkOn;
            }

            if(this.blinkOn && this.energy > 0) {
                v19.setColor(255, 0, 0);
                v19.drawRect(0, 0, 175, 207);
                v19.drawRect(1, 1, 173, 205);
            }
        }

        v19.setColor(0, 0, 0);
        // Blacks out the empty tail of the 41-pixel bar starting at x=30; this relies on v5 never
        // exceeding 41, i.e. energy staying at or below 1000.
        v19.fillRect(v5 + 30, 7, 41 - v5, 10);
        if(this.bombsLeft > 0) {
            this.bombsIcon.paint(v19);
            if(this.bombsLeft > 1) {
                this.drawText("" + this.bombsLeft, this.bombsIcon.getX() + this.bombsIcon.getWidth() + 1, this.bombsIcon.getY() + this.bombsIcon.getHeight() / 2 - 4, v19);
                v19.setClip(0, 0, 176, 208);
            }
        }

        if(this.lives > 0) {
            this.iconSprite0.paint(v19);
            if(this.lives > 1) {
                this.drawText("" + this.lives, this.iconSprite0.getX() + this.iconSprite0.getWidth() + 1, this.iconSprite0.getY() + this.iconSprite0.getHeight() / 2 - 4, v19);
                v19.setClip(0, 0, 176, 208);
            }
        }

        if(this.charge > 0) {
            this.chargeIcon.paint(v19);
            v19.setColor(0, 0, 0);
            v19.fillRect(this.chargeIcon.getX() - 3, this.chargeIcon.getY() + 11 - 1, 22, 4);
            v19.setColor(255, 0, 0);
            // Same fixed-point scheme as the energy bar: about charge*19/300 pixels, so charge 300
            // draws a 19-pixel line inside the 22-pixel black backing.
            v19.drawRect(this.chargeIcon.getX() - 2, this.chargeIcon.getY() + 11, (this.charge << 8 << 8) / 76800 * 4864 >> 8 >> 8, 1);
        }

        if(this.messageTimer >= 0) {
            this.drawText(this.comboText, this.messageX - this.cameraX2, this.messageY2 - this.cameraY2, v19);
        }

        this.drawText(this.message.toString(), this.lineCursor, this.messageY, v19);
    }

    private void paintPausedGame(Graphics graphics) {
        if(this.redrawNeeded) {
            this.paintGameScreen(graphics);
            graphics.setClip(0, 0, 176, 208);
        }

        this.drawFrame(0, 0, 176, 208, graphics);
        this.paintOverlayContent(graphics);
    }

    private void paintLevelIntro(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        this.drawCenteredText(GameScreen.messages[12] + " " + (this.levelIndex + 1), 88, 100, g);
        this.drawCenteredText(GameScreen.messages[11], 88, 197, g);
    }

    private void paintOverlayScreen(Graphics g) {
        this.drawFrame(0, 0, 176, 208, g);
        this.paintOverlayContent(g);
    }

    private void paintDialogBox(Graphics g) {
        String v0;
        if(this.redrawNeeded) {
            this.paintGameScreen(g);
        }
        v0 = null;
        switch(this.dialogType) {
            case 0: {
                v0 = GameScreen.messages[16];
                break;
            }
            case 1: {
                v0 = GameScreen.messages[15];
                break;
            }
            case 2: {
                v0 = GameScreen.messages[17];
                break;
            }
            case 3: {
                v0 = GameScreen.messages[19];
                break;
            }
        }

        // dialogType must be 0..3; any other value leaves v0 null, and concat throws.
        v0 = v0.concat(" " + GameScreen.messages[18]);
        int v4 = this.measureText(GameScreen.messages[14]);
        int v5 = this.measureText(v0);
        if(v5 > v4) {
            v4 = v5;
        }

        // The frame is the wider of the two lines plus 20 pixels on each side, centred on x=88.
        v4 += 40;
        this.drawFrame(88 - v4 / 2, 68, v4, 72, g);
        this.drawCenteredText(GameScreen.messages[14], 88, 95, g);
        this.drawCenteredText(v0, 88, 106, g);
    }

    private void paintStatsScreen(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        if(this.redrawNeeded) {
            graphics.fillRect(0, 0, 176, 208);
            this.drawCenteredText(GameScreen.messages[12] + " " + GameScreen.messages[13] + "!", 88, 10, graphics);
            this.drawText(GameScreen.messages[21], 10, 40, graphics);
            this.drawText(GameScreen.messages[22], 10, 63, graphics);
            this.drawText(GameScreen.messages[20], 10, 86, graphics);
            this.drawText(GameScreen.messages[23], 10, 109, graphics);
        }

        // cameraX picks which stats row to refresh on a partial redraw; values 3 to 6 match the
        // four rows drawn below.
        if(this.cameraX == 3 || this.redrawNeeded) {
            long v0 = 60;
            // elapsedTime is taken as seconds and formatted m:ss, zero-padded; for example, 125
            // gives "2:05".
            int v2 = (int)(this.elapsedTime / v0);
            v0 = 60;
            int v3 = (int)(this.elapsedTime % v0);
            String v4 = v2 + ":" + (v3 < 10 ? "0" : "") + v3;
            v2 = this.measureText(v4);
            // Black is still the current colour, so this wipes the old value before redrawing it.
            // The wipe is 10 pixels wider than the text, to cover a previously longer string.
            graphics.fillRect(166 - (v2 + 10), 49, v2 + 10, 9);
            this.drawText(v4, 166 - v2, 49, graphics);
        }

        if(this.cameraX == 4 || this.redrawNeeded) {
            int v1 = this.measureText(this.clearPercent + "%");
            graphics.fillRect(166 - v1, 72, v1, 9);
            this.drawText(this.clearPercent + "%", 166 - v1, 72, graphics);
        }

        if(this.cameraX == 5 || this.redrawNeeded) {
            int v1 = this.measureText(this.energyLevel + "%");
            graphics.fillRect(166 - v1, 95, v1, 9);
            this.drawText(this.energyLevel + "%", 166 - v1, 95, graphics);
        }

        if(this.cameraX == 6 || this.redrawNeeded) {
            int v1 = this.measureText(this.doorState + "%");
            graphics.fillRect(166 - v1, 118, v1, 9);
            this.drawText(this.doorState + "%", 166 - v1, 118, graphics);
        }

        graphics.setClip(0, 0, 176, 208);
        // Clears the player's horizontal band before painting, so the sprite can move across the
        // screen without leaving trails.
        graphics.fillRect(0, this.playerSprite.getY(), 176, this.playerSprite.getHeight());
        this.playerSprite.paint(graphics);
        this.redrawNeeded = false;
    }

    private void paintRankingScreen(Graphics graphics) {
        this.drawFrame(5, 5, 166, 198, graphics);
        int v0;
        // Always seven entries, matching the arrays. Names may be drawn as null if the table was
        // never filled.
        for(v0 = 0; v0 < 7; ++v0) {
            this.drawText(this.highScoreNamesList[v0], 20, 25 + v0 * 22, graphics);
            String v4 = String.valueOf(this.highScoreValues[v0]);
            int v1 = this.measureText(v4);
            this.drawText(v4, 156 - v1, 25 + v0 * 22 + 9, graphics);
        }
    }

    private void paintTransitionBars(Graphics g) {
        this.paintGameScreen(g);
        if(this.animCounter > 5) {
            g.setClip(0, 0, 176, 208);
            int v2 = 103;
            int v3 = 103;
            int v0 = 0;
            int v1 = 0;
            // Above counter 10 the bars stay at the preset 103, so they stop growing and the
            // horizontal wipe takes over.
            if(this.animCounter < 11) {
                // Fixed-point growth of the top and bottom bars: (n<<16)/1280*26368>>16 is about
                // n*20.6, so counter 6..10 gives 20, 41, 61, 82, 103 pixels. At 103 the two bars
                // almost meet in the middle of the 208-pixel screen.
                v2 = (this.animCounter - 5 << 8 << 8) / 1280 * 26368 >> 8 >> 8;
                v3 = (this.animCounter - 5 << 8 << 8) / 1280 * 26368 >> 8 >> 8;
            }

            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, v2);
            g.fillRect(0, 208 - v3, 176, v3);
            if(this.animCounter > 10) {
                // Once the bars are closed, a 2-pixel line grows in from both sides at about 17.4
                // pixels per tick, so counter 15 gives 87 on each side, nearly covering the
                // 176-pixel width.
                v0 = (this.animCounter - 10 << 8 << 8) / 1280 * 22272 >> 8 >> 8;
                v1 = (this.animCounter - 10 << 8 << 8) / 1280 * 22272 >> 8 >> 8;
                g.fillRect(0, v2, v0, 2);
                g.fillRect(176 - v1, v2, v1, 2);
            }
        }
    }

    private void paintButtonMenu(Graphics g) {
        this.drawFrame(5, 5, 166, 198, g);
        g.setFont(GameScreen.smallFont);
        g.setColor(255, 255, 255);
        g.drawString(GameScreen.messages[43], 88, 15 + GameScreen.smallFont.getHeight(), 65);
        // Buttons are 13 pixels apart and centred as a row on x=88. Each one's 11-pixel box starts
        // 1 pixel into its slot.
        int v2 = 88 - this.buttonLabels.length * 13 / 2;
        int v3 = 15 + GameScreen.smallFont.getHeight() + 10;
        int v1;
        for(v1 = 0; v1 < this.buttonLabels.length; ++v1) {
            g.setClip(0, 0, 176, 208);
            if(this.buttonSelection == v1) {
                g.setColor(255, 255, 255);
            }
            else {
                g.setColor(57, 75, 96);
            }

            g.drawRect(v2 + v1 * 13 + 1, v3, 11, 11);
            this.measureText(this.buttonLabels[v1]);
            this.drawCenteredText(this.buttonLabels[v1], v2 + v1 * 13 + 6, v3 + 1, g);
        }

        g.setClip(0, 0, 176, 208);
        // Markers are drawn above and below the selected box; anchor 33 is HCENTER|BOTTOM and
        // anchor 17 is HCENTER|TOP.
        g.drawImage(GameScreen.images[14], v2 + this.buttonSelection * 13 + 6, v3 - 2, 33);
        g.drawImage(GameScreen.images[12], v2 + this.buttonSelection * 13 + 6, v3 + 13 + 1, 17);
        this.paintOverlayContent(g);
    }
}
