/*
 * Calls the game's rule methods directly on a level just built in district A. Each test holds the
 * game's lock from set-up to its last assertion, so the loop cannot move anything in between.
 * build resets the level through changeState; a test then places passengers by hand in trainCars,
 * stationCars and carCount, calls one rule and checks how those arrays, the counters and the
 * selection changed.
 */
package com.norbetor.game;

import static com.norbetor.game.GameMidlet.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, on levels of district A that the game builds as play does while
 * it stays on its menu. Stations 0 to 3 stand at (77, 9), (37, 39), (77, 39) and (67, 68); train
 * 0 runs a 72-step route, trains 1 and 2 a 164-step one, and step 87 of the latter is the exit.
 */
public class RulesTest {
    private static GameMidlet game;

    @BeforeClass
    public static void startTheGame() throws Exception {
        game = Phone.start();
    }

    /**
     * maxLevel 30 keeps applyLevelSettings from stepping the level back; changeState builds the
     * level at once under the lock instead of waiting for a request.
     */
    private static void build(int level) {
        synchronized (game) {
            district = 100;
            GameMidlet.level = level;
            maxLevel = 30;
            applyLevelSettings();
            onHold = false;
            soundOn = true;
            game.changeState(100);
        }
    }

    /**
     * Unlike PlayTest's ride, takes a given slot and GO flag and leaves activeSpawns to the test.
     */
    private static void ride(int train, int slot, int destination, int go) {
        trainCars[train][slot][0] = 3;
        trainCars[train][slot][1] = destination;
        trainCars[train][slot][2] = go;
        carCount[train + cellCount]++;
    }

    /**
     * Leaves the slot's GO flag as it was.
     */
    private static void waitAt(int station, int slot, int destination) {
        stationCars[station][slot][0] = 3;
        stationCars[station][slot][1] = destination;
        carCount[station]++;
    }

    @Test
    public void atAStationPassengersArriveStopOnesGetOffAndGoOnesBoard() throws Exception {
        build(0);
        synchronized (game) {
            // train 1 stands at station 0, where one passenger waits for station 1
            ride(1, 0, 0, 1);
            // Slot 0 is bound for station 0 itself; slot 1 is a STOP rider for station 3 and slot
            // 2 a GO rider for station 3, with the selection on slot 1.
            ride(1, 1, 3, 0);
            ride(1, 2, 3, 1);
            stationCars[0][0][2] = 1;
            activeSpawns = 4;
            selectedIndex = 1 + cellCount;
            selectedSlot = 1;
            // false means nothing was turned away; the arrival lowers activeSpawns from 4 to 3.
            assertFalse(game.updateRow(1));
            assertEquals("arrived", 1, clearedCount);
            assertEquals(3, activeSpawns);
            assertEquals(0, markers[0]);
            assertEquals("the STOP one got off", 1, carCount[0]);
            // The STOP rider takes station 0's first slot, with the selection, while the waiting
            // GO passenger boards slot 0 and the GO rider moves up to slot 1, leaving slot 2
            // empty.
            assertEquals(3, stationCars[0][0][1]);
            assertEquals("and stays selected", 0, selectedIndex);
            assertEquals(2, carCount[1 + cellCount]);
            assertEquals("the GO one boarded", 1, trainCars[1][0][1]);
            assertEquals("the other GO one rides on", 3, trainCars[1][1][1]);
            assertEquals(-1, trainCars[1][2][0]);
        }
        build(0);
        synchronized (game) {
            // Three GO riders fill the train.
            ride(1, 0, 3, 1);
            ride(1, 1, 3, 1);
            ride(1, 2, 3, 1);
            stationCars[0][0][2] = 1;
            // true reports the turn-away: the station's passenger stays, its GO flag cleared.
            assertTrue("a full train turns the GO one away", game.updateRow(1));
            assertEquals(1, carCount[0]);
            assertEquals(0, stationCars[0][0][2]);
            assertEquals(3, carCount[1 + cellCount]);
        }
    }

