package com.norbetor.game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable, CommandListener {

	protected static final int ICON_SIZE = 2;

	/**
	 * First dimension is color <tt>id</tt>. Second dimension is the <tt>RGB</tt> value of the color
	 * represented by <tt>id</tt>.
	 */
	protected static final int[][] palette = {{203, 73, 52}, {41, 158, 45}, {52, 119, 203}};
	/**
	 * Lighter shade of each color in <tt>palette</tt>, indexed by the same color <tt>id</tt>.
	 */
	protected static final int[][] SHADE_COLORS = {{230, 117, 99}, {51, 187, 68}, {97, 156, 230}};

	protected static int cursorX2;
	protected static int cursorY;
	protected static int baseY;

	/**
	 * Number of rows in <tt>cellTable</tt> walked by <tt>buildMoveList</tt>.
	 */
	protected static int pieceCount;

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
	protected static int ammo;

	protected static int cellCount = 1;

	protected static int[] carCount;
	/**
	 * x, y, state, ...
	 */
	protected static int[][] cellTable;
	protected static int[][] cellPositions;
	protected static int[][] cellLinks;
	protected static int[][][] frameTable;

	protected static boolean blinkOn2 = true;

	/**
	 * Draws the status bar as three rows at y 98 to 100, with the lighter shade in the middle row.
	 * A default piece is drawn on it, and the cursor is placed at that piece's slot 0.
	 */
	protected static final void drawStatusBar() {
		setColor(palette[0][0], palette[0][1], palette[0][2]);
		drawLine(24, 98, 102, 98);
		drawLine(24, 100, 102, 100);
		setColor(SHADE_COLORS[0][0], SHADE_COLORS[0][1], SHADE_COLORS[0][2]);
		drawLine(24, 99, 102, 99);
		drawPiece(-1, baseY + 60, 100, true);
		cursorX2 = getSoftKeyX(0, baseY + 60, 0);
		cursorY = getSoftKeyY(0, 100, 0);
		// While blinking is on and blinkOn2 is false, a sprite covers the cursor; otherwise the
		// cursor outline is drawn by hand.
		if(isBlinkOn() && !blinkOn2){
			drawClippedSprite(cursorX2 - 4, cursorY - 4, 10, 10, 1, 2);
		}
		else{
			drawMarker(cursorX2, cursorY, 1);
			setColor(0, 0, 0);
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

	/**
	 * Fills an orange box with a black outline whose corners are cut by one pixel, giving a
	 * rounded look. The box covers x..x+width and y..y+height inclusive.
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
		// Marker counts live in carCount after the first cellCount entries, which belong to cells,
		// so piece i reads carCount[i + cellCount].
		final int car = cell + cellCount;
		int state;
		if (hidden) {
			state = 0;
		} else {
			state = cellTable[cell][2];
		}
		// The color follows index ranges: below baseCount is color 0, below ammo is color 1, the
		// rest color 2. The default piece (-1) always uses color 0.
		final int tone = cell == -1 ? 0 : cell < baseCount ? 0 : cell < ammo ? 1 : 2;
		setColor(palette[tone][0], palette[tone][1], palette[tone][2]);
		drawLine(x + 1, y + 1, x + 1, y + 2);
		drawLine(x + 2, y + 1, x + 2, y + 2);
		// States come in pairs that share a shape: 0/1 are horizontal, 2/3 vertical, 4/5 and 6 or
		// more are the two diagonals. The second state of each pair moves the white highlight to
		// the opposite end. The default piece always takes the horizontal branch.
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
				// The default piece has no markers and no carCount entry of its own, so it stops
				// here before the marker loop.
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
		// orientation by getSoftKeyX/Y.
		for (int levelId = 0; levelId < 3; levelId++) {
			if (carCount[car] > levelId) {
				drawMarker(getSoftKeyX(state, x, levelId), getSoftKeyY(state, y, levelId), frameTable[cell][levelId][2]);
			}
		}
	}

	/**
	 * @return <tt>[entry][x, y, index into carCount, slot]</tt>.
	 */
	protected static final int[][] buildMoveList() {
		int n = 0;
		// The array is sized by activeSpawns, which must equal the total of all entries produced
		// below (up to 4 per cell plus up to 3 per piece). More entries than that overrun the
		// array.
		int[][] moves = new int[activeSpawns][4];
		for (int i = 0; i < cellCount; i++) {
			for (int k = 0; k < 4; k++) {
				if (carCount[i] > k) {
					// Cell slots step 3 pixels leftwards. For example, a cell at x 10 puts slot 0
					// at 11 and slot 2 at 5.
					moves[n][0] = cellPositions[i][0] + 1 - (k * 3);
					moves[n][1] = cellPositions[i][1] + 1;
					moves[n][2] = i;
					moves[n][3] = k;
					n++;
				}
			}
		}
		for (int i = 0; i < pieceCount; i++) {
			for (int k = 0; k < 3; k++) {
				if (carCount[i + cellCount] > k) {
					int j = 0;
					// The first cell whose link points at this piece with code 12 wins. Its
					// markers are then placed at that cell, 14 pixels to the right, in state 0
					// orientation, instead of at the piece.
					for (; j < cellCount; j++) {
						if (cellLinks[j][0] == i && cellLinks[j][4] == 12) {
							break;
						}
					}
					if (j == cellCount) { // No linked cell found.
						moves[n][0] = getSoftKeyX(cellTable[i][2], cellTable[i][0], k);
						moves[n][1] = getSoftKeyY(cellTable[i][2], cellTable[i][1], k);
					} else {
						moves[n][0] = getSoftKeyX(0, cellPositions[j][0] + 14, k);
						moves[n][1] = getSoftKeyY(0, cellPositions[j][1], k);
					}
					// The index is stored offset by cellCount so it addresses carCount directly,
					// just as drawPiece does.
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
		// Frames 0 to 20 trace a fixed path that rises 1 pixel per frame while drifting right and
		// back. From 7 on, the frame 7 steps earlier is drawn too, so the recursion is at most
		// three calls deep (for example 21 draws 14, which draws 7, which draws 0).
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
}
