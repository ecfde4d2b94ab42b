/*
 * Runs a game of passengers riding subway trains from one abstract MIDlet whose state is almost
 * all static fields. On its first showNotify the canvas builds the offscreen image and starts the
 * game thread. That thread shows two splash images and calls startGame, then loops: it calls the
 * subclass's tick, waits for each repaint through frameLock, and applies any state asked for with
 * requestState between frames. Key presses and soft-key commands both reach handleInput, which
 * acts on currentState (100 board, 900 menus, 905 district map, 906 level settings); paint calls
 * renderScreen to draw those same fields. applyLevelSettings must set the per-district counts
 * before changeState(100) allocates the level arrays, which updateFrame, updateRow,
 * updateBoarding, advanceTrain and chooseTarget then advance in 200 ms steps.
 */
package com.norbetor.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Abstract base MIDlet of the game, driven by a 200 ms update loop. All game state, the shared
 * level state among it, lives in static fields shared by every instance and by the static
 * helpers; one method renders every screen, and the game switches between its states.
 */
public abstract class GameMidlet extends MIDlet implements Runnable,
        CommandListener {
    /**
     * Number of entries loaded into images; unloadImageGroup nulls that many entries, and a failed
     * load resets it to 0.
     */
    protected static int spriteCount;
    /**
     * Number of entries loaded into tiles, kept the same way as spriteCount.
     */
    protected static int tileCount;
    /**
     * State the run loop last applied: 100 is the board, 900 the menus, 905 the district map and
     * 906 the level settings. Any other value, including the initial 0, makes renderScreen mark
     * the game ready and draw no state screen.
     */
    protected static int currentState;
    /**
     * State waiting to be applied by the run loop after the next frame; -1 means none.
     * requestState sets it, and the loop puts it back to -1 right after calling changeState.
     */
    protected static int pendingState = -1;
    /**
     * Milliseconds between flips of blinkOn, checked once per frame in run. changeState sets 250
     * for the board and 300 for the menus.
     */
    protected static int blinkPeriod = 500;
    /**
     * Time after which run may flip blinkOn again; each flip moves it blinkPeriod milliseconds
     * past the current time.
     */
    protected static long nextBlinkTime;
    /**
     * Set by pauseApp and cleared by startApp; while it is set, the run loop blocks on pauseLock
     * instead of ticking.
     */
    protected static boolean paused;
    /**
     * Blink phase read through isBlinkOn; it flashes selected menu entries, labels, thumbnails and
     * the cursor.
     */
    protected static boolean blinkOn;
    /**
     * Returned by isReady. While true, renderScreen draws no state screen, only the splash and,
     * once the menu has been shown, the word Loading. It starts true, so the splash frames show
     * alone; requestState sets it, and run clears it once the new state is in place.
     */
    protected static boolean active = true;
    /**
     * Created and seeded with the current time in the GameCanvas constructor; randomInt is its
     * only reader.
     */
    protected static Random random;
    /**
     * Monitor for the frame handshake: awaitRepaint waits on it and paint notifies it after each
     * frame. It is created in the GameCanvas constructor, so it exists as soon as the MIDlet is
     * constructed.
     */
    protected static Object frameLock = null;
    /**
     * Monitor the paused run loop waits on; startApp and a later showNotify both notify it.
     */
    protected static Object pauseLock = new Object();
    /**
     * Graphics of offscreenImage, created in the first showNotify. Every draw helper writes
     * through it, so they work only after that call.
     */
    protected static Graphics graphics = null;
    /**
     * Full-screen buffer that renderScreen draws into and paint copies to the display. Anything
     * not redrawn in a frame keeps what the previous frame left there.
     */
    protected static Image offscreenImage = null;
    /**
     * Image drawn centred over a red fill by drawSplash; run sets it for the startup splashes and
     * startGame clears it.
     */
    protected static Image splash = null;
    /**
     * Sprite images, group 0 of loadImageGroup; startGame fills entries 0 to 15, which the draw
     * calls address by fixed indices.
     */
    protected static Image[] images = null;
    /**
     * Tile images, group 1 of loadImageGroup. Each changeState call that loads a group replaces
     * them with that state's set.
     */
    protected static Image[] tiles = null;
    /**
     * The one player that playMusic creates; stopMusic releases and clears it before another is
     * made.
     */
    protected static Player musicPlayer = null;
    /**
     * Result of hasMediaSupport taken at startup; playMusic does nothing while it is false.
     */
    protected static boolean initialized = false;
    /**
     * Created by the constructor; setSoftKey, the size helpers and requestRepaint reach the canvas
     * through this static field.
     */
    protected static GameCanvas canvas;
    /**
     * Thread running run. Both loops in run continue only while it is the current thread, so
     * clearing it in destroyApp ends them.
     */
    protected static Thread gameThread = null;

    // Key codes
    protected static final int keyNum0 = 48;
    /**
     * The digit codes 48 to 57 equal the Canvas KEY_NUM0 to KEY_NUM9 values, which are the
     * character codes of '0' to '9'.
     */
    protected static final int keyNum1 = 49;
    protected static final int keyNum2 = 50;
    protected static final int keyNum3 = 51;
    protected static final int keyNum4 = 52;
    protected static final int keyNum5 = 53;
    protected static final int keyNum6 = 54;
    protected static final int keyNum7 = 55;
    protected static final int keyNum8 = 56;
    protected static final int keyNum9 = 57;
    protected static final int keyBackspace = 8;
    /**
     * 35 and 42 are the Canvas KEY_POUND and KEY_STAR values, the character codes of '#' and '*'.
     */
    protected static final int keyPound = 35;
    protected static final int keyStar = 42;
    /**
     * The negative codes are compared directly with what keyPressed receives: handleInput treats
     * -1 to -4 as the arrows, -5 as fire, and -6 and -7 as the soft keys that commandAction
     * injects.
     */
    protected static final int keyDown = -2;
    protected static final int keyLeft = -3;
    protected static final int keyRight = -4;
    protected static final int keyUp = -1;
    protected static final int keySoftLeft = -6;
    protected static final int keySoftRight = -7;
    protected static final int keyFire = -5;
    /**
     * handleInput acts only on this event type. keyReleased passes inputKeyReleased, which no
     * branch there accepts, so releases change nothing.
     */
    protected static final int inputKeyPressed = 0;
    protected static final int inputKeyReleased = 2;

    // Soft key label ids, see commandName
    protected static final int softkeyNone = -1;
    /**
     * Ids given to setSoftKey; their labels come from commandName, and showNotify builds one
     * Command per id.
     */
    protected static final int softkeySelect = 1;
    protected static final int softkeyBack = 2;
    protected static final int softkeyNext = 3;
    protected static final int softkeyQuit = 4;
    protected static final int softkeyToggle = 5;
    protected static final int softkeyPause = 6;
    protected static final int softkeyStart = 7;

    /**
     * Blank-labelled commands that setDefaultCommands restores before every state change. All
     * commands are built in the first showNotify, so setSoftKey and setDefaultCommands must not
     * run before it.
     */
    protected static Command defaultLeftCommand;
    protected static Command defaultRightCommand;
    protected static Command selectCommand;
    protected static Command backCommand;
    protected static Command nextCommand;
    protected static Command pauseCommand;
    protected static Command toggleCommand;
    protected static Command startCommand;
    protected static Command quitCommand;
    /**
     * Command now on the left soft key, compared by identity in commandAction and setSoftKey; null
     * until setDefaultCommands first runs.
     */
    protected static Command leftCommand;
    /**
     * Command now on the right soft key, kept like leftCommand.
     */
    protected static Command rightCommand;

    /**
     * Passengers delivered in the current level; updateFrame ends the level once it reaches
     * goalCount and no delivery animation is running.
     */
    protected static int clearedCount;
    /**
     * Passengers to deliver in the level. applyLevelSettings sets it from the level table, and the
     * settings screen lets it be edited between 1 and 99.
     */
    protected static int goalCount;
    protected static int score;
    /**
     * Menu page or entry: -1 is Reset, 0 to 4 are the main entries, 5 and 6 the options rows, 7
     * the score page and 9 to 15 the help pages.
     */
    protected static int menuIndex;
    /**
     * District in steps of 100, from 100 for A to 600 for F. It selects the image group, layout,
     * lookup tables, cycle lengths and scripts; any value outside 100 to 500 is treated as F by
     * those tables.
     */
    protected static int district = 100;
    /**
     * Horizontal offset of the panel backdrop behind a selected train. resetSlots moves it by 32
     * and moving trains move it by 16; both wrap to 0 at -208.
     */
    protected static int panelScroll = 0;
    /**
     * Time of the next 200 ms step in updateFrame; updateFrame sleeps until it while it lies in
     * the future.
     */
    protected static long nextStepTime = 0L;
    /**
     * Set while the board is frozen: before the first key of a level, after a loss, or after
     * leaving for the menu. It also keeps changeState(100) from rebuilding a level already in
     * progress.
     */
    protected static boolean onHold;
    /**
     * true shows the card panels under the board, false the expert view with text counts; key 4
     * and the options page toggle it, and it is persisted.
     */
    protected static boolean standardView = true;
    /**
     * Whether playTune may start music; toggled by key 9 and persisted.
     */
    protected static boolean soundOn = true;
    protected static boolean keyHeld = false;

    /**
     * Maps a soft key id to its label; softkeyNone and any unknown id give a single space, which
     * is how the default commands look blank.
     */
    protected static final String commandName(int id) {
        switch (id) {
            case softkeySelect:
                return "select";
            case softkeyBack:
                return "back";
            case softkeyNext:
                return "next";
            case softkeyQuit:
                return "quit";
            case softkeyToggle:
                return "toggle";
            case softkeyPause:
                return "pause";
            case softkeyStart:
                return "start";
        }
        return " ";
    }

    /**
     * Called on every frame from renderScreen, so each branch returns at once when the wanted
     * command is already attached, and only a real change removes and adds commands.
     */
    protected static final void setSoftKey(int id) {
        // Ids select the Command with commandName's label for them. softkeyBack and softkeyQuit
        // replace the right soft key; the other labels replace the left one. Any other id changes nothing.
        if (id == softkeyBack) {
            if (rightCommand == backCommand)
                return;
            if (rightCommand != null)
                canvas.removeCommand(rightCommand);
            rightCommand = backCommand;
            canvas.addCommand(rightCommand);
        } else if (id == softkeyQuit) {
            if (rightCommand == quitCommand)
                return;
            if (rightCommand != null)
                canvas.removeCommand(rightCommand);
            rightCommand = quitCommand;
            canvas.addCommand(rightCommand);
        } else if (id == softkeyNext) {
            if (leftCommand == nextCommand)
                return;
            if (leftCommand != null)
                canvas.removeCommand(leftCommand);
            leftCommand = nextCommand;
            canvas.addCommand(nextCommand);
        } else if (id == softkeySelect) {
            if (leftCommand == selectCommand)
                return;
            if (leftCommand != null)
                canvas.removeCommand(leftCommand);
            leftCommand = selectCommand;
            canvas.addCommand(leftCommand);
        } else if (id == softkeyStart) {
            if (leftCommand == startCommand)
                return;
            if (leftCommand != null)
                canvas.removeCommand(leftCommand);
            leftCommand = startCommand;
            canvas.addCommand(leftCommand);
        } else if (id == softkeyPause) {
            if (leftCommand == pauseCommand)
                return;
            if (leftCommand != null)
                canvas.removeCommand(leftCommand);
            leftCommand = pauseCommand;
            canvas.addCommand(leftCommand);
        } else if (id == softkeyToggle) {
            if (leftCommand == toggleCommand)
                return;
            if (leftCommand != null)
                canvas.removeCommand(leftCommand);
            leftCommand = toggleCommand;
            canvas.addCommand(leftCommand);
        }
    }

    /**
     * Puts the blank defaults on both soft keys and registers this MIDlet as listener. The run
     * loop calls it before each changeState, so the first render of the new state installs that
     * state's own keys.
     */
    protected final void setDefaultCommands() {
        if (leftCommand != null)
            canvas.removeCommand(leftCommand);
        leftCommand = defaultLeftCommand;
        canvas.addCommand(leftCommand);
        if (rightCommand != null)
            canvas.removeCommand(rightCommand);
        rightCommand = defaultRightCommand;
        canvas.addCommand(rightCommand);
        canvas.setCommandListener(this);
    }

    /**
     * Soft keys reach the game here rather than through keyPressed, which drops their codes. Only
     * the two attached commands are recognised; any other command is ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Soft-key commands are passed into the same input path as key presses, as inputKeyPressed
        // with the soft key code.
        if (command == leftCommand)
            handleInput(inputKeyPressed, keySoftLeft);
        else if (command == rightCommand)
            handleInput(inputKeyPressed, keySoftRight);
    }

    /**
     * Creating the canvas also runs its constructor, which creates frameLock and random; run and
     * randomInt depend on both.
     */
    public GameMidlet() {
        canvas = new GameCanvas(this);
    }

    /**
     * Falls back to 128 when there is no canvas, as after destroyApp has cleared it.
     */
    protected static final int getScreenWidth() {
        if (canvas != null)
            return canvas.getWidth();
        return 128;
    }

    /**
     * Falls back to 127 when there is no canvas, matching getScreenWidth's fallback.
     */
    protected static final int getScreenHeight() {
        if (canvas != null)
            return canvas.getHeight();
        return 127;
    }

    public final void startApp() {
        // Showing the canvas leads to showNotify, which on its first call builds the commands and
        // buffer and starts the game thread.
        Display.getDisplay(this).setCurrent(canvas);
        paused = false;
        // Wakes the game thread after the flag is cleared, whether or not showNotify follows.
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    /**
     * Called from the first showNotify, after graphics and every command exist, so the thread can
     * draw and set soft keys from its first frame.
     */
    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Only flags the pause; the run loop sees it at the top of its next pass and then waits on
     * pauseLock.
     */
    public final void pauseApp() {
        paused = true;
    }

    /**
     * Tears down in order: music first, then the monitors, images and canvas, and finally notifies
     * the platform. Clearing gameThread is what ends both loops in run.
     */
    public final void destroyApp(boolean unconditional) {
        stopMusic();
        frameLock = null;
        pauseLock = null;
        random = null;
        splash = null;
        // setReady(true) keeps renderScreen from drawing any state screen after this point.
        setReady(true);
        unloadImageGroup(0);
        unloadImageGroup(1);
        offscreenImage = null;
        graphics = null;
        canvas = null;
        gameThread = null;
        System.gc();
        notifyDestroyed();
    }

    /**
     * Game thread body. Each pass of the outer loop shows the splashes and calls startGame; the
     * inner loop then runs one tick per frame, flips the blink phase and applies pending states.
     * Interruption or any other exception ends the method through the final catches without
     * calling shutdown.
     */
    public final void run() {
        Thread current = Thread.currentThread();
        try {
            while (current == gameThread) {
                // Publisher splash for three seconds, then the game's own splash
                try {
                    splash = loadImage("/jamba");
                    // Waits until paint has shown the first splash before the three-second pause
                    // starts.
                    canvas.awaitRepaint();
                    Thread.sleep(3000L);
                    splash = null;
                    System.gc();
                } catch (Exception e) {
                }
                try {
                    splash = loadImage("/digsplash");
                } catch (Exception e) {
                }
                // Waits for the second splash to be drawn; startGame's loading and its two-second
                // sleep then keep it on screen.
                canvas.awaitRepaint();
                startGame();
                // requestState inside startGame has just set this flag; it is cleared here, and
                // pendingState, still 900, is applied on the first pass of the inner loop.
                active = false;
                mainLoop:
                while (current == gameThread) {
                    // While paused the thread blocks on pauseLock and re-checks the flag after
                    // each wakeup. pauseApp only sets the flag; startApp clears it and, like
                    // showNotify, calls notify on pauseLock.
                    if (paused) {
                        synchronized (pauseLock) {
                            // Any exception from the wait, such as an interruption, leaves both
                            // loops through the catches at the end, so run returns without calling
                            // shutdown.
                            pauseLock.wait();
                        }
                        // continue re-checks both the owning thread and the paused flag after
                        // every wakeup, so a spurious wakeup waits again.
                        continue;
                    }
                    // tick runs under this instance's monitor, the same one held by requestState,
                    // playTune, playMusic and shutdown, so none of those can interleave with a
                    // tick.
                    synchronized (this) {
                        // A false tick leaves the inner loop. If this thread is still gameThread,
                        // the outer loop then starts over with the splashes and startGame.
                        if (tick()) {
                            // The flip happens on the first frame after nextBlinkTime, so blinkOn
                            // changes at most once per blinkPeriod milliseconds, and a slow frame
                            // only delays it.
                            if (nextBlinkTime < System.currentTimeMillis()) {
                                nextBlinkTime = System.currentTimeMillis()
                                        + blinkPeriod;
                                blinkOn = !blinkOn;
                            }
                        } else {
                            break mainLoop;
                        }
                    }
                    // Every frame waits for paint, which renders what tick has just changed.
                    canvas.awaitRepaint();
                    if (pendingState > -1) {
                        // This extra frame is drawn while active is still set by requestState, so
                        // it shows no state screen, only Loading once the menu has been seen.
                        canvas.awaitRepaint();
                        // Under the lock that requestState takes, so a request made meanwhile
                        // waits and is applied on the next frame.
                        synchronized (this) {
                            // Blank soft keys first, so the new state's first render installs its
                            // own.
                            setDefaultCommands();
                            // changeState runs before currentState changes, so any getCurrentState
                            // call inside it still returns the previous state.
                            changeState(pendingState);
                            currentState = pendingState;
                            // From the next frame on, renderScreen draws the new state's screen.
                            active = false;
                            pendingState = -1;
                        }
                    }
                }
            }
            // Reached only when the outer loop ends because gameThread no longer refers to this
            // thread.
            shutdown();
        } catch (InterruptedException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized on this instance, so a call from the key handler waits for a running tick to
     * finish before destroyApp runs.
     */
    protected final synchronized void shutdown() {
        destroyApp(false);
    }

    /**
     * Appends .png to a resource path. A missing image makes createImage throw, and the caller
     * decides what that means.
     */
    protected static final Image loadImage(String name) throws Exception {
        return Image.createImage(name + ".png");
    }

    /**
     * Stores the persisted fields as one record in the record store named f plus the slot number,
     * creating the store when it is absent; saveProgress uses slot 1.
     */
    protected static synchronized void saveSlot(int slot) throws Exception {
        RecordStore store = RecordStore.openRecordStore("f" + slot, true);
        try {
            // The records already there are deleted only once the new one is added, so a failed
            // save keeps the last one and its error reaches the caller, and a good save leaves
            // exactly one record per slot.
            RecordEnumeration old = store.enumerateRecords(null, null, false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // With a null input, persistState writes the state to out; loadSlot passes a null output
            // to read it back. Both directions must keep the same field order.
            persistState(null, out);
            // addRecord runs before the deletions, and the enumeration was built without
            // keepUpdated, so it lists only the records that existed before this save.
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            while (old.hasNextElement())
                store.deleteRecord(old.nextRecordId());
            out.close();
            bytes.close();
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Reads the first record of store f plus the slot number back into the persisted fields.
     */
    protected static synchronized void loadSlot(int slot) throws Exception {
        // Opened without create, so a missing store throws RecordStoreNotFoundException before the
        // try; startGame takes that as a first run.
        RecordStore store = RecordStore.openRecordStore("f" + slot, false);
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                byte[] data = records.nextRecord();
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                // persistState reads the fields in order, so a read that fails partway keeps the
                // fields already read, and the catch below swallows the error.
                persistState(in, null);
                in.close();
                bytes.close();
            }
        } catch (Exception e) {
        }
        // The store is closed after both a good load and a swallowed error.
        store.closeRecordStore();
    }

    protected static final void requestRepaint() {
        canvas.repaint();
    }

    /**
     * Loads count sprites named prefix0, prefix1 and so on into group 0.
     */
    protected static final void loadSprites(String prefix, int count) {
        loadImageGroup(prefix, count, 0, 0);
    }

    // Group 0 fills the sprite images, group 1 the tiles
    protected static final void loadImageGroup(String prefix, int count, int first,
            int group) {
        // Names run from prefix+first to prefix+(first+count-1) and land at array positions 0 to
        // count-1; for example ("/", 5, 300, 1) loads /300.png to /304.png into tiles[0] to
        // tiles[4].
        int index = -1;
        // Dropping the old group first lets its images be collected before the new ones are
        // decoded.
        unloadImageGroup(group);
        try {
            if (group == 0) {
                images = new Image[count];
                // The loop header does the loading and the index step; the body is empty.
                for (index = first; index < count + first; images[index - first] = loadImage(prefix
                        + index), index++)
                    ;
                spriteCount = count;
                return;
            }
            if (group == 1) {
                tiles = new Image[count];
                for (index = first; index < count + first; tiles[index - first] = loadImage(prefix
                        + index), index++)
                    ;
                tileCount = count;
                return;
            }
        } catch (Exception e) {
            // On any failure the count drops to 0, but the array keeps the images loaded so far;
            // the draw helpers check each entry for null before drawing.
            if (group == 0)
                spriteCount = 0;
            if (group == 1)
                tileCount = 0;
        }
    }

    /**
     * Nulls each entry and the array of the group, resets its count and asks for garbage
     * collection; any other group value only triggers the collection.
     */
    protected static final void unloadImageGroup(int group) {
        if (group == 0 && images != null) {
            for (int i = 0; i < spriteCount; i++)
                images[i] = null;
            images = null;
            spriteCount = 0;
        } else if (group == 1 && tiles != null) {
            for (int i = 0; i < tileCount; i++)
                tiles[i] = null;
            tiles = null;
            tileCount = 0;
        }
        System.gc();
    }

    /**
     * Returns 0 for a missing group array or entry; index must lie inside the array, and the same
     * holds for getImageHeight.
     */
    protected static final int getImageWidth(int index, int group) {
        if (group == 0) {
            if (images != null && images[index] != null)
                return images[index].getWidth();
        } else if (group == 1) {
            if (tiles != null && tiles[index] != null)
                return tiles[index].getWidth();
        }
        return 0;
    }

    protected static final int getImageHeight(int index, int group) {
        if (group == 0) {
            if (images != null && images[index] != null)
                return images[index].getHeight();
        } else if (group == 1) {
            if (tiles != null && tiles[index] != null)
                return tiles[index].getHeight();
        }
        return 0;
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner; a missing
     * image draws nothing.
     */
    protected static final void drawSprite(int index, int x, int y) {
        if (images != null && images[index] != null)
            graphics.drawImage(images[index], x, y, 20);
    }

    protected static final void drawTile(int index, int x, int y) {
        if (tiles != null && tiles[index] != null)
            graphics.drawImage(tiles[index], x, y, 20);
    }

    protected static final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    protected static final void fillRectangle(int x, int y, int width,
            int height) {
        graphics.fillRect(x, y, width, height);
    }

    protected static final void drawRectangle(int x, int y, int width,
            int height) {
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Draws 2 pixels above y with a top-left anchor, so text y values name a point just below the
     * glyph tops.
     */
    protected static final void drawText(String text, int x, int y) {
        graphics.drawString(text, x, y - 2, 20);
    }

    protected static final void setColor(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    /**
     * Tells whether the MMAPI Player type is present; playMusic only runs when this was true at
     * startup.
     */
    protected static final boolean hasMediaSupport() {
        try {
            // Where MMAPI is missing, Class.forName throws ClassNotFoundException, which the last
            // catch turns into false.
            Class.forName("javax.microedition.media.Player").newInstance();
            return true;
        } catch (InstantiationException e) {
            // Player is an interface, so the class exists
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Releases the player in MMAPI order, stop, deallocate, close, each in its own try, so a
     * failure in one still reaches the next and the field is always cleared. Static synchronized,
     * so it locks the class, not the instance.
     */
    protected static final synchronized void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (MediaException e) {
            } catch (Exception e) {
            }
            try {
                musicPlayer.deallocate();
            } catch (Exception e) {
            }
            try {
                // Short pause between deallocate and close.
                Thread.sleep(100L);
            } catch (Exception e) {
            }
            try {
                musicPlayer.close();
            } catch (Exception e) {
            }
            musicPlayer = null;
            System.gc();
        }
    }

    /**
     * Replaces any playing tune with the resource name plus .mid. loopCount -1 loops without end,
     * 1 plays once; each setup step is tried separately, so a failed optional step still lets
     * start run.
     */
    protected final synchronized void playMusic(String name, int loopCount) {
        if (initialized) {
            stopMusic();
            try {
                musicPlayer = Manager.createPlayer(getClass()
                        .getResourceAsStream(name + ".mid"), "audio/midi");
                try {
                    musicPlayer.setLoopCount(loopCount);
                } catch (Exception e) {
                }
                try {
                    musicPlayer.realize();
                } catch (Exception e) {
                }
                try {
                    // Volume 40 on the 0 to 100 scale of VolumeControl.
                    VolumeControl volume = (VolumeControl) musicPlayer
                            .getControl("VolumeControl");
                    if (volume != null)
                        volume.setLevel(40);
                } catch (Exception e) {
                }
                try {
                    musicPlayer.prefetch();
                } catch (Exception e) {
                }
                try {
                    musicPlayer.start();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                // Reached when createPlayer or opening the stream fails; stopMusic then finds no
                // player or releases a half-built one.
                stopMusic();
            }
        }
    }

    /**
     * nextInt can be negative, so the remainder lies between -(bound-1) and bound-1 and is folded
     * to its absolute value; for bound 5, a remainder of -3 becomes 3. A bound of 0 throws
     * ArithmeticException.
     */
    protected static synchronized int randomInt(int bound) {
        int value = random.nextInt() % bound;
        if (value < 0)
            value = -value;
        return value;
    }

    protected static synchronized void setReady(boolean ready) {
        active = ready;
    }

    protected static synchronized boolean isReady() {
        return active;
    }

    protected static synchronized boolean isBlinkOn() {
        return blinkOn;
    }

    protected static synchronized void setBlinkPeriod(int period) {
        blinkPeriod = period;
    }

    protected static synchronized int getCurrentState() {
        return currentState;
    }

    /**
     * Sets active first so rendering stops drawing state screens until run applies the change; a
     * second call before that replaces the pending state.
     */
    protected synchronized void requestState(int state) {
        active = true;
        pendingState = state;
    }

    /**
     * Subclass hook run once per frame under this instance's monitor; returning false ends the
     * inner run loop.
     */
    protected abstract boolean tick();

    // Draws one frame of a horizontal strip image, clipped to its cell
    protected static final void drawClippedTile(int x, int y, int width,
            int height, int frame, int index) {
        // Skips cells that lie wholly off screen. For width 47 and frame 2 the strip is drawn 94
        // pixels left of x, so its third cell falls inside the clip.
        if (x >= getScreenWidth() || y >= getScreenHeight()
                || x + width < 0 || y + height < 0)
            return;
        graphics.setClip(x, y, width, height);
        if (tiles != null && tiles[index] != null)
            graphics.drawImage(tiles[index], x - width * frame, y, 20);
        // Restores a full-screen clip for the next draw.
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    /**
     * Same as drawClippedTile, but reading the sprite group.
     */
    protected static final void drawClippedSprite(int x, int y, int width,
            int height, int frame, int index) {
        if (x >= getScreenWidth() || y >= getScreenHeight()
                || x + width < 0 || y + height < 0)
            return;
        graphics.setClip(x, y, width, height);
        if (images != null && images[index] != null)
            graphics.drawImage(images[index], x - width * frame, y, 20);
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    /**
     * Fills the screen with red and centres the splash; halving with >> 1 puts an odd-sized image
     * one pixel left or up.
     */
    protected static final void drawSplash() {
        if (splash != null) {
            setColor(246, 7, 10);
            fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
            graphics.drawImage(splash,
                    (getScreenWidth() >> 1) - (splash.getWidth() >> 1),
                    (getScreenHeight() >> 1) - (splash.getHeight() >> 1), 20);
        }
    }

    protected static final void drawGoalCounter() {
        // In the standard view the box sits at the left edge when district is 100 or 400, otherwise at x
        // 93; in the expert view it sits at the bottom left.
        int x = standardView ? district == 100 || district == 400 ? 0 : 93
                : 2;
        // In expert view the counter moves to y 114, inside the lower panel.
        int y = standardView ? 0 : 114;
        drawFrame(x, y, 34, 12);
        setColor(0, 0, 0);
        // A one-digit count starts at x+9 and a two-digit one at x+3, so both end just before the
        // slash at x+16.
        drawText(String.valueOf(clearedCount), clearedCount < 10 ? x + 9
                : x + 3, y + 2);
        drawText("/", x + 21 - 5, y + 2);
        drawText(String.valueOf(goalCount), x + 21, y + 2);
    }

    /**
     * y of marker frame 0, 1 or 2 along a piece facing direction. Frame 1 sits at position+1 in
     * every direction; for direction 2, frame 0 gives position+4 and frame 2 gives position-2, and
     * directions 0 and 1 keep y fixed.
     */
    protected static final int slotY(int direction, int position, int frame) {
        if (frame == 1 || direction == 0 || direction == 1)
            return position + 1;
        if (direction == 2)
            return position + 4 - 3 * frame;
        if (direction == 3)
            return position - 2 + 3 * frame;
        if (direction == 4)
            return position - 1 + 2 * frame;
        if (direction == 5)
            return position + 3 - 2 * frame;
        if (direction == 6)
            return position - 1 + 2 * frame;
        return position + 3 - 2 * frame;
    }

    protected static final int slotX(int direction, int position, int frame) {
        // Directions 2 and 3 only move in y in slotY, so here x stays at position + 1. For
        // direction 0, frame 0 gives position + 4 and frame 2 gives position - 2.
        if (frame == 1 || direction == 2 || direction == 3)
            return position + 1;
        // Diagonal directions spread by 2 instead of 3: direction 4 gives position+3 for frame 0
        // and position-1 for frame 2.
        if (direction == 0)
            return position + 4 - 3 * frame;
        if (direction == 1)
            return position - 2 + 3 * frame;
        if (direction == 4)
            return position + 3 - 2 * frame;
        if (direction == 5)
            return position - 1 + 2 * frame;
        if (direction == 6)
            return position - 1 + 2 * frame;
        return position + 3 - 2 * frame;
    }

	/**
	 * Menu animation step advanced by updateFrame and reset by any menu key; past 30 it drives the
	 * arrow frames.
	 */
	protected static int animTick;

	/**
	 * Screen position of the cursor, written by renderScreen and drawStatusBar and read by
	 * drawCursor and the snap methods as their starting point.
	 */
	protected static int cursorY;

	/**
	 * Passengers lost this level; the third loss ends the game and plays the game-over tune.
	 */
	protected static int lostCount;
	/**
	 * Help animation step from 0 to 30, advanced in the menus; drawStatusBar slides its demo piece
	 * by it.
	 */
	protected static int demoStep;
	/**
	 * Rows of cellTable and trainCars: baseCount + extraCount + thirdTrainCount, set in
	 * changeState.
	 */
	protected static int trainCount;

	/**
	 * Row selected on screen 906, 0 to 10; rows 8 to 10 are the three train counts.
	 */
	protected static int settingsRow;

	/**
	 * Train rows of the second lane kind; together with baseCount it gives thirdTrainStart.
	 */
	protected static int extraCount;

	/**
	 * Index into carCount of the selected place: below cellCount a station queue, otherwise a
	 * train row shifted up by cellCount.
	 */
	protected static int selectedIndex;
	/**
	 * Steps between timed spawns; 0 is shown as NO on the settings screen.
	 */
	protected static int cooldownReset;
	/**
	 * Steps a train waits at a stop; chooseTarget also counts it as the cost of each stop on the
	 * way.
	 */
	protected static int boardingTime;
	/**
	 * Cap on active passengers for the timed spawns in updateFrame; exit spawns allow two more.
	 */
	protected static int maxPassengers;
	/**
	 * Passengers placed when a level is built, and the count below which updateFrame spawns
	 * without waiting.
	 */
	protected static int initialPassengers;
	/**
	 * Slot inside the selected place: 0 to 3 in a queue, 0 to 2 on a train.
	 */
	protected static int selectedSlot;
	/**
	 * Number of places on the map: the first cellCount are stations, the rest exits.
	 */
	protected static int entityCount;
	/**
	 * Current level, 0 for practice up to 30.
	 */
	protected static int level = 0;

	/**
	 * Position of map tile 0, set per district by applyLevelSettings.
	 */
	protected static int mapX = 0;

	/**
	 * Highest level unlocked; it decides which districts can be chosen and which are shown as
	 * open.
	 */
	protected static int maxLevel = 0;
	/**
	 * Number of stations; queues, labels and resting trains are sized by it.
	 */
	protected static int cellCount = 1;
	/**
	 * Per station, the train row chooseTarget picked as arriving next; updateBoarding holds back
	 * any other train.
	 */
	protected static int[] nextTrain;
	/**
	 * Per station, the stop direction of the train in nextTrain, drawn as a small arrow.
	 */
	protected static int[] nextTrainDirection;
	/**
	 * Cars per place: entries 0 to cellCount-1 count station queues, the rest count train rows
	 * shifted by cellCount.
	 */
	protected static int[] carCount;
	/**
	 * Per place, an event code set during a step and played as tuneId at its end: 0 delivered, 1
	 * lost, 2 new passenger; -1 is none.
	 */
	protected static int[] markers;
	/**
	 * Level and district just finished, kept for the score dialog.
	 */
	protected static int[] completedLevel = {0, 0};
	/**
	 * Per station queue slot, spawn animation frame 0 to 5, or -1 when none.
	 */
	protected static int[][] carIcons;

	/**
	 * Per station, two rows by lane kind giving the direction code of each stop, shown by the
	 * next-train indicator.
	 */
	protected static int[][] stopDirections;
	/**
	 * Screen x, y of each place's 13-pixel sprite.
	 */
	protected static int[][] cellPositions;
	/**
	 * Per place, the normal x, y and then the raised x, y of its name label.
	 */
	protected static int[][] labelPositions;
	/**
	 * Per station, the train resting there: [0] train row or -1, [1] card x, [2] train panel x,
	 * [3] a third offset and [4] a step counter. updateBoarding starts the counter at 0 with [1]
	 * 112; nine steps of -16 bring [1] to -32 and three of +16 bring [2] to 48, so step 12 is the
	 * resting layout changeState writes as the default.
	 */
	protected static int[][] boardedSlots;
	/**
	 * Same layout as boardedSlots, for a second train that arrives while the first is still there;
	 * it replaces the first when that one leaves if it is the next train.
	 */
	protected static int[][] companionStates;
	/**
	 * [train row][slot 0 to 2][passenger, destination place, go flag, animation counter]; a
	 * passenger of -1 marks a free slot.
	 */
	protected static int[][][] trainCars;
	/**
	 * [station][slot 0 to 3], with the same four fields as trainCars.
	 */
	protected static int[][][] stationCars;
	/**
	 * Set when finishing a level opens a new district; the score dialog then flashes the unlock
	 * message.
	 */
	protected static boolean districtUnlocked;

	/**
	 * Set the first time a menu screen is drawn. Before that, key 9 toggles sound without any
	 * dispatch; afterwards, frames drawn while active show Loading.
	 */
	protected static boolean menuShown = false;
	/**
	 * Show train setting; when false, trains away from stations are not drawn on the board.
	 */
	protected static boolean hintsOn = true;

	/**
	 * Flips once per full blink cycle in updateFrame, giving a blink at half the rate of blinkOn.
	 */
	protected static boolean slowBlinkOn = true;
	/**
	 * Set by a loss and cleared by the next key; the board shows the loss text while it is set.
	 */
	protected static boolean lossShown = false;

	/**
	 * Set when a level is finished; the menu then shows the score page, and select goes on to the
	 * map.
	 */
	protected static boolean scoreDialog = false;
	/**
	 * Set when the selected train loses a car; spawning and selection marks stop until a key
	 * clears it.
	 */
	protected static boolean selectionLost = false;

	/**
	 * Draws one frame of the current state into the offscreen image. Each state branch runs only
	 * while isReady is false, and each sets its own soft keys, since the run loop resets them to
	 * blank before every change.
	 */
	protected static final void renderScreen() {
		drawSplash();
		if (isReady() && menuShown)
			drawColoredText("Loading", 82, 2, 0);
		else if (getCurrentState() == 100 && !isReady()) {
			// game board
			setColor(228, 211, 191);
			// Board background; everything below is drawn over it in layer order.
			fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
			// Index of the entity under the selected item at the current selectedSlot step. Indices
			// below cellCount come from stationCars and the rest from trainCars shifted by
			// cellCount, so selectedIndex must stay below cellCount plus the trainCars length.
			int sel = (selectedIndex < cellCount) ? stationCars[selectedIndex][selectedSlot][1] : trainCars[selectedIndex - cellCount][selectedSlot][1];
			for (int idx = 0; idx < entityCount; idx++) {
				// The highlighted variant is drawn only while the goal is unmet and the selection is not
				// lost, and either the blink phase is on or onHold is set. Otherwise the
				// normal tile is drawn in the else branch.
				if ((clearedCount < goalCount) && !selectionLost && idx == sel && ((isBlinkOn() && slowBlinkOn) || onHold)) {
					// Place labels come from tiles 1 and 2 when raised, or 3 and 4 when normal,
					// each a strip of four 47 by 8 cells, so place 5 uses frame 1 of the second
					// tile.
					drawClippedTile(labelPositions[idx][2], labelPositions[idx][3], 47, 8, (idx < 4) ? idx : idx - 4, (idx < 4) ? 1 : 2);
					// Only in district F (600), entity 6 gets an extra overlay tile
					// offset by (1, 7).
					if ((district == 600) && (idx == 6))
						drawClippedTile(labelPositions[idx][2] + 1, labelPositions[idx][3] + 7, 47, 8, 4, 2);
				} else {
					drawClippedTile(labelPositions[idx][0], labelPositions[idx][1], 47, 8, (idx < 4) ? idx : idx - 4, ((clearedCount < goalCount) && !selectionLost && idx == sel) ? (idx < 4) ? 1 : 2 : (idx < 4) ? 3 : 4);
					if ((district == 600) && (idx == 6))
						drawClippedTile(labelPositions[idx][0] + 1, labelPositions[idx][1] + 7, 47, 8, 4, ((clearedCount < goalCount) && !selectionLost && idx == sel) ? 2 : 4);
				}
			}
			// Map tile 0 at the district's offset, drawn over the labels.
			drawTile(0, mapX, mapY);
			drawGoalCounter();
			// Draws each train that is not resting at a station at its own coordinates and, when
			// it is the selection, works out the cursor from its direction and the selected slot.
			for (int idx = 0; idx < trainCount; idx++) {
				int sub;
				// Empty body: sub ends at the first station where this train rests with step 12,
				// or at cellCount when there is none.
				for (sub = 0; sub < cellCount && (boardedSlots[sub][0] != idx || boardedSlots[sub][4] != 12); sub++);
				if (sub == cellCount) {
					if (hintsOn)
						drawPiece(idx, cellTable[idx][0], cellTable[idx][1], false);
					if (selectedIndex == idx + cellCount) {
						cursorX = slotX(cellTable[idx][2], cellTable[idx][0], selectedSlot);
						cursorY = slotY(cellTable[idx][2], cellTable[idx][1], selectedSlot);
					}
				}
			}
			// A train resting at a station gets its cursor in the station loop further down, so
			// only a moving selected train is given one here.
			if (selectedIndex >= cellCount) {
				int idx;
				for (idx = 0; idx < cellCount && (boardedSlots[idx][0] != selectedIndex - cellCount || boardedSlots[idx][4] != 12); idx++);
				if (idx == cellCount)
					drawCursor();
			}
			// Place sprites, 13 pixels each, from sprite 3: frame 0 for stations, the exit
			// direction for exits.
			for (int idx = 0; idx < entityCount; idx++)
				drawClippedSprite(cellPositions[idx][0], cellPositions[idx][1], 13, 13, (idx < cellCount) ? 0 : exitDirections[idx - cellCount], 3);
			// Queued cars sit 3 pixels apart leftwards; a car still in its spawn animation draws
			// sprite 13 instead of its go marker.
			for (int idx = 0; idx < cellCount; idx++) {
				for (int sub = 0; sub < carCount[idx]; sub++) {
					if (carIcons[idx][sub] > -1)
						drawClippedSprite(cellPositions[idx][0] - 4 - 3 * sub, cellPositions[idx][1] - 4, 12, 12, carIcons[idx][sub], 13);
					else
						drawHighlight(cellPositions[idx][0] + 1 - 3 * sub, cellPositions[idx][1] + 1, stationCars[idx][sub][2]);
				}
				// A train resting here is drawn beside the station: a lane badge, a direction
				// arrow placed by code, and the piece 14 pixels to the right.
				if (boardedSlots[idx][0] > -1 && boardedSlots[idx][4] == 12) {
					// Picks the sprite column for the piece's range: below baseCount gives 0,
					// below thirdTrainStart gives 1, otherwise 2.
					int sub = (boardedSlots[idx][0] < baseCount) ? 0 : (boardedSlots[idx][0] < thirdTrainStart) ? 1 : 2;
					// Each cell owns two rows in stopPositions and stopDirections, at (idx << 1) and (idx
					// << 1) + 1. The row is chosen by whichever slot value matches the piece's
					// cellTable[...][4] entry.
					int code = stopDirections[((stopPositions[(idx << 1)][sub] == cellTable[boardedSlots[idx][0]][4])) ? (idx << 1) : ((idx << 1) + 1)][sub];
					drawClippedSprite(cellPositions[idx][0] + 3, cellPositions[idx][1] + 3, 7, 7, sub, 4);
					// code 0 puts the arrow 10 pixels right, 1 puts it 5 left, 2 puts it 10 down
					// and any other value 5 up.
					drawClippedSprite(cellPositions[idx][0] + (code == 0 ? 10 : code == 1 ? -5 : code == 2 ? 3 : 3), cellPositions[idx][1] + (code == 0 ? 3 : code == 1 ? 3 : code == 2 ? 10 : -5), 8, 8, code, 5);
					drawPiece(boardedSlots[idx][0], cellPositions[idx][0] + 14, cellPositions[idx][1], true);
					// A selected resting train takes its cursor from the piece as drawn with
					// direction 0, so marker slots run from right to left.
					if (selectedIndex == boardedSlots[idx][0] + cellCount) {
						cursorX = slotX(0, cellPositions[idx][0] + 14, selectedSlot);
						cursorY = slotY(0, cellPositions[idx][1], selectedSlot);
						drawCursor();
					}
				}
			}
			// The selected entity is marked only while clearedCount is below goalCount and the selection is
			// not lost.
			if ((clearedCount < goalCount) && !selectionLost) {
				// The exitDirections index is sel - cellCount, so the direction frame applies only to
				// entities at or above cellCount.
				if (sel >= cellCount)
					drawClippedSprite(cellPositions[sel][0], cellPositions[sel][1], 13, 13, 5 + exitDirections[sel - cellCount], 3);
				// While the blink or onHold condition holds, a directional entity is nudged 8
				// pixels along its direction: 1 gives +x, 2 gives -x, 3 gives +y, 4 gives -y. The
				// frame base is 10 in that case, otherwise 5, plus the direction.
				drawClippedSprite(cellPositions[sel][0] + (((isBlinkOn() && slowBlinkOn) || onHold) && sel >= cellCount ? exitDirections[sel - cellCount] == 1 ? 8 : exitDirections[sel - cellCount] == 2 ? -8 : 0 : 0), cellPositions[sel][1] + (((isBlinkOn() && slowBlinkOn) || onHold) && sel >= cellCount ? exitDirections[sel - cellCount] == 3 ? 8 : exitDirections[sel - cellCount] == 4 ? -8 : 0 : 0), 13, 13, (((isBlinkOn() && slowBlinkOn) || sel >= cellCount || onHold) ? 10 : 5) + ((sel < cellCount) ? 0 : exitDirections[sel - cellCount]), 3);
			}
			// A selected station puts the cursor on its queue slot.
			if (selectedIndex < cellCount) {
				// Moves the cursor 3 pixels left for each selectedSlot step, matching the 3-pixel
				// car spacing used above.
				cursorX = cellPositions[selectedIndex][0] + 1 - 3 * selectedSlot;
				cursorY = cellPositions[selectedIndex][1] + 1;
				drawCursor();
			}
			// Event markers from the last step ring the place with a 19-pixel frame of sprite 6.
			for (int idx = 0; idx < entityCount; idx++) {
				if (markers[idx] > -1)
					drawClippedSprite(cellPositions[idx][0] - 3, cellPositions[idx][1] - 3, 19, 19, markers[idx], 6);
			}
			setColor(0, 0, 0);
			// The panel starts below a black line at y 91.
			drawLine(0, 91, 127, 91);
			setColor(108, 114, 141);
			fillRectangle(0, 92, getScreenWidth(), getScreenHeight());
			if (standardView) {
				// Selected train: a scrolling backdrop, then the station card and train panel at
				// the offsets of whichever station slot holds this train.
				if (selectedIndex >= cellCount) {
					int idx = selectedIndex - cellCount;
					drawSprite(10, panelScroll, 92);
					// Draws the same sprite again 208 pixels to the right of panelScroll, so a
					// scrolled strip keeps covering the panel.
					drawSprite(10, panelScroll + 208, 92);
					int sub;
					// The loop stops at the first station whose boarded or companion slot holds
					// this train, and runs to cellCount when none does.
					for (sub = 0; sub < cellCount && (boardedSlots[sub][0] != idx && companionStates[sub][0] != idx); sub++);
					if (sub < cellCount) {
						drawCard(sub, (boardedSlots[sub][0] == idx) ? boardedSlots[sub][1] : companionStates[sub][1]);
						drawSideSlots(idx, (boardedSlots[sub][0] == idx) ? boardedSlots[sub][2] : companionStates[sub][2]);
					} else
						drawSideSlots(idx, 0);
					// Go marker of the selected car over the panel, at x 58, 40 or 22 for slots 0,
					// 1 and 2, plus the panel offset.
					if ((clearedCount < goalCount) && !selectionLost)
						drawClippedSprite(((sub < cellCount) ? ((boardedSlots[sub][0] == idx) ? boardedSlots[sub][2] : companionStates[sub][2]) : 0) + ((selectedSlot == 0) ? 58 : (selectedSlot == 1) ? 40 : 22), 85, 10, 10, trainCars[selectedIndex - cellCount][selectedSlot][2], 2);
				} else {
					// Selected station: its card at -32, then the panels of the trains resting or
					// queued there.
					drawCard(selectedIndex, -32);
					if (boardedSlots[selectedIndex][0] > -1)
						drawSideSlots(boardedSlots[selectedIndex][0], boardedSlots[selectedIndex][3]);
					if (companionStates[selectedIndex][0] > -1)
						drawSideSlots(companionStates[selectedIndex][0], companionStates[selectedIndex][3]);
					// Marker of the selected queue slot at x 48, 33, 18 or 3.
					if ((clearedCount < goalCount) && !selectionLost)
						drawClippedSprite((selectedSlot == 0) ? 48 : (selectedSlot == 1) ? 33 : (selectedSlot == 2) ? 18 : 3, 85, 10, 10, stationCars[selectedIndex][selectedSlot][2], 2);
				}
			} else {
				// Expert view shows counts as text instead of cards.
				drawGoalCounter();
				// The count starts at x 6 with one digit and at 0 with two.
				drawColoredText(String.valueOf(activeSpawns) + " Passenger" + ((activeSpawns > 1) ? "s" : " "), (activeSpawns < 10) ? 6 : 0, 95, 0);
				drawColoredText("on map", 85, 95, 0);
				drawColoredText(String.valueOf(lostCount) + " Lost", 91, 115, 2);
				if (selectedIndex < cellCount) {
					// For a station, its next-train badge and direction; for a train, the piece
					// itself.
					drawSprite(12, 50, 114);
					drawClippedSprite(66, 115, 5, 3, (nextTrain[selectedIndex] < baseCount) ? 0 : (nextTrain[selectedIndex] < thirdTrainStart) ? 1 : 2, 8);
					drawClippedSprite(72, 115, 3, 3, nextTrainDirection[selectedIndex], 14);
				} else
					drawPiece(selectedIndex - cellCount, 62, 114, false);
			}
			// Loss overlay until a key clears lossShown; the third loss adds GAME OVER.
			if (lossShown) {
				drawFrame(0, 93, getScreenWidth() - 1, 15);
				drawColoredText("You lost " + String.valueOf(lostCount) + " passenger" + (lostCount > 1 ? "s" : " "), (lostCount == 1) ? 5 : 1, 96, 0);
				if (lostCount > 2) {
					drawFrame(29, 46, 71, 15);
					drawColoredText("GAME OVER", 33, 50, 0);
				}
			} else if (onHold) {
				// Start prompt while the level is on hold, naming the level or Practice for level
				// 0.
				drawFrame(0, 93, getScreenWidth() - 1, 15);
				drawColoredText("Press any key to start", 2, 96, 0);
				drawFrame(39, 110, 49, 15);
				// Label x: 41 for Practice, 45 for one-digit and 42 for two-digit levels.
				drawColoredText(level == 0 ? "Practice" : "Level " + String.valueOf(level), (level == 0) ? 41 : (level < 10) ? 45 : 42, 114, 0);
			}
			// Pause soft key on every board frame.
			setSoftKey(softkeyPause);
			setColor(108, 114, 141);
			// Covers anything right of x 128 with the panel colour on wider screens.
			fillRectangle(128, 0, getScreenWidth(), getScreenHeight());
		} else if (getCurrentState() == 900 && !isReady()) {
			// menu screens
			menuShown = true;
			// Menu backdrop.
			setColor(44, 95, 189);
			fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
			setColor(96, 151, 239);
			// Stripes every 4 pixels on the main menu, a solid band on sub-pages and the score
			// dialog, and none on help page 9.
			for (int x = 16; menuIndex != 9 && x < getScreenWidth() - 16 - 1; x += (scoreDialog || menuIndex > 4) ? 1 : 4)
				fillRectangle(x, 16, 2, 96);
			// Pages 7 and 10 get a solid band from x 13 and 12.
			if (menuIndex == 7)
				fillRectangle(13, 16, getScreenWidth() - 26 - 1, 96);
			else if (menuIndex == 10)
				fillRectangle(12, 16, getScreenWidth() - 24 - 1, 96);
			if (scoreDialog) {
				// Score dialog after a finished level; the unlock message flashes when
				// districtUnlocked is set.
				drawColoredText("Score", 48, 4, 3);
				drawColoredText("Level : " + String.valueOf(completedLevel[0]), 17, 20, 2);
				// District letters map from district in steps of 100, from 100 = A to 500 = E.
				// Any other value shows F.
				drawColoredText("District : " + (completedLevel[1] == 100 ? "A" : completedLevel[1] == 200 ? "B" : completedLevel[1] == 300 ? "C" : completedLevel[1] == 400 ? "D" : completedLevel[1] == 500 ? "E" : "F"), 17, 34, 2);
				drawColoredText("Passengers : " + String.valueOf(clearedCount), 17, 59, 2);
				if (lostCount > 0)
					drawColoredText(String.valueOf(lostCount) + " lost", 49, 70, 2);
				if (districtUnlocked && isBlinkOn()) {
					if (level == 30)
						drawColoredText("Congratulations", 20, 90, 0);
					else {
						// The new level names the district: levels 1, 7, 13 and 19 give B, C, D
						// and E and any other gives F, matching where updateFrame unlocks them.
						drawColoredText("District " + (level == 1 ? "B" : level == 7 ? "C" : level == 13 ? "D" : level == 19 ? "E" : "F"), 17, 86, 0);
						drawColoredText("unlocked", 17, 97, 0);
					}
				}
				setSoftKey(softkeyNext);
				setSoftKey(softkeyBack);
			} else if (menuIndex < 5) {
				// Main menu: two figures switch frames once animTick passes 30, random blinks show
				// before that, and rising arrows from 31 on.
				drawClippedSprite(81, 84, 13, 28, (animTick > 30) ? 9 : 8, 0);
				drawClippedSprite(96, 84, 13, 28, (animTick > 30) ? 1 : 0, 15);
				// randomInt(16) < 1 gives about a 1 in 16 chance per frame.
				if (animTick < 30 && randomInt(16) < 1)
					drawClippedSprite(88, 88, 2, 2, 4, 1);
				if (animTick < 30 && randomInt(16) < 1)
					drawClippedSprite(103, 88, 2, 2, 5, 1);
				if (animTick > 30) {
					drawArrow(84, 78, animTick - 30);
					drawArrow(100, 79, animTick - 30);
				}
				// Reset appears only while a level is on hold; a selected entry hides in the off
				// blink phase.
				if (onHold && (menuIndex != -1 || isBlinkOn()))
					drawColoredText("Reset", 32, 4, (menuIndex == -1 && isBlinkOn()) ? 3 : 2);
				// Play becomes Resume when a level is on hold.
				if (menuIndex != 0 || isBlinkOn())
					drawColoredText(onHold ? "Resume" : "Play", 32, 25, (menuIndex == 0 && isBlinkOn()) ? 3 : 2);
				if (menuIndex != 1 || isBlinkOn())
					drawColoredText("Options", 32, 41, (menuIndex == 1 && isBlinkOn()) ? 3 : 2);
				if (menuIndex != 2 || isBlinkOn())
					drawColoredText("Score", 32, 57, (menuIndex == 2 && isBlinkOn()) ? 3 : 2);
				if (menuIndex != 3 || isBlinkOn())
					drawColoredText("Help", 32, 73, (menuIndex == 3 && isBlinkOn()) ? 3 : 2);
				if (menuIndex != 4 || isBlinkOn())
					drawColoredText("Quit", 32, 89, (menuIndex == 4 && isBlinkOn()) ? 3 : 2);
				setSoftKey(softkeySelect);
				setSoftKey(softkeyQuit);
			} else if (menuIndex == 5 || menuIndex == 6) {
				// Options: key 9 toggles sound and key 4 the expert view, the same keys
				// handleInput uses during play.
				drawColoredText("Options", 42, 4, 3);
				if (menuIndex != 5 || isBlinkOn()) {
					drawClippedTile(47, 31, 10, 10, menuIndex == 5 && isBlinkOn() ? 8 : 6, 0);
					drawColoredText("Key     : Sound", 24, 31, (menuIndex == 5 && isBlinkOn()) ? 3 : 2);
				}
				// Colour 3 marks the active choice.
				drawColoredText("On ", 65, 42, soundOn ? 3 : 2);
				drawColoredText("Off", 87, 42, !soundOn ? 3 : 2);
				if (menuIndex != 6 || isBlinkOn()) {
					drawClippedTile(47, 64, 10, 10, menuIndex == 6 && isBlinkOn() ? 7 : 4, 0);
					drawColoredText("Key     : Expert", 24, 64, (menuIndex == 6 && isBlinkOn()) ? 3 : 2);
					drawColoredText("View", 65, 75, (menuIndex == 6 && isBlinkOn()) ? 3 : 2);
				}
				// The "Expert View" setting is on when standardView is false, so these labels read
				// inverted against the field name.
				drawColoredText("On", 65, 86, !standardView ? 3 : 2);
				drawColoredText("Off", 87, 86, standardView ? 3 : 2);
				setSoftKey(softkeyToggle);
				setSoftKey(softkeyBack);
			} else if (menuIndex == 7) {
				// Score page: districts opened and the next unlock goal, both from maxLevel.
				drawColoredText("Score", 48, 4, 3);
				drawColoredText("Level reached : ", 14, 20, 2);
				drawColoredText(String.valueOf(maxLevel), 17, 31, 2);
				drawColoredText("Districts opened :", 14, 53, 2);
				drawColoredText("A", 25, 64, 2);
				// Thresholds 0, 6, 12, 18 and 24 match the district checks in handleInput.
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
				setSoftKey(softkeyNext);
				setSoftKey(softkeyBack);
			} else if (menuIndex == 9) {
				// Help pages 9 to 15, in the order menuIndex steps through them.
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
				setSoftKey(softkeyNext);
				setSoftKey(softkeyBack);
			} else if (menuIndex == 10) {
				drawColoredText("Help", 52, 4, 3);
				drawColoredText("The Goal of this", 14, 20, 2);
				drawColoredText("game is to get the", 14, 31, 2);
				drawColoredText("passengers to", 14, 42, 2);
				drawColoredText("their destination", 14, 53, 2);
				drawColoredText("by using the", 14, 64, 2);
				drawColoredText("subway trains.", 14, 75, 2);
				// Animated demo of a piece approaching a place.
				drawStatusBar();
				drawClippedSprite(92, 93, 13, 13, 0, 3);
				drawClippedSprite(92, 93, 13, 13, (isBlinkOn() && slowBlinkOn) ? 10 : 5, 3);
				// demoStep 30 is the last demo frame, when the marker ring shows.
				if (demoStep == 30)
					drawClippedSprite(89, 90, 19, 19, 0, 6);
				setSoftKey(softkeyNext);
				setSoftKey(softkeyBack);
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
				setSoftKey(softkeyNext);
				setSoftKey(softkeyBack);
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
				setSoftKey(softkeyNext);
				setSoftKey(softkeyBack);
			} else if (menuIndex == 13) {
				drawColoredText("Help", 52, 4, 3);
				drawColoredText("You can navigate", 18, 20, 2);
				drawColoredText("between the", 18, 31, 2);
				drawColoredText("passengers", 18, 42, 2);
				drawColoredText("by using       .", 18, 53, 2);
				drawClippedTile(68, 51, 16, 16, isBlinkOn() ? 1 : 2, 1);
				setSoftKey(softkeyNext);
				setSoftKey(softkeyBack);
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
				setSoftKey(softkeyNext);
				setSoftKey(softkeyBack);
			} else {
				// The remaining case is the last help page, 15.
				drawColoredText("Help", 52, 4, 3);
				drawColoredText("Be careful,", 18, 20, 2);
				drawColoredText("you can lose a", 18, 31, 2);
				drawColoredText("passenger if", 18, 42, 2);
				drawColoredText("you let him / her", 18, 53, 2);
				drawColoredText("exit the track.", 18, 64, 2);
				drawStatusBar();
				drawClippedSprite(92, 93, 13, 13, 2, 3);
				if (demoStep == 30)
					drawClippedSprite(89, 90, 19, 19, 1, 6);
				setSoftKey(softkeyNext);
				setSoftKey(softkeyBack);
			}
		} else if (getCurrentState() == 905 && !isReady()) {
			// district selection map
			scoreDialog = false;
			// District map: fixed line art, the six district thumbnails, locks over the ones
			// maxLevel has not opened, and a marker for the current district and level.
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
			// Frame 6 of tile 5 covers a locked thumbnail; the thresholds match the score page.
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
			// Map position of the current district's thumbnail. Any district other than 100 to
			// 500 falls to F's position.
			if (district == 100) {
				cx = 21;
				cy = 37;
			} else if (district == 200) {
				cx = 78;
				cy = 97;
			} else if (district == 300) {
				cx = 43;
				cy = 94;
			} else if (district == 400) {
				cx = 75;
				cy = 34;
			} else if (district == 500) {
				cx = 58;
				cy = 62;
			} else {
				cx = 22;
				cy = 65;
			}
			setColor(0, 0, 0);
			drawRectangle(cx - 1, cy - 1, 33, 25);
			// The current thumbnail flashes with frame district/100 - 1 of tile 0, so district 300
			// uses frame 2.
			if (isBlinkOn())
				drawClippedTile(cx, cy, 32, 24, (district / 100) - 1, 0);
			drawFrame(cx, cy - 12, 31, 9);
			drawTile(1, cx + 3, cy - 10);
			drawTile(2, cx - 7, cy - 7);
			// Level gauge beside the thumbnail: an arrow at height level above its bottom edge and
			// one bar per level, fading from (255,174,0) at level 1 to (255,0,0) at level 30.
			drawLine(cx - 9, cy + 24 - level, cx - 11, cy + 24 - level - 2);
			drawLine(cx - 9, cy + 24 - level, cx - 11, cy + 24 - level + 2);
			setColor(255, 180, 0);
			for (int sub = 1; sub < level + 1; sub++) {
				setColor(255, 180 - 6 * sub, 0);
				drawLine(cx - 6, cy + 24 - sub, cx - 4, cy + 24 - sub);
			}
			drawLine(cx - 10, cy + 24 - level, cx - 10, cy + 24 - level);
			drawLine(cx - 11, cy + 24 - level - 1, cx - 11, cy + 24 - level + 1);
			setSoftKey(softkeyStart);
			setSoftKey(softkeyBack);
		} else if (getCurrentState() == 906 && !isReady()) {
			// level parameters screen
			setColor(96, 151, 239);
			fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
			// Settings screen: each row turns colour 3 when selected, and numbers are
			// right-aligned at x 98, 95 or 92 for 1, 2 or 3 digits.
			drawColoredText("Level :", 2, 4, settingsRow == 0 ? 3 : 2);
			drawColoredText(String.valueOf(level), level < 10 ? 98 : 95, 4, settingsRow == 0 ? 3 : 2);
			drawColoredText("District :", 2, 16, settingsRow == 1 ? 3 : 2);
			drawColoredText(district == 100 ? "A" : district == 200 ? "B" : district == 300 ? "C" : district == 400 ? "D" : district == 500 ? "E" : "F", 98, 16, settingsRow == 1 ? 3 : 2);
			drawColoredText("Passengers :", 2, 28, settingsRow == 2 ? 3 : 2);
			drawColoredText(String.valueOf(goalCount), goalCount < 10 ? 98 : 95, 28, settingsRow == 2 ? 3 : 2);
			drawColoredText("Max on map :", 2, 40, settingsRow == 3 ? 3 : 2);
			drawColoredText(String.valueOf(maxPassengers), maxPassengers < 10 ? 98 : 95, 40, settingsRow == 3 ? 3 : 2);
			drawColoredText("Initial on map :", 2, 52, settingsRow == 4 ? 3 : 2);
			drawColoredText(String.valueOf(initialPassengers), initialPassengers < 10 ? 98 : 95, 52, settingsRow == 4 ? 3 : 2);
			drawColoredText("Rate renewal :", 2, 64, settingsRow == 5 ? 3 : 2);
			drawColoredText(cooldownReset == 0 ? "NO" : String.valueOf(cooldownReset), cooldownReset < 100 ? cooldownReset < 10 ? 98 : 95 : 92, 64, settingsRow == 5 ? 3 : 2);
			drawColoredText("Boarding time :", 2, 76, settingsRow == 6 ? 3 : 2);
			drawColoredText(String.valueOf(boardingTime), boardingTime < 10 ? 98 : 95, 76, settingsRow == 6 ? 3 : 2);
			drawColoredText("Show train :", 2, 88, settingsRow == 7 ? 3 : 2);
			drawColoredText(hintsOn ? "YES" : "NO", 94, 88, settingsRow == 7 ? 3 : 2);
			drawColoredText("Number of trains :", 2, 100, settingsRow > 7 ? 3 : 2);
			// Train counts use their own colours 4, 5 and 6, except when that count is selected
			// (colour 3). Once settingsRow passes 10, all three drop to the plain colour 2.
			drawColoredText(String.valueOf(baseCount), 68, 112, settingsRow == 8 ? 3 : settingsRow > 10 ? 2 : 4);
			drawColoredText(String.valueOf(extraCount), 88, 112, settingsRow == 9 ? 3 : settingsRow > 10 ? 2 : 5);
			drawColoredText(String.valueOf(thirdTrainCount), 108, 112, settingsRow == 10 ? 3 : settingsRow > 10 ? 2 : 6);
			if (isBlinkOn() && settingsRow < 8) {
				// arrows around the selected value
				setColor(255, 255, 255);
				// Arrows at x 88 to 90 and 115 to 117 beside row settingsRow, spanning y 12*row+6
				// to 12*row+10.
				drawLine(115, 12 * settingsRow + 6, 115, 12 * settingsRow + 10);
				drawLine(116, 12 * settingsRow + 7, 116, 12 * settingsRow + 9);
				drawLine(117, 12 * settingsRow + 8, 117, 12 * settingsRow + 8);
				drawLine(90, 12 * settingsRow + 6, 90, 12 * settingsRow + 10);
				drawLine(89, 12 * settingsRow + 7, 89, 12 * settingsRow + 9);
				drawLine(88, 12 * settingsRow + 8, 88, 12 * settingsRow + 8);
			}
			setSoftKey(softkeyStart);
			setSoftKey(softkeyBack);
		} else
			setReady(true);
	}

   /**
    * Progress through the key sequence on the map: 1 after 5, 2 after 6, 3 after 7.
    */
   protected static int cheatStep = 0;

   /**
    * Tune for playTune: 0 arrived, 1 lost, 2 new, 3 rejected, 4 over, 5 score, 6 menu; -1 plays
    * none.
    */
   protected static int tuneId = -1;

   /**
    * Set when no save exists; the first Play then shows help and goes to the map after the last
    * page.
    */
   protected static boolean helpFirst = false;

   /**
    * Train rows of the third lane kind, after thirdTrainStart.
    */
   protected static int thirdTrainCount;

   /**
    * Set when a train count is edited on screen 906; changeState then derives every train's start
    * from lookupValue instead of the fixed layout. applyLevelSettings clears it.
    */
   protected static boolean trainCountsChanged = false;

   /**
    * Loads progress and sprites, then asks for the menu; run calls it once per pass of its outer
    * loop.
    */
   protected final void startGame() {
      try {
         loadSlot(1);
      } catch (Exception e) {
         helpFirst = true;
      }

      // Checked once; playMusic does nothing when MMAPI is missing.
      initialized = hasMediaSupport();
      // Drops the second splash before loading the sprites.
      splash = null;
      System.gc();
      // Sprites /0.png to /15.png.
      loadImageGroup("/", 16, 0, 0);

      try {
         // Keeps the splash up for two more seconds.
         Thread.sleep(2000L);
      } catch (Exception e) {
      }

      // Sets the counts and level values for the saved district and level before anything reads
      // them.
      applyLevelSettings();
      requestState(900);
   }

   /**
    * Stopping music while in game state 100 also sets onHold, so the next key in that state only
    * clears the flag.
    */
   protected static final void suspendPlay() {
      // Called from hideNotify.
      stopMusic();
      if (getCurrentState() == 100) {
         onHold = true;
      }

   }

   protected final void replayTune() {
      // Called when the canvas is shown again, so a looping state tune restarts.
      playTune(getCurrentState());
   }

   /**
    * Saves slot 1, ignoring failures.
    */
   protected static final synchronized void saveProgress() {
      try {
         saveSlot(1);
      } catch (Exception e) {
      }
   }

   // Dispatches a key event according to the current state (100 game, 900 menu, 905 level select, 906 debug settings).
   protected final void handleInput(int eventType, int keyCode) {
      // Indices below cellCount refer to the first-kind rows of carCount and stationCars; indices
      // at or above cellCount refer to cellTable and trainCars rows shifted down by cellCount.
      if (eventType != inputKeyPressed || menuShown || keyCode != keyNum9) {
         // Only presses count, and only while no state change is pending; a press of key 9 before
         // any menu has been drawn goes to the final else instead, which toggles sound.
         if (eventType == inputKeyPressed && !isReady()) {
            int slot;
            if (getCurrentState() == 100) {
               // Key 9 toggles sound; playTune stops the music and starts a tune only if sound is
               // on and tuneId is set.
               if (keyCode == keyNum9) {
                  soundOn = !soundOn;
                  playTune(100);
               } else if (keyCode == keyNum4) {
                  // Key 4 swaps the panel view.
                  standardView = !standardView;
               } else if (onHold) {
                  if (lostCount < 3) {
                     lossShown = false;
                     if (selectionLost) {
                        selectionLost = false;
                        // With cars left, the cursor snaps to the nearest car; otherwise a new
                        // passenger is spawned and selected.
                        if (activeSpawns > 0) {
                           snapToNearestRight(true);
                        } else {
                           selectedSlot = 0;
                           selectedIndex = spawnPassenger();
                        }
                     }
                  }
                  onHold = false;
               } else if (keyCode != keySoftLeft && keyCode != keySoftRight) {
                  // Right moves only while more than one spawn is active and the goal is not
                  // reached; cellTable column 2 decides whether the move steps within a row
                  // (selectedSlot) or jumps to another cell.
                  if (keyCode == keyRight && activeSpawns > 1 && clearedCount < goalCount) {
                     // From a first-kind index, boardedSlots[index][0] names the train at that
                     // cell, whose cars are counted and selected at train + cellCount; the cursor
                     // jumps there only when that train has cars, starting at position 0.
                     if (selectedSlot == 0 && selectedIndex < cellCount && boardedSlots[selectedIndex][0] > -1 && carCount[boardedSlots[selectedIndex][0] + cellCount] > 0) {
                        selectedSlot = 0;
                        selectedIndex = boardedSlots[selectedIndex][0] + cellCount;
                     } else if (selectedSlot > 0 && (selectedIndex < cellCount || cellTable[selectedIndex - cellCount][2] == 0 || cellTable[selectedIndex - cellCount][2] == 4 || cellTable[selectedIndex - cellCount][2] == 7)) {
                        --selectedSlot;
                     } else if (selectedIndex >= cellCount && selectedSlot + 1 < carCount[selectedIndex] && (cellTable[selectedIndex - cellCount][2] == 1 || cellTable[selectedIndex - cellCount][2] == 5 || cellTable[selectedIndex - cellCount][2] == 6)) {
                        ++selectedSlot;
                     } else {
                        // Past the end of the row, the cursor jumps to the nearest car on the
                        // right, with the downward search on screen as fallback.
                        snapToNearestRight(true);
                     }
                  } else if (keyCode == keyLeft && activeSpawns > 1 && clearedCount < goalCount) {
                     // For a train, slot ends at the station whose boarded slot holds it, at any
                     // step counter.
                     if (selectedIndex >= cellCount) {
                        // The loop leaves slot equal to cellCount when no boarded slot links to
                        // the selected cell, and the checks below rely on that value.
                        for (slot = 0; slot < cellCount && boardedSlots[slot][0] != selectedIndex - cellCount; ++slot) {
                        }
                     } else {
                        slot = cellCount;
                     }

                     // Leaving the last car of such a train to the left moves to that station's
                     // queue, when it has cars.
                     if (slot < cellCount && selectedSlot + 1 >= carCount[selectedIndex] && carCount[slot] > 0) {
                        selectedSlot = 0;
                        selectedIndex = slot;
                     } else if (selectedSlot > 0 && selectedIndex >= cellCount && (cellTable[selectedIndex - cellCount][2] == 1 || cellTable[selectedIndex - cellCount][2] == 5 || cellTable[selectedIndex - cellCount][2] == 6)) {
                        --selectedSlot;
                     } else if (selectedSlot + 1 < carCount[selectedIndex] && (selectedIndex < cellCount || slot == cellCount && (cellTable[selectedIndex - cellCount][2] == 0 || cellTable[selectedIndex - cellCount][2] == 4 || cellTable[selectedIndex - cellCount][2] == 7))) {
                        ++selectedSlot;
                     } else {
                        // Otherwise the cursor jumps to the nearest car on the left, falling back
                        // to the upward search on screen.
                        snapToNearestLeft(true);
                     }
                  } else if (keyCode == keyUp && activeSpawns > 1 && clearedCount < goalCount) {
                     if (selectedIndex >= cellCount) {
                        // For vertical moves, only links whose column 4 equals 12 count; any other
                        // link still leaves slot equal to cellCount.
                        for (slot = 0; slot < cellCount && (boardedSlots[slot][0] != selectedIndex - cellCount || boardedSlots[slot][4] != 12); ++slot) {
                        }
                     } else {
                        slot = cellCount;
                     }

                     // Up steps toward slot 0 on trains heading up (3, 4, 6) and toward slot 2 on
                     // trains heading down (2, 5, 7); resting trains and queues always jump.
                     if (slot == cellCount && selectedSlot > 0 && selectedIndex >= cellCount && (cellTable[selectedIndex - cellCount][2] == 3 || cellTable[selectedIndex - cellCount][2] == 4 || cellTable[selectedIndex - cellCount][2] == 6)) {
                        --selectedSlot;
                     } else if (slot == cellCount && selectedIndex >= cellCount && selectedSlot + 1 < carCount[selectedIndex] && (cellTable[selectedIndex - cellCount][2] == 2 || cellTable[selectedIndex - cellCount][2] == 5 || cellTable[selectedIndex - cellCount][2] == 7)) {
                        ++selectedSlot;
                     } else {
                        // snapToNearestBelow searches for smaller y, which is higher on screen.
                        snapToNearestBelow(true);
                     }
                  } else if (keyCode == keyDown && activeSpawns > 1 && clearedCount < goalCount) {
                     if (selectedIndex >= cellCount) {
                        for (slot = 0; slot < cellCount && (boardedSlots[slot][0] != selectedIndex - cellCount || boardedSlots[slot][4] != 12); ++slot) {
                        }
                     } else {
                        slot = cellCount;
                     }

                     // Down mirrors Up.
                     if (slot == cellCount && selectedSlot > 0 && selectedIndex >= cellCount && (cellTable[selectedIndex - cellCount][2] == 2 || cellTable[selectedIndex - cellCount][2] == 5 || cellTable[selectedIndex - cellCount][2] == 7)) {
                        --selectedSlot;
                     } else if (slot == cellCount && selectedIndex >= cellCount && selectedSlot + 1 < carCount[selectedIndex] && (cellTable[selectedIndex - cellCount][2] == 3 || cellTable[selectedIndex - cellCount][2] == 4 || cellTable[selectedIndex - cellCount][2] == 6)) {
                        ++selectedSlot;
                     } else {
                        // snapToNearestAbove searches for larger y, which is lower on screen.
                        snapToNearestAbove(true);
                     }
                  } else if ((keyCode == keyNum5 || keyCode == keyFire) && carCount[selectedIndex] > 0 && clearedCount < goalCount) {
                     if (selectedIndex < cellCount) {
                        stationCars[selectedIndex][selectedSlot][3] = 0;
                        if (stationCars[selectedIndex][selectedSlot][2] == 0) {
                           stationCars[selectedIndex][selectedSlot][2] = 1;
                        } else {
                           stationCars[selectedIndex][selectedSlot][2] = 0;
                        }
                     } else {
                        trainCars[selectedIndex - cellCount][selectedSlot][3] = 0;
                        if (trainCars[selectedIndex - cellCount][selectedSlot][2] == 0) {
                           trainCars[selectedIndex - cellCount][selectedSlot][2] = 1;
                        } else {
                           trainCars[selectedIndex - cellCount][selectedSlot][2] = 0;
                        }
                     }
                  }
               } else {
                  // Both soft keys in play return to the menu with onHold set, so choosing
                  // the first menu entry resumes with state 100 rather than going to level select.
                  requestState(900);
                  onHold = true;
               }
            } else if (getCurrentState() == 900) {
               // Any key in the menus restarts both animations.
               animTick = 0;
               demoStep = 0;
               if (keyCode == keyNum9) {
                  soundOn = !soundOn;
                  playTune(900);
                  // Only the options page saves after a sound toggle.
                  if (menuIndex == 5) {
                     saveProgress();
                  }
               } else if (scoreDialog) {
                  // In the confirm dialog keySoftLeft and keyFire go to level select and keySoftRight
                  // closes it; every one of these clears onHold and sets tuneId to 6.
                  if (keyCode == keySoftLeft || keyCode == keySoftRight || keyCode == keyFire) {
                     tuneId = 6;
                     onHold = false;
                     if (keyCode != keySoftLeft && keyCode != keyFire) {
                        if (keyCode == keySoftRight) {
                           scoreDialog = false;
                           playTune(900);
                        }
                     } else {
                        requestState(905);
                     }
                  }
               } else if (menuIndex < 5) {
                  if (keyCode == keyUp) {
                     // Up past the top: with a level on hold, 0 goes to -1 (Reset) and -1 wraps to
                     // 4; otherwise 0 wraps straight to 4.
                     --menuIndex;
                     if (menuIndex < 0) {
                        if (onHold) {
                           if (menuIndex == -1) {
                              menuIndex = -1;
                           } else {
                              menuIndex = 4;
                           }
                        } else {
                           menuIndex = 4;
                        }
                     }
                  } else if (keyCode == keyDown) {
                     // Down wraps 4 to 0, and -1 to 0.
                     menuIndex = (menuIndex + 1) % 5;
                  } else if (keyCode == keySoftLeft || keyCode == keyFire) {
                     if (menuIndex == -1) {
                        // Reset goes to the map, whose changeState clears onHold, so the next game
                        // is rebuilt.
                        requestState(905);
                     } else if (menuIndex == 0) {
                        // Play shows help first on a first run, resumes a held level, or opens the
                        // map.
                        if (helpFirst) {
                           menuIndex = 9;
                        } else if (onHold) {
                           requestState(100);
                        } else {
                           requestState(905);
                        }
                     } else if (menuIndex == 1) {
                        menuIndex = 5;
                     } else if (menuIndex == 2) {
                        menuIndex = 7;
                     } else if (menuIndex == 3) {
                        menuIndex = 9;
                     } else {
                        // Quit ends the game through destroyApp.
                        shutdown();
                     }
                  } else if (keyCode == keySoftRight) {
                     shutdown();
                  }
               } else if (menuIndex == 5 || menuIndex == 6) {
                  // The two options rows swap with Up or Down.
                  if (keyCode == keyUp || keyCode == keyDown) {
                     if (menuIndex == 5) {
                        menuIndex = 6;
                     } else {
                        menuIndex = 5;
                     }
                  } else if (keyCode == keySoftRight) {
                     // Back returns to the main menu.
                     menuIndex = 0;
                  } else if (keyCode == keySoftLeft || keyCode == keyFire || keyCode == keyRight || keyCode == keyLeft) {
                     if (menuIndex == 5) {
                        soundOn = !soundOn;
                        playTune(900);
                     } else if (menuIndex == 6) {
                        standardView = !standardView;
                     }

                     // Each option change is saved at once.
                     saveProgress();
                  } else if (keyCode == keyNum4) {
                     standardView = !standardView;
                     saveProgress();
                  }
               } else if (menuIndex == 7) {
                  // Most keys leave the score page for the main menu.
                  if (keyCode == keyRight || keyCode == keySoftRight || keyCode == keyFire || keyCode == keyLeft || keyCode == keySoftLeft) {
                     menuIndex = 0;
                  }
               } else if (keyCode != keyRight && keyCode != keySoftRight) {
                  // Next keys advance one help page; after page 15 a first run goes to the map,
                  // otherwise to the main menu. Other keys do nothing.
                  if ((keyCode == keyLeft || keyCode == keySoftLeft || keyCode == keyFire) && ++menuIndex > 15) {
                     if (helpFirst) {
                        helpFirst = false;
                        requestState(905);
                     } else {
                        menuIndex = 0;
                     }
                  }
               } else if (--menuIndex < 9) {
                  // Back keys go one page back, and from page 9 to the main menu.
                  menuIndex = 0;
               }
            } else if (getCurrentState() == 905) {
               if (keyCode == keyNum9) {
                  soundOn = !soundOn;
                  playTune(905);
               } else if (keyCode == keyUp) {
                  // Level is kept between 0 and maxLevel, and applyLevelSettings may then lower it
                  // by one; at district 100 with maxLevel 3, Up from 2 reaches 3 and is put back
                  // to 2.
                  ++level;
                  if (level > maxLevel) {
                     level = maxLevel;
                  }

                  applyLevelSettings();
               } else if (keyCode == keyDown) {
                  // Down stops at practice, level 0.
                  --level;
                  if (level < 0) {
                     level = 0;
                  }

                  applyLevelSettings();
               } else if (keyCode != keyRight && keyCode != keyLeft) {
                  // Fire or the left soft key starts; the right soft key goes back; digits feed
                  // the 5, 6, 7, 6 sequence, and any other key resets it.
                  if (keyCode != keySoftLeft && keyCode != keyFire) {
                     // Typing 5, 6, 7 and 6 again opens the settings screen 906
                     if (keyCode == keySoftRight) {
                        requestState(900);
                     } else if (keyCode == keyNum5) {
                        cheatStep = 1;
                     } else if (keyCode == keyNum6) {
                        // A 6 either advances the sequence after a 5 or completes it after 5, 6,
                        // 7.
                        if (cheatStep == 1) {
                           ++cheatStep;
                        } else if (cheatStep == 3) {
                           requestState(906);
                        } else {
                           cheatStep = 0;
                        }
                     } else if (keyCode == keyNum7) {
                        if (cheatStep == 2) {
                           ++cheatStep;
                        } else {
                           cheatStep = 0;
                        }
                     } else {
                        cheatStep = 0;
                     }
                  } else {
                     // Saving before play stores the chosen level and district even when nothing
                     // was toggled.
                     saveProgress();
                     requestState(100);
                  }
               } else {
                  if (keyCode == keyRight) {
                     // Left and right step district through 100..600 in units of 100 and skip
                     // values the progress does not unlock: 200 needs maxLevel above 0, 300 above
                     // 6, 400 above 12, 500 above 18, 600 above 24. For example, with maxLevel 10,
                     // left from 200 gives 300 and left from 300 wraps back to 100.
                     if (district == 100) {
                        // Right moves through the unlocked districts: with maxLevel 20, Right from
                        // 100 gives 400, then 500, 300, 200 and 100 again.
                        if (maxLevel > 12) {
                           district = 400;
                        } else if (maxLevel > 6) {
                           district = 300;
                        } else if (maxLevel > 0) {
                           district = 200;
                        }
                     } else if (district == 200) {
                        district = 100;
                     } else if (district == 300) {
                        district = 200;
                     } else if (district == 400) {
                        if (maxLevel > 24) {
                           district = 600;
                        } else if (maxLevel > 18) {
                           district = 500;
                        } else {
                           district = 300;
                        }
                     } else if (district == 500) {
                        district = 300;
                     } else {
                        district = 500;
                     }

                     applyLevelSettings();
                  } else if (keyCode == keyLeft) {
                     if (district == 100) {
                        if (maxLevel > 0) {
                           district = 200;
                        }
                     } else if (district == 200) {
                        if (maxLevel > 6) {
                           district = 300;
                        } else {
                           district = 100;
                        }
                     } else if (district == 300) {
                        if (maxLevel > 18) {
                           district = 500;
                        } else if (maxLevel > 12) {
                           district = 400;
                        } else {
                           district = 100;
                        }
                     } else if (district == 400) {
                        district = 100;
                     } else if (district == 500) {
                        if (maxLevel > 24) {
                           district = 600;
                        } else {
                           district = 400;
                        }
                     } else {
                        district = 400;
                     }
                  }

                  // Level values depend on the district, so the settings are recomputed after any
                  // move.
                  applyLevelSettings();
               }
            } else if (getCurrentState() == 906) {
               // Settings screen: up/down selects one of 11 rows, left/right changes its value
               if (keyCode != keySoftLeft && keyCode != keyFire) {
                  // The right soft key returns to the map; fire or the left soft key, in the final
                  // else, starts the level with these values.
                  if (keyCode == keySoftRight) {
                     requestState(905);
                  } else if (keyCode == keyUp) {
                     --settingsRow;
                     if (settingsRow == -1) {
                        settingsRow = 10;
                     }
                  } else if (keyCode == keyDown) {
                     // Rows wrap from 10 to 0 and back.
                     settingsRow = (settingsRow + 1) % 11;
                  } else if (settingsRow == 0) {
                     if (keyCode == keyRight) {
                        ++level;
                        // Level 1 to 30. applyLevelSettings rewrites every other row, so edits to
                        // later rows must come after the level and district.
                        if (level > 30) {
                           level = 30;
                        }

                        applyLevelSettings();
                     } else if (keyCode == keyLeft) {
                        --level;
                        if (level < 1) {
                           level = 1;
                        }

                        applyLevelSettings();
                     }
                  } else if (settingsRow == 1) {
                     if (keyCode == keyRight) {
                        district += 100;
                        // District clamps at 100 and 600.
                        if (district == 700) {
                           district = 600;
                        }

                        applyLevelSettings();
                     } else if (keyCode == keyLeft) {
                        district -= 100;
                        if (district == 0) {
                           district = 100;
                        }

                        applyLevelSettings();
                     }
                  } else if (settingsRow == 2) {
                     if (keyCode == keyRight) {
                        // goalCount 1 to 99, never below maxPassengers.
                        ++goalCount;
                        if (goalCount > 99) {
                           goalCount = 99;
                        }
                     } else if (keyCode == keyLeft) {
                        --goalCount;
                        if (goalCount < 1) {
                           goalCount = 1;
                        }
                     }

                     // The rows keep initialPassengers <= maxPassengers <= goalCount: goalCount never drops below
                     // maxPassengers, and maxPassengers is capped at goalCount and at 3 * cellCount. With
                     // cellCount 2 and goalCount 5, maxPassengers tops out at 5 and initialPassengers cannot exceed
                     // maxPassengers.
                     if (maxPassengers > goalCount) {
                        goalCount = maxPassengers;
                     }
                  } else if (settingsRow == 3) {
                     if (keyCode == keyRight) {
                        ++maxPassengers;
                        // maxPassengers lies between initialPassengers and goalCount, and at most
                        // three per station.
                        if (maxPassengers > 3 * cellCount) {
                           maxPassengers = 3 * cellCount;
                        }
                     } else if (keyCode == keyLeft) {
                        --maxPassengers;
                        if (maxPassengers < 1) {
                           maxPassengers = 1;
                        }
                     }

                     if (maxPassengers < initialPassengers) {
                        maxPassengers = initialPassengers;
                     }

                     if (maxPassengers > goalCount) {
                        maxPassengers = goalCount;
                     }
                  } else if (settingsRow == 4) {
                     if (keyCode == keyRight) {
                        ++initialPassengers;
                        // initialPassengers 1 up to three per station, and at most maxPassengers.
                        if (initialPassengers > 3 * cellCount) {
                           initialPassengers = 3 * cellCount;
                        }
                     } else if (keyCode == keyLeft) {
                        --initialPassengers;
                        if (initialPassengers < 1) {
                           initialPassengers = 1;
                        }
                     }

                     if (initialPassengers > maxPassengers) {
                        initialPassengers = maxPassengers;
                     }
                  } else if (settingsRow == 5) {
                     if (keyCode == keyRight) {
                        // Steps of 5 between 0 and 200.
                        cooldownReset += 5;
                        if (cooldownReset > 200) {
                           cooldownReset = 200;
                        }
                     } else if (keyCode == keyLeft) {
                        cooldownReset -= 5;
                        if (cooldownReset < 0) {
                           cooldownReset = 0;
                        }
                     }
                  } else if (settingsRow == 6) {
                     if (keyCode == keyRight) {
                        // Boarding time from 1 to 99 steps.
                        ++boardingTime;
                        if (boardingTime > 99) {
                           boardingTime = 99;
                        }
                     } else if (keyCode == keyLeft) {
                        --boardingTime;
                        if (boardingTime < 1) {
                           boardingTime = 1;
                        }
                     }
                  } else if (settingsRow == 8) {
                     // A count of zero means the row is absent and is never changed; other values
                     // range from 1 to cycleLength(n) / 30, and any change sets trainCountsChanged.
                     // For example, a limit of 95 allows up to 3.
                     if (baseCount != 0) {
                        if (keyCode == keyRight) {
                           trainCountsChanged = true;
                           ++baseCount;
                           // cycleLength(n) / 30 keeps at least 30 steps between trains of one
                           // lane: district 100's lane 0, 72 steps long, allows 2.
                           if (baseCount > cycleLength(0) / 30) {
                              --baseCount;
                           }
                        } else if (keyCode == keyLeft) {
                           trainCountsChanged = true;
                           --baseCount;
                           if (baseCount < 1) {
                              baseCount = 1;
                           }
                        }
                     }
                  } else if (settingsRow == 9) {
                     if (extraCount != 0) {
                        if (keyCode == keyRight) {
                           trainCountsChanged = true;
                           ++extraCount;
                           if (extraCount > cycleLength(1) / 30) {
                              --extraCount;
                           }
                        } else if (keyCode == keyLeft) {
                           trainCountsChanged = true;
                           --extraCount;
                           if (extraCount < 1) {
                              extraCount = 1;
                           }
                        }
                     }
                  } else if (settingsRow == 10) {
                     if (thirdTrainCount != 0) {
                        if (keyCode == keyRight) {
                           trainCountsChanged = true;
                           ++thirdTrainCount;
                           if (thirdTrainCount > cycleLength(2) / 30) {
                              --thirdTrainCount;
                           }
                        } else if (keyCode == keyLeft) {
                           trainCountsChanged = true;
                           --thirdTrainCount;
                           if (thirdTrainCount < 1) {
                              thirdTrainCount = 1;
                           }
                        }
                     }
                  } else if (settingsRow == 7 && (keyCode == keyRight || keyCode == keyLeft)) {
                     // Show train toggles with Left or Right.
                     hintsOn = !hintsOn;
                  }
               } else {
                  requestState(100);
               }
            }
         }
      } else {
         // Key 9 pressed before the menu has been drawn.
         soundOn = !soundOn;
         playTune(900);
      }
   }

	/**
	 * spawnCountdown: steps left before the next timed spawn; placeCount: size of carCount,
	 * cellCount + trainCount.
	 */
	protected static int spawnCountdown, placeCount;

	/**
	 * Per exit (place index minus cellCount), a sprite frame 1 to 4 that also sets the way the
	 * selected exit is nudged.
	 */
	protected static int[] exitDirections;

	/**
	 * Per place, two rows (2n and 2n+1) by lane kind, each a step count along that lane's cycle
	 * where its trains stop; -1 when there is no stop.
	 */
	protected static int[][] stopPositions;

	/**
	 * Switches to a game state. Any pending tuneId is cleared first, so a value set inside the
	 * switch is the only pending change afterwards; playTune always runs last, including for
	 * unknown states.
	 */
	protected final void changeState(final int state) {
		tuneId = -1;
		// Each change starts from silence; the tune for the new state plays at the end.
		stopMusic();
		switch (state) {
			case 100:

				// State 100 builds a level. The district value selects both the image group and
				// the hard-coded layout branch further down.
				loadImageGroup("/", 5, district, 1);

				// Faster blink on the board.
				blinkPeriod = 250;
				// The onHold flag keeps a repeated entry into state 100 from rebuilding a level
				// already in play; state 905 clears it so the next entry rebuilds.
				if (!onHold) {
					// The level is built only once per entry from the map; onHold stays set until
					// the first key.
					onHold = true;
					int row;
					int col;
					lossShown = false;
					selectionLost = false;
					// thirdTrainStart is used below as the end index of the second group of cellTable rows.
					// The rows split into three ranges: [0, baseCount), [baseCount, thirdTrainStart) and
					// [thirdTrainStart, trainCount). For example, base 2, extra 3 and thirdTrainCount 1 give rows 0-1,
					// 2-4 and 5, so trainCount is 6.
					thirdTrainStart = baseCount + extraCount;
					trainCount = baseCount + extraCount + thirdTrainCount;
					// placeCount sizes carCount, giving one entry per cell followed by one per row of
					// cellTable.
					placeCount = cellCount + trainCount;
					// cellTable columns: x, y, direction, wait countdown, step along the lane's
					// cycle.
					cellTable = new int[trainCount][5];
					// stopDirections and stopPositions have twice as many rows as their per-entity
					// counterparts.
					stopDirections = new int[cellCount << 1][3];
					stopPositions = new int[entityCount << 1][3];
					cellPositions = new int[entityCount][2];
					markers = new int[entityCount];
					boardedSlots = new int[cellCount][5];
					companionStates = new int[cellCount][5];
					carIcons = new int[cellCount][4];
					nextTrainDirection = new int[cellCount];
					nextTrain = new int[cellCount];
					// Four queue slots per station, three slots per train.
					stationCars = new int[cellCount][4][4];
					trainCars = new int[trainCount][3][4];
					carCount = new int[placeCount];
					// entityCount must be at least cellCount, or this array size goes negative and
					// allocation throws. Each layout branch also writes exitDirections[0], so the
					// difference must be at least 1 there.
					exitDirections = new int[entityCount - cellCount];
					labelPositions = new int[entityCount][4];
					labelSizes = new int[cellCount][2];
					row = 0;
					// -1 marks a stopPositions entry as unset. The layout branches overwrite only
					// some entries, so every other entry keeps -1.
					while (row < entityCount << 1) {
						col = 0;
						while (col < 3) {
							stopPositions[row][col] = -1;
							++col;
						}
						++row;
					}

					row = 0;
					while (row < placeCount) {
						carCount[row] = 0;
						++row;
					}
					// clearStationCar and clearTrainCar run after all arrays are allocated, so they can
					// read or write any of them.
					row = 0;
					// Stations start with empty queues and label height 6 unless a layout sets 8,
					// with no companion and no resting train, and with the resting layout as panel
					// defaults.
					while (row < cellCount) {
						col = 0;
						while (col < 4) {
							clearStationCar(row, col);
							++col;
						}
						labelSizes[row][1] = 6;
						companionStates[row][0] = -1;
						boardedSlots[row][0] = -1;
						boardedSlots[row][1] = -32;
						boardedSlots[row][2] = 48;
						boardedSlots[row][3] = 48;
						// Step 12 marks a resting train; with [0] at -1, none is drawn.
						boardedSlots[row][4] = 12;
						++row;
					}
					row = 0;
					// Empty train slots, each with go flag 1.
					while (row < trainCount) {
						col = 0;
						while (col < 3) {
							clearTrainCar(row, col);
							++col;
						}
						++row;
					}
					// clearStationCar and clearTrainCar each decrement carCount, leaving -4 per
					// station and -3 per train; this pass sets them back to 0.
					row = 0;
					while (row < placeCount) {
						carCount[row] = 0;
						++row;
					}
					// The carCount array is zeroed before resetSlots and before the random picks.
					// With initialPassengers at 1 or below, the loop draws nothing, and only the final pick
					// fills selectedIndex.
					resetSlots();
					// Counters for the new level; spawnCountdown starts full.
					clearedCount = 0;
					lostCount = 0;
					activeSpawns = 0;
					spawnCountdown = cooldownReset;
					row = 1;
					// This loop discards initialPassengers - 1 random picks, then keeps the next one.
					while (row < initialPassengers) {
						// Each call adds a car to a queue and counts it in activeSpawns; only the
						// last call's return is kept. With initialPassengers 3, two calls here and
						// one below give three cars.
						spawnPassenger();
						++row;
					}
					selectedIndex = spawnPassenger();
					// The first car of the selected queue.
					selectedSlot = 0;
					row = 0;
					while (row < entityCount) {
						// No events yet.
						markers[row] = -1;
						++row;
					}
					row = 0;
					while (row < cellCount) {
						col = 0;
						while (col < 4) {
							// Clearing after the spawns above cancels their spawn animations, so
							// the starting cars show markers at once and play no new-passenger
							// tune.
							carIcons[row][col] = -1;
							++col;
						}
						++row;
					}
					// Each branch hard-codes one layout. Its fixed indices assume the array sizes
					// set above: for example, the 500 branch writes stopPositions[14] and
					// cellPositions[7], so it needs entityCount at least 8. Any district not
					// listed falls through to the final branch.
					if (district == 100) {
						// District A layout: five places, four stations and one exit; stops and
						// directions are set only where lane 0 and lane 2 trains call.
						labelPositions[0][0] = 89;
						labelPositions[0][1] = 14;
						labelPositions[0][2] = 91;
						labelPositions[0][3] = 14;
						labelSizes[0][0] = 18;
						labelPositions[1][0] = 33;
						labelPositions[1][1] = 51;
						labelPositions[1][2] = 33;
						labelPositions[1][3] = 53;
						labelSizes[1][0] = 21;
						labelPositions[2][0] = 89;
						labelPositions[2][1] = 44;
						labelPositions[2][2] = 91;
						labelPositions[2][3] = 44;
						labelSizes[2][0] = 15;
						labelPositions[3][0] = 79;
						labelPositions[3][1] = 73;
						labelPositions[3][2] = 81;
						labelPositions[3][3] = 73;
						labelSizes[3][0] = 39;
						labelSizes[3][1] = 8;
						labelPositions[4][0] = 80;
						labelPositions[4][1] = 84;
						labelPositions[4][2] = 80;
						labelPositions[4][3] = 82;
						stopPositions[2][0] = 36;
						stopPositions[4][0] = 0;
						stopPositions[0][2] = 0;
						stopPositions[4][2] = 26;
						stopPositions[5][2] = 133;
						stopPositions[6][2] = 56;
						stopPositions[7][2] = 103;
						stopPositions[8][2] = 87;
						stopDirections[2][0] = 0;
						stopDirections[4][0] = 1;
						stopDirections[0][2] = 2;
						stopDirections[4][2] = 2;
						stopDirections[5][2] = 3;
						stopDirections[6][2] = 2;
						stopDirections[7][2] = 3;
						// The positions hard-coded for cellTable apply only when trainCountsChanged is
						// false. When it is set, every row is instead derived from lookupValue after
						// the branches.
						if (!trainCountsChanged) {
							cellTable[0][0] = 74;
							cellTable[0][1] = 46;
							cellTable[0][2] = 0;
							cellTable[0][4] = 0;
							// Train 0 starts at step 0, which is stopPositions[4][0], the stop of
							// place 2, so it rests at station 2.
							boardedSlots[2][0] = 0;
							cellTable[1][0] = 79;
							cellTable[1][1] = 21;
							cellTable[1][2] = 3;
							cellTable[1][4] = 0;
							// Train 1 is of lane 2 (baseCount 1, no extra trains), and its step 0
							// is stopPositions[0][2], station 0.
							boardedSlots[0][0] = 1;
							cellTable[2][0] = 69;
							cellTable[2][1] = 95;
							cellTable[2][2] = 3;
							// Step 87 is stopPositions[8][2], the exit, place 4, so no station
							// holds train 2.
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
						// The one exit draws frame 4.
						exitDirections[0] = 4;
					} else if (district == 200) {
						// District B: six places, five stations and one exit.
						labelPositions[0][0] = 66;
						labelPositions[0][1] = 11;
						labelPositions[0][2] = 68;
						labelPositions[0][3] = 11;
						labelSizes[0][0] = 29;
						labelSizes[0][1] = 8;
						labelPositions[1][0] = 54;
						labelPositions[1][1] = 31;
						labelPositions[1][2] = 54;
						labelPositions[1][3] = 33;
						labelSizes[1][0] = 27;
						labelPositions[2][0] = 88;
						labelPositions[2][1] = 53;
						labelPositions[2][2] = 88;
						labelPositions[2][3] = 55;
						labelSizes[2][0] = 26;
						labelPositions[3][0] = 15;
						labelPositions[3][1] = 63;
						labelPositions[3][2] = 15;
						labelPositions[3][3] = 65;
						labelSizes[3][0] = 37;
						labelPositions[4][0] = 73;
						labelPositions[4][1] = 76;
						labelPositions[4][2] = 75;
						labelPositions[4][3] = 76;
						labelSizes[4][0] = 38;
						labelPositions[5][0] = 0;
						labelPositions[5][1] = 12;
						labelPositions[5][2] = 2;
						labelPositions[5][3] = 12;
						stopPositions[0][0] = 65;
						stopPositions[2][0] = 143;
						stopPositions[3][0] = 208;
						stopPositions[4][0] = 0;
						stopPositions[5][0] = 113;
						stopPositions[6][0] = 178;
						stopPositions[2][1] = 27;
						stopPositions[8][1] = 0;
						stopPositions[0][2] = 0;
						stopPositions[1][2] = 160;
						stopPositions[6][2] = 211;
						stopPositions[10][2] = 84;
						stopDirections[0][0] = 0;
						stopDirections[2][0] = 1;
						stopDirections[3][0] = 0;
						stopDirections[4][0] = 3;
						stopDirections[5][0] = 1;
						stopDirections[6][0] = 0;
						stopDirections[2][1] = 2;
						stopDirections[8][1] = 3;
						stopDirections[0][2] = 3;
						stopDirections[1][2] = 1;
						stopDirections[6][2] = 3;
						if (!trainCountsChanged) {
							cellTable[0][0] = 92;
							cellTable[0][1] = 48;
							cellTable[0][2] = 0;
							cellTable[0][4] = 0;
							// Train 0, lane 0, at step 0 is stopPositions[4][0], station 2.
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
							cellTable[4][0] = -8;
							cellTable[4][1] = 1;
							cellTable[4][2] = 0;
							// Train 4 is of lane 2 (thirdTrainStart 4), and step 84 is
							// stopPositions[10][2], the exit, so no station is linked.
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
						exitDirections[0] = 1;
					} else if (district == 300) {
						// District C: seven places, five stations and two exits; baseCount 0, so
						// there are no lane 0 trains.
						labelPositions[0][0] = 6;
						labelPositions[0][1] = 23;
						labelPositions[0][2] = 6;
						labelPositions[0][3] = 25;
						labelSizes[0][0] = 27;
						labelSizes[0][1] = 8;
						labelPositions[1][0] = 72;
						labelPositions[1][1] = 32;
						labelPositions[1][2] = 72;
						labelPositions[1][3] = 34;
						labelSizes[1][0] = 21;
						labelSizes[1][1] = 8;
						labelPositions[2][0] = 19;
						labelPositions[2][1] = 67;
						labelPositions[2][2] = 19;
						labelPositions[2][3] = 69;
						labelSizes[2][0] = 42;
						labelPositions[3][0] = 102;
						labelPositions[3][1] = 60;
						labelPositions[3][2] = 104;
						labelPositions[3][3] = 60;
						labelSizes[3][0] = 21;
						labelPositions[4][0] = 102;
						labelPositions[4][1] = 83;
						labelPositions[4][2] = 104;
						labelPositions[4][3] = 83;
						labelSizes[4][0] = 25;
						labelPositions[5][0] = 24;
						labelPositions[5][1] = 0;
						labelPositions[5][2] = 24;
						labelPositions[5][3] = 2;
						labelPositions[6][0] = 92;
						labelPositions[6][1] = 14;
						labelPositions[6][2] = 90;
						labelPositions[6][3] = 14;
						stopPositions[2][1] = 69;
						stopPositions[3][1] = 136;
						stopPositions[4][1] = 33;
						stopPositions[5][1] = 172;
						stopPositions[8][1] = 0;
						stopPositions[10][1] = 110;
						stopPositions[0][2] = 76;
						stopPositions[1][2] = 266;
						stopPositions[2][2] = 100;
						stopPositions[3][2] = 237;
						stopPositions[4][2] = 26;
						stopPositions[5][2] = 328;
						stopPositions[6][2] = 0;
						stopPositions[12][2] = 176;
						stopDirections[2][1] = 3;
						stopDirections[3][1] = 2;
						stopDirections[4][1] = 3;
						stopDirections[5][1] = 2;
						stopDirections[8][1] = 1;
						stopDirections[0][2] = 0;
						stopDirections[1][2] = 2;
						stopDirections[2][2] = 0;
						stopDirections[3][2] = 1;
						stopDirections[4][2] = 1;
						stopDirections[5][2] = 0;
						stopDirections[6][2] = 1;
						if (!trainCountsChanged) {
							cellTable[0][0] = 87;
							cellTable[0][1] = 85;
							cellTable[0][2] = 0;
							cellTable[0][4] = 0;
							boardedSlots[4][0] = 0;
							cellTable[1][0] = 67;
							cellTable[1][1] = 32;
							cellTable[1][2] = 3;
							// Train 1, lane 1, at step 69 is stopPositions[2][1], station 1.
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
						exitDirections[0] = 3;
						exitDirections[1] = 2;
					} else if (district == 400) {
						// District D: eight places, six stations and two exits.
						labelPositions[0][0] = 43;
						labelPositions[0][1] = 22;
						labelPositions[0][2] = 43;
						labelPositions[0][3] = 24;
						labelSizes[0][0] = 28;
						labelPositions[1][0] = 92;
						labelPositions[1][1] = 22;
						labelPositions[1][2] = 92;
						labelPositions[1][3] = 24;
						labelSizes[1][0] = 43;
						labelSizes[1][1] = 8;
						labelPositions[2][0] = 29;
						labelPositions[2][1] = 39;
						labelPositions[2][2] = 31;
						labelPositions[2][3] = 39;
						labelSizes[2][0] = 33;
						labelPositions[3][0] = 82;
						labelPositions[3][1] = 43;
						labelPositions[3][2] = 84;
						labelPositions[3][3] = 43;
						labelSizes[3][0] = 33;
						labelPositions[4][0] = 46;
						labelPositions[4][1] = 83;
						labelPositions[4][2] = 44;
						labelPositions[4][3] = 83;
						labelSizes[4][0] = 29;
						labelPositions[5][0] = 89;
						labelPositions[5][1] = 83;
						labelPositions[5][2] = 87;
						labelPositions[5][3] = 83;
						labelSizes[5][0] = 38;
						labelPositions[6][0] = 34;
						labelPositions[6][1] = 0;
						labelPositions[6][2] = 34;
						labelPositions[6][3] = 2;
						labelPositions[7][0] = 0;
						labelPositions[7][1] = 59;
						labelPositions[7][2] = 2;
						labelPositions[7][3] = 59;
						stopPositions[4][0] = 81;
						stopPositions[8][0] = 27;
						stopPositions[9][0] = 130;
						stopPositions[10][0] = 0;
						stopPositions[0][1] = 74;
						stopPositions[1][1] = 116;
						stopPositions[4][1] = 0;
						stopPositions[5][1] = 193;
						stopPositions[12][1] = 100;
						stopPositions[14][1] = 236;
						stopPositions[0][2] = 27;
						stopPositions[1][2] = 153;
						stopPositions[2][2] = 0;
						stopPositions[6][2] = 62;
						stopPositions[7][2] = 123;
						stopPositions[8][2] = 95;
						stopDirections[4][0] = 0;
						stopDirections[8][0] = 1;
						stopDirections[9][0] = 0;
						stopDirections[10][0] = 1;
						stopDirections[0][1] = 3;
						stopDirections[1][1] = 1;
						stopDirections[4][1] = 3;
						stopDirections[5][1] = 1;
						stopDirections[0][2] = 2;
						stopDirections[1][2] = 0;
						stopDirections[2][2] = 1;
						stopDirections[6][2] = 2;
						stopDirections[7][2] = 3;
						stopDirections[8][2] = 3;
						if (!trainCountsChanged) {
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
						exitDirections[0] = 3;
						exitDirections[1] = 1;
					} else if (district == 500) {
						// District E: eight places, five stations and three exits.
						labelPositions[0][0] = 60;
						labelPositions[0][1] = 3;
						labelPositions[0][2] = 62;
						labelPositions[0][3] = 3;
						labelSizes[0][0] = 27;
						labelPositions[1][0] = 33;
						labelPositions[1][1] = 35;
						labelPositions[1][2] = 33;
						labelPositions[1][3] = 33;
						labelSizes[1][0] = 26;
						labelPositions[2][0] = 71;
						labelPositions[2][1] = 35;
						labelPositions[2][2] = 71;
						labelPositions[2][3] = 33;
						labelSizes[2][0] = 25;
						labelPositions[3][0] = 87;
						labelPositions[3][1] = 54;
						labelPositions[3][2] = 87;
						labelPositions[3][3] = 56;
						labelSizes[3][0] = 31;
						labelSizes[3][1] = 8;
						labelPositions[4][0] = 33;
						labelPositions[4][1] = 69;
						labelPositions[4][2] = 33;
						labelPositions[4][3] = 67;
						labelSizes[4][0] = 25;
						labelPositions[5][0] = 12;
						labelPositions[5][1] = 0;
						labelPositions[5][2] = 12;
						labelPositions[5][3] = 2;
						labelPositions[6][0] = 0;
						labelPositions[6][1] = 30;
						labelPositions[6][2] = 1;
						labelPositions[6][3] = 30;
						labelPositions[7][0] = 0;
						labelPositions[7][1] = 66;
						labelPositions[7][2] = 1;
						labelPositions[7][3] = 66;
						stopPositions[0][0] = 151;
						stopPositions[2][0] = 0;
						stopPositions[3][0] = 280;
						stopPositions[4][0] = 39;
						stopPositions[5][0] = 241;
						stopPositions[6][0] = 77;
						stopPositions[7][0] = 208;
						stopPositions[12][0] = 322;
						stopPositions[0][1] = 98;
						stopPositions[1][1] = 145;
						stopPositions[4][1] = 65;
						stopPositions[5][1] = 178;
						stopPositions[8][1] = 0;
						stopPositions[9][1] = 236;
						stopPositions[10][1] = 129;
						stopPositions[14][1] = 278;
						stopPositions[0][2] = 70;
						stopPositions[2][2] = 30;
						stopPositions[3][2] = 112;
						stopPositions[8][2] = 0;
						stopDirections[0][0] = 0;
						stopDirections[2][0] = 0;
						stopDirections[3][0] = 1;
						stopDirections[4][0] = 0;
						stopDirections[5][0] = 1;
						stopDirections[6][0] = 3;
						stopDirections[7][0] = 1;
						stopDirections[0][1] = 3;
						stopDirections[1][1] = 2;
						stopDirections[4][1] = 3;
						stopDirections[5][1] = 2;
						stopDirections[8][1] = 0;
						stopDirections[9][1] = 1;
						stopDirections[0][2] = 1;
						stopDirections[2][2] = 3;
						stopDirections[3][2] = 2;
						stopDirections[8][2] = 3;
						if (!trainCountsChanged) {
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
						exitDirections[0] = 3;
						exitDirections[1] = 1;
						exitDirections[2] = 1;
					} else {
						// Any other district uses layout F: eight places, five stations and three
						// exits.
						labelPositions[0][0] = 12;
						labelPositions[0][1] = 14;
						labelPositions[0][2] = 10;
						labelPositions[0][3] = 14;
						labelSizes[0][0] = 47;
						labelSizes[0][1] = 8;
						labelPositions[1][0] = 21;
						labelPositions[1][1] = 29;
						labelPositions[1][2] = 19;
						labelPositions[1][3] = 29;
						labelSizes[1][0] = 38;
						labelPositions[2][0] = 83;
						labelPositions[2][1] = 48;
						labelPositions[2][2] = 81;
						labelPositions[2][3] = 48;
						labelSizes[2][0] = 18;
						labelPositions[3][0] = 6;
						labelPositions[3][1] = 47;
						labelPositions[3][2] = 6;
						labelPositions[3][3] = 45;
						labelSizes[3][0] = 29;
						labelPositions[4][0] = 70;
						labelPositions[4][1] = 67;
						labelPositions[4][2] = 72;
						labelPositions[4][3] = 67;
						labelSizes[4][0] = 15;
						labelPositions[5][0] = 40;
						labelPositions[5][1] = 0;
						labelPositions[5][2] = 40;
						labelPositions[5][3] = 2;
						labelPositions[6][0] = 0;
						labelPositions[6][1] = 70;
						labelPositions[6][2] = 2;
						labelPositions[6][3] = 70;
						labelPositions[7][0] = 101;
						labelPositions[7][1] = 26;
						labelPositions[7][2] = 99;
						labelPositions[7][3] = 26;
						stopPositions[4][0] = 62;
						stopPositions[5][0] = 114;
						stopPositions[8][0] = 0;
						stopPositions[14][0] = 93;
						stopPositions[2][1] = 46;
						stopPositions[3][1] = 127;
						stopPositions[4][1] = 89;
						stopPositions[6][1] = 0;
						stopPositions[7][1] = 173;
						stopPositions[12][1] = 207;
						stopPositions[0][2] = 60;
						stopPositions[1][2] = 109;
						stopPositions[2][2] = 34;
						stopPositions[3][2] = 135;
						stopPositions[8][2] = 0;
						stopPositions[10][2] = 92;
						stopDirections[4][0] = 0;
						stopDirections[5][0] = 2;
						stopDirections[8][0] = 0;
						stopDirections[2][1] = 0;
						stopDirections[3][1] = 1;
						stopDirections[4][1] = 1;
						stopDirections[6][1] = 0;
						stopDirections[7][1] = 1;
						stopDirections[0][2] = 3;
						stopDirections[1][2] = 2;
						stopDirections[2][2] = 3;
						stopDirections[3][2] = 2;
						stopDirections[8][2] = 3;
						if (!trainCountsChanged) {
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
						exitDirections[0] = 3;
						exitDirections[1] = 1;
						exitDirections[2] = 2;
					}
					// Column 3 defaults to 15 for every row. The trainCountsChanged path below
					// replaces it for each row.
					row = 0;
					while (row < trainCount) {
						cellTable[row][3] = 15;
						++row;
					}
					// Every row takes its start from its group's slot data through lookupValue.
					// Column 4 is incremented, and the position is moved one cell along the
					// direction held in column 2. The directions are 0 = x+1, 1 = x-1, 2 = y+1 and
					// 3 = y-1. Any other value leaves the position unchanged.
					if (trainCountsChanged) {
						row = 0;
						while (row < trainCount) {
							int group = row < baseCount ? 0 : row < thirdTrainStart ? 1 : 2;
							// For example, at district 100 lane 0 gives x 48, y 41, direction 1
							// and step 37, so the train starts at step 38 and x 47.
							cellTable[row][0] = lookupValue(group, 0);
							cellTable[row][1] = lookupValue(group, 1);
							cellTable[row][2] = lookupValue(group, 2);
							cellTable[row][4] = lookupValue(group, 3);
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
							// This spaces the rows of group 0 evenly along that group's cycleLength,
							// using integer division before the multiply. For example, a total of
							// 100 with baseCount 3 gives a step of 33, so offsets 0, 33 and 66. A
							// baseCount of 0 skips this loop and avoids the divide.
							cellTable[row][3] = cycleLength(0) / baseCount * row;
							++row;
						}
						row = baseCount;
						while (row < thirdTrainStart) {
							cellTable[row][3] = cycleLength(1) / extraCount
									* (row - baseCount);
							++row;
						}
						row = thirdTrainStart;
						while (row < trainCount) {
							// The same even spacing is applied to group 2. thirdTrainCount must be non-zero
							// whenever this loop runs.
							cellTable[row][3] = cycleLength(2) / thirdTrainCount
									* (row - thirdTrainStart);
							++row;
						}
					}
					row = 0;
					while (row < cellCount) {
						// Each station gets its first next-train pick now that every train has a
						// step.
						chooseTarget(row);
						++row;
					}
				}
				break;

			case 900:
				// Menu tiles /900.png to /902.png.
				loadImageGroup("/", 3, 900, 1);

				// The menu always opens on Play.
				menuIndex = 0;
				animTick = 0;
				blinkPeriod = 300;
				// With scoreDialog set, the level settings are applied immediately and the next
				// state is 5. Otherwise the next state is 6 and the settings are left unchanged.
				if (scoreDialog) {
					// After a level, the settings for the new level are computed at once for the
					// score dialog.
					applyLevelSettings();
					// tuneId 5 loops the score tune and 6 the menu tune, through playTune at the
					// end.
					tuneId = 5;
					break;
				}
				tuneId = 6;

				break;
			case 905:
				// Map tiles /905.png to /910.png.
				loadImageGroup("/", 6, 905, 1);
				// Clearing onHold lets the next entry into state 100 build a fresh level.
				onHold = false;
				applyLevelSettings();
				break;
			case 906:
				// Opening the settings screen unlocks every level and saves that.
				settingsRow = 0;
				if (level == 0) {
					level = 1;
				}
				maxLevel = 30;
				saveProgress();
				applyLevelSettings();
				break;
			default:
				break;
		}
		playTune(state);
	}

    /**
     * Per train slot, [phase, queue slot] of a car animation between the train panel and the
     * station card: highlightMap for a car leaving the train, cursorMap for one boarding. Phase
     * runs 0 to 3 in updateFrame, then -1; phases 0 and 1 draw on the side the car leaves, 2 and 3
     * on the side it reaches.
     */
    protected static int[][] highlightMap = {{-1, -1}, {-1, -1}, {-1, -1}}, cursorMap = {{-1, -1}, {-1, -1}, {-1, -1}};

    // [0-2] per-slot values, [3] phase code
    protected static int[] actionTimers = {-1, -1, -1, -1};

    
    /**
     * Saves when out is non-null, otherwise loads from in; out wins if both are given. Read order
     * must match write order exactly: district, level, maxLevel, standardView, soundOn.
     */
    protected static final synchronized void persistState(DataInputStream in, DataOutputStream out) throws Exception {
		// Three ints and two booleans make 14 bytes per record.
		if ( out != null ) {
			out.writeInt(district);
			out.writeInt(level);
			out.writeInt(maxLevel);
			out.writeBoolean(standardView);
			out.writeBoolean(soundOn);
		} else if ( in != null ) {
			district = in.readInt();
			level = in.readInt();
			maxLevel = in.readInt();
			standardView = in.readBoolean();
			soundOn = in.readBoolean();
		}
    }

    /**
     * Returns a per-district constant for lane and index; any district other than 100 to 500 falls
     * through to the final table. An index of 3 or more and an unlisted lane take the last branch.
     */
    protected static final int lookupValue(int lane, int index) {

    	// Index 0 to 3 give x, y, direction and step of a lane's start, which changeState stores
    	// in cellTable columns 0, 1, 2 and 4; district 100 splits only lane 0 from the rest.
    	if ( district == 100 )
    		if ( lane == 0 )
    			 if ( index == 0 ) return 48;
    			 else if ( index == 1 ) return 41;
				else if ( index == 2 ) return 1;
    			else return 37;
    		else
    			if ( index == 0 ) return 69;
    			 else if ( index == 1 ) return 94;
    			 else if ( index == 2 ) return 3;
    			 else return 88;

    	if ( district == 200 )
    		if ( lane == 0 )
	    		if ( index == 0 ) return 93;
				else if ( index == 1 ) return 48;
				else if ( index == 2 ) return 0;
				else return 1;
    		else if ( lane == 1 )
    			if ( index == 0 ) return 78;
    			else if ( index == 1 ) return 70;
    			else if ( index == 2 ) return 2;
    			else return 1;
    		else
    			if ( index == 0 ) return -7;
    			else if ( index == 1 ) return 1;
    			else if ( index == 2 ) return 0;
    			else return 85;

    	// District 300 splits lane 1 from the rest, so lanes 0 and 2 share values.
    	if ( district == 300 )
    		if ( lane == 1 )
    			if ( index == 0 ) return 62;
    			else if ( index == 1 ) return -7;
    			else if ( index == 2 ) return 2;
    			else return 111;
    		else
    			if ( index == 0 ) return 131;
    			else if ( index == 1 ) return 22;
    			else if ( index == 2 ) return 1;
    			else return 177;

    	if ( district == 400 )
    		if ( lane == 0 )
    			if ( index == 0 ) return 99;
    			else if ( index == 1 ) return 78;
    			else if ( index == 2 ) return 0;
    			else return 1;
    		else if ( lane == 1 )
    			if ( index == 0 ) return -7;
    			else if ( index == 1 ) return 48;
    			else if ( index == 2 ) return 0;
    			else return 237;
    		else
    			if ( index == 0 ) return 99;
    			else if ( index == 1 ) return 17;
    			else if ( index == 2 ) return 0;
    			else return 1;

    	if ( district == 500 )
    		if ( lane == 0 )
    			if ( index == 0 ) return -7;
    			else if ( index == 1 ) return 49;
    			else if ( index == 2 ) return 0;
    			else return 323;
    		else if ( lane == 1 )
    			if ( index == 0 ) return 50;
    			else if ( index == 1 ) return -7;
    			else if ( index == 2 ) return 2;
    			else return 130;
    		else
    			if ( index == 0 ) return 23;
    			else if ( index == 1 ) return 74;
    			else if ( index == 2 ) return 2;
    			else return 1;

    	// Layout F values.
    	if ( lane == 0 )
    		if ( index == 0 ) return 131;
			else if ( index == 1 ) return 38;
			else if ( index == 2 ) return 1;
			else return 94;
    	else if ( lane == 1 )
    		if ( index == 0 ) return -7;
    		else if ( index == 1 ) return 64;
    		else if ( index == 2 ) return 0;
    		else return 208;
    	else
    		if ( index == 0 ) return 60;
    		else if ( index == 1 ) return -7;
    		else if ( index == 2 ) return 2;
    		else return 93;
    }

    /**
	 * Returns the row on which a car should be created
     */
    protected static final int spawnPassenger() {
    	// Starting station picked at random, 0 to cellCount-1.
    	int i, x = randomInt(cellCount);
    	// Counted before placement; recordClear and losses take it back.
    	activeSpawns++;

    	// On the first district's first level the car always goes to row 0, slot 0, with
    	// destination 1, and becomes the selection.
    	if ( district == 100 && level == 0 ) {
			// Practice puts its single car in slot 0 of station 0, heading for place 1.
			carCount[0]++;
			stationCars[0][0][0] = randomInt(10);
			stationCars[0][0][1] = 1;
			selectedIndex = 0;
			return 0;
		}

    	// Linear probing for first non-full row
    	while ( carCount[x] > 2 )
    		x = (++x) % cellCount;

    	// The probe above skips stations holding three or more cars and wraps from the last
    	// station to 0, so spawns fill at most three of the four slots.
    	i = 0;
    	// -1 in field 0 marks a free slot.
    	while ( stationCars[x][i][0] > -1 )
    		i++;

    	carCount[x]++;
		// Passenger appearance 0 to 9.
		stationCars[x][i][0] = randomInt(10);
		// The destination is any place; if it equals this station it moves to the next index, so
		// with entityCount 6 and station 2, a draw of 2 becomes 3.
		stationCars[x][i][1] = randomInt(entityCount);
		// The destination must differ from the row itself
		if ( stationCars[x][i][1] == x )
			stationCars[x][i][1] = (stationCars[x][i][1] + 1) % entityCount;
		if ( clearedCount < goalCount ) {
				// Starts the spawn animation, which plays the new-passenger tune at frame 1.
				carIcons[x][i] = 0;
		}

		return x;
    }

    /**
	 * Stops any playing music and, if sound is on, plays the tune that belongs to tuneId
     */
    protected final synchronized void playTune(int state) {
    	// Music always stops, even when sound is off or tuneId is -1.
    	stopMusic();
    	// Tunes 0 to 3 play once, 4 to 6 loop.
    	if ( soundOn && tuneId != -1 ) {
	    	if ( tuneId == 0 )
	    		playMusic("/arrived", 1);
	    	else if ( tuneId == 1 )
	    		playMusic("/lost", 1);
	    	else if ( tuneId == 2 )
	    		playMusic("/new", 1);
	    	else if ( tuneId == 3 )
	    		playMusic("/rejected", 1);
	    	else if ( tuneId == 4 )
	    		playMusic("/over", -1);
	    	else if ( tuneId == 5 )
	    		playMusic("/score", -1);
	    	else if ( tuneId == 6 )
	    		playMusic("/menu", -1);
    	}
    }

    /**
	 * Counts a cleared car, resets the marker of its row and, if a value is given, stores it in the action timers
     * @param x The finished track
     */
    protected static final void recordClear(int x, int value, int slot) {
    	
		// Keeps activeSpawns in step with the increment in spawnPassenger.
		clearedCount++;
		activeSpawns--;
		// Marker 0 plays the arrived tune at the end of the step.
		markers[x] = 0;
		if ( value > -1 ) {
			// Only when a value is given; a value of -1 leaves the timers untouched.
			actionTimers[3] = 0;
			// value is the passenger's appearance; the panels show it while actionTimers[3] counts
			// up.
			actionTimers[slot] = value;
		}
    }

    /**
	 * Moves cars left when one leaves a row
     * @param x The row to be updated
     */
    protected final boolean updateRow(int x) {
    	// a holds cars taken off the train, r marks that train slots need compacting, b that the
    	// queue does, and kind becomes the place at the train's current step.
    	int i, i2, a[][] = { { -1, -1 }, { -1, -1 }, { -1, -1 } },
    	r = -1, kind;
    	boolean b = false, noroom = false;

    	// Lane kind of the row
    	if ( x < baseCount ) i = 0;
    	else if ( x < thirdTrainStart ) i = 1;
    	else i = 2;
		// Scans stopPositions in pairs, so kind ends as the pair index; if no pair matches, kind
		// stays at entityCount * 2 and is treated as "no queue".
		for ( kind = 0; kind < entityCount << 1; kind += 2 )
			if ( cellTable[x][4] == stopPositions[kind][i] || cellTable[x][4] == stopPositions[kind + 1][i] ) {
				// Pair index back to place index: rows 6 and 7 give place 3.
				kind >>= 1;
				break;
			}

        // Nothing to move when the queue and the exit row are both empty
        if ( kind < cellCount && carCount[kind] == 0 &&
				carCount[x + cellCount] == 0 ) return false;

		// At an exit every car leaves: those bound for this exit are delivered, the rest are lost.
		if ( kind >= cellCount ) {
			for ( i = 0; i < 3; i++ )
				if ( trainCars[x][i][0] > -1 ) {
					if ( trainCars[x][i][1] == kind ) {
						recordClear(kind, -1, i);
						clearTrainCar(x, i);
						if ( selectedIndex == x + cellCount && clearedCount < goalCount )
							if ( activeSpawns > 0 ) snapToNearestRight(true);
							else {
								selectedSlot = 0;
								selectedIndex = spawnPassenger();
							}
					} else {
						// A loss freezes play, shows the loss text and marks the exit; the third
						// one plays the game-over tune.
						lostCount++;
						if ( lostCount == 3 ) {
							tuneId = 4;
							playTune(100);
						}
						activeSpawns--;
						clearTrainCar(x, i);
						markers[kind] = 1;
						lossShown = true;
						onHold = true;
						if ( selectedIndex == x + cellCount )
							selectionLost = true;
					}
				}
			// Exits take no passengers on.
			return false;
		}

		// At a station, cars bound here are delivered, and cars with go flag 0 are taken off into
		// a.
		for ( i = 0; i < 3; i++ )
			if ( trainCars[x][i][0] > -1 ) {
				if ( trainCars[x][i][1] == kind ) {
					if ( i < 2 ) r = 1;
	            	// The delivery animation is shown only when the selection is this train or
	            	// this station.
	            	recordClear(kind, selectedIndex == x + cellCount || selectedIndex == kind ? trainCars[x][i][0] : -1, i);
					clearTrainCar(x, i);
					if ( selectedSlot == i && selectedIndex == x + cellCount ) {
						selectedSlot = 0;
						// The selection stays on the train; if the train is now empty, it moves to
						// the station.
						if ( carCount[selectedIndex] == 0 ) selectedIndex = kind;
					}
				} else if ( trainCars[x][i][2] == 0 ) {
					if ( i < 2 ) r = 1;
					a[i][0] = trainCars[x][i][0];
	            	a[i][1] = trainCars[x][i][1];
					clearTrainCar(x, i);
				}
			}
		
		// Move ready cars from the queue into the exit row
	    for ( i = 0; i < 4; i++ ) {
			if ( stationCars[kind][i][0] > -1 && stationCars[kind][i][2] == 1 ) {
				for ( i2 = 0; i2 < 3; i2++ )
					if ( trainCars[x][i2][0] == -1 ) {
						// Emptying slot 3 leaves no gap, so only slots 0 to 2 mark the queue for
						// compacting.
						if ( i < 3 ) b = true;
						trainCars[x][i2][0] = stationCars[kind][i][0];
						trainCars[x][i2][1] = stationCars[kind][i][1];
						carCount[x + cellCount]++;
						clearStationCar(kind, i);
						if ( selectedIndex == kind && selectedSlot == i ) {
							selectedIndex = x + cellCount;
							// A selected car follows onto the train, at the slot given by the
							// train's car count minus one.
							selectedSlot = carCount[selectedIndex] - 1;
						}
						if ( selectedIndex == kind || selectedIndex == x + cellCount ) {
							// Starts the boarding animation for the new train slot, remembering
							// the queue slot it came from.
							cursorMap[i2][0] = 0;
		            		cursorMap[i2][1] = i;
		            	}
						break;
					}
				// No free slot: the car stays, and the caller plays the rejected tune.
				if ( i2 == 3 ) noroom = true;
				// The flag drops to 0 either way, so a car that did not fit stops trying until it
				// is toggled again.
				stationCars[kind][i][2] = 0;
			}
		}

		// Resort queue
	    if ( b )
		    for ( i = 0; i < 3; i++ )
			    for ( i2 = 3; i2 > 0; i2-- )
				    if ( stationCars[kind][i2][0] > -1 && stationCars[kind][i2 - 1][0] == -1 ) {
					    // Three passes shift cars down into empty lower slots; cars in slots 1 and
					    // 3 end up in 0 and 1.
					    stationCars[kind][i2 - 1][0] = stationCars[kind][i2][0];
						stationCars[kind][i2 - 1][1] = stationCars[kind][i2][1];
						clearStationCar(kind, i2);
						// Undoes the decrement done by clearStationCar, since the car stays in the
						// queue.
						carCount[kind]++;
						// The selection moves with its car.
						if ( selectedIndex == kind && selectedSlot == i2 )
							selectedSlot--;
					}

        // Add to queue
	    for ( i = 0; i < 3; i++ ) {
            // Cars taken off go to the first free queue slot; those placed get a leaving
            // animation.
            if ( a[i][0] > -1 ) {
            	for ( i2 = 0; i2 < 4; i2++ )
            		if ( stationCars[kind][i2][0] == -1 ) {
               			stationCars[kind][i2][0] = a[i][0];
               			stationCars[kind][i2][1] = a[i][1];
               			carCount[kind]++;
               			a[i][0] = -1;
		                if ( selectedIndex == kind || selectedIndex == x + cellCount ) {
		            		highlightMap[i][0] = 0;
		            		highlightMap[i][1] = i2;
		            	}
		                if ( selectedIndex == x + cellCount && selectedSlot == i ) {
		            		// A selected car follows into the queue.
		            		selectedIndex = kind;
		            		selectedSlot = i2;
		            	}
		                break;
               		}
            }
	    }

        // Add to exit row
	    for ( i = 0; i < 3; i++ )
	    	if ( a[i][0] > -1 ) {
		        // Cars that found no queue slot go back onto the train, which also counts as no
		        // room.
		        for ( i2 = 0; i2 < 3; i2++ )
		            if ( trainCars[x][i2][0] == -1 ) {
		                noroom = true;
		                trainCars[x][i2][0] = a[i][0];
		                trainCars[x][i2][1] = a[i][1];
		                carCount[x + cellCount]++;
		                if ( selectedIndex == x + cellCount && selectedSlot == i )
		            		selectedSlot = i2;
		                break;
		            }
	    	}

        // Resort
        if ( r != -1 )
	        for ( i = 0; i < 2; i++ )
	            for ( i2 = 2; i2 > 0; i2-- )
	                if ( trainCars[x][i2][0] > -1 && trainCars[x][i2 - 1][0] == -1 ) {
	                    // Two passes close the gaps among the three train slots.
	                    trainCars[x][i2 - 1][0] = trainCars[x][i2][0];
	                    trainCars[x][i2 - 1][1] = trainCars[x][i2][1];
	                    clearTrainCar(x, i2);
		                // Offsets the decrement in clearTrainCar, as the car only changes slot.
		                carCount[x + cellCount]++;
		                if ( selectedIndex == x + cellCount && selectedSlot == i2 )
		            		selectedSlot--;
	                }

        // true asks the caller to play the rejected tune.
        return noroom;
    }

    /**
     * Frees one queue slot and lowers that station's count; the go flag resets to 0, so a car
     * moved in later waits until toggled.
     */
    protected static final void clearStationCar(int kind, int i) {
    	
		carCount[kind]--;
		stationCars[kind][i][0] = -1;
		stationCars[kind][i][1] = 0;
		stationCars[kind][i][2] = 0;
		stationCars[kind][i][3] = 0;
    }

    /**
     * Sets field 2 to 1 while clearStationCar sets it to 0; rows of trainCars are counted at
     * carCount[i + cellCount].
     */
    protected static final void clearTrainCar(int i, int i2) {
    	
		// Frees one train slot; a car moved in later keeps the flag 1 left here and rides on until
		// toggled.
		carCount[i + cellCount]--;
		trainCars[i][i2][0] = -1;
		trainCars[i][i2][1] = 0;
		trainCars[i][i2][2] = 1;
		trainCars[i][i2][3] = 0;
    }

    /**
	 * Returns the cycle length of a lane kind for the current district
     */
    protected static final int cycleLength(int lane) {
    	
    	// Unknown districts fall through to the last set, as in lookupValue.
    	if ( district == 100 )
    		if ( lane == 0 ) return 72;
    		else return 164;
    	else if ( district == 200 )
    		if ( lane == 0 ) return 243;
    		else if ( lane == 1 ) return 54;
    		else return 250;
    	else if ( district == 300 )
    		if ( lane == 1 ) return 217;
    		else return 359;
    	else if ( district == 400 )
    		if ( lane == 0 ) return 162;
    		else if ( lane == 1 ) return 259;
    		else return 180;
    	else if ( district == 500 )
    		if ( lane == 0 ) return 349;
    		else if ( lane == 1 ) return 305;
    		else return 147;
    	else
    		if ( lane == 0 ) return 179;
    		else if ( lane == 1 ) return 226;
    		else return 174;
    }

    /**
	 * Updates the boarding slots of the tracks whose spawn lines up with a row
     * @param row The row to be updated
     * @return whether a spawn belonging to another row lines up with this row
     */
    protected static final boolean updateBoarding(int row) {
    	
    	// Returns true when this train must wait: it is 12 steps before a station whose indicator
    	// names another train.
    	boolean b = false;
        int track, cycleLength, i = -1, laneKind;

        if ( row < baseCount ) laneKind = 0;
        else if ( row < thirdTrainStart ) laneKind = 1;
        else laneKind = 2;

        cycleLength = cycleLength(laneKind);

        // Update boarding / activity
        for ( track = 0; track < cellCount << 1; track++ ) {
			// Only the station rows are scanned, two per station, so track >> 1 is the station.
			// For a stop at step 5 in a 72-step cycle, the approach starts at step 65.
			if ( stopPositions[track][laneKind] > - 1 ) {
				// Is row a spawn?
				if ( ( stopPositions[track][laneKind] - 12 >= 0 &&
					cellTable[row][4] == stopPositions[track][laneKind] - 12 ) ||
					// Spawn on next cycle
					( stopPositions[track][laneKind] - 12 < 0 &&
					cellTable[row][4] == stopPositions[track][laneKind] - 12 + cycleLength ) )
		         	if ( nextTrain[track >> 1] != row ) {
		             	// Another train is due here, so this one holds 12 steps short.
		             	b = true;
		             	continue;
		         	} else if ( boardedSlots[track >> 1][0] > -1 ) {
			            // The station already holds a resting train, so this one becomes its
			            // companion.
			            companionStates[track >> 1][0] = row;
			            companionStates[track >> 1][1] = 112;
			            companionStates[track >> 1][2] = 0;
			            companionStates[track >> 1][3] = -144;
			            companionStates[track >> 1][4] = 0;
			        } else {
			            // Counter 0 with [1] at 112 starts the approach; it reaches the resting
			            // layout after 12 steps, as the train reaches the stop.
			            boardedSlots[track >> 1][0] = row;
			            boardedSlots[track >> 1][1] = 112;
			            boardedSlots[track >> 1][2] = 0;
			            boardedSlots[track >> 1][3] = -144;
			            boardedSlots[track >> 1][4] = 0;
			        }
		         else if ( boardedSlots[track >> 1][0] == row &&
					cellTable[row][4] == ( stopPositions[track][laneKind] + 10 + cycleLength ) % cycleLength )
		            if ( nextTrain[track >> 1] == companionStates[track >> 1][0] ) {
		                // Ten steps after the stop the train leaves: the companion takes its place
		                // if it is the next train, otherwise the station is cleared.
		                boardedSlots[track >> 1][0] = companionStates[track >> 1][0];
		                boardedSlots[track >> 1][1] = companionStates[track >> 1][1];
		                boardedSlots[track >> 1][2] = companionStates[track >> 1][2];
		                boardedSlots[track >> 1][3] = companionStates[track >> 1][3];
		                boardedSlots[track >> 1][4] = companionStates[track >> 1][4];
		                companionStates[track >> 1][0] = -1;
		            } else boardedSlots[track >> 1][0] = -1;
			}
        }

        // A false result lets updateFrame advance the train one step.
        return b;
    }

    // Cursor position
    protected static int cursorX;

  /**
   * Moves the animation of one cell entry a step along a script picked by district and by which
   * band kind falls in. Row 4 is the step counter, which this method only reads or resets to 0;
   * row 2 is set at fixed steps. Returns true on the listed steps and on every restart, otherwise
   * false.
   */
  protected static final boolean advanceTrain(int kind) {
    // Any district other than 100, 200, 300, 400 or 500 falls through to the final else script.
    if (district == 100) {
        // At district 100 there is no thirdTrainStart band: every kind at or above baseCount uses the
        // threshold 2 script.
        if (kind < baseCount) {
            // Step counter reached the end of the cycle: restart it
            if (cellTable[kind][4] >= cycleLength(0)) {
                // The restart puts the train back at its fixed start, 74, 46, the layout's
                // position for row 0, and returns true so it stops at step 0.
                cellTable[kind][0] = 74;
                cellTable[kind][1] = 46;
                cellTable[kind][4] = 0;
                return true;
            }
            // The threshold test runs first, so a case at or above cycleLength(0) can never match
            // here.
            switch (cellTable[kind][4]) {
                case 6:
                    cellTable[kind][1] = 41;
                    cellTable[kind][2] = 1;
                    break;
                // Step 36 is stopPositions[2][0], place 1.
                case 36:
                    return true;
                case 42:
                    cellTable[kind][1] = 46;
                    cellTable[kind][2] = 0;
                    break;
          }
    } else {
        // Threshold 2 covers every kind not below baseCount at this district, including kinds
        // below thirdTrainStart.
        if (cellTable[kind][4] >= cycleLength(2)) {
            // Lane 2 of district 100 restarts at 79, 21 after cycleLength(2), 164 steps.
            cellTable[kind][0] = 79;
            cellTable[kind][1] = 21;
            cellTable[kind][4] = 0;
            return true;
        }
        switch (cellTable[kind][4]) {
            case 6:
                cellTable[kind][0] = 84;
                cellTable[kind][2] = 2;
                break;
            // These steps match the lane 2 stops in stopPositions rows 4, 7 and 5.
            case 26:
            case 103:
            case 133:
                return true;
            case 46:
                cellTable[kind][2] = 5;
                break;
            // Stops that also turn the train return true after changing direction.
            case 56:
                cellTable[kind][2] = 2;
                return true;
            case 87:
                cellTable[kind][0] = 69;
                cellTable[kind][2] = 3;
                return true;
            case 121:
                cellTable[kind][2] = 4;
                break;
            case 131:
                cellTable[kind][2] = 3;
                break;
        }
    }
} else if (district == 200) {
    // The bands are tested in order baseCount, then thirdTrainStart. A kind below both takes the first
    // script, and if thirdTrainStart is not above baseCount the middle script is never reached.
    if (kind < baseCount) {
        // District B lane 0: a 243-step cycle.
        if (cellTable[kind][4] >= cycleLength(0)) {
            cellTable[kind][0] = 92;
            cellTable[kind][1] = 48;
            cellTable[kind][4] = 0;
            return true;
        }
        switch (cellTable[kind][4]) {
            case 11:
                cellTable[kind][2] = 3;
                break;
            case 29:
                cellTable[kind][2] = 6;
                break;
            case 39:
                cellTable[kind][2] = 1;
                break;
            // 65, 113, 143, 178 and 208 are this lane's stops in stopPositions column 0.
            case 65:
            case 113:
            case 143:
            case 178:
            case 208:
                return true;
            case 71:
                cellTable[kind][1] = 25;
                cellTable[kind][2] = 0;
                break;
            case 100:
                cellTable[kind][2] = 7;
                break;
            case 107:
                cellTable[kind][2] = 2;
                break;
            case 119:
                cellTable[kind][2] = 1;
                break;
            case 167:
                cellTable[kind][2] = 5;
                break;
            case 177:
                cellTable[kind][2] = 1;
                break;
            case 184:
                cellTable[kind][1] = 58;
                cellTable[kind][2] = 0;
                break;
            case 192:
                cellTable[kind][2] = 4;
                break;
            case 202:
                cellTable[kind][2] = 0;
                break;
        }

    } else if (kind < thirdTrainStart) {
        // Lane 1 restarts after 54 steps and stops at 27.
        if (cellTable[kind][4] >= cycleLength(1)) {
            cellTable[kind][0] = 68;
            cellTable[kind][1] = 69;
            cellTable[kind][4] = 0;
            return true;
        }
        switch (cellTable[kind][4]) {
            case 6:
                cellTable[kind][0] = 63;
                cellTable[kind][2] = 3;
                break;
            case 27:
                return true;
            case 33:
                cellTable[kind][0] = 68;
                cellTable[kind][2] = 2;
                break;
        }

    } else {
        // Lane 2 restarts after 250 steps; its stops are 84, 160 and 211.
        if (cellTable[kind][4] >= cycleLength(2)) {
            cellTable[kind][0] = 51;
            cellTable[kind][1] = 25;
            cellTable[kind][4] = 0;
            return true;
        }
        switch (cellTable[kind][4]) {
            case 6:
                cellTable[kind][2] = 3;
                break;
            case 20:
                cellTable[kind][2] = 6;
                break;
            case 25:
                cellTable[kind][2] = 1;
                break;
            case 84:
                cellTable[kind][1] = 1;
                cellTable[kind][2] = 0;
                return true;
            case 146:
                cellTable[kind][2] = 7;
                break;
            case 154:
                cellTable[kind][2] = 2;
                break;
            case 160:
            case 211:
                return true;
            case 166:
                cellTable[kind][2] = 1;
                break;
            case 183:
                cellTable[kind][2] = 5;
                break;
            case 198:
                cellTable[kind][2] = 2;
                break;
            case 217:
                cellTable[kind][0] = 34;
                cellTable[kind][2] = 3;
                break;
            case 233:
                cellTable[kind][2] = 4;
                break;
            case 245:
                cellTable[kind][2] = 0;
                break;
        }
    }
} else if (district == 300) {
    // At district 300 there is no baseCount band. Every kind below thirdTrainStart, including those below
    // baseCount, uses threshold 1.
    if (kind < thirdTrainStart) {
        // District C lane 1 restarts after 217 steps; its stops 33, 69, 110, 136 and 172 match
        // column 1.
        if (cellTable[kind][4] >= cycleLength(1)) {
            cellTable[kind][0] = 87;
            cellTable[kind][1] = 85;
            cellTable[kind][4] = 0;
            return true;
        }
        switch (cellTable[kind][4]) {
            case 6:
                cellTable[kind][1] = 80;
                cellTable[kind][2] = 1;
                break;
            case 20:
                cellTable[kind][2] = 6;
                break;
            case 31:
                cellTable[kind][2] = 3;
                break;
            case 33:
            case 69:
            case 136:
            case 172:
                return true;
            case 110:
                cellTable[kind][0] = 62;
                cellTable[kind][2] = 2;
                return true;
            case 192:
                cellTable[kind][2] = 7;
                break;
            case 206:
                cellTable[kind][2] = 0;
                break;
        }
    } else {
        // Lane 2 restarts after 359 steps; its stops 26, 76, 100, 176, 237, 266 and 328 match
        // column 2.
        if (cellTable[kind][4] >= cycleLength(2)) {
            cellTable[kind][0] = 87;
            cellTable[kind][1] = 62;
            cellTable[kind][4] = 0;
            return true;
        }
        switch (cellTable[kind][4]) {
            case 6:
                cellTable[kind][1] = 57;
                cellTable[kind][2] = 1;
                break;
            case 26:
            case 76:
            case 100:
            case 237:
            case 266:
            case 328:
                return true;
            case 51:
                cellTable[kind][2] = 6;
                break;
            case 60:
                cellTable[kind][2] = 3;
                break;
            case 82:
                cellTable[kind][2] = 0;
                break;
            case 176:
                cellTable[kind][1] = 22;
                cellTable[kind][2] = 1;
                return true;
            case 277:
                cellTable[kind][2] = 2;
                break;
            case 305:
                cellTable[kind][2] = 7;
                break;
            case 317:
                cellTable[kind][2] = 0;
                break;
        }
    }
} else if (district == 400) {
    // District D lane 0 restarts after 162 steps and stops at 27, 81 and 130.
    if (kind < baseCount) {
        if (cellTable[kind][4] >= cycleLength(0)) {
            cellTable[kind][0] = 98;
            cellTable[kind][1] = 78;
            cellTable[kind][4] = 0;
            return true;
        }
        switch (cellTable[kind][4]) {
            case 6:
                cellTable[kind][1] = 73;
                cellTable[kind][2] = 1;
                break;
            case 27:
            case 81:
            case 130:
                return true;
            case 53:
                cellTable[kind][2] = 6;
                break;
            case 78:
                cellTable[kind][2] = 1;
                break;
            case 87:
                cellTable[kind][1] = 53;
                cellTable[kind][2] = 0;
                break;
            case 93:
                cellTable[kind][2] = 7;
                break;
            case 118:
                cellTable[kind][2] = 0;
                break;
        }
    } else if (kind < thirdTrainStart) {
        // Lane 1 restarts after 259 steps and stops at 74, 100, 116, 193 and 236.
        if (cellTable[kind][4] >= cycleLength(1)) {
            cellTable[kind][0] = 14;
            cellTable[kind][1] = 48;
            cellTable[kind][4] = 0;
            return true;
        }
        switch (cellTable[kind][4]) {
            case 6:
                cellTable[kind][2] = 3;
                break;
            case 26:
                cellTable[kind][2] = 4;
                break;
            case 42:
                cellTable[kind][2] = 0;
                break;
            case 74:
            case 116:
            case 193:
                return true;
            case 80:
                cellTable[kind][2] = 3;
                break;
            case 100:
                cellTable[kind][0] = 77;
                cellTable[kind][2] = 2;
                return true;
            case 127:
                cellTable[kind][2] = 1;
                break;
            case 167:
                cellTable[kind][2] = 5;
                break;
            case 180:
                cellTable[kind][2] = 2;
                break;
            case 204:
                cellTable[kind][2] = 1;
                break;
            case 236:
                cellTable[kind][1] = 48;
                cellTable[kind][2] = 0;
                return true;
        }
    } else {
        // Lane 2 restarts after 180 steps and stops at 27, 62, 95, 123 and 153.
        if (cellTable[kind][4] >= cycleLength(2)) {
            cellTable[kind][0] = 98;
            cellTable[kind][1] = 17;
            cellTable[kind][4] = 0;
            return true;
        }
        switch (cellTable[kind][4]) {
            case 6:
                cellTable[kind][1] = 12;
                cellTable[kind][2] = 1;
                break;
            case 27:
            case 62:
            case 95:
            case 123:
            case 153:
                return true;
            case 38:
                cellTable[kind][2] = 2;
                break;
            case 101:
                cellTable[kind][0] = 77;
                cellTable[kind][2] = 3;
                break;
            case 159:
                cellTable[kind][2] = 0;
                break;
        }
    }
} else if (district == 500) {
        // District E lane 0 restarts after 349 steps and stops at 39, 77, 151, 208, 241, 280 and
        // 322.
        if (kind < baseCount) {
            if (cellTable[kind][4] >= cycleLength(0)) {
                cellTable[kind][0] = 18;
                cellTable[kind][1] = 49;
                cellTable[kind][4] = 0;
                return true;
            }
            switch (cellTable[kind][4]) {
                case 39:
                case 77:
                case 151:
                case 208:
                case 241:
                case 280:
                    return true;
                case 88:
                    cellTable[kind][2] = 3;
                    break;
                case 108:
                    cellTable[kind][2] = 6;
                    break;
                case 125:
                    cellTable[kind][2] = 1;
                    break;
                case 157:
                    cellTable[kind][1] = 17;
                    cellTable[kind][2] = 0;
                    break;
                case 186:
                    cellTable[kind][2] = 7;
                    break;
                case 200:
                    cellTable[kind][2] = 2;
                    break;
                case 214:
                    cellTable[kind][2] = 1;
                    break;
                case 322:
                    cellTable[kind][1] = 49;
                    cellTable[kind][2] = 0;
                    return true;
            }
        } else if (kind < thirdTrainStart) {
            // Lane 1 restarts after 305 steps and stops at 65, 98, 129, 145, 178, 236 and 278.
            if (cellTable[kind][4] >= cycleLength(1)) {
                cellTable[kind][0] = 18;
                cellTable[kind][1] = 83;
                cellTable[kind][4] = 0;
                return true;
            }
            switch (cellTable[kind][4]) {
                case 36:
                    cellTable[kind][2] = 4;
                    break;
                case 49:
                    cellTable[kind][2] = 3;
                    break;
                case 65:
                case 98:
                case 145:
                case 178:
                case 236:
                    return true;
                case 85:
                    cellTable[kind][2] = 6;
                    break;
                case 96:
                    cellTable[kind][2] = 3;
                    break;
                case 129:
                    cellTable[kind][0] = 50;
                    cellTable[kind][2] = 2;
                    return true;
                case 165:
                    cellTable[kind][2] = 7;
                    break;
                case 176:
                    cellTable[kind][2] = 2;
                    break;
                case 208:
                    cellTable[kind][2] = 5;
                    break;
                case 218:
                    cellTable[kind][2] = 1;
                    break;
                case 278:
                    cellTable[kind][1] = 83;
                    cellTable[kind][2] = 0;
                    return true;
            }
        } else {
            // Lane 2 restarts after 147 steps and stops at 30, 70 and 112.
            if (cellTable[kind][4] >= cycleLength(2)) {
                cellTable[kind][0] = 23;
                cellTable[kind][1] = 73;
                cellTable[kind][4] = 0;
                return true;
            }
            switch (cellTable[kind][4]) {
                case 6:
                    cellTable[kind][0] = 28;
                    cellTable[kind][2] = 3;
                    break;
                case 30:
                case 70:
                case 112:
                    return true;
                case 53:
                    cellTable[kind][2] = 4;
                    break;
                case 68:
                    cellTable[kind][2] = 0;
                    break;
                case 76:
                    cellTable[kind][1] = 12;
                    cellTable[kind][2] = 1;
                    break;
                case 85:
                    cellTable[kind][2] = 5;
                    break;
                case 103:
                    cellTable[kind][2] = 2;
                    break;
            }
        }
    } else {
        // Fallback script for any other district value, including 0 or negative.
        if (kind < baseCount) {
            // District F lane 0 restarts after 179 steps and stops at 62, 93 and 114.
            if (cellTable[kind][4] >= cycleLength(0)) {
                cellTable[kind][0] = 70;
                cellTable[kind][1] = 76;
                cellTable[kind][4] = 0;
                return true;
            }
            switch (cellTable[kind][4]) {
                case 6:
                    cellTable[kind][1] = 81;
                    cellTable[kind][2] = 0;
                    break;
                case 29:
                    cellTable[kind][2] = 4;
                    break;
                case 48:
                    cellTable[kind][2] = 3;
                    break;
                case 62:
                case 114:
                    return true;
                case 68:
                    cellTable[kind][2] = 0;
                    break;
                case 93:
                    cellTable[kind][1] = 38;
                    cellTable[kind][2] = 1;
                    return true;
                case 125:
                    cellTable[kind][2] = 2;
                    break;
                case 147:
                    cellTable[kind][2] = 5;
                    break;
                case 163:
                    cellTable[kind][2] = 1;
                    break;
            }
        } else if (kind < thirdTrainStart) {
            // Lane 1 restarts after 226 steps and stops at 46, 89, 127, 173 and 207.
            if (cellTable[kind][4] >= cycleLength(1)) {
                cellTable[kind][0] = 10;
                cellTable[kind][1] = 64;
                cellTable[kind][4] = 0;
                return true;
            }
            switch (cellTable[kind][4]) {
                case 22:
                    cellTable[kind][2] = 4;
                    break;
                case 43:
                    cellTable[kind][2] = 0;
                    break;
                case 46:
                case 89:
                case 127:
                case 173:
                    return true;
                case 95:
                    cellTable[kind][1] = 38;
                    cellTable[kind][2] = 1;
                    break;
                case 148:
                    cellTable[kind][2] = 5;
                    break;
                case 169:
                    cellTable[kind][2] = 1;
                    break;
                case 207:
                    cellTable[kind][1] = 64;
                    cellTable[kind][2] = 0;
                    return true;
            }
        } else {
            // Lane 2 restarts after 174 steps and stops at 34, 60, 92, 109 and 135.
            if (cellTable[kind][4] >= cycleLength(2)) {
                cellTable[kind][0] = 65;
                cellTable[kind][1] = 71;
                cellTable[kind][4] = 0;
                return true;
            }
            switch (cellTable[kind][4]) {
                case 6:
                    cellTable[kind][0] = 60;
                    cellTable[kind][2] = 3;
                    break;
                case 34:
                case 60:
                case 109:
                case 135:
                    return true;
                case 92:
                    cellTable[kind][0] = 65;
                    cellTable[kind][2] = 2;
                    return true;
            }
        }
    }
    // Any other step is a plain move.
    return false;
}

 // Draws the label with a black drop shadow, then in the given colour
 static protected final void drawColoredText(String label, int x, int y, int color) {
    // Shadow one pixel right and down.
    setColor(0, 0, 0);
        drawText(label, x + 1, y + 1);

    switch (color) {
        case 2:
            setColor(255, 152, 9);
            break;
        case 1:
            setColor(255, 255, 0);
            break;
        case 4:
            setColor(255, 0, 0);
            break;
        case 5:
            setColor(0, 255, 0);
            break;
        case 6:
            setColor(0, 0, 255);
            break;
        case 3:
            setColor(0, 255, 255);
            break;
        // Colour 0 and any value outside 1 to 6 draw white.
        default:
            setColor(255, 255, 255);
    }

    drawText(label, x, y);
 }

    /**
     * A grey 3 by 3 box around the 2 by 2 go marker of a queued car.
     */
    static protected final void drawHighlight(int highlightCellX, int highlightCellY, int go) {
    setColor(120, 120, 120);
    drawRectangle(highlightCellX - 1, highlightCellY - 1, 3, 3);
    drawMarker(highlightCellX, highlightCellY, go);
 }

    /**
     * Draws nothing when the selected place is empty.
     */
    protected static final void drawCursor() {
        if (carCount[selectedIndex] > 0) {
            // && binds tighter than ||, so onHold alone always selects the frame image, whatever
            // the blink state.
            if (isBlinkOn() && !slowBlinkOn || onHold) {
                // A 10x10 frame placed 4 pixels up and left of the cursor; for cursor (50, 30) it
                // spans 46 to 55 and 26 to 35. Indexes below cellCount read stationCars; the rest
                // read trainCars shifted down by cellCount, so index cellCount maps to
                // trainCars[0].
                drawClippedSprite(cursorX - 4, cursorY - 4, 10, 10,
                        selectedIndex < cellCount ? stationCars[selectedIndex][selectedSlot][2]
                                : trainCars[selectedIndex - cellCount][selectedSlot][2], 2);
            } else {
                // Black crosshair corners around a white centre
                setColor(0, 0, 0);
                drawLine(cursorX - 2, cursorY - 2, cursorX - 1, cursorY - 2);
                drawLine(cursorX + 2, cursorY - 2, cursorX + 3, cursorY - 2);
                drawLine(cursorX + 3, cursorY - 1, cursorX - 2, cursorY - 1);
                drawLine(cursorX + 3, cursorY + 2, cursorX - 2, cursorY + 2);
                drawLine(cursorX + 2, cursorY + 3, cursorX + 3, cursorY + 3);
                drawLine(cursorX - 2, cursorY + 3, cursorX - 1, cursorY + 3);
                setColor(255, 255, 255);
                drawRectangle(cursorX - 1, cursorY - 1, 3, 3);
            }
        }
    }

    // Draws a 2x2 marker: red when go is 0, green otherwise
    protected static final void drawMarker(int x, int y, int go) {
        if (go == 0) {
            setColor(255, 0, 0);
        } else {
            setColor(0, 255, 0);
        }
        drawLine(x, y, x, y + 1);
        drawLine(x + 1, y, x + 1, y + 1);
    }

	/**
	 * First dimension is color <tt>id</tt>. Second dimension is the <tt>RGB</tt> value of the color
	 * represented by <tt>id</tt>.
	 */
	protected static final int[][] palette = {{203, 73, 52}, {41, 158, 45}, {52, 119, 203}};
	/**
	 * Lighter shade of each color in <tt>palette</tt>, indexed by the same color <tt>id</tt>.
	 */
	protected static final int[][] SHADE_COLORS = {{230, 117, 99}, {51, 187, 68}, {97, 156, 230}};

	/**
	 * Number of entries returned by <tt>buildMoveList</tt>.
	 */
	protected static int activeSpawns;

	/**
	 * Pieces below this index use the first palette color.
	 */
	protected static int baseCount;

	/**
	 * Pieces below this index (and not below <tt>baseCount</tt>) use the second palette color.
	 */
	protected static int thirdTrainStart;

	/**
	 * x, y, state, ...
	 */
	protected static int[][] cellTable;

	/**
	 * Help demo: a three-line track and a default piece sliding right with demoStep, from x 60 to
	 * 90, with the cursor on its front.
	 */
	protected static final void drawStatusBar() {
		setColor(palette[0][0], palette[0][1], palette[0][2]);
		drawLine(24, 98, 102, 98);
		drawLine(24, 100, 102, 100);
		setColor(SHADE_COLORS[0][0], SHADE_COLORS[0][1], SHADE_COLORS[0][2]);
		drawLine(24, 99, 102, 99);
		drawPiece(-1, demoStep + 60, 100, true);
		// Cursor at the piece's slot 0 with direction 0, so x is demoStep + 64.
		cursorX = slotX(0, demoStep + 60, 0);
		cursorY = slotY(0, 100, 0);
		// While blinking is on and slowBlinkOn is false, a sprite covers the cursor; otherwise the
		// cursor outline is drawn by hand.
		if(isBlinkOn() && !slowBlinkOn){
			drawClippedSprite(cursorX - 4, cursorY - 4, 10, 10, 1, 2);
		}
		else{
			drawMarker(cursorX, cursorY, 1);
			setColor(0, 0, 0);
			drawLine(cursorX - 2, cursorY - 2, cursorX - 1, cursorY - 2);
			drawLine(cursorX + 2, cursorY - 2, cursorX + 3, cursorY - 2);
			drawLine(cursorX + 3, cursorY - 1, cursorX - 2, cursorY - 1);
			drawLine(cursorX + 3, cursorY + 2, cursorX - 2, cursorY + 2);
			drawLine(cursorX + 2, cursorY + 3, cursorX + 3, cursorY + 3);
			drawLine(cursorX - 2, cursorY + 3, cursorX - 1, cursorY + 3);
			setColor(255, 255, 255);
			drawRectangle(cursorX - 1, cursorY - 1, 3, 3);
		}
	}

	/**
	 * Orange box with black edges and cut corners; the fill covers x+1 to x+width-1.
	 */
	protected static final void drawFrame(int x, int y, int width, int height) {
		setColor(255, 170, 0);
		fillRectangle(x + 1, y + 1, width - 1, height - 1);
		setColor(0, 0, 0);
		drawLine(x + 2, y, x + width - 2, y); // top
		drawLine(x + 2, y + height, x + width - 2, y + height); // bottom
		drawLine(x, y + 2, x, y + height - 2); // left
		drawLine(x + width, y + 2, x + width, y + height - 2); // right
		drawLine(x + 1, y + 1, x + 1, y + 1); // top-left
		drawLine(x + width - 1, y + 1, x + width - 1, y + 1); // top-right
		drawLine(x + 1, y + height - 1, x + 1, y + height - 1); // bottom-left
		drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1); // bottom-right
	}

	/**
	 * Draws a piece at the given position, oriented by its state, followed by its markers.
	 *
	 * @param cell The index of the piece in <tt>cellTable</tt>, or -1 to draw a default piece only
	 * (no markers are drawn then).
	 * @param x
	 * @param y
	 * @param hidden If <tt>true</tt>, state 0 is used instead of the piece's own state.
	 */
	protected static final void drawPiece(int cell, int x, int y, boolean hidden) {
		// car is this piece's carCount index; for the default piece it is cellCount - 1, but the
		// method returns before using it.
		final int car = cell + cellCount;
		int state;
		if (hidden) {
			state = 0;
		} else {
			state = cellTable[cell][2];
		}
		// The color follows index ranges: below baseCount is color 0, below thirdTrainStart is color 1, the
		// rest color 2. The default piece (-1) always uses color 0.
		final int tone = cell == -1 ? 0 : cell < baseCount ? 0 : cell < thirdTrainStart ? 1 : 2;
		setColor(palette[tone][0], palette[tone][1], palette[tone][2]);
		drawLine(x + 1, y + 1, x + 1, y + 2);
		drawLine(x + 2, y + 1, x + 2, y + 2);
		// State pairs share a shape: 0 and 1 horizontal, 2 and 3 vertical, 4 and 5 one diagonal, 6
		// and 7 the other. The white pixels mark the front, for example x+6 for state 0 and x-3
		// for state 1.
		if (cell != -1 && state != 0 && state != 1) {
			if (state != 2 && state != 3) {
				if (state != 4 && state != 5) {
					drawLine(x - 1, y - 1, x - 1, y);
					drawLine(x, y - 1, x, y);
					drawLine(x + 3, y + 3, x + 3, y + 4);
					drawLine(x + 4, y + 3, x + 4, y + 4);
					setColor(SHADE_COLORS[tone][0], SHADE_COLORS[tone][1], SHADE_COLORS[tone][2]);
					drawLine(x, y - 2, x + 5, y + 3);
					drawLine(x - 2, y, x + 3, y + 5);
					setColor(0, 0, 0);
					drawLine(x + 1, y, x, y + 1);
					drawLine(x + 3, y + 2, x + 2, y + 3);
					drawLine(x - 2, y - 3, x - 3, y - 2);
					drawLine(x - 1, y - 3, x - 3, y - 1);
					drawLine(x - 1, y - 2, x - 2, y - 1);
					drawLine(x + 4, y + 5, x + 4, y + 6);
					drawLine(x + 5, y + 4, x + 5, y + 6);
					drawLine(x + 6, y + 4, x + 6, y + 5);
					if (state == 6) {
						drawLine(x, y - 2, x, y - 2);
						drawLine(x - 2, y, x - 2, y);
						setColor(255, 255, 255);
						drawLine(x - 1, y - 2, x - 2, y - 2);
						drawLine(x - 2, y - 1, x - 2, y - 1);
					} else {
						drawLine(x + 3, y + 5, x + 3, y + 5);
						drawLine(x + 5, y + 3, x + 5, y + 3);
						setColor(255, 255, 255);
						drawLine(x + 4, y + 5, x + 5, y + 5);
						drawLine(x + 5, y + 4, x + 5, y + 4);
					}
				} else {
					drawLine(x + 3, y - 1, x + 3, y);
					drawLine(x + 4, y - 1, x + 4, y);
					drawLine(x - 1, y + 3, x - 1, y + 4);
					drawLine(x, y + 3, x, y + 4);
					setColor(SHADE_COLORS[tone][0], SHADE_COLORS[tone][1], SHADE_COLORS[tone][2]);
					drawLine(x - 2, y + 3, x + 3, y - 2);
					drawLine(x, y + 5, x + 5, y);
					setColor(0, 0, 0);
					drawLine(x + 2, y, x + 3, y + 1);
					drawLine(x, y + 2, x + 1, y + 3);
					drawLine(x + 4, y - 2, x + 5, y - 1);
					drawLine(x + 4, y - 3, x + 6, y - 1);
					drawLine(x + 5, y - 3, x + 6, y - 2);
					drawLine(x - 2, y + 4, x - 1, y + 5);
					drawLine(x - 3, y + 4, x - 1, y + 6);
					drawLine(x - 3, y + 5, x - 2, y + 6);
					if (state == 4) {
						drawLine(x + 3, y - 2, x + 3, y - 2);
						drawLine(x + 5, y, x + 5, y);
						setColor(255, 255, 255);
						drawLine(x + 4, y - 2, x + 5, y - 2);
						drawLine(x + 5, y - 1, x + 5, y - 1);
					} else {
						drawLine(x - 2, y + 3, x - 2, y + 3);
						drawLine(x, y + 5, x, y + 5);
						setColor(255, 255, 255);
						drawLine(x - 2, y + 4, x - 2, y + 5);
						drawLine(x - 1, y + 5, x - 1, y + 5);
					}
				}
			} else {
				drawLine(x + 1, y - 2, x + 1, y - 1);
				drawLine(x + 2, y - 2, x + 2, y - 1);
				drawLine(x + 1, y + 4, x + 1, y + 5);
				drawLine(x + 2, y + 4, x + 2, y + 5);
				setColor(SHADE_COLORS[tone][0], SHADE_COLORS[tone][1], SHADE_COLORS[tone][2]);
				drawLine(x, y - 2, x, y - 1);
				drawLine(x, y + 1, x, y + 2);
				drawLine(x, y + 4, x, y + 5);
				drawLine(x + 3, y - 2, x + 3, y - 1);
				drawLine(x + 3, y + 1, x + 3, y + 2);
				drawLine(x + 3, y + 4, x + 3, y + 5);
				setColor(0, 0, 0);
				drawLine(x + 1, y, x + 2, y);
				drawLine(x + 1, y - 4, x + 2, y - 4);
				drawLine(x + 1, y + 3, x + 2, y + 3);
				drawLine(x + 1, y + 7, x + 2, y + 7);
				drawLine(x, y - 3, x + 3, y - 3);
				drawLine(x, y + 6, x + 3, y + 6);
				// State 2 heads down, so its white end is at the bottom (y+6); state 3's is at the
				// top.
				if (state == 2) {
					drawLine(x, y + 5, x, y + 5);
					drawLine(x + 3, y + 5, x + 3, y + 5);
					setColor(255, 255, 255);
					drawLine(x + 1, y + 6, x + 2, y + 6);
				} else {
					drawLine(x, y - 2, x, y - 2);
					drawLine(x + 3, y - 2, x + 3, y - 2);
					setColor(255, 255, 255);
					drawLine(x + 1, y - 3, x + 2, y - 3);
				}
			}
		} else {
			drawLine(x + 4, y + 1, x + 4, y + 2);
			drawLine(x + 5, y + 1, x + 5, y + 2);
			drawLine(x - 2, y + 1, x - 2, y + 2);
			drawLine(x - 1, y + 1, x - 1, y + 2);
			setColor(SHADE_COLORS[tone][0], SHADE_COLORS[tone][1], SHADE_COLORS[tone][2]);
			drawLine(x - 2, y, x - 1, y);
			drawLine(x + 1, y, x + 2, y);
			drawLine(x + 4, y, x + 5, y);
			drawLine(x - 2, y + 3, x - 1, y + 3);
			drawLine(x + 1, y + 3, x + 2, y + 3);
			drawLine(x + 4, y + 3, x + 5, y + 3);
			setColor(0, 0, 0);
			drawLine(x - 4, y + 1, x - 4, y + 2);
			drawLine(x, y + 1, x, y + 2);
			drawLine(x + 3, y + 1, x + 3, y + 2);
			drawLine(x + 7, y + 1, x + 7, y + 2);
			drawLine(x - 3, y, x - 3, y + 3);
			drawLine(x + 6, y, x + 6, y + 3);
			if (cell == -1 || state == 0) {
				drawLine(x + 5, y, x + 5, y);
				drawLine(x + 5, y + 3, x + 5, y + 3);
				setColor(255, 255, 255);
				drawLine(x + 6, y + 1, x + 6, y + 2);
				if (cell == -1) {
					return;
				}
			} else {
				drawLine(x - 2, y, x - 2, y);
				drawLine(x - 2, y + 3, x - 2, y + 3);
				setColor(255, 255, 255);
				drawLine(x - 3, y + 1, x - 3, y + 2);
			}
		}
		// A piece shows at most 3 markers, one per slot below its carCount value, placed along its
		// orientation by slotX/Y.
		for (int slot = 0; slot < 3; slot++) {
			// Markers of the piece's cars, placed with its state as the direction.
			if (carCount[car] > slot) {
				drawMarker(slotX(state, x, slot), slotY(state, y, slot), trainCars[cell][slot][2]);
			}
		}
	}

	/**
	 * @return <tt>[entry][x, y, index into carCount, slot]</tt>.
	 */
	protected static final int[][] buildMoveList() {
		// Gathers every car's screen position in the order the board draws them: queues first, 3
		// pixels apart leftwards, then trains, resting ones 14 pixels right of their station. The
		// array has activeSpawns rows, so the cars counted in carCount must not outnumber it.
		int n = 0;
		int[][] moves = new int[activeSpawns][4];
		for (int i = 0; i < cellCount; i++) {
			for (int k = 0; k < 4; k++) {
				if (carCount[i] > k) {
					moves[n][0] = cellPositions[i][0] + 1 - (k * 3);
					moves[n][1] = cellPositions[i][1] + 1;
					moves[n][2] = i;
					moves[n][3] = k;
					n++;
				}
			}
		}
		for (int i = 0; i < trainCount; i++) {
			for (int k = 0; k < 3; k++) {
				if (carCount[i + cellCount] > k) {
					int j = 0;
					for (; j < cellCount; j++) {
						if (boardedSlots[j][0] == i && boardedSlots[j][4] == 12) {
							break;
						}
					}
					if (j == cellCount) { // No linked cell found.
						moves[n][0] = slotX(cellTable[i][2], cellTable[i][0], k);
						moves[n][1] = slotY(cellTable[i][2], cellTable[i][1], k);
					} else {
						moves[n][0] = slotX(0, cellPositions[j][0] + 14, k);
						moves[n][1] = slotY(0, cellPositions[j][1], k);
					}
					moves[n][2] = i + cellCount;
					moves[n][3] = k;
					n++;
				}
			}
		}
		return moves;
	}

	/**
	 *
	 * @param x
	 * @param y
	 * @param state Animation frame; from 7 on, an earlier frame is drawn as well.
	 */
	protected static final void drawArrow(int x, int y, int state) {
		// Each state up to 6 draws the arrow a step higher; from 7 on it also draws state - 7, so
		// state 21 or more draws four arrows: itself, then 14, 7 and 0.
		if (state == 0) {
			drawSprite(11, x, y);
		} else if (state == 1) {
			drawSprite(11, x + 1, y - 1);
		} else if (state == 2) {
			drawSprite(11, x + 2, y - 2);
		} else if (state == 3) {
			drawSprite(11, x + 3, y - 3);
		} else if (state == 4) {
			drawSprite(11, x + 4, y - 4);
		} else if (state == 5) {
			drawSprite(11, x + 5, y - 5);
		} else if (state == 6) {
			drawSprite(11, x + 5, y - 6);
		} else if (state == 7) {
			drawSprite(11, x + 6, y - 7);
			drawArrow(x, y, 0);
		} else if (state == 8) {
			drawSprite(11, x + 6, y - 8);
			drawArrow(x, y, 1);
		} else if (state == 9) {
			drawSprite(11, x + 6, y - 9);
			drawArrow(x, y, 2);
		} else if (state == 10) {
			drawSprite(11, x + 7, y - 10);
			drawArrow(x, y, 3);
		} else if (state == 11) {
			drawSprite(11, x + 7, y - 11);
			drawArrow(x, y, 4);
		} else if (state == 12) {
			drawSprite(11, x + 7, y - 12);
			drawArrow(x, y, 5);
		} else if (state == 13) {
			drawSprite(11, x + 6, y - 13);
			drawArrow(x, y, 6);
		} else if (state == 14) {
			drawSprite(11, x + 6, y - 14);
			drawArrow(x, y, 7);
		} else if (state == 15) {
			drawSprite(11, x + 5, y - 15);
			drawArrow(x, y, 8);
		} else if (state == 16) {
			drawSprite(11, x + 5, y - 16);
			drawArrow(x, y, 9);
		} else if (state == 17) {
			drawSprite(11, x + 4, y - 17);
			drawArrow(x, y, 10);
		} else if (state == 18) {
			drawSprite(11, x + 4, y - 18);
			drawArrow(x, y, 11);
		} else if (state == 19) {
			drawSprite(11, x + 3, y - 19);
			drawArrow(x, y, 12);
		} else if (state == 20) {
			drawSprite(11, x + 2, y - 20);
			drawArrow(x, y, 13);
		} else {
			drawSprite(11, x + 1, y - 20);
			drawArrow(x, y, 14);
		}
	}

    /* ------------------------------------------------------------------ */
    /* Runtime state                                                       */
    /* ------------------------------------------------------------------ */

    protected static int mapY = 0;

    /* ------------------------------------------------------------------ */
    /* Arrays                                                              */
    /* ------------------------------------------------------------------ */

    // [index][width, height]
    protected static int[][] labelSizes;

    /* ------------------------------------------------------------------ */
    /* Level initialisation                                                */
    /* ------------------------------------------------------------------ */

    protected static final void applyLevelSettings() {
        // Back to the fixed train layouts; only the settings screen sets this flag.
        trainCountsChanged = false;

        mapX = 0;
        mapY = 0;
        // When replaying the highest unlocked level (except 0 and 30), the level drops by one if
        // the district's unlock threshold is met: always at 100, and above 6, 12, 18 or 24
        // unlocked levels at 200 to 500. Any other district value never steps back.
        if (level == maxLevel && level != 30 && level != 0) {
            if (district == 100) {
                // For example, at district 200 with level and maxLevel both 8, level becomes 7.
                level--;
            } else if (district == 200 && maxLevel > 6) {
                level--;
            } else if (district == 300 && maxLevel > 12) {
                level--;
            } else if (district == 400 && maxLevel > 18) {
                level--;
            } else if (district == 500 && maxLevel > 24) {
                level--;
            }
        }
        // Each district sets the grid width and counts. mapX and mapY were zeroed above,
        // so only the branches that assign them change them from 0.
        if (district == 100) {
            // District A: four stations, five places, one lane 0 train and two lane 2 trains.
            mapX = 47;
            mapY = 19;
            cellCount = 4;
            entityCount = 5;
            baseCount = 1;
            extraCount = 0;
            thirdTrainCount = 2;
        } else if (district == 200) {
            // District B keeps mapX at 0.
            mapY = 4;
            cellCount = 5;
            entityCount = 6;
            baseCount = 3;
            extraCount = 1;
            thirdTrainCount = 2;
        } else if (district == 300) {
            mapX = 37;
            cellCount = 5;
            entityCount = 7;
            baseCount = 0;
            extraCount = 3;
            thirdTrainCount = 3;
        } else if (district == 400) {
            cellCount = 6;
            entityCount = 8;
            baseCount = 2;
            extraCount = 2;
            thirdTrainCount = 2;
        } else if (district == 500) {
            cellCount = 5;
            entityCount = 8;
            baseCount = 3;
            extraCount = 3;
            thirdTrainCount = 2;
        } else {
            cellCount = 5;
            entityCount = 8;
            baseCount = 2;
            extraCount = 2;
            thirdTrainCount = 2;
        }
        // Boarding time is 10 up to level 9, 7 up to 21, 4 up to 27 and 1 after that; practice
        // sets 20 below.
        boardingTime = 10;
        if (level > 27) {
            boardingTime = 1;
        } else if (level > 21) {
            boardingTime = 4;
        } else if (level > 9) {
            boardingTime = 7;
        }

        // Per-level table of initialPassengers, goal and cooldown. Any level past 29, or a negative one, takes
        // the last branch's values.
        if (level == 0) {
            // Practice: one passenger and no timed spawns.
            initialPassengers = 1;
            goalCount = 1;
            cooldownReset = 0;
            boardingTime = 20;
        } else if (level == 1) {
            initialPassengers = 2;
            goalCount = 2;
            cooldownReset = 130;
        } else if (level == 2) {
            initialPassengers = 3;
            goalCount = 3;
            cooldownReset = 130;
        } else if (level == 3) {
            initialPassengers = 3;
            goalCount = 4;
            cooldownReset = 130;
        } else if (level == 4) {
            initialPassengers = 3;
            goalCount = 6;
            cooldownReset = 120;
        } else if (level == 5) {
            initialPassengers = 3;
            goalCount = 8;
            cooldownReset = 120;
        } else if (level == 6) {
            initialPassengers = 4;
            goalCount = 10;
            cooldownReset = 120;
        } else if (level == 7) {
            initialPassengers = 4;
            goalCount = 10;
            cooldownReset = 110;
        } else if (level == 8) {
            initialPassengers = 5;
            goalCount = 10;
            cooldownReset = 110;
        } else if (level == 9) {
            initialPassengers = 6;
            goalCount = 10;
            cooldownReset = 110;
        } else if (level == 10) {
            initialPassengers = 6;
            goalCount = 10;
            cooldownReset = 110;
        } else if (level == 11) {
            initialPassengers = 7;
            goalCount = 10;
            cooldownReset = 100;
        } else if (level == 12) {
            initialPassengers = 7;
            goalCount = 20;
            cooldownReset = 100;
        } else if (level == 13) {
            initialPassengers = 8;
            goalCount = 20;
            cooldownReset = 100;
        } else if (level == 14) {
            initialPassengers = 9;
            goalCount = 20;
            cooldownReset = 90;
        } else if (level == 15) {
            initialPassengers = 10;
            goalCount = 20;
            cooldownReset = 90;
        } else if (level == 16) {
            initialPassengers = 10;
            goalCount = 25;
            cooldownReset = 90;
        } else if (level == 17) {
            initialPassengers = 11;
            goalCount = 30;
            cooldownReset = 90;
        } else if (level == 18) {
            initialPassengers = 11;
            goalCount = 30;
            cooldownReset = 80;
        } else if (level == 19) {
            initialPassengers = 12;
            goalCount = 30;
            cooldownReset = 80;
        } else if (level == 20) {
            initialPassengers = 12;
            goalCount = 30;
            cooldownReset = 75;
        } else if (level == 21) {
            initialPassengers = 12;
            goalCount = 30;
            cooldownReset = 70;
        } else if (level == 22) {
            initialPassengers = 12;
            goalCount = 40;
            cooldownReset = 70;
        } else if (level == 23) {
            initialPassengers = 12;
            goalCount = 40;
            cooldownReset = 65;
        } else if (level == 24) {
            initialPassengers = 12;
            goalCount = 40;
            cooldownReset = 60;
        } else if (level == 25) {
            initialPassengers = 12;
            goalCount = 50;
            cooldownReset = 60;
        } else if (level == 26) {
            initialPassengers = 12;
            goalCount = 50;
            cooldownReset = 55;
        } else if (level == 27) {
            initialPassengers = 12;
            goalCount = 50;
            cooldownReset = 50;
        } else if (level == 28) {
            initialPassengers = 12;
            goalCount = 60;
            cooldownReset = 45;
        } else if (level == 29) {
            initialPassengers = 12;
            goalCount = 60;
            cooldownReset = 40;
        } else {
            initialPassengers = 12;
            goalCount = 70;
            cooldownReset = 40;
        }
        // Initial passengers are capped at three per cell, so with cellCount 4 at most 12 survive, even though
        // later levels ask for 12 already.
        if (initialPassengers > 3 * cellCount) {
            initialPassengers = 3 * cellCount;
        }
        // maxPassengers is initialPassengers plus 2 plus one per four levels, capped like initialPassengers. For example, level
        // 13 at district 200 gives 8 + 2 + 3 = 13, within 3 * 5 = 15.
        maxPassengers = initialPassengers + 2 + level / 4;
        if (maxPassengers > 3 * cellCount) {
            maxPassengers = 3 * cellCount;
        }
    }

    /* ------------------------------------------------------------------ */
    /* Grid snap (navigation between slots)                                */
    /* ------------------------------------------------------------------ */

    /**
     * @param fallbackToRight if no candidate is found, try snapToNearestRight once
     */
    protected static final void snapToNearestAbove(final boolean fallbackToRight) {
        // Moves the selection to the car lower on screen (larger y). Candidates lie strictly past
        // cursorY; if there are none, those before it are used, and the preference for smaller y
        // then picks the topmost, wrapping around. The closest x wins first; any candidate within
        // 20 more pixels of x with a smaller y replaces it, and equal y is decided by x.
        int foundCount = 0;
        int best = 0;
        int minDist = 1000;
        // Sized by activeSpawns, like the move list.
        final int[] foundIndex = new int[activeSpawns];
        // Each row of the move list is read as [x, y, selectedIndex value, selectedSlot value]. At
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
            // With no candidate here, the fallback's choice stands.
            snapToNearestRight(false);
            return;
        }
        for (int i = 0; i < foundCount; i++) {
            if (Math.abs(slots[foundIndex[i]][0] - cursorX) < minDist) {
                minDist = Math.abs(slots[foundIndex[i]][0] - cursorX);
                best = i;
            }
        }

        for (int i = 0; i < foundCount; i++) {
            // The winner is updated during the loop, so later candidates compare against the
            // latest one.
            if (best != i && minDist + 20 > Math.abs(slots[foundIndex[i]][0] - cursorX)
                    && (slots[foundIndex[best]][1] > slots[foundIndex[i]][1]
                    || (slots[foundIndex[best]][1] == slots[foundIndex[i]][1]
                    && Math.abs(slots[foundIndex[best]][0] - cursorX) > Math.abs(slots[foundIndex[i]][0] - cursorX)))) {
                best = i;
            }
        }
        // Panel animations reset only when the selected place changes.
        if (slots[foundIndex[best]][2] != selectedIndex) {
            resetSlots();
        }
        selectedIndex = slots[foundIndex[best]][2];
        selectedSlot = slots[foundIndex[best]][3];
    }

    /** @param fallbackToLeft see snapToNearestAbove */
    protected static final void snapToNearestBelow(final boolean fallbackToLeft) {
        // Mirror of snapToNearestAbove toward smaller y, higher on screen; with nothing there, the
        // preference for larger y picks the bottom car.
        int foundCount = 0;
        int best = 0;
        int minDist = 1000;
        final int[] foundIndex = new int[activeSpawns];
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
            return;
        }
        for (int i = 0; i < foundCount; i++) {
            if (Math.abs(slots[foundIndex[i]][0] - cursorX) < minDist) {
                minDist = Math.abs(slots[foundIndex[i]][0] - cursorX);
                best = i;
            }
        }

        for (int i = 0; i < foundCount; i++) {
            if (best != i && minDist + 20 > Math.abs(slots[foundIndex[i]][0] - cursorX)
                    && (slots[foundIndex[best]][1] < slots[foundIndex[i]][1]
                    || (slots[foundIndex[best]][1] == slots[foundIndex[i]][1]
                    && Math.abs(slots[foundIndex[best]][0] - cursorX) > Math.abs(slots[foundIndex[i]][0] - cursorX)))) {
                best = i;
            }
        }
        if (slots[foundIndex[best]][2] != selectedIndex) {
            resetSlots();
        }
        selectedIndex = slots[foundIndex[best]][2];
        selectedSlot = slots[foundIndex[best]][3];
    }

    /** @param fallbackToAbove see snapToNearestAbove */
    protected static final void snapToNearestRight(final boolean fallbackToAbove) {
        // Same search along x toward larger x, ranked by distance in y; the fallback searches
        // larger y.
        int foundCount = 0;
        int best = 0;
        int minDist = 1000;
        final int[] foundIndex = new int[activeSpawns];
        final int[][] slots = buildMoveList();

        for (int i = 0; i < activeSpawns; i++) {
            if (cursorX < slots[i][0]) {
                foundIndex[foundCount] = i;
                foundCount++;
            }
        }
        if (foundCount == 0) {
            for (int i = 0; i < activeSpawns; i++) {
                if (cursorX > slots[i][0]) {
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
            return;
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
        selectedSlot = slots[foundIndex[best]][3];
    }

    /** @param fallbackToBelow see snapToNearestAbove */
    protected static final void snapToNearestLeft(final boolean fallbackToBelow) {
        // Toward smaller x; the fallback searches smaller y.
        int foundCount = 0;
        int best = 0;
        int minDist = 1000;
        final int[] foundIndex = new int[activeSpawns];
        final int[][] slots = buildMoveList();

        for (int i = 0; i < activeSpawns; i++) {
            if (cursorX > slots[i][0]) {
                foundIndex[foundCount] = i;
                foundCount++;
            }
        }
        if (foundCount == 0) {
            for (int i = 0; i < activeSpawns; i++) {
                if (cursorX < slots[i][0]) {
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
            return;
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
        selectedSlot = slots[foundIndex[best]][3];
    }

    /* ------------------------------------------------------------------ */
    /* Slot reset                                                          */
    /* ------------------------------------------------------------------ */

    protected static final void resetSlots() {
        // Clears the delivery timers and slot animations when the selection moves to another
        // place.
        for (int i = 0; i < 4; i++) {
            actionTimers[i] = -1;
        }
        for (int i = 0; i < 3; i++) {
            cursorMap[i][0] = -1;
            highlightMap[i][0] = -1;
        }
        // panelScroll steps down by 32 per reset and wraps back to 0 when it reaches -208, so it
        // cycles through 0, -32, ... -192.
        panelScroll -= 32;
        if (panelScroll <= -208) {
            panelScroll = 0;
        }
    }

    /* ------------------------------------------------------------------ */
    /* Rendering                                                           */
    /* ------------------------------------------------------------------ */

    protected static final void drawSideSlots(final int train, final int col) {
        // Train panel for row train at offset col: the lane backdrop from sprite 7, then per slot
        // either a moving-car animation or the passenger, 18 pixels apart from right to left.
        drawClippedSprite(col + 11, 95, 68, 33, train < baseCount ? 0 : train < thirdTrainStart ? 1 : 2, 7);

        for (int slot = 0; slot < 3; slot++) {
            if (cursorMap[slot][0] > -1) {
                // A boarding car shows on this side in phases 2 and 3.
                if (cursorMap[slot][0] == 2 || cursorMap[slot][0] == 3) {
                    drawClippedSprite(col + 54 - 18 * slot, 102, 19, 19, 0, 6);
                }
            } else {
                // A leaving car shows here in phases 0 and 1 before it moves to the card.
                if (highlightMap[slot][0] == 0 || highlightMap[slot][0] == 1) {
                    drawClippedSprite(col + 54 - 18 * slot, 102, 19, 19, 0,
                            6);
                }
                if (trainCars[train][slot][0] > -1) {
                    final int isEntityAbove;
                    // The counter passes 60 after about 12 seconds of 200 ms steps, and the
                    // passenger is then drawn jumping with an arrow; updateFrame keeps the counter
                    // between 61 and 81.
                    if (trainCars[train][slot][3] > 60) {
                        drawArrow(col + 61 - 18 * slot, 91,
                                trainCars[train][slot][3] - 60);
                        isEntityAbove = 1;
                    } else {
                        isEntityAbove = 0;
                    }
                    // Frame (id % 5) * 2, plus 1 when jumping, from sprite 0 for ids up to 4 and
                    // sprite 15 above that; id 7 gives frame 4 of sprite 15.
                    drawClippedSprite(col + 58 - 18 * slot, 97,
                            13, 28,
                            (trainCars[train][slot][0] % 5 << 1) + isEntityAbove,
                            trainCars[train][slot][0] > 4 ? 15 : 0);
                    // An idle passenger blinks now and then through a 2 by 2 sprite.
                    if (isEntityAbove == 0 && randomInt(16) < 1) {
                        drawClippedSprite(col + 65 - 18 * slot, 101,
                                2, 2, trainCars[train][slot][0], 1);
                    }
                }
            }
        }
        // Delivery phases 0 and 1 ring each train slot that had a delivery.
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
     * Draws the card for one station. labelSizes gives its width and height extra, and the four
     * side positions are 15 pixels apart, starting at col + 74.
     */
    protected static final void drawCard(final int station, final int col) {
        // Station card at offset col, with the station name, next-train badge, delivery animation
        // and the four queue slots.
        drawSprite(9, col, 92);
        setColor(252, 238, 222);
        drawRectangle(col + 92, 100, 4 + labelSizes[station][0], 4 + labelSizes[station][1]);
        setColor(96, 82, 54);
        drawRectangle(col + 91, 101, 4 + labelSizes[station][0], 4 + labelSizes[station][1]);
        setColor(242, 209, 148);
        fillRectangle(col + 92, 101, 4 + labelSizes[station][0], 4 + labelSizes[station][1]);
        drawLine(col + 91, 100, col + 91, 100);
        drawLine(96 + col + labelSizes[station][0], 105 + labelSizes[station][1],
                96 + col + labelSizes[station][0], 105 + labelSizes[station][1]);
        // Station name from tiles 1 or 2, as on the board.
        drawClippedTile(col + 94, 103, 47, 8, station < 4 ? station : station - 4,
                station < 4 ? 1 : 2);
        // Next-train badge and its direction.
        drawClippedSprite(col + 129, 93, 5, 3,
                nextTrain[station] < baseCount ? 0 : nextTrain[station] < thirdTrainStart ? 1 : 2, 8);
        drawClippedSprite(col + 135, 93, 3,
                3, nextTrainDirection[station], 14);

        // Delivery phases 4 and 5 show the delivered passengers on the card, 6 and 7 a ring, and 2
        // and 3, drawn last, another ring.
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
        // Queue slots 15 pixels apart from right to left; a slot taken by a car arriving from the
        // train is drawn by the animation instead of its passenger.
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
                // A boarding car leaves the card in phases 0 and 1.
                if ((cursorMap[slot][0] == 0 || cursorMap[slot][0] == 1)
                        && cursorMap[slot][1] == side) {
                    drawClippedSprite(col + 74 - 15 * cursorMap[slot][1], 102, 19,
                            19, 0, 6);
                }
            }
            if (!isSlotA) {
                // Spawn frames 0 and 1 show a ring.
                if (carIcons[station][side] == 0 || carIcons[station][side] == 1) {
                    drawClippedSprite(col + 74 - 15 * side, 102, 19, 19, 2,
                            6);
                }
                if (stationCars[station][side][0] > -1) {
                    final int isEntityAbove;
                    if (stationCars[station][side][3] > 60) {
                        drawArrow(col + 82 - 15 * side, 91,
                                stationCars[station][side][3] - 60);
                        isEntityAbove = 1;
                    } else {
                        isEntityAbove = 0;
                    }
                    drawClippedSprite(col + 79 - 15 * side, 97,
                            13, 28,
                            (stationCars[station][side][0] % 5 << 1) + isEntityAbove,
                            stationCars[station][side][0] > 4 ? 15 : 0);
                    if (isEntityAbove == 0 && randomInt(16) < 1) {
                        drawClippedSprite(col + 86 - 15 * side, 101,
                                2, 2, stationCars[station][side][0], 1);
                    }
                }
            }
        }

        if (actionTimers[3] == 2 || actionTimers[3] == 3) {
            drawClippedSprite(col + 55, 102, 19, 19,
                    0, 6);
        }
    }

    /**
     * Set by hideNotify and cleared by a later showNotify.
     */
    protected static boolean hidden;

    /**
     * Set while blinkOn is true, so slowBlinkOn flips once per falling edge.
     */
    protected static boolean blinkReady = true;

    /**
     * Set after the first board step; exit spawns wait for it.
     */
    protected static boolean firstFrameDone = false;

    /**
     * Canvas that creates the shared monitor and random source, starts the game on first show and
     * renders through renderScreen.
     */
    private static class GameCanvas extends Canvas {
        private final GameMidlet owner;

        public GameCanvas(GameMidlet midlet) {
            owner = midlet;
            GameMidlet.frameLock = new Object();
            GameMidlet.random = new Random();
            GameMidlet.random.setSeed(System.currentTimeMillis());
        }

        /**
         * The first show builds the commands and an offscreen buffer at the canvas size, then
         * starts the thread; later shows replay the tune and wake a paused loop.
         */
        public final void showNotify() {
            if (GameMidlet.gameThread == null) {
                GameMidlet.defaultLeftCommand = new Command(GameMidlet.commandName(softkeyNone), Command.SCREEN, 1);
                GameMidlet.defaultRightCommand = new Command(GameMidlet.commandName(softkeyNone), Command.BACK, 1);
                GameMidlet.selectCommand = new Command(GameMidlet.commandName(softkeySelect), Command.SCREEN, 1);
                GameMidlet.backCommand = new Command(GameMidlet.commandName(softkeyBack), Command.BACK, 1);
                GameMidlet.nextCommand = new Command(GameMidlet.commandName(softkeyNext), Command.SCREEN, 1);
                GameMidlet.toggleCommand = new Command(GameMidlet.commandName(softkeyToggle), Command.SCREEN, 1);
                GameMidlet.quitCommand = new Command(GameMidlet.commandName(softkeyQuit), Command.BACK, 1);
                GameMidlet.pauseCommand = new Command(GameMidlet.commandName(softkeyPause), Command.SCREEN, 1);
                GameMidlet.startCommand = new Command(GameMidlet.commandName(softkeyStart), Command.SCREEN, 1);
                GameMidlet.offscreenImage = Image.createImage(GameMidlet.getScreenWidth(), GameMidlet.getScreenHeight());
                GameMidlet.graphics = GameMidlet.offscreenImage.getGraphics();
                owner.startThread();
            } else {
                GameMidlet.hidden = false;
                owner.replayTune();
                try {
                    synchronized (GameMidlet.pauseLock) {
                        GameMidlet.pauseLock.notifyAll();
                    }
                } catch (Exception e) {
                }
            }
        }

        /**
         * Soft keys are dropped here, because the attached commands deliver them through
         * commandAction.
         */
        public final void keyPressed(int keyCode) {
            if (keyCode == keySoftLeft || keyCode == keySoftRight) {
            } else {
                owner.handleInput(inputKeyPressed, keyCode);
            }
        }

        public final void keyReleased(int keyCode) {
            if (keyCode == keySoftLeft || keyCode == keySoftRight) {
            } else {
                owner.handleInput(inputKeyReleased, keyCode);
            }
        }

        public final void awaitRepaint() {
            try {
                synchronized (GameMidlet.frameLock) {
                    // Asked for under the lock, so paint's notifyAll cannot come before the wait.
                    repaint();
                    GameMidlet.frameLock.wait();
                }
            } catch (InterruptedException e) {
            }
        }

        /**
         * Synchronized on g; it notifies frameLock after every paint, even before the buffer
         * exists.
         */
        public final void paint(Graphics g) {
            synchronized (g) {
                if (GameMidlet.graphics != null) {
                    GameMidlet.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    // The font is set each frame before drawing.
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

        /**
         * Hiding stops the music and freezes a level in play.
         */
        protected final void hideNotify() {
            GameMidlet.hidden = true;
            GameMidlet.suspendPlay();
            super.hideNotify();
        }
    }

    /**
     * For the boarded slot at the given index, picks the car (and the matching entry)
     * with the shortest weighted distance to one of the slot's two entries.
     */
    protected static final void chooseTarget(int slot) {
        // Each boarded slot owns two consecutive rows in stopPositions and stopDirections, so slot n uses
        // rows 2n and 2n+1. For slot 3 that is rows 6 and 7.
        int row = slot << 1;
        // Per lane kind: the best car's stop direction, its weighted distance and its row.
        int[] bestEntries = {0, 0, 0};
        int[] bestDistances = {1000000, 1000000, 1000000};
        // 1000000 marks "no candidate yet" for each car type. The final pick only accepts a type
        // whose best distance is below it, so nextTrain and nextTrainDirection stay unchanged when no car
        // qualifies.
        int[] bestCars = {1000000, 1000000, 1000000};
        // 0: first entry ahead, 1: second entry ahead, 2: reached after wrapping around
        int[] approach = new int[trainCount];
        int[] distances = new int[3];
        for (int car = 0; car < trainCount; car++) {
            // Car type follows from the car's index: indices below baseCount are type 0, those
            // below thirdTrainStart are type 1, and the rest are type 2. This relies on baseCount <= thirdTrainStart <=
            // trainCount.
            int carType = car < baseCount ? 0 : car < thirdTrainStart ? 1 : 2;
            // A -1 in stopPositions means this slot has no entry for this car type, so cars of that
            // type are skipped.
            if (stopPositions[row][carType] != -1) {
                // A car already at one of the two stops wins at once.
                if (stopPositions[row][carType] == cellTable[car][4]) {
                    nextTrain[slot] = car;
                    nextTrainDirection[slot] = stopDirections[row][carType];
                    return;
                }
                if (stopPositions[row + 1][carType] == cellTable[car][4]) {
                    nextTrain[slot] = car;
                    nextTrainDirection[slot] = stopDirections[row + 1][carType];
                    return;
                }
                // Three cases: before the first stop, before the second, or past both and counted
                // around the cycle.
                int cycle = cycleLength(carType);
                if (cellTable[car][4] < stopPositions[row][carType]) {
                    // Distance is the steps to the stop plus a wait at every stop in between:
                    // boardingTime, or the wait of a train resting at that station. A car at step
                    // 20, a stop at 50, one stop at 30 between and boardingTime 7 give 37.
                    distances[carType] = stopPositions[row][carType] - cellTable[car][4];
                    for (int other = 0; other < entityCount << 1; other++) {
                        if (stopPositions[other][carType] != -1 && stopPositions[other][carType] >= cellTable[car][4]
                                && stopPositions[other][carType] < stopPositions[row][carType]) {
                            if (other < cellCount << 1 && boardedSlots[other >> 1][0] > 0 && boardedSlots[other >> 1][4] == 12) {
                                distances[carType] += cellTable[boardedSlots[other >> 1][0]][3];
                            } else {
                                distances[carType] += boardingTime;
                            }
                        }
                    }
                    if (bestCars[carType] != 1000000 && approach[bestCars[carType]] != 2
                            && (cellTable[bestCars[carType]][4] >= cellTable[car][4] || approach[bestCars[carType]] != 0)
                            && (bestDistances[carType] <= distances[carType] || approach[bestCars[carType]] != 1)) {
                        continue;
                    }
                    bestDistances[carType] = distances[carType];
                    bestCars[carType] = car;
                    bestEntries[carType] = stopDirections[row][carType];
                    approach[car] = 0;
                    continue;
                }
                if (cellTable[car][4] < stopPositions[row + 1][carType]) {
                    distances[carType] = stopPositions[row + 1][carType] - cellTable[car][4];
                    for (int other = 0; other < entityCount << 1; other++) {
                        if (stopPositions[other][carType] != -1 && stopPositions[other][carType] >= cellTable[car][4]
                                && stopPositions[other][carType] < stopPositions[row + 1][carType]) {
                            if (other < cellCount << 1 && boardedSlots[other >> 1][0] > 0 && boardedSlots[other >> 1][4] == 12) {
                                distances[carType] += cellTable[boardedSlots[other >> 1][0]][3];
                            } else {
                                distances[carType] += boardingTime;
                            }
                        }
                    }
                    if (bestCars[carType] != 1000000
                            && (approach[bestCars[carType]] != 2 && approach[bestCars[carType]] != 0 || bestDistances[carType] <= distances[carType])
                            && (cellTable[bestCars[carType]][4] >= cellTable[car][4] || approach[bestCars[carType]] != 1)) {
                        continue;
                    }
                    bestDistances[carType] = distances[carType];
                    bestCars[carType] = car;
                    bestEntries[carType] = stopDirections[row + 1][carType];
                    approach[car] = 1;
                    continue;
                }
                // Past both stops the distance wraps: stop 10 in a 72-step cycle is 22 steps from
                // step 60, and the stops in between are those after the car or before the stop.
                distances[carType] = stopPositions[row][carType] + cycle - cellTable[car][4];
                for (int other = 0; other < entityCount << 1; other++) {
                    if (stopPositions[other][carType] != -1
                            && (stopPositions[other][carType] >= cellTable[car][4] || stopPositions[other][carType] < stopPositions[row][carType])) {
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
                    bestEntries[carType] = stopDirections[row][carType];
                    approach[car] = 2;
                }
            }
        }
        // Lane kind of the train the indicator shows now, used to break ties toward another kind.
        int currentType = nextTrain[slot] < baseCount ? 0 : nextTrain[slot] < thirdTrainStart ? 1 : 2;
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
            // No tie: the smallest distance wins, the lower lane kind first on equal values.
            chosenType = bestDistances[0] <= bestDistances[1] && bestDistances[0] <= bestDistances[2] ? 0
                    : bestDistances[1] <= bestDistances[0] && bestDistances[1] <= bestDistances[2] ? 1 : 2;
        }
        // The type is taken again from the chosen car's index rather than chosenType, so it only
        // matches when the car indices fit the baseCount/thirdTrainStart ranges. If bestCars still holds
        // 1000000, this gives type 2.
        if (bestDistances[bestCars[chosenType] < baseCount ? 0 : bestCars[chosenType] < thirdTrainStart ? 1 : 2] < 1000000) {
            // Only updated when the chosen lane found a car.
            nextTrainDirection[slot] = bestEntries[chosenType];
            nextTrain[slot] = bestCars[chosenType];
        }
    }

    /**
     * One 200 ms game step; between steps it sleeps until the next is due, and it returns true in
     * every path.
     */
    protected final boolean updateFrame() {
        if (nextStepTime < System.currentTimeMillis()) {
            nextStepTime = System.currentTimeMillis() + 200L;
            // Menus: animation counters only.
            if (getCurrentState() == 900) {
                // animTick climbs to 51, then runs 45 to 51, so the arrow frames repeat 15 to 21.
                if (++animTick - 30 > 21) {
                    animTick -= 7;
                }
                // demoStep runs 0 to 30.
                if (++demoStep > 30) {
                    demoStep = 0;
                }
                // slowBlinkOn flips once per falling edge of isBlinkOn(). blinkReady keeps it from
                // flipping again until isBlinkOn() turns true once more.
                if (isBlinkOn()) {
                    blinkReady = true;
                } else if (!isBlinkOn() && blinkReady) {
                    slowBlinkOn = !slowBlinkOn;
                    blinkReady = false;
                }
                return true;
            } else if (getCurrentState() == 100) {
                // A frozen board skips the step.
                if (onHold) {
                    return true;
                } else if (lostCount > 2) {
                    requestState(900);
                    return true;
                } else if (clearedCount >= goalCount && actionTimers[3] == -1) {
                    // Set first, so the board is not drawn while the results change.
                    setReady(true);
                    districtUnlocked = false;
                    // The finished level and district are kept in completedLevel before both
                    // change.
                    completedLevel[0] = level;
                    completedLevel[1] = district;
                    // Finishing the top unlocked level unlocks the next: finishing level 6 with
                    // maxLevel 6 gives maxLevel 7, level 7 and district 300.
                    if (level == maxLevel && level < 30) {
                        maxLevel++;
                    }
                    level++;
                    if (level > 30) {
                        level = 30;
                    }
                    // Only the first time levels 1, 7, 13, 19 or 25 are reached do they raise the
                    // district and set districtUnlocked. Replaying an earlier level never lowers the
                    // district.
                    if (level == maxLevel && level != 30) {
                        switch (level) {
                            case 1:
                                district = 200;
                                districtUnlocked = true;
                                break;
                            case 7:
                                district = 300;
                                districtUnlocked = true;
                                break;
                            case 13:
                                district = 400;
                                districtUnlocked = true;
                                break;
                            case 19:
                                district = 500;
                                districtUnlocked = true;
                                break;
                            case 25:
                                district = 600;
                                districtUnlocked = true;
                                break;
                        }
                    }
                    saveProgress();
                    scoreDialog = true;
                    requestState(900);
                    return true;
                } else if (actionTimers[3] > -1 && ++actionTimers[3] > 7) {
                    for (int t = 0; t < 4; t++) {
                        actionTimers[t] = -1;
                    }
                    if (carCount[selectedIndex] == 0 && activeSpawns > 0) {
                        snapToNearestRight(true);
                    } else if (activeSpawns == 0 && clearedCount < goalCount) {
                        selectedSlot = 0;
                        selectedIndex = spawnPassenger();
                    }
                }
                int i;
                for (i = 0; i < 3; i++) {
                    // Slot animations advance one phase per step and end after phase 3.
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
                            // The spawn animation runs frames 0 to 5; frame 1 plays the
                            // new-passenger tune.
                            if (++carIcons[car][icon] > 5) {
                                carIcons[car][icon] = -1;
                            } else if (carIcons[car][icon] == 1) {
                                // tuneId is only set around playTune and is reset to -1
                                // straight after, so playTune can tell which effect started
                                // it.
                                tuneId = 2;
                                playTune(100);
                                tuneId = -1;
                            }
                        }
                    }
                }
                if (isBlinkOn()) {
                    blinkReady = true;
                } else if (!isBlinkOn() && blinkReady) {
                    slowBlinkOn = !slowBlinkOn;
                    blinkReady = false;
                }
                // Markers last one step: cleared here, set again by this step's events and played
                // at the end.
                for (i = 0; i < entityCount; i++) {
                    if (markers[i] > -1) {
                        markers[i] = -1;
                    }
                }
                int car;
                for (car = 0; car < cellCount; car++) {
                    for (int icon = 0; icon < 4; icon++) {
                        if (stationCars[car][icon][0] == -1) {
                            break;
                        }
                        // Queue animation counters climb to 81, then loop between 75 and 81.
                        if (++stationCars[car][icon][3] - 60 > 21) {
                            stationCars[car][icon][3] -= 7;
                        }
                    }
                }
                int carType;
                for (car = 0; car < trainCount; car++) {
                    carType = car < baseCount ? 0 : car < thirdTrainStart ? 1 : 2;
                    for (i = 0; i < 3; i++) {
                        if (trainCars[car][i][0] == -1) {
                            break;
                        }
                        if (++trainCars[car][i][3] - 60 > 21) {
                            trainCars[car][i][3] -= 7;
                        }
                    }
                    // A waiting train retries boarding every step, so go flags changed at the stop
                    // still take effect, and then counts down.
                    if (cellTable[car][3] > 0) {
                        if (updateRow(car)) {
                            tuneId = 3;
                            playTune(100);
                            tuneId = -1;
                        }
                        cellTable[car][3]--;
                    } else if (!updateBoarding(car)) {
                        // selectedIndex holds car indices offset by cellCount. panelScroll scrolls by
                        // 16 per step and wraps to 0 at -208, which is 13 steps of 16.
                        if (selectedIndex == car + cellCount) {
                            panelScroll -= 16;
                            if (panelScroll <= -208) {
                                panelScroll = 0;
                            }
                        }
                        // One step along the cycle.
                        cellTable[car][4]++;
                        for (i = 0; i < cellCount; i++) {
                            // Panel offsets of stations this train approaches or rests at move in
                            // 16-pixel steps with their counters.
                            if (companionStates[i][0] == car) {
                                companionStates[i][3] += 16;
                                companionStates[i][4]++;
                                if (companionStates[i][4] < 10) {
                                    companionStates[i][1] -= 16;
                                } else if (companionStates[i][4] < 13) {
                                    companionStates[i][2] += 16;
                                }
                            }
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
                                // One step after the stop, the station picks its next train.
                                if (boardedSlots[i][4] == 13) {
                                    chooseTarget(i);
                                }
                            }
                        }
                        // A stop: exchange passengers, then wait boardingTime steps.
                        if (advanceTrain(car)) {
                            if (updateRow(car)) {
                                tuneId = 3;
                                playTune(100);
                                tuneId = -1;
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
                            // Rows from cellCount << 1 on are exits: one step after passing an
                            // exit, a new passenger may board there.
                            for (i = cellCount << 1; i < entityCount << 1; i++) {
                                if (stopPositions[i][carType] > -1 && cellTable[car][4] == (stopPositions[i][carType] + 1) % cycle) {
                                    // The chance is about 1 in 7 below level 6, falling to 1 in 3
                                    // from level 23.
                                    if (randomInt(
                                            level < 6 ? 7 : level < 12 ? 6 : level < 18 ? 5 : level < 23 ? 4 : 3) != 0) {
                                        continue;
                                    }
                                    // Spawns need level > 1, a finished first step, no ongoing
                                    // action, and fewer than maxPassengers + 2 active spawns.
                                    if (level > 1 && firstFrameDone && !selectionLost && activeSpawns < maxPassengers + 2 && actionTimers[3] == -1) {
                                        activeSpawns++;
                                        carCount[car + cellCount] = carCount[car + cellCount] + 1;
                                        trainCars[car][0][0] = randomInt(10);
                                        trainCars[car][0][1] = randomInt(entityCount);
                                        // The destination moves up until a place where this lane
                                        // has no stop in row 2n.
                                        while (stopPositions[trainCars[car][0][1] << 1][carType] > -1) {
                                            trainCars[car][0][1] = (trainCars[car][0][1] + 1) % entityCount;
                                        }
                                        // Marks the exit to play the new-passenger tune.
                                        markers[i >> 1] = 2;
                                    }
                                }
                            }
                        }
                    }
                }
                firstFrameDone = true;
                // A spawn is forced when nothing is active or activeSpawns is below initialPassengers.
                // Otherwise spawnCountdown counts down and a spawn happens when it drops below 0,
                // after which the countdown restarts from cooldownReset.
                if (level > 0
                        && actionTimers[3] == -1
                        && !selectionLost
                        && clearedCount < goalCount
                        && (activeSpawns == 0 || activeSpawns < initialPassengers || --spawnCountdown < 0)) {
                    // Clamps the countdown after it went below 0.
                    if (spawnCountdown < 0) {
                        spawnCountdown = 0;
                    }
                    // A spawn happens only under maxPassengers; on an empty board the new car is
                    // selected.
                    if (activeSpawns < maxPassengers) {
                        spawnCountdown = cooldownReset;
                        if (activeSpawns == 0) {
                            selectedSlot = 0;
                            selectedIndex = spawnPassenger();
                        } else {
                            spawnPassenger();
                        }
                    }
                }
                if (lostCount < 3) {
                    // Each marker value is a tuneId, and each playTune stops the previous tune, so
                    // the last marker's tune is heard.
                    for (int slot = 0; slot < entityCount; slot++) {
                        if (markers[slot] > -1) {
                            tuneId = markers[slot];
                            playTune(100);
                            tuneId = -1;
                        }
                    }
                    return true;
                }
                return true;
            }
        } else {
            try {
                // Sleeps until the step is due; a time already passed gives a negative value,
                // which sleep rejects with an exception that is caught.
                Thread.sleep(nextStepTime - System.currentTimeMillis());
            } catch (Exception e) {
            }
        }
        return true;
    }
}
