/*
 * Runs PhysicsEngine.simulate on balls placed by hand in a 16-slot array indexed by id, where null
 * slots mean no ball. simulate moves the Ball objects in place and returns a ShotResult holding
 * per-step frames, the cue's first contact and the ids in drop order. Each test gives starting
 * speeds and checks the resting positions and that result.
 */
package dalviria.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import dalviria.model.Ball;
import dalviria.model.BallType;

class PhysicsEngineTest {

    private static Ball ball(Ball[] table, int id, double x, double y, double vx, double vy) {
        // Id 0 gets the CUE type and every other id SOLID. All balls share radius 14.5, and speeds
        // are in px/s with y growing downward.
        Ball b = new Ball(id, id == 0 ? BallType.CUE : BallType.SOLID, Ball.colorForId(id), 14.5, x, y);
        b.vx = vx;
        b.vy = vy;
        table[id] = b;
        return b;
    }

    @Test
    void headOnHitPassesTheSpeedOnAndRecordsTheFirstContact() {
        Ball[] table = new Ball[16];
        // The cue rolls upward at 400 px/s into ball 1, which has ball 2 sixty px beyond it.
        Ball cue = ball(table, 0, 250, 600, 0, -400);
        Ball first = ball(table, 1, 250, 400, 0, 0);
        Ball second = ball(table, 2, 250, 340, 0, 0);

        PhysicsEngine.ShotResult r = PhysicsEngine.simulate(table);

        // The cue stops about where it met ball 1, which passes the speed on to ball 2.
        assertEquals(1, r.cueFirstContactBallId);
        assertEquals(250, cue.x, 1e-6);
        // Contact happens when the centres are 29 px apart (two radii of 14.5), so the cue should
        // come to rest near 400 + 29.
        assertEquals(429, cue.y, 4);
        assertTrue(first.y > 360, "ball 1 stays near its spot: " + first.y);
        assertTrue(second.y < 250, "ball 2 travels on: " + second.y);
        assertTrue(r.pocketedOrder.isEmpty());
    }

    @Test
    void cushionSendsTheBallBackAndNoContactLeavesFirstContactEmpty() {
        Ball[] table = new Ball[16];
        Ball cue = ball(table, 0, 100, 300, -400, 0);

        PhysicsEngine.ShotResult r = PhysicsEngine.simulate(table);

        // Moving left at 400 px/s from x = 100, the cue reaches the cushion and comes back past
        // 150 with y untouched.
        assertTrue(cue.x > 150, "rebounds off the left cushion: " + cue.x);
        assertEquals(300, cue.y, 1e-6);
        assertFalse(cue.pocketed);
        assertNull(r.cueFirstContactBallId);
        assertFalse(cue.isMoving());
    }

    @Test
    void pocketedBallsAreListedInTheOrderTheyDrop() {
        Ball[] table = new Ball[16];
        ball(table, 0, 250, 15, -600, 0);   // slides along the top cushion into (0, 0)
        ball(table, 2, 100, 500, -300, 0);  // into the left side pocket
        ball(table, 9, 470, 960, 100, 100); // into the near right corner, first
        Ball still = ball(table, 5, 250, 700, 0, 0);

        PhysicsEngine.ShotResult r = PhysicsEngine.simulate(table);

        // Ball 9 starts 30 px from the right edge and 40 px from the bottom, so it drops before
        // the other two even though it is the slowest.
        assertEquals(List.of(9, 2, 0), r.pocketedOrder);
        assertTrue(r.cueBallPocketed);
        assertTrue(table[9].pocketed && table[2].pocketed && table[0].pocketed);
        PhysicsEngine.Frame last = r.frames.get(r.frames.size() - 1);
        // Each frame carries position and visibility arrays indexed by id; pocketed balls are
        // hidden in the last frame.
        assertFalse(last.visible[0] || last.visible[2] || last.visible[9]);
        assertTrue(last.visible[5]);
        // The still ball 5 is never touched, so it keeps its y of 700.
        assertEquals(700, last.y[5], 1e-6);
        assertFalse(still.pocketed);
    }
}
