import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a race rests on, run on the first track as the boot load leaves it, with the cars of a race set-up. */
public class RaceRulesTest {
    private static AppTHQjuiced2 game;

    @BeforeClass
    public static void bootAndMakeCars() throws Exception {
        Host.start();
        Host.waitForState(4);
        game = AppTHQjuiced2.instance;
        AppTHQjuiced2.initCars();
    }

    /** An opponent on full throttle steering hard left hits the wall but always stays on the road. */
    @Test
    public void wallsKeepACarOnTheRoad() {
        Racer car = AppTHQjuiced2.cars[1];
        car.init(0L, 10, 0, 0);
        boolean hit = false;
        for (int tick = 0; tick < 300; tick++) {
            car.accelerate();
            car.steer(-255);
            car.step(256);
            hit |= car.recoverTimer == 32;
            assertFalse("off the road at tick " + tick,
                game.checkEdgeHit(car.position.x, car.position.y, car.currentSegment));
        }
        assertTrue("the wall was hit", hit);
    }

    /** Two cars on the same spot: the fast one gives speed to the slow one and they are pushed apart. */
    @Test
    public void collidingCarsShareSpeedAndSeparate() {
        Racer a = AppTHQjuiced2.cars[2], b = AppTHQjuiced2.cars[3];
        a.init(0L, 2, 0, 0);
        b.init(0L, 2, 0, 0);
        b.position.x += 100;
        a.speed = 100000;
        b.speed = 0;
        a.collide(b);
        assertTrue("fast car slowed", a.speed < 100000);
        assertTrue("slow car pushed", b.speed > 0);
        assertTrue("apart", Math.abs(b.position.x - a.position.x) + Math.abs(b.position.y - a.position.y) > 100);

        // At right angles no speed is shared; each car only loses the 1/16 of the touch.
        a.init(0L, 2, 0, 0);
        b.init(0L, 2, 0, 0);
        b.position.x += 100;
        a.travelHeading = 0;
        b.travelHeading = 90 << 8;
        a.speed = 100000;
        b.speed = 0;
        a.collide(b);
        assertEquals(100000 * 240 >> 8, a.speed);
        assertEquals(0, b.speed);
    }

    /** A car driven by its own AI counts one lap after a full round and finishes a one-lap race with that time. */
    @Test
    public void aFullRoundCountsOneLapAndFinishes() {
        Racer car = AppTHQjuiced2.cars[1];
        car.init(0L, 2, 0, 0);
        for (int tick = 0; tick < 2000 && !car.finished; tick++) {
            car.step(256);
            car.update(1);
        }
        assertTrue(car.finished);
        assertEquals(2, car.lapNumber);
        assertTrue(car.progress >= game.segmentCount);
        assertEquals(car.lapTimes[1], car.resultTime);
        assertEquals(car.raceClock, car.resultTime);
    }
}
