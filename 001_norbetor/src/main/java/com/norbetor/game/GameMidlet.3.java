package com.norbetor.game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base for a state-driven game MIDlet; all game state lives in static fields shared by every
 * instance and by the static helpers below.
 */
public abstract class GameMidlet extends MIDlet implements Runnable, CommandListener {

   protected static Image splash = null;
   protected static boolean initialized = false;
   protected static boolean soundOn = true;
   protected static int level = 0;
   protected static int difficulty = 100;
   protected static boolean portrait = true;
   protected static boolean debugMode = false;
   protected static boolean hintsOn = true;
   protected static final int SCREEN_NONE = 0;
   protected static int maxLevel = 0;
   protected static int cheatStep = 0;
   protected static int cellCount = 1;
   protected static int nextState = -1;
   protected static boolean blinkOn2 = true;
   protected static boolean dirty = false;

   protected static final int[][] SHADE_COLORS = new int[][]{{230, 117, 99}, {51, 187, 68}, {97, 156, 230}};
   protected static boolean gameOver = false;
   protected static boolean confirmDialog = false;
   protected static boolean inputLocked = false;
   protected static int menuIndex;

   protected static boolean finished = false;
   protected static int animTick;
   protected static int cursorX2;
   protected static int clearedCount;
   protected static int animFrame;
   protected static int baseY;
   protected static int goalCount;
   protected static int idleTicks;
   protected static int activeSpawns;
   protected static int[] carCount;
   protected static int baseCount;
   protected static int extraCount;
   protected static int health;
   protected static int[][] cellTable;
   protected static int selectedIndex;
   protected static int[][] boardedSlots;
   protected static int cooldownReset;
   protected static int boardingTime;
   protected static int hiScore;
   protected static int coins;
   protected static int difficulty2;
   protected static int[][][] frameTable;
   protected static int[][][] animTable;
   protected static boolean abortRequested = false;

   /**
    * Startup order: restore slot 1 (a failure locks input so the first menu confirm shows screen
    * 9), probe media, drop the splash and collect before loading the image group, hold for two
    * seconds, then apply level settings and open the menu.
    */
   protected final void startGame() {
      try {
         loadSlot(1);
      } catch (Exception e) {
         inputLocked = true;
      }

      initialized = hasMediaSupport();
      splash = null;
      System.gc();
      loadImageGroup("/", 16, 0, 0);

      try {
         Thread.sleep(2000L);
      } catch (Exception e) {
      }

      applyLevelSettings();
      requestState(900);
   }

   /**
    * Stopping music while in game state 100 also sets gameOver, so the next key in that state only
    * clears the flag.
    */
   protected static final void refreshMenuState() {
      stopMusic();
      if (getCurrentState() == 100) {
         gameOver = true;
      }

   }

   protected final void restartScreen() {
      enterScreen(getCurrentState());
   }

   /**
    * Synchronized so saves to slot 1 from different threads do not overlap; a failed save is
    * ignored and play continues.
    */
   protected static final synchronized void resetStage() {
      try {
         saveSlot(1);
      } catch (Exception e) {
      }
   }

