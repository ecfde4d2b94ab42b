/*
 * Drives the menus, options, score and help pages, district map and settings screen through
 * Phone's helpers, then checks GameMidlet's static fields, the text a screen draws and the record
 * it saves. One game runs for the whole class. Each test starts on the main menu with no game
 * paused. Progress and the sound and view options carry over from test to test, so a test that
 * counts on them sets them first through progress. Every key or soft key waits, through settle,
 * for any state change it asks for, so the next assertion sees the new screen.
 */
package com.norbetor.game;

import static com.norbetor.game.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import javax.microedition.media.Player;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    /**
     * Runs once per class; the help pages the first Play shows are passed here, so a later Play
     * goes straight to the district map, state 905.
     */
    @BeforeClass
    public static void startTheGame() throws Exception {
        startPastTheFirstHelp();
    }

    /**
     * Every test counts its key presses from the main menu, state 900, that this leaves; a paused
     * game would add Resume and Reset entries.
     */
    @Before
    public void atTheMenuWithNoGamePaused() throws Exception {
        menuWithNoGamePaused();
    }

    /**
     * Writes the three fields under the game's lock, the lock Phone takes around each input call,
     * so they change together between frames. District codes go by hundreds, one per letter: 300
     * is C.
     */
    private static void progress(int district, int level, int maxLevel) {
        synchronized (game) {
            GameMidlet.district = district;
            GameMidlet.level = level;
            GameMidlet.maxLevel = maxLevel;
        }
    }

    @Test
    public void mainMenuMovesWrappingAndOpensEachEntry() throws Exception {
        // The main menu has entries 0 to 4; DOWN from 4 wraps to 0.
        for (int entry : new int[] {1, 2, 3, 4, 0}) {
            key(DOWN);
            assertEquals(entry, GameMidlet.menuIndex);
        }
        key(UP);
        assertEquals(4, GameMidlet.menuIndex);
        // Three UPs from 4 reach entry 1, which FIRE opens as the options page, menuIndex 5.
        key(UP, UP, UP, FIRE);
        assertEquals("Options", 5, GameMidlet.menuIndex);
        // The right soft key returns to the menu on entry 0, so two DOWNs reach entry 2, and the
        // left soft key opens it as FIRE would.
        rightSoft();
        key(DOWN, DOWN);
        leftSoft();
        assertEquals("Score", 7, GameMidlet.menuIndex);
        rightSoft();
        key(DOWN, DOWN, DOWN, FIRE);
        assertEquals("Help", 9, GameMidlet.menuIndex);
        rightSoft();
        assertEquals(0, GameMidlet.menuIndex);
        // Entry 0 is Play; with the first help pages already passed, it opens the district map.
        key(FIRE);
        assertEquals("Play", 905, GameMidlet.getCurrentState());
    }

    @Test
    public void withAGamePausedResumeGoesOnAndResetStartsOverOnTheMap() throws Exception {
        go(905);
        // The first FIRE starts the level from the map and the second gives the key it waits for.
        key(FIRE, FIRE);
        // Kept to tell, by identity, whether the level is rebuilt.
        int[][] trains = GameMidlet.cellTable;
        rightSoft();
        assertEquals(900, GameMidlet.getCurrentState());
        assertTrue(shown().contains("Resume"));
        // The left soft key on the first entry resumes the same level, so cellTable is the same
        // array.
        leftSoft();
        assertEquals(100, GameMidlet.getCurrentState());
        assertSame("the same level goes on", trains, GameMidlet.cellTable);
        key(FIRE);
        rightSoft();
        // With a game paused the menu reaches past entry 0: DOWN to 1, UP to 0, UP to -1, the
        // Reset entry, where without one UP from 0 wraps to 4.
        key(DOWN, UP, UP);
        assertEquals(-1, GameMidlet.menuIndex);
        assertTrue(shown().contains("Reset"));
        // Reset goes to the district map, and starting from there builds a new cellTable.
        key(FIRE);
        assertEquals(905, GameMidlet.getCurrentState());
        key(FIRE);
        assertNotSame("a new level", trains, GameMidlet.cellTable);
    }

    @Test
    public void aScreenAskedForWhileAnotherIsSetUpIsSetUpNext() throws Exception {
        // settingUp opens once the menu's set-up is held inside the player's stop; asked opens
        // once the map has been requested meanwhile.
        final CountDownLatch settingUp = new CountDownLatch(1), asked = new CountDownLatch(1);
        GameMidlet.stopMusic();
        synchronized (game) {
            // a player that holds the menu's set-up where it stops the music
            GameMidlet.musicPlayer = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                    new Class[] {Player.class}, (proxy, method, args) -> {
                        // The stack is searched so that only a stop made from inside changeState
                        // blocks; every other call returns null at once.
                        if (method.getName().equals("stop") && Arrays.stream(new Throwable().getStackTrace())
                                .anyMatch(frame -> frame.getMethodName().equals("changeState"))) {
                            settingUp.countDown();
                            asked.await();
                        }
                        return null;
                    });
            // changeState then runs on another thread and blocks in stop, since this thread goes
            // on to wait for settingUp.
            game.requestState(900);
        }
        settingUp.await();
        // The map is requested from its own thread, because the request may have to wait for the
        // set-up in progress.
        Thread map = new Thread(() -> game.requestState(905));
        map.start();
        // BLOCKED means the thread waits to enter a monitor held elsewhere; a thread that has
        // already ended counts too, whether requestState waited or not.
        until("the map is asked for", () -> map.getState() == Thread.State.BLOCKED || !map.isAlive(), 2000);
        // Letting stop return finishes the menu's set-up; the map asked for meanwhile must be set
        // up next, not dropped.
        asked.countDown();
        // join makes sure the request is in before settle reads pendingState.
        map.join();
        settle();
        assertEquals(905, GameMidlet.getCurrentState());
        // The image count shows the map's set-up really ran, not only that the state number
        // changed.
        assertEquals("the map's images", 6, GameMidlet.tileCount);
    }

    @Test
    public void optionsSwitchSoundAndExpertViewAndSaveThemAtOnce() throws Exception {
        key(DOWN, FIRE);
        boolean sound = GameMidlet.soundOn, view = GameMidlet.standardView;
        // FIRE, LEFT and RIGHT each flip sound, and the record is rewritten at once, without
        // leaving the page.
        for (int switchKey : new int[] {FIRE, LEFT, RIGHT}) {
            key(switchKey);
            sound = !sound;
            assertEquals(sound, GameMidlet.soundOn);
            assertEquals(sound, savedOptions()[1]);
        }
        // The left soft key flips sound once more, so the stored flag is now the opposite of the
        // one tracked.
        leftSoft();
        assertEquals(!sound, savedOptions()[1]);
        key(DOWN);
        // The second row, menuIndex 6, switches the view; 52, the 4 key in MIDP's key codes, flips
        // it as well.
        assertEquals(6, GameMidlet.menuIndex);
        for (int switchKey : new int[] {FIRE, LEFT, RIGHT, 52}) {
            key(switchKey);
            view = !view;
            assertEquals(view, GameMidlet.standardView);
            assertEquals(view, savedOptions()[0]);
        }
        rightSoft();
        assertEquals(0, GameMidlet.menuIndex);
    }

    /**
     * Skips the record's three ints, district, level and maxLevel in the order the district map
     * test reads them, and returns the view flag, then the sound flag.
     */
    private static boolean[] savedOptions() throws Exception {
        DataInputStream in = saved();
        in.readInt();
        in.readInt();
        in.readInt();
        return new boolean[] {in.readBoolean(), in.readBoolean()};
    }

    @Test
    public void scorePageShowsLevelReachedDistrictsOpenedAndWhatOpensTheNext() throws Exception {
        // District C with level 8 reached: past 6, so C is open, short of 12, so D is not.
        progress(300, 8, 8);
        key(DOWN, DOWN, FIRE);
        String page = shown();
        assertTrue(page.contains("Level reached : \n8\n"));
        // Open districts are drawn one per line, so C followed by D would mean D is open too.
        assertTrue(page.contains("A\nB\nC\n"));
        assertFalse(page.contains("C\nD\n"));
        assertTrue(page.contains("To open District D\nPlay C at level 12"));
        // shown draws the page afresh from the fields, so new progress shows without reopening it:
        // with nothing reached, B waits for practice.
        progress(100, 0, 0);
        assertTrue(shown().contains("To open District B\nPlay Practice"));
        key(FIRE);
        assertEquals(0, GameMidlet.menuIndex);
    }

    @Test
    public void helpPagesStepForwardAndBackThenReturnToTheMenu() throws Exception {
        key(UP, UP, FIRE);
        assertEquals(9, GameMidlet.menuIndex);
        // FIRE, LEFT and the left soft key each turn one page on, 9 to 12; RIGHT and the right
        // soft key each turn one back, 12 to 10.
        key(FIRE);
        key(LEFT);
        leftSoft();
        assertEquals(12, GameMidlet.menuIndex);
        key(RIGHT);
        rightSoft();
        assertEquals(10, GameMidlet.menuIndex);
        for (int page = 11; page <= 15; page++)
            key(FIRE);
        assertEquals(15, GameMidlet.menuIndex);
        // FIRE on the last page, 15, leaves help for the main menu instead of turning further.
        key(FIRE);
        assertEquals(0, GameMidlet.menuIndex);
        assertEquals(900, GameMidlet.getCurrentState());
    }

    @Test
    public void districtMapChangesLevelAndDistrictThenSavesAndStartsPlay() throws Exception {
        progress(300, 0, 8);
        go(905);
        // Ten UPs from level 0 stop at maxLevel 8.
        for (int i = 0; i < 10; i++)
            key(UP);
        assertEquals("up to maxLevel", 8, GameMidlet.level);
        key(DOWN, DOWN);
        assertEquals(6, GameMidlet.level);
        // With 8 reached the ring is A, C, B: RIGHT steps A to C, C to B and B to A, and LEFT goes
        // the other way.
        key(RIGHT);
        assertEquals(200, GameMidlet.district);
        // LEFT goes from B to C, then from C to A.
        key(LEFT, LEFT);
        assertEquals("C opens past 6, D past 12", 100, GameMidlet.district);
        key(LEFT);
        assertEquals(200, GameMidlet.district);
        boolean sound = GameMidlet.soundOn;
        // 57, the 9 key, switches sound on the map too.
        key(57);
        assertEquals(sound, !GameMidlet.soundOn);
        // Starting play saves first: district B, level 6 and maxLevel 8 come back as the record's
        // three ints.
        key(FIRE);
        assertEquals(100, GameMidlet.getCurrentState());
        DataInputStream in = saved();
        assertEquals(200, in.readInt());
        assertEquals(6, in.readInt());
        assertEquals(8, in.readInt());
        go(905);
        // Eight DOWNs from level 6 stop at the floor, 0.
        key(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(0, GameMidlet.level);
        rightSoft();
        assertEquals(900, GameMidlet.getCurrentState());
    }

    @Test
    public void settingsScreenOpensWith5676AndStartsPlayWithItsValues() throws Exception {
        progress(100, 0, 0);
        go(905);
        // 53, 54, 55 and 54 are the 5, 6, 7 and 6 keys; in that order on the map they open the
        // settings screen, state 906, with level 0 raised to 1.
        key(53, 54, 55, 54);
        assertEquals(906, GameMidlet.getCurrentState());
        assertEquals(1, GameMidlet.level);
        // Row 0 is level (1 to 3), row 1 district (A to B), and row 2 the passengers to reach,
        // where one RIGHT gives 5.
        key(RIGHT, RIGHT, DOWN, RIGHT, DOWN, RIGHT);
        assertEquals(3, GameMidlet.level);
        assertEquals(200, GameMidlet.district);
        assertEquals("Passengers", 5, GameMidlet.goalCount);
        // Four DOWNs reach row 6, where one LEFT lowers the boarding time to 9; rows 8 to 10 hold
        // the three kinds of train.
        key(DOWN, DOWN, DOWN, DOWN, LEFT, DOWN, DOWN, LEFT, DOWN, RIGHT, DOWN, RIGHT);
        assertEquals("Boarding time", 9, GameMidlet.boardingTime);
        assertTrue(shown().contains("Number of trains :\n2\n1\n3\n"));
        // Play starts with the screen's values: district B's 5 stations, and 2 + 1 + 3 = 6 trains.
        key(FIRE);
        assertEquals(100, GameMidlet.getCurrentState());
        assertEquals(5, GameMidlet.cellCount);
        assertEquals(5, GameMidlet.goalCount);
        assertEquals(9, GameMidlet.boardingTime);
        assertEquals("trains", 6, GameMidlet.trainCount);
        // The right soft key leaves the settings screen for the map without starting play.
        go(906);
        rightSoft();
        assertEquals(905, GameMidlet.getCurrentState());
    }

    @Test
    public void savedProgressIsReadBackAtTheNextStart() throws Exception {
        progress(400, 14, 15);
        go(905);
        key(FIRE);
        synchronized (game) {
            // what the classes hold when the phone starts the game again
            GameMidlet.district = 100;
            GameMidlet.level = 0;
            GameMidlet.maxLevel = 0;
            GameMidlet.standardView = !GameMidlet.standardView;
            GameMidlet.soundOn = !GameMidlet.soundOn;
        }
        // The expected options are the saved ones, the opposite of what was just set.
        boolean view = !GameMidlet.standardView, sound = !GameMidlet.soundOn;
        // startGame reads the saved record back into the fields, then sets up the main menu, which
        // settle waits for.
        game.startGame();
        assertEquals(400, GameMidlet.district);
        assertEquals(14, GameMidlet.level);
        assertEquals(15, GameMidlet.maxLevel);
        assertEquals(view, GameMidlet.standardView);
        assertEquals(sound, GameMidlet.soundOn);
        settle();
        assertEquals(900, GameMidlet.getCurrentState());
    }

    @Test
    public void levelSettingsFollowTheDistrictAndLevelTables() throws Exception {
        int[][] districts = {
            // district, cellCount, entityCount, baseCount, extraCount, thirdTrainCount, mapX, mapY
            {100, 4, 5, 1, 0, 2, 47, 19}, {200, 5, 6, 3, 1, 2, 0, 4}, {300, 5, 7, 0, 3, 3, 37, 0},
            {400, 6, 8, 2, 2, 2, 0, 0}, {500, 5, 8, 3, 3, 2, 0, 0}, {600, 5, 8, 2, 2, 2, 0, 0}};
        // Each district is checked at level 5 with 30 reached, so only the district decides these
        // values; e.g. C gives 5 stations and mapX 37.
        for (int[] d : districts) {
            progress(d[0], 5, 30);
            GameMidlet.applyLevelSettings();
            assertArrayEquals(d, new int[] {GameMidlet.district, GameMidlet.cellCount, GameMidlet.entityCount,
                GameMidlet.baseCount, GameMidlet.extraCount, GameMidlet.thirdTrainCount, GameMidlet.mapX, GameMidlet.mapY});
        }
        int[][] levels = {
            // district, level, initialPassengers, goalCount, cooldownReset, boardingTime, maxPassengers
            {100, 0, 1, 1, 0, 20, 3}, {200, 1, 2, 2, 130, 10, 4}, {200, 6, 4, 10, 120, 10, 7},
            {300, 9, 6, 10, 110, 10, 10}, {300, 10, 6, 10, 110, 7, 10}, {200, 13, 8, 20, 100, 7, 13},
            {400, 21, 12, 30, 70, 7, 18}, {400, 22, 12, 40, 70, 4, 18}, {500, 27, 12, 50, 50, 4, 15},
            {600, 28, 12, 60, 45, 1, 15}, {600, 30, 12, 70, 40, 1, 15}, {100, 29, 12, 60, 40, 1, 12}};
        // maxLevel 30 keeps these levels from being stepped back; boardingTime, for one, falls
        // from 10 at level 9 to 7 at level 10.
        for (int[] l : levels) {
            progress(l[0], l[1], 30);
            GameMidlet.applyLevelSettings();
            assertArrayEquals(l, new int[] {GameMidlet.district, GameMidlet.level, GameMidlet.initialPassengers,
                GameMidlet.goalCount, GameMidlet.cooldownReset, GameMidlet.boardingTime, GameMidlet.maxPassengers});
        }
        // the highest level reached is played in the district it opens, not in a lower one
        int[][] stepBack = {{100, 5, 5, 4}, {200, 5, 5, 5}, {200, 7, 7, 6}, {300, 12, 12, 12}, {300, 13, 13, 12},
            {500, 25, 25, 24}, {600, 29, 29, 29}, {100, 30, 30, 30}};
        // Each row is district, level, maxLevel and the resulting level: in B with 7 reached, 7
        // falls to 6, while with 5 reached B keeps 5.
        for (int[] s : stepBack) {
            progress(s[0], s[1], s[2]);
            GameMidlet.applyLevelSettings();
            assertEquals(s[3], GameMidlet.level);
        }
    }

    @Test
    public void mapOffersTheUnlockedDistrictsInARing() throws Exception {
        go(905);
        String[][] rings = {
            // maxLevel, the districts that right steps through from A
            {"0", "A"}, {"1", "AB"}, {"7", "ACB"}, {"13", "ADCB"}, {"19", "ADECB"}, {"25", "ADFECB"}};
        for (String[] ring : rings) {
            progress(100, 0, Integer.parseInt(ring[0]));
            String right = "", left = "";
            for (int i = 0; i < ring[1].length(); i++) {
                // The letter is 'A' + district / 100 - 1, so 300 gives C; it is read before each
                // step, so the string starts with A.
                right += (char) ('A' + GameMidlet.district / 100 - 1);
                key(RIGHT);
            }
            // As many RIGHTs as the ring has districts bring the map back to A.
            assertEquals(100, GameMidlet.district);
            for (int i = 0; i < ring[1].length(); i++) {
                key(LEFT);
                // Each letter is put in front, so walking the ring backwards must rebuild the same
                // string.
                left = (char) ('A' + GameMidlet.district / 100 - 1) + left;
            }
            assertEquals("maxLevel " + ring[0], ring[1], right);
            assertEquals("left walks the ring backwards", ring[1], left);
        }
    }

    @Test
    public void settingsScreenKeepsEachRowWithinItsBounds() throws Exception {
        progress(100, 0, 0);
        go(905);
        key(53, 54, 55, 54);
        // The rows run 0 to 10, so UP from row 0 wraps to 10.
        key(UP);
        assertEquals("rows wrap", 10, GameMidlet.settingsRow);
        key(DOWN);
        assertEquals(0, GameMidlet.settingsRow);
        assertBounds(0, 1, 30);
        key(DOWN);
        assertBounds(1, 100, 600);
        // Back to district A, 4 stations, whose values the later bounds follow.
        key(LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(4, GameMidlet.cellCount);
        key(DOWN);
        // The passengers to reach cannot go below the current maxPassengers.
        assertBounds(2, GameMidlet.maxPassengers, 99);
        key(DOWN, DOWN);
        for (int i = 0; i < 20; i++)
            key(LEFT);
        key(UP);
        // Max passengers tops out at three per station, 3 × 4 = 12 in A, after initial passengers
        // has been taken to its bottom.
        assertBounds(3, 1, 3 * GameMidlet.cellCount);
        // Seven LEFTs take max passengers from 12 to 5, which is then the top of row 4.
        key(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, DOWN);
        assertBounds(4, 1, 5);
        key(DOWN);
        assertBounds(5, 0, 200);
        key(LEFT);
        // Row 5 steps by 5, so one LEFT from 200 gives 195.
        assertEquals("rate renewal steps by 5", 195, GameMidlet.cooldownReset);
        key(DOWN);
        assertBounds(6, 1, 99);
        // Row 7 switches hints; row() has no case for it, so the flag is checked itself.
        key(DOWN);
        boolean shown = GameMidlet.hintsOn;
        key(RIGHT);
        assertEquals(!shown, GameMidlet.hintsOn);
        key(DOWN);
        // 72 / 30 is 2 in integer division; 72 and 164 match the route lengths RulesTest gives for
        // district A.
        assertBounds(8, 1, 72 / 30);
        key(DOWN);
        key(RIGHT);
        assertEquals("a district without such trains keeps none", 0, GameMidlet.extraCount);
        key(DOWN);
        assertBounds(10, 1, 164 / 30);
        assertTrue(GameMidlet.trainCountsChanged);
    }

    /**
     * Maps a settings row to the field it edits; the default serves row 10.
     */
    private static int row(int row) {
        switch (row) {
            case 0: return GameMidlet.level;
            case 1: return GameMidlet.district;
            case 2: return GameMidlet.goalCount;
            case 3: return GameMidlet.maxPassengers;
            case 4: return GameMidlet.initialPassengers;
            case 5: return GameMidlet.cooldownReset;
            case 6: return GameMidlet.boardingTime;
            case 8: return GameMidlet.baseCount;
            default: return GameMidlet.thirdTrainCount;
        }
    }

    /** Left to the bottom and right to the top of the selected row. */
    private static void assertBounds(int row, int min, int max) throws Exception {
        assertEquals(row, GameMidlet.settingsRow);
        // 110 presses outrun the widest range, 1 to 99, so each loop ends at the bound.
        for (int i = 0; i < 110; i++)
            key(LEFT);
        assertEquals("row " + row + " bottom", min, row(row));
        for (int i = 0; i < 110; i++)
            key(RIGHT);
        assertEquals("row " + row + " top", max, row(row));
    }
}
