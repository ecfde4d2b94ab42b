package com.norbetor.game;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable, CommandListener {

    protected static int level = 0, difficulty = 100, maxLevel = 0;
    protected static boolean portrait = true, finished = false,
    soundOn = true, dirty = false, gameOver = false;
    protected static int difficulty2, activeSpawns, ammo, baseCount,
    	cellCount = 1, animFrame, clearedCount,
    entityCount, goalCount, selectedIndex;
    protected static int[][] cellTable, enemyTable,
    	highlightMap = {{-1, -1}, {-1, -1}, {-1, -1}},
    	cursorMap = {{-1, -1}, {-1, -1}, {-1, -1}},
    	companionStates, boardedSlots,
    	carIcons;
    protected static int[][][] frameTable, animTable;
    protected static int[] rowKind, carCount, markers,
    	actionTimers = {-1, -1, -1, -1};
    protected static int nextState = -1;
    
    /**
     * Saves when out is non-null, otherwise loads from in; out wins if both are given. Read order
     * must match write order exactly: difficulty, level, maxLevel, portrait, soundOn.
     */
    protected static final synchronized void persistState(DataInputStream in, DataOutputStream out) throws Exception {
		if ( out != null ) {
			out.writeInt(difficulty);
			out.writeInt(level);
			out.writeInt(maxLevel);
			out.writeBoolean(portrait);
			out.writeBoolean(soundOn);
		} else if ( in != null ) {
			difficulty = in.readInt();
			level = in.readInt();
			maxLevel = in.readInt();
			portrait = in.readBoolean();
			soundOn = in.readBoolean();
		}
    }

    /**
     * Returns a per-difficulty constant for x and x2; any difficulty other than 100 to 500 falls
     * through to the final table. x2 of 3 or more and unlisted x take the last branch.
     */
    protected static final int lookupValue(int x, int x2) {

    	if ( difficulty == 100 )
    		if ( x == 0 )
    			 if ( x2 == 0 ) return 48;
    			 else if ( x2 == 1 ) return 41;
				else if ( x2 == 2 ) return 1;
    			else return 37;
    		else
    			if ( x2 == 0 ) return 69;
    			 else if ( x2 == 1 ) return 94;
    			 else if ( x2 == 2 ) return 3;
    			 else return 88;

    	if ( difficulty == 200 )
    		if ( x == 0 )
	    		if ( x2 == 0 ) return 93;
				else if ( x2 == 1 ) return 48;
				else if ( x2 == 2 ) return 0;
				else return 1;
    		else if ( x == 1 )
    			if ( x2 == 0 ) return 78;
    			else if ( x2 == 1 ) return 70;
    			else if ( x2 == 2 ) return 2;
    			else return 1;
    		else
    			if ( x2 == 0 ) return -7;
    			else if ( x2 == 1 ) return 1;
    			else if ( x2 == 2 ) return 0;
    			else return 85;

    	if ( difficulty == 300 )
    		if ( x == 1 )
    			if ( x2 == 0 ) return 62;
    			else if ( x2 == 1 ) return -7;
    			else if ( x2 == 2 ) return 2;
    			else return 111;
    		else
    			if ( x2 == 0 ) return 131;
    			else if ( x2 == 1 ) return 22;
    			else if ( x2 == 2 ) return 1;
    			else return 177;

    	if ( difficulty == 400 )
    		if ( x == 0 )
    			if ( x2 == 0 ) return 99;
    			else if ( x2 == 1 ) return 78;
    			else if ( x2 == 2 ) return 0;
    			else return 1;
    		else if ( x == 1 )
    			if ( x2 == 0 ) return -7;
    			else if ( x2 == 1 ) return 48;
    			else if ( x2 == 2 ) return 0;
    			else return 237;
    		else
    			if ( x2 == 0 ) return 99;
    			else if ( x2 == 1 ) return 17;
    			else if ( x2 == 2 ) return 0;
    			else return 1;

    	if ( difficulty == 500 )
    		if ( x == 0 )
    			if ( x2 == 0 ) return -7;
    			else if ( x2 == 1 ) return 49;
    			else if ( x2 == 2 ) return 0;
    			else return 323;
    		else if ( x == 1 )
    			if ( x2 == 0 ) return 50;
    			else if ( x2 == 1 ) return -7;
    			else if ( x2 == 2 ) return 2;
    			else return 130;
    		else
    			if ( x2 == 0 ) return 23;
    			else if ( x2 == 1 ) return 74;
    			else if ( x2 == 2 ) return 2;
    			else return 1;

    	if ( x == 0 )
    		if ( x2 == 0 ) return 131;
			else if ( x2 == 1 ) return 38;
			else if ( x2 == 2 ) return 1;
			else return 94;
    	else if ( x == 1 )
    		if ( x2 == 0 ) return -7;
    		else if ( x2 == 1 ) return 64;
    		else if ( x2 == 2 ) return 0;
    		else return 208;
    	else
    		if ( x2 == 0 ) return 60;
    		else if ( x2 == 1 ) return -7;
    		else if ( x2 == 2 ) return 2;
    		else return 93;
    }

    /**
	 * Returns the row on which a car should be created
     */
    protected static final int allocateLane() {
    	// Picked before the tutorial check so both paths advance the random sequence the same way.
    	int i, x = randomInt(cellCount);
    	activeSpawns++;

    	// On the first difficulty's first level the car always goes to row 0, slot 0, with
    	// destination 1, and becomes the selection.
    	if ( difficulty == 100 && level == 0 ) {
			carCount[0]++;
			animTable[0][0][0] = randomInt(10);
			animTable[0][0][1] = 1;
			selectedIndex = 0;
			return 0;
		}

    	// Linear probing for first non-full row
    	while ( carCount[x] > 2 )
    		x = (++x) % cellCount;

    	i = 0;
    	// Assumes the row has a free slot; the probe above guarantees carCount[x] is at most 2.
    	while ( animTable[x][i][0] > -1 )
    		i++;

    	carCount[x]++;
		animTable[x][i][0] = randomInt(10);
		animTable[x][i][1] = randomInt(entityCount);
		// The destination must differ from the row itself
		if ( animTable[x][i][1] == x )
			animTable[x][i][1] = (animTable[x][i][1] + 1) % entityCount;
		if ( clearedCount < goalCount ) {
				carIcons[x][i] = 0;
		}

		return x;
    }

    /**
	 * Stops any playing music and, if sound is on, plays the tune that belongs to nextState
     */
    protected final synchronized void notifyResult(int r) {
    	// Music always stops, even when sound is off or nextState is -1.
    	stopMusic();
    	if ( soundOn && nextState != -1 ) {
	    	if ( nextState == 0 )
	    		playMusic("/arrived", 1);
	    	else if ( nextState == 1 )
	    		playMusic("/lost", 1);
	    	else if ( nextState == 2 )
	    		playMusic("/new", 1);
	    	else if ( nextState == 3 )
	    		playMusic("/rejected", 1);
	    	else if ( nextState == 4 )
	    		playMusic("/over", -1);
	    	else if ( nextState == 5 )
	    		playMusic("/score", -1);
	    	else if ( nextState == 6 )
	    		playMusic("/menu", -1);
    	}
    }

    /**
	 * Counts a cleared car, resets the marker of its row and, if a value is given, stores it in the action timers
     * @param x The finished track
     */
    protected static final void recordClear(int x, int a, int a2) {
    	
		// Keeps activeSpawns in step with the increment in allocateLane.
		clearedCount++;
		activeSpawns--;
		markers[x] = 0;
		if ( a > -1 ) {
			// Only when a value is given; a of -1 leaves the timers untouched.
			actionTimers[3] = 0;
			actionTimers[a2] = a;
		}
    }

    /**
	 * Moves cars left when one leaves a row
     * @param x The row to be updated
     */
    protected final boolean updateRow(int x) {
    	int i, i2, a[][] = { { -1, -1 }, { -1, -1 }, { -1, -1 } },
    	r = -1, kind;
    	boolean b = false, noroom = false;

    	// Lane kind of the row
    	if ( x < baseCount ) i = 0;
    	else if ( x < ammo ) i = 1;
    	else i = 2;
		// Scans enemyTable in pairs, so kind ends as the pair index; if no pair matches, kind
		// stays at entityCount * 2 and is treated as "no queue".
		for ( kind = 0; kind < entityCount << 1; kind += 2 )
			if ( cellTable[x][4] == enemyTable[kind][i] || cellTable[x][4] == enemyTable[kind + 1][i] ) {
				kind >>= 1;
				break;
			}

        // Nothing to move when the queue and the exit row are both empty
        if ( kind < cellCount && carCount[kind] == 0 &&
				carCount[x + cellCount] == 0 ) return false;

		// Without a matching queue row, cars whose destination equals kind are cleared; any other
		// car is lost, and a third loss ends the game.
		if ( kind >= cellCount ) {
			for ( i = 0; i < 3; i++ )
				if ( frameTable[x][i][0] > -1 ) {
					if ( frameTable[x][i][1] == kind ) {
						recordClear(kind, -1, i);
						clearFrameSlot(x, i);
						// Moves the selection off the cleared car, onto the next car to the right
						// or a freshly spawned one.
						if ( selectedIndex == x + cellCount && clearedCount < goalCount )
							if ( activeSpawns > 0 ) snapToNearestRight(true);
							else {
								difficulty2 = 0;
								selectedIndex = allocateLane();
							}
					} else {
						animFrame++;
						if ( animFrame == 3 ) {
							nextState = 4;
							notifyResult(100);
						}
						activeSpawns--;
						clearFrameSlot(x, i);
						markers[kind] = 1;
						dirty = true;
						gameOver = true;
						if ( selectedIndex == x + cellCount )
							finished = true;
					}
				}
			return false;
		}

		for ( i = 0; i < 3; i++ )
			if ( frameTable[x][i][0] > -1 ) {
				if ( frameTable[x][i][1] == kind ) {
					// Only a gap in slot 0 or 1 needs the later compaction.
					if ( i < 2 ) r = 1;
	            	// Passes the car's value to recordClear only when the player has its exit row
	            	// or queue selected.
	            	recordClear(kind, selectedIndex == x + cellCount || selectedIndex == kind ? frameTable[x][i][0] : -1, i);
					clearFrameSlot(x, i);
					if ( difficulty2 == i && selectedIndex == x + cellCount ) {
						difficulty2 = 0;
						if ( carCount[selectedIndex] == 0 ) selectedIndex = kind;
					}
				} else if ( frameTable[x][i][2] == 0 ) {
					if ( i < 2 ) r = 1;
					a[i][0] = frameTable[x][i][0];
	            	a[i][1] = frameTable[x][i][1];
					clearFrameSlot(x, i);
				}
			}
		
		// Move ready cars from the queue into the exit row
	    for ( i = 0; i < 4; i++ ) {
			// Only cars flagged ready move; the flag is cleared whether or not a slot was found.
			if ( animTable[kind][i][0] > -1 && animTable[kind][i][2] == 1 ) {
				for ( i2 = 0; i2 < 3; i2++ )
					if ( frameTable[x][i2][0] == -1 ) {
						// Only a move from slots 0 to 2 leaves a gap the queue resort must close.
						if ( i < 3 ) b = true;
						frameTable[x][i2][0] = animTable[kind][i][0];
						frameTable[x][i2][1] = animTable[kind][i][1];
						carCount[x + cellCount]++;
						clearAnimSlot(kind, i);
						if ( selectedIndex == kind && difficulty2 == i ) {
							selectedIndex = x + cellCount;
							difficulty2 = carCount[selectedIndex] - 1;
						}
						if ( selectedIndex == kind || selectedIndex == x + cellCount ) {
							cursorMap[i2][0] = 0;
		            		cursorMap[i2][1] = i;
		            	}
						break;
					}
				// i2 reaches 3 only when the exit row had no free slot.
				if ( i2 == 3 ) noroom = true;
				animTable[kind][i][2] = 0;
			}
		}

		// Resort queue
	    if ( b )
		    for ( i = 0; i < 3; i++ )
			    for ( i2 = 3; i2 > 0; i2-- )
				    if ( animTable[kind][i2][0] > -1 && animTable[kind][i2 - 1][0] == -1 ) {
					    animTable[kind][i2 - 1][0] = animTable[kind][i2][0];
						animTable[kind][i2 - 1][1] = animTable[kind][i2][1];
						clearAnimSlot(kind, i2);
						// Undoes the decrement done by clearAnimSlot, since the car stays in the
						// queue.
						carCount[kind]++;
						if ( selectedIndex == kind && difficulty2 == i2 )
							difficulty2--;
					}

        // Add to queue
	    for ( i = 0; i < 3; i++ ) {
            // Requeues cars taken out earlier; a car that finds no queue slot stays in a for the
            // exit row pass.
            if ( a[i][0] > -1 ) {
            	for ( i2 = 0; i2 < 4; i2++ )
            		if ( animTable[kind][i2][0] == -1 ) {
               			animTable[kind][i2][0] = a[i][0];
               			animTable[kind][i2][1] = a[i][1];
               			carCount[kind]++;
               			a[i][0] = -1;
		                if ( selectedIndex == kind || selectedIndex == x + cellCount ) {
		            		highlightMap[i][0] = 0;
		            		highlightMap[i][1] = i2;
		            	}
		                if ( selectedIndex == x + cellCount && difficulty2 == i ) {
		            		selectedIndex = kind;
		            		difficulty2 = i2;
		            	}
		                break;
               		}
            }
	    }

        // Add to exit row
	    for ( i = 0; i < 3; i++ )
	    	if ( a[i][0] > -1 ) {
		        for ( i2 = 0; i2 < 3; i2++ )
		            if ( frameTable[x][i2][0] == -1 ) {
		                // Putting a car back in the exit row is reported as having no room.
		                noroom = true;
		                frameTable[x][i2][0] = a[i][0];
		                frameTable[x][i2][1] = a[i][1];
		                frameTable[x][i2][1] = a[i][1];
		                carCount[x + cellCount]++;
		                if ( selectedIndex == x + cellCount && difficulty2 == i )
		            		difficulty2 = i2;
		                break;
		            }
	    	}

        // Resort
        if ( r != -1 )
	        for ( i = 0; i < 2; i++ )
	            for ( i2 = 2; i2 > 0; i2-- )
	                if ( frameTable[x][i2][0] > -1 && frameTable[x][i2 - 1][0] == -1 ) {
	                    frameTable[x][i2 - 1][0] = frameTable[x][i2][0];
	                    frameTable[x][i2 - 1][1] = frameTable[x][i2][1];
	                    clearFrameSlot(x, i2);
		                // Offsets the decrement in clearFrameSlot, as the car only changes slot.
		                carCount[x + cellCount]++;
		                if ( selectedIndex == x + cellCount && difficulty2 == i2 )
		            		difficulty2--;
	                }

        // True when a ready car or a requeued car could not be placed.
        return noroom;
    }

    /**
     * Also lowers the row's count, so each slot must be cleared only once per car.
     */
    protected static final void clearAnimSlot(int kind, int i) {
    	
		carCount[kind]--;
		animTable[kind][i][0] = -1;
		animTable[kind][i][1] = 0;
		animTable[kind][i][2] = 0;
		animTable[kind][i][3] = 0;
    }

    /**
     * Sets field 2 to 1 while clearAnimSlot sets it to 0; rows of frameTable are counted at
     * carCount[i + cellCount].
     */
    protected static final void clearFrameSlot(int i, int i2) {
    	
		carCount[i + cellCount]--;
		frameTable[i][i2][0] = -1;
		frameTable[i][i2][1] = 0;
		frameTable[i][i2][2] = 1;
		frameTable[i][i2][3] = 0;
    }

    /**
	 * Returns the cycle length of a lane kind for the current difficulty
     */
    protected static final int cycleLength(int lane) {
    	
    	// Unknown difficulties fall through to the last set, as in lookupValue.
    	if ( difficulty == 100 )
    		if ( lane == 0 ) return 72;
    		else return 164;
    	else if ( difficulty == 200 )
    		if ( lane == 0 ) return 243;
    		else if ( lane == 1 ) return 54;
    		else return 250;
    	else if ( difficulty == 300 )
    		if ( lane == 1 ) return 217;
    		else return 359;
    	else if ( difficulty == 400 )
    		if ( lane == 0 ) return 162;
    		else if ( lane == 1 ) return 259;
    		else return 180;
    	else if ( difficulty == 500 )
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
    	
    	boolean b = false;
        int track, cycleLength, i = -1, laneKind;

        if ( row < baseCount ) laneKind = 0;
        else if ( row < ammo ) laneKind = 1;
        else laneKind = 2;

        cycleLength = cycleLength(laneKind);

        // Update boarding / activity
        for ( track = 0; track < cellCount << 1; track++ ) {
			if ( enemyTable[track][laneKind] > - 1 ) {
				// Is row a spawn?
				if ( ( enemyTable[track][laneKind] - 12 >= 0 &&
					cellTable[row][4] == enemyTable[track][laneKind] - 12 ) ||
					// Spawn on next cycle
					( enemyTable[track][laneKind] - 12 < 0 &&
					cellTable[row][4] == enemyTable[track][laneKind] - 12 + cycleLength ) )
		         	if ( rowKind[track >> 1] != row ) {
		             	// A match for another pair's row is only reported, not boarded.
		             	b = true;
		             	continue;
		         	} else if ( boardedSlots[track >> 1][0] > -1 ) {
			            // If the pair's first slot is taken, the new arrival waits in
			            // companionStates.
			            companionStates[track >> 1][0] = row;
			            companionStates[track >> 1][1] = 112;
			            companionStates[track >> 1][2] = 0;
			            companionStates[track >> 1][3] = -144;
			            companionStates[track >> 1][4] = 0;
			        } else {
			            boardedSlots[track >> 1][0] = row;
			            boardedSlots[track >> 1][1] = 112;
			            boardedSlots[track >> 1][2] = 0;
			            boardedSlots[track >> 1][3] = -144;
			            boardedSlots[track >> 1][4] = 0;
			        }
		         else if ( boardedSlots[track >> 1][0] == row &&
					cellTable[row][4] == ( enemyTable[track][laneKind] + 10 + cycleLength ) % cycleLength )
		            if ( rowKind[track >> 1] == companionStates[track >> 1][0] ) {
		                boardedSlots[track >> 1][0] = companionStates[track >> 1][0];
		                boardedSlots[track >> 1][1] = companionStates[track >> 1][1];
		                boardedSlots[track >> 1][2] = companionStates[track >> 1][2];
		                boardedSlots[track >> 1][3] = companionStates[track >> 1][3];
		                boardedSlots[track >> 1][4] = companionStates[track >> 1][4];
		                companionStates[track >> 1][0] = -1;
		            } else boardedSlots[track >> 1][0] = -1;
			}
        }

        return b;
    }
}
