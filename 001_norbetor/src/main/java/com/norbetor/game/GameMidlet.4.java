package com.norbetor.game;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet of the game: holds the shared level state and switches between the game states.
 */
public abstract class GameMidlet extends MIDlet implements Runnable, CommandListener {
	protected static int blinkPeriod = 500;

	protected static int menuIndex, animTick, loadProgress, clearedCount, animFrame, cursorX, menuIndex2, goalCount,
			idleTicks, activeSpawns, baseCount, extraCount, health, ammo, selectedIndex, cooldownReset, coins,
			difficulty2, entityCount;

	protected static int level = 0, difficulty = 100, maxLevel = 0;

	protected static int cellCount = 1;

	protected static int nextState = -1;

	protected static int[] rowKind, colKind, carCount, slotLimits, markers;

	protected static int[][] carIcons, cellTable, cellTable2, enemyTable, cellPositions, anchors,
			bonusTable, boardedSlots, companionStates;

	protected static int[][][] frameTable, animTable;

	protected static boolean dirty = false, gameOver = false, confirmDialog = false,
			finished = false, abortRequested = false;

	/**
	 * Switches to a game state. Any pending nextState is cleared first, so a value set inside the
	 * switch is the only pending change afterwards; afterChange always runs last, including for
	 * unknown states.
	 */
	protected final void changeState(final int state) {
		nextState = -1;
		stopMusic();
		switch (state) {
			case 100:

				// State 100 builds a level. The difficulty value selects both the image group and
				// the hard-coded layout branch further down.
				loadImageGroup("/", 5, difficulty, 1);

				blinkPeriod = 250;
				// The gameOver flag keeps a repeated entry into state 100 from rebuilding a level
				// already in play; state 905 clears it so the next entry rebuilds.
				if (!gameOver) {
					gameOver = true;
					int row;
					int col;
					dirty = false;
					finished = false;
					// ammo is used below as the end index of the second group of cellTable rows.
					// The rows split into three ranges: [0, baseCount), [baseCount, ammo) and
					// [ammo, menuIndex2). For example, base 2, extra 3 and health 1 give rows 0-1,
					// 2-4 and 5, so menuIndex2 is 6.
					ammo = baseCount + extraCount;
					menuIndex2 = baseCount + extraCount + health;
					// cursorX sizes carCount, giving one entry per cell followed by one per row of
					// cellTable.
					cursorX = cellCount + menuIndex2;
					cellTable = new int[menuIndex2][5];
					// cellTable2 and enemyTable have twice as many rows as their per-entity
					// counterparts.
					cellTable2 = new int[cellCount << 1][3];
					enemyTable = new int[entityCount << 1][3];
					cellPositions = new int[entityCount][2];
					markers = new int[entityCount];
					boardedSlots = new int[cellCount][5];
					companionStates = new int[cellCount][5];
					carIcons = new int[cellCount][4];
					colKind = new int[cellCount];
					rowKind = new int[cellCount];
					animTable = new int[cellCount][4][4];
					frameTable = new int[menuIndex2][3][4];
					carCount = new int[cursorX];
					// entityCount must be at least cellCount, or this array size goes negative and
					// allocation throws. Each layout branch also writes slotLimits[0], so the
					// difference must be at least 1 there.
					slotLimits = new int[entityCount - cellCount];
					bonusTable = new int[entityCount][4];
					anchors = new int[cellCount][2];
					row = 0;
					// -1 marks an enemyTable entry as unset. The layout branches overwrite only
					// some entries, so every other entry keeps -1.
					while (row < entityCount << 1) {
						col = 0;
						while (col < 3) {
							enemyTable[row][col] = -1;
							++col;
						}
						++row;
					}

					row = 0;
					while (row < cursorX) {
						carCount[row] = 0;
						++row;
					}
					// initCell and initCellSlot run after all arrays are allocated, so they can
					// read or write any of them.
					row = 0;
					while (row < cellCount) {
						col = 0;
						while (col < 4) {
							initCell(row, col);
							++col;
						}
						anchors[row][1] = 6;
						companionStates[row][0] = -1;
						boardedSlots[row][0] = -1;
						// Every cell starts with the same boardedSlots defaults. The layout
						// branches below replace only column 0 of some rows.
						boardedSlots[row][1] = -32;
						boardedSlots[row][2] = 48;
						boardedSlots[row][3] = 48;
						boardedSlots[row][4] = 12;
						++row;
					}
					row = 0;
					while (row < menuIndex2) {
						col = 0;
						while (col < 3) {
							initCellSlot(row, col);
							++col;
						}
						++row;
					}
					row = 0;
					while (row < cursorX) {
						carCount[row] = 0;
						++row;
					}
					// The carCount array is zeroed before resetSlots and before the random picks.
					// With coins at 1 or below, the loop draws nothing, and only the final pick
					// fills selectedIndex.
					resetSlots();
					clearedCount = 0;
					animFrame = 0;
					activeSpawns = 0;
					loadProgress = cooldownReset;
					row = 1;
					// This loop discards coins - 1 random picks, then keeps the next one.
					while (row < coins) {
						pickRandomSlot();
						++row;
					}
					selectedIndex = pickRandomSlot();
					difficulty2 = 0;
					row = 0;
					while (row < entityCount) {
						markers[row] = -1;
						++row;
					}
					row = 0;
					while (row < cellCount) {
						col = 0;
						while (col < 4) {
							carIcons[row][col] = -1;
							++col;
						}
						++row;
					}
					// Each branch hard-codes one layout. Its fixed indices assume the array sizes
					// set above: for example, the 500 branch writes enemyTable[14] and
					// cellPositions[7], so it needs entityCount at least 8. Any difficulty not
					// listed falls through to the final branch.
					if (difficulty == 100) {
						bonusTable[0][0] = 89;
						bonusTable[0][1] = 14;
						bonusTable[0][2] = 91;
						bonusTable[0][3] = 14;
						anchors[0][0] = 18;
						bonusTable[1][0] = 33;
						bonusTable[1][1] = 51;
						bonusTable[1][2] = 33;
						bonusTable[1][3] = 53;
						anchors[1][0] = 21;
						bonusTable[2][0] = 89;
						bonusTable[2][1] = 44;
						bonusTable[2][2] = 91;
						bonusTable[2][3] = 44;
						anchors[2][0] = 15;
						bonusTable[3][0] = 79;
						bonusTable[3][1] = 73;
						bonusTable[3][2] = 81;
						bonusTable[3][3] = 73;
						anchors[3][0] = 39;
						anchors[3][1] = 8;
						bonusTable[4][0] = 80;
						bonusTable[4][1] = 84;
						bonusTable[4][2] = 80;
						bonusTable[4][3] = 82;
						enemyTable[2][0] = 36;
						enemyTable[4][0] = 0;
						enemyTable[0][2] = 0;
						enemyTable[4][2] = 26;
						enemyTable[5][2] = 133;
						enemyTable[6][2] = 56;
						enemyTable[7][2] = 103;
						enemyTable[8][2] = 87;
						cellTable2[2][0] = 0;
						cellTable2[4][0] = 1;
						cellTable2[0][2] = 2;
						cellTable2[4][2] = 2;
						cellTable2[5][2] = 3;
						cellTable2[6][2] = 2;
						cellTable2[7][2] = 3;
						// The positions hard-coded for cellTable apply only when abortRequested is
						// false. When it is set, every row is instead derived from slotField after
						// the branches.
						if (!abortRequested) {
							cellTable[0][0] = 74;
							cellTable[0][1] = 46;
							cellTable[0][2] = 0;
							cellTable[0][4] = 0;
							boardedSlots[2][0] = 0;
							cellTable[1][0] = 79;
							cellTable[1][1] = 21;
							cellTable[1][2] = 3;
							cellTable[1][4] = 0;
							boardedSlots[0][0] = 1;
							cellTable[2][0] = 69;
							cellTable[2][1] = 95;
							cellTable[2][2] = 3;
							cellTable[2][4] = 87;
						}
						cellPositions[0][0] = 77;
						cellPositions[0][1] = 9;
						cellPositions[1][0] = 37;
						cellPositions[1][1] = 39;
						cellPositions[2][0] = 77;
						cellPositions[2][1] = 39;
						cellPositions[3][0] = 67;
						cellPositions[3][1] = 68;
						cellPositions[4][0] = 67;
						cellPositions[4][1] = 80;
						slotLimits[0] = 4;
					} else if (difficulty == 200) {
						bonusTable[0][0] = 66;
						bonusTable[0][1] = 11;
						bonusTable[0][2] = 68;
						bonusTable[0][3] = 11;
						anchors[0][0] = 29;
						anchors[0][1] = 8;
						bonusTable[1][0] = 54;
						bonusTable[1][1] = 31;
						bonusTable[1][2] = 54;
						bonusTable[1][3] = 33;
						anchors[1][0] = 27;
						bonusTable[2][0] = 88;
						bonusTable[2][1] = 53;
						bonusTable[2][2] = 88;
						bonusTable[2][3] = 55;
						anchors[2][0] = 26;
						bonusTable[3][0] = 15;
						bonusTable[3][1] = 63;
						bonusTable[3][2] = 15;
						bonusTable[3][3] = 65;
						anchors[3][0] = 37;
						bonusTable[4][0] = 73;
						bonusTable[4][1] = 76;
						bonusTable[4][2] = 75;
						bonusTable[4][3] = 76;
						anchors[4][0] = 38;
						bonusTable[5][0] = 0;
						bonusTable[5][1] = 12;
						bonusTable[5][2] = 2;
						bonusTable[5][3] = 12;
						enemyTable[0][0] = 65;
						enemyTable[2][0] = 143;
						enemyTable[3][0] = 208;
						enemyTable[4][0] = 0;
						enemyTable[5][0] = 113;
						enemyTable[6][0] = 178;
						enemyTable[2][1] = 27;
						enemyTable[8][1] = 0;
						enemyTable[0][2] = 0;
						enemyTable[1][2] = 160;
						enemyTable[6][2] = 211;
						enemyTable[10][2] = 84;
						cellTable2[0][0] = 0;
						cellTable2[2][0] = 1;
						cellTable2[3][0] = 0;
						cellTable2[4][0] = 3;
						cellTable2[5][0] = 1;
						cellTable2[6][0] = 0;
						cellTable2[2][1] = 2;
						cellTable2[8][1] = 3;
						cellTable2[0][2] = 3;
						cellTable2[1][2] = 1;
						cellTable2[6][2] = 3;
						if (!abortRequested) {
							cellTable[0][0] = 92;
							cellTable[0][1] = 48;
							cellTable[0][2] = 0;
							cellTable[0][4] = 0;
							boardedSlots[2][0] = 0;
							cellTable[1][0] = 66;
							cellTable[1][1] = 20;
							cellTable[1][2] = 1;
							cellTable[1][4] = 65;
							boardedSlots[0][0] = 1;
							cellTable[2][0] = 73;
							cellTable[2][1] = 43;
							cellTable[2][2] = 1;
							cellTable[2][4] = 143;
							boardedSlots[1][0] = 2;
							cellTable[3][0] = 68;
							cellTable[3][1] = 69;
							cellTable[3][2] = 2;
							cellTable[3][4] = 0;
							boardedSlots[4][0] = 3;
							// Negative coordinates such as -8 here, and -2 in cellPositions, lie
							// outside the 0-based grid range that the other entries use.
							cellTable[4][0] = -8;
							cellTable[4][1] = 1;
							cellTable[4][2] = 0;
							cellTable[4][4] = 84;
							cellTable[5][0] = 29;
							cellTable[5][1] = 48;
							cellTable[5][2] = 2;
							cellTable[5][4] = 211;
							boardedSlots[3][0] = 5;
						}
						cellPositions[0][0] = 54;
						cellPositions[0][1] = 18;
						cellPositions[1][0] = 61;
						cellPositions[1][1] = 41;
						cellPositions[2][0] = 95;
						cellPositions[2][1] = 41;
						cellPositions[3][0] = 27;
						cellPositions[3][1] = 51;
						cellPositions[4][0] = 61;
						cellPositions[4][1] = 72;
						cellPositions[5][0] = -2;
						cellPositions[5][1] = -1;
						slotLimits[0] = 1;
					} else if (difficulty == 300) {
						bonusTable[0][0] = 6;
						bonusTable[0][1] = 23;
						bonusTable[0][2] = 6;
						bonusTable[0][3] = 25;
						anchors[0][0] = 27;
						anchors[0][1] = 8;
						bonusTable[1][0] = 72;
						bonusTable[1][1] = 32;
						bonusTable[1][2] = 72;
						bonusTable[1][3] = 34;
						anchors[1][0] = 21;
						anchors[1][1] = 8;
						bonusTable[2][0] = 19;
						bonusTable[2][1] = 67;
						bonusTable[2][2] = 19;
						bonusTable[2][3] = 69;
						anchors[2][0] = 42;
						bonusTable[3][0] = 102;
						bonusTable[3][1] = 60;
						bonusTable[3][2] = 104;
						bonusTable[3][3] = 60;
						anchors[3][0] = 21;
						bonusTable[4][0] = 102;
						bonusTable[4][1] = 83;
						bonusTable[4][2] = 104;
						bonusTable[4][3] = 83;
						anchors[4][0] = 25;
						bonusTable[5][0] = 24;
						bonusTable[5][1] = 0;
						bonusTable[5][2] = 24;
						bonusTable[5][3] = 2;
						bonusTable[6][0] = 92;
						bonusTable[6][1] = 14;
						bonusTable[6][2] = 90;
						bonusTable[6][3] = 14;
						enemyTable[2][1] = 69;
						enemyTable[3][1] = 136;
						enemyTable[4][1] = 33;
						enemyTable[5][1] = 172;
						enemyTable[8][1] = 0;
						enemyTable[10][1] = 110;
						enemyTable[0][2] = 76;
						enemyTable[1][2] = 266;
						enemyTable[2][2] = 100;
						enemyTable[3][2] = 237;
						enemyTable[4][2] = 26;
						enemyTable[5][2] = 328;
						enemyTable[6][2] = 0;
						enemyTable[12][2] = 176;
						cellTable2[2][1] = 3;
						cellTable2[3][1] = 2;
						cellTable2[4][1] = 3;
						cellTable2[5][1] = 2;
						cellTable2[8][1] = 1;
						cellTable2[0][2] = 0;
						cellTable2[1][2] = 2;
						cellTable2[2][2] = 0;
						cellTable2[3][2] = 1;
						cellTable2[4][2] = 1;
						cellTable2[5][2] = 0;
						cellTable2[6][2] = 1;
						if (!abortRequested) {
							cellTable[0][0] = 87;
							cellTable[0][1] = 85;
							cellTable[0][2] = 0;
							cellTable[0][4] = 0;
							boardedSlots[4][0] = 0;
							cellTable[1][0] = 67;
							cellTable[1][1] = 32;
							cellTable[1][2] = 3;
							cellTable[1][4] = 69;
							boardedSlots[1][0] = 1;
							cellTable[2][0] = 62;
							cellTable[2][1] = 52;
							cellTable[2][2] = 2;
							cellTable[2][4] = 172;
							boardedSlots[2][0] = 2;
							cellTable[3][0] = 87;
							cellTable[3][1] = 62;
							cellTable[3][2] = 0;
							cellTable[3][4] = 0;
							boardedSlots[3][0] = 3;
							cellTable[4][0] = 132;
							cellTable[4][1] = 22;
							cellTable[4][2] = 1;
							cellTable[4][4] = 176;
							cellTable[5][0] = 44;
							cellTable[5][1] = 22;
							cellTable[5][2] = 1;
							cellTable[5][4] = 266;
							boardedSlots[0][0] = 5;
						}
						cellPositions[0][0] = 32;
						cellPositions[0][1] = 20;
						cellPositions[1][0] = 60;
						cellPositions[1][1] = 20;
						cellPositions[2][0] = 60;
						cellPositions[2][1] = 55;
						cellPositions[3][0] = 90;
						cellPositions[3][1] = 55;
						cellPositions[4][0] = 90;
						cellPositions[4][1] = 78;
						cellPositions[5][0] = 60;
						cellPositions[5][1] = -2;
						cellPositions[6][0] = 117;
						cellPositions[6][1] = 20;
						slotLimits[0] = 3;
						slotLimits[1] = 2;
					} else if (difficulty == 400) {
						bonusTable[0][0] = 43;
						bonusTable[0][1] = 22;
						bonusTable[0][2] = 43;
						bonusTable[0][3] = 24;
						anchors[0][0] = 28;
						bonusTable[1][0] = 92;
						bonusTable[1][1] = 22;
						bonusTable[1][2] = 92;
						bonusTable[1][3] = 24;
						anchors[1][0] = 43;
						anchors[1][1] = 8;
						bonusTable[2][0] = 29;
						bonusTable[2][1] = 39;
						bonusTable[2][2] = 31;
						bonusTable[2][3] = 39;
						anchors[2][0] = 33;
						bonusTable[3][0] = 82;
						bonusTable[3][1] = 43;
						bonusTable[3][2] = 84;
						bonusTable[3][3] = 43;
						anchors[3][0] = 33;
						bonusTable[4][0] = 46;
						bonusTable[4][1] = 83;
						bonusTable[4][2] = 44;
						bonusTable[4][3] = 83;
						anchors[4][0] = 29;
						bonusTable[5][0] = 89;
						bonusTable[5][1] = 83;
						bonusTable[5][2] = 87;
						bonusTable[5][3] = 83;
						anchors[5][0] = 38;
						bonusTable[6][0] = 34;
						bonusTable[6][1] = 0;
						bonusTable[6][2] = 34;
						bonusTable[6][3] = 2;
						bonusTable[7][0] = 0;
						bonusTable[7][1] = 59;
						bonusTable[7][2] = 2;
						bonusTable[7][3] = 59;
						enemyTable[4][0] = 81;
						enemyTable[8][0] = 27;
						enemyTable[9][0] = 130;
						enemyTable[10][0] = 0;
						enemyTable[0][1] = 74;
						enemyTable[1][1] = 116;
						enemyTable[4][1] = 0;
						enemyTable[5][1] = 193;
						enemyTable[12][1] = 100;
						enemyTable[14][1] = 236;
						enemyTable[0][2] = 27;
						enemyTable[1][2] = 153;
						enemyTable[2][2] = 0;
						enemyTable[6][2] = 62;
						enemyTable[7][2] = 123;
						enemyTable[8][2] = 95;
						cellTable2[4][0] = 0;
						cellTable2[8][0] = 1;
						cellTable2[9][0] = 0;
						cellTable2[10][0] = 1;
						cellTable2[0][1] = 3;
						cellTable2[1][1] = 1;
						cellTable2[4][1] = 3;
						cellTable2[5][1] = 1;
						cellTable2[0][2] = 2;
						cellTable2[1][2] = 0;
						cellTable2[2][2] = 1;
						cellTable2[6][2] = 2;
						cellTable2[7][2] = 3;
						cellTable2[8][2] = 3;
						if (!abortRequested) {
							cellTable[0][0] = 98;
							cellTable[0][1] = 78;
							cellTable[0][2] = 0;
							cellTable[0][4] = 0;
							boardedSlots[5][0] = 0;
							cellTable[1][0] = 29;
							cellTable[1][1] = 48;
							cellTable[1][2] = 1;
							cellTable[1][4] = 81;
							boardedSlots[2][0] = 1;
							cellTable[2][0] = 77;
							cellTable[2][1] = 7;
							cellTable[2][2] = 2;
							cellTable[2][4] = 116;
							boardedSlots[0][0] = 2;
							cellTable[3][0] = -8;
							cellTable[3][1] = 48;
							cellTable[3][2] = 0;
							cellTable[3][4] = 236;
							cellTable[4][0] = 98;
							cellTable[4][1] = 17;
							cellTable[4][2] = 0;
							cellTable[4][4] = 0;
							boardedSlots[1][0] = 4;
							cellTable[5][0] = 72;
							cellTable[5][1] = 68;
							cellTable[5][2] = 2;
							cellTable[5][4] = 95;
							boardedSlots[4][0] = 5;
						}
						cellPositions[0][0] = 70;
						cellPositions[0][1] = 10;
						cellPositions[1][0] = 101;
						cellPositions[1][1] = 10;
						cellPositions[2][0] = 17;
						cellPositions[2][1] = 46;
						cellPositions[3][0] = 70;
						cellPositions[3][1] = 39;
						cellPositions[4][0] = 70;
						cellPositions[4][1] = 71;
						cellPositions[5][0] = 101;
						cellPositions[5][1] = 71;
						cellPositions[6][0] = 70;
						cellPositions[6][1] = -2;
						cellPositions[7][0] = -2;
						cellPositions[7][1] = 46;
						slotLimits[0] = 3;
						slotLimits[1] = 1;
					} else if (difficulty == 500) {
						bonusTable[0][0] = 60;
						bonusTable[0][1] = 3;
						bonusTable[0][2] = 62;
						bonusTable[0][3] = 3;
						anchors[0][0] = 27;
						bonusTable[1][0] = 33;
						bonusTable[1][1] = 35;
						bonusTable[1][2] = 33;
						bonusTable[1][3] = 33;
						anchors[1][0] = 26;
						bonusTable[2][0] = 71;
						bonusTable[2][1] = 35;
						bonusTable[2][2] = 71;
						bonusTable[2][3] = 33;
						anchors[2][0] = 25;
						bonusTable[3][0] = 87;
						bonusTable[3][1] = 54;
						bonusTable[3][2] = 87;
						bonusTable[3][3] = 56;
						anchors[3][0] = 31;
						anchors[3][1] = 8;
						bonusTable[4][0] = 33;
						bonusTable[4][1] = 69;
						bonusTable[4][2] = 33;
						bonusTable[4][3] = 67;
						anchors[4][0] = 25;
						bonusTable[5][0] = 12;
						bonusTable[5][1] = 0;
						bonusTable[5][2] = 12;
						bonusTable[5][3] = 2;
						bonusTable[6][0] = 0;
						bonusTable[6][1] = 30;
						bonusTable[6][2] = 1;
						bonusTable[6][3] = 30;
						bonusTable[7][0] = 0;
						bonusTable[7][1] = 66;
						bonusTable[7][2] = 1;
						bonusTable[7][3] = 66;
						enemyTable[0][0] = 151;
						enemyTable[2][0] = 0;
						enemyTable[3][0] = 280;
						enemyTable[4][0] = 39;
						enemyTable[5][0] = 241;
						enemyTable[6][0] = 77;
						enemyTable[7][0] = 208;
						enemyTable[12][0] = 322;
						enemyTable[0][1] = 98;
						enemyTable[1][1] = 145;
						enemyTable[4][1] = 65;
						enemyTable[5][1] = 178;
						enemyTable[8][1] = 0;
						enemyTable[9][1] = 236;
						enemyTable[10][1] = 129;
						enemyTable[14][1] = 278;
						enemyTable[0][2] = 70;
						enemyTable[2][2] = 30;
						enemyTable[3][2] = 112;
						enemyTable[8][2] = 0;
						cellTable2[0][0] = 0;
						cellTable2[2][0] = 0;
						cellTable2[3][0] = 1;
						cellTable2[4][0] = 0;
						cellTable2[5][0] = 1;
						cellTable2[6][0] = 3;
						cellTable2[7][0] = 1;
						cellTable2[0][1] = 3;
						cellTable2[1][1] = 2;
						cellTable2[4][1] = 3;
						cellTable2[5][1] = 2;
						cellTable2[8][1] = 0;
						cellTable2[9][1] = 1;
						cellTable2[0][2] = 1;
						cellTable2[2][2] = 3;
						cellTable2[3][2] = 2;
						cellTable2[8][2] = 3;
						if (!abortRequested) {
							cellTable[0][0] = 18;
							cellTable[0][1] = 49;
							cellTable[0][2] = 0;
							cellTable[0][4] = 0;
							boardedSlots[1][0] = 0;
							cellTable[1][0] = 98;
							cellTable[1][1] = 39;
							cellTable[1][2] = 2;
							cellTable[1][4] = 208;
							boardedSlots[3][0] = 1;
							cellTable[2][0] = -8;
							cellTable[2][1] = 49;
							cellTable[2][2] = 0;
							cellTable[2][4] = 322;
							cellTable[3][0] = 66;
							cellTable[3][1] = 54;
							cellTable[3][2] = 3;
							cellTable[3][4] = 65;
							boardedSlots[2][0] = 3;
							cellTable[4][0] = 50;
							cellTable[4][1] = -8;
							cellTable[4][2] = 2;
							cellTable[4][4] = 129;
							cellTable[5][0] = -8;
							cellTable[5][1] = 83;
							cellTable[5][2] = 0;
							cellTable[5][4] = 278;
							cellTable[6][0] = 28;
							cellTable[6][1] = 73;
							cellTable[6][2] = 2;
							cellTable[6][4] = 0;
							boardedSlots[4][0] = 6;
							cellTable[7][0] = 45;
							cellTable[7][1] = 17;
							cellTable[7][2] = 0;
							cellTable[7][4] = 70;
							boardedSlots[0][0] = 7;
						}
						cellPositions[0][0] = 48;
						cellPositions[0][1] = 10;
						cellPositions[1][0] = 21;
						cellPositions[1][1] = 42;
						cellPositions[2][0] = 59;
						cellPositions[2][1] = 42;
						cellPositions[3][0] = 96;
						cellPositions[3][1] = 42;
						cellPositions[4][0] = 21;
						cellPositions[4][1] = 76;
						cellPositions[5][0] = 48;
						cellPositions[5][1] = -2;
						cellPositions[6][0] = -2;
						cellPositions[6][1] = 42;
						cellPositions[7][0] = -2;
						cellPositions[7][1] = 76;
						slotLimits[0] = 3;
						slotLimits[1] = 1;
						slotLimits[2] = 1;
					} else {
						bonusTable[0][0] = 12;
						bonusTable[0][1] = 14;
						bonusTable[0][2] = 10;
						bonusTable[0][3] = 14;
						anchors[0][0] = 47;
						anchors[0][1] = 8;
						bonusTable[1][0] = 21;
						bonusTable[1][1] = 29;
						bonusTable[1][2] = 19;
						bonusTable[1][3] = 29;
						anchors[1][0] = 38;
						bonusTable[2][0] = 83;
						bonusTable[2][1] = 48;
						bonusTable[2][2] = 81;
						bonusTable[2][3] = 48;
						anchors[2][0] = 18;
						bonusTable[3][0] = 6;
						bonusTable[3][1] = 47;
						bonusTable[3][2] = 6;
						bonusTable[3][3] = 45;
						anchors[3][0] = 29;
						bonusTable[4][0] = 70;
						bonusTable[4][1] = 67;
						bonusTable[4][2] = 72;
						bonusTable[4][3] = 67;
						anchors[4][0] = 15;
						bonusTable[5][0] = 40;
						bonusTable[5][1] = 0;
						bonusTable[5][2] = 40;
						bonusTable[5][3] = 2;
						bonusTable[6][0] = 0;
						bonusTable[6][1] = 70;
						bonusTable[6][2] = 2;
						bonusTable[6][3] = 70;
						bonusTable[7][0] = 101;
						bonusTable[7][1] = 26;
						bonusTable[7][2] = 99;
						bonusTable[7][3] = 26;
						enemyTable[4][0] = 62;
						enemyTable[5][0] = 114;
						enemyTable[8][0] = 0;
						enemyTable[14][0] = 93;
						enemyTable[2][1] = 46;
						enemyTable[3][1] = 127;
						enemyTable[4][1] = 89;
						enemyTable[6][1] = 0;
						enemyTable[7][1] = 173;
						enemyTable[12][1] = 207;
						enemyTable[0][2] = 60;
						enemyTable[1][2] = 109;
						enemyTable[2][2] = 34;
						enemyTable[3][2] = 135;
						enemyTable[8][2] = 0;
						enemyTable[10][2] = 92;
						cellTable2[4][0] = 0;
						cellTable2[5][0] = 2;
						cellTable2[8][0] = 0;
						cellTable2[2][1] = 0;
						cellTable2[3][1] = 1;
						cellTable2[4][1] = 1;
						cellTable2[6][1] = 0;
						cellTable2[7][1] = 1;
						cellTable2[0][2] = 3;
						cellTable2[1][2] = 2;
						cellTable2[2][2] = 3;
						cellTable2[3][2] = 2;
						cellTable2[8][2] = 3;
						if (!abortRequested) {
							cellTable[0][0] = 70;
							cellTable[0][1] = 76;
							cellTable[0][2] = 1;
							cellTable[0][4] = 0;
							boardedSlots[4][0] = 0;
							cellTable[1][0] = 132;
							cellTable[1][1] = 38;
							cellTable[1][2] = 1;
							cellTable[1][4] = 93;
							cellTable[2][0] = 97;
							cellTable[2][1] = 43;
							cellTable[2][2] = 0;
							cellTable[2][4] = 89;
							boardedSlots[2][0] = 2;
							cellTable[3][0] = 10;
							cellTable[3][1] = 64;
							cellTable[3][2] = 0;
							cellTable[3][4] = 0;
							boardedSlots[3][0] = 3;
							cellTable[4][0] = 60;
							cellTable[4][1] = 48;
							cellTable[4][2] = 3;
							cellTable[4][4] = 34;
							boardedSlots[1][0] = 4;
							cellTable[5][0] = 65;
							cellTable[5][1] = 8;
							cellTable[5][2] = 2;
							cellTable[5][4] = 109;
							boardedSlots[0][0] = 5;
						}
						cellPositions[0][0] = 58;
						cellPositions[0][1] = 11;
						cellPositions[1][0] = 58;
						cellPositions[1][1] = 36;
						cellPositions[2][0] = 100;
						cellPositions[2][1] = 36;
						cellPositions[3][0] = 13;
						cellPositions[3][1] = 57;
						cellPositions[4][0] = 58;
						cellPositions[4][1] = 74;
						cellPositions[5][0] = 58;
						cellPositions[5][1] = -2;
						cellPositions[6][0] = -2;
						cellPositions[6][1] = 57;
						cellPositions[7][0] = 117;
						cellPositions[7][1] = 36;
						slotLimits[0] = 3;
						slotLimits[1] = 1;
						slotLimits[2] = 2;
					}
					// Column 3 defaults to 15 for every row. The abortRequested path below
					// replaces it for each row.
					row = 0;
					while (row < menuIndex2) {
						cellTable[row][3] = 15;
						++row;
					}
					// Every row takes its start from its group's slot data through slotField.
					// Column 4 is incremented, and the position is moved one cell along the
					// direction held in column 2. The directions are 0 = x+1, 1 = x-1, 2 = y+1 and
					// 3 = y-1. Any other value leaves the position unchanged.
					if (abortRequested) {
						row = 0;
						while (row < menuIndex2) {
							int group = row < baseCount ? 0 : row < ammo ? 1 : 2;
							// groupEnd is computed here, but nothing in this loop reads it.
							int groupEnd = group == 0 ? baseCount : group == 1 ? ammo : menuIndex2;
							cellTable[row][0] = slotField(group, 0);
							cellTable[row][1] = slotField(group, 1);
							cellTable[row][2] = slotField(group, 2);
							cellTable[row][4] = slotField(group, 3);
							cellTable[row][4]++;
							// step one cell in the start direction
							if (cellTable[row][2] == 0) {
								cellTable[row][0]++;
							} else if (cellTable[row][2] == 1) {
								cellTable[row][0]--;
							} else if (cellTable[row][2] == 2) {
								cellTable[row][1]++;
							} else if (cellTable[row][2] == 3) {
								cellTable[row][1]--;
							}
							++row;
						}

						row = 0;
						while (row < baseCount) {
							// This spaces the rows of group 0 evenly along that group's slotTotal,
							// using integer division before the multiply. For example, a total of
							// 100 with baseCount 3 gives a step of 33, so offsets 0, 33 and 66. A
							// baseCount of 0 skips this loop and avoids the divide.
							cellTable[row][3] = slotTotal(0) / baseCount * row;
							++row;
						}
						row = baseCount;
						while (row < ammo) {
							// The same even spacing is applied to group 1, with offsets counted
							// from its first row. extraCount must be non-zero whenever this loop
							// runs.
							cellTable[row][3] = slotTotal(1) / extraCount
									* (row - baseCount);
							++row;
						}
						row = ammo;
						while (row < menuIndex2) {
							// The same even spacing is applied to group 2. health must be non-zero
							// whenever this loop runs.
							cellTable[row][3] = slotTotal(2) / health
									* (row - ammo);
							++row;
						}
					}
					// Targets are chosen last, after positions and offsets are final, because
					// chooseTarget may read them.
					row = 0;
					while (row < cellCount) {
						chooseTarget(row);
						++row;
					}
				}
				break;

			case 900:
				loadImageGroup("/", 3, 900, 1);

				menuIndex = 0;
				animTick = 0;
				blinkPeriod = 300;
				// With confirmDialog set, the level settings are applied immediately and the next
				// state is 5. Otherwise the next state is 6 and the settings are left unchanged.
				if (confirmDialog) {
					applyLevelSettings();
					nextState = 5;
					break;
				}
				nextState = 6;

				break;
			case 905:
				loadImageGroup("/", 6, 905, 1);
				// Clearing gameOver lets the next entry into state 100 build a fresh level.
				gameOver = false;
				applyLevelSettings();
				break;
			case 906:
				idleTicks = 0;
				// A level of 0 means no level is chosen yet, so play starts from level 1. maxLevel
				// is fixed at 30 here whenever state 906 is entered.
				if (level == 0) {
					level = 1;
				}
				maxLevel = 30;
				resetStage();
				applyLevelSettings();
				break;
			default:
				break;
		}
		afterChange(state);
	}
}
