import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas implements Runnable {

	public static Image splashImage;
	
	public Sprite playerSprite = null;
	
	public Sprite targetSprite = null;
	
	
	public short playerState;
	
	
	public short cameraX;
	public short cameraY;
	
	/** player energy */
	public short energy;
	
	/** set when the player gets hit */
	public boolean paused = false;
	
	
	public int[] idleFrames = {0,1,2,3};
	
	public int[] idleFrames3 = {8};
	
	public int[] deathFrames = {27};
	
	public int[] walkFrames2 = {17,18,19,18};
	
	public int[] frameIdsG = {21};
	public int[] fallFrames2 = {16};
	
	
	/** end of the blinking period after a hit */
	public long blinkStart;
	public boolean blinking;

	public int[] bobOffsets = {-8, -7, -7, -6, -6, -5, -5, -4, -3,3,4,5, 5, 6, 6,  7, 7, 8 };
	
	
	public short[][] activeMap;
	
	public int[] jumpSpeeds = {5, 5, 4, 3, 2};
	
	/** current level (in [0...19])*/
	public byte levelIndex;
	
	
	public byte ammo;
	

	/** currently displayed screen */
	public static int screenState;
	
	/** player-current tile coordinates */
	public int tileCol;
	public int tileRow2;

	/** player position in pixels */
	public int playerX;
	public int playerY;
	
	/** current time */
	public long clock;

	/** whether hits drain the player's energy */
	public boolean energyDrains = true; 

	/** highest level index reached */
	public static int bestCoins = 0;

	public static boolean musicOn = true;

	/** level map width (for current level)*/
	public int mapWidth;
	/** level map height (for current level)*/
	public int mapHeight;
	public short[][] groundLayer;
	/** tile types*/
	public short[][] cellKinds;

	/** per-tile state: toggle flag, or message index with 0x80 set once the message was shown */
	public short[][] cellFlags;
	
	public short[][] cellIds;
	
	/** list of level objects: kind in [0], index into the bonus arrays in [1] */
	public int[][] spawnTable;

	/** actual level objects sprites */
	public Sprite[] sprites;
	
	public short[] bonusXs;
	
	/** toggle state of level objects */
	public short[] bonusYs;
	
	
	
	/** temporary map animations*/
	public short[][] animFrames;

	/** tile images*/
	public Image[][] tileImages;

	
	/**
	 * Toggles the switchable tiles of the given group, skipping tiles of kind {@code id},
	 * and redraws the changed ones; when no tile changed, toggles the group's level objects instead.
	 */
	private void updateTiles(int id, int param) {
		
		int i,j;
		short ni;
		boolean ordChanged = false;
		boolean[][] esRC=new boolean[tileImages.length][tileImages[0].length];
		
		for (i = 0; i < mapWidth; i++) {
			for (j = 0; j < mapHeight; j++) {
				// A tile is touched only when its group in groundLayer equals param and its kind
				// differs from id, so the calling kind can exclude itself.
				if (cellKinds[i][j] != id && groundLayer[i][j] == param) {
					
					switch (cellKinds[i][j]) {
					case 11:
						ordChanged = true;
						if (cellFlags[i][j] == 0) {
							cellFlags[i][j] = 1;
							// Only still tiles 0, 2 and 3 start an animation; any other tile
							// leaves flag set to 1 with the old animation entry.
							if (getTile(cellIds, i, j) == 0) {
								ni = 6;
							} else if (getTile(cellIds, i, j) == 2) {
								ni = (short) 5;
							} else if(getTile(cellIds, i, j) == 3) {
								ni = (short) 7;
							}else{
								break;
							}
							animFrames[i][j] = ni;
						}
						else {   //the tile returns to its still shape
							cellFlags[i][j] = 0;
							// animFrames holds a 1-based row of activeMap, so 0 means no animation
							// and rows are read at animFrames - 1.
							if (activeMap[animFrames[i][j] - 1][0] == activeMap[4][0]) {
								setTile(cellIds, i, j, 2);
								markSeen(esRC, i, j);
							}else if(activeMap[animFrames[i][j] - 1][0] == activeMap[6][0]){
								setTile(cellIds, i, j, 3);
								markSeen(esRC, i, j);
							}
							animFrames[i][j] = 0;
							
						}
					break;
						
						
					case 2:
					case 3:
						ordChanged = true;
						if (cellFlags[i][j] == 0) {
							// Rows 8 to 15 of activeMap list the tiles that can switch; the row
							// found picks the animation, e.g. row 9 on kind 2 gives 18, on kind 3
							// gives 10.
							for (ni = 8; ni <= 15; ni++) {   //look for the table holding the current tile
								if (indexIn(getTile(cellIds, i, j), activeMap[ni] ) != -1) {
									setTile(cellIds, i, j, 0);
									if(cellKinds[i][j] == 2){
										animFrames[i][j] = (short) (ni + 8 + 1);
									}else{
										animFrames[i][j] = (short) (ni + 0 + 1);
									}
									cellFlags[i][j] = 1;
									break;
								}
							}
						} else {                                                      //the tile is currently being animated
							// Stopping puts back the first tile of the animation row, then the
							// cell is marked for redraw.
							setTile(cellIds, i, j, activeMap[animFrames[i][j] - 1][0]);
							markSeen(esRC, i, j);
							animFrames[i][j] = 0;
							cellFlags[i][j] = 0;
						}
						break;
						
					case 5:
						ordChanged = true;
						if (cellFlags[i][j] == 0) {
							cellFlags[i][j] = 1;
							if (getTile(cellIds, i, j) == 0) {
								ni = 2;
							}else{
								// The tile is blanked while animation row 3 plays; only row 2
								// restores a drawn tile on stop.
								setTile(cellIds, i, j, 0);
								ni = 3;
								
							}
							animFrames[i][j] = ni;
						}
						else {   //the tile returns to its still shape
							cellFlags[i][j] = 0;
							if (activeMap[animFrames[i][j] - 1][0] == activeMap[2][0]) {
								setTile(cellIds, i, j, activeMap[2][0]);
								markSeen(esRC, i, j);
							}
							animFrames[i][j] = 0;
							
						}
						break;
					
					case 6:
						ordChanged = true;
						if (cellFlags[i][j] == 0) {
							cellFlags[i][j] = 1;
							// Kind 6 keeps its animation and only shifts it by 8 rows, down when
							// switched on and back up when off, so the two halves of activeMap
							// must line up 8 apart.
							ni = (short) (animFrames[i][j] - 8);                    
							
						}
						else {
							cellFlags[i][j] = 0;
							ni = (short) (animFrames[i][j] + 8);
							
						}
						animFrames[i][j] = ni;
						break;
					
					case 12:
					{
						ordChanged = true;
						if (cellFlags[i][j] == 0) {
							cellFlags[i][j] = 1;
							if (getTile(cellIds, i, j) == 0) {
								ni = 26;
							} else if (getTile(cellIds, i, j) == 150) {
								ni = 25;
							}else if(getTile(cellIds, i, j) == 165){
								ni = 27;
							}else{
								break;
							}
							animFrames[i][j] = ni;
						}
						else {   //the tile returns to its still shape
							cellFlags[i][j] = 0;
							if (activeMap[animFrames[i][j] - 1][0] == activeMap[24][0]) {
								setTile(cellIds, i, j, 150);
								markSeen(esRC, i, j);
							}else if(activeMap[animFrames[i][j] - 1][0] == activeMap[24+2][0]){
								setTile(cellIds, i, j, 165);
								markSeen(esRC, i, j);
							}
							animFrames[i][j] = 0;
							
						}
						break;
					}	
					
					default:
						break;
					}
				}
			}
		}
		// Redrawn once after the whole scan so each changed cell is painted a single time.
		redrawDirtyTiles(esRC);

		// Objects of the group are toggled only when no tile of any handled kind matched, so a
		// group drives either tiles or objects, never both in one call.
		if (!ordChanged) {
			for (i = 0; i < spawnTable.length; i++) {
				switch (spawnTable[i][0]) {
				
				case 9:
				case 18:
					if (bonusXs[spawnTable[i][1]] == param) {
						// Each matching object flips between 0 and 1.
						bonusYs[spawnTable[i][1]] = (short) (bonusYs[spawnTable[i][1]] == 0 ? 1 : 0);
					}
					break;
					
				default:
					break;
				}
			}
		}
	}

	
	/**
	 * Drains energy level, performing a death check.
	 */
	private void drainEnergy(int value) {
		if (energyDrains) {
			energy -= value;
		}
		// Runs even when draining is off, so a zero energy still triggers the death state 13.
		if (energy <= 0) {
			energy = 0;
			setState(13);
		}
	}
	

	/**
	 * Handles the tile at the player's position (row taken from the sprite);
	 * returns whether a message was shown.
	 */
	private boolean checkHazard(boolean prob1st) { 
		int ni;
		boolean newSplash = false;

		tileCol = playerX / 16;
		// The row comes from the sprite top plus 7, roughly its upper half, unlike
		// handleTileEvents which uses playerY.
		tileRow2 = (playerSprite.getY() + 7) / 16;
		if (tileCol < 0 || tileRow2 < 0 || tileCol >= cellKinds.length || tileRow2 >= cellKinds[0].length) {
			return false;
		}
		switch (cellKinds[tileCol][tileRow2]) {
		
		case 1: //message tile
			// Bit 7 marks an already shown message; the low 7 bits are a 1-based index, e.g. 3
			// shows messages[32].
			boolean seenBefore = ((cellFlags[tileCol][tileRow2] >> 7) & 1) != 0;
			boolean showIt = !seenBefore;
			ni = showIt ? (cellFlags[tileCol][tileRow2]) : (cellFlags[tileCol][tileRow2] & 0x7F);
			// A new message needs music on; prob1st forces display even for seen ones.
			if ((showIt && musicOn) || prob1st) {
				layoutText(messages[30 + (ni - 1)]); 
				setScreenState(11);
				if (showIt) cellFlags[tileCol][tileRow2] |= 0x80;
				newSplash = true;
			} 
			break;
		
		case 7: //exit
			handleExit();
			break;
		
		case 11:
		case 12:
			if (cellFlags[tileCol][tileRow2] == 1) {
				// Blinking gives a hit-free window until blinkStart, and state 14 is immune, so
				// standing on a hazard drains energy once per second at most.
				if (!blinking && playerState != 14) {
					drainEnergy(250);
					paused = true;
					// Despite its name, blinkStart holds the end time, one second after the hit.
					blinkStart = clock + 1000;
					blinking = true;
					// 18 / 2 - 17 / 2 is integer math, 9 - 8 = 1, so the shot appears 1 pixel
					// below the sprite top and 18 pixels left.
					spawnShot(playerX - 18, playerSprite.getY() + 18 / 2 - 17 / 2);
				}
			}
			break;
		
		default:
			break;
		}

		return newSplash;
	}
	
	/**
	 * Handles the tile at the player's position: hazards, exit and collectibles
	 */
	private void handleTileEvents() { 
		tileCol = playerX / 16;
		tileRow2 = playerY / 16;
		if (tileCol < 0 || tileRow2 < 0 || tileCol >= cellKinds.length || tileRow2 >= cellKinds[0].length) return;
		switch (cellKinds[tileCol][tileRow2]) {
		case 5:
			if (cellFlags[tileCol][tileRow2] == 1) {
				if (!blinking && playerState != 14) {
					drainEnergy(150); 
					paused = true;
					blinkStart = clock + 1000;
					blinking = true;
					spawnShot(playerX - 18, playerSprite.getY() + 18 / 2 - 17 / 2);
				}
			}
			break;

		case 7: //exit
			 
			handleExit();
			break;

		case 11:
		case 12:
			if (cellFlags[tileCol][tileRow2] == 1) {
				if (!blinking && playerState != 14) {
					drainEnergy(250);
					paused = true;
					blinkStart = clock + 1000;
					blinking = true;
					spawnShot(playerX - 18, playerSprite.getY() + 18 / 2 - 17 / 2);
				}
			}
			break;
			
		case 15: //collectible, removed from the map
			
			ammo++;
			// Clearing the kind stops the item being picked up again, but the tile image is not
			// changed here.
			cellKinds[tileCol][tileRow2] = 0;
			break;
			
		case 16:
			
			if (!blinking && playerState != 14) {
				drainEnergy(250);
				paused = true;
				blinkStart = clock + 1000;
				blinking = true;
				spawnShot(playerX - 18, playerSprite.getY() + 18 / 2 - 17 / 2);
			}
			break;
		default:
			
			break;
		}
		
	}
	
	/**
	 * Handles level exit
	 */
	private void handleExit() {
		// Guards against counting the same exit twice while the level-end or game-end screen is
		// up.
		if (GameScreen.screenState == 12 || GameScreen.screenState == 18) return;
		
		levelIndex++;

		// 20 levels, indices 0 to 19; passing the last goes to the final screen without reset.
		if (levelIndex >= 20) {
			
			setScreenState(18);
		} else {
			
			setScreenState(12);
			
			resetStage();
			
			
			// Despite the name, bestCoins records the furthest level index reached.
			if (levelIndex > bestCoins) bestCoins = levelIndex;
		}
	}
	
	/**
	 * Checks wheter level object (bonus object or toggleable tile) is present at current collision area position
	 */
	private int findObjectAt(int xTweak, int yTweak) {
		int i;
		for (i = 0; i < spawnTable.length; i++) {
			switch (spawnTable[i][0]) {
				
				case 9:
				case 18:{
					// The probe point is the player position shifted by the tweaks plus one pixel
					// down; only object kinds 9 and 18 are tested, and the first hit in table
					// order wins.
					if (overlaps(playerX + 0 + xTweak, playerY + 1 + yTweak, sprites[i])) return i;
				}
				break;
				
				default:
				break;
			}
			
		}
		return -1;
	}

	/**
	 * Overlap helper
	 */
	private static boolean overlaps(int playerX, int playerY, Sprite sprite) {
		// Edges are inclusive on both sides, so a point at x + width still counts as inside.
		if (playerX < sprite.getX() || playerX > sprite.getX() + sprite.getWidth()) return false;
		if (playerY < sprite.getY() || playerY > sprite.getY() + sprite.getHeight()) return false;
		return true;
	}

	
}
