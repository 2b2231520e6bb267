import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceDriveTest {
    /**
     * Menu, Race, Track set to the second track: the race loads that track file, the countdown hands over to
     * driving (event 66, before the 7 s fallback), and with the gas held the player's car moves along the track.
     */
    @Test
    public void aRaceStartedFromItsSetupRunsAndThePlayersCarMovesAlongTheTrack() throws Exception {
        Host.start();
        Host.waitForState(4);
        int[][] bootTrack = AppTHQjuiced2.instance.leftEdge;
        Host.press(Host.FIRE);
        Host.waitForState(9);
        Host.press(Host.DOWN);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitForState(23);
        assertEquals("track file 1, normal layout", 1, AppTHQjuiced2.instance.loadedTrack);
        assertNotSame("the chosen track was loaded", bootTrack, AppTHQjuiced2.instance.leftEdge);

        Host.press(Host.FIRE);
        Host.waitForState(24);
        long countdown = System.currentTimeMillis();
        Host.waitForState(25);
        assertTrue("countdown ends by its own event", System.currentTimeMillis() - countdown < 6500);

        Racer me = AppTHQjuiced2.playerCar;
        int x = me.position.x, y = me.position.y;
        AppTHQjuiced2.canvas.keyPressed(Host.UP);
        Host.waitFor("the player's car to pass 5 segments", () -> me.progress >= 5);
        AppTHQjuiced2.canvas.keyReleased(Host.UP);
        assertTrue("moved", me.position.x != x || me.position.y != y);
        assertTrue("race clock runs", me.raceClock > 0);
        assertEquals(25, AppTHQjuiced2.currentState);

        // The progress bar (x 36-93, y 138-142) marks each car in its own colour.
        Racer rival = AppTHQjuiced2.cars[1];
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 144);
        synchronized (AppTHQjuiced2.lock) {
            rival.progress = rival.currentSegment = AppTHQjuiced2.instance.segmentCount / 2;
            AppTHQjuiced2.beginFrame(image.getGraphics());
            for (int frame = 0; frame < 8; frame++)
                AppTHQjuiced2.drawRaceProgress();
        }
        int[] bar = new int[58];
        image.getRGB(bar, 0, 58, 36, 140, 58, 1);
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int pixel : bar)
            colours.add(pixel & 0xffffff);
        assertTrue("player's colour", colours.contains(me.color & 0xffffff));
        assertTrue("rival's colour", colours.contains(rival.color & 0xffffff));
    }
}
