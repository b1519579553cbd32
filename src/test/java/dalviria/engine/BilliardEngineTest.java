/*
 * Checks BilliardEngine's eight-ball rules without running the physics. Each test builds an engine
 * for Alice and Bob, with Alice to play, and sets pockets and groups through the debug setters. It
 * then hands a made-up PhysicsEngine.ShotResult to debugApplyShotResult and checks the turn,
 * groups, winner and the French lines taken from drainLog. Groups are stored on the Player fields
 * rather than the engine, so within one test a later engine sees groups set for an earlier one;
 * the mixed-pocket case resets them first. One test runs a real takeShot, and two read
 * SidebarPanel labels.
 */
package dalviria.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import dalviria.gui.SidebarPanel;
import dalviria.model.Ball;
import dalviria.model.Group;
import dalviria.model.Player;
import dalviria.model.PlayerColor;

class BilliardEngineTest {

    private final Player alice = new Player("Alice", PlayerColor.ROUGE, false);
    private final Player bob = new Player("Bob", PlayerColor.BLEU, false);

    private BilliardEngine newEngine() {
        // Seed 1L fixes the engine's randomness, and draining right away discards the lines the
        // constructor logged, so later drainLog checks see only what the applied shots add.
        BilliardEngine e = new BilliardEngine(List.of(alice, bob), 1L);
        e.drainLog();
        return e;
    }

    /** Alice has the solids, Bob the stripes; Alice to play. */
    private BilliardEngine assignedEngine() {
        BilliardEngine e = newEngine();
        alice.setGroup(Group.SOLIDS);
        bob.setGroup(Group.STRIPES);
        e.debugSetGroupsAssigned(true);
        return e;
    }

    /**
     * firstHit is the id the cue touched first, or null for no contact, and pocketed lists ids in
     * drop order. The cue flag is derived from id 0 being in that list, so shot(3, 3, 0) reads:
     * hit 3, then 3 and the cue dropped.
     */
    private static PhysicsEngine.ShotResult shot(Integer firstHit, Integer... pocketed) {
        PhysicsEngine.ShotResult r = new PhysicsEngine.ShotResult();
        r.cueFirstContactBallId = firstHit;
        r.pocketedOrder.addAll(List.of(pocketed));
        r.cueBallPocketed = r.pocketedOrder.contains(0);
        return r;
    }

    /**
     * Every engine here starts with Alice to play, so a foul shows up as Bob's turn plus the foul
     * line among the drained lines.
     */
    private static void assertFoul(BilliardEngine e, PhysicsEngine.ShotResult r) {
        e.debugApplyShotResult(r);
        assertEquals("Bob", e.getCurrentPlayer().getName());
        assertTrue(e.drainLog().contains("Alice commet une faute."));
    }

    @Test
    void cueStartingSpeedFollowsTheSliderPowerClampedToOne() {
        SidebarPanel sidebar = new SidebarPanel();
        sidebar.getPowerSlider().setValue(50);
        double[] firstStep = new double[3];
        // The slider at 50 gives 0.5; 1.7 and -0.3 probe both ends of the clamp.
        double[] powers = { sidebar.getPower(), 1.7, -0.3 };
        for (int i = 0; i < powers.length; i++) {
            BilliardEngine e = newEngine();
            PhysicsEngine.ShotResult r = e.takeShot(Math.PI / 2, powers[i]);
            // Angle PI/2 moves the cue straight down in y, so the first frame's y minus the 800
            // spot is the distance covered in one step.
            firstStep[i] = r.frames.get(0).y[0] - 800.0;
        }
        // The first frame is one 1/240 s step after the stroke, friction (250 px/s²) taken off.
        assertEquals((400 - 250.0 / 240) / 240, firstStep[0], 1e-9);
        // Power 1.7 gives exactly what power 1 gives, 800 px/s: (800 - 1.04) / 240 ≈ 3.329 px.
        // Power 0.5 in the line above gives 400 px/s, about 1.662 px.
        assertEquals((800 - 250.0 / 240) / 240, firstStep[1], 1e-9);
        // Negative power leaves the cue on its spot.
        assertEquals(0, firstStep[2], 1e-9);
    }

