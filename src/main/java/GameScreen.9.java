import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

	public int[] bounceFrames = {1,2,3,2,1,0};
	public int[] deathFrames = {27};
	public int[] frameIdsG = {21};
	public int[] blinkFrames = {0,0,1,1,2,2,1,1};
	public Sprite boxCornerSprite1;
	public Sprite baseSprite;

	public int[] jumpSpeeds = {5,5,4,3,2};
	public byte doneCount = 0;
	public byte animPhase = 0;

	// Box title
	public String[] creditLines;
	public int[][] creditPositions;
	public byte scrollOffset = 0;

	public static Image splashImage;

	public static final Font smallFont = Font.getFont(
			Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int volume = 50;
	public Player music;
	public int mapWidth;
	public int mapHeight;
	public short[][] activeMap;
	public short[][] cellKinds;
	public short[][] cellFlags;
	public short[][] cellIds;
	public int[][] spawnTable;
	public Sprite[] sprites;
	public Sprite targetSprite = null;
	public short[] doorYs;
	public short[] flyerFlags;
	public short[] bulletYs;
	public short[] animCounts;
	public short[] animPositions;
	public short[][] animFrames;
	public int[] idleFrames = {0,1,2,3};
	public static Image[] images = new Image[24];

	/** Link tiles to animations */
	private void buildTileLinks() {

		// Create a list of indices to animate the tiles
		animFrames = new short[mapWidth][mapHeight];
		animCounts = new short[activeMap.length];
		animPositions = new short[activeMap.length];

		// Add all indices
		for (int k=0; k<activeMap.length; k++) {
			animCounts[k] = (short)k;
			animPositions[k] = 0;
		}

		// Gather animated and static tiles, check for tile-linked actions
		int tileType =0; // Anim frame id
		short[] fa; // Link array
		for (int y=0; y<mapHeight; y++) { for (int x=0; x<mapWidth; x++) {
			// Check for tsv tile
			if (cellKinds[x][y] > 0) {
				// Get tile type
				for (int k=0; k<activeMap.length; k++) {
					// tileType becomes the first animation group that contains this cell's tile
					// id. If no group matches, it keeps the value from the previous cell.
					if (indexIn(getTile(cellIds, x, y),activeMap[k]) != -1) {
						tileType = k;
						break;
					}
				}
				// Get link using tile type
				switch (cellKinds[x][y]) {
				case 2: // Bridge
					if (cellFlags[x][y] == 1) {
						setTile(cellIds, x, y, 0);
						fa = animFrames[x];
						// Stored links are offset by 1 so that 0 can mean no animation. Adding 8
						// selects the alternate link of the group.
						fa[y] = (short)(tileType + 8 + 1);
					}
					break;
				case 3: // Hammer or lift
					if (cellFlags[x][y] == 1) {
						setTile(cellIds, x, y, 0);
						fa = animFrames[x];
						fa[y] = (short)(tileType + 1);
					}
					break;
				case 5: // Hammer or lift
					if (cellFlags[x][y] == 0) {
						// Erase bad tiles
						if (tileType == 1) { setTile(cellIds, x, y, 0); }
						break;
					}
					setTile(cellIds, x, y, 0);
					fa = animFrames[x];
					fa[y] = (short)(tileType + 1);
					break;
				case 6: // Vanish
					setTile(cellIds, x, y, 0);
					fa = animFrames[x];
					if (cellFlags[x][y] == 0) {
						fa[y] = (short)(tileType + 8 + 1);
					} else {
						fa[y] = (short)(tileType + 1);
					}
					break;
				case 11: // Double-jump
					if (cellFlags[x][y] == 0) {
						// Erase non-opaque blocks tiles
						if (tileType == 4) { setTile(cellIds, x, y, 2); }
						else if (tileType == 5) { setTile(cellIds, x, y, 0); }
						else if (tileType == 6) { setTile(cellIds, x, y, 3); }
						break;
					}
					setTile(cellIds, x, y, 0);
					fa = animFrames[x];
					fa[y] = (short)(tileType + 1);
					break;
				case 12: // Fire
					if (cellFlags[x][y] == 0) {
						// Tile has a fire variant and is a torch type/brazier ?
						if (tileType == 24) {
							// Replace brazier for fire
							setTile(cellIds, x, y, 150);
						} else if (tileType == 25) {
							// Erase unfired brazier
							setTile(cellIds, x, y, 0);
						} else if (tileType == 26) {
							// Fire torch
							setTile(cellIds, x, y, 165);
						}
						break;
					} else {
						setTile(cellIds, x, y, 0);
						fa = animFrames[x];
						fa[y] = (short)(tileType + 1);
						break;
					}
				default:
					break;
				} // End switch
			} // End tsv check
		}} // End read rows
	}

	/** Get index of value in a short array segment */
	private static int indexIn(int n, short[] f) {
		// Searches from the end, so for duplicates it returns the last matching index, or -1 if
		// none matches.
		for (int k=f.length-1; k>=0; k--) {
			if (f[k] == (short)n) {
				return k;
			}
		}
		return -1;
	}

	private void updateSprites() {
		for (int m=0; m<spawnTable.length; m++) { switch (spawnTable[m][0]) {
		case 3: // Bullet
			animPhase++;
			// Flip according to speed
			flipSprite(sprites[m], 2, bulletYs[spawnTable[m][1]]);
			break;
		case 7: // Loaded door
			sprites[m].setFrameSequence(idleFrames);
			flipSprite(sprites[m], 2, doorYs[spawnTable[m][1]]);
			animPhase++;
			break;
		case 5: // Flyer
			sprites[m].setFrameSequence(bounceFrames);
			flipSprite(sprites[m], 2, flyerFlags[spawnTable[m][1]]);
			animPhase++;
			break;
		case 20: // Bugs
			sprites[m].setFrameSequence(blinkFrames);
			doneCount++;
			break;
		case 22: // Worm trigger
			doneCount++;
			break;
		}}
	}

	private void drawFrame(int cornersLineX, int y, int width, int height, Graphics graphics) {
		graphics.setColor(0,0,0);
		graphics.drawLine(cornersLineX+1,y+26,cornersLineX+1,y+height-17);
		graphics.drawLine(cornersLineX+35,y+1,cornersLineX+width-36,y+1);
		graphics.drawLine(cornersLineX+width-2,y+26,cornersLineX+width-2,y+height-17);
		graphics.drawLine(cornersLineX+17,y+height-1,cornersLineX+width-18,y+height-1);
		graphics.setColor(192,211,235);
		graphics.drawLine(cornersLineX+2,y+26,cornersLineX+2,y+height-17);
		graphics.drawLine(cornersLineX+35,y+2,cornersLineX+width-36,y+2);
		graphics.drawLine(cornersLineX+width-3,y+26,cornersLineX+width-3,y+height-17);
		graphics.drawLine(cornersLineX+17,y+height-2,cornersLineX+width-18,y+height-2);
		graphics.setColor(86,112,144);
		graphics.drawLine(cornersLineX+3,y+26,cornersLineX+3,y+height-17);
		graphics.drawLine(cornersLineX+35,y+3,cornersLineX+width-36,y+3);
		graphics.drawLine(cornersLineX+width-4,y+26,cornersLineX+width-4,y+height-17);
		graphics.drawLine(cornersLineX+17,y+height-3,cornersLineX+width-18,y+height-3);
		graphics.fillRect(cornersLineX+7,y+7,width-14,height-13);
		graphics.setColor(114,149,192);
		graphics.drawLine(cornersLineX+4,y+26,cornersLineX+4,y+height-17);
		graphics.drawLine(cornersLineX+35,y+4,cornersLineX+width-36,y+4);
		graphics.drawLine(cornersLineX+width-5,y+26,cornersLineX+width-5,y+height-17);
		graphics.drawLine(cornersLineX+17,y+height-4,cornersLineX+width-18,y+height-4);
		graphics.setColor(57,75,96);
		graphics.drawLine(cornersLineX+5,y+26,cornersLineX+5,y+height-17);
		graphics.drawLine(cornersLineX+35,y+5,cornersLineX+width-36,y+5);
		graphics.drawLine(cornersLineX+width-6,y+26,cornersLineX+width-6,y+height-17);
		graphics.drawLine(cornersLineX+17,y+height-5,cornersLineX+width-18,y+height-5);
		graphics.setColor(72,93,120);
		graphics.drawLine(cornersLineX+6,y+26,cornersLineX+6,y+height-17);
		graphics.drawLine(cornersLineX+35,y+6,cornersLineX+width-33,y+6);
		graphics.drawLine(cornersLineX+width-7,y+26,cornersLineX+width-7,y+height-17);
		graphics.drawLine(cornersLineX+17,y+height-6,cornersLineX+width-18,y+height-6);
		boxCornerSprite1.setPosition(cornersLineX,y);
		boxCornerSprite1.paint(graphics);
		baseSprite.setPosition(cornersLineX,y+height-16);
		baseSprite.paint(graphics);
		boxCornerSprite1.setTransform(Sprite.TRANS_MIRROR);
		boxCornerSprite1.setPosition(cornersLineX+width-35,y);
		boxCornerSprite1.paint(graphics);
		boxCornerSprite1.setTransform(Sprite.TRANS_NONE);
		baseSprite.setTransform(Sprite.TRANS_MIRROR);
		baseSprite.setPosition(cornersLineX+width-17,y+height-16);
		baseSprite.paint(graphics);
		baseSprite.setTransform(Sprite.TRANS_NONE);
	}

	/** Wrap credit text then adds it to vectors */
	private static void wrapText(String text, int width, int height, int align, Vector lines, Vector layout) {
		int[] position;
		int start = 0; int textWidth; int end; int spaceWidth;
		int width2 = 0; int startX = 0; int startY = 0;
		int largestHeight = 0; int imgFlag = 0;
		boolean isLineWord = true, lastLine = false;
		spaceWidth = smallFont.stringWidth(" ");
		int fontHeight = smallFont.getHeight();
		int currentX = 0, cchh=0;
		while (!lastLine) {
			if ((end = text.indexOf(" ", start)) == -1) {
				lastLine = true; end = text.length();
			}
			// Check for words marked with an icon
			String snext = text.substring(start, end);
			if (snext.startsWith(":#")) {
				imgFlag = Integer.parseInt(snext.substring(2));
				textWidth = images[imgFlag].getWidth();
				if (largestHeight < images[imgFlag].getHeight()) {
					largestHeight = images[imgFlag].getHeight();
				}
			} else {
				// Check for newline
				if (snext.equals("\n")) {
					textWidth = -1;
				} else {
					textWidth = smallFont.stringWidth(snext);
					if (largestHeight < fontHeight) {
						largestHeight = fontHeight;
					}
				}
			}

			// PARSE WORD
			if (textWidth == -1) {
				// startX and startY hold the bounds of the pending line. The newline token itself
				// is skipped by setting both to end.
				lines.addElement(text.substring(startX, startY));
				position = new int[3];
				position[0] = align == 0 ? 0 : width / 2 - width2 / 2;
				if (cchh + largestHeight > height) {
					cchh = 0;
					currentX++;
				}
				position[1] = cchh;
				position[2] = currentX;
				cchh += largestHeight;
				layout.addElement(position);
				startX = end; startY = end;
				isLineWord = true;
				width2 = 0;
			} else {
				// The first word on a line has no leading space width.
				if (width2 + (isLineWord ? 0 : spaceWidth) + textWidth > width) {
					// Line full, need a new one
					lines.addElement(text.substring(startX, startY));
					position = new int[3];
					position[0] = align == 0 ? 0 : width / 2 - width2 / 2;
					if (cchh + largestHeight > height) {
						cchh = 0;
						currentX++;
					}
					position[1] = cchh;
					position[2] = currentX;
					cchh += largestHeight;
					layout.addElement(position);
					// Start a new line
					startX = start; startY = end;
					isLineWord = true;
					width2 = textWidth; // Reset width counter
				} else {
					// Check if last line
					if (lastLine) {
						// Finish line
						width2 += (isLineWord ? 0 : spaceWidth) + textWidth;
						startY = end;
					} else {
						// Keep parsing
						width2 += (isLineWord ? 0 : spaceWidth) + textWidth;
						startY = end;
						isLineWord = false;
					}
				}
			}

			// Add a new line if last line
			if (lastLine) {
				// The final line runs from startX to the end of the text.
				lines.addElement(text.substring(startX));
				position = new int[3];
				position[0] = align == 0 ? 0 :  width / 2 - width2 / 2;
				if (cchh + largestHeight > height) {
					cchh = 0;
					currentX++;
				}
				position[1] = cchh;
				position[2] = currentX;
				layout.addElement(position);
			}
			start = end + 1;
		}
	}

	/** Transfers content of vectors lines and layout to arrays content and layout */
	private static void copyLines(Vector lines, Vector layout, String[] content, int[][] positions) {
		for (int k=0; k<lines.size(); k++) {
			content[k] = (String)lines.elementAt(k);
			positions[k] = (int[])layout.elementAt(k);
		}
	}

	private void drawText(Graphics graphics) {
		// Add single space width to word width
		int spaceWidth = smallFont.stringWidth(" ");

		graphics.setFont(smallFont);
		graphics.setColor(255,255,255);
		for (int k=0; k<creditLines.length; k++) {
			// Only lines on the current page, given by scrollOffset, are drawn. The pages are laid
			// out in order, so drawing can stop at the first later page.
			if (creditPositions[k][2] < scrollOffset) { continue; }
			if (creditPositions[k][2] > scrollOffset) { break; }
			boolean isLast = false; int start = 0;
			int offsetX = creditPositions[k][0];
			while (!isLast) {
				int end; int cellWidth;
				if ((end = creditLines[k].indexOf(" ", start)) == -1) {
					isLast = true; end = creditLines[k].length();
				}
				// Check for words marked with an icon
				String snext = creditLines[k].substring(start, end);
				if (snext.startsWith(":#")) {
					int imgFlag = Integer.parseInt(snext.substring(2));
					graphics.drawImage(images[imgFlag], 15+offsetX, 23+creditPositions[k][1], Graphics.TOP|Graphics.LEFT);
					cellWidth = images[imgFlag].getWidth();
				} else {
					graphics.drawString(snext, 15+offsetX, 23+creditPositions[k][1], Graphics.TOP|Graphics.LEFT);
					cellWidth = smallFont.stringWidth(snext);
				}
				offsetX += cellWidth+spaceWidth;
				start = end + 1;
			}
			// These arrows are drawn once per visible line. The up arrow shows when earlier pages
			// exist and the down arrow when later ones exist.
			if (scrollOffset > 0) {
				graphics.drawImage(images[14], 88, 13, Graphics.BOTTOM|Graphics.HCENTER);
			}
			if (creditPositions[creditPositions.length-1][2] > scrollOffset) {
				graphics.drawImage(images[12], 88, 200, Graphics.BOTTOM|Graphics.HCENTER);
			}
		}
	}

	/** Scroll contents */
	private void pageDown() {
		for (int k=0; k<creditLines.length; k++) {
			// scrollOffset advances only while some line lies on a later page.
			if (creditPositions[k][2] > scrollOffset) {
				scrollOffset++;
				break;
			}
		}
	}

	/** Scroll contents */
	private void pageUp() {
		scrollOffset--;
		if (scrollOffset < 0) scrollOffset = 0;
	}

	/** ===== SOUND METHODS ===== */

	private void playMusic(Player player) {
		// Any current music is stopped first, even if the new player is null or the volume is 0.
		stopPlayer(music);

		// A volume of 0 or less disables music.
		if (player == null || volume <= 0) return;
		if (player.getState() == player.STARTED) return;

		try {
			VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(volume);
			music = player;
			player.start();
		} catch (Exception e){}
	}

	private static void stopPlayer(Player player) {
		if (player == null) return;
		
		if (player.getState() == player.STARTED) {
			try {
				player.stop();
			} catch (Exception e){}
		}
	}

	/**
	 * On failure this returns null, or a player that was only partly set up.
	 */
	private Player loadMidi(String sound, int repeat) {
		Player player = null;
		try {
			player = Manager.createPlayer(
						getClass().getResourceAsStream("/"+ sound +".mid"), "audio/midi");
			player.realize();
			player.setLoopCount(repeat);
		} catch (Exception e) {}
		return player;
	}


	/** ===== CREATE PNG IMAGE ===== */

	/** PNG Params and constants */
	public static int cycleCount; // Write position in pngBuffer
	public static int frameCounter; // Start of the current chunk's CRC range
	public static int dimensions; // Size of pngBuffer
	public static byte[] pngBuffer;
	public static byte[] pngHeader = {-119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,
		0,0,0,0,0,0,0,0,8,3,0,0,0};
	public static byte[] pngTrailer = {0,0,0,0,73,69,78,68,-82,66,96,-126};

	/** Returns a palette-image created from the defined size, pixels and palette
	 * @param width image width
	 * @param height image height
	 * @param colorCount The number of colors in the palette used by this image
	 * @param pixels indices where each byte value holds the 0-indexed palette color, split among width*height segments of raw bytes
	 * @param palette RGB triplets
	 * @param transparent index of the palette entry made fully transparent, or -1 for none
	 * @param orientation layout of the pixel data: 0 as stored, 1 mirrored, 2 flipped, 3 both, 4 and 5 rotated
	 * @param dataOffset offset of the first pixel in pixels
	 * @param paletteOffset The offset (in colors) this method must start reading from the palette
	 */
	private static Image createPng(int width, int height, int colorCount, byte[] pixels, byte[] palette, int transparent, int orientation, int dataOffset, int paletteOffset) {
		// Switch width and height if needed
		if (orientation > 3) {
			// XOR swap of width and height for the rotated orientations 4 and 5.
			width = width^height;
			height = width^height;
			width = width^height;
		}

		// Check size, add headers etc.
		dimensions = (colorCount*3) + (width+1)*height + 80;
		// tRNS adds 12 bytes of length, type and CRC plus transparent+1 alpha entries, so 13 +
		// transparent covers it.
		if (transparent > -1) { dimensions += 13 + transparent; }
		pngBuffer = new byte[dimensions]; // <header><paletteentry><idat><iend>
		// Header chunk
		for (int k=0; k<pngHeader.length; k++) pngBuffer[k] = pngHeader[k];
		// Width and height (low byte only)
		pngBuffer[19] = (byte)width;
		pngBuffer[23] = (byte)height;
		// Position 29 is just past the IHDR data (8-byte signature, 4 length, 4 type, 13 data).
		// The IHDR CRC covers the 17 bytes from offset 12, which are the type and the data.
		cycleCount = 29;
		writeInt(crc32(pngBuffer, 12, 17));

		// Palette entry from combined rgb values
		writeInt(colorCount*3); // PLTE length: 3 bytes per color
		// frameCounter marks where the chunk type starts, because a PNG chunk CRC covers the type
		// and data but not the length.
		frameCounter = cycleCount;
		writeInt(1347179589); // PLTE chunk type
		for (int k=0; k<colorCount*3; k++) pngBuffer[cycleCount++] = palette[k + (paletteOffset*3)];
		writeInt(crc32(pngBuffer, frameCounter, cycleCount - frameCounter));

		// Defines the transparent color if needed
		if (transparent > -1) {
			// Palette entries below the transparent index get alpha 255 and the transparent entry
			// gets alpha 0. Entries after it have no alpha value, which PNG treats as opaque.
			writeInt(transparent+1); // tRNS length: entries before it opaque, last one 0
			frameCounter = cycleCount;
			writeInt(1951551059); // tRNS chunk type
			for (int k=0; k<transparent; k++)   pngBuffer[cycleCount++] = (byte)0xff;
			pngBuffer[cycleCount++] = 0;
			writeInt(crc32(pngBuffer, frameCounter, cycleCount - frameCounter));
		}

		// Begin deflate stream
		writeInt(11 + width*height + height);
		frameCounter = cycleCount;
		writeInt(1229209940); // IDAT
		pngBuffer[cycleCount++] = 0x78; // zlib header
		pngBuffer[cycleCount++] = (byte)0xda;
		// Deflate uncompressed block
		pngBuffer[cycleCount++] = 0x1;
		// Block length, little endian
		pngBuffer[cycleCount++] = (byte)((width*height+height) & 0xFF);
		pngBuffer[cycleCount++] = (byte)((width*height+height) >>> 8 & 0xFF);
		// One's complement of the block length
		pngBuffer[cycleCount]   = (byte)~pngBuffer[cycleCount-2];
		cycleCount++;
		pngBuffer[cycleCount]   = (byte)~pngBuffer[cycleCount-2];
		cycleCount++;

		// Push raw image data
		int m=0;
		// Start of the raw rows, which the Adler-32 loop below sums over.
		int imageDataU = cycleCount; // The start of the image data
		switch (orientation) {
		case 0:
			m = dataOffset;
			for (int y=0; y<height; y++) {
				// Each scanline begins with filter type 0 (None).
				pngBuffer[cycleCount++] = 0;
				for (int x=0; x<width; x++) {
					pngBuffer[cycleCount++] = (byte)(pixels[m++] & 0xff);
				}
			} break;
		case 1:
			for (int y=0; y<height; y++) { m = (y+1)*width - 1 + dataOffset;
			pngBuffer[cycleCount++] = 0;
				for (int x=0; x<width; x++) {
					pngBuffer[cycleCount++] = (byte)(pixels[m--] & 0xff);
				}
			} break;
		case 2:
			for (int y=0; y<height; y++) { m = (height-y-1)*width + dataOffset;
				pngBuffer[cycleCount++] = 0;
				for (int x=0; x<width; x++) {
					pngBuffer[cycleCount++] = (byte)(pixels[m++] & 0xff);
				}
			} break;
		case 3:
			for (int y=0; y<height; y++) { m = (height-y)*width - 1 + dataOffset;
				pngBuffer[cycleCount++] = 0;
				for (int x=0; x<width; x++) {
					pngBuffer[cycleCount++] = (byte)(pixels[m--] & 0xff);
				}
			} break;
		case 4:
			// Orientations 4 and 5 read the source column-major with the original dimensions,
			// after width and height were swapped above. Stepping by height moves one source row.
			m = (width-1)*height + dataOffset;
			for (int y=0; y<height; y++) { int index = m + y;
				pngBuffer[cycleCount++] = 0;
				for (int x=0; x<width; x++) {
					pngBuffer[cycleCount++] = (byte)(pixels[index] & 0xff);
					index = index - height;
				}
			} break;
		case 5:
			m = (height + dataOffset) - 1;
			for (int y=0; y<height; y++) { int index = m - y;
				pngBuffer[cycleCount++] = 0;
				for (int x=0; x<width; x++) {
					pngBuffer[cycleCount++] = (byte)(pixels[index] & 0xff);
					index = index + height;
				}
			} break;
		default: break;
		}

		// Calculate and add adler checksum to end sequence
		int a = 1, b = 0;
		// Adler-32 over the uncompressed stored data only, taken mod 65521 at each step so a and b
		// never overflow.
		for (int k=0; k<width*height+height; k++) {
			a = a + (pngBuffer[k+imageDataU] & 0xff);
			b = b + a;
			a = a % 65521;
			b = b % 65521;
		}
		// zlib stores the Adler-32 big-endian as b in the high 16 bits and a in the low 16 bits.
		writeInt(b<<16|a); // Adler-32 checksum

		// Write CRC-32 of zlib data and end chunks
		writeInt(crc32(pngBuffer, frameCounter, cycleCount - frameCounter));
		// The trailer is the zero-length IEND chunk with its fixed CRC.
		for (int k=0; k<pngTrailer.length; k++) pngBuffer[cycleCount++] = pngTrailer[k];
		Image imageOut = Image.createImage(pngBuffer, 0, cycleCount);
		// The buffer is static and rebuilt on every call. Dropping it lets the large array be
		// collected, and it means this method is not reentrant.
		pngBuffer = null;
		return imageOut;
	}

	/** Writes the low 32 bits of n, most significant byte first */
	private static void writeInt(long n) {
		pngBuffer[cycleCount++] = (byte)(n >>> 24 & 0xFF);
		pngBuffer[cycleCount++] = (byte)(n >>> 16 & 0xFF);
		pngBuffer[cycleCount++] = (byte)(n >>> 8  & 0xFF);
		pngBuffer[cycleCount++] = (byte)(n        & 0xFF);
	}

	/** Calculate crc-32 checksum from n bytes */
	private static long crc32(byte[] f, int st, int n) {
		int m, crc = -1;
		m = -1;
		while (--n>=0)	{
			m = crc;
			// This is the table-driven CRC-32 step using the low byte index. It requires crcTable
			// to hold 256 entries before any image is built.
			crc = (int)(m ^ f[st++]) & 0xFF;
			crc = (int)crcTable[crc] ^ (m >>> 8);
		}
		// Final inversion, returned as an unsigned 32-bit value in a long.
		m = crc^0xffffffff;
		return m & 0xffffffffL;
	}

	/** CRC-32 lookup table */
	public static int[] crcTable;

	/** Loads byte-sequential images from bin */
	private static Image[] loadImages(String resName, byte[] palette) {
		DataInputStream indt;
		Vector ints = new Vector();
		int len = 0, imageWidth, imageHeight, clutYLookup;
		Image[] res = null;
		try {
			indt = new DataInputStream(MainMidlet.app.getClass().getResourceAsStream("/"+ resName +".b"));
			// The first byte gives the image count (0–255). Each image is then two size bytes
			// followed by width*height palette indices.
			len = (short)indt.readUnsignedByte();

			for (int k=0; k<len; k++) {
				// Read 2-byte image dimensions
				imageWidth = (short)indt.readUnsignedByte();
				imageHeight = (short)indt.readUnsignedByte();

				// Read image bytes
				byte[] data = new byte[imageWidth * (imageHeight)];
				int position=0;
				do {
					clutYLookup = indt.read(data, position, data.length - position);
					position+=clutYLookup;
				} while(clutYLookup != -1 && position < data.length);

				// Create palette-image and add to sprite list
				ints.addElement(createPng(imageWidth, imageHeight, 255, data, palette, 0, 0, 0, 0));
				// Each image gets its own large temporary buffer, so garbage collection is
				// requested between images.
				System.gc(); // runs GC
			} indt.close();

			// Push images to array
			res = new Image[ints.size()];
			for (int k=0; k<ints.size(); k++) {
				res[k] = (Image)ints.elementAt(k);
			}
		} catch (Exception e) {}
		// On any exception this returns null, or the array as it was when the exception occurred.
		return res;
	}
}
