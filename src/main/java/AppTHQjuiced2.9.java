import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQjuiced2 extends MIDlet implements PlayerListener, CommandListener, Runnable {
      public static boolean initialized = false;
      public static final int [] valueTable = new int [191];
      public static int stateTimer;
      public static int stateArg;
      public static boolean m_main;
      public static int sfxMode;
      public static int menuIndex;
      public static int menuTop;
      public static int menuCount;
      public static int carModelCount;
      public int trackLength;
      public int idCount;
      public long[] timestamp = new long[4];
      public static Racer cp;
      public static Racer [] car;
      public int eliminatedCount;
      public int optiTrackPos;
      public int currentPit;
      public Image hudImage;
      public byte[] imageData;
      public int readIndex;
      public static int selectedLevel;
      public static final int[] actionTable;
      public static int[] scoreTable;
      public int optiCar = 0;
      public int optiTrack = 0;
      public int optiIncident = 0;
      public int optiLaps = 0;
      public int optiOpponents = 0;
      public int optiDifficulty = 0;
      public int optiCarModel = 0;
      public StringBuffer m_loop = new StringBuffer();
      public int [] carImage;
      public static int speedFrame;
      public static int progressFrame;
      public static int timerFrame;
      public static Image[][] carImages;
      public static final byte[][][] spriteData;

      public static int scaleX(int value) {
          return value;
      }

      public static int scaleY(int value) {
          return value;
      }

      public final void resetRace(boolean keepCars) {
          instance.raceTick = 0;
          instance.needsRefresh = true;
          instance.eliminatedCount = 0;
          if(isMode32()) {
              optiCar = 0;
              optiTrack = randomBelow(getModeCount());
              optiIncident = randomBelow(getFourCount());
              optiCarModel = randomBelow(carModelCount);
              optiLaps = 1;
              optiOpponents = 1;
              optiDifficulty = 1;
              initRace(keepCars);
          }
          else {
              if(isEnabled4()) {
                  initRace(keepCars);
              }
          }

          // Give every opponent a different car name
          int i = 1;
          // Each slot rerolls until it differs from every slot below it, so idCount - 1 must not
          // exceed 7, the number of values randomBelow(7) can give, or this loop never ends.
          pick: while(i < idCount) {
              carImage[i] = randomBelow(7);
              int c = i;
              while(--c > 0) {
                  if(carImage[i] == carImage[c]) {
                      continue pick;
                  }
              }
              i++;
          }

          m_loop.setLength(0);
          m_loop.append("{h}");
          m_loop.append(getName(102));
          m_loop.append("|{t}");
          m_loop.append(getLabelA(raceMode));
          m_loop.append("|{h}");
          m_loop.append(getName(109));
          m_loop.append("|{t}");
          m_loop.append(getName(129 + unpackHigh(optiTrackPos)));
          m_loop.append(", ");
          // The low part of the packed position is shown counting from 1.
          m_loop.append(unpackLow(optiTrackPos) + 1);
          m_loop.append("|{h}");

          // Modes 1 and 3 show the target time rather than the best lap.
          if (raceMode != 3 && raceMode != 1) {
              m_loop.append(getName(110));
              m_loop.append("|{t}");

              // This value marks a track with no recorded lap and is shown as dashes.
              if (bestLapTimes[optiTrackPos] == 0x000f423f) {
                  m_loop.append("-:--:--");
                  return;
              }
              m_loop.append(formatTime(bestLapTimes[optiTrackPos]));
              return;
          }

          m_loop.append("* ");
          m_loop.append(getName(155));
          m_loop.append("|{t}");
          m_loop.append(formatTime(bestTime));
      }

      public final String carName(int i){
          return getName(140 + carImage[i]);
      }

      public final void initRace(boolean keepCars) {
          raceMode = optiCar;
          // Modes 1 and 3 always use 2; mode 2 ties the count to the number of opponents.
          lapCount = (raceMode == 1 || raceMode == 3) ? 2 : raceMode == 2 ? optiOpponents + 1 : optiLaps + 1;
          optiTrackPos = packIndex(optiTrack, optiIncident);
          bestTime = bestTimes[optiTrackPos];
          // Modes 0 and 2 run the player plus optiOpponents + 1 rivals, other modes the player
          // alone. timestamp has four entries, so idCount must stay at most 4.
          idCount = raceMode == 2 || raceMode == 0 ? optiOpponents + 2 : 1;
          // Only applies with rivals; optiDifficulty 1 gives -2 and 3 gives 2.
          cursorY = idCount > 1 ? (optiDifficulty - 2) << 1 : 0;
          if(!keepCars) {
              spawnCars(optiCarModel);
          }
          for(int i1=0; i1<idCount; i1++) {
              car[i1].spin = 0;
              // Replaces field 7 of each entry with 3 and keeps the other bits.
              timestamp[i1] &= ~(fieldMask(7));
              timestamp[i1] |= makeFieldMask(7, 3);
          }
      }

      public final void spawnCars(int model) {
          eliminatedCount = 0;
          // With images cached, colours and timestamps keep their earlier values.
          if(hasImageCache()) {
              return;
          }

          readIndex = randomBelow(idCount);
          timestamp[0] = instance.carBits[model] | model;
          car[0].pingCount = instance.carColors[model];
          for(int i1=1; i1<idCount; i1++) {
              timestamp[i1] = timestamp[0];
              // Must run in index order, since each new colour is checked against the cars before
              // it.
              car[i1].pingCount = pickSpawnHeading(i1);
          }
      }

      // Picks a random colour far enough from those of the first count cars, giving up after ten tries
      public static int pickSpawnHeading(int count) {
          int color = 0;
          int tries = 0;
          retry: while(tries < 10) {
              color = getCellValue(8, randomBelow(12), 0);
              for(int i3 = 0; i3 < count; i3++) {
                  int other = car[i3].pingCount;
                  // Squared RGB distance; channel gaps of 100, 100 and 0 give exactly 20000, which
                  // is accepted.
                  if(square(getRed(color) - getRed(other)) + square(getGreen(color) - getGreen(other)) + square(getBlue(color) - getBlue(other)) < 20000) {
                      tries++;
                      continue retry;
                  }
              }
              break;
          }

          // After ten rejections the last colour tried is returned even though it is too close.
          return color;
      }

      public static int square(int value) {
          return value * value;
      }

      public final Racer findRival(int rank) {
          for(int i1 = 1; i1 < idCount; i1++) {
              if(rank == car[i1].mode) {
                  return car[i1];
              }
          }
          // When no rival holds this rank, the car in that slot is used instead.
          return car[rank];
      }

      public final String buildHudText() {
          m_loop.setLength(0);
          StringBuffer line = new StringBuffer();
          int rank = 0;

          switch(raceMode) {
              case 0:
              case 4:
                  m_loop.append(getName(168));
                  replaceMarker(m_loop, 0, getName(179 + cp.mode));
                  replaceMarker(m_loop, 1, formatTime(cp.bestTime));

                  for(int i1 = 1; i1<4; i1++) {
                      line.setLength(0);
                      if(i1 < idCount) {
                          // The player's own place is skipped so the rows list the other places in
                          // order.
                          if(rank == cp.mode) {
                              ++rank;
                          }

                          line.append(getName(169));
                          replaceMarker(line, 0, getName(183 + rank));
                          replaceMarker(line, 1, carName(i1));
                          replaceMarker(line, 2, formatTime(findRival(rank).bestTime));
                      }

                      // Markers 2 to 4 take the rival rows; rows beyond the field are filled with
                      // an empty string.
                      replaceMarker(m_loop, i1 + 1, line.toString());
                      ++rank;
                  }
                  break;

              case 1:
                  // The record is only kept when isEnabled4 holds.
                  if(isEnabled4() && bestTimes[optiTrackPos] > cp.bestTime) {
                      bestTimes[optiTrackPos] = cp.bestTime;
                  }

                  if(cp.bestTime > bestTime) {
                      m_loop.append(getName(178));
                      break;
                  }

                  m_loop.append(getName(171));
                  replaceMarker(m_loop, 0, formatTime(bestTime));
                  replaceMarker(m_loop, 1, formatTime(cp.bestTime));
                  replaceMarker(m_loop, 2, "-");
                  // Never negative here, since the slower case returned above.
                  replaceMarker(m_loop, 3, formatTime(bestTime - cp.bestTime));
                  break;

              case 2:
                  m_loop.append(getName(170));
                  replaceMarker(m_loop, 0, getName(179 + cp.mode));

                  for(int i1 = 1; i1<4; i1++) {
                      line.setLength(0);
                      if(i1 < idCount) {
                          if(rank == cp.mode) {
                              ++rank;
                          }

                          line.append(getName(169));
                          Racer racer = findRival(rank);
                          int i3;
                          // carName takes a slot index, so the rival's slot is searched from 1.
                          for(i3 = 1; racer != car[i3]; ++i3) {
                          }

                          replaceMarker(line, 0, getName(183 + rank));
                          replaceMarker(line, 1, carName(i3));
                          replaceMarker(line, 2, "");
                      }

                      // In this mode rows go into markers 1 to 3 and marker 2 of each row stays
                      // blank, as no times are shown.
                      replaceMarker(m_loop, i1, line.toString());
                      ++rank;
                  }
                  break;

              default:
                  break;
          }
          return m_loop.toString();
      }

      public final void onCarProgress(Racer racer) {
          if(racer == cp) {
              boolean overTime = false;
              // In modes 1 and 3, once the player is past the target time no lap message is shown.
              if((raceMode == 1 || raceMode == 3) && cp.accumulator > bestTime) {
                  overTime = true;
              }

              if(!overTime) {
                  // lapTimes holds cumulative times, so a lap is the difference of two
                  // neighbouring entries; this needs lapNumber of at least 2.
                  int lapTime = cp.lapTimes[cp.lapNumber - 1] - cp.lapTimes[cp.lapNumber - 2];
                  boolean isBestTime = lapTime < bestLapTimes[optiTrackPos];
                  if(isBestTime) {
                      bestLapTimes[optiTrackPos] = lapTime;
                  }

                  RaceMessages.showLapTime(lapTime, isBestTime);
                  if(raceMode == 0 && cp.lapNumber <= lapCount) {
                      int leaderTime = Integer.MAX_VALUE;

                      for(int i4 = 1; i4 < instance.idCount; ++i4) {
                          // Finds the lowest cumulative time among opponents who have reached the
                          // same lap.
                          if(car[i4].lapNumber >= cp.lapNumber && car[i4].lapTimes[cp.lapNumber - 1] < leaderTime) {
                              leaderTime = car[i4].lapTimes[cp.lapNumber - 1];
                          }
                      }

                      // When no opponent has reached this lap the gap is shown as 0.
                      RaceMessages.showGap(leaderTime == Integer.MAX_VALUE ? 0 : cp.lapTimes[cp.lapNumber - 1] - leaderTime);
                  }
              }
          }

          // In elimination mode the car behind all others is knocked out
          if(raceMode == 2 && !cp.retired) {
              // A running car is last only if every other running, unfinished car has a higher lap
              // number; a tie means no one is out.
              for(int i2 = 0; i2 < idCount; ++i2) {
                  if(!car[i2].retired) {
                      boolean isLast = true;

                      for(int i5 = 0; i5 < idCount; ++i5) {
                          if(i2 != i5 && !car[i5].retired && !car[i5].finished && car[i2].lapNumber >= car[i5].lapNumber) {
                              isLast = false;
                          }
                      }

                      if(isLast) {
                          car[i2].retired = true;
                          car[i2].finished = true;
                          // Eliminated cars get times near the maximum so they sort behind
                          // finishers, and earlier knockouts sort last: the first gets MAX_VALUE,
                          // the second MAX_VALUE - 10.
                          car[i2].bestTime = Integer.MAX_VALUE - eliminatedCount * 10;
                          if(car[i2] == cp) {
                              // When the player is knocked out, no message is shown and
                              // eliminatedCount does not grow.
                              setPendingAction(66);
                              return;
                          }

                          RaceMessages.showEliminated(i2);
                          if(cp.lapNumber <= lapCount) {
                              ++eliminatedCount;
                          }
                          // At most one car is knocked out per call.
                          return;
                      }
                  }
              }
          }
      }

      public final boolean isNotPitting() { return !isCrashed(); }

      public final boolean isFinished() { return needsUpdate(); }

      public final boolean isCrashed() { return raceMode == 4 && currentPit != pitTarget; }

      public final boolean isPitting() { return gearState == 1; }

      public static final void drawRaceHud() {
          Graphics g = graphics;
          // Setting 3 makes the next step wrap to 0, so a full redraw repaints the timer at once.
          if(needsFullRedraw()) {
              timerFrame = 3;
          }

          // The timer is repainted every fourth frame only.
          timerFrame = timerFrame + 1 & 3;
          if(timerFrame == 0) {
              beginLayer(23643919521218567L, 0, 0);
              fillRect(1118481);
              // In modes 1 and 3 this counts down, cut to tens and held at 0; e.g. bestTime 60000
              // and accumulator 12345 give 47660.
              int time = instance.raceMode != 3 && instance.raceMode != 1 ? cp.accumulator : max(0, instance.bestTime / 10 * 10 - cp.accumulator / 10 * 10);
              drawTimeDigits(time, 41);
              popState();
          }

          if(instance.raceMode == 3) {
              drawFrame(g, 10, 5, 8);
              configureRender(3, 22, 24, 5);
              fillRect(1118481);
              g.setColor(1118481);
              g.drawRect(0, 0, frameCounter2 - 1, screenHeight - 1);
              // Fill in 8-bit fixed point: no slip gives 256, 2500 gives 128, 5000 or more gives
              // 0.
              int fill = (5000 - min(cp.slipAccum, 5000) << 8) / 5000;
              int filled = (frameCounter2 - 2) * fill >> 8;
              g.setColor(3355443);
              fillRectangle(g, 1 + filled, 1, frameCounter2 - 2 - filled, screenHeight - 2);
              if(cp.slipAccum < 5000) {
                  g.setColor(blendRgb(15658734, 14363045, fill));
                  // Keeps at least one pixel lit while any fill remains.
                  fillRectangle(g, 1, 1, max(filled, 1), screenHeight - 2);
              }

              popState();
          }
          else {
              beginLayer(844489356541959L, 0, 0);
              fillRect(1118481);
              drawFrame(g, 2, 0, -7 * min(cp.lapTimes.length - 1, cp.lapNumber));
              int x = 6 - (cp.lapNumber == 1 ? 2 : 0);
              drawFrame(g, 2, x, -7 * 10);
              x = x + 4;
              drawFrame(g, 2, x, -7 * (cp.lapTimes.length - 1));
              popState();
              beginLayer(844433520590858L, 0, 0);
              fillRect(1118481);
              drawImage(g, 3, 0, 0, cp.mode);
              popState();
              beginLayer(3377721196412935L, 0, 0);
              fillRect(1118481);
              drawFrame(g, 2, 0, -7 * 10);
              drawFrame(g, 2, 4, -7 * (instance.idCount - instance.eliminatedCount));
              popState();
          }
          if(cp.timerBase != 0) {
              beginLayer(844974687191049L, 0, 0);
              drawImage(g, 4, 0, 0, 2);
              popState();
              beginLayer(845017637191685L, 0, 0);
              fillRect(1118481);
              g.setColor(1118481);
              g.drawRect(0, 0, frameCounter2 - 1, screenHeight - 1);
              // Bar width in proportion to resetTimer / timerBase; the check above keeps the
              // divisor non-zero.
              int i16 = (frameCounter2 - 2) * cp.resetTimer / cp.timerBase;
              g.setColor(3355443);
              fillRectangle(g, 1 + i16, 1, frameCounter2 - 2 - i16, screenHeight - 2);
              g.setColor(14363045);
              fillRectangle(g, 1, 1, i16, screenHeight - 2);
              popState();
          }

          beginLayer(30681352283160584L, 0, 0);
          drawImage(g, 4, frameCounter2 - 15, 0, debugMode ? 0 : 1);
          popState();
          if(needsFullRedraw()) {
              speedFrame = 3;
          }

          speedFrame = speedFrame + 1 & 3;
          if(speedFrame == 0) {
              beginLayer(30399838651809799L, 0, 0);
              fillRect(1118481);
              // Shifted down by 10; outside debug mode scaled by 159/256 first, e.g. 102400 shows
              // 100 in debug and 62 otherwise.
              int i17 = (debugMode ? cp.speed : cp.speed * 159 >> 8) >> 10;
              // Negative speeds are shown by size.
              if(i17 < 0) {
                  i17 = -i17;
              }

              // Up to three digits; the hundreds digit is taken modulo 10, so values of 1000 and
              // more wrap.
              drawFrame(g, 2, 12, -7 * (i17 % 10));
              if(i17 >= 10) {
                  int i8 = i17 / 10;
                  drawFrame(g, 2, 6, -7 * (i8 % 10));
                  if(i8 >= 10) {
                      drawFrame(g, 2, 0, -7 * (i8 / 10 % 10));
                  }
              }

              popState();
          }

          if(cp.finished || cp.retired) {
              int i9 = 0;
              switch(instance.raceMode) {
                  case 0:
                      if(cp.mode == 0) {
                          i9 = 172;
                      } else {
                          i9 = 173;
                      }
                      break;
                  case 1:
                      if(cp.accumulator >= instance.bestTime) {
                          i9 = 173;
                      } else {
                          i9 = 172;
                      }
                      break;
                  case 2:
                      if(cp.retired) {
                          i9 = 174;
                      }
                      break;
                  default:
                      break;
              }

              // With no message chosen, as in mode 2 when the player finished without being
              // knocked out, nothing is drawn.
              if(i9 != 0) {
                  drawWrappedText(graphics, 0, 0, frameCounter2, screenHeight, getName(i9), 0, 0, 3);
              }
          }
      }

      // Digit glyphs lie 7 pixels apart; glyph 11 is the separator
      public static final void drawTimeDigits(int time, int right) {
          Graphics g = graphics;
          // Cap at 59:59 and 99 hundredths, so minutes never need more than two digits.
          if(time > 3599999) {
              time = 3599999;
          }

          // Time is in milliseconds: i3 is hundredths, i4 seconds, i5 minutes; digits are drawn
          // right to left.
          int i3 = time / 10;
          int i4 = i3 / 100;
          int i5 = i4 / 60;
          int i6;
          int i7 = right - (i6 = 6);
          drawFrame(g, 2, i7, -7 * (i3 % 10));
          i7 -= 6;
          drawFrame(g, 2, i7, -7 * (i3 / 10 % 10));
          i7 -= 5;
          drawFrame(g, 2, i7, -7 * 11);
          i7 -= i6 = 5;
          drawFrame(g, 2, i7, -7 * (i4 % 10));
          i7 -= 6;
          // Tens of seconds are taken modulo 6.
          drawFrame(g, 2, i7, -7 * (i4 / 10 % 6));
          i7 -= i6 = 5;
          drawFrame(g, 2, i7, -7 * 11);
          drawFrame(g, 2, i7 -= i6 = 5, -7 * (i5 % 10));
          if(i5 >= 10) {
              drawFrame(g, 2, i7 -= 6, -7 * (i5 / 10 % 10));
          }
      }

      /**
       * Milliseconds as m:ss:hh, e.g. 75430 gives "1:15:43" and -75430 gives "-1:15:43".
       * charBuffer is shared and must hold at least nine chars.
       */
      public static String formatTime(int time) {
          boolean negative;
          if(negative = time < 0) {
              time = -time;
          }

          if(time > 3599999) {
              time = 3599999;
          }

          int i2 = time / 10;
          int i3 = i2 / 100;
          int i4 = i3 / 60;
          charBuffer[8] = (char)(48 + i2 % 10);
          charBuffer[7] = (char)(48 + i2 / 10 % 10);
          charBuffer[6] = 58;
          charBuffer[5] = (char)(48 + i3 % 10);
          charBuffer[4] = (char)(48 + i3 / 10 % 6);
          charBuffer[3] = 58;
          charBuffer[2] = (char)(48 + i4 % 10);
          // Ten minutes or more need a second minute digit, so the string starts one char earlier.
          if(i4 >= 10) {
              charBuffer[1] = (char)(48 + i4 / 10 % 10);
              if(negative) {
                  charBuffer[0] = 45;
                  return new String(charBuffer, 0, 9);
              }
              return new String(charBuffer, 1, 8);
          } else {
              if(negative) {
                  charBuffer[1] = 45;
                  return new String(charBuffer, 1, 8);
              }

              return new String(charBuffer, 2, 7);
          }
      }

      public static final void drawRaceProgress() {
          // Setting 7 makes the next step wrap to 0, so a full redraw repaints the bar at once;
          // otherwise it is repainted every eighth frame.
          if(needsFullRedraw()) {
              progressFrame = 7;
          }

          progressFrame = progressFrame + 1 & 7;
          if(progressFrame == 0) {
              beginSection(10133691870871557L);
              drawProgressBar();
              popState();
          }
      }

      public static final void drawProgressBar() {
          Graphics track = graphics;
          fillRect(1118481);
          track.setColor(14363045);
          drawHLine(track, 0, (screenHeight >> 2) + 1, frameCounter2);
          // Pixels per track unit in 16.16 fixed point; trackLength plus half the height must not
          // be zero.
          int barScale = (frameCounter2 << 16) / (instance.trackLength + (screenHeight >> 1));

          // Drawn from the last car down so car 0 ends up on top.
          for(int carIndex = instance.idCount - 1; carIndex >= 0; --carIndex) {
              Racer racer = car[carIndex];
              if(!racer.retired) {
                  track.setColor(car[0].pingCount);
                  // Cars with no progress yet sit at position 1.
                  int checkpoint = (racer.progress <= 0 ? 1 : racer.lastCheckpoint) * barScale;
                  checkpoint >>= 16;
                  checkpoint -= screenHeight >> 2;
                  ++checkpoint;
                  // Keeps the square marker, one screenHeight wide, inside the bar.
                  if(checkpoint + 1 + screenHeight - 2 >= frameCounter2) {
                      checkpoint = frameCounter2 - screenHeight;
                  }

                  fillRectangle(track, checkpoint + 1, 1, screenHeight - 2, screenHeight - 2);
                  track.setColor(racer == cp ? 14363045 : 3355443);
                  drawHLine(track, checkpoint, 0, checkpoint + screenHeight - 1);
                  drawVLine(track, checkpoint, 0, screenHeight - 1);
                  drawVLine(track, checkpoint + screenHeight - 1, 0, screenHeight - 1);
                  drawHLine(track, checkpoint, screenHeight - 1, checkpoint + screenHeight - 1);
              }
          }
      }

      // Nearest-neighbour resize in place, from srcWidth x srcHeight to width x height
      public static final byte[] scaleBytes(byte[] pixels, int srcWidth, int srcHeight, int width, int height) {
          // Source step per target pixel in 16.16 fixed point, e.g. 64 to 32 wide gives 0x20000, a
          // step of two.
          int i1 = (srcWidth << 16) / width;
          int i2 = (srcHeight << 16) / height;
          int i3 = 0;
          int i4 = 0;

          for(int i5 = 0; i5 < height; ++i5) {
              int i7 = 0;
              int i8 = (i4 >> 16) * srcWidth;

              for(int i9 = 0; i9 < width; ++i9) {
                  pixels[i3++] = pixels[i8 + (i7 >> 16)];
                  i7 += i1;
              }

              i4 += i2;
          }

          return pixels;
      }

      // Palette entries with red and green below 2 are tint slots whose blue gives the brightness
      public static final byte[] tintBytes(byte[] palette, int length, int tint, int shade) {
          byte[] result = new byte[length];

          // Starts at the second entry, so entry 0 of the result stays zero.
          for(int i = 3; i < length; i = i + 3) {
              int i2 = palette[i] & 255;
              int i3 = palette[i + 1] & 255;
              int i4 = palette[i + 2] & 255;
              int i5;
              if(i2 < 2 && i3 < 2 && i4 != 0) {
                  int i6;
                  // Blue below 128 darkens the tint toward black, above 127 lightens it toward
                  // white; blue 1 gives weight 252, blue 255 gives 256.
                  if(i4 < 128) {
                      i6 = blendRgb(tint, 0, 127 - i4 << 1);
                  } else {
                      i6 = blendRgb(tint, 16777215, i4 - 127 << 1);
                  }

                  i5 = blendRgb(2434341, i6, shade);
              } else {
                  i5 = blendRgb(2434341, packRgb(palette[i] & 255, palette[i + 1] & 255, palette[i + 2] & 255), shade);
              }

              // Colours at or below 1118481 in every channel are raised to it.
              if(getRed(i5) <= getRed(1118481) && getGreen(i5) <= getGreen(1118481) && getBlue(i5) <= getBlue(1118481)) {
                  i5 = 1118481;
              }

              result[i] = (byte)getRed(i5);
              result[i + 1] = (byte)getGreen(i5);
              result[i + 2] = (byte)getBlue(i5);
          }

          return result;
      }

      public static final byte[] cropBytes(byte[] pixels, int width, int height) {
          // readPixel reads rawPixels when set and levelTable otherwise, so it must be cleared
          // right after measuring.
          rawPixels = pixels;
          measureBounds(width, height);
          rawPixels = null;
          // The result keeps the same array with the box packed at its start; callers read the
          // size from boundWidth and boundHeight.
          if(boundLeft != 0 || boundRight != width || boundTop != 0 || boundBottom != height) {
              copyRegion(pixels, width, boundLeft, boundRight, boundTop, boundBottom);
          }

          return pixels;
      }

      // Finds the box around the non-zero pixels
      private static final void measureBounds(int width, int height) {
          int top = 0;
          int bottom = height - 1;
          int left = width - 1;
          int right = 0;
          int offset = 0;
          boolean found = false;

          for(int row = 0; row < height; ++row) {
              int x;
              for(x = 0; x < width && isZero(readPixel(offset + x)); ++x) {
              }

              if(x == width) {
                  if(!found) {
                      top = row + 1;
                  } else if(row < bottom) {
                      bottom = row;
                  }
              } else {
                  found = true;
                  if(x < left) {
                      left = x;
                  }

                  int x2;
                  for(x2 = width - 1; x2 >= 0 && isZero(readPixel(offset + x2)); --x2) {
                  }

                  if(x2 > right) {
                      // right is exclusive, one past the last non-zero column, while left is
                      // inclusive.
                      right = x2 + 1;
                  }
              }

              offset += width;
          }

          // With no non-zero pixel at all, top becomes height and right stays 0, so both sizes
          // come out negative.
          boundWidth = right - left;
          boundHeight = bottom - top;
          boundLeft = left;
          boundTop = top;
          boundRight = right;
          boundBottom = bottom;
      }

      public static final boolean isZero(int value) {
          return value == 0;
      }

      public static final void copyRegion(byte[] pixels, int width, int left, int right, int top, int bottom) {
          int i1 = 0;
          int i2 = top * width + left;
          // Jump from the end of one box row to the start of the next.
          int i3 = width + left - right;

          // Rows are packed to the front in place; the write index never passes the read index.
          for(int i4 = top; i4 < bottom; ++i4) {
              for(int i5 = left; i5 < right; ++i5) {
                  pixels[i1++] = pixels[i2++];
              }

              i2 += i3;
          }
      }

      private static final int readPixel(int index) {
          if(rawPixels != null) {
              return rawPixels[index] & 255;
          } else {
              return levelTable[index];
          }
      }

      public static final Image createSprite(byte[] palette, int paletteLength, byte[] alpha, int tint, int shade, byte[] pixels, int srcWidth, int srcHeight, int width, int height, boolean crop) {
          byte[] colors;
          // A negative tint uses the palette as given.
          if(tint < 0) {
              colors = palette;
          } else {
              colors = tintBytes(palette, paletteLength, tint, shade);
          }

          byte[] data = pixels;
          if(srcWidth != width || srcHeight != height) {
              data = scaleBytes(pixels, srcWidth, srcHeight, width, height);
          }

          if(crop) {
              // Cropping runs after scaling and uses the scaled size.
              data = cropBytes(data, width, height);
              width = boundWidth;
              height = boundHeight;
          }

          return buildImage(colors, alpha, width, height, data);
      }

      public static final Image buildImage(byte[] palette, byte[] alpha, int width, int height, byte[] pixels) {
          // byteTable is a shared buffer, so only one image can be built at a time.
          int i = packZlibPng(byteTable, pixels, width, height, palette, 0);
          Image image = createImageFromBytes(byteTable, i);
          System.gc();
          return image;
      }

      public static final boolean hasImageCache() {
          return mainImage != null;
      }

      public static final void clearImageCache() {
          mainImage = null;
          frames = null;
          glyphTable = null;
          carImages = (Image [][])null;
          backdrop = null;
          frameOffsets = (int[][])null;
      }
}
