package com.norbetor.game;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable, CommandListener {

    /* ------------------------------------------------------------------ */
    /* Game constants                                                      */
    /* ------------------------------------------------------------------ */

    protected static final int CELL_SIZE = 56;
    protected static final int ICON_SIZE = 2;

    /** Palette indexed: [colorIndex][r, g, b] */
    protected static final int[][] palette = { { 203, 73, 52 }, { 41, 158, 45 }, { 52, 119, 203 } };

    /* ------------------------------------------------------------------ */
    /* Runtime state                                                       */
    /* ------------------------------------------------------------------ */

    protected static int cursorX2;
    protected static int cursorY;
    protected static int goalCount;
    protected static int activeSpawns;
    protected static int baseCount;
    protected static int extraCount;
    protected static int health;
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
    protected static int frameTick = 0;
    protected static int lastKey = 0;
    protected static int maxLevel = 0;

    protected static int cellCount = 1;

    /* ------------------------------------------------------------------ */
    /* Arrays                                                              */
    /* ------------------------------------------------------------------ */

    protected static int[] rowKind;
    protected static int[] colKind;
    protected static int[] actionTimers = new int[] { -1, -1, -1, -1 }; // [0-2] per-slot values, [3] phase code

    protected static int[][] carIcons; // [index][4 sides]
    protected static int[][] anchors;
    protected static int[][] frontSlots = new int[][] {
            { -1, -1 },
            { -1, -1 },
            { -1, -1 },
    };
    protected static int[][] highlightMap = new int[][] {
            { -1, -1 },
            { -1, -1 },
            { -1, -1 },
    };
    protected static int[][][] sideSlots;
    protected static int[][][] animTable;

    protected static boolean abortRequested = false;

    /* ------------------------------------------------------------------ */
    /* Level initialisation                                                */
    /* ------------------------------------------------------------------ */

    protected static final void applyLevelSettings() {
        abortRequested = false;

        baseY2 = 0;
        frameTick = 0;
        // When replaying the highest unlocked level (except 0 and 30), the level drops by one if
        // the difficulty's unlock threshold is met: always at 100, and above 6, 12, 18 or 24
        // unlocked levels at 200 to 500. Any other difficulty value never steps back.
        if (level == maxLevel && level != 30 && level != 0) {
            if (difficulty == 100) {
                level--;
            } else if (difficulty == 200 && maxLevel > 6) {
                level--;
            } else if (difficulty == 300 && maxLevel > 12) {
                level--;
            } else if (difficulty == 400 && maxLevel > 18) {
                level--;
            } else if (difficulty == 500 && maxLevel > 24) {
                level--;
            }
        }
        // Each difficulty sets the grid width and counts. baseY2 and frameTick were zeroed above,
        // so only the branches that assign them change them from 0.
        if (difficulty == 100) {
            baseY2 = 47;
            frameTick = 19;
            cellCount = 4;
            entityCount = 5;
            baseCount = 1;
            extraCount = 0;
            health = 2;
        } else if (difficulty == 200) {
            frameTick = 4;
            cellCount = 5;
            entityCount = 6;
            baseCount = 3;
            extraCount = 1;
            health = 2;
        } else if (difficulty == 300) {
            baseY2 = 37;
            cellCount = 5;
            entityCount = 7;
            baseCount = 0;
            extraCount = 3;
            health = 3;
        } else if (difficulty == 400) {
            cellCount = 6;
            entityCount = 8;
            baseCount = 2;
            extraCount = 2;
            health = 2;
        } else if (difficulty == 500) {
            cellCount = 5;
            entityCount = 8;
            baseCount = 3;
            extraCount = 3;
            health = 2;
        } else {
            cellCount = 5;
            entityCount = 8;
            baseCount = 2;
            extraCount = 2;
            health = 2;
        }
        // Boarding time shrinks as levels rise: 10 up to level 9, 7 for 10 to 21, 4 for 22 to 27,
        // 1 from 28 on. Level 0 later overrides it with 20.
        boardingTime = 10;
        if (level > 27) {
            boardingTime = 1;
        } else if (level > 21) {
            boardingTime = 4;
        } else if (level > 9) {
            boardingTime = 7;
        }

        // Per-level table of coins, goal and cooldown. Any level past 29, or a negative one, takes
        // the last branch's values.
        if (level == 0) {
            coins = 1;
            goalCount = 1;
            cooldownReset = 0;
            boardingTime = 20;
        } else if (level == 1) {
            coins = 2;
            goalCount = 2;
            cooldownReset = 130;
        } else if (level == 2) {
            coins = 3;
            goalCount = 3;
            cooldownReset = 130;
        } else if (level == 3) {
            coins = 3;
            goalCount = 4;
            cooldownReset = 130;
        } else if (level == 4) {
            coins = 3;
            goalCount = 6;
            cooldownReset = 120;
        } else if (level == 5) {
            coins = 3;
            goalCount = 8;
            cooldownReset = 120;
        } else if (level == 6) {
            coins = 4;
            goalCount = 10;
            cooldownReset = 120;
        } else if (level == 7) {
            coins = 4;
            goalCount = 10;
            cooldownReset = 110;
        } else if (level == 8) {
            coins = 5;
            goalCount = 10;
            cooldownReset = 110;
        } else if (level == 9) {
            coins = 6;
            goalCount = 10;
            cooldownReset = 110;
        } else if (level == 10) {
            coins = 6;
            goalCount = 10;
            cooldownReset = 110;
        } else if (level == 11) {
            coins = 7;
            goalCount = 10;
            cooldownReset = 100;
        } else if (level == 12) {
            coins = 7;
            goalCount = 20;
            cooldownReset = 100;
        } else if (level == 13) {
            coins = 8;
            goalCount = 20;
            cooldownReset = 100;
        } else if (level == 14) {
            coins = 9;
            goalCount = 20;
            cooldownReset = 90;
        } else if (level == 15) {
            coins = 10;
            goalCount = 20;
            cooldownReset = 90;
        } else if (level == 16) {
            coins = 10;
            goalCount = 25;
            cooldownReset = 90;
        } else if (level == 17) {
            coins = 11;
            goalCount = 30;
            cooldownReset = 90;
        } else if (level == 18) {
            coins = 11;
            goalCount = 30;
            cooldownReset = 80;
        } else if (level == 19) {
            coins = 12;
            goalCount = 30;
            cooldownReset = 80;
        } else if (level == 20) {
            coins = 12;
            goalCount = 30;
            cooldownReset = 75;
        } else if (level == 21) {
            coins = 12;
            goalCount = 30;
            cooldownReset = 70;
        } else if (level == 22) {
            coins = 12;
            goalCount = 40;
            cooldownReset = 70;
        } else if (level == 23) {
            coins = 12;
            goalCount = 40;
            cooldownReset = 65;
        } else if (level == 24) {
            coins = 12;
            goalCount = 40;
            cooldownReset = 60;
        } else if (level == 25) {
            coins = 12;
            goalCount = 50;
            cooldownReset = 60;
        } else if (level == 26) {
            coins = 12;
            goalCount = 50;
            cooldownReset = 55;
        } else if (level == 27) {
            coins = 12;
            goalCount = 50;
            cooldownReset = 50;
        } else if (level == 28) {
            coins = 12;
            goalCount = 60;
            cooldownReset = 45;
        } else if (level == 29) {
            coins = 12;
            goalCount = 60;
            cooldownReset = 40;
        } else {
            coins = 12;
            goalCount = 70;
            cooldownReset = 40;
        }
        // Coins are capped at three per cell, so with cellCount 4 at most 12 survive, even though
        // later levels ask for 12 already.
        if (coins > 3 * cellCount) {
            coins = 3 * cellCount;
        }
        // hiScore is coins plus 2 plus one per four levels, capped like coins. For example, level
        // 13 at difficulty 200 gives 8 + 2 + 3 = 13, within 3 * 5 = 15.
        hiScore = coins + 2 + level / 4;
        if (hiScore > 3 * cellCount) {
            hiScore = 3 * cellCount;
        }
    }

    /* ------------------------------------------------------------------ */
    /* Grid snap (navigation between slots)                                */
    /* ------------------------------------------------------------------ */

    /**
     * @param fallbackToRight if no candidate is found, try snapToNearestRight once
     */
    protected static final void snapToNearestAbove(final boolean fallbackToRight) {
        int foundCount = 0;
        int best = 0;
        int minDist = 1000;
        final int[] foundIndex = new int[activeSpawns];
        final int[][] slotInfo = new int[activeSpawns][4];
        // Each row of the move list is read as [x, y, selectedIndex value, difficulty2 value]. At
        // least activeSpawns rows are expected.
        final int[][] slots = buildMoveList();

        for (int i = 0; i < activeSpawns; i++) {
            if (cursorY < slots[i][1]) {
                foundIndex[foundCount] = i;
                foundCount++;
            }
        }
        if (foundCount == 0) {
            for (int i = 0; i < activeSpawns; i++) {
                if (cursorY > slots[i][1]) {
                    foundIndex[foundCount] = i;
                    foundCount++;
                }
            }
        }
        if (foundCount == 0) {
            if (!fallbackToRight) {
                return;
            }
            // After the fallback returns, foundCount is still 0, so the lines below read
            // foundIndex[0] as candidate 0. This needs activeSpawns to be at least 1.
            snapToNearestRight(false);
        }
        // First pass: the candidate whose x is closest to the cursor wins. Ties keep the earlier
        // index.
        for (int i = 0; i < foundCount; i++) {
            if (Math.abs(slots[foundIndex[i]][0] - cursorX2) < minDist) {
                minDist = Math.abs(slots[foundIndex[i]][0] - cursorX2);
                best = i;
            }
        }

        // Second pass: any candidate within 20 of the best x distance replaces it if it is
        // vertically nearer in the move direction, or on the same row but closer in x. This
        // favours the next row over a far-sideways match.
        for (int i = 0; i < foundCount; i++) {
            if (best != i && minDist + 20 > Math.abs(slots[foundIndex[i]][0] - cursorX2)
                    && (slots[foundIndex[best]][1] > slots[foundIndex[i]][1]
                    || (slots[foundIndex[best]][1] == slots[foundIndex[i]][1]
                    && Math.abs(slots[foundIndex[best]][0] - cursorX2) > Math.abs(slots[foundIndex[i]][0] - cursorX2)))) {
                best = i;
            }
        }
        // Pending slot state is cleared only when the selection really changes.
        if (slots[foundIndex[best]][2] != selectedIndex) {
            resetSlots();
        }
        selectedIndex = slots[foundIndex[best]][2];
        difficulty2 = slots[foundIndex[best]][3];
    }

    /** @param fallbackToLeft see snapToNearestAbove */
    protected static final void snapToNearestBelow(final boolean fallbackToLeft) {
        int foundCount = 0;
        int best = 0;
        int minDist = 1000;
        final int[] foundIndex = new int[activeSpawns];
        final int[][] slotInfo = new int[activeSpawns][4];
        final int[][] slots = buildMoveList();

        for (int i = 0; i < activeSpawns; i++) {
            if (cursorY > slots[i][1]) {
                foundIndex[foundCount] = i;
                foundCount++;
            }
        }
        if (foundCount == 0) {
            for (int i = 0; i < activeSpawns; i++) {
                if (cursorY < slots[i][1]) {
                    foundIndex[foundCount] = i;
                    foundCount++;
                }
            }
        }
        if (foundCount == 0) {
            if (!fallbackToLeft) {
                return;
            }
            snapToNearestLeft(false);
        }
        for (int i = 0; i < foundCount; i++) {
            if (Math.abs(slots[foundIndex[i]][0] - cursorX2) < minDist) {
                minDist = Math.abs(slots[foundIndex[i]][0] - cursorX2);
                best = i;
            }
        }

        for (int i = 0; i < foundCount; i++) {
            if (best != i && minDist + 20 > Math.abs(slots[foundIndex[i]][0] - cursorX2)
                    && (slots[foundIndex[best]][1] < slots[foundIndex[i]][1]
                    || (slots[foundIndex[best]][1] == slots[foundIndex[i]][1]
                    && Math.abs(slots[foundIndex[best]][0] - cursorX2) > Math.abs(slots[foundIndex[i]][0] - cursorX2)))) {
                best = i;
            }
        }
        if (slots[foundIndex[best]][2] != selectedIndex) {
            resetSlots();
        }
        selectedIndex = slots[foundIndex[best]][2];
        difficulty2 = slots[foundIndex[best]][3];
    }

    /** @param fallbackToAbove see snapToNearestAbove */
    protected static final void snapToNearestRight(final boolean fallbackToAbove) {
        int foundCount = 0;
        int best = 0;
        int minDist = 1000;
        final int[] foundIndex = new int[activeSpawns];
        final int[][] slotInfo = new int[activeSpawns][4];
        final int[][] slots = buildMoveList();

        for (int i = 0; i < activeSpawns; i++) {
            if (cursorX2 < slots[i][0]) {
                foundIndex[foundCount] = i;
                foundCount++;
            }
        }
        if (foundCount == 0) {
            for (int i = 0; i < activeSpawns; i++) {
                if (cursorX2 > slots[i][0]) {
                    foundIndex[foundCount] = i;
                    foundCount++;
                }
            }
        }
        if (foundCount == 0) {
            if (!fallbackToAbove) {
                return;
            }
            snapToNearestAbove(false);
        }
        for (int i = 0; i < foundCount; i++) {
            if (Math.abs(slots[foundIndex[i]][1] - cursorY) < minDist) {
                minDist = Math.abs(slots[foundIndex[i]][1] - cursorY);
                best = i;
            }
        }

        for (int i = 0; i < foundCount; i++) {
            if (best != i && minDist + 20 > Math.abs(slots[foundIndex[i]][1] - cursorY)
                    && (slots[foundIndex[best]][0] > slots[foundIndex[i]][0]
                    || (slots[foundIndex[best]][0] == slots[foundIndex[i]][0]
                    && Math.abs(slots[foundIndex[best]][1] - cursorY) > Math.abs(slots[foundIndex[i]][1] - cursorY)))) {
                best = i;
            }
        }
        if (slots[foundIndex[best]][2] != selectedIndex) {
            resetSlots();
        }
        selectedIndex = slots[foundIndex[best]][2];
        difficulty2 = slots[foundIndex[best]][3];
    }

    /** @param fallbackToBelow see snapToNearestAbove */
    protected static final void snapToNearestLeft(final boolean fallbackToBelow) {
        int foundCount = 0;
        int best = 0;
        int minDist = 1000;
        final int[] foundIndex = new int[activeSpawns];
        final int[][] slotInfo = new int[activeSpawns][4];
        final int[][] slots = buildMoveList();

        for (int i = 0; i < activeSpawns; i++) {
            if (cursorX2 > slots[i][0]) {
                foundIndex[foundCount] = i;
                foundCount++;
            }
        }
        if (foundCount == 0) {
            for (int i = 0; i < activeSpawns; i++) {
                if (cursorX2 < slots[i][0]) {
                    foundIndex[foundCount] = i;
                    foundCount++;
                }
            }
        }
        if (foundCount == 0) {
            if (!fallbackToBelow) {
                return;
            }
            snapToNearestBelow(false);
        }
        for (int i = 0; i < foundCount; i++) {
            if (Math.abs(slots[foundIndex[i]][1] - cursorY) < minDist) {
                minDist = Math.abs(slots[foundIndex[i]][1] - cursorY);
                best = i;
            }
        }

        for (int i = 0; i < foundCount; i++) {
            if (best != i && minDist + 20 > Math.abs(slots[foundIndex[i]][1] - cursorY)
                    && (slots[foundIndex[best]][0] < slots[foundIndex[i]][0]
                    || (slots[foundIndex[best]][0] == slots[foundIndex[i]][0]
                    && Math.abs(slots[foundIndex[best]][1] - cursorY) > Math.abs(slots[foundIndex[i]][1] - cursorY)))) {
                best = i;
            }
        }
        if (slots[foundIndex[best]][2] != selectedIndex) {
            resetSlots();
        }
        selectedIndex = slots[foundIndex[best]][2];
        difficulty2 = slots[foundIndex[best]][3];
    }

    /* ------------------------------------------------------------------ */
    /* Slot reset                                                          */
    /* ------------------------------------------------------------------ */

    protected static final void resetSlots() {
        for (int i = 0; i < 4; i++) {
            actionTimers[i] = -1;
        }
        for (int i = 0; i < 3; i++) {
            frontSlots[i][0] = -1;
            highlightMap[i][0] = -1;
        }
        // lastKey steps down by 32 per reset and wraps back to 0 when it reaches -208, so it
        // cycles through 0, -32, ... -192.
        lastKey -= 32;
        if (lastKey <= -208) {
            lastKey = 0;
        }
    }

    /* ------------------------------------------------------------------ */
    /* Rendering                                                           */
    /* ------------------------------------------------------------------ */

    protected static final void drawSideSlots(final int laneType, final int col) {
        drawClippedSprite(col + 11, 95, 68, 33, laneType < baseCount ? 0 : laneType < ammo ? 1 : 2, 7);

        for (int slot = 0; slot < 3; slot++) {
            // An occupied front slot hides the side entity; only its phases 2 and 3 draw the
            // overlay.
            if (frontSlots[slot][0] > -1) {
                if (frontSlots[slot][0] == 2 || frontSlots[slot][0] == 3) {
                    // Slots are 18 pixels apart, counting leftward from col + 54.
                    drawClippedSprite(col + 54 - 18 * slot, 102, 19, 19, 0, 6);
                }
            } else {
                if (highlightMap[slot][0] == 0 || highlightMap[slot][0] == 1) {
                    drawClippedSprite(col + 54 - 18 * slot, 102, 19, 19, 0,
                            6);
                }
                if (sideSlots[laneType][slot][0] > -1) {
                    final int isEntityAbove;
                    // A fourth value above 60 draws an arrow showing the excess and switches to
                    // the alternate sprite frame.
                    if (sideSlots[laneType][slot][3] > 60) {
                        drawArrow(col + 61 - 18 * slot, 91,
                                sideSlots[laneType][slot][3] - 60);
                        isEntityAbove = 1;
                    } else {
                        isEntityAbove = 0;
                    }
                    // Entity ids 0 to 4 and 5 to 9 share frames (id % 5, two frames each). Ids
                    // above 4 use strip 15 instead of 0.
                    drawClippedSprite(col + 58 - 18 * slot, 97,
                            13, 28,
                            (sideSlots[laneType][slot][0] % 5 << 1) + isEntityAbove,
                            sideSlots[laneType][slot][0] > 4 ? 15 : 0);
                    // A random 1-in-16 blink, drawn only on the plain frame.
                    if (isEntityAbove == 0 && randomInt(16) < 1) {
                        drawClippedSprite(col + 65 - 18 * slot, 101,
                                2, 2, sideSlots[laneType][slot][0], 1);
                    }
                }
            }
        }
        // Phases 0 and 1 overlay the side slots that have a pending action timer.
        if (actionTimers[3] == 0 || actionTimers[3] == 1) {
            if (actionTimers[0] > -1) {
                drawClippedSprite(col + 54, 102, 19, 19, 0, 6);
            }
            if (actionTimers[1] > -1) {
                drawClippedSprite(col + 36, 102, 19, 19, 0,
                        6);
            }
            if (actionTimers[2] > -1) {
                drawClippedSprite(col + 18, 102, 19, 19, 0, 6);
            }
        }
    }

    /**
     * Draws the card for one side index. anchors gives its width and height extra, and the four
     * side positions are 15 pixels apart, starting at col + 74.
     */
    protected static final void drawCard(final int sideIndex, final int col) {
        drawSprite(9, col, 92);
        setColor(252, 238, 222);
        drawRectangle(col + 92, 100, 4 + anchors[sideIndex][0], 4 + anchors[sideIndex][1]);
        setColor(96, 82, 54);
        drawRectangle(col + 91, 101, 4 + anchors[sideIndex][0], 4 + anchors[sideIndex][1]);
        setColor(242, 209, 148);
        fillRectangle(col + 92, 101, 4 + anchors[sideIndex][0], 4 + anchors[sideIndex][1]);
        drawLine(col + 91, 100, col + 91, 100);
        drawLine(96 + col + anchors[sideIndex][0], 105 + anchors[sideIndex][1],
                96 + col + anchors[sideIndex][0], 105 + anchors[sideIndex][1]);
        // Indices 0 to 3 use tile row 1, and higher ones wrap to 0 to 3 on row 2.
        drawClippedTile(col + 94, 103, 47, 8, sideIndex < 4 ? sideIndex : sideIndex - 4,
                sideIndex < 4 ? 1 : 2);
        drawClippedSprite(col + 129, 93, 5, 3,
                rowKind[sideIndex] < baseCount ? 0 : rowKind[sideIndex] < ammo ? 1 : 2, 8);
        drawClippedSprite(col + 135, 93, 3,
                3, colKind[sideIndex], 14);

        // Phases 4 and 5 draw the timed entities at small offsets around col + 57, each using its
        // even sprite frame.
        if (actionTimers[3] == 4 || actionTimers[3] == 5) {
            if (actionTimers[0] > -1) {
                drawClippedSprite(col + 57, 97,
                        13, 28, actionTimers[0] << 1, 0);
            }
            if (actionTimers[1] > -1) {
                drawClippedSprite(col + 53, 97,
                        13, 28, actionTimers[1] << 1, 0);
            }
            if (actionTimers[2] > -1) {
                drawClippedSprite(col + 61, 97,
                        13, 28, actionTimers[2] << 1, 0);
            }
        }

        if (actionTimers[3] == 6 || actionTimers[3] == 7) {
            drawClippedSprite(col + 55, 102, 19, 19,
                    0, 6);
        }
        // A side claimed by a highlight slot skips its own icon and entity, so the highlight is
        // drawn in place of it.
        for (int side = 0; side < 4; side++) {
            boolean isSlotA = false;
            for (int slot = 0; slot < 3; slot++) {
                if (highlightMap[slot][0] > -1 && highlightMap[slot][1] == side) {
                    if (highlightMap[slot][0] == 2 || highlightMap[slot][0] == 3) {
                        drawClippedSprite(col + 74 - 15 * highlightMap[slot][1], 102, 19,
                                19, 0, 6);
                    }
                    isSlotA = true;
                }
                if ((frontSlots[slot][0] == 0 || frontSlots[slot][0] == 1)
                        && frontSlots[slot][1] == side) {
                    drawClippedSprite(col + 74 - 15 * frontSlots[slot][1], 102, 19,
                            19, 0, 6);
                }
            }
            if (!isSlotA) {
                // Car icon values 0 and 1 draw the frame-2 overlay; other values draw nothing.
                if (carIcons[sideIndex][side] == 0 || carIcons[sideIndex][side] == 1) {
                    drawClippedSprite(col + 74 - 15 * side, 102, 19, 19, 2,
                            6);
                }
                if (animTable[sideIndex][side][0] > -1) {
                    final int isEntityAbove;
                    if (animTable[sideIndex][side][3] > 60) {
                        drawArrow(col + 82 - 15 * side, 91,
                                animTable[sideIndex][side][3] - 60);
                        isEntityAbove = 1;
                    } else {
                        isEntityAbove = 0;
                    }
                    drawClippedSprite(col + 79 - 15 * side, 97,
                            13, 28,
                            (animTable[sideIndex][side][0] % 5 << 1) + isEntityAbove,
                            animTable[sideIndex][side][0] > 4 ? 15 : 0);
                    if (isEntityAbove == 0 && randomInt(16) < 1) {
                        drawClippedSprite(col + 86 - 15 * side, 101,
                                2, 2, animTable[sideIndex][side][0], 1);
                    }
                }
            }
        }

        if (actionTimers[3] == 2 || actionTimers[3] == 3) {
            drawClippedSprite(col + 55, 102, 19, 19,
                    0, 6);
        }
    }

}
