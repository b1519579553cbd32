/*
 * Side panel that shows the game state and takes the shot controls: a title, a turn status line,
 * one line per player, a power slider, a scrolling game log and two buttons. The caller pushes
 * state into it through setStatus, refresh, appendLog and clearLog. It reads the shot strength
 * through getPower. It gets the slider and the two buttons through the getters so it can attach
 * its own listeners. All widgets are created as fields and arranged once in the constructor, with
 * the log in the centre so that it takes whatever height is left over.
 */
package dalviria.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import dalviria.engine.BilliardEngine;
import dalviria.model.Group;
import dalviria.model.Player;

/**
 * Panneau lateral droit : titre, statut du tour, etat des joueurs
 * (ordinateur ou non, nombre de pleines/rayees restantes), reglage de la
 * puissance de frappe, journal de la partie, et boutons d'action.
 */
public class SidebarPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JLabel statusLabel = new JLabel("", SwingConstants.LEFT);
    /**
     * A single space gives the label a line of height before the first refresh fills it.
     */
    private final JLabel player1Label = new JLabel(" ");
    private final JLabel player2Label = new JLabel(" ");
    /**
     * Slider range is 10 to 100 with a start value of 60, which getPower turns into 0.10 to 1.00,
     * with 0.60 as the default.
     */
    private final JSlider powerSlider = new JSlider(10, 100, 60);
    private final JTextArea logArea = new JTextArea();

    private final RoundButton shootButton = new RoundButton("Tirer", Theme.ACCENT);
    private final RoundButton newGameButton = new RoundButton("Nouvelle partie", Theme.PANEL_BG_LIGHT);

    public SidebarPanel() {
        setPreferredSize(new Dimension(340, 10));
        setBackground(Theme.PANEL_BG);
        setBorder(new EmptyBorder(18, 18, 18, 18));
        setLayout(new BorderLayout(0, 12));

        // --- En-tete ---
        JLabel title = new JLabel("Billard 3D");
        title.setFont(Theme.titleFont());
        title.setForeground(Theme.TEXT_LIGHT);

        statusLabel.setFont(Theme.headingFont());
        statusLabel.setForeground(Theme.ACCENT);

        player1Label.setFont(Theme.bodyFont());
        player1Label.setForeground(Theme.TEXT_MUTED);
        player2Label.setFont(Theme.bodyFont());
        player2Label.setForeground(Theme.TEXT_MUTED);

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        title.setAlignmentX(LEFT_ALIGNMENT);
        statusLabel.setAlignmentX(LEFT_ALIGNMENT);
        player1Label.setAlignmentX(LEFT_ALIGNMENT);
        player2Label.setAlignmentX(LEFT_ALIGNMENT);
        top.add(title);
        top.add(Box.createVerticalStrut(10));
        top.add(statusLabel);
        top.add(Box.createVerticalStrut(8));
        top.add(player1Label);
        top.add(player2Label);

        // --- Puissance ---
        JLabel powerTitle = new JLabel("Puissance du tir");
        powerTitle.setFont(Theme.headingFont());
        powerTitle.setForeground(Theme.TEXT_LIGHT);
        powerTitle.setBorder(new EmptyBorder(12, 0, 4, 0));
        powerTitle.setAlignmentX(LEFT_ALIGNMENT);
        top.add(powerTitle);

        powerSlider.setOpaque(false);
        powerSlider.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the height at 40 so the vertical BoxLayout does not stretch the slider.
        powerSlider.setMaximumSize(new Dimension(2000, 40));
        top.add(powerSlider);

        // --- Journal (centre, extensible) ---
        JLabel journalTitle = new JLabel("Journal de la partie");
        journalTitle.setFont(Theme.headingFont());
        journalTitle.setForeground(Theme.TEXT_LIGHT);
        journalTitle.setBorder(new EmptyBorder(10, 0, 4, 0));
        journalTitle.setAlignmentX(LEFT_ALIGNMENT);
        // Only the journal heading sits in the top stack; the log itself goes in the centre region
        // added below.
        top.add(journalTitle);

        logArea.setEditable(false);
        logArea.setLineWrap(true);
        logArea.setWrapStyleWord(true);
        logArea.setFont(Theme.logFont());
        logArea.setBackground(Theme.PANEL_BG_LIGHT);
        logArea.setForeground(Theme.TEXT_MUTED);
        logArea.setBorder(new EmptyBorder(8, 8, 8, 8));
        // The scroll pane lets a long log scroll instead of growing the panel.
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setBorder(null);

        // --- Boutons ---
        JPanel bottom = new JPanel(new GridLayout(1, 2, 10, 0));
        bottom.setOpaque(false);
        bottom.setBorder(new EmptyBorder(4, 0, 0, 0));
        bottom.add(shootButton);
        bottom.add(newGameButton);
        shootButton.setForeground(Theme.TEXT_DARK);
        newGameButton.setForeground(Theme.TEXT_LIGHT);

        add(top, BorderLayout.NORTH);
        add(logScroll, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
    }

    /** Met a jour l'affichage des deux joueurs a partir du moteur. */
    public void refresh(BilliardEngine engine) {
        // The engine must hold at least two players; players 0 and 1 go to the first and second
        // labels.
        Player p1 = engine.getPlayers().get(0);
        Player p2 = engine.getPlayers().get(1);
        player1Label.setText(describe(engine, p1));
        player2Label.setText(describe(engine, p2));
    }

    /**
     * Builds one line per player; for example an AI named Alice on solids with 5 balls left gives
     * "Alice (ordinateur) — pleines (5 restantes)". Any group other than UNDECIDED and SOLIDS is
     * shown as striped.
     */
    private String describe(BilliardEngine engine, Player p) {
        String groupText;
        if (p.getGroup() == Group.UNDECIDED) {
            groupText = "groupe ind\u00e9termin\u00e9";
        } else {
            String name = (p.getGroup() == Group.SOLIDS) ? "pleines" : "ray\u00e9es";
            groupText = name + " (" + engine.remainingInGroup(p.getGroup()) + " restantes)";
        }
        return p.getName() + (p.isAi() ? " (ordinateur)" : "") + " \u2014 " + groupText;
    }

    public void setStatus(String text) {
        // The html wrapper lets long status text wrap inside the label, and the text is read as
        // HTML, so markup characters in it take effect.
        statusLabel.setText("<html>" + text + "</html>");
    }

    public void clearLog() {
        logArea.setText("");
    }

    public void appendLog(String line) {
        logArea.append(line + "\n");
        // Moving the caret to the end of the document keeps the newest line scrolled into view.
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }

    public double getPower() {
        // Maps the slider value to a fraction, for example 60 becomes 0.6.
        return powerSlider.getValue() / 100.0;
    }

    public JSlider getPowerSlider() {
        return powerSlider;
    }

    public RoundButton getShootButton() {
        return shootButton;
    }

    public RoundButton getNewGameButton() {
        return newGameButton;
    }
}