    @Test
    public void atTheExitPassengersBoundThereArriveAndTheOthersAreLost() throws Exception {
        build(0);
        synchronized (game) {
            // train 2 stands at the exit, entity 4
            ride(2, 0, 4, 1);
            // The exit-bound rider arrives; the other two are lost whatever their GO flag, taking
            // lostCount from 1 to 3.
            ride(2, 1, 1, 1);
            ride(2, 2, 3, 0);
            activeSpawns = 4;
            lostCount = 1;
            assertFalse(game.updateRow(2));
            assertEquals(1, clearedCount);
            assertEquals("lost", 3, lostCount);
            // Only the passenger waiting at station 0 is left.
            assertEquals(1, activeSpawns);
            assertEquals(0, carCount[2 + cellCount]);
            assertTrue(onHold && lossShown);
            assertEquals("the third loss ends the game", "over", Phone.tune());
        }
    }

    @Test
    public void onlyTheTrainAStationWaitsForDocksThereAndAnotherIsHeldBack() throws Exception {
        build(0);
        synchronized (game) {
            // 12 steps before station 0, at step 0 of the 164-step route
            boardedSlots[0][0] = -1;
            nextTrain[0] = 2;
            cellTable[1][4] = 152;
            cellTable[2][4] = 152;
            // true holds back train 1, which the station is not waiting for, and leaves the
            // station free.
            assertTrue(updateBoarding(1));
            assertEquals(-1, boardedSlots[0][0]);
            assertFalse(updateBoarding(2));
            assertArrayEquals(new int[] {2, 112, 0, -144, 0}, boardedSlots[0]);
            // The station now waits for train 1 while train 2 is still docked.
            nextTrain[0] = 1;
            assertFalse(updateBoarding(1));
            assertEquals("waits beside the one still there", 1, companionStates[0][0]);
            assertEquals(2, boardedSlots[0][0]);
            // At step 10 train 2 is past the station, and its next update frees the place.
            cellTable[2][4] = 10;
            updateBoarding(2);
            assertEquals("and takes its place once it has gone", 1, boardedSlots[0][0]);
            assertEquals(-1, companionStates[0][0]);
        }
    }

    @Test
    public void aStationPicksTheTrainThatReachesItFirst() throws Exception {
        build(0);
        synchronized (game) {
            // station 2: step 0 of train 0's route, steps 26 and 133 of the others'
            cellTable[0][4] = 60;
            cellTable[1][4] = 100;
            cellTable[2][4] = 140;
            // chooseTarget stores the chosen train in nextTrain and a second value in
            // nextTrainDirection, here 1, 3 and 2 for the three cases.
            chooseTarget(2);
            assertEquals("12 steps to go", 0, nextTrain[2]);
            assertEquals(1, nextTrainDirection[2]);
            // At step 1 train 0 has passed the station and needs 71 steps round its route, so
            // train 1 wins.
            cellTable[0][4] = 1;
            chooseTarget(2);
            assertEquals("33 steps and a stop of 20", 1, nextTrain[2]);
            assertEquals(3, nextTrainDirection[2]);
            cellTable[1][4] = 26;
            chooseTarget(2);
            assertEquals("one standing there", 1, nextTrain[2]);
            assertEquals(2, nextTrainDirection[2]);
        }
    }

