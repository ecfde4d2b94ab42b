package com.norbetor.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract game MIDlet driven by a 200 ms update loop.
 */
public abstract class GameMidlet extends MIDlet implements Runnable, CommandListener {

    protected static final int CELL_SIZE = 56;

    // Soft-key commands
    protected static Command defaultLeftCommand;
    protected static Command defaultRightCommand;
    protected static Command itemOkCommand;
    protected static Command backCommand;
    protected static Command levelOkCommand;
    protected static Command aboutCommand;
    protected static Command helpCommand;
    protected static Command soundCommand;
    protected static Command helpBackCommand;

    protected static final int BUTTON_COUNT = 3;

    protected static Random random;
    protected static int level = 0;
    protected static int difficulty = 100;
    protected static long frameStartTime;
    protected static long elapsedTime = 0L;
    protected static boolean hidden;
    protected static int lastKey = 0;
    protected static int maxLevel = 0;
    protected static int animTick;
    protected static int animFrame;
    protected static int[] pressedPoint = {0, 0};
    protected static boolean hasSaveData;
    protected static boolean blinkOn2 = true;
    protected static boolean blinkReady = true;
    protected static boolean gameOver = false;
    protected static boolean firstFrameDone = false;
    protected static boolean finished = false;

    protected static int[] actionTimers = {-1, -1, -1, -1};
    protected static int[] targetCar;
    protected static int[] targetEntry;
    protected static int[] carCount;
    protected static int[] markers;
    protected static int[][] cellTable;
    protected static int[][] entryTable;
    protected static int[][] enemyTable;
    protected static int[][] carIcons;

    private static class GameCanvas extends Canvas {
        private final GameMidlet owner;

        public GameCanvas(GameMidlet midlet) {
            owner = midlet;
            GameMidlet.frameLock = new Object();
            GameMidlet.random = new Random();
            GameMidlet.random.setSeed(System.currentTimeMillis());
        }

        public final void showNotify() {
            if (GameMidlet.gameThread == null) {
                GameMidlet.defaultLeftCommand = new Command(GameMidlet.commandName(-1), 4, 1);
                GameMidlet.defaultRightCommand = new Command(GameMidlet.commandName(-1), 2, 1);
                GameMidlet.itemOkCommand = new Command(GameMidlet.commandName(1), 4, 1);
                GameMidlet.backCommand = new Command(GameMidlet.commandName(2), 2, 1);
                GameMidlet.levelOkCommand = new Command(GameMidlet.commandName(3), 4, 1);
                GameMidlet.helpCommand = new Command(GameMidlet.commandName(5), 4, 1);
                GameMidlet.helpBackCommand = new Command(GameMidlet.commandName(4), 2, 1);
                GameMidlet.aboutCommand = new Command(GameMidlet.commandName(6), 4, 1);
                GameMidlet.soundCommand = new Command(GameMidlet.commandName(7), 4, 1);
                GameMidlet.offscreenImage = Image.createImage(GameMidlet.getScreenWidth(), GameMidlet.getScreenHeight());
                GameMidlet.graphics = GameMidlet.offscreenImage.getGraphics();
                owner.startThread();
            } else {
                GameMidlet.hidden = false;
                owner.restartScreen();
                try {
                    synchronized (GameMidlet.pauseLock) {
                        GameMidlet.pauseLock.notifyAll();
                    }
                } catch (Exception e) {
                }
            }
        }

        public final void keyPressed(int keyCode) {
            if (keyCode == -6 || keyCode == -7) {
            } else {
                owner.handleInput(0, keyCode);
            }
        }

        public final void keyReleased(int keyCode) {
            if (keyCode == -6 || keyCode == -7) {
            } else {
                owner.handleInput(2, keyCode);
            }
        }

        public final void awaitRepaint() {
            repaint();
            try {
                synchronized (GameMidlet.frameLock) {
                    GameMidlet.frameLock.wait();
                }
            } catch (InterruptedException e) {
            }
        }

        public final void paint(Graphics g) {
            synchronized (g) {
                if (GameMidlet.graphics != null) {
                    GameMidlet.graphics.setFont(Font.getFont(0, 1, 0));
                    GameMidlet.renderScreen();
                    g.drawImage(GameMidlet.offscreenImage, 0, 0, 20);
                }
                try {
                    synchronized (GameMidlet.frameLock) {
                        GameMidlet.frameLock.notifyAll();
                    }
                } catch (Exception e) {
                }
            }
        }