   // Dispatches a key event according to the current state (100 game, 900 menu, 905 level select, 906 debug settings).
   protected final void handleInput(int eventType, int keyCode) {
      // Indices below repeat refer to the first-kind rows of carCount and animTable; indices at or
      // above repeat refer to cellTable and frameTable rows shifted down by repeat.
      int repeat = GameMidlet.cellCount;
      if (eventType != 0 || debugMode || keyCode != 57) {
         if (eventType == 0 && !isReady()) {
            int slot;
            if (getCurrentState() == 100) {
               if (keyCode == 57) {
                  soundOn = !soundOn;
                  enterScreen(100);
               } else if (keyCode == 52) {
                  portrait = !portrait;
               } else if (gameOver) {
                  // Below animation frame 3 a pending finish is consumed here: the cursor is
                  // re-snapped if spawns remain, otherwise reset to the first selectable cell.
                  if (animFrame < 3) {
                     dirty = false;
                     if (finished) {
                        finished = false;
                        if (activeSpawns > 0) {
                           snapToNearestRight(true);
                        } else {
                           difficulty2 = 0;
                           selectedIndex = findFirstSelectable();
                        }
                     }
                  }
                  gameOver = false;
               } else if (keyCode != -6 && keyCode != -7) {
                  // Right moves only while more than one spawn is active and the goal is not
                  // reached; cellTable column 2 decides whether the move steps within a row
                  // (difficulty2) or jumps to another cell.
                  if (keyCode == -4 && activeSpawns > 1 && clearedCount < goalCount) {
                     // From a first-kind index, boardedSlots[index][0] names a linked cell; the
                     // cursor jumps there only when that cell has cars, starting at position 0.
                     if (difficulty2 == 0 && selectedIndex < repeat && boardedSlots[selectedIndex][0] > -1 && carCount[boardedSlots[selectedIndex][0]] > 0) {
                        difficulty2 = 0;
                        selectedIndex = boardedSlots[selectedIndex][0];
                     } else if (difficulty2 > 0 && (selectedIndex < repeat || cellTable[selectedIndex - repeat][2] == 0 || cellTable[selectedIndex - repeat][2] == 4 || cellTable[selectedIndex - repeat][2] == 7)) {
                        --difficulty2;
                     } else if (selectedIndex >= repeat && difficulty2 + 1 < carCount[selectedIndex] && (cellTable[selectedIndex - repeat][2] == 1 || cellTable[selectedIndex - repeat][2] == 5 || cellTable[selectedIndex - repeat][2] == 6)) {
                        ++difficulty2;
                     } else {
                        snapToNearestRight(true);
                     }
                  } else if (keyCode == -3 && activeSpawns > 1 && clearedCount < goalCount) {
                     if (selectedIndex >= repeat) {
                        // The loop leaves slot equal to repeat when no boarded slot links to the
                        // selected cell, and the checks below rely on that value.
                        for (slot = 0; slot < repeat && boardedSlots[slot][0] != selectedIndex - repeat; ++slot) {
                        }
                     } else {
                        slot = repeat;
                     }

                     // At the last car of a linked cell, Left hands the cursor back to the slot
                     // that owns it, provided that slot still has cars.
                     if (slot < repeat && difficulty2 + 1 >= carCount[selectedIndex] && carCount[slot] > 0) {
                        difficulty2 = 0;
                        selectedIndex = slot;
                     } else if (difficulty2 > 0 && selectedIndex >= repeat && (cellTable[selectedIndex - repeat][2] == 1 || cellTable[selectedIndex - repeat][2] == 5 || cellTable[selectedIndex - repeat][2] == 6)) {
                        --difficulty2;
                     } else if (difficulty2 + 1 < carCount[selectedIndex] && (selectedIndex < repeat || slot == repeat && (cellTable[selectedIndex - repeat][2] == 0 || cellTable[selectedIndex - repeat][2] == 4 || cellTable[selectedIndex - repeat][2] == 7))) {
                        ++difficulty2;
                     } else {
                        snapToNearestLeft(true);
                     }
                  } else if (keyCode == -1 && activeSpawns > 1 && clearedCount < goalCount) {
                     if (selectedIndex >= repeat) {
                        // For vertical moves, only links whose column 4 equals 12 count; any other
                        // link still leaves slot equal to repeat.
                        for (slot = 0; slot < repeat && (boardedSlots[slot][0] != selectedIndex - repeat || boardedSlots[slot][4] != 12); ++slot) {
                        }
                     } else {
                        slot = repeat;
                     }

                     if (slot == repeat && difficulty2 > 0 && selectedIndex >= repeat && (cellTable[selectedIndex - repeat][2] == 3 || cellTable[selectedIndex - repeat][2] == 4 || cellTable[selectedIndex - repeat][2] == 6)) {
                        --difficulty2;
                     } else if (slot == repeat && selectedIndex >= repeat && difficulty2 + 1 < carCount[selectedIndex] && (cellTable[selectedIndex - repeat][2] == 2 || cellTable[selectedIndex - repeat][2] == 5 || cellTable[selectedIndex - repeat][2] == 7)) {
                        ++difficulty2;
                     } else {
                        snapToNearestBelow(true);
                     }
                  } else if (keyCode == -2 && activeSpawns > 1 && clearedCount < goalCount) {
                     if (selectedIndex >= repeat) {
                        for (slot = 0; slot < repeat && (boardedSlots[slot][0] != selectedIndex - repeat || boardedSlots[slot][4] != 12); ++slot) {
                        }
                     } else {
                        slot = repeat;
                     }

                     if (slot == repeat && difficulty2 > 0 && selectedIndex >= repeat && (cellTable[selectedIndex - repeat][2] == 2 || cellTable[selectedIndex - repeat][2] == 5 || cellTable[selectedIndex - repeat][2] == 7)) {
                        --difficulty2;
                     } else if (slot == repeat && selectedIndex >= repeat && difficulty2 + 1 < carCount[selectedIndex] && (cellTable[selectedIndex - repeat][2] == 3 || cellTable[selectedIndex - repeat][2] == 4 || cellTable[selectedIndex - repeat][2] == 6)) {
                        ++difficulty2;
                     } else {
                        snapToNearestAbove(true);
                     }
                  } else if ((keyCode == 53 || keyCode == -5) && carCount[selectedIndex] > 0 && clearedCount < goalCount) {
                     if (selectedIndex < repeat) {
                        animTable[selectedIndex][difficulty2][3] = 0;
                        if (animTable[selectedIndex][difficulty2][2] == 0) {
                           animTable[selectedIndex][difficulty2][2] = 1;
                        } else {
                           animTable[selectedIndex][difficulty2][2] = 0;
                        }
                     } else {
                        frameTable[selectedIndex - repeat][difficulty2][3] = 0;
                        if (frameTable[selectedIndex - repeat][difficulty2][2] == 0) {
                           frameTable[selectedIndex - repeat][difficulty2][2] = 1;
                        } else {
                           frameTable[selectedIndex - repeat][difficulty2][2] = 0;
                        }
                     }
                  }
               } else {
                  // Soft keys -6 and -7 in play return to the menu with gameOver set, so choosing
                  // the first menu entry resumes with state 100 rather than going to level select.
                  requestState(900);
                  gameOver = true;
               }
            } else if (getCurrentState() == 900) {
               // Any menu key resets these two counters before the key itself is handled.
               animTick = 0;
               baseY = 0;
               if (keyCode == 57) {
                  soundOn = !soundOn;
                  enterScreen(900);
                  // Menu index 5 is the sound row of the options page, so a toggle made there is
                  // saved right away.
                  if (menuIndex == 5) {
                     resetStage();
                  }
               } else if (confirmDialog) {
                  // In the confirm dialog -6 and -5 go to level select and -7 closes it; every one
                  // of these clears gameOver and sets nextState to 6.
                  if (keyCode == -6 || keyCode == -7 || keyCode == -5) {
                     nextState = 6;
                     gameOver = false;
                     if (keyCode != -6 && keyCode != -5) {
                        if (keyCode == -7) {
                           confirmDialog = false;
                           enterScreen(900);
                        }
                     } else {
                        requestState(905);
                     }
                  }
               } else if (menuIndex < 5) {
                  // Wrapping upward lands on 4, except that -1 stays selectable while a paused
                  // game exists; it leads to level select.
                  if (keyCode == -1) {
                     --menuIndex;
                     if (menuIndex < 0) {
                        if (gameOver) {
                           if (menuIndex == -1) {
                              menuIndex = -1;
                           } else {
                              menuIndex = 4;
                           }
                        } else {
                           menuIndex = 4;
                        }
                     }
                  } else if (keyCode == -2) {
                     // Moving down never reaches -1 again: -1 + 1 gives 0, and 4 + 1 wraps to 0.
                     menuIndex = (menuIndex + 1) % 5;
                  } else if (keyCode == -6 || keyCode == -5) {
                     if (menuIndex == -1) {
                        requestState(905);
                     } else if (menuIndex == 0) {
                        if (inputLocked) {
                           menuIndex = 9;
                        } else if (gameOver) {
                           requestState(100);
                        } else {
                           requestState(905);
                        }
                     } else if (menuIndex == 1) {
                        // Entries map to sub-pages: 1 opens options (5 and 6), 2 opens page 7, 3
                        // opens the pages starting at 9.
                        menuIndex = 5;
                     } else if (menuIndex == 2) {
                        menuIndex = 7;
                     } else if (menuIndex == 3) {
                        menuIndex = 9;
                     } else {
                        shutdown();
                     }
                  } else if (keyCode == -7) {
                     shutdown();
                  }
               } else if (menuIndex == 5 || menuIndex == 6) {
                  if (keyCode == -1 || keyCode == -2) {
                     if (menuIndex == 5) {
                        menuIndex = 6;
                     } else {
                        menuIndex = 5;
                     }
                  } else if (keyCode == -7) {
                     menuIndex = 0;
                  } else if (keyCode == -6 || keyCode == -5 || keyCode == -4 || keyCode == -3) {
                     if (menuIndex == 5) {
                        soundOn = !soundOn;
                        enterScreen(900);
                     } else if (menuIndex == 6) {
                        portrait = !portrait;
                     }

                     resetStage();
                  } else if (keyCode == 52) {
                     portrait = !portrait;
                     resetStage();
                  }
               } else if (menuIndex == 7) {
                  if (keyCode == -4 || keyCode == -7 || keyCode == -5 || keyCode == -3 || keyCode == -6) {
                     menuIndex = 0;
                  }
               } else if (keyCode != -4 && keyCode != -7) {
                  // Indices 9 to 15 are pages stepped forward by confirm keys; passing 15 ends the
                  // sequence, going to level select when input was locked at startup and otherwise
                  // back to the main list.
                  if ((keyCode == -3 || keyCode == -6 || keyCode == -5) && ++menuIndex > 15) {
                     if (inputLocked) {
                        inputLocked = false;
                        requestState(905);
                     } else {
                        menuIndex = 0;
                     }
                  }
               } else if (--menuIndex < 9) {
                  menuIndex = 0;
               }
            } else if (getCurrentState() == 905) {
               if (keyCode == 57) {
                  soundOn = !soundOn;
                  enterScreen(905);
               } else if (keyCode == -1) {
                  // Level is kept within 0..maxLevel.
                  ++level;
                  if (level > maxLevel) {
                     level = maxLevel;
                  }

                  applyLevelSettings();
               } else if (keyCode == -2) {
                  --level;
                  if (level < 0) {
                     level = 0;
                  }

                  applyLevelSettings();
               } else if (keyCode != -4 && keyCode != -3) {
                  if (keyCode != -6 && keyCode != -5) {
                     // Typing 5, 6, 7 and 6 again opens the settings screen 906
                     if (keyCode == -7) {
                        requestState(900);
                     } else if (keyCode == 53) {
                        cheatStep = 1;
                     } else if (keyCode == 54) {
                        if (cheatStep == 1) {
                           ++cheatStep;
                        } else if (cheatStep == 3) {
                           requestState(906);
                        } else {
                           cheatStep = 0;
                        }
                     } else if (keyCode == 55) {
                        if (cheatStep == 2) {
                           ++cheatStep;
                        } else {
                           cheatStep = 0;
                        }
                     } else {
                        cheatStep = 0;
                     }
                  } else {
                     // Saving before play stores the chosen level and difficulty even when nothing
                     // was toggled.
                     resetStage();
                     requestState(100);
                  }
               } else {
                  if (keyCode == -4) {
                     // Left and right step difficulty through 100..600 in units of 100 and skip
                     // values the progress does not unlock: 200 needs maxLevel above 0, 300 above
                     // 6, 400 above 12, 500 above 18, 600 above 24. For example, with maxLevel 10,
                     // right from 200 gives 300 and right from 300 wraps back to 100.
                     if (difficulty == 100) {
                        if (maxLevel > 12) {
                           difficulty = 400;
                        } else if (maxLevel > 6) {
                           difficulty = 300;
                        } else if (maxLevel > 0) {
                           difficulty = 200;
                        }
                     } else if (difficulty == 200) {
                        difficulty = 100;
                     } else if (difficulty == 300) {
                        difficulty = 200;
                     } else if (difficulty == 400) {
                        if (maxLevel > 24) {
                           difficulty = 600;
                        } else if (maxLevel > 18) {
                           difficulty = 500;
                        } else {
                           difficulty = 300;
                        }
                     } else if (difficulty == 500) {
                        difficulty = 300;
                     } else {
                        difficulty = 500;
                     }

                     applyLevelSettings();
                  } else if (keyCode == -3) {
                     if (difficulty == 100) {
                        if (maxLevel > 0) {
                           difficulty = 200;
                        }
                     } else if (difficulty == 200) {
                        if (maxLevel > 6) {
                           difficulty = 300;
                        } else {
                           difficulty = 100;
                        }
                     } else if (difficulty == 300) {
                        if (maxLevel > 18) {
                           difficulty = 500;
                        } else if (maxLevel > 12) {
                           difficulty = 400;
                        } else {
                           difficulty = 100;
                        }
                     } else if (difficulty == 400) {
                        difficulty = 100;
                     } else if (difficulty == 500) {
                        if (maxLevel > 24) {
                           difficulty = 600;
                        } else {
                           difficulty = 400;
                        }
                     } else {
                        difficulty = 400;
                     }
                  }

                  // Applied again after either branch, so a left press recomputes settings twice.
                  applyLevelSettings();
               }
            } else if (getCurrentState() == 906) {
               // Settings screen: up/down selects one of 11 rows, left/right changes its value
               if (keyCode != -6 && keyCode != -5) {
                  if (keyCode == -7) {
                     requestState(905);
                  } else if (keyCode == -1) {
                     --idleTicks;
                     if (idleTicks == -1) {
                        idleTicks = 10;
                     }
                  } else if (keyCode == -2) {
                     idleTicks = (idleTicks + 1) % 11;
                  } else if (idleTicks == 0) {
                     if (keyCode == -4) {
                        ++level;
                        // Here the level range is 1..30, unlike 0..maxLevel on level select.
                        if (level > 30) {
                           level = 30;
                        }

                        applyLevelSettings();
                     } else if (keyCode == -3) {
                        --level;
                        if (level < 1) {
                           level = 1;
                        }

                        applyLevelSettings();
                     }
                  } else if (idleTicks == 1) {
                     if (keyCode == -4) {
                        // Difficulty is held to 100..600 on this screen with no unlock check.
                        difficulty += 100;
                        if (difficulty == 700) {
                           difficulty = 600;
                        }

                        applyLevelSettings();
                     } else if (keyCode == -3) {
                        difficulty -= 100;
                        if (difficulty == 0) {
                           difficulty = 100;
                        }

                        applyLevelSettings();
                     }
                  } else if (idleTicks == 2) {
                     if (keyCode == -4) {
                        ++goalCount;
                        if (goalCount > 99) {
                           goalCount = 99;
                        }
                     } else if (keyCode == -3) {
                        --goalCount;
                        if (goalCount < 1) {
                           goalCount = 1;
                        }
                     }

                     // The rows keep coins <= hiScore <= goalCount: goalCount never drops below
                     // hiScore, and hiScore is capped at goalCount and at 3 * cellCount. With
                     // cellCount 2 and goalCount 5, hiScore tops out at 5 and coins cannot exceed
                     // hiScore.
                     if (hiScore > goalCount) {
                        goalCount = hiScore;
                     }
                  } else if (idleTicks == 3) {
                     if (keyCode == -4) {
                        ++hiScore;
                        if (hiScore > 3 * cellCount) {
                           hiScore = 3 * cellCount;
                        }
                     } else if (keyCode == -3) {
                        --hiScore;
                        if (hiScore < 1) {
                           hiScore = 1;
                        }
                     }

                     if (hiScore < coins) {
                        hiScore = coins;
                     }

                     if (hiScore > goalCount) {
                        hiScore = goalCount;
                     }
                  } else if (idleTicks == 4) {
                     if (keyCode == -4) {
                        ++coins;
                        if (coins > 3 * cellCount) {
                           coins = 3 * cellCount;
                        }
                     } else if (keyCode == -3) {
                        --coins;
                        if (coins < 1) {
                           coins = 1;
                        }
                     }

                     if (coins > hiScore) {
                        coins = hiScore;
                     }
                  } else if (idleTicks == 5) {
                     if (keyCode == -4) {
                        // Moves in steps of 5 within 0..200.
                        cooldownReset += 5;
                        if (cooldownReset > 200) {
                           cooldownReset = 200;
                        }
                     } else if (keyCode == -3) {
                        cooldownReset -= 5;
                        if (cooldownReset < 0) {
                           cooldownReset = 0;
                        }
                     }
                  } else if (idleTicks == 6) {
                     if (keyCode == -4) {
                        ++boardingTime;
                        if (boardingTime > 99) {
                           boardingTime = 99;
                        }
                     } else if (keyCode == -3) {
                        --boardingTime;
                        if (boardingTime < 1) {
                           boardingTime = 1;
                        }
                     }
                  } else if (idleTicks == 8) {
                     // A count of zero means the row is absent and is never changed; other values
                     // range from 1 to getSlotLimit(n) / 30, and any change sets abortRequested.
                     // For example, a limit of 95 allows up to 3.
                     if (baseCount != 0) {
                        if (keyCode == -4) {
                           abortRequested = true;
                           ++baseCount;
                           if (baseCount > getSlotLimit(0) / 30) {
                              --baseCount;
                           }
                        } else if (keyCode == -3) {
                           abortRequested = true;
                           --baseCount;
                           if (baseCount < 1) {
                              baseCount = 1;
                           }
                        }
                     }
                  } else if (idleTicks == 9) {
                     if (extraCount != 0) {
                        if (keyCode == -4) {
                           abortRequested = true;
                           ++extraCount;
                           if (extraCount > getSlotLimit(1) / 30) {
                              --extraCount;
                           }
                        } else if (keyCode == -3) {
                           abortRequested = true;
                           --extraCount;
                           if (extraCount < 1) {
                              extraCount = 1;
                           }
                        }
                     }
                  } else if (idleTicks == 10) {
                     if (health != 0) {
                        if (keyCode == -4) {
                           abortRequested = true;
                           ++health;
                           if (health > getSlotLimit(2) / 30) {
                              --health;
                           }
                        } else if (keyCode == -3) {
                           abortRequested = true;
                           --health;
                           if (health < 1) {
                              health = 1;
                           }
                        }
                     }
                  } else if (idleTicks == 7 && (keyCode == -4 || keyCode == -3)) {
                     hintsOn = !hintsOn;
                  }
               } else {
                  // Confirm starts play directly with the values set here, without saving first.
                  requestState(100);
               }
            }
         }
      } else {
         soundOn = !soundOn;
         enterScreen(900);
      }
   }

}