    @Test
    public void aNewPassengerWaitsAtAStationWithRoomForAnotherStation() throws Exception {
        build(0);
        synchronized (game) {
            // The waiting passenger is cleared and activeSpawns zeroed, so a new one can come.
            clearStationCar(0, 0);
            activeSpawns = 0;
            selectedIndex = 3;
            // spawnPassenger returns the station used; in practice the new passenger waits at
            // station 0 for station 1 and takes the selection.
            assertEquals("practice", 0, spawnPassenger());
            assertEquals(1, stationCars[0][0][1]);
            assertEquals(0, selectedIndex);
            assertEquals(1, activeSpawns);
        }
        build(1);
        synchronized (game) {
            for (int round = 0; round < 30; round++) {
                for (int station = 0; station < cellCount; station++)
                    for (int slot = 0; slot < 4; slot++)
                        if (stationCars[station][slot][0] > -1)
                            clearStationCar(station, slot);
                // Three waiting passengers fill a station, so only station 3 has room.
                for (int station = 0; station < 3; station++)
                    for (int slot = 0; slot < 3; slot++)
                        waitAt(station, slot, 4);
                int spawns = activeSpawns;
                assertEquals("the only one with room", 3, spawnPassenger());
                // The destination differs from station 3 and lies in 0 to entityCount - 1.
                assertNotEquals(3, stationCars[3][0][1]);
                assertTrue(stationCars[3][0][1] >= 0 && stationCars[3][0][1] < entityCount);
                assertEquals("shown as new", 0, carIcons[3][0]);
                assertEquals(spawns + 1, activeSpawns);
            }
        }
    }

    @Test
    public void theSelectionSnapsToTheNearestPassengerInTheKeysDirection() throws Exception {
        build(1);
        synchronized (game) {
            for (int station = 0; station < cellCount; station++) {
                for (int slot = 0; slot < 4; slot++)
                    if (stationCars[station][slot][0] > -1)
                        clearStationCar(station, slot);
                waitAt(station, 0, 4);
            }
            activeSpawns = 4;
            // Each start is one pixel right of and below a station: 1, 2, 3, 2 and 0 in turn.
            int[][] from = {{38, 40}, {78, 40}, {68, 69}, {78, 40}, {78, 10}};
            int[] to = {2, 3, 2, 1, 1};
            for (int move = 0; move < to.length; move++) {
                cursorX = from[move][0];
                cursorY = from[move][1];
                // Starting at slot 2 shows that each snap lands on slot 0.
                selectedSlot = 2;
                if (move == 0 || move == 4)
                    snapToNearestRight(true);
                else if (move == 1)
                    snapToNearestAbove(true);
                else if (move == 2)
                    snapToNearestBelow(true);
                else
                    snapToNearestLeft(true);
                // snapToNearestAbove takes station 2 to station 3, the one with the larger y, 68
                // against 39; snapToNearestBelow goes the other way.
                assertEquals("move " + move, to[move], selectedIndex);
                assertEquals(0, selectedSlot);
            }
        }
    }

    @Test
    public void withNoPassengerAcrossTheKeysLineTheSelectionTurnsToTheNextDirection() throws Exception {
        build(1);
        synchronized (game) {
            for (int station = 0; station < cellCount; station++)
                for (int slot = 0; slot < 4; slot++)
                    if (stationCars[station][slot][0] > -1)
                        clearStationCar(station, slot);
            activeSpawns = 2;
            // stations 1 and 2 share a row
            waitAt(1, 0, 4);
            waitAt(2, 0, 4);
            // The cursor is at station 1, and no passenger lies at a larger y.
            cursorX = 38;
            cursorY = 40;
            snapToNearestAbove(true);
            assertEquals("down turns right", 2, selectedIndex);
            // The selection goes back to station 1 before the next key.
            selectedIndex = 1;
            snapToNearestBelow(true);
            assertEquals("up turns left, wrapping", 2, selectedIndex);
            // stations 0 and 2 share a column
            clearStationCar(1, 0);
            waitAt(0, 0, 4);
            // The cursor is at station 0, and nothing lies right of it.
            cursorX = 78;
            cursorY = 10;
            snapToNearestRight(true);
            assertEquals("right turns down", 2, selectedIndex);
            selectedIndex = 0;
            snapToNearestLeft(true);
            assertEquals("left turns up, wrapping", 2, selectedIndex);
        }
    }
}
