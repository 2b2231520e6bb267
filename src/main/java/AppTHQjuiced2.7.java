import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQjuiced2 extends MIDlet implements PlayerListener, CommandListener, Runnable {
    public static int dt;
    public static int mask = -1;
    private static boolean needsRedraw = true;
    public static final byte[] resourceData;
    public static int cursorX2;
    public static int oldX;
    private static boolean suspended;
    public static int oldY;
    public static int nextX;
    public static int[][] cellsR1;
    public Command command;
    public static int t;
    private static String mainTitle;
    // Per-state bit masks of the slots that state offers
    /**
     * Each slot holds one id, or -128 when empty. Slot 2 entries are kept in activeList instead.
     */
    /**
     * Only the first activeCount2 entries are valid.
     */
    /**
     * 0x7fffffff means the current state never times out.
     */
    private static boolean forceActive;
    public static boolean flagActive2;
    public static int h2;
    public static final int[] lookupTableA;
    public static final int[] lookupTableB;
    public static final int[] lookupTableC;
    public static boolean okMode;
    private static byte[] packedIndex;
    private static byte[] packedOffsets;
    private static byte[] packedLengths;
    private static byte[] packedWidths;
    private static byte[] packedHeights;
    private static byte[] packedFlags;
    public boolean selected;

    public static final void paintScreen(Graphics g) {
        frameCounter = getEngineValue();
        // The low byte of column 1 marks an animated state, which is repainted every frame even
        // when nothing is dirty.
        boolean animating = (getCellValue(0, carSpeed, 1) & 0xff) != 0;
        if (!(dirty || animating || isPaused3())) return;
        dirty = false;
        // hasPit is consumed by this paint. forceActive holds its value only until the end of the
        // method.
        forceActive = hasPit;
        hasPit = false;
        drawBackdrop(g);
        switch (carSpeed) {
            case 1: {
                int theta = getElapsedScaled();
                int tmp = AppTHQjuiced2.carY;
                // The frame advances at most one step per paint, and only after more than 3000
                // time units since the last change.
                if ((theta - elapsedTicks) > 3000 && tmp < 0) tmp++;
                if (!needsUpdate() && tmp == AppTHQjuiced2.carY)
                    break;
                drawBlank();
                AppTHQjuiced2.graphics.drawImage(frameImages[tmp], 64, 72, 3);
                // On a frame change the timer restarts and the previous frame image is dropped,
                // since frames only move forward.
                if (AppTHQjuiced2.carY != tmp) {
                    AppTHQjuiced2.carY = tmp;
                    elapsedTicks = theta;
                    int y = AppTHQjuiced2.carY;
                    if (y > 0) {
                        frameImages[y - 1] = null;
                    }
                }
                break;
            }
            case 3: {
                Graphics screen = AppTHQjuiced2.graphics;
                setClipRect(screen, 0, 0, 128, 144);
                screen.setColor(0xffffff);
                fillRectangle(screen, 0, 0, 128, 144);
                Font f = getDefaultFont();
                // Rows shrink so the list fits in 144 pixels. A t of 0 is divided as 1 to avoid
                // division by zero.
                int itemHeight = min(f.getHeight() + 2, 144 / (t == 0 ? 1 : t));
                screen.setFont(f);
                // This centers the list on y 72. For example, 4 rows of 14 pixels start at 72 - 28
                // = 44.
                int ty = 72 - ((t * itemHeight) >> 1);
                for (int index = 0; index < t; index++) {
                    String name = getLanguageName(index);
                    // The selected row is drawn inverted, as white text on a dark bar.
                    if (AppTHQjuiced2.bestTime2 == index) {
                        screen.setColor(0x444444);
                        fillRectangle(screen, 0, ty, 128, itemHeight);
                        screen.setColor(0xffffff);
                    } else
                        screen.setColor(0x444444);
                    screen.drawString(name, 64, ty + 1, Graphics.HCENTER | Graphics.TOP);
                    ty += itemHeight;
                }
                break;
            }
            case 4: {
                instance.updateStatus(isCustomTitle() ? getName(-1) : getName(3));
                break;
            }
            case 5: {
                instance.drawWithSubtitle(getName(18), null, false, false);
                break;
            }
            case 6: {
                instance.drawPanelAlt(getName(18), null, false, false);
                break;
            }
            case 7: {
                AppTHQjuiced2 self = instance;
                // Sectors 0 to 3 use texts 162, 163, 165 and 166. Any other sector draws nothing.
                switch (currentSector()) {
                    case 0:
                        self.refreshPanel(getName(16), getName(162));
                        break;
                    case 1:
                        self.refreshPanel(getName(16), getName(163));
                        break;
                    case 2:
                        self.refreshPanel(getName(16), getName(165));
                        break;
                    case 3:
                        self.refreshPanel(getName(16), getName(166));
                        break;
                    default:
                        break;
                }
                break;
            }
            case 8: {
                instance.showProgress(getName(1));
                break;
            }
            case 9: {
                instance.updateStatus(getName(17));
                break;
            }
            case 10: {
                clearScreen();
                break;
            }
            case 11: {
                instance.showProgress(getName(1));
                break;
            }
            case 12: {
                instance.showMessage(null, getName(20));
                break;
            }
            case 13: {
                instance.showProgress(null);
                break;
            }
            case 14: {
                instance.drawPanelAlt(getName(8), null, false, false);
                break;
            }
            case 15: {
                instance.drawPanelAlt(getName(13), null, false, false);
                break;
            }
            case 16: {
                instance.drawPanelAlt(getName(13), null, false, false);
                break;
            }
            case 17: {
                instance.refreshIfNeeded();
                break;
            }
            case 18: {
                instance.updateStatus(getName(0));
                break;
            }
            case 19: {
                instance.updateStatus(getName(4));
                break;
            }
            case 20: {
                instance.drawWithSubtitle(getName(5), null, false, false);
                break;
            }
            case 21: {
                AppTHQjuiced2 self = instance;
                self.showLabel(getName(5));
                drawCornerMarks(11);
                TextPanel layer = readLayer();
                // Pending action 64 is queued while the wrapped text can still scroll further
                // down.
                if (layer.wrapping && TextPanel.canScroll() && !TextPanel.isAtBottom())
                    setPendingAction(64);
                break;
            }
            case 22: {
                AppTHQjuiced2 self = instance;
                // States 22 and 23 draw the same way. The progress text is 1 in state 22 and 2
                // otherwise.
                self.showProgress(getName(getState2() == 22 ? 1 : 2));
                applyMask(1689060321263710L);
                fillRect(4079166);
                drawBorder(10, 0, frameCounter2, screenHeight);
                drawWrappedText(AppTHQjuiced2.graphics, 0, 0, frameCounter2, screenHeight,
                        self.textBuffer.toString(), 0, 0, 6);
                popState();
                popState();
                drawCornerMarks(11);
                drawTitleBar(getName(111), false, false);
                break;
            }
            case 23: {
                AppTHQjuiced2 self = instance;
                self.showProgress(getName(getState2() == 22 ? 1 : 2));
                applyMask(1689060321263710L);
                fillRect(4079166);
                drawBorder(10, 0, frameCounter2, screenHeight);
                drawWrappedText(AppTHQjuiced2.graphics, 0, 0, frameCounter2, screenHeight,
                        self.textBuffer.toString(), 0, 0, 6);
                popState();
                popState();
                drawCornerMarks(11);
                drawTitleBar(getName(111), false, false);
                break;
            }
            case 24: {
                instance.resetSelection();
                break;
            }
            case 25: {
                instance.resetSelection();
                break;
            }
            case 26: {
                instance.resetSelection();
                break;
            }
            case 27: {
                AppTHQjuiced2 self = instance;
                self.drawPanelAlt(getName(12), getLabelB(self.raceMode), false, false);
                break;
            }
            case 28: {
                AppTHQjuiced2 self = instance;
                flagReady = true;
                self.drawPanelAlt(getName(112), null, false, false);
                break;
            }
            case 29: {
                instance.showMessage(null, getName(23));
                break;
            }
            case 30: {
                instance.showMessage(null, getName(22));
                break;
            }
            case 31: {
                instance.showProgress(getName(1));
                break;
            }
            case 32: {
                if (shouldShowNotice()) {
                    clearScreen();
                    drawMessage(getName(89));
                }
                break;
            }
            case 33: {
                instance.refreshIfNeeded();
                break;
            }
            case 34: {
                instance.showProgress(getName(1));
                break;
            }
            case 35: {
                instance.showMessage(getName(4), getName(21));
                break;
            }
            case 36: {
                instance.showProgress(getName(1));
                break;
            }
            case 37: {
                instance.updateStatus(getName(6));
                break;
            }
            case 38: {
                instance.drawWithSubtitle(getName(6), getHint2(cursorY2), false, false);
                break;
            }
            case 39: {
                instance.drawPanelAlt(getName(6), getHint2(cursorY2), false, false);
                break;
            }
            case 40: {
                instance.updateStatus(getName(6));
                break;
            }
            case 41: {
                instance.drawWithSubtitle(getName(6), getHint2(mapIndex(carX)), false, false);
                break;
            }
            case 42: {
                instance.drawPanelAlt(getName(6), getHint2(mapIndex(carX)), false, false);
                break;
            }
            default:
                break;
        }
        // graphics is cleared after every paint, so code outside a paint must not rely on it.
        AppTHQjuiced2.graphics = null;
        forceActive = false;
        initDone = true;
    }

    public static final void refreshState() {
        if (currentLayer != null) {
            int cursor = currentLayer.getCursorY();
            // -128 is the no-choice marker. Only a changed cursor clears slots 0 and 5 and
            // re-marks. A cursor of -128 instead triggers a full rebuild through flushState.
            if (lastChoice != cursor) {
                markInactive(AppTHQjuiced2.choiceSlots[0]);
                markInactive(AppTHQjuiced2.choiceSlots[5]);
                if (cursor != -128) {
                    lastChoice = cursor;
                    markActive(cursor);
                } else {
                    lastChoice = -128;
                    flushState();
                }
                instance.refreshCommands();
            }
        }
    }

    public static final void flushState() {
        // Nothing is rebuilt while lowFuel is set, or when every offered slot already matches its
        // condition.
        if (!lowFuel) {
            if (!hasChanges()) {
                return;
            }
            clearActive();
            refreshFlags();
            instance.refreshCommands();
        }
    }

    private static final void initState() {
        flagActive2 = false;
        initDone = false;
        active = false;

        // Column 0 of the state row packs actions by byte. Bits 16-23 run here on entry, bits 8-15
        // on every release, and bits 24-31 once on release.
        int tmp = getCellValue(0, carSpeed, 0);
        executeAction((tmp >> 16) & 0xff);

        // The low byte of column 2 picks the state kind: 1 has a text panel and 2 a choice list.
        // Any other value has neither.
        int type = (getCellValue(0, carSpeed, 2)) & 0xff;
        if (type == 1) {
            currentLayer = readLayerWithText();
        } else if (type == 2) {
            choiceCount = getSlotCount();
            choiceIndex = getStateValue();
            // A stored index past the end is clamped to the last choice and written back. With no
            // choices at all it becomes -1.
            if (choiceIndex >= choiceCount) {
                choiceIndex = choiceCount - 1;
                setStateValue(choiceIndex);
            }
        }

        refreshFlags();
        cache.reset();
        baseTime = getEngineValue();

        // The timeout is armed only when the condition stored under key 61 holds. Otherwise
        // endTime keeps its previous value.
        int cond = (lookupSlot(61)) & 0xff;
        boolean ok = checkCondition(cond);

        if (ok) {
            // The unsigned shift takes the top 16 bits of column 1 as a duration. With baseTime
            // 1000 and 500 stored there, endTime becomes 1500. A stored 0 means the state never
            // times out.
            int len = getCellValue(0, carSpeed, 1)>>>16;
            if (len>0)
                endTime = baseTime + len;
            else
                endTime = 0x7fffffff;
        }
    }

    private static final void releaseState() {
        int tmp = getCellValue(0, carSpeed, 0);
        if (!flagActive2) {
            // flagActive2 guards this, so a second release in the same state does not rerun the
            // once-only action. initState clears the flag.
            executeAction(tmp >>> 24);
            flagActive2 = true;
        }
        executeAction((tmp >> 8) & 0xff);
        // Text is cleared only when this state had a panel.
        if (currentLayer != null)
            TextPanel.clearText();
        currentLayer = null;
        choiceCount = 0;
        choiceIndex = 0;
        clearActive();
        resetTouch();
    }

    // Value stored for the current state under the given key, or 0 if there is none
    public static final int lookupSlot(int key) {
        int target = carSpeed;
        // The key goes in the high 16 bits and the state in the low 16. State 7 with key 61 gives
        // 61 * 65536 + 7 = 3997703. The first matching row of table 4 wins.
        target |= (key << 16);
        int total = getRowCount(4);
        int row = -1;
        for (int i = 0; i < total; i++) {
            if (getCellValue(4, i, 0) == target) {
                row = i;
                break;
            }
        }
        if (row == -1)
            return 0;
        return getCellValue(4, row, 1);
    }

    /**
     * Bit i of codeTable[state] offers slot i in that state. For example, 12 offers slots 2 and 3,
     * 16512 offers slots 7 and 14, and 0 offers none. Index 0 is not set here. The method ends by
     * entering state 2.
     */
    public static void initStateMasks() {
        clearActive();
        codeTable[1] = 0;
        codeTable[2] = 0;
        codeTable[3] = 1729382256910270464L;
        codeTable[4] = 289660291023634960L;
        codeTable[5] = 128;
        codeTable[6] = 128;
        codeTable[7] = 16512;
        codeTable[8] = 0;
        codeTable[9] = 565148976676880L;
        codeTable[10] = 0;
        codeTable[11] = 0;
        codeTable[12] = 12;
        codeTable[13] = 0;
        codeTable[14] = 1;
        codeTable[15] = 1;
        codeTable[16] = 1;
        codeTable[17] = 0;
        codeTable[18] = 144646252192071696L;
        codeTable[19] = 13757089486733456L;
        codeTable[20] = 144;
        codeTable[21] = 128;
        codeTable[22] = 0;
        codeTable[23] = 1;
        codeTable[24] = 1 << 15;
        codeTable[25] = 1 << 15;
        codeTable[26] = 0;
        codeTable[27] = 1;
        codeTable[28] = 1;
        codeTable[29] = 12;
        codeTable[30] = 12;
        codeTable[31] = 0;
        codeTable[32] = 12;
        codeTable[33] = 0;
        codeTable[34] = 0;
        codeTable[35] = 12;
        codeTable[36] = 0;
        codeTable[37] = 144;
        codeTable[38] = 128;
        codeTable[39] = 128;
        codeTable[40] = 144;
        codeTable[41] = 128;
        codeTable[42] = 128;
        switchState(2, false);
    }

    private static final void refreshFlags() {
        int idx = 0;
        // Bit idx of the state's mask selects slot idx, so a mask of 144 checks slots 4 and 7. The
        // shift is sign-extending, so a mask with bit 63 set would never reach 0. Every mask set
        // here keeps that bit clear.
        for (long acc = codeTable[carSpeed]; acc != 0; acc >>= 1, idx++) {
            if ((acc % 2) != 0) {
                int cond = (lookupSlot(idx)) & 0xff;
                if (checkCondition(cond))
                    markActive(idx);
            }
        }
        // This keeps the stored index inside the offered list: with 3 active entries, an index of
        // 5 becomes 2. A stored 0 or a negative value is left alone.
        int tmp = intBuffer[carSpeed];
        if (tmp > 0 && tmp > (AppTHQjuiced2.activeCount2 - 1))
            intBuffer[carSpeed] = AppTHQjuiced2.activeCount2 - 1;
        // Resetting lastChoice makes refreshState re-mark any cursor other than -128.
        lastChoice = -128;
        refreshState();
    }

    public static final void markActive(int tmp) {
        // Column 0 of table 1 gives the slot. Slot 2 is a list, while any other slot holds a
        // single id that the new id replaces. Marking the same list id twice appends it twice.
        int slot = getCellValue(1, tmp, 0);
        if (slot == 2)
            AppTHQjuiced2.activeList[AppTHQjuiced2.activeCount2++] = tmp;
        else
            AppTHQjuiced2.choiceSlots[slot] = tmp;
    }

    public static final void markInactive(int tmp) {
        if (tmp == -128)
            return;
        int slot = getCellValue(1, tmp, 0);
        if (slot == 2) {
            for (int i = 0; i < activeCount2; i++) {
                if (AppTHQjuiced2.activeList[i] == tmp) {
                    // Only the first copy is removed. The shift covers the whole array, so entries
                    // past the count stay in place and are ignored.
                    System.arraycopy(AppTHQjuiced2.activeList, i + 1, AppTHQjuiced2.activeList, i,
                            (AppTHQjuiced2.activeList.length - (i + 1)));
                    AppTHQjuiced2.activeCount2--;
                    break;
                }
            }
        } else
            AppTHQjuiced2.choiceSlots[slot] = -128;
    }

    private static final boolean hasChanges() {
        int idx = 0;
        for (long acc = AppTHQjuiced2.codeTable[AppTHQjuiced2.carSpeed]; acc != 0; acc >>= 1, idx++) {
            if ((acc % 2) != 0) {
                int cond = (lookupSlot(idx)) & 0xff;
                if (checkCondition(cond)) {
                    // This returns at the first offered slot whose condition disagrees with its
                    // active state.
                    if (!isActive2(idx))
                        return true;
                } else
                    if (isActive2(idx))
                        return true;
            }
        }
        return false;
    }

    private static final boolean isActive2(int i) {
        int slot = getCellValue(1, i, 0);
        if (slot == 2) {
            boolean found = false;
            for (int q = 0; q < activeCount2; q++) {
                if (AppTHQjuiced2.activeList[q] == i) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return true;
        } else
            if (AppTHQjuiced2.choiceSlots[slot] == i)
                return true;
        return false;
    }

    public static final void clearActive() {
        // Only the count is reset. Old list entries remain but lie past the count.
        activeCount2 = 0;
        for (int i = 0; i < choiceSlots.length; i++)
            choiceSlots[i] = -128;
    }

    public static final boolean tryAdjust() {
        int n = getItemLimit();
        // A limit of 0 means there is nothing to adjust.
        if (n == 0) return false;
        int cur = getCurrentValue();
        int val = cur;

            // Only states 4, 9, 18, 19 and 20 step the value from input. In any other state the
            // value is unchanged and false is returned.
            switch (carSpeed) {
                case 4:
                case 9:
                case 18:
                case 19:
                case 20:
                    val = stepIndexFromInput(getCurrentValue(), getItemLimit(), true);
                    break;
            }

        if (val != cur) {
            setCurrentValue(val);
            return true;
        }
        return false;
    }

    public static final void dispatchBytes(int id, int w, byte[] dst, int dp, byte[] src, int sp, int h, byte[] extra) {
        // Ids 5 to 8 go to the instance passes and 9 to the static one. Any other id does nothing.
        switch (id) {
            case 0x05: {
                instance.renderPass0(w, dst, src, sp, h, extra);
                break;
            }
            case 0x06: {
                instance.renderPass1(w, dst, src, sp, h, extra);
                break;
            }
            case 0x07: {
                instance.renderPass2(w, dst, src, sp, h, extra);
                break;
            }
            case 0x08: {
                instance.renderPass3(w, dst, src, sp, h, extra);
                break;
            }
            case 0x09: {
                renderStatic(w, dst, src, sp, h, extra);
                break;
            }
            default:
        }
    }

    public static final void dispatchDraw(int id, Graphics g, int dx, int dy, int dw, int dh, int src) {
        // Id 9 and unknown ids draw nothing.
        switch (id) {
            case 1:
                instance.drawRowBand(g, dx, dy, dw, dh, src);
                break;
            case 2:
                instance.drawColBand(g, dx, dy, dw, dh, src);
                break;
            case 3:
                instance.drawBlockBand(g, dx, dy, dw, dh, src);
                break;
            case 4:
                instance.drawGridBand(g, dx, dy, dw, dh, src);
                break;
            case 9:
                break;
            default:
        }
    }

    /**
     * Direction bits are 1 up, 2 right, 4 down and 8 left. Each is set by the direction key or by
     * keypad 2, 6, 8 or 4 respectively.
     */
    public static final int getFlags(boolean k) {
        int flags = 0;
        if (hasCapabilityOne(k)) flags |= 1;
        if (hasCapabilitySix(k)) flags |= 4;
        if (hasCapabilityTwo(k)) flags |= 8;
        if (hasCapabilityFive(k)) flags |= 2;
        return flags;
    }

    public static boolean hasCapabilitySix(boolean k) {
        return isPressedKey(Canvas.DOWN) || isHeldKey('8');
    }

    public static boolean hasCapabilityOne(boolean k) {
        return isPressedKey(Canvas.UP) || isHeldKey('2');
    }

    public static boolean hasCapabilityTwo(boolean k) {
        return isPressedKey(Canvas.LEFT) || isHeldKey('4');
    }

    public static boolean hasCapabilityFive(boolean k) {
        return isPressedKey(Canvas.RIGHT) || isHeldKey('6');
    }

    public static boolean hasCapabilityEight() {
        return isPressedKey(Canvas.FIRE) || isHeldKey('5');
    }

    public final void onAction(int key, int type) {
        // Key 0 cancels: pending actions are cleared and gameOver is reset.
        if (key == 0) {
            clearPending();
            this.gameOver = false;
            return;
        }
        if (type == 0 && getState2() != 18) {
            setStateIndex(0);
            return;
        }
        if (type == 0 && getState2() == 18) {
            if (getState2() == 18 || this.gameOver) {
                return;
            }
            setStateIndex(1 + (isLocked() ? instance.offsetY & 1 : ((instance.scoreB +
                    instance.scoreC + instance.scoreD + instance.scoreA) & 1)));
            this.gameOver = true;
        }
    }

    public static boolean isAvailable() { return true; }

    public static boolean isDisabled() { return debugMode; }

    public static boolean isEnabled3() { return !debugMode; }

}
