package com.norbetor.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.Sequence;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts SubGame as the phone starts it, in MicroEmulator's headless mode, drives it
 * through the game's own input path and reads what it shows, plays and saves.
 */
final class Phone {
    /**
     * Negative codes are the arrows and fire as the handset reports them; digit keys are sent as
     * their character codes, so 53 is '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * The MIDlet that start() found; every driver below locks on it.
     */
    static GameMidlet game;

    interface Condition {
        boolean holds() throws Exception;
    }

    static GameMidlet start() throws Exception {
        // With the system class loader the test and the MIDlet share one GameMidlet class, so the
        // cast below works and the static fields the tests read are the game's own.
        Headless.main(new String[] {"--usesystemclassloader", "com.norbetor.sub.SubGame"});
        until("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null, 5000);
        game = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        // 900 is the main menu; pendingState -1 means no state change is still queued.
        until("the main menu", () -> GameMidlet.getCurrentState() == 900 && GameMidlet.pendingState == -1, 20000);
        // Gives the menu time to draw a frame before the first key.
        Thread.sleep(300);
        return game;
    }

    /** Starts the game and passes the help pages that the first Play shows, to the district map. */
    static void startPastTheFirstHelp() throws Exception {
        start();
        leftSoft();
        // Seven FIRE presses take the first Play through its help pages to the district map.
        key(FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
    }

    /**
     * Polls every 10 ms and fails with an AssertionError once the time is up; the condition may
     * itself throw.
     */
    static void until(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Key presses, each taken between two frames of the game loop. */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            // Holding the MIDlet's lock is what keeps the press out of a frame in progress.
            synchronized (game) {
                game.handleInput(0, code);
            }
            settle();
        }
    }

    static void leftSoft() throws Exception {
        synchronized (game) {
            // Soft keys reach the game as commands on the canvas, not as key codes.
            game.commandAction(GameMidlet.leftCommand, GameMidlet.canvas);
        }
        settle();
    }

    static void rightSoft() throws Exception {
        synchronized (game) {
            game.commandAction(GameMidlet.rightCommand, GameMidlet.canvas);
        }
        settle();
    }

    /** Sets a test up in the given state, as the game switches to it. */
    static void go(int state) throws Exception {
        synchronized (game) {
            game.requestState(state);
        }
        settle();
    }

    /** Sets a test up on the main menu with no game paused and no score dialog open. */
    static void menuWithNoGamePaused() throws Exception {
        synchronized (game) {
            GameMidlet.onHold = false;
            GameMidlet.scoreDialog = false;
        }
        go(900);
    }

    /** Waits until a requested state is in place and another frame is drawn. */
    static void settle() throws Exception {
        // Returns at once when nothing is pending, so keys that change no state add no delay.
        if (GameMidlet.pendingState == -1)
            return;
        until("the state change", () -> GameMidlet.pendingState == -1, 10000);
        // The 300 ms lets the new state draw a frame before the test reads it.
        Thread.sleep(300);
    }

    /** The texts the current screen draws, each once (not its shadow), with the blink phase on. */
    static String shown() {
        final StringBuilder text = new StringBuilder();
        final Thread caller = Thread.currentThread();
        Graphics screen = new Graphics() {
            private String last;

            public void drawString(String s, int x, int y, int anchor) {
                // The canvas may paint into this screen meanwhile; its strings are not the caller's.
                if (Thread.currentThread() != caller)
                    return;
                // Consecutive equal strings count once, so a text drawn twice for its shadow gives
                // one line; a text really repeated back to back is also kept only once.
                if (!s.equals(last))
                    text.append(s).append('\n');
                last = s;
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void setColor(int red, int green, int blue) {
            }
        };
        synchronized (game) {
            // The game draws through these statics, so they are swapped for the recorder and
            // restored in finally, even if rendering throws.
            Graphics real = GameMidlet.graphics;
            boolean blink = GameMidlet.blinkOn;
            GameMidlet.graphics = screen;
            // Forced on so blinking texts are always captured.
            GameMidlet.blinkOn = true;
            try {
                GameMidlet.renderScreen();
            } finally {
                GameMidlet.graphics = real;
                GameMidlet.blinkOn = blink;
            }
        }
        return text.toString();
    }

    /** The name of the tune the music player holds, or null without a player. */
    static String tune() throws Exception {
        Object player = GameMidlet.musicPlayer;
        if (player == null)
            return null;
        // Reads the player's private "sequence" field by reflection.
        Field field = player.getClass().getDeclaredField("sequence");
        field.setAccessible(true);
        Sequence sequence = (Sequence) field.get(player);
        // The tune's name is the data of the first event of track 0, which must be a meta message
        // or the cast fails.
        return new String(((MetaMessage) sequence.getTracks()[0].get(0).getMessage()).getData());
    }

    /** The record the game keeps in store "f1", its only one. */
    static DataInputStream saved() throws Exception {
        // false: the store is not created, so a game that never saved makes this throw.
        RecordStore store = RecordStore.openRecordStore("f1", false);
        // Exactly one record is expected.
        if (store.getNumRecords() != 1)
            throw new AssertionError(store.getNumRecords() + " records in the save slot");
        byte[] data = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