        protected final void hideNotify() {
            GameMidlet.hidden = true;
            GameMidlet.refreshMenuState();
            super.hideNotify();
        }
    }

    protected static int[][] companionStates;
    protected static int cellCount = 1;
    protected static int entityCount;
    protected static int ammo;
    protected static int[][] boardedSlots;
    protected static int baseCount;
    protected static int boardingTime;
    protected static int loadProgress;
    protected static int[][] cursorMap = {{-1, -1}, {-1, -1}, {-1, -1}};
    protected static int activeSpawns;
    protected static int clearedCount;
    protected static Object frameLock = null;
    protected static Object pauseLock = new Object();
    protected static int goalCount;
    protected static int selectedIndex;
    protected static int difficulty2;
    protected static int cooldownReset;
    protected static Graphics graphics = null;
    protected static Image offscreenImage = null;
    protected static Thread gameThread = null;
    protected static boolean inputLocked = false;
    protected static int[][][] frameTable;
    protected static int[][][] animTable;
    protected static int[][] highlightMap = {{-1, -1}, {-1, -1}, {-1, -1}};
    protected static boolean confirmDialog = false;

    protected static int nextState = -1;
    // Ends the stage once it exceeds 2
    protected static int missCount;
    // Number of rows in cellTable
    protected static int carTotal;
    protected static int spawnLimit;
    protected static int minSpawns;

