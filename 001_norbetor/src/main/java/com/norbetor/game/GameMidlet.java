package com.norbetor.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class GameMidlet extends MIDlet implements Runnable,
        CommandListener {
    protected static int spriteCount;
    protected static int tileCount;
    protected static int currentState;
    protected static int backgroundId;
    protected static int pendingState = -1;
    protected static int blinkPeriod = 500;
    protected static long nextBlinkTime;
    protected static boolean paused;
    protected static boolean blinkOn;
    protected static boolean active = true;
    protected static Random random;
    protected static Object frameLock = null;
    protected static Object pauseLock = new Object();
    protected static Graphics graphics = null;
    protected static Image offscreenImage = null;
    protected static Image splash = null;
    protected static Image[] images = null;
    protected static Image[] tiles = null;
    protected static Player musicPlayer = null;
    protected static boolean initialized = false;
    protected static GameCanvas canvas;
    protected static Thread gameThread = null;

    // Key codes
    protected static final int keyNum0 = 48;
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
    protected static final int keyPound = 35;
    protected static final int keyStar = 42;
    protected static final int keyDown = -2;
    protected static final int keyLeft = -3;
    protected static final int keyRight = -4;
    protected static final int keyUp = -1;
    protected static final int keySoftLeft = -6;
    protected static final int keySoftRight = -7;
    protected static final int keyFire = -5;
    protected static final int inputCommand = 0;
    protected static final int inputKeyRepeated = 2;

    // Soft key label ids, see commandName
    protected static final int softkeyNone = -1;
    protected static final int softkeySelect = 1;
    protected static final int softkeyBack = 2;
    protected static final int softkeyNext = 3;
    protected static final int softkeyQuit = 4;
    protected static final int softkeyToggle = 5;
    protected static final int softkeyPause = 6;
    protected static final int softkeyStart = 7;

    protected static Command defaultLeftCommand;
    protected static Command defaultRightCommand;
    protected static Command itemOkCommand;
    protected static Command backCommand;
    protected static Command levelOkCommand;
    protected static Command aboutCommand;
    protected static Command helpCommand;
    protected static Command soundCommand;
    protected static Command helpBackCommand;
    protected static Command leftCommand;
    protected static Command rightCommand;

    protected static final int stateIntro = 0;
    protected static final int stateMenu = 1;
    protected static final int stateOptions = 2;
    protected static final int stateHelp = 3;
    protected static final int stateAbout = 4;
    protected static final int statePlay = 5;
    protected static final int stateGameOver = 6;

    // RGB triples
    protected static final int[][] baseColors = {{203, 73, 52}, {41, 158, 45}, {52, 119, 203}};
    protected static final int[][] lightColors = {{230, 117, 99}, {51, 187, 68}, {97, 156, 230}};

    protected static int boardColumns;
    protected static int boardRows;
    protected static int cellWidth;
    protected static int cellHeight;
    protected static int boardX;
    protected static int clearedCount;
    protected static int boardY;
    protected static int cursorColumn;
    protected static int cursorRow;
    protected static int selectedColumn;
    protected static int goalCount;
    protected static int selectedRow;
    protected static int moveCount;
    protected static int score;
    protected static int highScore;
    protected static int levelNumber;
    protected static int levelCount;
    protected static int menuIndex;
    protected static int menuCount;
    protected static int scrollOffset;
    protected static int animationFrame;
    protected static int animationStep;
    protected static int timerValue;
    protected static int timerLimit;
    protected static int pageIndex = 0;
    protected static int difficulty = 100;
    protected static int bonusScore = 0;
    protected static int comboCount = 0;
    protected static int lastKey = 0;
    protected static int frameCount = 0;
    protected static int messageIndex = 0;
    protected static int playerCount = 1;
    protected static int selectedItem = -1;
    protected static int[] columnHeights;
    protected static int[] rowCounts;
    protected static int[] scoreTable;
    protected static int[] levelScores;
    protected static int[] tempValues;
    protected static int[] pointerPosition = {0, 0};
    protected static int[] neighbourCells = {-1, -1, -1, -1};
    protected static int[][] board;
    protected static int[][] boardBackup;
    protected static int[][] markedCells;
    protected static int[][] fallOffsets;
    protected static int[][] cellStates;
    protected static int[][] cellAnimations;
    protected static int[][] levelData;
    protected static int[][] pathCells;
    protected static int[][] highlightCells;
    protected static int[][] selectionPoints = {{-1, -1}, {-1, -1}, {-1, -1}};
    protected static int[][] previousSelection = {{-1, -1}, {-1, -1}, {-1, -1}};
    protected static int[][][] levelLayouts;
    protected static int[][][] tileFrames;
    protected static long startTime;
    protected static long elapsedTime = 0L;
    protected static boolean gameOver;
    protected static boolean showHints = true;
    protected static boolean portrait = true;
    protected static boolean levelComplete = false;
    protected static boolean soundOn = true;
    protected static boolean vibrationOn = true;
    protected static boolean firstRun = true;
    protected static boolean dragging = false;
    protected static boolean animating = false;
    protected static boolean needsRedraw = false;
    protected static boolean helpShown = false;
    protected static boolean pointerDown = false;
    protected static boolean keyHeld = false;
    protected static boolean saveAvailable = false;

    protected static final String commandName(int id) {
        switch (id) {
            case 1:
                return "select";
            case 2:
                return "back";
            case 3:
                return "next";
            case 4:
                return "quit";
            case 5:
                return "toggle";
            case 6:
                return "pause";
            case 7:
                return "start";
        }
        return " ";
    }

    protected static final void setSoftKey(int id) {
        // Ids here select Command objects and do not follow commandName's labels. 2 and 4 replace
        // the right soft key; 1, 3, 5, 6 and 7 replace the left one. Any other id changes nothing.
        if (id == 2) {
            // Returning when the command is already present avoids removing and re-adding it on
            // every call.
            if (rightCommand == backCommand)
                return;
            if (rightCommand != null)
                canvas.removeCommand(rightCommand);
            rightCommand = backCommand;
            canvas.addCommand(rightCommand);
        } else if (id == 4) {
            if (rightCommand == helpBackCommand)
                return;
            if (rightCommand != null)
                canvas.removeCommand(rightCommand);
            rightCommand = helpBackCommand;
            canvas.addCommand(rightCommand);
        } else if (id == 3) {
            if (leftCommand == levelOkCommand)
                return;
            if (leftCommand != null)
                canvas.removeCommand(leftCommand);
            leftCommand = levelOkCommand;
            canvas.addCommand(levelOkCommand);
        } else if (id == 1) {
            if (leftCommand == itemOkCommand)
                return;
            if (leftCommand != null)
                canvas.removeCommand(leftCommand);
            leftCommand = itemOkCommand;
            canvas.addCommand(leftCommand);
        } else if (id == 7) {
            if (leftCommand == soundCommand)
                return;
            if (leftCommand != null)
                canvas.removeCommand(leftCommand);
            leftCommand = soundCommand;
            canvas.addCommand(leftCommand);
        } else if (id == 6) {
            if (leftCommand == aboutCommand)
                return;
            if (leftCommand != null)
                canvas.removeCommand(leftCommand);
            leftCommand = aboutCommand;
            canvas.addCommand(leftCommand);
        } else if (id == 5) {
            if (leftCommand == helpCommand)
                return;
            if (leftCommand != null)
                canvas.removeCommand(leftCommand);
            leftCommand = helpCommand;
            canvas.addCommand(leftCommand);
        }
    }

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

    public final void commandAction(Command command, Displayable displayable) {
        // Soft-key commands are passed into the same input path as key presses, as input type 0
        // with the soft key code.
        if (command == leftCommand)
            handleInput(0, keySoftLeft);
        else if (command == rightCommand)
            handleInput(0, keySoftRight);
    }

    public GameMidlet() {
        canvas = new GameCanvas(this);
    }

    protected static final int getScreenWidth() {
        // Before the canvas exists, or after destroyApp sets it to null, a fixed 128 x 127 size is
        // used.
        if (canvas != null)
            return canvas.getWidth();
        return 128;
    }

    protected static final int getScreenHeight() {
        if (canvas != null)
            return canvas.getHeight();
        return 127;
    }

    public final void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        paused = false;
    }

    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void pauseApp() {
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        stopMusic();
        frameLock = null;
        pauseLock = null;
        random = null;
        splash = null;
        // Sets active so isReady reports true after teardown has begun.
        setReady(true);
        unloadImageGroup(0);
        unloadImageGroup(1);
        offscreenImage = null;
        graphics = null;
        canvas = null;
        gameThread = null;
        // Fields are cleared before notifyDestroyed so images, the player and the canvas can be
        // collected.
        System.gc();
        notifyDestroyed();
    }

    public final void run() {
        Thread current = Thread.currentThread();
        try {
            // The outer loop only repeats while this thread is still gameThread; destroyApp clears
            // gameThread, which ends both loops.
            while (current == gameThread) {
                // Publisher splash for three seconds, then the game's own splash
                try {
                    splash = loadImage("/jamba");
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
                canvas.awaitRepaint();
                startGame();
                active = false;
                mainLoop:
                while (current == gameThread) {
                    // While paused the thread blocks on pauseLock and re-checks the flag after
                    // each wakeup. pauseApp only sets the flag and startApp only clears it; the
                    // thread resumes only when something calls notify on pauseLock.
                    if (paused) {
                        synchronized (pauseLock) {
                            pauseLock.wait();
                        }
                        continue;
                    }
                    // tick() runs under the instance lock, the same lock requestState and shutdown
                    // take, so a state request cannot land halfway through a frame.
                    synchronized (this) {
                        if (tick()) {
                            // blinkOn flips at most once per blinkPeriod milliseconds, and only on
                            // frames where tick() returns true.
                            if (nextBlinkTime < System.currentTimeMillis()) {
                                nextBlinkTime = System.currentTimeMillis()
                                        + blinkPeriod;
                                blinkOn = !blinkOn;
                            }
                        } else {
                            // tick() returning false leaves the game loop; with gameThread
                            // unchanged the outer loop then shows the splashes and calls startGame
                            // again.
                            break mainLoop;
                        }
                    }
                    canvas.awaitRepaint();
                    // A state change requested during the frame takes effect between frames. The
                    // extra repaint wait lets the last frame of the old state finish drawing
                    // before the soft keys and state are replaced.
                    if (pendingState > -1) {
                        canvas.awaitRepaint();
                        setDefaultCommands();
                        changeState(pendingState);
                        // currentState is set after changeState, so changeState still sees the old
                        // state in currentState.
                        currentState = pendingState;
                        // active goes back to false once the switch is done; requestState set it
                        // to true.
                        active = false;
                        pendingState = -1;
                    }
                }
            }
            // shutdown is reached only when the outer loop ends normally; an exception leaves run
            // without calling destroyApp.
            shutdown();
        } catch (InterruptedException e) {
        } catch (Exception e) {
        }
    }

    protected final synchronized void shutdown() {
        destroyApp(false);
    }

    protected static final Image loadImage(String name) throws Exception {
        return Image.createImage(name + ".png");
    }

    protected static synchronized void saveSlot(int slot) throws Exception {
        try {
            // Deleting the store first leaves exactly one record per slot; a missing store on
            // first save is expected and ignored.
            RecordStore.deleteRecordStore("f" + slot);
        } catch (RecordStoreNotFoundException e) {
        }
        RecordStore store = RecordStore.openRecordStore("f" + slot, true);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // With a null input, serialize writes the state to out; loadSlot passes a null output
            // to read it back. Both directions must keep the same field order.
            serialize(null, out);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            out.close();
            bytes.close();
        } catch (Exception e) {
        }
        store.closeRecordStore();
    }

    protected static synchronized void loadSlot(int slot) throws Exception {
        // Opened with create false, so loading a slot that was never saved throws
        // RecordStoreNotFoundException to the caller.
        RecordStore store = RecordStore.openRecordStore("f" + slot, false);
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Only the first record is read; saveSlot writes exactly one.
            if (records.hasNextElement()) {
                byte[] data = records.nextRecord();
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                serialize(in, null);
                in.close();
                bytes.close();
            }
        } catch (Exception e) {
        }
        store.closeRecordStore();
    }

    protected static final void requestRepaint() {
        canvas.repaint();
    }

    protected static final void loadSprites(String prefix, int count) {
        loadImageGroup(prefix, count, 0, 0);
    }

    // Group 0 fills the sprite images, group 1 the tiles
    protected static final void loadImageGroup(String prefix, int count, int first,
            int group) {
        int index = -1;
        // The old group is released first, so a failed load leaves the group's count at 0.
        unloadImageGroup(group);
        try {
            if (group == 0) {
                images = new Image[count];
                // Image i of the group is read from prefix + i, for i from first to first + count
                // - 1. It is stored at i - first, so array index 0 holds image number first.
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
            // If any image fails, the count drops to 0 but the array stays allocated, with nulls
            // from the failed image on; the draw methods skip null entries.
            if (group == 0)
                spriteCount = 0;
            if (group == 1)
                tileCount = 0;
        }
    }

    protected static final void unloadImageGroup(int group) {
        if (group == 0 && images != null) {
            // Only spriteCount entries are cleared, matching what loadImageGroup filled.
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

    protected static final void drawText(String text, int x, int y) {
        // Text is drawn 2 pixels above y, with anchor 20 (TOP | LEFT) as in the image draws.
        graphics.drawString(text, x, y - 2, 20);
    }

    protected static final void setColor(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    protected static final boolean hasMediaSupport() {
        try {
            // Probes for the media API without linking to it. Any failure other than the expected
            // InstantiationException means it is absent.
            Class.forName("javax.microedition.media.Player").newInstance();
            return true;
        } catch (InstantiationException e) {
            // Player is an interface, so the class exists
            return true;
        } catch (Exception e) {
            return false;
        }
    }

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
            // A short pause between deallocate and close; each step ignores its own failure so the
            // player is always dropped.
            try {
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

    protected final synchronized void playMusic(String name, int loopCount) {
        // Music plays only once initialized is set; before that the call does nothing.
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
                    VolumeControl volume = (VolumeControl) musicPlayer
                            .getControl("VolumeControl");
                    // Volume is set to 40 on the 0..100 scale when the player offers a
                    // VolumeControl.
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
                stopMusic();
            }
        }
    }

    protected static synchronized int randomInt(int bound) {
        // nextInt() can be negative and Java's % keeps the dividend's sign, so the remainder is
        // folded to non-negative: -7 % 5 is -2, returned as 2. The result lies in 0..bound-1;
        // bound must be nonzero or this throws ArithmeticException.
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

    protected synchronized void requestState(int state) {
        // active is set together with the request and cleared again by run once the new state is
        // in place.
        active = true;
        pendingState = state;
    }

    protected abstract boolean tick();

    // Draws one frame of a horizontal strip image, clipped to its cell
    protected static final void drawClippedTile(int x, int y, int width,
            int height, int frame, int index) {
        // Cells wholly outside the screen are skipped before any clip is set, so an early return
        // leaves the clip untouched.
        if (x >= getScreenWidth() || y >= getScreenHeight()
                || x + width < 0 || y + height < 0)
            return;
        graphics.setClip(x, y, width, height);
        if (tiles != null && tiles[index] != null)
            graphics.drawImage(tiles[index], x - width * frame, y, 20);
        // The clip is reset to the full screen afterwards, so later drawing is not confined to
        // this cell.
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    protected static final void drawClippedSprite(int x, int y, int width,
            int height, int frame, int index) {
        // Same off-screen test as drawClippedTile, applied to the sprite group.
        if (x >= getScreenWidth() || y >= getScreenHeight()
                || x + width < 0 || y + height < 0)
            return;
        graphics.setClip(x, y, width, height);
        if (images != null && images[index] != null)
            graphics.drawImage(images[index], x - width * frame, y, 20);
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    protected static final void drawSplash() {
        if (splash != null) {
            setColor(246, 7, 10);
            fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
            graphics.drawImage(splash,
                    (getScreenWidth() >> 1) - (splash.getWidth() >> 1),
                    (getScreenHeight() >> 1) - (splash.getHeight() >> 1), 20);
        }
    }

    protected static final void drawPageIndicator() {
        // In portrait the box sits at the left edge when difficulty is 100 or 400, otherwise at x
        // 93; in landscape it sits at the bottom left.
        int x = portrait ? difficulty == 100 || difficulty == 400 ? 0 : 93
                : 2;
        int y = portrait ? 0 : 114;
        drawFrame(x, y, 34, 12);
        setColor(0, 0, 0);
        // A one-digit count is shifted right so it ends near the slash, like a two-digit one.
        drawText(String.valueOf(clearedCount), clearedCount < 10 ? x + 9
                : x + 3, y + 2);
        drawText("/", x + 21 - 5, y + 2);
        drawText(String.valueOf(goalCount), x + 21, y + 2);
    }

    protected static final int getSoftKeyY(int direction, int position, int frame) {
        // Frame 1 always gives position + 1. Directions 0 and 1 only move in x, so y stays at
        // position + 1.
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

    protected static final int getSoftKeyX(int direction, int position, int frame) {
        // Directions 2 and 3 only move in x in getSoftKeyY, so here x stays at position + 1. For
        // direction 0, frame 0 gives position + 4 and frame 2 gives position - 2.
        if (frame == 1 || direction == 2 || direction == 3)
            return position + 1;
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
}
