/*
 * Quits from the main menu and checks that the MIDlet lets go of its canvas, thread, images and
 * player and tells MicroEmulator it has ended.
 */
package com.norbetor.game;

import static com.norbetor.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void quitEndsTheMidletAndReleasesWhatItHolds() throws Exception {
        start();
        key(UP);
        assertEquals(4, GameMidlet.menuIndex);
        key(FIRE);
        assertNull(GameMidlet.canvas);
        assertNull(GameMidlet.gameThread);
        assertNull(GameMidlet.images);
        assertNull(GameMidlet.musicPlayer);
        assertNull("the phone was notified", MIDletBridge.getMIDletContext(game));
    }
}