    /**
     * For the boarded slot at the given index, picks the car (and the matching entry)
     * with the shortest weighted distance to one of the slot's two entries.
     */
    protected static final void chooseTarget(int slot) {
        // Each boarded slot owns two consecutive rows in enemyTable and entryTable, so slot n uses
        // rows 2n and 2n+1. For slot 3 that is rows 6 and 7.
        int row = slot << 1;
        int[] bestEntries = {0, 0, 0};
        int[] bestDistances = {1000000, 1000000, 1000000};
        // 1000000 marks "no candidate yet" for each car type. The final pick only accepts a type
        // whose best distance is below it, so targetCar and targetEntry stay unchanged when no car
        // qualifies.
        int[] bestCars = {1000000, 1000000, 1000000};
        // 0: first entry ahead, 1: second entry ahead, 2: reached after wrapping around
        int[] approach = new int[carTotal];
        int[] distances = new int[3];
        for (int car = 0; car < carTotal; car++) {
            // Car type follows from the car's index: indices below baseCount are type 0, those
            // below ammo are type 1, and the rest are type 2. This relies on baseCount <= ammo <=
            // carTotal.
            int carType = car < baseCount ? 0 : car < ammo ? 1 : 2;
            // A -1 in enemyTable means this slot has no entry for this car type, so cars of that
            // type are skipped.
            if (enemyTable[row][carType] != -1) {
                // A car already standing on one of the slot's entries is taken at once and the
                // search stops.
                if (enemyTable[row][carType] == cellTable[car][4]) {
                    targetCar[slot] = car;
                    targetEntry[slot] = entryTable[row][carType];
                    return;
                }
                if (enemyTable[row + 1][carType] == cellTable[car][4]) {
                    targetCar[slot] = car;
                    targetEntry[slot] = entryTable[row + 1][carType];
                    return;
                }
                int cycle = cycleLength(carType);
                if (cellTable[car][4] < enemyTable[row][carType]) {
                    distances[carType] = enemyTable[row][carType] - cellTable[car][4];
                    // Every other entry lying between the car and the target adds a stop. A
                    // boarded slot in state 12 adds its car's remaining dwell, cellTable[...][3];
                    // any other entry adds a full boardingTime. For example, a gap of 5 with two
                    // stops and boardingTime 4 gives a distance of 13.
                    for (int other = 0; other < entityCount << 1; other++) {
                        if (enemyTable[other][carType] != -1 && enemyTable[other][carType] >= cellTable[car][4]
                                && enemyTable[other][carType] < enemyTable[row][carType]) {
                            if (other < cellCount << 1 && boardedSlots[other >> 1][0] > 0 && boardedSlots[other >> 1][4] == 12) {
                                distances[carType] += cellTable[boardedSlots[other >> 1][0]][3];
                            } else {
                                distances[carType] += boardingTime;
                            }
                        }
                    }
                    // A later car replaces the current best only when the current best was found
                    // by wrapping around, lies behind this car, or was found through the second
                    // entry with a longer distance. Otherwise the earlier candidate is kept.
                    if (bestCars[carType] != 1000000 && approach[bestCars[carType]] != 2
                            && (cellTable[bestCars[carType]][4] >= cellTable[car][4] || approach[bestCars[carType]] != 0)
                            && (bestDistances[carType] <= distances[carType] || approach[bestCars[carType]] != 1)) {
                        continue;
                    }
                    bestDistances[carType] = distances[carType];
                    bestCars[carType] = car;
                    bestEntries[carType] = entryTable[row][carType];
                    approach[car] = 0;
                    continue;
                }
                if (cellTable[car][4] < enemyTable[row + 1][carType]) {
                    distances[carType] = enemyTable[row + 1][carType] - cellTable[car][4];
                    for (int other = 0; other < entityCount << 1; other++) {
                        if (enemyTable[other][carType] != -1 && enemyTable[other][carType] >= cellTable[car][4]
                                && enemyTable[other][carType] < enemyTable[row + 1][carType]) {
                            if (other < cellCount << 1 && boardedSlots[other >> 1][0] > 0 && boardedSlots[other >> 1][4] == 12) {
                                distances[carType] += cellTable[boardedSlots[other >> 1][0]][3];
                            } else {
                                distances[carType] += boardingTime;
                            }
                        }
                    }
                    // For the second entry, a new car wins over a best found by wrapping around or
                    // through the first entry only if it is strictly closer. Against a best also
                    // found through the second entry, it wins only if the best lies behind it.
                    if (bestCars[carType] != 1000000
                            && (approach[bestCars[carType]] != 2 && approach[bestCars[carType]] != 0 || bestDistances[carType] <= distances[carType])
                            && (cellTable[bestCars[carType]][4] >= cellTable[car][4] || approach[bestCars[carType]] != 1)) {
                        continue;
                    }
                    bestDistances[carType] = distances[carType];
                    bestCars[carType] = car;
                    bestEntries[carType] = entryTable[row + 1][carType];
                    approach[car] = 1;
                    continue;
                }
                // The car has passed both entries, so the distance wraps around the route. For
                // example, cycle 40, entry at 5 and car at 30 gives 5 + 40 - 30 = 15.
                distances[carType] = enemyTable[row][carType] + cycle - cellTable[car][4];
                for (int other = 0; other < entityCount << 1; other++) {
                    // On a wrapped path, the stops that count are those from the car's position to
                    // the end of the cycle plus those from the start up to the target.
                    if (enemyTable[other][carType] != -1
                            && (enemyTable[other][carType] >= cellTable[car][4] || enemyTable[other][carType] < enemyTable[row][carType])) {
                        if (other < cellCount << 1 && boardedSlots[other >> 1][0] > 0 && boardedSlots[other >> 1][4] == 12) {
                            distances[carType] += cellTable[boardedSlots[other >> 1][0]][3];
                        } else {
                            distances[carType] += boardingTime;
                        }
                    }
                }
                if (bestCars[carType] == 1000000
                        || approach[bestCars[carType]] == 2 && cellTable[bestCars[carType]][4] < cellTable[car][4]
                        || approach[bestCars[carType]] == 1 && bestDistances[carType] > distances[carType]) {
                    bestDistances[carType] = distances[carType];
                    bestCars[carType] = car;
                    bestEntries[carType] = entryTable[row][carType];
                    approach[car] = 2;
                }
            }
        }
        // The type of the current target is worked out before the tie-break, so a tie can rotate
        // to a different type than the one already chosen.
        int currentType = targetCar[slot] < baseCount ? 0 : targetCar[slot] < ammo ? 1 : 2;
        int chosenType;
        // On ties, prefer a car type other than the current target's
        if (bestDistances[0] < 1000000 && bestDistances[0] == bestDistances[1] && bestDistances[0] < bestDistances[2]) {
            if (currentType == 0) {
                chosenType = 1;
            } else {
                chosenType = 0;
            }
        } else if (bestDistances[0] < 1000000 && bestDistances[0] == bestDistances[2] && bestDistances[0] < bestDistances[1]) {
            if (currentType == 0) {
                chosenType = 2;
            } else {
                chosenType = 0;
            }
        } else if (bestDistances[1] < 1000000 && bestDistances[1] == bestDistances[2] && bestDistances[1] < bestDistances[0]) {
            if (currentType == 1) {
                chosenType = 2;
            } else {
                chosenType = 1;
            }
        } else if (bestDistances[0] < 1000000 && bestDistances[0] == bestDistances[1] && bestDistances[0] == bestDistances[2]) {
            if (currentType == 0) {
                chosenType = 2;
            } else if (currentType == 1) {
                chosenType = 0;
            } else {
                chosenType = 1;
            }
        } else {
            // Without a special tie, the lowest distance wins, and on equal values type 0 is
            // preferred over 1, and 1 over 2.
            chosenType = bestDistances[0] <= bestDistances[1] && bestDistances[0] <= bestDistances[2] ? 0
                    : bestDistances[1] <= bestDistances[0] && bestDistances[1] <= bestDistances[2] ? 1 : 2;
        }
        // The type is taken again from the chosen car's index rather than chosenType, so it only
        // matches when the car indices fit the baseCount/ammo ranges. If bestCars still holds
        // 1000000, this gives type 2.
        if (bestDistances[bestCars[chosenType] < baseCount ? 0 : bestCars[chosenType] < ammo ? 1 : 2] < 1000000) {
            targetEntry[slot] = bestEntries[chosenType];
            targetCar[slot] = bestCars[chosenType];
        }
    }

