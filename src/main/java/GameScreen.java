/*
 * Runs the game's frame loop and key input on a full-screen canvas, keeping all shared data in
 * static fields of AppTHQjuiced2 and guarding every callback with AppTHQjuiced2.lock. Each paint
 * first runs one logic step unless paused: it checks the time limit, queues actions read from the
 * state table, moves the scrolling or revealing text in Segmenter, then clears key bits whose
 * release arrived within the same frame. It then draws the screen for stateIndex when the frame is
 * dirty, forced or paused, runs queued actions, and lays the pause bar, alert and text check
 * report on top. keyPressed and keyReleased record key masks, route soft keys, collect digit codes
 * typed between '*' and '#', then step menu selections or pass the key on as an event.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps no fields of its own, so every frame and key callback reads and writes AppTHQjuiced2
 * statics, and each one takes AppTHQjuiced2.lock before touching them.
 */
public final class GameScreen extends FullCanvas
{
    /**
     * One frame runs the logic step, the drawing pass and the overlays in that order. The screen
     * drawing goes through AppTHQjuiced2.graphics, which holds g only while the state switch runs;
     * the overlays at the end draw on g directly.
     */
    public final void paint(Graphics g)
    {
        // The real canvas size is used only for the first clip and for the alert and check
        // overlays, while the per-state drawing works on a fixed 176 by 208 area set up below.
        final int w = getWidth();
        final int h = getHeight();

        // The key callbacks take the same lock, so a press or release can't change the masks or
        // the segmenter between the logic step and the drawing that depends on it.
        synchronized (AppTHQjuiced2.lock)
        {
            // While paused the whole logic step is skipped, so no time-limit event, queued action,
            // scrolling or key-mask clearing happens; drawing still runs because isPaused forces
            // it further down.
            if (!AppTHQjuiced2.isPaused())
            {
                AppTHQjuiced2.clock.updateDrift();

                // frameCount holds the clock time stored at the end of the previous paint, so this
                // compares the last painted time, not the current one, with timeLimit, and raises
                // event 61 on every frame where it has reached the limit.
                if (AppTHQjuiced2.frameCount >= AppTHQjuiced2.timeLimit)
                {
                    AppTHQjuiced2.handleEvent(61);
                }

                // The first packed int of the state row carries two actions: its low byte is
                // queued on every unpaused frame, and its top byte, taken unsigned with >>>, is
                // queued once. Example: 0x05000003 queues 3 each frame and 5 a single time.
                int actionBytes = AppTHQjuiced2.readState(0, AppTHQjuiced2.stateIndex, 0);
                AppTHQjuiced2.queueAction(actionBytes & 255);

                // ready is set only at the end of a drawing pass, so the one-shot action and the
                // transition wait until this state has been drawn at least once. This method sets
                // firstSent and secondSent but never clears them.
                if (AppTHQjuiced2.ready)
                {
                    if (!AppTHQjuiced2.firstSent)
                    {
                        AppTHQjuiced2.firstSent = true;

                        AppTHQjuiced2.queueAction(actionBytes >>> 24);
                    }

                    if (!AppTHQjuiced2.secondSent)
                    {
                        AppTHQjuiced2.secondSent = true;

                        // Bits 8 to 15 of the second packed int name the transition to start, with
                        // 0xFF meaning none. Example: 0x0302 gives (0x0302 >> 8) & 0xFF = 3, so
                        // transition 3 starts.
                        int transitionIndex = (AppTHQjuiced2.readState(0, AppTHQjuiced2.stateIndex, 1) >> 8) & 0xFF;
                        if (transitionIndex != 0xFF)
                        {
                            AppTHQjuiced2.startTransition(transitionIndex, 1);
                        }
                    }
                }

                // Segmenter text moves only here and only while unpaused; which behaviour runs
                // depends on seg.mode, while the scroll values themselves are static fields of
                // Segmenter shared by every instance.
                if (AppTHQjuiced2.segmenter != null)
                {
                    final Segmenter seg = AppTHQjuiced2.segmenter;

                    // Mode 1 scrolls pixel by pixel, automatically once finished and by keys
                    // before that; mode 2 reveals the text one character step at a time; any other
                    // mode steps whole rows on key presses with hold-to-repeat.
                    switch (seg.mode)
                    {
                    case 1:
                        {
                            // Auto-scroll consumes leadInOffset before moving position.
                            if (seg.finished)
                            {
                                // Segmenter.lastTime here holds a clock time, but the default
                                // branch below stores a key-down time in the same field, so
                                // switching modes carries one meaning into the other.
                                int scrollClock = AppTHQjuiced2.clock.time;
                                if (Segmenter.hasMore)
                                {
                                    final int diff = scrollClock - Segmenter.lastTime;
                                    // At least one step is taken per frame even when little time
                                    // passed, and lastTime is reset every frame, so any remainder
                                    // of the division is dropped. Example: speedDiv 40 and a gap
                                    // of 100 gives 2 steps; a gap of 10 still gives 1.
                                    final int steps = AppTHQjuiced2.max(diff / AppTHQjuiced2.speedDiv, 1);

                                    Segmenter.lastTime = scrollClock;

                                    if (Segmenter.leadInOffset > 0)
                                    {
                                        Segmenter.leadInOffset -= steps;
                                    }
                                    else
                                    {
                                        Segmenter.position -= steps;

                                        // The height of the row starting at Segmenter.offset is
                                        // measured in the font pickFont returns for it, so rows
                                        // may differ in height and the wrap test uses the current
                                        // top row's own height.
                                        final int rowHeight = AppTHQjuiced2.fontHeight(AppTHQjuiced2.pickFont(-1, Segmenter.text, Segmenter.offset, seg.width, seg.step));

                                        // Once the scroll passes the whole current row, firstRow
                                        // advances and position is rebased. Example: row height
                                        // 12, position -10, 3 steps gives -13; -13 + 12 = -1 < 0,
                                        // so firstRow goes up by one and position becomes -1.
                                        if (rowHeight + Segmenter.position < 0)
                                        {
                                            ++Segmenter.firstRow;

                                            Segmenter.position = rowHeight + Segmenter.position;
                                        }
                                    }

                                    // Every automatic step re-runs segment() so the laid-out rows
                                    // follow the new firstRow and position, and asks for a full
                                    // repaint.
                                    seg.segment();
                                    AppTHQjuiced2.requestRepaint(true);
                                }

                                // The finished branch always leaves the switch here, so key
                                // scrolling below never runs once auto-scroll has started, and
                                // when hasMore is clear nothing moves at all.
                                break;
                            }

                            // Key scrolling keeps the old position and leadInOffset so the test
                            // further down can tell whether anything actually moved before paying
                            // for segment() and a repaint.
                            int action = AppTHQjuiced2.getKeyAction();
                            int oldPosition = Segmenter.position;
                            int oldLeadInOffset = Segmenter.leadInOffset;

                            // Row height is read before firstRow changes. It is used only when
                            // wrapping forward.
                            int rowHeight = AppTHQjuiced2.fontHeight(AppTHQjuiced2.pickFont(-1, Segmenter.text, Segmenter.offset, seg.width, seg.step));

                            // Action 1 moves back by 2 and action 4 moves forward by 2. leadInOffset
                            // absorbs the move while it is positive.
                            if (Segmenter.leadInOffset > 0)
                            {
                                if (action == 1)
                                {
                                    Segmenter.leadInOffset += 2;
                                }
                                else if (action == 4)
                                {
                                    Segmenter.leadInOffset -= 2;
                                }
                            }
                            else if (action == 1)
                            {
                                Segmenter.position += 2;
                            }
                            else if (action == 4)
                            {
                                Segmenter.position -= 2;
                            }

                            // Any change of position is checked against the row limits before it
                            // is kept; a change absorbed entirely by leadInOffset skips these
                            // checks and is still accepted by the test at the end.
                            if (Segmenter.position != oldPosition)
                            {
                                // Moving forward past a row is allowed only when hasMore is set;
                                // otherwise the move is undone.
                                if (Segmenter.position < oldPosition)
                                {
                                    if (Segmenter.hasMore)
                                    {
                                        // Uses the height read before the move. Example: height
                                        // 14, position -13, action 4 gives -15; -15 + 14 = -1 is
                                        // below 0, so firstRow goes up by one and position becomes
                                        // -1.
                                        if (rowHeight + Segmenter.position < 0)
                                        {
                                            ++Segmenter.firstRow;

                                            Segmenter.position = rowHeight + Segmenter.position;
                                        }
                                    }
                                    else
                                    {
                                        Segmenter.position = oldPosition;
                                    }
                                }
                                else if (Segmenter.position >= 0)
                                {
                                    // Reaching the top steps back one row and re-measures position
                                    // from that row's height. At firstRow 0, position is held at -1.
                                    if (Segmenter.firstRow > 0)
                                    {
                                        --Segmenter.firstRow;
                                        // computeTotal runs after firstRow is lowered and before
                                        // the new top row is measured. Example: position reaches 1
                                        // and the previous row is 12 high, so position becomes -12
                                        // + 1 = -11.
                                        Segmenter.computeTotal();

                                        Segmenter.position = -AppTHQjuiced2.fontHeight(AppTHQjuiced2.pickFont(-1, Segmenter.text, Segmenter.offset, seg.width, seg.step)) + Segmenter.position;
                                    }
                                    else
                                    {
                                        Segmenter.position = -1;
                                    }
                                }
                            }

                            // Returns without re-segmenting or repainting when nothing changed.
                            // Example: at firstRow 0 with position -1, action 1 gives 1, which is
                            // held back to -1, so both values match their old ones and the frame
                            // does nothing more.
                            if (Segmenter.position == oldPosition && Segmenter.leadInOffset == oldLeadInOffset)
                            {
                                break;
                            }

                            seg.segment();
                            AppTHQjuiced2.requestRepaint(true);

                            break;
                        }

                    case 2:
                        {
                            // Revealing stops moving once isComplete reports true; after that this
                            // case does nothing on later frames.
                            if (!seg.isComplete())
                            {
                                // A fully shown row advances the marks. revealY moves down by the
                                // row height, revealOffset moves past the row's characters, and index
                                // moves to the next row.
                                if (Segmenter.currentLength >= Segmenter.lengths[Segmenter.index])
                                {
                                    Segmenter.currentLength = 0;

                                    // The height is measured at revealOffset, the start of the row
                                    // that has just finished, so revealY moves down by exactly
                                    // that row's height before index moves on.
                                    final int rowHeight = AppTHQjuiced2.fontHeight(AppTHQjuiced2.pickFont(-1, Segmenter.text, Segmenter.revealOffset, seg.width, seg.step));

                                    Segmenter.revealY += rowHeight;

                                    Segmenter.revealOffset += Segmenter.lengths[Segmenter.index];

                                    ++Segmenter.index;
                                }
                                else
                                {
                                    // A frame that finishes a row reveals nothing more; lastTime
                                    // is left alone on that frame, so the time it took still
                                    // counts toward the first characters of the next row.
                                    int now = AppTHQjuiced2.clock.time;
                                    // lastTime moves only when at least one step passed, so short
                                    // frames add up. With 20 ms frames, the first gives 0 steps
                                    // and the second gives 1.
                                    final int steps = (now - Segmenter.lastTime) / 30;

                                    // min stops the count at the row's length, so a long pause
                                    // between frames can't reveal past the end of the current row;
                                    // the next frame then takes the row-advance branch.
                                    Segmenter.currentLength = AppTHQjuiced2.min(Segmenter.currentLength + steps, Segmenter.lengths[Segmenter.index]);

                                    if (steps > 0)
                                    {
                                        Segmenter.lastTime = now;
                                    }
                                }

                                // Completion may happen on the frame that advances the last row,
                                // and then the layout is refreshed and a full repaint replaces the
                                // partial one.
                                if (seg.isComplete())
                                {
                                    AppTHQjuiced2.refreshLayout();
                                    AppTHQjuiced2.requestRepaint(true);
                                    break;
                                }

                                // While revealing, a partial repaint is asked for each frame; case
                                // 57 then redraws only the current row unless a full repaint is
                                // pending.
                                AppTHQjuiced2.requestRepaint(false);
                            }

                            break;
                        }

                    default:
                        {
                            // a is the key-down time of the last handled press, stored into
                            // lastTime below; downTime and upTime come from keyPressed and
                            // keyReleased.
                            int a = Segmenter.lastTime;
                            int b = AppTHQjuiced2.clock.time;
                            int downTime = AppTHQjuiced2.keyDownTime;
                            int upTime = AppTHQjuiced2.keyUpTime;

                            // A press is handled once, and again only after being held for 800 ms
                            int stamp = (a == downTime && (downTime < upTime || b - downTime < 800)) ? -downTime : downTime;

                            // A negative stamp means the same press was already handled and is not
                            // yet repeating. Example: key down at 1000; the frame at 1020 handles
                            // it and stores 1000; at 1500 it is still held for only 500 ms, so the
                            // stamp is -1000 and skipped; from 1800 on it passes on every frame
                            // while held.
                            if (stamp >= 0)
                            {
                                int action = AppTHQjuiced2.getKeyAction();
                                int oldFirstRow = Segmenter.firstRow;

                                if (action == 1)
                                {
                                    --Segmenter.firstRow;
                                }
                                else if (action == 4)
                                {
                                    ++Segmenter.firstRow;
                                }

                                // firstRow never drops below 0 and rises only when hasMore is set.
                                if (Segmenter.firstRow < 0)
                                {
                                    Segmenter.firstRow = 0;
                                }
                                else if (Segmenter.firstRow > oldFirstRow && !Segmenter.hasMore)
                                {
                                    Segmenter.firstRow = oldFirstRow;
                                }

                                // lastTime is set only when the row really changed, so a press
                                // that hit a limit is tried again on the next frame instead of
                                // being marked as handled.
                                if (Segmenter.firstRow != oldFirstRow)
                                {
                                    seg.segment();
                                    AppTHQjuiced2.requestRepaint(true);

                                    Segmenter.lastTime = stamp;
                                }
                            }

                            break;
                        }
                    }

                    // Runs after the mode handling on every unpaused frame that has a segmenter,
                    // whether or not anything moved.
                    AppTHQjuiced2.updateSegmenter();
                }

                // keyReleased sets the *Bits values instead of clearing the masks when a release
                // comes in the same frame as its press, so a quick tap stays visible in the masks
                // for exactly one logic step and is cleared here; the pending bits are then zeroed
                // so they can't cancel a later press.
                AppTHQjuiced2.pressedMask &= ~AppTHQjuiced2.releasedBits;

                AppTHQjuiced2.releasedBits = 0L;

                // heldMask tracks raw key codes 0 to 63 by bit position, symbolMask tracks
                // negative codes by their magnitude, and pressedMask tracks game keys; each gets
                // the same one-frame treatment.
                AppTHQjuiced2.heldMask &= ~AppTHQjuiced2.heldBits;

                AppTHQjuiced2.heldBits = 0L;

                AppTHQjuiced2.symbolMask &= ~AppTHQjuiced2.symbolBits;

                AppTHQjuiced2.symbolBits = 0L;
            }

            // The clip is reset to the real canvas before anything is drawn, so the overlays at
            // the end are not cut off by a clip left from a state's drawing.
            AppTHQjuiced2.setClip(g, 0, 0, w, h);

            // This stamp is what the time-limit test at the top of the next paint compares with
            // timeLimit.
            AppTHQjuiced2.frameCount = AppTHQjuiced2.clock.time;

            // A nonzero low byte of the second packed int makes this state redraw on every frame,
            // whether or not anything marked it dirty; bits 8 to 15 of the same int hold the
            // transition read earlier.
            boolean forceDraw = (AppTHQjuiced2.readState(0, AppTHQjuiced2.stateIndex, 1) & 255) != 0;

            if (AppTHQjuiced2.dirty || forceDraw || AppTHQjuiced2.isPaused())
            {
                AppTHQjuiced2.dirty = false;

                // wasDirty carries nextDirty only for this drawing pass and is set false again
                // once the switch ends, so a request for one more redraw is seen by exactly one
                // pass.
                AppTHQjuiced2.wasDirty = AppTHQjuiced2.nextDirty;

                AppTHQjuiced2.nextDirty = false;

                // Draw helpers use the static graphics; it is set to null after the switch, so it
                // refers to g only inside this pass.
                AppTHQjuiced2.graphics = g;

                AppTHQjuiced2.clipDepth = 0;
                AppTHQjuiced2.translateX = 0;
                AppTHQjuiced2.translateY = 0;
                // The clip stack restarts with the fixed 176 by 208 screen as its first two
                // entries, whatever the real canvas size; each pushClip or pushClipRect in the
                // cases below is matched by a popClip, so the stack returns to this base.
                AppTHQjuiced2.clipStack[AppTHQjuiced2.clipDepth++] = AppTHQjuiced2.width = 176;
                AppTHQjuiced2.clipStack[AppTHQjuiced2.clipDepth++] = AppTHQjuiced2.height = 208;

                // A paused frame is cleared to black before the state draws, and the pause bar is
                // laid over it after queued actions run.
                if (AppTHQjuiced2.isPaused())
                {
                    AppTHQjuiced2.graphics.setColor(0);
                    AppTHQjuiced2.fillRect(AppTHQjuiced2.graphics, 0, 0, AppTHQjuiced2.width, AppTHQjuiced2.height);
                }

                // Many states share a drawing routine and differ only in the text id passed to
                // getText; several of them also call setAction with 0, while state 13 draws
                // nothing and instead disables the menu and sets the action to -1.
                switch (AppTHQjuiced2.stateIndex)
                {
                case 1:
                    AppTHQjuiced2.instance.drawMenu(AppTHQjuiced2.getText(14));
                    break;
                case 2:
                    AppTHQjuiced2.instance.drawTypeList();
                    break;
                case 3:
                    AppTHQjuiced2.instance.drawTypeList();
                    break;
                case 4:
                    {
                        AppTHQjuiced2.instance.drawInfo(null, AppTHQjuiced2.getText(23));

                        AppTHQjuiced2.setAction(0);
                        break;
                    }
                case 5:
                    {
                        final AppTHQjuiced2 painter = AppTHQjuiced2.instance;
                        AppTHQjuiced2.prepareScreen();
                        painter.drawMenu(AppTHQjuiced2.getText(10));

                        AppTHQjuiced2.setAction(0);
                        break;
                    }
                case 6:
                    AppTHQjuiced2.instance.drawMenu(AppTHQjuiced2.getText(17));
                    break;
                case 7:
                    AppTHQjuiced2.instance.drawMenu(AppTHQjuiced2.getText(4));
                    break;
                case 8:
                    AppTHQjuiced2.instance.drawMenu(AppTHQjuiced2.getText(5));
                    break;
                case 9:
                    AppTHQjuiced2.instance.drawDialog(AppTHQjuiced2.getText(5), null);
                    break;
                case 10:
                    AppTHQjuiced2.instance.drawDialog(AppTHQjuiced2.getText(5), null);
                    break;
                case 11:
                    AppTHQjuiced2.instance.drawHintScreen();
                    break;
                case 12:
                    AppTHQjuiced2.instance.drawHintScreen();
                    break;
                case 13:
                    AppTHQjuiced2.enableMenu(false);

                    AppTHQjuiced2.setAction(-1);
                    break;
                case 14:
                    AppTHQjuiced2.instance.drawConfirm(AppTHQjuiced2.getText(1));
                    break;
                case 15:
                    AppTHQjuiced2.instance.drawMenu(AppTHQjuiced2.getText(3));
                    break;
                case 16:
                    AppTHQjuiced2.instance.drawInfo(null, AppTHQjuiced2.getText(20));
                    break;
                case 17:
                    AppTHQjuiced2.instance.drawConfirm(null);
                    break;
                case 18:
                    AppTHQjuiced2.instance.drawDialog(AppTHQjuiced2.getText(18), null);
                    break;
                case 19:
                    AppTHQjuiced2.instance.drawMessage(AppTHQjuiced2.getText(18), null, false, false);
                    break;
                case 20:
                    AppTHQjuiced2.instance.drawHelpPage();
                    break;
                case 21:
                    AppTHQjuiced2.instance.drawHelpPage();

                    AppTHQjuiced2.setAction(0);
                    break;
                case 22:
                    AppTHQjuiced2.instance.drawOptions();
                    break;
                case 23:
                    AppTHQjuiced2.instance.drawOptions();
                    break;
                case 24:
                    AppTHQjuiced2.instance.drawOptions();
                    break;
                case 25:
                    {
                        final AppTHQjuiced2 painter = AppTHQjuiced2.instance;
                        painter.drawMessage(AppTHQjuiced2.getText(12), AppTHQjuiced2.getText(132 + painter.modeIndex), false, false);
                        break;
                    }
                case 26:
                    {
                        final AppTHQjuiced2 painter = AppTHQjuiced2.instance;
                        AppTHQjuiced2.noticeShown = true;
                        painter.drawMessage(AppTHQjuiced2.getText(121), null, false, false);
                        break;
                    }
                case 27:
                    AppTHQjuiced2.instance.drawMenu(AppTHQjuiced2.getText(0));
                    break;
                case 28:
                    AppTHQjuiced2.instance.drawInfo(null, AppTHQjuiced2.getText(25));
                    break;
                case 29:
                    AppTHQjuiced2.instance.drawInfo(null, AppTHQjuiced2.getText(22));
                    break;
                case 30:
                    AppTHQjuiced2.instance.drawMenu(AppTHQjuiced2.getText(6));
                    break;
                case 31:
                    AppTHQjuiced2.instance.drawDialog(AppTHQjuiced2.getText(6), AppTHQjuiced2.getText(105 + AppTHQjuiced2.tileSet));
                    break;
                case 32:
                    AppTHQjuiced2.instance.drawMessage(AppTHQjuiced2.getText(6), AppTHQjuiced2.getText(105 + AppTHQjuiced2.tileSet), false, false);
                    break;
                case 33:
                    AppTHQjuiced2.instance.drawMenu(AppTHQjuiced2.getText(6));
                    break;
                case 34:
                    AppTHQjuiced2.instance.drawDialog(AppTHQjuiced2.getText(6), AppTHQjuiced2.getText(105 + AppTHQjuiced2.settingIndex(AppTHQjuiced2.boardSetting)));
                    break;
                case 35:
                    AppTHQjuiced2.instance.drawMessage(AppTHQjuiced2.getText(6), AppTHQjuiced2.getText(105 + AppTHQjuiced2.settingIndex(AppTHQjuiced2.boardSetting)), false, false);
                    break;
                case 36:
                    AppTHQjuiced2.drawCodeScreen();
                    break;
                case 37:
                    {
                        // splashIndex runs from 0 to 2 and moves up by at most one per frame, only
                        // after the current image has been shown for more than 3000 ms; the last
                        // image stays up.
                        int timeNow = AppTHQjuiced2.currentTime();
                        int b = AppTHQjuiced2.splashIndex;

                        // Each splash image stays for 3 seconds
                        if (timeNow - AppTHQjuiced2.splashTime > 3000 && b < 2)
                        {
                            ++b;
                        }

                        // The splash is drawn only on a full repaint or when the image changes.
                        // Example: splashTime 5000 and now 8100 moves b from 0 to 1, draws image 1
                        // on white, stores 8100, and clears the reference to image 0.
                        if (AppTHQjuiced2.isFullRepaint() || b != AppTHQjuiced2.splashIndex)
                        {
                            AppTHQjuiced2.setClip(AppTHQjuiced2.graphics, 0, 0, AppTHQjuiced2.width, AppTHQjuiced2.height);

                            AppTHQjuiced2.graphics.setColor(16777215);
                            AppTHQjuiced2.fillRect(AppTHQjuiced2.graphics, 0, 0, AppTHQjuiced2.width, AppTHQjuiced2.height);
                            AppTHQjuiced2.graphics.drawImage(AppTHQjuiced2.splashImages[b], AppTHQjuiced2.width / 2, AppTHQjuiced2.height / 2, Graphics.VCENTER | Graphics.HCENTER);

                            if (AppTHQjuiced2.splashIndex != b)
                            {
                                AppTHQjuiced2.splashIndex = b;

                                AppTHQjuiced2.splashTime = timeNow;

                                if (AppTHQjuiced2.splashIndex > 0)
                                {
                                    AppTHQjuiced2.splashImages[AppTHQjuiced2.splashIndex - 1] = null;
                                }
                            }
                        }
                    }
                    break;
                case 38:
                    AppTHQjuiced2.instance.drawScroller();
                    break;
                case 39:
                    AppTHQjuiced2.instance.drawScroller();
                    break;
                case 40:
                    {
                        final AppTHQjuiced2 painter = AppTHQjuiced2.instance;
                        final Graphics g2 = AppTHQjuiced2.graphics;

                        // The board is drawn first, then a double grey frame around the 120 by 44
                        // picking area at 36,138 and the palette image inside its clip.
                        painter.drawBackground();
                        AppTHQjuiced2.drawLevel(false);

                        g2.setColor(0x555555);
                        g2.drawRect(35, 138, 122, 42);
                        g2.drawRect(36, 137, 120, 44);

                        AppTHQjuiced2.pushClip(10133691875000363L, 0, 0);

                        g2.drawImage(painter.paletteImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                        AppTHQjuiced2.popClip();

                        // fastestLap and playerStartPos act as the cursor's x and y inside the
                        // palette, counted from 1. Example: values 1 and 1 put the 4 by 4 swatch
                        // at 36,138 and the 5 by 5 frame one pixel up and left at 35,137.
                        final int color = AppTHQjuiced2.colorAt(painter.fastestLap, painter.playerStartPos);
                        g2.setColor(color);
                        AppTHQjuiced2.fillRect(g2, 36 + (painter.fastestLap - 1), 138 + (painter.playerStartPos - 1), 4, 4);

                        // Cursor frame in the inverse grey of the picked colour
                        final int redGreen = AppTHQjuiced2.red(color) + AppTHQjuiced2.green(color);
                        // Integer average of the three channels, turned upside down. Example: if
                        // red and green give 51 and 102 and the low byte is 153, the sum is 306,
                        // the average 102, and the grey 153, drawn as 0x999999.
                        final int grey = 255 - (redGreen + (color & 0xFF)) / 3;

                        g2.setColor((grey << 16) | (grey << 8) | grey);
                        g2.drawRect(36 + (painter.fastestLap - 2), 138 + (painter.playerStartPos - 2), 5, 5);

                        AppTHQjuiced2.setAction(0);
                    }
                    break;
                case 41:
                    {
                        final AppTHQjuiced2 painter = AppTHQjuiced2.instance;

                        final String title = AppTHQjuiced2.getText(16);
                        final String instructions = AppTHQjuiced2.getText(137);

                        painter.drawTitle(title);

                        AppTHQjuiced2.pushClip(3378064802971755L, 0, 0);
                        AppTHQjuiced2.fillClip(4079166);
                        AppTHQjuiced2.popClip();

                        AppTHQjuiced2.selectFont(11);

                        // lastSelection is stored before any row is drawn, so it records the list
                        // position shown on this frame.
                        painter.lastSelection = AppTHQjuiced2.selectedIndex();

                        if (instructions != null)
                        {
                            AppTHQjuiced2.drawFooter(instructions, false, false);
                        }

                        AppTHQjuiced2.graphics.setColor(0);

                        AppTHQjuiced2.pushClip(5911352477024358L, 0, 0);

                        // Keep the selected entry inside the three visible rows
                        final int selected = AppTHQjuiced2.selectedIndex();
                        final int total = AppTHQjuiced2.itemCount();

                        // Example: 7 items, listTop 1 and selection 5; since 5 is at least 1 + 3,
                        // listTop becomes 5 - 3 + 1 = 3, and 3 + 3 is not above 7, so rows 3 to 5
                        // show with the selection last.
                        if (selected < AppTHQjuiced2.listTop)
                        {
                            AppTHQjuiced2.listTop = selected;
                        }

                        if (selected >= AppTHQjuiced2.listTop + 3)
                        {
                            AppTHQjuiced2.listTop = selected - 3 + 1;
                        }

                        // With fewer than three items, max keeps listTop at 0 instead of letting
                        // total - 3 push it negative.
                        if (AppTHQjuiced2.listTop + 3 > total)
                        {
                            AppTHQjuiced2.listTop = AppTHQjuiced2.max(0, total - 3);
                        }

                        // Each visible row takes 32 pixels: the name on the first 16 and the value
                        // on the second. Example: row 1 puts the name clip at y 35 and the value
                        // clip at y 51.
                        for (int shownRows = AppTHQjuiced2.min(3, AppTHQjuiced2.itemCount()), row = 0; row < shownRows; row++)
                        {
                            final int item = row + AppTHQjuiced2.listTop;
                            final Graphics g2 = AppTHQjuiced2.graphics;

                            final String entry = AppTHQjuiced2.itemText(item);

                            // Entries hold "name|value"
                            final int splitIndex = entry.indexOf(124);

                            final boolean selectedFlag = (item == AppTHQjuiced2.selectedIndex());

                            AppTHQjuiced2.pushClipRect(0, (row << 1 << 4) + 3, 137, 16);
                            // The name, the text before '|', is drawn in font 0; the value after
                            // it uses font 0 when selected, font 1 otherwise, or font 2 when the
                            // item's flags have bit 0x1000000 set.
                            AppTHQjuiced2.drawTextRange(0, g2, entry, 0, splitIndex, 0, AppTHQjuiced2.height, Graphics.BOTTOM | Graphics.LEFT);
                            AppTHQjuiced2.popClip();

                            AppTHQjuiced2.pushClipRect(0, (((row << 1) + 1) << 4) + 3, 137, 16);

                            int font = selectedFlag ? 0 : 1;

                            final int flags = AppTHQjuiced2.itemFlags(item);
                            if ((flags & 0x1000000) != 0)
                            {
                                font = 2;
                            }

                            if (selectedFlag)
                            {
                                // The selected value sits on a black box from x 15 that is two
                                // pixels wider than the value text, with edge marks at 14 and at
                                // 17 plus the text width.
                                final int textWidth = AppTHQjuiced2.textWidth(font, entry, splitIndex + 1, entry.length() - splitIndex - 1);

                                g2.setColor(0);
                                AppTHQjuiced2.fillRect(g2, 15, 0, textWidth + 2, AppTHQjuiced2.height);
                                AppTHQjuiced2.drawSelectionEdge(g2, 14, 1, AppTHQjuiced2.height - 2);
                                AppTHQjuiced2.drawSelectionEdge(g2, 17 + textWidth, 1, AppTHQjuiced2.height - 2);
                            }

                            // end is 17 plus the value returned by drawTextRange, and the right
                            // arrow's clip starts 3 pixels past it, so the arrow follows the drawn
                            // value text.
                            final int end = 17 + AppTHQjuiced2.drawTextRange(font, g2, entry, splitIndex + 1, entry.length() - splitIndex - 1, 17, AppTHQjuiced2.height, Graphics.BOTTOM | Graphics.LEFT);

                            if (selectedFlag)
                            {
                                AppTHQjuiced2.pushClipRect(7, (AppTHQjuiced2.height >> 1) - 4, 5, 9);

                                // Flag bits 0x2000000 and 0x4000000 decide whether the left and
                                // right arrows appear next to the selected value; unselected rows
                                // never show them.
                                if ((flags & 0x2000000) != 0)
                                {
                                    AppTHQjuiced2.drawLeftArrow();
                                }

                                AppTHQjuiced2.popClip();

                                AppTHQjuiced2.pushClipRect(end + 3, (AppTHQjuiced2.height >> 1) - 4, 5, 9);

                                if ((flags & 0x4000000) != 0)
                                {
                                    AppTHQjuiced2.drawRightArrow();
                                }

                                AppTHQjuiced2.popClip();
                            }

                            AppTHQjuiced2.popClip();
                        }

                        AppTHQjuiced2.popClip();

                        // The up arrow shows when rows are hidden above; the down arrow shows when
                        // more than three items remain from listTop on.
                        if (AppTHQjuiced2.listTop > 0)
                        {
                            AppTHQjuiced2.pushClip(44754899254575108L, 0, 0);
                            AppTHQjuiced2.drawUpArrow();

                            AppTHQjuiced2.popClip();
                        }

                        if (AppTHQjuiced2.listTop < AppTHQjuiced2.itemCount() - 3)
                        {
                            AppTHQjuiced2.pushClip(44755320161370116L, 0, 0);
                            AppTHQjuiced2.drawDownArrow();

                            AppTHQjuiced2.popClip();
                        }

                        AppTHQjuiced2.setAction(0);
                    }
                    break;
                case 42:
                    AppTHQjuiced2.instance.drawConfirm(AppTHQjuiced2.getText(1));
                    break;
                case 43:
                    AppTHQjuiced2.instance.drawMenu(AppTHQjuiced2.getText(17));
                    break;
                case 44:
                    AppTHQjuiced2.instance.drawConfirm(AppTHQjuiced2.getText(1));
                    break;
                case 45:
                    {
                        AppTHQjuiced2.pushClip(11534544L, 0, 0);
                        AppTHQjuiced2.fillClip(0);

                        // Draw the help image to the middle of the display
                        AppTHQjuiced2.graphics.drawImage(AppTHQjuiced2.helpImage, AppTHQjuiced2.width >> 1, AppTHQjuiced2.height >> 1, Graphics.VCENTER | Graphics.HCENTER);

                        AppTHQjuiced2.popClip();

                        AppTHQjuiced2.setAction(0);
                    }
                    break;
                case 46:
                    AppTHQjuiced2.instance.drawConfirm(AppTHQjuiced2.getText(1));
                    break;
                case 47:
                    {
                        AppTHQjuiced2.enableMenu(false);

                        AppTHQjuiced2.showMessage(AppTHQjuiced2.getText(94));

                        AppTHQjuiced2.setAction(0);
                    }
                    break;
                case 48:
                    AppTHQjuiced2.drawCodeScreen();
                    break;
                case 49:
                    {
                        final AppTHQjuiced2 painter = AppTHQjuiced2.instance;

                        // Board and rotation change only when the selection moved away from
                        // currentPack, so a still selection doesn't refresh the layout every
                        // frame.
                        if (AppTHQjuiced2.currentPack != AppTHQjuiced2.selectedIndex())
                        {
                            AppTHQjuiced2.currentPack = AppTHQjuiced2.selectedIndex();

                            painter.currentBoard = painter.boards[AppTHQjuiced2.currentPack];

                            // Normalise the rotation to 0..359 degrees
                            int a = painter.rotation;

                            // Java's % keeps the sign, so a negative angle needs 360 added after
                            // it. Example: -30 becomes 330, 725 becomes 5, and -360 becomes 0 +
                            // 360 = 360, which the second test then turns into 0.
                            if (a < 0)
                            {
                                a = a % 360;
                                a += 360;
                            }

                            if (a >= 360)
                            {
                                a = a % 360;
                            }

                            painter.rotation = a;

                            AppTHQjuiced2.refreshLayout();
                        }

                        painter.drawBackground();
                        AppTHQjuiced2.drawLevel(true);

                        AppTHQjuiced2.setAction(0);
                    }
                    break;
                case 51:
                    {
                        final Graphics g2 = AppTHQjuiced2.graphics;

                        AppTHQjuiced2.setClip(g2, 0, 0, 176, 208);

                        g2.setColor(0xFFFFFF);
                        AppTHQjuiced2.fillRect(g2, 0, 0, 176, 208);

                        final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                        // Each language row gets the font height plus 2, shrunk when all rows
                        // wouldn't fit above the bottom line holding the soft key labels; a zero
                        // count uses divisor 1 to avoid dividing by zero.
                        final int fontHeight = f.getHeight() + 2;

                        int listAreaHeight = 208 - fontHeight;
                        int divisor = AppTHQjuiced2.languageCount == 0 ? 1 : AppTHQjuiced2.languageCount;
                        final int itemHeight = AppTHQjuiced2.min(fontHeight, listAreaHeight / divisor);

                        g2.setFont(f);

                        // The rows are centred in the list area. Example: font height 18 gives 20,
                        // the area is 188, 5 languages fit at 20 each, and the first row starts at
                        // 94 - 50 = 44.
                        int start = (listAreaHeight >> 1) - (AppTHQjuiced2.languageCount * itemHeight >> 1);

                        for (int i = 0; i < AppTHQjuiced2.languageCount; i++)
                        {
                            final String text = AppTHQjuiced2.languageName(i);

                            // The selected language is drawn in white on a full-width grey bar;
                            // the others are grey on the white background.
                            if (AppTHQjuiced2.selectedLanguage == i)
                            {
                                g2.setColor(0x444444);
                                AppTHQjuiced2.fillRect(g2, 0, start, 176, itemHeight);
                                g2.setColor(0xFFFFFF);
                            }
                            else
                            {
                                g2.setColor(0x444444);
                            }

                            g2.drawString(text, 88, start + 1, Graphics.HCENTER | Graphics.TOP);

                            start += itemHeight;
                        }

                        g2.setColor(0x444444);

                        // The labels are picked by position: the index of language in the comma
                        // list of codes selects the entry at the same place in the comma list of
                        // labels, so the lists must keep the same order.
                        final String selectText = AppTHQjuiced2.listItem("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", AppTHQjuiced2.listIndex("en,de,es,fr,it", AppTHQjuiced2.language), ',');
                        final String cancelText = AppTHQjuiced2.listItem("Exit,Been.,Salir,Quit.,Esci", AppTHQjuiced2.listIndex("en,de,es,fr,it", AppTHQjuiced2.language), ',');

                        g2.drawString(selectText, 2, 206, Graphics.BOTTOM | Graphics.LEFT);

                        g2.drawString(cancelText, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    break;
                case 52:
                    AppTHQjuiced2.instance.drawMenu(AppTHQjuiced2.getText(15));
                    break;
                case 53:
                    {
                        final AppTHQjuiced2 painter = AppTHQjuiced2.instance;
                        painter.editMode = false;
                        painter.drawMessage(AppTHQjuiced2.getText(15), null, false, false);

                        AppTHQjuiced2.setAction(0);
                    }
                    break;
                case 54:
                    AppTHQjuiced2.instance.drawScroller();
                    break;
                case 55:
                    {
                        AppTHQjuiced2.instance.drawBackground();
                        AppTHQjuiced2.drawLevel(false);

                        AppTHQjuiced2.pushClip(10133691875000363L, 0, 0);

                        // Style 1 is used for pack 0, for item 0, and for levels whose bit is set
                        // in the current tier's progress; style 2 marks a level whose bit is still
                        // clear.
                        int style = 1;

                        if (AppTHQjuiced2.currentPack != 0 && AppTHQjuiced2.selectedIndex() != 0)
                        {
                            final int tier = AppTHQjuiced2.instance.tier;
                            final long bit = AppTHQjuiced2.levelBit(AppTHQjuiced2.currentPack, AppTHQjuiced2.selectedIndex());

                            if ((AppTHQjuiced2.tierProgress[tier] & bit) == 0L)
                            {
                                style = 2;
                            }
                        }

                        AppTHQjuiced2.drawTextBox(AppTHQjuiced2.graphics, 0, 0, AppTHQjuiced2.width, AppTHQjuiced2.height, AppTHQjuiced2.itemText(AppTHQjuiced2.selectedIndex()), style, style, Graphics.VCENTER | Graphics.LEFT);

                        AppTHQjuiced2.popClip();

                        AppTHQjuiced2.setAction(0);
                    }
                    break;
                case 56:
                    AppTHQjuiced2.instance.drawConfirm(AppTHQjuiced2.getText(1));
                    break;
                case 57:
                    {
                        AppTHQjuiced2.instance.drawBackground();
                        AppTHQjuiced2.drawLevel(false);

                        // Nothing but the board is drawn when there is no current segmenter, and
                        // the action is still set to 0.
                        Segmenter textSegmenter = AppTHQjuiced2.currentSegmenter();

                        if (textSegmenter != null)
                        {
                            AppTHQjuiced2.pushClip(10133691875000363L, 0, 0);

                            final Graphics g2 = AppTHQjuiced2.graphics;

                            AppTHQjuiced2.pushClip(textSegmenter.bounds, 0, 0);

                            // Passed to drawSegments as the tile strip, picking 17 while the
                            // segmenter is paused and 20 otherwise.
                            int tileStrip = textSegmenter.paused ? 17 : 20;

                            // While text is revealing, finished rows are redrawn only on full
                            // repaints. The current row is redrawn every frame at revealY.
                            if (textSegmenter.mode == 2 && !textSegmenter.isComplete())
                            {
                                if (AppTHQjuiced2.isFullRepaint())
                                {
                                    // Only the rows from firstRow up to the one being revealed are
                                    // drawn here, which is index - firstRow rows; the revealing
                                    // row itself follows with currentLength limiting how much of
                                    // it shows.
                                    AppTHQjuiced2.drawSegments(g2, 0, 0, Segmenter.text, Segmenter.offset, Segmenter.lengths, -1, Segmenter.firstRow, Segmenter.index - Segmenter.firstRow, textSegmenter.width, textSegmenter.step, tileStrip, Segmenter.enabled);
                                }

                                AppTHQjuiced2.drawSegments(g2, 0, Segmenter.revealY, Segmenter.text, Segmenter.revealOffset, Segmenter.lengths, Segmenter.currentLength, Segmenter.index, 1, textSegmenter.width, textSegmenter.step, tileStrip, Segmenter.enabled);
                            }
                            else
                            {
                                // Otherwise the rows from firstRow onward are drawn, shifted by
                                // position + leadInOffset + 1.
                                AppTHQjuiced2.drawSegments(g2, 0, Segmenter.position + Segmenter.leadInOffset + 1, Segmenter.text, Segmenter.offset, Segmenter.lengths, -1, Segmenter.firstRow, Segmenter.visibleRows, textSegmenter.width, textSegmenter.step, tileStrip, Segmenter.enabled);
                            }

                            AppTHQjuiced2.popClip();

                            AppTHQjuiced2.popClip();

                            AppTHQjuiced2.pushClip(352198852719L, 0, 0);

                            // The down arrow shows when moving forward is allowed, the up arrow
                            // when canScrollBack.
                            if (Segmenter.hasMore)
                            {
                                AppTHQjuiced2.pushClip(44755320161370116L, 0, -8);
                                AppTHQjuiced2.drawDownArrow();

                                AppTHQjuiced2.popClip();
                            }

                            if (Segmenter.canScrollBack())
                            {
                                AppTHQjuiced2.pushClip(44754899254575108L, 0, +50);
                                AppTHQjuiced2.drawUpArrow();

                                AppTHQjuiced2.popClip();
                            }

                            AppTHQjuiced2.popClip();
                        }

                        AppTHQjuiced2.setAction(0);
                    }
                    break;
                case 58:
                    {
                        AppTHQjuiced2.instance.drawMenu(AppTHQjuiced2.getText(14));
                        AppTHQjuiced2.setAction(0);
                    }
                    break;
                case 59:
                    AppTHQjuiced2.instance.drawInfo(AppTHQjuiced2.getText(-1), AppTHQjuiced2.getText(24));
                    break;
                case 60:
                    AppTHQjuiced2.instance.drawConfirm(AppTHQjuiced2.getText(1));
                    break;
                case 61:
                    {
                        final AppTHQjuiced2 painter = AppTHQjuiced2.instance;
                        AppTHQjuiced2.instance.promptShown = true;
                        painter.drawMessage(AppTHQjuiced2.getText(8), null, false, false);
                        AppTHQjuiced2.setAction(0);
                    }
                    break;
                case 62:
                    AppTHQjuiced2.instance.drawConfirm(AppTHQjuiced2.getText(1));
                    break;
                case 63:
                    AppTHQjuiced2.instance.drawConfirm(AppTHQjuiced2.getText(1));
                    break;
                case 64:
                    {
                        AppTHQjuiced2.instance.drawMessage(AppTHQjuiced2.getText(11), null, false, false);
                        AppTHQjuiced2.setAction(0);
                    }
                    break;
                case 65:
                    AppTHQjuiced2.instance.drawConfirm(AppTHQjuiced2.getText(1));
                    break;
                case 66:
                    AppTHQjuiced2.instance.drawMessage(AppTHQjuiced2.getText(13), null, false, false);
                    break;
                case 67:
                    AppTHQjuiced2.instance.drawInfo(AppTHQjuiced2.getText(17), AppTHQjuiced2.getText(286));
                    break;
                case 68:
                    AppTHQjuiced2.instance.drawMenu(AppTHQjuiced2.getText(78).toUpperCase());
                    break;
                case 69:
                    AppTHQjuiced2.instance.drawConfirm(AppTHQjuiced2.getText(1));
                    break;
                case 70:
                    AppTHQjuiced2.instance.drawConfirm(AppTHQjuiced2.getText(1));
                    break;
                case 71:
                    AppTHQjuiced2.instance.drawConfirm(AppTHQjuiced2.getText(1));
                    break;
                case 72:
                    AppTHQjuiced2.instance.drawInfo(AppTHQjuiced2.getText(4), AppTHQjuiced2.getText(21));
                    break;
                case 73:
                    AppTHQjuiced2.instance.drawConfirm(AppTHQjuiced2.getText(1));
                    break;
                default:
                    break;
                }

                // Ends the pass: graphics no longer points at g, the one-pass dirty flag is
                // dropped, and ready lets the one-shot actions at the top of the next frame run.
                AppTHQjuiced2.graphics = null;

                AppTHQjuiced2.wasDirty = false;

                AppTHQjuiced2.ready = true;
            }

            // Queued actions run on every frame, paused or not and drawn or not, after the drawing
            // pass.
            AppTHQjuiced2.processActions();

            if (AppTHQjuiced2.isPaused())
            {
                // The pause bar covers the bottom 69 pixels, from y 139 to 207, with a light line
                // at y 141 and the title 6 pixels below the bar's top.
                final int barHeight = AppTHQjuiced2.max(44, 69);

                g.setColor(0);
                AppTHQjuiced2.fillRect(g, 0, 208 - barHeight, 176, barHeight);

                g.setColor(0xCCCCCC);
                AppTHQjuiced2.drawLine(g, 1, 208 - barHeight + 2, 176 - 2, 208 - barHeight + 2);

                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

                String str = AppTHQjuiced2.listItem("Paused,Pausiert,En pausa,Pause,In pausa", AppTHQjuiced2.listIndex("en,de,es,fr,it", AppTHQjuiced2.language), ',');

                g.drawString(str, 88, 208 - barHeight + 6, Graphics.HCENTER | Graphics.TOP);

                // The resume label sits bottom-left; keyPressed resumes on key code -6 and
                // swallows every other key while paused.
                str = AppTHQjuiced2.listItem("Resume,Weiter,Seguir,Retour,Riprendi", AppTHQjuiced2.listIndex("en,de,es,fr,it", AppTHQjuiced2.language), ',');

                g.drawString(str, 2, 208 - 2, Graphics.BOTTOM | Graphics.LEFT);
            }

            // The alert fills the whole real canvas in grey and draws its text box on top, so it
            // hides everything drawn before it, including the pause bar.
            if (AppTHQjuiced2.alertText != null)
            {
                g.setColor(0x666666);
                AppTHQjuiced2.fillRect(g, 0, 0, w, h);

                AppTHQjuiced2.drawTextBox(g, 0, 0, w, h, AppTHQjuiced2.alertText, AppTHQjuiced2.alertStyle, AppTHQjuiced2.alertStyle, Graphics.VCENTER | Graphics.LEFT);
            }

            // Result of the text layout check: red with the failures, green when all fit
            if (AppTHQjuiced2.checkReport != null)
            {
                if (AppTHQjuiced2.checkReport.length() > 0)
                {
                    g.setColor(0xFF0000);
                    AppTHQjuiced2.fillRect(g, 0, 0, w, h >> 1);

                    g.setColor(0xFFFFFF);
                    // The report lists failures as id:error pairs separated by commas and is drawn
                    // over the top half only; an empty report still fills that half green.
                    g.drawString(AppTHQjuiced2.checkReport, 0, 0, 0);
                }
                else
                {
                    g.setColor(0x00FF00);
                    AppTHQjuiced2.fillRect(g, 0, 0, w, h >> 1);
                }
            }
        }
    }

    public final void showNotify()
    {
        synchronized (AppTHQjuiced2.lock)
        {
        }
    }

    /**
     * Hiding the canvas hands off to handleHide under the same lock the frame uses, so it can't
     * run in the middle of a paint.
     */
    public final void hideNotify()
    {
        synchronized (AppTHQjuiced2.lock)
        {
            AppTHQjuiced2.handleHide();
        }
    }

    /**
     * Handling goes in a fixed order and stops at the first step that consumes the key: masks and
     * timing, soft keys, game-key mask, code entry, queued actions, menu selection, navigation or
     * event, and finally event 62 when nothing took it.
     */
    public final void keyPressed(int keyCode)
    {
        System.currentTimeMillis();

        synchronized (AppTHQjuiced2.lock)
        {
            // The frame counter at press time is kept so keyReleased can tell whether a paint
            // happened between press and release.
            AppTHQjuiced2.pressFrame = AppTHQjuiced2.paintTime;

            // A zero key code is dropped before any timing or mask is recorded; keyReleased does
            // the same.
            if (keyCode == 0)
            {
                return;
            }

            // The default segmenter mode compares this time with the key-up time and with its
            // stored stamp to decide on a first press or an 800 ms repeat.
            AppTHQjuiced2.keyDownTime = AppTHQjuiced2.clock.time;

            // Codes 0 to 63 set a bit in heldMask and codes -1 to -63 a bit in symbolMask by
            // magnitude; codes outside those ranges are tracked in neither. Clearing the matching
            // pending bit cancels a quick tap's release so the new press survives the end-of-frame
            // clear.
            if (keyCode >= 0 && keyCode <= 63)
            {
                AppTHQjuiced2.heldMask |= 1L << keyCode;
                AppTHQjuiced2.heldBits &= ~(1L << keyCode);
            }
            else if (keyCode < 0 && keyCode >= -63)
            {
                AppTHQjuiced2.symbolMask |= 1L << -keyCode;
                AppTHQjuiced2.symbolBits &= ~(1L << -keyCode);
            }

            boolean consumed = false;

            // While paused every key is consumed, and only -6 resumes, so no game key, code digit
            // or event gets through.
            if (AppTHQjuiced2.isPaused())
            {
                if (keyCode == -6)
                {
                    AppTHQjuiced2.resume();
                }

                consumed = true;
            }
            else
            {
                // Each soft key tries two slots in turn, -6 slots 0 then 5 and -7 slots 1 then 3,
                // and the first slot that reports it handled the press consumes the key.
                if (keyCode == -6)
                {
                    consumed = AppTHQjuiced2.pressSoftKey(0);

                    if (!consumed)
                    {
                        consumed = AppTHQjuiced2.pressSoftKey(5);
                    }
                }
                else if (keyCode == -7)
                {
                    consumed = AppTHQjuiced2.pressSoftKey(1);

                    if (!consumed)
                    {
                        consumed = AppTHQjuiced2.pressSoftKey(3);
                    }
                }
                else if (keyCode == 0)
                {
                    consumed = AppTHQjuiced2.pressSoftKey(3);
                }
            }

            if (consumed)
            {
                return;
            }

            // A game key of 0 means none; the value may be negative, as the -8 test below shows,
            // and a negative shift count in Java uses only its low six bits, so -8 sets bit 56.
            final int gameKey = AppTHQjuiced2.toGameKey(keyCode);

            if (gameKey != 0)
            {
                AppTHQjuiced2.pressedMask |= 1L << gameKey;
                AppTHQjuiced2.releasedBits &= ~(1L << gameKey);
            }

            // Codes are typed as digits between '*' and '#'
            if (keyCode == 42)
            {
                // '*' starts a code at 0 and each digit shifts in as four bits, so '*', '1', '2',
                // '#' yields 0x12, which is 18. Without '*' the value stays -1 from the last '#',
                // and shifting digits into it keeps it negative, so it can't match any code.
                AppTHQjuiced2.hack_state = 0;
            }
            else if (keyCode == 35)
            {
                final AppTHQjuiced2 painter = AppTHQjuiced2.instance;
                final int code = AppTHQjuiced2.hack_state;

                // Only the codes in this switch depend on cheatsEnabled; the text check and the
                // debug action below run whatever its value.
                if (AppTHQjuiced2.cheatsEnabled)
                {
                    final int state = AppTHQjuiced2.stateIndex;

                    switch (code)
                    {
                    // Each code writes game data directly: activating a session in mode 1 and
                    // marking the run cheated, opening packs and setting every solved mask to 1,
                    // raising maxTier to 6, adding 5000 to score, or moving up one tier.
                    case 4369:
                        AppTHQjuiced2.session.active = true;
                        AppTHQjuiced2.session.mode = 1;
                        painter.cheated = true;

                        if (state == 23)
                        {
                            AppTHQjuiced2.menuScroll = 64;
                        }
                        break;

                    case 8738:
                        AppTHQjuiced2.packCount = 4;

                        for (int i = 0; i < AppTHQjuiced2.instance.solvedMasks.length; i++)
                        {
                            AppTHQjuiced2.instance.solvedMasks[i] = 1L;
                        }
                        break;

                    case 13107:
                        AppTHQjuiced2.maxTier = 6;
                        break;

                    case 17476:
                        AppTHQjuiced2.instance.score += 5000;
                        break;

                    case 21845:
                        // The tier goes up only below 6, and maxTier is raised to match, so it
                        // never falls below the current tier here.
                        if (AppTHQjuiced2.instance.tier != 6)
                        {
                            AppTHQjuiced2.instance.tier++;
                            AppTHQjuiced2.maxTier = AppTHQjuiced2.max(AppTHQjuiced2.instance.tier, AppTHQjuiced2.maxTier);
                        }
                        break;

                    default:
                        break;
                    }
                }

                // The text check needs a language set and works as a toggle: entering the code
                // while a report is shown removes it and asks for a full repaint.
                if (AppTHQjuiced2.hack_state == 1927 && AppTHQjuiced2.language != null)
                {
                    if (AppTHQjuiced2.checkReport != null)
                    {
                        AppTHQjuiced2.checkReport = null;

                        AppTHQjuiced2.requestRepaint(true);
                    }
                    else
                    {
                        // Reload the resources and check every text against its layout limits
                        final int resourceSet = AppTHQjuiced2.resourceSet;

                        AppTHQjuiced2.resourceSet = -1;

                        AppTHQjuiced2.releaseResources();
                        AppTHQjuiced2.loadResources();

                        while (!AppTHQjuiced2.resourcesLoaded())
                        {
                        }

                        StringBuffer badCollisions = new StringBuffer();

                        try
                        {
                            final Class c = AppTHQjuiced2.instance.getClass();

                            // The check data is a list of records, each a short text id followed
                            // by two unsigned shorts tl and tr, an unsigned byte page for the
                            // font, and two booleans; an id of -1 ends the list.
                            final DataInputStream dis = new DataInputStream(c.getResourceAsStream("/$check"));

                            for (short id = dis.readShort(); id != -1; id = dis.readShort())
                            {
                                final int tl = dis.readUnsignedShort();
                                final int tr = dis.readUnsignedShort();
                                final int page = dis.readUnsignedByte();
                                final boolean target = dis.readBoolean();
                                final boolean sensitive = dis.readBoolean();

                                String text = AppTHQjuiced2.getText(id);

                                // Ids with no text are skipped without a report; a text in a
                                // custom font, with byte 0 of its font data equal to 1, that
                                // isCustomText accepts is reported with customFontError and no
                                // size test.
                                if (text != null)
                                {
                                    int err;

                                    if (AppTHQjuiced2.fontData[page][0] == 1 && AppTHQjuiced2.isCustomText(text, page))
                                    {
                                        err = AppTHQjuiced2.customFontError;
                                    }
                                    else
                                    {
                                        final int lineHeight = AppTHQjuiced2.fontHeight(page);

                                        // Three tests use tl as the width limit and tr as the
                                        // height limit: target texts must wrap within tl and keep
                                        // their wrapped height within tr; sensitive texts must
                                        // wrap and have one line height within tr; the rest must
                                        // fit on one line within both.
                                        if (target)
                                        {
                                            if (!AppTHQjuiced2.canWrap(text, tl, page))
                                            {
                                                err = AppTHQjuiced2.wrapError;
                                            }
                                            else
                                            {
                                                err = AppTHQjuiced2.wrappedHeight(tl, tr, text, page, page) > tr ? AppTHQjuiced2.sizeError : 0;
                                            }
                                        }
                                        else if (sensitive)
                                        {
                                            if (!AppTHQjuiced2.canWrap(text, tl, page))
                                            {
                                                err = AppTHQjuiced2.wrapError;
                                            }
                                            else
                                            {
                                                err = lineHeight > tr ? AppTHQjuiced2.sizeError : 0;
                                            }
                                        }
                                        else
                                        {
                                            int textHeight = lineHeight;

                                            // For a custom font the height comes from the font
                                            // data as byte 7 read unsigned minus byte 6, instead
                                            // of the line height fontHeight gives.
                                            if (AppTHQjuiced2.fontData[page][0] == 1)
                                            {
                                                final byte[] data = AppTHQjuiced2.fontData[page];

                                                textHeight = AppTHQjuiced2.toUnsigned(data[7]) - data[6];
                                            }

                                            err = AppTHQjuiced2.stringWidth(page, text) <= tl && textHeight <= tr ? 0 : AppTHQjuiced2.sizeError;
                                        }
                                    }

                                    // Each failure appends id, a colon and the error code, with a
                                    // comma and space before every entry after the first.
                                    if (err != 0)
                                    {
                                        if (badCollisions.length() != 0)
                                        {
                                            badCollisions.append(", ");
                                        }

                                        badCollisions.append(id);

                                        badCollisions.append(':');
                                        badCollisions.append(err);
                                    }
                                }
                            }

                            dis.close();

                            System.gc();

                            try
                            {
                                Thread.sleep(50L);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        catch (Exception e)
                        {
                        }

                        // The saved set is put back and resources are loaded again before the
                        // report is set, so the game continues with its own resources.
                        AppTHQjuiced2.resourceSet = resourceSet;

                        AppTHQjuiced2.releaseResources();
                        AppTHQjuiced2.loadResources();

                        while (!AppTHQjuiced2.resourcesLoaded())
                        {
                        }

                        AppTHQjuiced2.checkReport = badCollisions.toString();
                    }
                }

                if (AppTHQjuiced2.hack_state == 872)
                {
                    AppTHQjuiced2.runDebugAction();
                }

                // After any '#' the code resets to -1, so further digits build nothing until the
                // next '*'.
                AppTHQjuiced2.hack_state = -1;
            }
            else if (keyCode >= 48 && keyCode <= 57)
            {
                AppTHQjuiced2.hack_state <<= 4;
                AppTHQjuiced2.hack_state |= keyCode - '0';
            }

            // A true result from the queued actions ends handling, so neither menu selection nor
            // events see this key.
            if (AppTHQjuiced2.processActions())
            {
                return;
            }

            boolean processed;

            // Only the states listed below step their stored menu selection; in any other state a
            // nonzero delta changes nothing and the key goes on to navigation and events.
            if (AppTHQjuiced2.selectionDelta != 0)
            {
                final int oldSelection = AppTHQjuiced2.menuSelection[AppTHQjuiced2.stateIndex];
                int selection = oldSelection;

                switch (AppTHQjuiced2.stateIndex)
                {
                case 1:
                case 6:
                case 7:
                case 8:
                case 15:
                case 27:
                case 43:
                case 49:
                case 58:
                    selection = AppTHQjuiced2.stepSelection(AppTHQjuiced2.menuSelection[AppTHQjuiced2.stateIndex], AppTHQjuiced2.selectionDelta, true);
                    break;

                default:
                    break;
                }

                // selectItem runs only when the step gave a different index, so a step that stays
                // put passes the key on.
                if (selection != oldSelection)
                {
                    AppTHQjuiced2.selectItem(selection);

                    processed = true;
                }
                else
                {
                    processed = false;
                }
            }
            else
            {
                processed = false;
            }

            if (processed)
            {
                return;
            }

            if (gameKey != 0)
            {
                // The tests short-circuit: game key 8 tries navigate(5) and, if that refuses,
                // still falls through to handleEvent(-8); -8 does the same with navigate(4) and
                // handleEvent(8).
                if ((gameKey == 8 && AppTHQjuiced2.navigate(5))
                        || (gameKey == -8 && AppTHQjuiced2.navigate(4))
                        || AppTHQjuiced2.handleEvent(-gameKey))
                {
                    return;
                }
            }

            // Event 62 is raised for every key that got this far unhandled, including keys with no
            // game key.
            AppTHQjuiced2.handleEvent(62);
        }
    }

    /**
     * Releases are split by timing: when a paint happened since the press, the bits are cleared at
     * once; otherwise a pending bit is set, and paint clears the mask after its next logic step,
     * so a quick tap is still seen once.
     */
    public final void keyReleased(int keyCode)
    {
        synchronized (AppTHQjuiced2.lock)
        {
            if (keyCode == 0)
            {
                return;
            }

            // Together with keyDownTime, this lets the default segmenter mode tell a held key from
            // a released one.
            AppTHQjuiced2.keyUpTime = AppTHQjuiced2.clock.time;

            // A key held across a frame is cleared at once, a quicker tap on the next frame
            if (AppTHQjuiced2.paintTime > AppTHQjuiced2.pressFrame)
            {
                if (keyCode >= 0 && keyCode <= 63)
                {
                    AppTHQjuiced2.heldMask &= ~(1L << keyCode);
                }
                else if (keyCode < 0 && keyCode >= -63)
                {
                    AppTHQjuiced2.symbolMask &= ~(1L << -keyCode);
                }
            }
            else
            {
                if (keyCode >= 0 && keyCode <= 63)
                {
                    AppTHQjuiced2.heldBits |= 1L << keyCode;
                }
                else if (keyCode < 0 && keyCode >= -63)
                {
                    AppTHQjuiced2.symbolBits |= 1L << -keyCode;
                }
            }

            // The key code is reused for the game key, and the same split applies: pressedMask is
            // cleared now, or releasedBits waits for the next paint to clear it.
            keyCode = AppTHQjuiced2.toGameKey(keyCode);

            if (keyCode != 0)
            {
                if (AppTHQjuiced2.paintTime > AppTHQjuiced2.pressFrame)
                {
                    AppTHQjuiced2.pressedMask &= ~(1L << keyCode);
                }
                else
                {
                    AppTHQjuiced2.releasedBits |= 1L << keyCode;
                }
            }
        }
    }

    public final void sizeChanged(int width, int height)
    {
    }
}