    @Test
    void eachFoulPassesTheTurn() {
        // Cue pocketed after pocketing a solid: no assignment, the cue comes back on the centre
        // line, above a ball that sits on the spot.
        BilliardEngine e = newEngine();
        // Ball 5 is put on the cue's spot (250, 800), so the respawn has to place the cue
        // somewhere else.
        Ball onSpot = e.getBallsById()[5];
        onSpot.x = 250;
        onSpot.y = 800;
        // The ShotResult only lists ids, so the balls' own pocketed flags are set to match by
        // hand.
        e.debugSetPocketed(3, true);
        e.debugSetPocketed(0, true);
        e.debugApplyShotResult(shot(3, 3, 0));
        Ball cue = e.getBallsById()[0];
        assertFalse(cue.pocketed);
        assertEquals(250, cue.x);
        // A y of at most 771 keeps the cue at least 29 px above ball 5's centre, still on x = 250.
        assertTrue(cue.y <= 771 && cue.y > 600, "cue respawned at " + cue.y);
        // Pocketing a solid on a fouled shot assigns no group.
        assertFalse(e.isGroupsAssigned());
        assertEquals(Group.UNDECIDED, alice.getGroup());
        assertEquals("Bob", e.getCurrentPlayer().getName());
        assertTrue(e.drainLog().contains("La bille blanche est replacée au point de casse."));

        assertFoul(newEngine(), shot(null));                 // no ball touched
        assertFoul(newEngine(), shot(8));                    // the 8 first before groups
        assertFoul(assignedEngine(), shot(8));               // the 8 first, solids still on
        assertFoul(assignedEngine(), shot(10, 3));           // a stripe first

        // Once the solids are cleared, touching the 8 first is legal: the turn passes, no foul.
        BilliardEngine cleared = assignedEngine();
        // With solids 1 to 7 flagged as pocketed, the 8 becomes Alice's legal first contact.
        for (int id = 1; id <= 7; id++) cleared.debugSetPocketed(id, true);
        cleared.debugApplyShotResult(shot(8));
        assertEquals(List.of("Bob commence son tour."), cleared.drainLog());
    }

    @Test
    void singleGroupOnCleanShotIsAssignedAndMixedPocketIsNot() {
        BilliardEngine e = newEngine();
        e.debugSetPocketed(3, true);
        // Cue hits 1 first and only solid 3 drops: Alice takes the solids, Bob gets the stripes by
        // default, and Alice keeps the turn.
        e.debugApplyShotResult(shot(1, 3));
        assertTrue(e.isGroupsAssigned());
        assertEquals(Group.SOLIDS, alice.getGroup());
        assertEquals(Group.STRIPES, bob.getGroup());
        assertSame(alice, e.getCurrentPlayer());
        assertEquals(List.of("Alice se voit attribuer le groupe pleines.", "Alice continue son tour."),
                e.drainLog());
        SidebarPanel sidebar = new SidebarPanel();
        sidebar.refresh(e);
        List<String> texts = labelTexts(sidebar);
        assertTrue(texts.contains("Alice \u2014 pleines (6 restantes)"), texts.toString());
        assertTrue(texts.contains("Bob \u2014 ray\u00e9es (7 restantes)"), texts.toString());

        alice.setGroup(Group.UNDECIDED);
        bob.setGroup(Group.UNDECIDED);
        BilliardEngine mixed = newEngine();
        // Solid 3 and stripe 10 in one shot leave the groups open, yet Alice still keeps the turn
        // for pocketing.
        mixed.debugApplyShotResult(shot(1, 3, 10));
        assertFalse(mixed.isGroupsAssigned());
        assertEquals(Group.UNDECIDED, alice.getGroup());
        assertSame(alice, mixed.getCurrentPlayer());
    }

    @Test
    void ownBallKeepsTheTurnOtherwiseItPasses() {
        BilliardEngine e = assignedEngine();
        // Traced: Alice pockets her solid 3 and keeps the turn; she then pockets stripe 12 off a
        // legal hit on 4, which passes the turn without a foul line; Bob's hit on 10 pockets
        // nothing and the turn returns to Alice.
        e.debugApplyShotResult(shot(3, 3));
        assertSame(alice, e.getCurrentPlayer());
        e.debugApplyShotResult(shot(4, 12));
        assertSame(bob, e.getCurrentPlayer());
        e.debugApplyShotResult(shot(10));
        assertSame(alice, e.getCurrentPlayer());
        assertEquals(List.of("Alice continue son tour.", "Bob commence son tour.", "Alice commence son tour."),
                e.drainLog());
    }

    @Test
    void eightWinsOnlyAfterTheGroupAndWithoutFoulAndEndsTheGame() {
        BilliardEngine win = assignedEngine();
        for (int id = 1; id <= 7; id++) win.debugSetPocketed(id, true);
        // Legal first contact on the 8 and the 8 pocketed with the solids cleared: Alice wins, and
        // the engine then refuses any further takeShot.
        win.debugApplyShotResult(shot(8, 8));
        assertTrue(win.isGameOver());
        assertSame(alice, win.getWinner());
        assertThrows(IllegalStateException.class, () -> win.takeShot(0, 0.5));

        BilliardEngine early = assignedEngine();
        // The 8 dropping while solids remain hands the game to the opponent.
        early.debugApplyShotResult(shot(1, 1, 8));
        assertSame(bob, early.getWinner());

        BilliardEngine scratch = assignedEngine();
        for (int id = 1; id <= 7; id++) scratch.debugSetPocketed(id, true);
        // Pocketing the cue with the 8 loses even after the group is cleared, and the game-over
        // line is the only line logged.
        scratch.debugApplyShotResult(shot(8, 8, 0));
        assertSame(bob, scratch.getWinner());
        assertEquals(List.of("Alice empoche la noire irrégulièrement — Bob remporte la partie !"),
                scratch.drainLog());
    }

    private static List<String> labelTexts(Container c) {
        // Walks the component tree depth-first and collects label texts in tree order.
        List<String> out = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) out.add(((JLabel) child).getText());
            if (child instanceof Container) out.addAll(labelTexts((Container) child));
        }
        return out;
    }
}