    protected final boolean updateFrame() {
        // The loop steps at most once every 200 ms. Between steps the thread sleeps for the time
        // left, so the game speed does not depend on how often this method is called.
        if (elapsedTime < System.currentTimeMillis()) {
            elapsedTime = System.currentTimeMillis() + 200L;
            if (getCurrentState() == 900) {
                // Counts up to 52 and then falls back to 45, so animTick keeps cycling through
                // 46..52 after its first pass.
                if (++animTick - 30 > 21) {
                    animTick -= 7;
                }
                if (++animFrame > 30) {
                    animFrame = 0;
                }
                // blinkOn2 flips once per falling edge of isBlinkOn(). blinkReady keeps it from
                // flipping again until isBlinkOn() turns true once more.
                if (isBlinkOn()) {
                    blinkReady = true;
                } else if (!isBlinkOn() && blinkReady) {
                    blinkOn2 = !blinkOn2;
                    blinkReady = false;
                }
                return true;
            } else if (getCurrentState() == 100) {
                if (gameOver) {
                    return true;
                } else if (missCount > 2) {
                    requestState(900);
                    return true;
                } else if (clearedCount >= goalCount && actionTimers[3] == -1) {
                    setReady(true);
                    hasSaveData = false;
                    // The finished level and difficulty are kept in pressedPoint before both
                    // change.
                    pressedPoint[0] = level;
                    pressedPoint[1] = difficulty;
                    // maxLevel rises only when the level just cleared was the highest one reached,
                    // and it is capped at 30 like level.
                    if (level == maxLevel && level < 30) {
                        maxLevel++;
                    }
                    level++;
                    if (level > 30) {
                        level = 30;
                    }
                    // Only the first time levels 1, 7, 13, 19 or 25 are reached do they raise the
                    // difficulty and set hasSaveData. Replaying an earlier level never lowers the
                    // difficulty.
                    if (level == maxLevel && level != 30) {
                        switch (level) {
                            case 1:
                                difficulty = 200;
                                hasSaveData = true;
                                break;
                            case 7:
                                difficulty = 300;
                                hasSaveData = true;
                                break;
                            case 13:
                                difficulty = 400;
                                hasSaveData = true;
                                break;
                            case 19:
                                difficulty = 500;
                                hasSaveData = true;
                                break;
                            case 25:
                                difficulty = 600;
                                hasSaveData = true;
                                break;
                        }
                    }
                    resetStage();
                    confirmDialog = true;
                    requestState(900);
                    return true;
                } else if (actionTimers[3] > -1 && ++actionTimers[3] > 7) {
                    for (int t = 0; t < 4; t++) {
                        actionTimers[t] = -1;
                    }
                    // If the selected slot is empty while spawns remain, the cursor moves to
                    // another slot. If nothing is left to spawn and the goal is not met, a new
                    // spawn slot is picked.
                    if (carCount[selectedIndex] == 0 && activeSpawns > 0) {
                        snapToNearestRight(true);
                    } else if (activeSpawns == 0 && clearedCount < goalCount) {
                        difficulty2 = 0;
                        selectedIndex = pickSpawnSlot();
                    }
                }
                int i;
                for (i = 0; i < 3; i++) {
                    // The cursor and highlight effects last four steps; -1 means none.
                    if (cursorMap[i][0] > -1 && ++cursorMap[i][0] > 3) {
                        cursorMap[i][0] = -1;
                    }
                    if (highlightMap[i][0] > -1 && ++highlightMap[i][0] > 3) {
                        highlightMap[i][0] = -1;
                    }
                }
                for (int car = 0; car < cellCount; car++) {
                    for (int icon = 0; icon < 4; icon++) {
                        if (carIcons[car][icon] > -1) {
                            if (++carIcons[car][icon] > 5) {
                                carIcons[car][icon] = -1;
                            } else if (carIcons[car][icon] == 1) {
                                // nextState is only set around triggerEvent and is reset to -1
                                // straight after, so triggerEvent can tell which effect started
                                // it.
                                nextState = 2;
                                triggerEvent(100);
                                nextState = -1;
                            }
                        }
                    }
                }
                if (isBlinkOn()) {
                    blinkReady = true;
                } else if (!isBlinkOn() && blinkReady) {
                    blinkOn2 = !blinkOn2;
                    blinkReady = false;
                }
                for (i = 0; i < entityCount; i++) {
                    if (markers[i] > -1) {
                        markers[i] = -1;
                    }
                }
                int car;
                for (car = 0; car < cellCount; car++) {
                    for (int icon = 0; icon < 4; icon++) {
                        if (animTable[car][icon][0] == -1) {
                            break;
                        }
                        // Counts up to 82 and then falls back to 75, so animation counters keep
                        // looping through 76..82.
                        if (++animTable[car][icon][3] - 60 > 21) {
                            animTable[car][icon][3] -= 7;
                        }
                    }
                }
                int carType;
                for (car = 0; car < carTotal; car++) {
                    carType = car < baseCount ? 0 : car < ammo ? 1 : 2;
                    for (i = 0; i < 3; i++) {
                        if (frameTable[car][i][0] == -1) {
                            break;
                        }
                        if (++frameTable[car][i][3] - 60 > 21) {
                            frameTable[car][i][3] -= 7;
                        }
                    }
                    // While cellTable[car][3] is above zero, the car is waiting at a stop and does
                    // not move. The wait counts down one step at a time.
                    if (cellTable[car][3] > 0) {
                        if (shouldFire(car)) {
                            nextState = 3;
                            triggerEvent(100);
                            nextState = -1;
                        }
                        cellTable[car][3]--;
                    } else if (!isStalled(car)) {
                        // selectedIndex holds car indices offset by cellCount. lastKey scrolls by
                        // 16 per step and wraps to 0 at -208, which is 13 steps of 16.
                        if (selectedIndex == car + cellCount) {
                            lastKey -= 16;
                            if (lastKey <= -208) {
                                lastKey = 0;
                            }
                        }
                        // Index 4 is the car's position along its cycle, and it advances one unit
                        // per step. Riders attached to this car move 16 pixels with it.
                        cellTable[car][4]++;
                        for (i = 0; i < cellCount; i++) {
                            if (companionStates[i][0] == car) {
                                companionStates[i][3] += 16;
                                companionStates[i][4]++;
                                if (companionStates[i][4] < 10) {
                                    companionStates[i][1] -= 16;
                                } else if (companionStates[i][4] < 13) {
                                    companionStates[i][2] += 16;
                                }
                            }
                            // A boarded rider's path depends on its step count. Steps below 10 go
                            // up, steps below 13 go right, steps below 16 go diagonally up-left,
                            // and after that it goes up.
                            if (boardedSlots[i][0] == car) {
                                boardedSlots[i][3] += 16;
                                boardedSlots[i][4]++;
                                if (boardedSlots[i][4] < 10) {
                                    boardedSlots[i][1] -= 16;
                                } else if (boardedSlots[i][4] < 13) {
                                    boardedSlots[i][2] += 16;
                                } else if (boardedSlots[i][4] < 16) {
                                    boardedSlots[i][1] -= 16;
                                    boardedSlots[i][2] -= 16;
                                } else {
                                    boardedSlots[i][1] -= 16;
                                }
                                // At step 13 a rider picks its target car, so the choice is made
                                // with the cars' current positions.
                                if (boardedSlots[i][4] == 13) {
                                    chooseTarget(i);
                                }
                            }
                        }
                        // When the car reaches a stop, it waits for boardingTime steps instead of
                        // moving.
                        if (advanceState(car)) {
                            if (shouldFire(car)) {
                                nextState = 3;
                                triggerEvent(100);
                                nextState = -1;
                            }
                            cellTable[car][3] = boardingTime;
                        } else {
                            // Move one step in the car's direction
                            if (cellTable[car][2] == 0) {
                                cellTable[car][0]++;
                            } else if (cellTable[car][2] == 1) {
                                cellTable[car][0]--;
                            } else if (cellTable[car][2] == 2) {
                                cellTable[car][1]++;
                            } else if (cellTable[car][2] == 3) {
                                cellTable[car][1]--;
                            } else if (cellTable[car][2] == 4) {
                                cellTable[car][0]++;
                                cellTable[car][1]--;
                            } else if (cellTable[car][2] == 5) {
                                cellTable[car][0] = cellTable[car][0] - 1;
                                cellTable[car][1] = cellTable[car][1] + 1;
                            } else if (cellTable[car][2] == 6) {
                                cellTable[car][0] = cellTable[car][0] - 1;
                                cellTable[car][1] = cellTable[car][1] - 1;
                            } else {
                                cellTable[car][0] = cellTable[car][0] + 1;
                                cellTable[car][1] = cellTable[car][1] + 1;
                            }
                            int cycle = cycleLength(carType);
                            // Only rows from cellCount*2 up are checked, which are the slots not
                            // boarded. A spawn chance starts one unit after the car passes such an
                            // entry. The modulo wraps a stop at the end of the cycle back to 0.
                            for (i = cellCount << 1; i < entityCount << 1; i++) {
                                if (enemyTable[i][carType] > -1 && cellTable[car][4] == (enemyTable[i][carType] + 1) % cycle) {
                                    if (randomInt(
                                            level < 6 ? 7 : level < 12 ? 6 : level < 18 ? 5 : level < 23 ? 4 : 3) != 0) {
                                        continue;
                                    }
                                    // Spawns need level > 1, a finished first step, no ongoing
                                    // action, and fewer than spawnLimit + 2 active spawns.
                                    if (level > 1 && firstFrameDone && !finished && activeSpawns < spawnLimit + 2 && actionTimers[3] == -1) {
                                        activeSpawns++;
                                        carCount[car + cellCount] = carCount[car + cellCount] + 1;
                                        frameTable[car][0][0] = randomInt(10);
                                        frameTable[car][0][1] = randomInt(entityCount);
                                        // Probes forward from a random entity index to the first
                                        // one with no entry for this car type. If every entity has
                                        // one, this loop never ends.
                                        while (enemyTable[frameTable[car][0][1] << 1][carType] > -1) {
                                            frameTable[car][0][1] = (frameTable[car][0][1] + 1) % entityCount;
                                        }
                                        markers[i >> 1] = 2;
                                    }
                                }
                            }
                        }
                    }
                }
                firstFrameDone = true;
                // A spawn is forced when nothing is active or activeSpawns is below minSpawns.
                // Otherwise loadProgress counts down and a spawn happens when it drops below 0,
                // after which the countdown restarts from cooldownReset.
                if (level > 0
                        && actionTimers[3] == -1
                        && !finished
                        && clearedCount < goalCount
                        && (activeSpawns == 0 || activeSpawns < minSpawns || --loadProgress < 0)) {
                    if (loadProgress < 0) {
                        loadProgress = 0;
                    }
                    if (activeSpawns < spawnLimit) {
                        loadProgress = cooldownReset;
                        if (activeSpawns == 0) {
                            difficulty2 = 0;
                            selectedIndex = pickSpawnSlot();
                        } else {
                            // With spawns already active, a slot is picked without changing the
                            // current selection.
                            pickSpawnSlot();
                        }
                    }
                }
                // Marker events fire only while the stage is still running. The markers were
                // cleared at the start of this step, so only markers set during this step fire.
                if (missCount < 3) {
                    for (int slot = 0; slot < entityCount; slot++) {
                        if (markers[slot] > -1) {
                            nextState = markers[slot];
                            triggerEvent(100);
                            nextState = -1;
                        }
                    }
                    return true;
                }
                return true;
            }
        } else {
            try {
                // The time left until the next step, for example 120 ms when 80 ms have passed. A
                // negative value makes sleep throw, and that exception is ignored.
                frameStartTime = elapsedTime - System.currentTimeMillis();
                Thread.sleep(frameStartTime);
            } catch (Exception e) {
            }
        }
        return true;
    }
}
