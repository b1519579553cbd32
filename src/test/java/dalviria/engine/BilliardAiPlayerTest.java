package dalviria.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import dalviria.model.Ball;
import dalviria.model.Group;
import dalviria.model.Player;
import dalviria.model.PlayerColor;

class BilliardAiPlayerTest {

    /** From the cue spot (250, 800), straight through (125, 400) into the (0, 0) pocket. */
    private static final double LEFT_LINE = Math.atan2(-800, -250);
    /** Its mirror, through (375, 400) into the (500, 0) pocket. */
    private static final double RIGHT_LINE = Math.atan2(-800, 250);

    private final Player alice = new Player("Alice", PlayerColor.ROUGE, true);
    private final Player bob = new Player("Bob", PlayerColor.BLEU, true);

    /** A table with only the cue on its spot, ball leftId on the left line and rightId on the right. */
    private BilliardEngine madeTable(int leftId, int rightId) {
        BilliardEngine e = new BilliardEngine(List.of(alice, bob), 3L);
        Ball[] balls = e.getBallsById();
        for (int id = 1; id < balls.length; id++) {
            e.debugSetPocketed(id, id != leftId && id != rightId);
        }
        balls[leftId].x = 125;
        balls[leftId].y = 400;
        balls[rightId].x = 375;
        balls[rightId].y = 400;
        return e;
    }

    private static void assertAims(double expected, BilliardEngine e) {
        double angle = BilliardAiPlayer.chooseShot(e, new Random(7)).angleRadians;
        // The jitter stays within ±3°.
        assertEquals(expected, angle, Math.toRadians(3.01));
    }

    @Test
    void aimsTheGhostBallLineAtItsOwnGroupThenTheEight() {
        alice.setGroup(Group.SOLIDS);
        bob.setGroup(Group.STRIPES);
        BilliardEngine e = madeTable(3, 10);
        e.debugSetGroupsAssigned(true);
        assertAims(LEFT_LINE, e);
        e.debugSetCurrentPlayerIndex(1);
        assertAims(RIGHT_LINE, e);

        // Solids cleared: the 8 on the left is Alice's only target.
        BilliardEngine eight = madeTable(8, 10);
        eight.debugSetGroupsAssigned(true);
        assertAims(LEFT_LINE, eight);

        // Before groups are set, any ball but the 8.
        alice.setGroup(Group.UNDECIDED);
        bob.setGroup(Group.UNDECIDED);
        assertAims(RIGHT_LINE, madeTable(8, 10));
    }

    @Test
    void twoComputerPlayersPlayAWholeGame() {
        BilliardEngine e = new BilliardEngine(List.of(alice, bob), 11L);
        Random rng = new Random(5);
        int shots = 0;
        while (!e.isGameOver() && shots < 2000) {
            BilliardAiPlayer.Shot s = BilliardAiPlayer.chooseShot(e, rng);
            e.takeShot(s.angleRadians, s.power);
            shots++;
        }
        assertTrue(e.isGameOver(), "no end after " + shots + " shots");
        assertNotNull(e.getWinner());
    }
}
