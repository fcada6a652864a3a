import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static Image imgBg1;
    public Sprite playerSprite = null;
    public short playerFacing;
    public short health;
    public short energy;
    public short timeLeft;
    public boolean paused = false;
    public int[] idleFrames = {8};
    public int[] deathFrames = {27};
    public int[] walkFrames = {17, 18, 19, 18};
    public int[] runFrames = {21};
    public long bombElapsed;
    public boolean falling;
    public short[][] levelTable;
    public Sprite[] enemySprites = new Sprite[4];
    public byte activeIndex;
    public boolean levelComplete;
    public boolean playerDied;
    public String[] menuItems = null;
    public boolean redrawNeeded = true;
    public String[] optionLabels;
    public String[] optionValues;
    public byte lifeCount = 3;
    public int pendingOption = -1;
    public String[] helpLabels = new String[4];
    public Sprite[] bullets = new Sprite[10];
    public Sprite[] bossSprites = new Sprite[10];
    public Sprite[] itemSprites = new Sprite[5];
    public Sprite bomb;
    public int[] jumpSpeeds = {5, 5, 4, 3, 2};
    public byte levelIndex;
    public byte worldIndex;
    public byte stageIndex;
    public byte collectiblesLeft;
    public byte collected;
    public byte enemiesKilled;
    public byte shotsFired;
    public byte bonusesTaken;
    public byte secretsFound;
    public long levelTime;
    public int totalScore;
    public int messageY;
    public int eventIndex;
    public short itemWidth;
    public byte lastLevel;
    public boolean lateLevel;
    public int viewOffsetX;
    public int viewOffsetY;
    public int cameraLeft;
    public int cameraRight;
    public int cameraTop;
    public int cameraBottom;
    public static Image fontImage;
    public static int screenState;
    public boolean codeLocked = true;
    public static int settingsRecordId;
    public static int scoresRecordId;
    public static int savedLevel = 0;
    public static boolean musicOn = true;
    public static int volume = 50;
    public static int highScore = 0;
    public String[] highScoreNamesList = new String[7];
    public int[] highScoreValues = new int[7];
    public String playerName;
    public static Image[] images = new Image[24];
    public int mapWidth;
    public int mapHeight;
    public LayerManager layers;
    public short[][] groundLayer;
    public short[][] cellKinds;
    public short[][] cellFlags;
    public short[][] extraLayer;
    public short[][] backLayer;
    public short[][] middleLayer;
    public short[][] frontLayer;
    public int[][] objectInfo;
    public Sprite[] objectSprites;
    public int[] walkerX;
    public int[] walkerY;
    public short[] walkerRange;
    public short[] walkerSpeed;
    public short[] walkerDirection;
    public int[] flyerX;
    public int[] flyerY;
    public short[] flyerRange;
    public short[] flyerSpeed;
    public short[] flyerDirection;
    public int[] jumperX;
    public int[] jumperY;
    public short[] jumperRange;
    public short[] jumperSpeed;
    public short[] jumperDirection;
    public short[] jumperDelay;
    public short[] playerFacings;
    public short[] portalKind;
    public short[] portalTarget;
    public int[] portalX;
    public int[] portalY;
    public short[] portalFlag;
    public short[] latePortalKind;
    public short[] latePortalTarget;
    public int[] latePortalX;
    public int[] latePortalY;
    public short[] latePortalFlag;
    public int cameraTileX = 0;
    public int cameraTileY = 0;
    public Player introPlayer;
    public Player gamePlayer;
    public Player deathPlayer;
    public Image[] iconImages;
    public short[] animCounts;
    public short[] animPositions;
    public short[][] animFrames;
    public Image[][] tileImages;
    public int bufferColumn;
    public int bufferRow;
    public static int cycleCount;
    public static int number;
    public static int frameCounter;

    // Recreates the settings record: music flag followed by high score, volume and saved level
    private static void createSettings()
    {
        try
        {
            RecordStore.deleteRecordStore("A");
        }
        catch (Exception e)
        {
        }
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("A", true);
            if (store.getNumRecords() == 0)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeBoolean(musicOn);
                out.writeInt(highScore);
                out.writeInt(volume);
                out.writeInt(savedLevel);
                settingsRecordId = store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Throwable e)
            {
            }
        }
    }

    private void loadSave()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("A", false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            settingsRecordId = enumeration.nextRecordId();
            byte[] record = store.getRecord(settingsRecordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            musicOn = in.readBoolean();
            highScore = in.readInt();
            volume = in.readInt();
            savedLevel = in.readInt();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            createSettings();
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Throwable e)
            {
            }
        }
    }

    public static void saveSettings()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(musicOn);
            out.writeInt(highScore);
            out.writeInt(volume);
            out.writeInt(savedLevel);
            store.setRecord(settingsRecordId, bytes.toByteArray(), 0, bytes.toByteArray().length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Throwable e)
            {
            }
        }
    }

    private void loadScores()
    {
        String prefix = "ZX";
        boolean loaded = true;
        RecordStore store = null;
        String digits = "13";
        try
        {
            store = RecordStore.openRecordStore("H", false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            scoresRecordId = enumeration.nextRecordId();
            byte[] record = store.getRecord(scoresRecordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < 7; i++)
            {
                highScoreNamesList[i] = in.readUTF();
                highScoreValues[i] = in.readInt();
                // a table entry with this name clears the lock
                if (highScoreNamesList[i].equals(prefix + digits + digits))
                {
                    codeLocked = false;
                }
            }
            playerName = in.readUTF();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            loaded = false;
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Throwable e)
            {
            }
        }
        if (!loaded)
        {
            createScores();
        }
    }

    private final void createScores()
    {
        try
        {
            RecordStore.deleteRecordStore("H");
        }
        catch (Exception e)
        {
        }
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("H", true);
            if (store.getNumRecords() == 0)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (int i = 0; i < 7; i++)
                {
                    highScoreNamesList[i] = "ARCADE";
                    highScoreValues[i] = 10;
                    out.writeUTF(highScoreNamesList[i]);
                    out.writeInt(highScoreValues[i]);
                }
                playerName = "";
                out.writeUTF(playerName);
                scoresRecordId = store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Throwable e)
            {
            }
        }
    }

    private void saveScores()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("H", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 7; i++)
            {
                out.writeUTF(highScoreNamesList[i]);
                out.writeInt(highScoreValues[i]);
            }
            out.writeUTF(playerName);
            store.setRecord(scoresRecordId, bytes.toByteArray(), 0, bytes.toByteArray().length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Throwable e)
            {
            }
        }
    }

    private static Image loadImage(int index)
    {
        try
        {
            images[index] = null;
            System.gc();
            images[index] = Image.createImage("/" + imageNames[index] + ".png");
            return images[index];
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private void releaseLevel()
    {
        objectInfo = (int[][]) null;
        objectSprites = null;
        walkerX = null;
        walkerY = null;
        walkerRange = null;
        walkerSpeed = null;
        walkerDirection = null;
        flyerX = null;
        flyerY = null;
        flyerRange = null;
        flyerSpeed = null;
        flyerDirection = null;
        jumperX = null;
        jumperY = null;
        jumperRange = null;
        jumperSpeed = null;
        jumperDirection = null;
        jumperDelay = null;
        playerFacings = null;
        portalKind = null;
        portalTarget = null;
        portalX = null;
        portalY = null;
        portalFlag = null;
        latePortalKind = null;
        latePortalTarget = null;
        latePortalX = null;
        latePortalY = null;
        latePortalFlag = null;
        backLayer = (short[][]) null;
        middleLayer = (short[][]) null;
        frontLayer = (short[][]) null;
        groundLayer = (short[][]) null;
        cellKinds = (short[][]) null;
        cellFlags = (short[][]) null;
        extraLayer = (short[][]) null;
        layers = null;
        System.gc();
    }

    // Reads level "/<number>.b": map size, per-kind object counts, four base layers, then extra layers and objects
    private void loadLevel(int level)
    {
        try
        {
            releaseLevel();
            int walkerCount = 0;
            int flyerCount = 0;
            int jumperCount = 0;
            int playerCount = 0;
            int portalCount = 0;
            int latePortalCount = 0;
            layers = new LayerManager();
            InputStream resource = getClass().getResourceAsStream("/" + level + ".b");
            DataInputStream in = new DataInputStream(resource);
            char blockCount = in.readChar();
            mapWidth = in.readUnsignedByte();
            mapHeight = in.readUnsignedByte();
            for (int kind = 0; kind < 24; kind++)
            {
                short count = in.readShort();
                switch (kind)
                {
                    case 3:
                        walkerX = new int[count];
                        walkerY = new int[count];
                        walkerRange = new short[count];
                        walkerSpeed = new short[count];
                        walkerDirection = new short[count];
                        break;
                    case 5:
                        flyerX = new int[count];
                        flyerY = new int[count];
                        flyerRange = new short[count];
                        flyerSpeed = new short[count];
                        flyerDirection = new short[count];
                        break;
                    case 7:
                        jumperX = new int[count];
                        jumperY = new int[count];
                        jumperRange = new short[count];
                        jumperSpeed = new short[count];
                        jumperDirection = new short[count];
                        jumperDelay = new short[count];
                        break;
                    case 8:
                        playerFacings = new short[count];
                        break;
                    case 9:
                        portalKind = new short[count];
                        portalTarget = new short[count];
                        portalX = new int[count];
                        portalY = new int[count];
                        portalFlag = new short[count];
                        break;
                    case 18:
                        latePortalKind = new short[count];
                        latePortalTarget = new short[count];
                        latePortalX = new int[count];
                        latePortalY = new int[count];
                        latePortalFlag = new short[count];
                        break;
                    default:
                        break;
                }
            }
            groundLayer = new short[mapWidth][mapHeight];
            cellKinds = new short[mapWidth][mapHeight];
            cellFlags = new short[mapWidth][mapHeight];
            extraLayer = new short[mapWidth][mapHeight];
            for (int x = 0; x < mapWidth; x++)
            {
                for (int y = 0; y < mapHeight; y++)
                {
                    groundLayer[x][y] = (short) in.readUnsignedByte();
                    cellKinds[x][y] = (short) in.readUnsignedByte();
                    cellFlags[x][y] = (short) in.readUnsignedByte();
                    extraLayer[x][y] = (short) in.readUnsignedByte();
                }
            }
            for (int block = 0; block < blockCount; block++)
            {
                switch (in.readChar())
                {
                    case '\0':
                    {
                        in.readChar();
                        in.readChar();
                        in.readChar();
                        short[][] layer = new short[mapWidth][mapHeight];
                        switch (block)
                        {
                            case 0:
                                backLayer = layer;
                                break;
                            case 1:
                                middleLayer = layer;
                                break;
                            case 2:
                                frontLayer = layer;
                                break;
                            default:
                                break;
                        }
                        for (int x = 0; x < mapWidth; x++)
                        {
                            for (int y = 0; y < mapHeight; y++)
                            {
                                short cell = (short) in.readUnsignedByte();
                                layer[x][y] = cell;
                            }
                        }
                        break;
                    }
                    case '\u0001':
                    {
                        short objectCount = in.readShort();
                        objectSprites = new Sprite[objectCount];
                        objectInfo = new int[objectCount][2];
                        for (int obj = 0; obj < objectCount; obj++)
                        {
                            char kind = in.readChar();
                            char frameWidth = in.readChar();
                            char frameHeight = in.readChar();
                            objectSprites[obj] = new Sprite(images[kind], frameWidth, frameHeight);
                            objectSprites[obj].setPosition(in.readInt(), in.readInt());
                            objectSprites[obj].setFrame(in.readChar());
                            objectInfo[obj][0] = kind;
                            switch (kind)
                            {
                                case 3:
                                    objectInfo[obj][1] = walkerCount;
                                    walkerX[walkerCount] = in.readShort();
                                    walkerY[walkerCount] = in.readShort();
                                    walkerRange[walkerCount] = (short) in.readUnsignedByte();
                                    walkerSpeed[walkerCount] = (short) in.readUnsignedByte();
                                    walkerDirection[walkerCount] = (short) in.readUnsignedByte();
                                    walkerCount++;
                                    break;
                                case 5:
                                    objectInfo[obj][1] = flyerCount;
                                    flyerX[flyerCount] = in.readShort();
                                    flyerY[flyerCount] = in.readShort();
                                    flyerRange[flyerCount] = (short) in.readUnsignedByte();
                                    flyerSpeed[flyerCount] = (short) in.readUnsignedByte();
                                    flyerDirection[flyerCount] = (short) in.readUnsignedByte();
                                    flyerCount++;
                                    break;
                                case 7:
                                    objectInfo[obj][1] = jumperCount;
                                    jumperX[jumperCount] = in.readShort();
                                    jumperY[jumperCount] = in.readShort();
                                    jumperRange[jumperCount] = (short) in.readUnsignedByte();
                                    jumperSpeed[jumperCount] = (short) in.readUnsignedByte();
                                    jumperDirection[jumperCount] = (short) in.readUnsignedByte();
                                    jumperDelay[jumperCount] = (short) in.readUnsignedByte();
                                    jumperCount++;
                                    break;
                                case 8:
                                    objectInfo[obj][1] = playerCount;
                                    playerFacings[playerCount] = (short) in.readUnsignedByte();
                                    playerCount++;
                                    break;
                                case 9:
                                    objectInfo[obj][1] = portalCount;
                                    portalKind[portalCount] = (short) in.readUnsignedByte();
                                    portalTarget[portalCount] = (short) in.readUnsignedByte();
                                    portalX[portalCount] = in.readShort();
                                    portalY[portalCount] = in.readShort();
                                    portalFlag[portalCount] = (short) in.readUnsignedByte();
                                    portalCount++;
                                    break;
                                case 18:
                                    objectInfo[obj][1] = latePortalCount;
                                    latePortalKind[latePortalCount] = (short) in.readUnsignedByte();
                                    latePortalTarget[latePortalCount] = (short) in.readUnsignedByte();
                                    latePortalX[latePortalCount] = in.readShort();
                                    latePortalY[latePortalCount] = in.readShort();
                                    latePortalFlag[latePortalCount] = (short) in.readUnsignedByte();
                                    latePortalCount++;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public GameScreen()
    {
        super(false);
        setFullScreenMode(true);

        loadSave();
        loadScores();

        menuItems = new String[]{messages[0], messages[1], messages[26], messages[2], messages[3]};
        introPlayer = loadMidi("m", -1);
        gamePlayer = loadMidi("ld", 1);
        deathPlayer = loadMidi("v", 1);

        try {
            fontImage = Image.createImage("/f.png");
        } catch (Exception e) {

        }

        lifeCount++;
        optionLabels = new String[lifeCount];
        optionValues = new String[lifeCount];
        optionLabels[0] = messages[9];
        optionValues[0] = musicOn ? messages[7] : messages[8];
        optionLabels[1] = messages[5];
        optionValues[1] = volume == 0 ? messages[8] : String.valueOf(volume) + "%";
        pendingOption = 1;
        optionLabels[2] = messages[4];
        optionValues[2] = highScore == 0 ? (messages[27] + messages[12]) : (messages[12] + " " + String.valueOf(highScore));
        optionLabels[3] = messages[10];
        for (int option = 0; option < optionLabels.length; option++)
        {
            cameraTileX += optionValues[option] == null ? 11 : 21;
        }

        helpLabels[0] = messages[24];
        helpLabels[1] = messages[1];
        helpLabels[2] = messages[25];
        helpLabels[3] = messages[3];
        cameraTileY = helpLabels.length * 11;
        messageY = 198;
        itemWidth = (short) measureText(String.valueOf(1) + "0");

        try
        {
            imgBg1 = Image.createImage("/l.png");
            setScreenState(1);
        }
        catch (Throwable e)
        {
            try
            {
                imgBg1 = Image.createImage("/s.png");
                setScreenState(2);
            } catch (Throwable e1) {
                setScreenState(3);
            }
        }
        setScreenState(17);
    }


    public final void showNotify()
    {
        redrawNeeded = true;
        paintCurrentScreen();
        Display.getDisplay(MainMidlet.app).callSerially(this);
    }

    public final void hideNotify()
    {
        if (screenState == 5)
        {
            setScreenState(4);
        }
    }

    private void initTiles()
    {
        lastLevel = -1;
        worldIndex = 0;
        stageIndex = 0;
        totalScore = 0;
        showMessage(0, 0, 0);

        tileImages = new Image[7][8];

        for (int column = 0; column < tileImages[0].length; column++)
        {
            for (int row = 0; row < tileImages.length; row++)
            {
                tileImages[row][column] = Image.createImage(32, 32);
            }
        }
    }

    private void releaseResources(boolean releaseIcons)
    {
        if (releaseIcons)
        {
            iconImages = null;
        }
        animFrames = (short[][]) null;
        animCounts = null;
        animPositions = null;

        clearArray(enemySprites);
        clearArray(bossSprites);
        clearArray(bullets);
        clearArray(itemSprites);

        bomb = null;
        System.gc();
    }

    private static void clearArray(Object[] arr)
    {
        for (int i = 0; i < arr.length; i++)
        {
            arr[i] = null;
        }
    }

    private void startLevel()
    {
        for (int i = 0; i < objectInfo.length; i++)
        {
            if (objectInfo[i][0] == 8)
            {
                playerSprite = objectSprites[i];
                break;
            }
        }
        // from level 12 on, the alternate table and portal data are used
        if (levelIndex < 12)
        {
            lateLevel = false;
            levelTable = earlyLevelTable;
        }
        else
        {
            lateLevel = true;
            levelTable = lateLevelTable;
            portalKind = latePortalKind;
            portalTarget = latePortalTarget;
            portalX = latePortalX;
            portalY = latePortalY;
            portalFlag = latePortalFlag;
        }
        collectiblesLeft = 0;
        collected = 0;
        enemiesKilled = 0;
        shotsFired = 0;
        bonusesTaken = 0;
        secretsFound = 0;
        timeLeft = 1000;
        eventIndex = -1;
        levelTime = 0L;
        falling = false;
        for (int y = 0; y < mapHeight; y++)
        {
            for (int x = 0; x < mapWidth; x++)
            {
                switch (cellKinds[x][y])
                {
                    case 9:
                    case 15:
                        collectiblesLeft++;
                        break;
                    default:
                        break;
                }
            }
        }
        clearArray(enemySprites);
        clearArray(bossSprites);
        clearArray(bullets);
        clearArray(itemSprites);
        bomb = null;
        activeIndex = -1;
        paused = false;
        levelComplete = false;
        playerDied = false;
        bomb = null;
        setSpriteAnimation(playerSprite, 2, playerFacings[0]);
        playerFacing = playerFacings[0];
        setPlayerMode(0);
        cameraRight = 50;
        cameraLeft = 50;
        cameraBottom = 86;
        cameraTop = 86;
        updateScrollLimits();
        viewOffsetY = 0;
        viewOffsetX = 0;
        // center maps smaller than the screen
        if (mapHeight * 16 < 208)
        {
            viewOffsetY = mapHeight * 16 / 2 - 104;
        }
        if (mapWidth * 16 < 176)
        {
            viewOffsetX = mapWidth * 16 / 2 - 88;
        }
        resetCamera();
        prepareObjects();
        for (int i = 0; i < objectSprites.length; i++)
        {
            layers.append(objectSprites[i]);
        }
        bufferColumn = viewOffsetX / 32;
        bufferRow = viewOffsetY / 32;
        fillTileBuffer();
    }
}
