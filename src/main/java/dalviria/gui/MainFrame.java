/*
 * Runs the game window. A setup dialog creates a BilliardEngine, and pump then decides after each
 * shot whether to wait for the human's Shoot button or to schedule a delayed AI shot. Both paths
 * end in fireShot, which computes the whole shot in the engine at once and hands its frames to
 * BoardPanel. The playback's completion callback clears busy and calls pump again, which closes
 * the loop. The busy flag and the engine field are what late timers and repeated clicks are
 * checked against.
 */
package dalviria.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import dalviria.engine.BilliardAiPlayer;
import dalviria.engine.BilliardEngine;
import dalviria.engine.PhysicsEngine;
import dalviria.model.Player;

/**
 * Main window: table + sidebar. Handles setup, the shot loop and AI turns.
 */
public class MainFrame extends JFrame {

    private static final long serialVersionUID = 1L;
    /**
     * Pause before an AI shot is chosen, so the "réfléchit" status is visible; during it a new
     * game can replace the one that scheduled the shot.
     */
    private static final int AI_STEP_DELAY_MS = 700;

    private final BoardPanel board = new BoardPanel();
    private final SidebarPanel sidebar = new SidebarPanel();
    private final Random random = new Random();

    private BilliardEngine engine;
    private List<Player> players;
    /**
     * True from the moment a shot is taken until its playback finishes; attemptShoot and
     * performAiShot return early while it is set.
     */
    private boolean busy;

    public MainFrame() {
        super("Billard 3D");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        getContentPane().setBackground(Theme.BG_TOP);
        setLayout(new BorderLayout());
        add(board, BorderLayout.CENTER);
        add(sidebar, BorderLayout.EAST);
        setSize(1180, 820);
        setMinimumSize(new Dimension(920, 640));
        setLocationRelativeTo(null);

        sidebar.getPowerSlider().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                board.setPower(sidebar.getPower());
            }
        });

        sidebar.getShootButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                attemptShoot();
            }
        });

        sidebar.getNewGameButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int confirm = JOptionPane.showConfirmDialog(MainFrame.this,
                        "Démarrer une nouvelle partie ? La partie en cours sera perdue.",
                        "Nouvelle partie", JOptionPane.YES_NO_OPTION);
                if (confirm == JOptionPane.YES_OPTION) {
                    startNewGame();
                }
            }
        });

        // Setup is posted to the event queue so the dialog opens after the constructor has
        // returned.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                startNewGame();
            }
        });
    }

    private void startNewGame() {
        SetupDialog dlg = new SetupDialog(this);
        dlg.setVisible(true);
        // Cancelling the very first setup quits the program, since there is no game to go back to;
        // cancelling a later one keeps the current game.
        if (!dlg.isConfirmed()) {
            if (engine == null) {
                System.exit(0);
            }
            return;
        }
        players = new ArrayList<>();
        for (SetupDialog.PlayerSetup ps : dlg.getPlayerSetups()) {
            players.add(new Player(ps.name, ps.color, ps.ai));
        }
        // Each engine gets a fresh seed drawn from the frame's shared Random.
        long seed = random.nextLong();
        engine = new BilliardEngine(players, seed);
        board.setEngine(engine);
        board.setPower(sidebar.getPower());
        sidebar.clearLog();
        // setEngine stops any running playback before its completion callback can run, so busy
        // must be reset here rather than by that callback.
        busy = false;
        pump();
    }

    /** Main loop: decides whether we expect a human shot or an AI shot after each animation. */
    private void pump() {
        drainLogToSidebar();
        sidebar.refresh(engine);

        if (engine.isGameOver()) {
            onGameOver();
            return;
        }

        Player cur = engine.getCurrentPlayer();
        String who = cur.getName() + (cur.isAi() ? " — ordinateur" : "");
        if (cur.isAi()) {
            board.setInteractionEnabled(false);
            sidebar.getShootButton().setEnabled(false);
            sidebar.setStatus(who + " réfléchit...");
            // Input stays disabled during AI turns; the shot itself is fired later by a timer.
            scheduleAiStep();
        } else {
            board.setInteractionEnabled(true);
            sidebar.getShootButton().setEnabled(true);
            sidebar.setStatus(who + " doit viser puis tirer.");
        }
    }

    private void scheduleAiStep() {
        // The engine is captured so performAiShot can tell whether this timer still belongs to the
        // current game.
        final BilliardEngine game = engine;
        Timer t = new Timer(AI_STEP_DELAY_MS, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                performAiShot(game);
            }
        });
        // One-shot timer: each AI turn schedules exactly one shot, and the next turn schedules its
        // own through pump.
        t.setRepeats(false);
        t.start();
    }

    private void performAiShot(BilliardEngine game) {
        // The state is re-checked when the delayed timer fires, since it can change during the 700
        // ms wait: a new game may have replaced the one that scheduled this shot.
        if (busy || game != engine || engine.isGameOver()) {
            return;
        }
        BilliardAiPlayer.Shot shot = BilliardAiPlayer.chooseShot(engine, random);
        fireShot(shot.angleRadians, shot.power);
    }

    private void attemptShoot() {
        if (busy || engine == null || engine.isGameOver()) {
            return;
        }
        Player cur = engine.getCurrentPlayer();
        // pump disables the shoot button on AI turns; this check still stops a human shot from
        // being fired on an AI turn.
        if (cur.isAi()) {
            return;
        }
        fireShot(board.getAimAngle(), sidebar.getPower());
    }

    private void fireShot(double angle, double power) {
        // busy is set before takeShot so no other shot can start while this one plays. It is
        // cleared only in the completion callback, which then calls pump for the next turn. With
        // an empty frame list, that callback runs at once, inside this call.
        busy = true;
        board.setInteractionEnabled(false);
        sidebar.getShootButton().setEnabled(false);
        PhysicsEngine.ShotResult result = engine.takeShot(angle, power);
        board.playShotAnimation(result.frames, new Runnable() {
            @Override
            public void run() {
                busy = false;
                pump();
            }
        });
    }

    private void onGameOver() {
        board.setInteractionEnabled(false);
        sidebar.getShootButton().setEnabled(false);
        Player winner = engine.getWinner();
        String msg = winner.getName() + " remporte la partie !";
        sidebar.setStatus(msg);
        JOptionPane.showMessageDialog(this, msg, "Fin de la partie", JOptionPane.INFORMATION_MESSAGE);
    }

    private void drainLogToSidebar() {
        // Moves the engine's pending log lines into the sidebar before each refresh.
        for (String line : engine.drainLog()) {
            sidebar.appendLog(line);
        }
    }
}
