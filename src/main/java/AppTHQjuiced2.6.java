import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQjuiced2 extends MIDlet implements PlayerListener, CommandListener, Runnable {





















































    public int carTotal;









    public int bestTime;




    public static final int[] buttonColors;

    public static final int[] borderColors;

    public static int currentTick;













    public int barWidth;



    /**
     * -128 marks an empty slot; only a filled slot applies its choice and clears held keys.
     */
    public static final boolean tryActivateSlot(int slot) {
        if (choiceSlots[slot] != -128) {
            tryApplyChoice(slot);
            clearHeldKeys();
            return true;
        }
        return false;
    }

    public static final void setPendingAction(int action) {
        pendingAction = action;
    }

    /**
     * -1 means no action is waiting.
     */
    public static final boolean runPendingAction() {
        if (pendingAction != -1)
            return dispatchAction(pendingAction);
        return false;
    }

    public static final boolean dispatchAction(int action) {
        // Cleared first, so a deferred action runs only once and an action queued while this call
        // runs is kept for the next one.
        pendingAction = -1;
        int previousIndex;
        if (choiceCount > 0) {
            previousIndex = choiceIndex;
            choiceIndex = stepIndexFromInput(choiceIndex, choiceCount, true);
            if (choiceIndex != previousIndex) {
                markDirty(false);
                setStateValue(choiceIndex);
            }
        }
        // A text layer whose cursor equals this action takes it: it scrolls and the slot table is
        // not consulted.
        if (currentLayer != null && currentLayer.getCursorY() == action) {
            currentLayer.scrollDown();
            refreshState();
            return true;
        }
        int previousSpeed = carSpeed;
        // Low byte: condition, next byte: action, upper bits: follow-up opcode.
        int tmp;
        if (!checkCondition((tmp = lookupSlot(action)) & 0xff))
            return false;
        executeAction(tmp >> 8 & 0xff);
        // The follow-up opcode runs only when the action left carSpeed unchanged; otherwise it is
        // skipped and false is returned. The shift keeps the sign, so the upper bits can carry the
        // negative opcodes that runOpcode handles specially.
        if (previousSpeed == carSpeed)
            return runOpcode(tmp >> 16);
        return false;
    }

    public static final void executeAction(int opcode) {
        switch (opcode) {
            case 1:
                frameImages = null;
                break;
            case 2:
                applySelection(bestTime2);
                break;
            case 3:
                int step;
                // Only a vertical press changes bestTime2, by one step in its direction, and the
                // held and pressed keys are cleared so one press moves once.
                if ((step = AppTHQjuiced2.dirY(getPressedDirection())) != 0) {
                    setBestTime2(bestTime2 + step);
                    clearHeldKeys();
                    clearPressedKeys();
                    markDirty(true);
                    instance.refreshMenu();
                }
                break;
            case 4:
                break;
            case 5:
                markDirty(true);
                // The track and gameOver latch together: the track plays once and not again until
                // gameOver is cleared by action 9, 10, 16, 22 or 32. The mask applies after the
                // addition, so parity picks track 1 or 2, e.g. scores 3, 0, 2, 1 sum to 6, giving
                // track 1.
                if (getState2() != 18)
                    if (!instance.gameOver) {
                        playTrack(
                                1 + (isLocked() ?
                                        instance.offsetY & 0x1 :
                                        instance.scoreB + instance.scoreC + instance.scoreD + instance.scoreA & 0x1));
                        instance.gameOver = true;
                    }
                clearPressedKeys();
                clearHeldKeys();
                instance.gearState = 1;
                break;
            case 6:
                instance.gearState = 2;
                break;
            case 7:
                if (getState2() != 18)
                    if (!instance.gameOver) {
                        playTrack(
                                1 + (isLocked() ?
                                        instance.offsetY & 0x1 :
                                        instance.scoreB + instance.scoreC + instance.scoreD + instance.scoreA & 0x1));
                        instance.gameOver = true;
                    }
                instance.gearState = 0;
                // Car 0 takes grid slot cursorY and the others shift down to leave it free, e.g.
                // cursorY 2 with four cars gives slots 2, 0, 1, 3.
                for (int nr = 0; nr < instance.carTotal; nr++) {
                    cars[nr].init(instance.carFlags[nr], instance.position + 1, nr == 0 ?
                            instance.cursorY :
                            nr > instance.cursorY ? nr : nr - 1, instance.gridSlot);
                }
                Effects.reset();
                Effects.start(5000);
                resetRound();
                break;
            case 8:
                Effects.setEngineLevel(getEngineValue());
                // Bit 0x4 brakes, 0x1 accelerates, 0x8 and 0x2 steer full left and right; with no
                // pedal bit the car keeps accelerating unless it is braking.
                int cmd = getFlags(true);
                if (getState2() == 25) {
                    if ((cmd & 0x4) != 0)
                        playerCar.brake();
                    else if ((cmd & 0x1) != 0) {
                        playerCar.releaseBrake();
                        playerCar.accelerate();
                    } else if (!playerCar.braking)
                        playerCar.accelerate();
                    if ((cmd & 0x8) != 0)
                        playerCar.steer(-255);
                    if ((cmd & 0x2) != 0)
                        playerCar.steer(255);
                    // 0xa covers both steering bits, so steering is released only when neither is
                    // held.
                    if ((cmd & 0xa) == 0)
                        playerCar.clearSteer();
                    if (hasCapabilityEight())
                        playerCar.triggerBoost();
                } else
                    playerCar.update(0);
                // playerCar.mode is recounted each tick as the number of cars ahead of the player;
                // more progress, or equal progress with more stuckTicks, counts as ahead.
                int savedMode = playerCar.mode;
                boolean wasFinished = playerCar.finished;
                playerCar.mode = 0;
                for (int i = 0; i < instance.carTotal; i++) {
                    Racer car;
                    (car = cars[i]).step(256);
                    if (i != 0 && (car == playerCar || !car.retired)) {
                        car.update(i);
                        if (car.progress > playerCar.progress
                                || car.progress == playerCar.progress && car.stuckTicks > playerCar.stuckTicks)
                            playerCar.mode++;
                    }
                    // Each non-retired car collides with every earlier non-retired car, so each
                    // pair is handled once per tick.
                    if (!car.retired) {
                        int other = i;
                        while (--other >= 0)
                            if (!cars[other].retired)
                                car.collide(cars[other]);
                    }
                }
                // A player who had already finished keeps the earlier placing instead of the
                // recount.
                if (playerCar.finished && wasFinished)
                    playerCar.mode = savedMode;
                if (playerCar.finished) {
                    if (getState2() == 25) {
                        setPendingAction(64);
                        break;
                    }
                } else
                    if (!playerCar.retired)
                        if (instance.raceMode == 1) {
                            if (playerCar.accumulator > instance.bestTime) {
                                playerCar.retired = true;
                                playerCar.finished = true;
                                setPendingAction(66);
                                break;
                            }
                        } else if (instance.raceMode == 3)
                            if (playerCar.accumulator > instance.bestTime) {
                                playerCar.retired = true;
                                playerCar.finished = true;
                                setPendingAction(66);
                                break;
                            } else if (playerCar.slipAccum > 5000) {
                                playerCar.retired = true;
                                playerCar.finished = true;
                                setPendingAction(66);
                            }
                break;
            case 9:
                actionState = 16;
                resetMenu();
                clearPending();
                instance.gameOver = false;
                break;
            case 10:
                actionState = 32;
                clearPending();
                instance.gameOver = false;
                break;
            case 11:
                // Ends with flags equal to 5, discarding earlier bits.
                flags = 1;
                flags |= 0x4;
                instance.checkAndReset(97);
                break;
            case 12:
                int dir;
                if ((dir = AppTHQjuiced2.dirX(getPressedDirection())) != 0) {
                    markDirty(true);
                    instance.adjustSelection(dir);
                }
                clearPressedKeys();
                break;
            case 13:
                System.gc();
                isPaused = false;
                exitPending = false;
                actionState = 1;
                playTrack(0);
                break;
            case 14:
                // The OR keeps any bits already set.
                flags |= 81;
                instance.checkAndReset(3);
                break;
            case 15:
                flags = 1;
                if (isBlocked(128)) {
                    System.gc();
                    flags = 0;
                    setPendingAction(64);
                }
                break;
            case 16:
                clearPending();
                instance.gameOver = false;
                break;
            case 17:
                initCars();
                break;
            case 18:
                if (isMode32())
                    break;
                // The tick advances only outside mode 32 and while canAdvance2 allows it.
                if (canAdvance2())
                    currentTick += 1;
                break;
            case 19:
                instance.resetRace(true);
                break;
            case 20:
                instance.gearState = 2;
                break;
            case 21:
                if (getState2() != 18)
                    if (!instance.gameOver) {
                        playTrack(
                                1 + (isLocked() ?
                                        instance.offsetY & 0x1 :
                                        instance.scoreB + instance.scoreC + instance.scoreD + instance.scoreA & 0x1));
                        instance.gameOver = true;
                    }
                break;
            case 22:
                clearPending();
                instance.gameOver = false;
                break;
            case 23:
                Effects.setEngineLevel(getEngineValue());
                break;
            case 24:
                // The first pass only resets the bar and frame map; later passes set flags and
                // call checkAndReset.
                if (instance.needsRefresh) {
                    instance.barWidth = 0;
                    frameIndexMap[0] = 100;
                    frameIndexMap[1] = 1;
                    instance.needsRefresh = false;
                } else {
                    flags = 32;
                    instance.checkAndReset(97);
                }
                break;
            case 25:
                instance.resetRace(false);
                break;
            case 26:
                for (int ix = 0; ix < instance.carTotal; ix++) {
                    if (!cars[ix].finished) {
                        int span = instance.segmentCount * instance.position;
                        int p;
                        // Zero progress is replaced by 2 so the division below cannot fail.
                        if ((p = cars[ix].progress) == 0)
                            p = 2;
                        // Unfinished cars get a projected time: the time so far per unit of
                        // progress, scaled by 4096, is applied to the remaining span minus
                        // progress, plus a 10-unit margin.
                        cars[ix].bestTime = 10 + cars[ix].accumulator
                                + AppTHQjuiced2.mulFixed((cars[ix].accumulator << 12) / p, span - p);
                        // A negative projection is made positive and doubled, so an unfinished car
                        // never ranks ahead on a negative time.
                        if (cars[ix].bestTime < 0)
                            cars[ix].bestTime = -cars[ix].bestTime << 1;
                        cars[ix].finished = true;
                    }
                    // spin holds the running total across rounds; bestTime then shows that total
                    // rounded down to a multiple of 10, e.g. 1237 becomes 1230.
                    cars[ix].spin += cars[ix].bestTime;
                    cars[ix].bestTime = cars[ix].spin;
                    cars[ix].bestTime = cars[ix].bestTime / 10 * 10;
                }
                instance.cursorX = AppTHQjuiced2.min(instance.cursorX, playerCar.minGap());
                // mode becomes the finishing rank from 0. Ties go to the lower index, e.g. times
                // 500, 400, 500 give ranks 1, 0, 2.
                for (int i2 = 0; i2 < instance.carTotal; i2++) {
                    cars[i2].mode = 0;
                    for (int j = 0; j < instance.carTotal; j++)
                        if (j != i2) {
                            if (cars[j].bestTime < cars[i2].bestTime)
                                cars[i2].mode++;
                            if (j < i2 && cars[j].bestTime == cars[i2].bestTime)
                                cars[i2].mode++;
                        }
                }
                // Only race mode 1 with isEnabled4 records a best time, and only an improvement
                // replaces the stored value.
                if (isEnabled4() && instance.raceMode == 1)
                    bestTimes[instance.mapX] = AppTHQjuiced2.min(bestTimes[instance.mapX], playerCar.bestTime);
                break;
            case 27:
                debugMode = !debugMode;
                break;
            case 28:
                flags = 2;
                instance.checkAndReset(1);
                break;
            case 29:
                setOn(true);
                break;
            case 30:
                setOn(false);
                break;
            case 31:
                break;
            case 32:
                int modeBefore;
                // Toggles between mode 0 and the stored mode, with 0 replaced by 1 so switching on
                // never lands on 0 again. onAction receives the new and the previous mode.
                if ((modeBefore = currentMode()) == 0) {
                    instance.mode = instance.mode == 0 ? 1 : instance.mode;
                    applyMode(instance.mode);
                    if (getState2() != 18) {
                        playTrack(0);
                    } else {
                        clearPending();
                        instance.gameOver = false;
                    }
                } else
                    applyMode(0);
                instance.onAction(currentMode(), modeBefore);
                markDirty(false);
                break;
            case 33:
                int blockMode = getMode2();
                flags = 512;
                if (isBlocked(blockMode)) {
                    flags = 0;
                    setPendingAction(64);
                }
                break;
            case 34:
                playTrack(0);
                break;
            case 35:
                int nextMode = getMode2();
                flags = 1;
                instance.checkAndReset(nextMode);
                break;
        }
    }

    public static final boolean runOpcode(int opcode) {
        int slot;
        int level;
        // 0 means no follow-up and reports false; -3 does nothing but reports true. Opcodes 1 to
        // 42 and any other negative value go to switchState.
        if (opcode == 0)
            return false;
        if (opcode == -3)
            return true;
        // The action comes from the active list entry that intBuffer selects for the current
        // carSpeed.
        if (opcode == -2) {
            slot = intBuffer[carSpeed];
            dispatchAction(activeList[slot]);
        } else
            if (opcode == -1) {
                // Quits: state is cleared before destroyApp, and notifyDestroyed comes last as
                // MIDP requires after cleanup.
                carSpeed = 0;
                clearActive();
                instance.destroyApp(true);
                instance.notifyDestroyed();
            } else
                if (opcode == -4) {
                    // Unlike plain opcodes, this target comes from bufferIndexes and is switched
                    // with true.
                    switchState(bufferIndexes[carSpeed], true);
                } else
                    if (opcode >= 43) {
                        // Run the first entry of the table whose condition holds.
                        level = readTable(2, opcode - 43, 0);
                        // This loop ends only on a row whose condition holds, so each table run
                        // must end with such a row; condition 0 always passes. The unsigned shift
                        // means a row's follow-up is never one of the negative special opcodes.
                        do {
                            int tmp;
                            if (checkCondition((tmp = readTable(3, level, 0)) & 0xff)) {
                                executeAction(tmp >> 8 & 0xff);
                                runOpcode(tmp >>> 16);
                                return true;
                            }
                            level++;
                        } while (true);
                    } else
                        switchState(opcode, false);
        return true;
    }

    public static final boolean checkCondition(int condition) {
        boolean r = true;
        // Codes with no case, including 0, count as true.
        switch (condition & 0x7f) {
            case 1:
                r = initLanguage();
                break;
            case 2:
                r = isEnabled();
                break;
            case 3:
                r = isPaused2();
                break;
            case 4:
                r = instance.isNotPaused();
                break;
            case 5:
                r = isStartPassed();
                break;
            case 6:
                r = isInLastSector();
                break;
            case 7:
                r = isRaceActive();
                break;
            case 8:
                r = isDisabled();
                break;
            case 9:
                r = isEnabled3();
                break;
            case 10:
                r = instance.isNotPitting();
                break;
            case 11:
                r = instance.isCrashed();
                break;
            case 12:
                r = instance.canAdvance();
                break;
            case 13:
                r = isAvailable();
        }
        // Values above 127 negate the condition.
        if (condition > 127) {
            if (!r) {
                return true;
            }
            return false;
        }
        return r;
    }

}
