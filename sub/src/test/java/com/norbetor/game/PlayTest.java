/*
 * Plays the practice level in real time: each test starts it from the map, may add passengers by
 * hand under the game's lock, presses keys and then waits, with until or a sleep, for the game
 * loop to act. A train's place is column 4 of its cellTable row, a step on its route. carCount
 * counts the passengers waiting at each station first, then those on each train at cellCount +
 * train. Tests share one game, so practice resets what they rely on, and tune checks read the name
 * of the music last loaded.
 */
package com.norbetor.game;

import static com.norbetor.game.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays the practice level of district A: a passenger waits at station 0 for station 1, train 0
 * stands at station 2, train 1 at station 0 and train 2 at the exit.
 */
public class PlayTest {
    @BeforeClass
    public static void startTheGame() throws Exception {
        startPastTheFirstHelp();
    }

    /** Starts practice from the district map; it waits for a key. */
    private static void practice() throws Exception {
        synchronized (game) {
            GameMidlet.district = 100;
            GameMidlet.level = 0;
            GameMidlet.maxLevel = 0;
            GameMidlet.onHold = false;
            GameMidlet.soundOn = true;
        }
        go(905);
        key(FIRE);
        assertEquals(100, GameMidlet.getCurrentState());
    }

    /** Puts a passenger for the given station on a train, switched to GO. */
    private static void ride(int train, int destination) {
        synchronized (game) {
            // The slot is the train's current count, so slots fill from 0; a first field above -1
            // marks the slot taken and the third is the GO flag.
            int slot = GameMidlet.carCount[train + GameMidlet.cellCount]++;
            GameMidlet.trainCars[train][slot][0] = 3;
            GameMidlet.trainCars[train][slot][1] = destination;
            GameMidlet.trainCars[train][slot][2] = 1;
            // activeSpawns counts every passenger on the map, so it rises with each one added by
            // hand.
            GameMidlet.activeSpawns++;
        }
    }

    @Test
    public void trainsMoveEveryStepAndWaitAtStations() throws Exception {
        practice();
        assertEquals(5, GameMidlet.tileCount);
        assertEquals(4, GameMidlet.cellCount);
        assertEquals("trains", 3, GameMidlet.trainCount);
        assertEquals(1, GameMidlet.carCount[0]);
        assertTrue(shown().contains("Press any key to start"));
        key(FIRE);
        // Train 1's step is read once it has left station 0 and again two seconds later; 6 to 11
        // steps allow for the loop's timing.
        until("train 1 leaves station 0", () -> GameMidlet.cellTable[1][4] > 0, 5000);
        int from = GameMidlet.cellTable[1][4];
        Thread.sleep(2000);
        int steps = GameMidlet.cellTable[1][4] - from;
        assertTrue(steps + " steps in 2 s", steps >= 6 && steps <= 11);
        // Step 26 is station 2 on train 1's route; column 3 turns nonzero while it stands there,
        // and a second later it has not moved on.
        until("train 1 waits at station 2", () -> GameMidlet.cellTable[1][4] == 26 && GameMidlet.cellTable[1][3] > 0, 5000);
        Thread.sleep(1000);
        assertEquals(26, GameMidlet.cellTable[1][4]);
    }

