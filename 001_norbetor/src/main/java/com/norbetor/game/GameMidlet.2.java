package com.norbetor.game;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract base that holds all game state in static fields and renders every screen from one
 * method. Drawing helpers such as drawSplash, drawClippedTile and setSoftKey are declared
 * elsewhere in the class.
 */
public abstract class GameMidlet extends MIDlet
	implements Runnable, CommandListener {
	protected static boolean active = true;
	protected static Image[] images = null;
	protected static final int CELL_SIZE = 56;
	/**
	 * One pixel wider than a cell, so a train sprite overlaps the next cell by a single column.
	 */
	protected static final int TRAIN_SIZE = CELL_SIZE + 1;
	protected static final int ICON_SIZE = 2;
	protected static final int BUTTON_COUNT = 3;
	protected static final int[][] palette = {{203, 73, 52}, {41, 158, 45}, {52, 119, 203}};

	protected static int menuIndex;
	protected static int animTick;
	protected static int cursorX2;
	protected static int cursorY;
	protected static int clearedCount;
	protected static int animFrame;
	protected static int baseY;
	protected static int menuIndex2;
	protected static int goalCount;
	protected static int idleTicks;
	protected static int activeSpawns;
	protected static int baseCount;
	protected static int extraCount;
	protected static int reserveCount;
	protected static int ammo;
	protected static int selectedIndex;
	protected static int cooldownReset;
	protected static int boardingTime;
	protected static int hiScore;
	protected static int coins;
	protected static int difficulty2;
	protected static int entityCount;
	protected static int level = 0;
	protected static int difficulty = 100;
	protected static int baseY2 = 0;
	protected static int offsetY = 0;
	protected static int lastKey = 0;
	protected static int maxLevel = 0;
	protected static int cellCount = 1;
	protected static int[] rowKind;
	protected static int[] colKind;
	protected static int[] carCount;
	protected static int[] cellDirs;
	protected static int[] markers;
	protected static int[] pressedPoint = {0, 0};
	protected static int[][] carIcons;
	protected static int[][] cellTable;
	protected static int[][] cellTable2;
	protected static int[][] slotTable;
	protected static int[][] cellPositions;
	protected static int[][] bonusTable;
	protected static int[][] boardedSlots;
	protected static int[][] companionStates;
	protected static int[][][] frameTable;
	protected static int[][][] animTable;
	protected static boolean hasSaveData;
	protected static boolean soundOn = true;
	protected static boolean portrait = true;
	protected static boolean debugMode = false;
	protected static boolean hintsOn = true;

	protected static boolean blinkOn2 = true;
	protected static boolean dirty = false;
	protected static boolean gameOver = false;
	protected static boolean confirmDialog = false;
	protected static boolean finished = false;

	/**
	 * Draws the screen chosen by getCurrentState(): 100 is the game board, 900 the menus, 905 the
	 * district map and 906 the level parameters. Any other state, or a ready flag already set,
	 * only calls setReady(true). drawSplash runs first in every case, so each branch paints over
	 * it.
	 */
	protected static final void renderScreen() {
		drawSplash();
		if (isReady() && debugMode)
			drawColoredText("Loading", 82, 2, 0);
		else if (getCurrentState() == 100 && !isReady()) {
			// game board
			setColor(228, 211, 191);
			fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
			// Index of the entity under the selected item at the current difficulty2 step. Indices
			// below cellCount come from animTable and the rest from frameTable shifted by
			// cellCount, so selectedIndex must stay below cellCount plus the frameTable length.
			int sel = (selectedIndex < cellCount) ? animTable[selectedIndex][difficulty2][1] : frameTable[selectedIndex - cellCount][difficulty2][1];
			for (int idx = 0; idx < entityCount; idx++) {
				// The highlighted variant is drawn only while the goal is unmet and play is not
				// finished, and either the blink phase is on or gameOver is set. Otherwise the
				// normal tile is drawn in the else branch.
				if ((clearedCount < goalCount) && !finished && idx == sel && ((isBlinkOn() && blinkOn2) || gameOver)) {
					// Entities 0 to 3 use tile rows 1 and 3, and entities 4 and up reuse columns 0
					// to 3 on rows 2 and 4. For example, idx 6 draws column 2, row 2.
					drawClippedTile(bonusTable[idx][2], bonusTable[idx][3], 47, 8, (idx < 4) ? idx : idx - 4, (idx < 4) ? 1 : 2);
					// Only in district F (difficulty 600), entity 6 gets an extra overlay tile
					// offset by (1, 7).
					if ((difficulty == 600) && (idx == 6))
						drawClippedTile(bonusTable[idx][2] + 1, bonusTable[idx][3] + 7, 47, 8, 4, 2);
				} else {
					drawClippedTile(bonusTable[idx][0], bonusTable[idx][1], 47, 8, (idx < 4) ? idx : idx - 4, ((clearedCount < goalCount) && !finished && idx == sel) ? (idx < 4) ? 1 : 2 : (idx < 4) ? 3 : 4);
					if ((difficulty == 600) && (idx == 6))
						drawClippedTile(bonusTable[idx][0] + 1, bonusTable[idx][1] + 7, 47, 8, 4, ((clearedCount < goalCount) && !finished && idx == sel) ? 2 : 4);
				}
			}
			drawTile(0, baseY2, offsetY);
			drawPageIndicator();
			for (int idx = 0; idx < menuIndex2; idx++) {
				int sub;
				// Searches for a slot whose piece is idx and whose state is 12. The loop ends with
				// sub == cellCount when no slot qualifies, and the next line tests for exactly
				// that.
				for (sub = 0; sub < cellCount && (boardedSlots[sub][0] != idx || boardedSlots[sub][4] != 12); sub++);
				// A piece is drawn at its resting cell only when it is not boarded in state 12.
				// Boarded pieces are drawn beside their cell in a later loop.
				if (sub == cellCount) {
					if (hintsOn)
						drawPiece(idx, cellTable[idx][0], cellTable[idx][1], false);
					if (selectedIndex == idx + cellCount) {
						cursorX2 = getSoftKeyX(cellTable[idx][2], cellTable[idx][0], difficulty2);
						cursorY = getSoftKeyY(cellTable[idx][2], cellTable[idx][1], difficulty2);
					}
				}
			}
			if (selectedIndex >= cellCount) {
				int idx;
				// Same search as above, applied to the selected piece. The target is drawn here
				// only when that piece is not boarded; a boarded one gets its target in the cell
				// loop below.
				for (idx = 0; idx < cellCount && (boardedSlots[idx][0] != selectedIndex - cellCount || boardedSlots[idx][4] != 12); idx++);
				if (idx == cellCount)
					drawTarget();
			}
			for (int idx = 0; idx < entityCount; idx++)
				drawClippedSprite(cellPositions[idx][0], cellPositions[idx][1], 13, 13, (idx < cellCount) ? 0 : cellDirs[idx - cellCount], 3);
			for (int idx = 0; idx < cellCount; idx++) {
				// Cars are stacked 3 pixels apart, leftward from the cell. A negative icon value
				// draws a highlight in place of a sprite.
				for (int sub = 0; sub < carCount[idx]; sub++) {
					if (carIcons[idx][sub] > -1)
						drawClippedSprite(cellPositions[idx][0] - 4 - 3 * sub, cellPositions[idx][1] - 4, 12, 12, carIcons[idx][sub], 13);
					else
						drawHighlight(cellPositions[idx][0] + 1 - 3 * sub, cellPositions[idx][1] + 1, animTable[idx][sub][2]);
				}
				if (boardedSlots[idx][0] > -1 && boardedSlots[idx][4] == 12) {
					// Picks the sprite column for the piece's range: below baseCount gives 0,
					// below ammo gives 1, otherwise 2.
					int sub = (boardedSlots[idx][0] < baseCount) ? 0 : (boardedSlots[idx][0] < ammo) ? 1 : 2;
					// Each cell owns two rows in slotTable and cellTable2, at (idx << 1) and (idx
					// << 1) + 1. The row is chosen by whichever slot value matches the piece's
					// cellTable[...][4] entry.
					int code = cellTable2[((slotTable[(idx << 1)][sub] == cellTable[boardedSlots[idx][0]][4])) ? (idx << 1) : ((idx << 1) + 1)][sub];
					drawClippedSprite(cellPositions[idx][0] + 3, cellPositions[idx][1] + 3, 7, 7, sub, 4);
					// Offset depends on direction code: 0 gives (+10, +3), 1 gives (-5, +3), 2
					// gives (+3, +10), and any other value gives (+3, -5).
					drawClippedSprite(cellPositions[idx][0] + (code == 0 ? 10 : code == 1 ? -5 : code == 2 ? 3 : 3), cellPositions[idx][1] + (code == 0 ? 3 : code == 1 ? 3 : code == 2 ? 10 : -5), 8, 8, code, 5);
					drawPiece(boardedSlots[idx][0], cellPositions[idx][0] + 14, cellPositions[idx][1], true);
					if (selectedIndex == boardedSlots[idx][0] + cellCount) {
						cursorX2 = getSoftKeyX(0, cellPositions[idx][0] + 14, difficulty2);
						cursorY = getSoftKeyY(0, cellPositions[idx][1], difficulty2);
						drawTarget();
					}
				}
			}
			// The selected entity is marked only while clearedCount is below goalCount and play is
			// not finished.
			if ((clearedCount < goalCount) && !finished) {
				// The cellDirs index is sel - cellCount, so the direction frame applies only to
				// entities at or above cellCount.
				if (sel >= cellCount)
					drawClippedSprite(cellPositions[sel][0], cellPositions[sel][1], 13, 13, 5 + cellDirs[sel - cellCount], 3);
				// While the blink or gameOver condition holds, a directional entity is nudged 8
				// pixels along its direction: 1 gives +x, 2 gives -x, 3 gives +y, 4 gives -y. The
				// frame base is 10 in that case, otherwise 5, plus the direction.
				drawClippedSprite(cellPositions[sel][0] + (((isBlinkOn() && blinkOn2) || gameOver) && sel >= cellCount ? cellDirs[sel - cellCount] == 1 ? 8 : cellDirs[sel - cellCount] == 2 ? -8 : 0 : 0), cellPositions[sel][1] + (((isBlinkOn() && blinkOn2) || gameOver) && sel >= cellCount ? cellDirs[sel - cellCount] == 3 ? 8 : cellDirs[sel - cellCount] == 4 ? -8 : 0 : 0), 13, 13, (((isBlinkOn() && blinkOn2) || sel >= cellCount || gameOver) ? 10 : 5) + ((sel < cellCount) ? 0 : cellDirs[sel - cellCount]), 3);
			}
			if (selectedIndex < cellCount) {
				// Moves the cursor 3 pixels left for each difficulty2 step, matching the 3-pixel
				// car spacing used above.
				cursorX2 = cellPositions[selectedIndex][0] + 1 - 3 * difficulty2;
				cursorY = cellPositions[selectedIndex][1] + 1;
				drawTarget();
			}
			for (int idx = 0; idx < entityCount; idx++) {
				if (markers[idx] > -1)
					drawClippedSprite(cellPositions[idx][0] - 3, cellPositions[idx][1] - 3, 19, 19, markers[idx], 6);
			}
			setColor(0, 0, 0);
			// Bottom panel starts at y = 92, with a black separator drawn on row 91 across x 0 to
			// 127.
			drawLine(0, 91, 127, 91);
			setColor(108, 114, 141);
			fillRectangle(0, 92, getScreenWidth(), getScreenHeight());
			if (portrait) {
				if (selectedIndex >= cellCount) {
					int idx = selectedIndex - cellCount;
					drawSprite(10, lastKey, 92);
					// Draws the same sprite again 208 pixels to the right of lastKey, so a
					// scrolled strip keeps covering the panel.
					drawSprite(10, lastKey + 208, 92);
					int sub;
					// Looks for a cell where the piece is boarded or listed as a companion. sub ==
					// cellCount means neither, and then side slot 0 is used.
					for (sub = 0; sub < cellCount && (boardedSlots[sub][0] != idx && companionStates[sub][0] != idx); sub++);
					if (sub < cellCount) {
						drawCard(sub, (boardedSlots[sub][0] == idx) ? boardedSlots[sub][1] : companionStates[sub][1]);
						drawSideSlots(idx, (boardedSlots[sub][0] == idx) ? boardedSlots[sub][2] : companionStates[sub][2]);
					} else
						drawSideSlots(idx, 0);
					if ((clearedCount < goalCount) && !finished)
						drawClippedSprite(((sub < cellCount) ? ((boardedSlots[sub][0] == idx) ? boardedSlots[sub][2] : companionStates[sub][2]) : 0) + ((difficulty2 == 0) ? 58 : (difficulty2 == 1) ? 40 : 22), 85, 10, 10, frameTable[selectedIndex - cellCount][difficulty2][2], 2);
				} else {
					drawCard(selectedIndex, -32);
					if (boardedSlots[selectedIndex][0] > -1)
						drawSideSlots(boardedSlots[selectedIndex][0], boardedSlots[selectedIndex][3]);
					if (companionStates[selectedIndex][0] > -1)
						drawSideSlots(companionStates[selectedIndex][0], companionStates[selectedIndex][3]);
					if ((clearedCount < goalCount) && !finished)
						drawClippedSprite((difficulty2 == 0) ? 48 : (difficulty2 == 1) ? 33 : (difficulty2 == 2) ? 18 : 3, 85, 10, 10, animTable[selectedIndex][difficulty2][2], 2);
				}
			} else {
				drawPageIndicator();
				// Moves to x = 0 at 10 or more, so two-digit counts still fit. A single passenger
				// gets a trailing space, which keeps the text width the same.
				drawColoredText(String.valueOf(activeSpawns) + " Passenger" + ((activeSpawns > 1) ? "s" : " "), (activeSpawns < 10) ? 6 : 0, 95, 0);
				drawColoredText("on map", 85, 95, 0);
				drawColoredText(String.valueOf(animFrame) + " Lost", 91, 115, 2);
				if (selectedIndex < cellCount) {
					drawSprite(12, 50, 114);
					drawClippedSprite(66, 115, 5, 3, (rowKind[selectedIndex] < baseCount) ? 0 : (rowKind[selectedIndex] < ammo) ? 1 : 2, 8);
					drawClippedSprite(72, 115, 3, 3, colKind[selectedIndex], 14);
				} else
					drawPiece(selectedIndex - cellCount, 62, 114, false);
			}
			if (dirty) {
				drawFrame(0, 93, getScreenWidth() - 1, 15);
				drawColoredText("You lost " + String.valueOf(animFrame) + " passenger" + (animFrame > 1 ? "s" : " "), (animFrame == 1) ? 5 : 1, 96, 0);
				// More than two lost passengers also shows the GAME OVER box over the board.
				if (animFrame > 2) {
					drawFrame(29, 46, 71, 15);
					drawColoredText("GAME OVER", 33, 50, 0);
				}
			} else if (gameOver) {
				drawFrame(0, 93, getScreenWidth() - 1, 15);
				drawColoredText("Press any key to start", 2, 96, 0);
				drawFrame(39, 110, 49, 15);
				drawColoredText(level == 0 ? "Practice" : "Level " + String.valueOf(level), (level == 0) ? 41 : (level < 10) ? 45 : 42, 114, 0);
			}
			setSoftKey(6);
			setColor(108, 114, 141);
			// Blanks everything right of x = 128, so on wider screens the board never draws past
			// 128 pixels.
			fillRectangle(128, 0, getScreenWidth(), getScreenHeight());
		} else if (getCurrentState() == 900 && !isReady()) {
			// menu screens
			debugMode = true;
			setColor(44, 95, 189);
			fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
			setColor(96, 151, 239);
			// When menuIndex is 9 the stripes are skipped entirely. They are drawn 4 pixels apart
			// on the main menu and 1 pixel apart (solid) on confirm and submenu screens.
			for (int x = 16; menuIndex != 9 && x < getScreenWidth() - 16 - 1; x += (confirmDialog || menuIndex > 4) ? 1 : 4)
				fillRectangle(x, 16, 2, 96);
			if (menuIndex == 7)
				fillRectangle(13, 16, getScreenWidth() - 26 - 1, 96);
			else if (menuIndex == 10)
				fillRectangle(12, 16, getScreenWidth() - 24 - 1, 96);
			if (confirmDialog) {
				drawColoredText("Score", 48, 4, 3);
				drawColoredText("Level : " + String.valueOf(pressedPoint[0]), 17, 20, 2);
				// District letters map from difficulty in steps of 100, from 100 = A to 500 = E.
				// Any other value shows F.
				drawColoredText("District : " + (pressedPoint[1] == 100 ? "A" : pressedPoint[1] == 200 ? "B" : pressedPoint[1] == 300 ? "C" : pressedPoint[1] == 400 ? "D" : pressedPoint[1] == 500 ? "E" : "F"), 17, 34, 2);
				drawColoredText("Passengers : " + String.valueOf(clearedCount), 17, 59, 2);
				if (animFrame > 0)
					drawColoredText(String.valueOf(animFrame) + " lost", 49, 70, 2);
				if (hasSaveData && isBlinkOn()) {
					if (level == 30)
						drawColoredText("Congratulations", 20, 90, 0);
					else {
						// Levels 1, 7, 13 and 19 unlock B to E, and any other level shows F. These
						// match the maxLevel thresholds 0, 6, 12, 18 and 24 used on the score
						// screen.
						drawColoredText("District " + (level == 1 ? "B" : level == 7 ? "C" : level == 13 ? "D" : level == 19 ? "E" : "F"), 17, 86, 0);
						drawColoredText("unlocked", 17, 97, 0);
					}
				}
				setSoftKey(3);
				setSoftKey(2);
			} else if (menuIndex < 5) {
				drawClippedSprite(81, 84, 13, 28, (animTick > 30) ? 9 : 8, 0);
				drawClippedSprite(96, 84, 13, 28, (animTick > 30) ? 1 : 0, 15);
				if (animTick < 30 && randomInt(16) < 1)
					drawClippedSprite(88, 88, 2, 2, 4, 1);
				if (animTick < 30 && randomInt(16) < 1)
					drawClippedSprite(103, 88, 2, 2, 5, 1);
				if (animTick > 30) {
					drawArrow(84, 78, animTick - 30);
					drawArrow(100, 79, animTick - 30);
				}
				// A selected item blinks by being skipped on off phases. Reset, at index -1, is
				// offered only when a game is in progress.
				if (gameOver && (menuIndex != -1 || isBlinkOn()))
					drawColoredText("Reset", 32, 4, (menuIndex == -1 && isBlinkOn()) ? 3 : 2);
				if (menuIndex != 0 || isBlinkOn())
					drawColoredText(gameOver ? "Resume" : "Play", 32, 25, (menuIndex == 0 && isBlinkOn()) ? 3 : 2);
				if (menuIndex != 1 || isBlinkOn())
					drawColoredText("Options", 32, 41, (menuIndex == 1 && isBlinkOn()) ? 3 : 2);
				if (menuIndex != 2 || isBlinkOn())
					drawColoredText("Score", 32, 57, (menuIndex == 2 && isBlinkOn()) ? 3 : 2);
				if (menuIndex != 3 || isBlinkOn())
					drawColoredText("Help", 32, 73, (menuIndex == 3 && isBlinkOn()) ? 3 : 2);
				if (menuIndex != 4 || isBlinkOn())
					drawColoredText("Quit", 32, 89, (menuIndex == 4 && isBlinkOn()) ? 3 : 2);
				setSoftKey(1);
				setSoftKey(4);
			} else if (menuIndex == 5 || menuIndex == 6) {
				drawColoredText("Options", 42, 4, 3);
				if (menuIndex != 5 || isBlinkOn()) {
					drawClippedTile(47, 31, 10, 10, menuIndex == 5 && isBlinkOn() ? 8 : 6, 0);
					drawColoredText("Key     : Sound", 24, 31, (menuIndex == 5 && isBlinkOn()) ? 3 : 2);
				}
				drawColoredText("On ", 65, 42, soundOn ? 3 : 2);
				drawColoredText("Off", 87, 42, !soundOn ? 3 : 2);
				if (menuIndex != 6 || isBlinkOn()) {
					drawClippedTile(47, 64, 10, 10, menuIndex == 6 && isBlinkOn() ? 7 : 4, 0);
					drawColoredText("Key     : Expert", 24, 64, (menuIndex == 6 && isBlinkOn()) ? 3 : 2);
					drawColoredText("View", 65, 75, (menuIndex == 6 && isBlinkOn()) ? 3 : 2);
				}
				// The "Expert View" setting is on when portrait is false, so these labels read
				// inverted against the field name.
				drawColoredText("On", 65, 86, !portrait ? 3 : 2);
				drawColoredText("Off", 87, 86, portrait ? 3 : 2);
				setSoftKey(5);
				setSoftKey(2);
			} else if (menuIndex == 7) {
				drawColoredText("Score", 48, 4, 3);
				drawColoredText("Level reached : ", 14, 20, 2);
				drawColoredText(String.valueOf(maxLevel), 17, 31, 2);
				drawColoredText("Districts opened :", 14, 53, 2);
				drawColoredText("A", 25, 64, 2);
				// A district is shown as opened once maxLevel exceeds its threshold: B above 0, C
				// above 6, D above 12, E above 18, F above 24.
				if (maxLevel > 0)
					drawColoredText("B", 40, 64, 2);
				if (maxLevel > 6)
					drawColoredText("C", 55, 64, 2);
				if (maxLevel > 12)
					drawColoredText("D", 70, 64, 2);
				if (maxLevel > 18)
					drawColoredText("E", 85, 64, 2);
				if (maxLevel > 24)
					drawColoredText("F", 100, 64, 2);
				if (maxLevel == 0) {
					drawColoredText("To open District B", 14, 86, 2);
					drawColoredText("Play Practice", 14, 97, 2);
				} else if (maxLevel < 7) {
					drawColoredText("To open District C", 14, 86, 2);
					drawColoredText("Play B at level 6", 14, 97, 2);
				} else if (maxLevel < 13) {
					drawColoredText("To open District D", 14, 86, 2);
					drawColoredText("Play C at level 12", 14, 97, 2);
				} else if (maxLevel < 19) {
					drawColoredText("To open District E", 14, 86, 2);
					drawColoredText("Play D at level 18", 14, 97, 2);
				} else if (maxLevel < 25) {
					drawColoredText("To open District F", 14, 86, 2);
					drawColoredText("Play E at level 24", 14, 97, 2);
				}
				setSoftKey(3);
				setSoftKey(2);
			} else if (menuIndex == 9) {
				drawColoredText("Help", 52, 4, 3);
				drawFrame(3, 21, 120, 87);
				drawClippedTile(6, 40, 16, 16, 1, 1);
				drawClippedTile(6, 62, 16, 16, 0, 1);
				drawClippedTile(9, 80, 10, 10, 6, 0);
				drawClippedTile(9, 95, 10, 10, 4, 0);
				drawColoredText("Controls :", 7, 24, 0);
				drawColoredText("Switch", 23, 37, 0);
				drawColoredText("passengers", 23, 48, 0);
				drawColoredText("Toggle 'GO / STOP'", 23, 65, 0);
				drawColoredText("Sound On / Off", 23, 80, 0);
				drawColoredText("Expert mode", 23, 95, 0);
				setSoftKey(3);
				setSoftKey(2);
			} else if (menuIndex == 10) {
				drawColoredText("Help", 52, 4, 3);
				drawColoredText("The Goal of this", 14, 20, 2);
				drawColoredText("game is to get the", 14, 31, 2);
				drawColoredText("passengers to", 14, 42, 2);
				drawColoredText("their destination", 14, 53, 2);
				drawColoredText("by using the", 14, 64, 2);
				drawColoredText("subway trains.", 14, 75, 2);
				drawStatusBar();
				drawClippedSprite(92, 93, 13, 13, 0, 3);
				drawClippedSprite(92, 93, 13, 13, (isBlinkOn() && blinkOn2) ? 10 : 5, 3);
				if (baseY == 30)
					drawClippedSprite(89, 90, 19, 19, 0, 6);
				setSoftKey(3);
				setSoftKey(2);
			} else if (menuIndex == 12) {
				drawColoredText("Help", 52, 4, 3);
				drawColoredText("You can change", 18, 20, 2);
				drawColoredText("the 'GO / STOP'", 18, 31, 2);
				drawColoredText("mode of the", 18, 42, 2);
				drawColoredText("passengers by", 18, 53, 2);
				drawColoredText("using      or        .", 18, 64, 2);
				drawClippedTile(53, 65, 10, 10, 5, 0);
				drawClippedTile(83, 63, 16, 16, isBlinkOn() ? 0 : 2, 1);
				drawColoredText("=>", 60, 90, 2);
				drawClippedSprite(41, 90, 10, 10, 1, 2);
				drawClippedSprite(81, 90, 10, 10, 0, 2);
				setSoftKey(3);
				setSoftKey(2);
			} else if (menuIndex == 11) {
				drawColoredText("Help", 52, 4, 3);
				drawClippedSprite(19, 19, 10, 10, 1, 2);
				drawColoredText("'GO' means", 33, 20, 2);
				drawColoredText("get onto", 33, 31, 2);
				drawColoredText("next train.", 33, 42, 2);
				drawClippedSprite(19, 66, 10, 10, 0, 2);
				drawColoredText("'STOP' means", 33, 67, 2);
				drawColoredText("get off at", 33, 78, 2);
				drawColoredText("next station.", 33, 89, 2);
				setSoftKey(3);
				setSoftKey(2);
			} else if (menuIndex == 13) {
				drawColoredText("Help", 52, 4, 3);
				drawColoredText("You can navigate", 18, 20, 2);
				drawColoredText("between the", 18, 31, 2);
				drawColoredText("passengers", 18, 42, 2);
				drawColoredText("by using       .", 18, 53, 2);
				drawClippedTile(68, 51, 16, 16, isBlinkOn() ? 1 : 2, 1);
				setSoftKey(3);
				setSoftKey(2);
			} else if (menuIndex == 14) {
				drawColoredText("Help", 52, 4, 3);
				drawColoredText("At the stations,", 18, 20, 2);
				drawColoredText("an indicator", 18, 31, 2);
				drawColoredText("informs you", 18, 42, 2);
				drawColoredText("which train will", 18, 53, 2);
				drawColoredText("arrive next.", 18, 64, 2);
				drawTile(2, 81, 75);
				drawSprite(12, 33, 89);
				drawClippedSprite(49, 90, 5, 3, 0, 8);
				drawClippedSprite(55, 90, 3, 3, 0, 14);
				setSoftKey(3);
				setSoftKey(2);
			} else {
				drawColoredText("Help", 52, 4, 3);
				drawColoredText("Be careful,", 18, 20, 2);
				drawColoredText("you can lose a", 18, 31, 2);
				drawColoredText("passenger if", 18, 42, 2);
				drawColoredText("you let him / her", 18, 53, 2);
				drawColoredText("exit the track.", 18, 64, 2);
				drawStatusBar();
				drawClippedSprite(92, 93, 13, 13, 2, 3);
				if (baseY == 30)
					drawClippedSprite(89, 90, 19, 19, 1, 6);
				setSoftKey(3);
				setSoftKey(2);
			}
		} else if (getCurrentState() == 905 && !isReady()) {
			// district selection map
			confirmDialog = false;
			setColor(228, 211, 191);
			fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
			setColor(93, 93, 93);
			drawLine(38, 62, 38, 63);
			drawLine(40, 62, 40, 63);
			drawLine(76, 98, 76, 100);
			drawLine(58, 87, 58, 92);
			drawLine(60, 87, 60, 92);
			drawLine(70, 48, 70, 60);
			drawLine(71, 47, 71, 47);
			drawLine(72, 46, 72, 60);
			drawLine(73, 46, 73, 48);
			drawLine(55, 74, 56, 74);
			drawLine(55, 76, 56, 76);
			drawLine(12, 80, 12, 82);
			drawLine(14, 80, 14, 82);
			drawLine(16, 80, 16, 82);
			drawLine(18, 80, 20, 80);
			drawLine(18, 82, 20, 82);
			drawLine(58, 87, 58, 92);
			drawLine(60, 87, 60, 92);
			drawLine(94, 24, 96, 24);
			drawLine(94, 26, 96, 26);
			drawLine(94, 28, 96, 28);
			drawLine(94, 30, 94, 32);
			drawLine(96, 30, 96, 32);
			setColor(146, 146, 146);
			drawLine(39, 62, 39, 63);
			drawLine(76, 99, 76, 99);
			drawLine(59, 87, 59, 92);
			drawLine(71, 48, 71, 60);
			drawLine(72, 47, 72, 48);
			drawLine(73, 47, 73, 47);
			drawLine(55, 75, 56, 75);
			drawLine(12, 81, 12, 81);
			drawLine(14, 81, 14, 81);
			drawLine(16, 81, 16, 81);
			drawLine(18, 81, 20, 81);
			drawLine(59, 87, 59, 92);
			drawLine(95, 24, 95, 24);
			drawLine(95, 26, 95, 26);
			drawLine(95, 28, 95, 28);
			drawLine(95, 30, 95, 32);
			drawTile(3, 19, 5);
			drawTile(4, 96, 62);
			setColor(79, 79, 79);
			drawRectangle(20, 36, 33, 25);
			drawClippedTile(21, 37, 32, 24, 0, 5);
			drawRectangle(77, 96, 33, 25);
			drawClippedTile(78, 97, 32, 24, 1, 5);
			drawRectangle(42, 93, 33, 25);
			drawClippedTile(43, 94, 32, 24, 2, 5);
			drawRectangle(74, 33, 33, 25);
			drawClippedTile(75, 34, 32, 24, 3, 5);
			drawRectangle(57, 61, 33, 25);
			drawClippedTile(58, 62, 32, 24, 4, 5);
			drawRectangle(21, 64, 33, 25);
			drawClippedTile(22, 65, 32, 24, 5, 5);
			// Each locked district gets cover tile 6 over its map thumbnail, using the same
			// maxLevel thresholds as the score screen.
			if (maxLevel == 0)
				drawClippedTile(78, 97, 32, 24, 6, 5);
			if (maxLevel < 7)
				drawClippedTile(43, 94, 32, 24, 6, 5);
			if (maxLevel < 13)
				drawClippedTile(75, 34, 32, 24, 6, 5);
			if (maxLevel < 19)
				drawClippedTile(58, 62, 32, 24, 6, 5);
			if (maxLevel < 25)
				drawClippedTile(22, 65, 32, 24, 6, 5);
			int cx, cy;
			// Map position of the current district's thumbnail. Any difficulty other than 100 to
			// 500 falls to F's position.
			if (difficulty == 100) {
				cx = 21;
				cy = 37;
			} else if (difficulty == 200) {
				cx = 78;
				cy = 97;
			} else if (difficulty == 300) {
				cx = 43;
				cy = 94;
			} else if (difficulty == 400) {
				cx = 75;
				cy = 34;
			} else if (difficulty == 500) {
				cx = 58;
				cy = 62;
			} else {
				cx = 22;
				cy = 65;
			}
			setColor(0, 0, 0);
			drawRectangle(cx - 1, cy - 1, 33, 25);
			if (isBlinkOn())
				drawClippedTile(cx, cy, 32, 24, (difficulty / 100) - 1, 0);
			drawFrame(cx, cy - 12, 31, 9);
			drawTile(1, cx + 3, cy - 10);
			drawTile(2, cx - 7, cy - 7);
			// The level marker rises one pixel per level from cy + 24. Level values above 24 would
			// draw above the thumbnail.
			drawLine(cx - 9, cy + 24 - level, cx - 11, cy + 24 - level - 2);
			drawLine(cx - 9, cy + 24 - level, cx - 11, cy + 24 - level + 2);
			setColor(255, 180, 0);
			for (int sub = 1; sub < level + 1; sub++) {
				// The green channel drops 6 per level, for example 180 - 6 * 20 = 60 at level 20.
				// It stays non-negative only up to level 30.
				setColor(255, 180 - 6 * sub, 0);
				drawLine(cx - 6, cy + 24 - sub, cx - 4, cy + 24 - sub);
			}
			drawLine(cx - 10, cy + 24 - level, cx - 10, cy + 24 - level);
			drawLine(cx - 11, cy + 24 - level - 1, cx - 11, cy + 24 - level + 1);
			setSoftKey(7);
			setSoftKey(2);
		} else if (getCurrentState() == 906 && !isReady()) {
			// level parameters screen
			setColor(96, 151, 239);
			fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
			drawColoredText("Level :", 2, 4, idleTicks == 0 ? 3 : 2);
			drawColoredText(String.valueOf(level), level < 10 ? 98 : 95, 4, idleTicks == 0 ? 3 : 2);
			drawColoredText("District :", 2, 16, idleTicks == 1 ? 3 : 2);
			drawColoredText(difficulty == 100 ? "A" : difficulty == 200 ? "B" : difficulty == 300 ? "C" : difficulty == 400 ? "D" : difficulty == 500 ? "E" : "F", 98, 16, idleTicks == 1 ? 3 : 2);
			drawColoredText("Passengers :", 2, 28, idleTicks == 2 ? 3 : 2);
			drawColoredText(String.valueOf(goalCount), goalCount < 10 ? 98 : 95, 28, idleTicks == 2 ? 3 : 2);
			drawColoredText("Max on map :", 2, 40, idleTicks == 3 ? 3 : 2);
			drawColoredText(String.valueOf(hiScore), hiScore < 10 ? 98 : 95, 40, idleTicks == 3 ? 3 : 2);
			drawColoredText("Initial on map :", 2, 52, idleTicks == 4 ? 3 : 2);
			drawColoredText(String.valueOf(coins), coins < 10 ? 98 : 95, 52, idleTicks == 4 ? 3 : 2);
			drawColoredText("Rate renewal :", 2, 64, idleTicks == 5 ? 3 : 2);
			drawColoredText(cooldownReset == 0 ? "NO" : String.valueOf(cooldownReset), cooldownReset < 100 ? cooldownReset < 10 ? 98 : 95 : 92, 64, idleTicks == 5 ? 3 : 2);
			drawColoredText("Boarding time :", 2, 76, idleTicks == 6 ? 3 : 2);
			drawColoredText(String.valueOf(boardingTime), boardingTime < 10 ? 98 : 95, 76, idleTicks == 6 ? 3 : 2);
			drawColoredText("Show train :", 2, 88, idleTicks == 7 ? 3 : 2);
			drawColoredText(hintsOn ? "YES" : "NO", 94, 88, idleTicks == 7 ? 3 : 2);
			drawColoredText("Number of trains :", 2, 100, idleTicks > 7 ? 3 : 2);
			// Train counts use their own colours 4, 5 and 6, except when that count is selected
			// (colour 3). Once idleTicks passes 10, all three drop to the plain colour 2.
			drawColoredText(String.valueOf(baseCount), 68, 112, idleTicks == 8 ? 3 : idleTicks > 10 ? 2 : 4);
			drawColoredText(String.valueOf(extraCount), 88, 112, idleTicks == 9 ? 3 : idleTicks > 10 ? 2 : 5);
			drawColoredText(String.valueOf(reserveCount), 108, 112, idleTicks == 10 ? 3 : idleTicks > 10 ? 2 : 6);
			if (isBlinkOn() && idleTicks < 8) {
				// arrows around the selected value
				setColor(255, 255, 255);
				// Arrows sit on a 12-pixel row pitch matching the text rows: row n is centred at y
				// = 12n + 8. They are drawn only for the first eight fields.
				drawLine(115, 12 * idleTicks + 6, 115, 12 * idleTicks + 10);
				drawLine(116, 12 * idleTicks + 7, 116, 12 * idleTicks + 9);
				drawLine(117, 12 * idleTicks + 8, 117, 12 * idleTicks + 8);
				drawLine(90, 12 * idleTicks + 6, 90, 12 * idleTicks + 10);
				drawLine(89, 12 * idleTicks + 7, 89, 12 * idleTicks + 9);
				drawLine(88, 12 * idleTicks + 8, 88, 12 * idleTicks + 8);
			}
			setSoftKey(7);
			setSoftKey(2);
		} else
			setReady(true);
	}
	
}
