/*
 * Tests drive the game through the static Phone helpers. The game starts once for the class, and
 * each test begins at the menu with no game paused. The tests check the current state, the image
 * counts loaded per state, and the key path from the first play onward.
 */
package com.norbetor.game;

import static com.norbetor.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void startTheGame() throws Exception {
        start();
    }

    @Before
    public void atTheMenuWithNoGamePaused() throws Exception {
        menuWithNoGamePaused();
    }

    @Test
    public void startsPastItsSplashesAtTheMainMenuAndKeepsStepping() throws Exception {
        assertEquals(900, GameMidlet.getCurrentState());
        assertNull(GameMidlet.splash);
        final int tick = GameMidlet.animTick;
        // The tick is copied into a final local so the lambda can capture it; a change within 2000
        // shows the loop is still stepping.
        until("the menu's next step", () -> GameMidlet.animTick != tick, 2000);
        assertTrue(shown().contains("Options"));
    }

    @Test
    public void eachImageGroupLoadsWhole() throws Exception {
        // Tile counts differ by state: 3 at 900, 6 at 905, 5 at 100.
        assertEquals(16, GameMidlet.spriteCount);
        assertEquals(3, GameMidlet.tileCount);
        go(905);
        assertEquals(6, GameMidlet.tileCount);
        go(100);
        assertEquals(5, GameMidlet.tileCount);
    }

    @Test
    public void firstPlayShowsTheHelpPagesThenTheMapAndOnceSavedGoesStraightThere() throws Exception {
        assertTrue("no save at the first start", GameMidlet.helpFirst);
        leftSoft();
        // One FIRE per page moves menuIndex through 9 to 14, six pages in all.
        for (int page = 9; page < 15; page++) {
            assertEquals(page, GameMidlet.menuIndex);
            key(FIRE);
        }
        assertEquals(900, GameMidlet.getCurrentState());
        key(FIRE);
        assertEquals(905, GameMidlet.getCurrentState());
        key(FIRE);
        assertEquals(100, GameMidlet.getCurrentState());
        key(FIRE);
        rightSoft();
        // The second pass skips the help pages and reaches 905 directly.
        key(UP, FIRE);
        assertEquals(905, GameMidlet.getCurrentState());
        // Pressing right then left soft keys leaves the state at 905.
        rightSoft();
        leftSoft();
        assertEquals(905, GameMidlet.getCurrentState());
    }
}
