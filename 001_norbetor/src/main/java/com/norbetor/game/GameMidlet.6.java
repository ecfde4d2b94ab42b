package com.norbetor.game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable, CommandListener {

    protected static boolean active = true;

    protected static final int[][] palette = {
        {203, 73, 52}, 
        {41, 158, 45}, 
        {52, 119, 203}
    };

    // Cursor position
    protected static int cursorX2;
    protected static int cursorY;

    protected static int baseCount;
    protected static int ammo;

    protected static int selectedIndex;
    protected static int difficulty2;
    protected static int difficulty = 100;
    protected static int cellCount = 1;

    protected static int[] carCount;

    protected static int[][] cellTable;
    protected static int[][][] frameTable;
    protected static int[][][] animTable;

    protected static boolean blinkOn2 = true;
    protected static boolean gameOver = false;

  /**
   * Moves the animation of one cell entry a step along a script picked by difficulty and by which
   * band kind falls in. Row 4 is the step counter, which this method only reads or resets to 0;
   * row 2 is set at fixed steps. Returns true on the listed steps and on every restart, otherwise
   * false.
   */
  protected static final boolean advanceState(int kind) {
    // Any difficulty other than 100, 200, 300, 400 or 500 falls through to the final else script.
    if (difficulty == 100) {
        // At difficulty 100 there is no ammo band: every kind at or above baseCount uses the
        // threshold 2 script.
        if (kind < baseCount) {
            // Step counter reached the end of the cycle: restart it
            if (cellTable[kind][4] >= getThreshold(0)) {
                cellTable[kind][0] = 74;
                cellTable[kind][1] = 46;
                cellTable[kind][4] = 0;
                return true;
            }
            // The threshold test runs first, so a case at or above getThreshold(0) can never match
            // here.
            switch (cellTable[kind][4]) {
                case 6:
                    cellTable[kind][1] = 41;
                    cellTable[kind][2] = 1;
                    break;
                case 36:
                    return true;
                case 42:
                    cellTable[kind][1] = 46;
                    cellTable[kind][2] = 0;
                    break;
          }
    } else {
        // Threshold 2 covers every kind not below baseCount at this difficulty, including kinds
        // below ammo.
        if (cellTable[kind][4] >= getThreshold(2)) {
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
            case 26:
            case 103:
            case 133:
                return true;
            case 46:
                cellTable[kind][2] = 5;
                break;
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
} else if (difficulty == 200) {
    // The bands are tested in order baseCount, then ammo. A kind below both takes the first
    // script, and if ammo is not above baseCount the middle script is never reached.
    if (kind < baseCount) {
        if (cellTable[kind][4] >= getThreshold(0)) {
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

    } else if (kind < ammo) {
        if (cellTable[kind][4] >= getThreshold(1)) {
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
        if (cellTable[kind][4] >= getThreshold(2)) {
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
} else if (difficulty == 300) {
    // At difficulty 300 there is no baseCount band. Every kind below ammo, including those below
    // baseCount, uses threshold 1.
    if (kind < ammo) {
        if (cellTable[kind][4] >= getThreshold(1)) {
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
            // Unlike plain setters, this step both changes row 0 and reports true, so the caller
            // sees the change on the same call.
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
        if (cellTable[kind][4] >= getThreshold(2)) {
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
} else if (difficulty == 400) {
    if (kind < baseCount) {
        if (cellTable[kind][4] >= getThreshold(0)) {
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
    } else if (kind < ammo) {
        if (cellTable[kind][4] >= getThreshold(1)) {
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
        if (cellTable[kind][4] >= getThreshold(2)) {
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
} else if (difficulty == 500) {
        if (kind < baseCount) {
            if (cellTable[kind][4] >= getThreshold(0)) {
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
        } else if (kind < ammo) {
            if (cellTable[kind][4] >= getThreshold(1)) {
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
            if (cellTable[kind][4] >= getThreshold(2)) {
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
        // Fallback script for any other difficulty value, including 0 or negative.
        if (kind < baseCount) {
            if (cellTable[kind][4] >= getThreshold(0)) {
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
        } else if (kind < ammo) {
            if (cellTable[kind][4] >= getThreshold(1)) {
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
            if (cellTable[kind][4] >= getThreshold(2)) {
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
    // No script step matched: the entry is unchanged apart from what the caller does to the
    // counter.
    return false;
}

 // Draws the label with a black drop shadow, then in the colour chosen by ownerType
 static protected final void drawColoredText(String label, int x, int y, int ownerType) {
    // The shadow is drawn first, offset by one pixel down and right, so the coloured text drawn
    // afterwards covers all but that edge.
    setColor(0, 0, 0);
        drawText(label, x + 1, y + 1);

    switch (ownerType) {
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
        // ownerType 0 and any value outside 1 to 6 draw white.
        default:
            setColor(255, 255, 255);
    }

    // Drawn last so the label sits on top of its shadow.
    drawText(label, x, y);
 }


    /**
     * Draws a grey 3x3 outline centred on the cell, then the marker inside it. For a cell at (10,
     * 20) the outline starts at (9, 19).
     */
    static protected final void drawHighlight(int highlightCellX, int highlightCellY, int ownerType) {
    setColor(120, 120, 120);
    drawRectangle(highlightCellX - 1, highlightCellY - 1, 3, 3);
    // The marker comes after the outline so the outline does not paint over it.
    drawMarker(highlightCellX, highlightCellY, ownerType);
 }

    /**
     * Nothing is drawn when the selected entry has no cars left.
     */
    protected static final void drawCursor() {
        if (carCount[selectedIndex] > 0) {
            // && binds tighter than ||, so gameOver alone always selects the frame image, whatever
            // the blink state.
            if (isBlinkOn() && !blinkOn2 || gameOver) {
                // A 10x10 frame placed 4 pixels up and left of the cursor; for cursor (50, 30) it
                // spans 46 to 55 and 26 to 35. Indexes below cellCount read animTable; the rest
                // read frameTable shifted down by cellCount, so index cellCount maps to
                // frameTable[0].
                drawFrame(cursorX2 - 4, cursorY - 4, 10, 10,
                        selectedIndex < cellCount ? animTable[selectedIndex][difficulty2][2]
                                : frameTable[selectedIndex - cellCount][difficulty2][2], 2);
            } else {
                // Black crosshair corners around a white centre
                setColor(0, 0, 0);
                // Corner ticks sit two or three pixels out from the centre, leaving a gap around
                // the white 3x3 square drawn after them.
                drawLine(cursorX2 - 2, cursorY - 2, cursorX2 - 1, cursorY - 2);
                drawLine(cursorX2 + 2, cursorY - 2, cursorX2 + 3, cursorY - 2);
                drawLine(cursorX2 + 3, cursorY - 1, cursorX2 - 2, cursorY - 1);
                drawLine(cursorX2 + 3, cursorY + 2, cursorX2 - 2, cursorY + 2);
                drawLine(cursorX2 + 2, cursorY + 3, cursorX2 + 3, cursorY + 3);
                drawLine(cursorX2 - 2, cursorY + 3, cursorX2 - 1, cursorY + 3);
                setColor(255, 255, 255);
                drawRectangle(cursorX2 - 1, cursorY - 1, 3, 3);
            }
        }
    }

    // Draws a 2x2 marker: red when ownerType is 0, green otherwise
    protected static final void drawMarker(int x, int y, int ownerType) {
        if (ownerType == 0) {
            setColor(255, 0, 0);
        } else {
            setColor(0, 255, 0);
        }
        // Two one-pixel-wide vertical lines, each two pixels tall, make the 2x2 block starting at
        // (x, y).
        drawLine(x, y, x, y + 1);
        drawLine(x + 1, y, x + 1, y + 1);
    }

}
