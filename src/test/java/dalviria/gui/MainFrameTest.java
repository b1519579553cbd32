/*
 * Drives the real MainFrame, with all component access sent to the Swing event thread through
 * onEdt. waitFor polls a condition on that thread every 50 ms for up to 30 s. Game state is read
 * from the sidebar's first text area (the log) and second label (the status), and from the frame's
 * private engine field by reflection. Tests open the frame, fill the modal SetupDialog that shows
 * up, and answer « Nouvelle partie » confirmations by setting a value on their JOptionPane. The
 * frame is disposed after each test.
 */
package dalviria.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dalviria.engine.BilliardEngine;
import dalviria.model.Ball;
import dalviria.model.Player;
import dalviria.model.PlayerColor;

/** The window jobs, on the real MainFrame under a display (Xvfb in CI). */
class MainFrameTest {

    /**
     * Set by openFrame; the BoardPanel-only test leaves it null, so closeFrame has nothing to
     * dispose.
     */
    private MainFrame frame;

    @AfterEach
    void closeFrame() throws Exception {
        if (frame != null) onEdt(() -> { frame.dispose(); return null; });
    }

    // ------------------------------------------------------------------ helpers

    private static <T> T onEdt(Callable<T> task) throws Exception {
        // Already on the event thread, the task runs directly, since invokeAndWait cannot be
        // called from that thread. Otherwise the result and any exception cross back through
        // atomic references.
        if (SwingUtilities.isEventDispatchThread()) return task.call();
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                out.set(task.call());
            } catch (Exception e) {
                err.set(e);
            }
        });
        // A failure inside the task is rethrown here so that the test fails with the original
        // exception.
        if (err.get() != null) throw err.get();
        return out.get();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked on the event thread every 50 ms, and the test fails after 30 s
        // without a true result.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            if (onEdt(condition)) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    private static <T extends Component> List<T> all(Container c, Class<T> type) {
        // Depth-first search that returns every component of the given type in tree order.
        List<T> out = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) out.add(type.cast(child));
            if (child instanceof Container) out.addAll(all((Container) child, type));
        }
        return out;
    }

    private static <T extends Window> T visibleWindow(Class<T> type, String title) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(title, () -> {
            for (Window w : Window.getWindows()) {
                // The title check casts to JDialog, so callers pass JDialog or SetupDialog. Only
                // visible windows count, which lets a closed dialog with the same title be
                // skipped.
                if (type.isInstance(w) && w.isVisible() && title.equals(((JDialog) w).getTitle())) {
                    found.set(type.cast(w));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    private SetupDialog openFrame() throws Exception {
        // The frame is created and shown on the event thread. The setup dialog it brings up is
        // then found by polling its title rather than returned.
        frame = onEdt(() -> {
            MainFrame f = new MainFrame();
            f.setVisible(true);
            return f;
        });
        return visibleWindow(SetupDialog.class, "Nouvelle partie — Billard 3D");
    }

    /** Fills the setup dialog and presses « Commencer la partie ». */
    private static void start(SetupDialog dlg, String name1, boolean ai1, String name2, boolean ai2) throws Exception {
        onEdt(() -> {
            // Text fields and check boxes come in tree order, so index 0 is player 1 and index 1
            // is player 2.
            List<JTextField> names = all(dlg.getContentPane(), JTextField.class);
            List<JCheckBox> ais = all(dlg.getContentPane(), JCheckBox.class);
            names.get(0).setText(name1);
            names.get(1).setText(name2);
            ais.get(0).setSelected(ai1);
            ais.get(1).setSelected(ai2);
            for (RoundButton b : all(dlg.getContentPane(), RoundButton.class)) b.doClick();
            return null;
        });
    }

    private SidebarPanel sidebar() {
        // The frame holds one SidebarPanel; status and log rely on its second JLabel and first
        // JTextArea.
        return all(frame.getContentPane(), SidebarPanel.class).get(0);
    }

    private String log() throws Exception {
        return onEdt(() -> all(sidebar(), JTextArea.class).get(0).getText());
    }

    private String status() throws Exception {
        return onEdt(() -> all(sidebar(), JLabel.class).get(1).getText());
    }

    private BilliardEngine engine() throws Exception {
        // engine is private in MainFrame, so reflection reads it; it is read off the event thread.
        Field f = MainFrame.class.getDeclaredField("engine");
        f.setAccessible(true);
        return (BilliardEngine) f.get(frame);
    }

    /** Presses « Nouvelle partie » and answers the confirmation. */
    private void newGame(int answer) throws Exception {
        // The click is posted with invokeLater because it opens a modal confirmation:
        // invokeAndWait would not return until that dialog closed. The test thread then finds the
        // dialog and answers it.
        SwingUtilities.invokeLater(() -> sidebar().getNewGameButton().doClick());
        JDialog confirm = visibleWindow(JDialog.class, "Nouvelle partie");
        onEdt(() -> {
            // Setting the pane's value closes its dialog, and that value becomes the answer.
            all(confirm.getContentPane(), JOptionPane.class).get(0).setValue(answer);
            return null;
        });
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void startShowsTheWindowThenTheSetupDialog() throws Exception {
        SetupDialog dlg = openFrame();
        assertEquals("Billard 3D", frame.getTitle());
        assertTrue(frame.isShowing());
        assertSame(frame, dlg.getOwner());
        assertTrue(dlg.isModal());
        start(dlg, "A", false, "B", false);
    }

    @Test
    void setupStartsAGameWithBlankNameReplacedAndRedBreaking() throws Exception {
        // A blank first name becomes « Joueur 1 »; player 1 gets red, breaks, and the log opens
        // with that line.
        start(openFrame(), "  ", false, "Alice", false);
        waitFor("the game", () -> log().startsWith("Joueur 1 commence la partie (casse)."));

        List<Player> players = engine().getPlayers();
        assertEquals("Joueur 1", players.get(0).getName());
        assertEquals(PlayerColor.ROUGE, players.get(0).getColor());
        assertEquals("Alice", players.get(1).getName());
        assertEquals(PlayerColor.BLEU, players.get(1).getColor());
        assertSame(players.get(0), engine().getCurrentPlayer());
        Ball[] balls = engine().getBallsById();
        for (Ball b : balls) assertFalse(b.pocketed);
        assertEquals(250, balls[0].x);
        assertEquals(800, balls[0].y);
        // The 8 sits on the centre line at 280 + 2 × 25.23 ≈ 330.46.
        assertEquals(250, balls[8].x, 1e-9);
        assertEquals(280 + 2 * 25.23, balls[8].y, 1e-9);
        List<String> labels = onEdt(() -> {
            List<String> t = new ArrayList<>();
            for (JLabel l : all(sidebar(), JLabel.class)) t.add(l.getText());
            return t;
        });
        assertTrue(labels.contains("Joueur 1 \u2014 groupe ind\u00e9termin\u00e9"), labels.toString());
        assertTrue(labels.contains("Alice \u2014 groupe ind\u00e9termin\u00e9"), labels.toString());
    }

    @Test
    void mouseOverTheTableTurnsTheAimOnlyWhenEnabledAndIdle() {
        // A bare BoardPanel with its own engine, no frame needed; events are dispatched to it
        // directly.
        BoardPanel board = new BoardPanel();
        board.setSize(800, 800);
        BilliardEngine e = new BilliardEngine(List.of(new Player("A", PlayerColor.ROUGE, false),
                new Player("B", PlayerColor.BLEU, false)), 1L);
        board.setEngine(e);
        board.setInteractionEnabled(true);
        // Table point (100, 500) is drawn at (224.3, 400): 732 px wide, 0.8 scale at mid-depth.
        move(board, 224, 400);
        assertEquals(Math.atan2(500 - 800, 100 - 250), board.getAimAngle(), 0.01);

        // With interaction off, a move elsewhere leaves the aim where it was.
        board.setInteractionEnabled(false);
        move(board, 400, 100);
        assertEquals(Math.atan2(500 - 800, 100 - 250), board.getAimAngle(), 0.01);

        board.setInteractionEnabled(true);
        // While a shot animation plays, mouse moves are ignored even with interaction on.
        board.playShotAnimation(e.takeShot(0, 1).frames, null);
        move(board, 400, 100);
        assertEquals(Math.atan2(500 - 800, 100 - 250), board.getAimAngle(), 0.01);
    }

    private static void move(BoardPanel board, int x, int y) {
        board.dispatchEvent(new MouseEvent(board, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
    }

    @Test
    void shootPlaysTheShotThenHandsOverTheTurn() throws Exception {
        start(openFrame(), "Alice", false, "Bob", false);
        waitFor("Alice's turn", () -> status().contains("Alice doit viser puis tirer."));
        onEdt(() -> {
            sidebar().getShootButton().doClick();
            return null;
        });
        // The default aim (angle 0) sends the cue into the right cushion without touching a ball.
        assertFalse(onEdt(() -> sidebar().getShootButton().isEnabled()));
        waitFor("Bob's turn", () -> status().contains("Bob doit viser puis tirer."));
        // Missing every ball is a foul, so the turn goes to Bob and the two lines follow each
        // other in the log.
        assertTrue(log().contains("Alice commet une faute.\nBob commence son tour."), log());
        assertTrue(onEdt(() -> sidebar().getShootButton().isEnabled()));
    }

    @Test
    void pocketingTheEightTooEarlyGivesTheOpponentTheGame() throws Exception {
        start(openFrame(), "Alice", false, "Bob", false);
        waitFor("Alice's turn", () -> status().contains("Alice doit viser puis tirer."));
        onEdt(() -> {
            // The default aim (angle 0) sends the cue straight at the 8, in front of the side pocket.
            Ball[] balls = engine().getBallsById();
            // Cue and 8 are put on y = 500 with the 8 at x = 400, so angle 0 drives the 8 right
            // toward the pocket on that side.
            balls[0].y = 500;
            balls[8].x = 400;
            balls[8].y = 500;
            sidebar().getShootButton().doClick();
            return null;
        });
        // Pocketing the 8 on the break with no group set hands the game to Bob through a « Fin de
        // la partie » dialog.
        JDialog end = visibleWindow(JDialog.class, "Fin de la partie");
        JOptionPane pane = onEdt(() -> all(end.getContentPane(), JOptionPane.class).get(0));
        assertEquals("Bob remporte la partie !", pane.getMessage());
        assertTrue(status().contains("Bob remporte la partie !"));
        onEdt(() -> {
            // Answering OK closes the end dialog; shooting stays off afterwards because the game
            // is over.
            pane.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        waitFor("the end dialog to close", () -> !end.isVisible());
        assertFalse(onEdt(() -> sidebar().getShootButton().isEnabled()));
    }

    @Test
    void computerShootsByItselfAfterItsDelay() throws Exception {
        start(openFrame(), "Robot", true, "Bob", false);
        long started = System.currentTimeMillis();
        waitFor("the computer's turn", () -> status().contains("Robot — ordinateur réfléchit..."));
        assertFalse(onEdt(() -> sidebar().getShootButton().isEnabled()));
        // A log longer than one line means a shot has been applied after the opening line.
        waitFor("a shot", () -> log().split("\n").length > 1);
        // The computer's shot takes at least 700 ms from the start of the game.
        assertTrue(System.currentTimeMillis() - started >= 700);
        // Either the turn comes back to the human, or (rarely) the computer ended the game.
        waitFor("Bob's turn", () -> status().contains("Bob doit viser puis tirer.")
                || status().contains("remporte la partie"));
    }

    @Test
    void newGameAsksThenReplacesTheGameOrKeepsIt() throws Exception {
        start(openFrame(), "Alice", false, "Bob", false);
        waitFor("the game", () -> log().startsWith("Alice commence"));
        BilliardEngine first = engine();

        newGame(JOptionPane.NO_OPTION);
        // Gives an unwanted setup dialog time to appear before checking that no dialog is showing.
        Thread.sleep(300);
        assertFalse(onEdt(() -> {
            for (Window w : Window.getWindows()) if (w.isVisible() && w instanceof JDialog) return true;
            return false;
        }), "no dialog after « non »");
        assertSame(first, engine());

        newGame(JOptionPane.YES_OPTION);
        SetupDialog closed = visibleWindow(SetupDialog.class, "Nouvelle partie — Billard 3D");
        onEdt(() -> {
            // Closing the setup window without starting must keep the running game.
            closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        waitFor("the setup to close", () -> !closed.isVisible());
        // An empty task on the event thread lets events queued by the close run before the engine
        // field is read.
        onEdt(() -> null);
        assertSame(first, engine());

        newGame(JOptionPane.YES_OPTION);
        start(visibleWindow(SetupDialog.class, "Nouvelle partie — Billard 3D"), "Chloé", false, "Bob", false);
        // The log is exactly one line, so the new game clears the old game's entries.
        waitFor("the new game", () -> log().equals("Chloé commence la partie (casse).\n"));
        assertNotSame(first, engine());
        assertEquals("Chloé", engine().getCurrentPlayer().getName());
    }

    @Test
    void newGameDuringPlayStopsTheOldShotAndTheComputersWait() throws Exception {
        start(openFrame(), "R1", true, "R2", true);
        BoardPanel board = all(frame.getContentPane(), BoardPanel.class).get(0);

        newGame(JOptionPane.YES_OPTION);
        SetupDialog dlg = visibleWindow(SetupDialog.class, "Nouvelle partie — Billard 3D");
        // The setup dialog is open while the computer is still in its thinking delay with no shot
        // playing.
        waitFor("the computer's wait", () -> status().contains("réfléchit") && !board.isAnimating());
        start(dlg, "Chloé", false, "Bob", false);
        // After starting Chloé's game, a second is long enough for a leftover computer shot to
        // show up in the log or the status.
        Thread.sleep(1000);
        assertEquals("Chloé commence la partie (casse).\n", log());
        assertEquals("<html>Chloé doit viser puis tirer.</html>", status());
        assertTrue(onEdt(() -> sidebar().getShootButton().isEnabled() && !board.isAnimating()), "no shot for Chloé");

        onEdt(() -> {
            sidebar().getShootButton().doClick();
            return null;
        });
        // Chloé's shot is now playing when a new game is requested.
        newGame(JOptionPane.YES_OPTION);
        dlg = visibleWindow(SetupDialog.class, "Nouvelle partie — Billard 3D");
        // The old animation keeps running behind the setup dialog; only starting the new game
        // stops it.
        assertTrue(onEdt(board::isAnimating), "the old shot still plays behind the setup");
        start(dlg, "Dan", false, "Bob", false);
        waitFor("the new game", () -> log().equals("Dan commence la partie (casse).\n"));
        assertFalse(onEdt(board::isAnimating));
    }
}