    @Test
    public void passengersAppearAtStationsNeverMoreThanMaxOnMap() throws Exception {
        go(905);
        key(53, 54, 55, 54);
        // Three DOWNs reach max passengers, lowered to 2; initial passengers and rate renewal,
        // rows 4 and 5, are lowered to 1 and 0.
        key(DOWN, DOWN, DOWN, LEFT, LEFT, LEFT, DOWN, LEFT, DOWN);
        for (int i = 0; i < 30; i++)
            key(LEFT);
        assertEquals("Max on map", 2, GameMidlet.maxPassengers);
        assertEquals("Initial on map", 1, GameMidlet.initialPassengers);
        assertEquals("Rate renewal", 0, GameMidlet.cooldownReset);
        // The first FIRE starts play, the second the waiting level.
        key(FIRE, FIRE);
        assertEquals(1, GameMidlet.activeSpawns);
        int most = 0;
        // Every 20 ms for 3 s, both counts are read under the lock, so no frame falls between
        // them.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            synchronized (game) {
                int waiting = 0;
                for (int station = 0; station < GameMidlet.cellCount; station++)
                    waiting += GameMidlet.carCount[station];
                assertEquals("all at stations", GameMidlet.activeSpawns, waiting);
                most = Math.max(most, GameMidlet.activeSpawns);
            }
        }
        assertEquals(2, most);
    }

    @Test
    public void arrowsMoveTheSelectionBetweenAStationAndTheTrainDockedAtIt() throws Exception {
        practice();
        // Train 1 stands at station 0 at the start; this passenger rides it.
        ride(1, 1);
        synchronized (game) {
            // and one waiting at station 1, left of station 0
            GameMidlet.stationCars[1][0][0] = 3;
            GameMidlet.stationCars[1][0][1] = 2;
            GameMidlet.carCount[1]++;
            GameMidlet.activeSpawns++;
        }
        key(FIRE);
        assertEquals(0, GameMidlet.selectedIndex);
        // RIGHT goes to the passenger on the train docked at station 0, index cellCount + 1, not
        // to another station; LEFT comes back to station 0, not on to station 1.
        key(RIGHT);
        assertEquals("train 1's passenger", 1 + 4, GameMidlet.selectedIndex);
        assertEquals(0, GameMidlet.selectedSlot);
        key(LEFT);
        assertEquals("back to station 0", 0, GameMidlet.selectedIndex);
    }

    @Test
    public void goBoardsTheNextTrainAndStopGetsOffAtTheNextStation() throws Exception {
        practice();
        key(FIRE);
        synchronized (game) {
            // Key and check share one lock, so the GO flag is seen before the loop acts on it.
            game.handleInput(0, 53);
            assertEquals("GO", 1, GameMidlet.stationCars[0][0][2]);
        }
        // Train 1 takes the GO passenger, and the selection moves with it to the train's slot.
        until("boarding train 1", () -> GameMidlet.carCount[1 + 4] == 1 && GameMidlet.selectedIndex == 1 + 4, 3000);
        assertEquals(0, GameMidlet.carCount[0]);
        until("train 1 leaves", () -> GameMidlet.cellTable[1][4] > 0, 5000);
        synchronized (game) {
            // FIRE on a passenger riding a train sets it to STOP.
            game.handleInput(0, FIRE);
            assertEquals("STOP", 0, GameMidlet.trainCars[1][0][2]);
        }
        // It leaves at train 1's next station, station 2 at step 26.
        until("getting off at station 2", () -> GameMidlet.carCount[2] == 1, 8000);
        assertEquals(26, GameMidlet.cellTable[1][4]);
        assertEquals(0, GameMidlet.carCount[1 + 4]);
        assertEquals("the selection follows", 2, GameMidlet.selectedIndex);
    }

    @Test
    public void aPassengerBroughtToItsStationArrives() throws Exception {
        practice();
        // Train 0 stands at station 2 and this rider wants station 1; a goal of 2 keeps the single
        // arrival from ending the level.
        ride(0, 1);
        synchronized (game) {
            GameMidlet.goalCount = 2;
        }
        key(FIRE);
        until("arriving at station 1", () -> GameMidlet.clearedCount == 1, 15000);
        // Step 36 is station 1 on train 0's route; the passenger waiting at station 0 is still on
        // the map.
        assertEquals(36, GameMidlet.cellTable[0][4]);
        assertEquals(0, GameMidlet.carCount[0 + 4]);
        assertEquals(1, GameMidlet.activeSpawns);
        until("the arrival tune", () -> "arrived".equals(tune()), 1000);
        assertEquals(100, GameMidlet.getCurrentState());
    }

    @Test
    public void aPassengerCarriedOutAtAnExitIsLostAndTheThirdLossEndsTheGame() throws Exception {
        practice();
        // Train 2 stands at the exit, so a rider not bound there is lost as soon as play starts.
        ride(2, 1);
        key(FIRE);
        until("the loss", () -> GameMidlet.lostCount == 1, 2000);
        assertTrue("play stops", GameMidlet.onHold);
        assertTrue(shown().contains("You lost 1 passenger"));
        until("the loss tune", () -> "lost".equals(tune()), 1000);
        // Two more riders bring the losses to three; FIRE lets play go on from the hold.
        ride(2, 3);
        ride(2, 0);
        key(FIRE);
        until("two more losses", () -> GameMidlet.lostCount == 3, 2000);
        assertTrue(shown().contains("GAME OVER"));
        until("the game over tune", () -> "over".equals(tune()), 1000);
        // FIRE after the game over leaves for the main menu.
        key(FIRE);
        until("the menu", () -> GameMidlet.getCurrentState() == 900, 2000);
        settle();
        assertTrue(shown().contains("Play"));
    }

    @Test
    public void reachingTheGoalShowsTheScoreAndOpensTheNextDistrict() throws Exception {
        // Practice needs one arrival, so this rider ends the level.
        practice();
        ride(0, 1);
        key(FIRE);
        // The score dialog is drawn in the menu state, hence the wait for that state with no
        // change pending.
        until("the score dialog", () -> GameMidlet.getCurrentState() == 900 && GameMidlet.pendingState == -1, 15000);
        settle();
        String dialog = shown();
        for (String line : new String[] {"Level : 0", "District : A", "Passengers : 1", "District B", "unlocked"})
            assertTrue(line, dialog.contains(line + "\n"));
        // Winning raises level and maxLevel to 1 and moves to district B, saved as the record's
        // three ints.
        assertEquals(1, GameMidlet.level);
        assertEquals(1, GameMidlet.maxLevel);
        assertEquals(200, GameMidlet.district);
        DataInputStream in = saved();
        assertEquals(200, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(1, in.readInt());
        until("the score tune", () -> "score".equals(tune()), 1000);
        // The left soft key on the dialog goes to the district map.
        leftSoft();
        assertEquals(905, GameMidlet.getCurrentState());
    }

    @Test
    public void aSoftKeyPausesToTheMenuWhereResumeGoesOnWithTheSameLevel() throws Exception {
        practice();
        key(FIRE);
        until("train 1 leaves", () -> GameMidlet.cellTable[1][4] > 0, 5000);
        leftSoft();
        assertEquals(900, GameMidlet.getCurrentState());
        int at = GameMidlet.cellTable[1][4];
        // Half a second on the menu shows the trains stand while paused.
        Thread.sleep(500);
        assertEquals("the trains stand", at, GameMidlet.cellTable[1][4]);
        assertTrue(shown().contains("Resume"));
        // Resume returns to the same step, and the level waits for a key before moving.
        leftSoft();
        assertEquals(100, GameMidlet.getCurrentState());
        assertEquals(at, GameMidlet.cellTable[1][4]);
        key(FIRE);
        until("train 1 goes on", () -> GameMidlet.cellTable[1][4] > at, 2000);
    }

    @Test
    public void nineSwitchesSoundAndFourTheExpertView() throws Exception {
        practice();
        key(FIRE);
        // 57 and 52 are the 9 and 4 keys.
        key(57);
        assertFalse(GameMidlet.soundOn);
        key(57);
        assertTrue(GameMidlet.soundOn);
        boolean view = GameMidlet.standardView;
        key(52);
        assertEquals(!view, GameMidlet.standardView);
        // The bottom panel reads "on map" only while standardView is false.
        assertEquals("the bottom panel's text", view, shown().contains("on map"));
        key(52);
        assertEquals(!view, shown().contains("on map"));
    }

    @Test
    public void eachEventAsksForItsTuneAndSoundOffStopsIt() throws Exception {
        go(900);
        until("the menu tune", () -> "menu".equals(tune()), 2000);
        practice();
        // Starting practice drops the menu's player, so play begins with none.
        assertNull("play starts silent", tune());
        // Three riders fill train 1 at station 0, so the GO the 5 key gives station 0's passenger
        // is turned away with its tune.
        ride(1, 3);
        ride(1, 3);
        ride(1, 3);
        key(FIRE, 53);
        until("the full train's tune", () -> "rejected".equals(tune()), 2000);
        go(905);
        key(53, 54, 55, 54);
        // Five DOWNs reach rate renewal, taken to 0 so a new passenger comes soon after play
        // starts.
        key(DOWN, DOWN, DOWN, DOWN, DOWN);
        for (int i = 0; i < 30; i++)
            key(LEFT);
        key(FIRE, FIRE);
        until("a new passenger's tune", () -> "new".equals(tune()), 3000);
        // Sound off drops the player at once and none is loaded while it stays off; the last 9 key
        // turns sound back on for later tests.
        key(57);
        assertNull(tune());
        Thread.sleep(1000);
        assertNull("no tune with sound off", tune());
        key(57);
    }

    @Test
    public void hidingTheCanvasStopsTheMusicAndPausesShowingItPlaysAgainAndWakesTheLoop() throws Exception {
        go(900);
        until("the menu tune", () -> "menu".equals(tune()), 2000);
        // pauseApp and another Displayable on the display act as the phone does when something
        // else takes the screen.
        game.pauseApp();
        Display.getDisplay(game).setCurrent(new Form("call"));
        until("the music stops", () -> tune() == null, 2000);
        // animTick standing still for 600 ms shows the loop is waiting.
        int tick = GameMidlet.animTick;
        Thread.sleep(600);
        assertEquals("the loop waits", tick, GameMidlet.animTick);
        game.startApp();
        until("the loop wakes", () -> GameMidlet.animTick != tick, 2000);
        until("the menu tune again", () -> "menu".equals(tune()), 2000);
        practice();
        key(FIRE);
        // Hiding the canvas during play puts the level on hold; the canvas is shown again so later
        // tests draw to it.
        Display.getDisplay(game).setCurrent(new Form("call"));
        until("the level pauses", () -> GameMidlet.onHold, 2000);
        Display.getDisplay(game).setCurrent(GameMidlet.canvas);
    }
}
