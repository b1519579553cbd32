/*
 * Shows a modal dialog where the two billiard players are set up, each with a name and a
 * computer-player checkbox, while their colours come from the fixed COLORS order. The constructor
 * builds one row per player through buildPlayerRow, which stores that row's text field and
 * checkbox in nameFields and aiChecks under the player's index. Clicking the start button reads
 * those arrays into result, sets confirmed, then hides and disposes the dialog. Because the dialog
 * is modal, the caller's setVisible(true) returns at that point, and the caller should check
 * isConfirmed before using getPlayerSetups.
 */
package dalviria.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import dalviria.model.PlayerColor;

/**
 * Dialogue modal de reglage d'une nouvelle partie : noms et cases
 * "ordinateur" des deux joueurs, couleurs fixes.
 */
public class SetupDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /** Parametres d'un joueur saisis dans le dialogue. */
    public static final class PlayerSetup {
        /**
         * Name after trimming; a blank entry has already been replaced by the default "Joueur n".
         */
        public final String name;
        public final PlayerColor color;
        /**
         * True when the "Ordinateur" box was ticked for this row.
         */
        public final boolean ai;

        public PlayerSetup(String name, PlayerColor color, boolean ai) {
            this.name = name;
            this.color = color;
            this.ai = ai;
        }
    }

    /** Billard a 2 : les deux joueurs, couleurs fixes. */
    private static final PlayerColor[] COLORS = {
            PlayerColor.ROUGE, PlayerColor.BLEU
    };

    /**
     * Only the start button sets this to true, so closing the window any other way leaves it
     * false.
     */
    private boolean confirmed = false;
    /**
     * Starts as an empty list, so getPlayerSetups returns an empty list until the start button has
     * been clicked.
     */
    private List<PlayerSetup> result = new ArrayList<>();

    /**
     * Filled by buildPlayerRow at the same index as COLORS, then read by the start button's
     * listener.
     */
    private final JTextField[] nameFields = new JTextField[2];
    private final JCheckBox[] aiChecks = new JCheckBox[2];

    public SetupDialog(Frame owner) {
        // The final true makes the dialog modal, so showing it blocks the caller until it is
        // hidden.
        super(owner, "Nouvelle partie — Billard 3D", true);
        getContentPane().setBackground(Theme.PANEL_BG);
        setLayout(new BorderLayout(0, 12));
        ((JPanel) getContentPane()).setBorder(new EmptyBorder(20, 26, 20, 26));

        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        JLabel playersTitle = sectionLabel("Joueurs (cochez « Ordinateur » pour une IA) — le billard se joue à 2");
        content.add(playersTitle);

        JPanel playersPanel = new JPanel();
        playersPanel.setOpaque(false);
        playersPanel.setLayout(new BoxLayout(playersPanel, BoxLayout.Y_AXIS));
        for (int i = 0; i < 2; i++) {
            playersPanel.add(buildPlayerRow(i));
        }
        content.add(playersPanel);

        JLabel note = new JLabel("<html><div style='width:380px'><i>D\u00e9placez la souris sur la table pour viser, r\u00e9glez la puissance, puis cliquez sur \u00ab Tirer \u00bb. Bille blanche empoch\u00e9e ou aucune bille touch\u00e9e : faute (la blanche est replac\u00e9e). Voir le README pour les r\u00e8gles simplifi\u00e9es.</i></div></html>");
        note.setFont(Theme.smallFont());
        note.setForeground(Theme.TEXT_MUTED);
        note.setBorder(new EmptyBorder(10, 0, 0, 0));
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(note);

        RoundButton startButton = new RoundButton("Commencer la partie", Theme.ACCENT);
        startButton.setForeground(Theme.TEXT_DARK);
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A fresh list is built on each click, so setups are never appended to an earlier
                // list.
                result = new ArrayList<>();
                for (int i = 0; i < 2; i++) {
                    String name = nameFields[i].getText().trim();
                    // A blank or all-space name falls back to a numbered default, for example row
                    // index 1 becomes "Joueur 2".
                    if (name.isEmpty()) {
                        name = "Joueur " + (i + 1);
                    }
                    // Row order becomes list order, which is the turn order, and each row gets the
                    // colour at its own index.
                    result.add(new PlayerSetup(name, COLORS[i], aiChecks[i].isSelected()));
                }
                confirmed = true;
                // Hiding the dialog releases the caller blocked in the modal setVisible(true).
                setVisible(false);
                dispose();
            }
        });

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
        bottom.setOpaque(false);
        bottom.add(startButton);

        add(content, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        setResizable(false);
        // Width of at least 440; the tiny height lets pack() choose the real height.
        setMinimumSize(new Dimension(440, 10));
        pack();
        setLocationRelativeTo(owner);
    }

    private JPanel buildPlayerRow(int i) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.setBorder(new EmptyBorder(4, 0, 4, 0));
        // Caps the row height at 34 so the vertical BoxLayout does not stretch the rows to fill
        // spare space.
        row.setMaximumSize(new Dimension(2000, 34));

        JLabel swatch = new JLabel("\u25cf");
        swatch.setForeground(Theme.forPlayerColor(COLORS[i]));
        swatch.setFont(Theme.titleFont());

        JTextField field = new JTextField("Joueur " + (i + 1));
        field.setFont(Theme.bodyFont());
        nameFields[i] = field;

        JCheckBox ai = new JCheckBox("Ordinateur");
        ai.setOpaque(false);
        ai.setForeground(Theme.TEXT_MUTED);
        ai.setFont(Theme.bodyFont());
        // By default the first player is human and the second is the computer.
        ai.setSelected(i >= 1);
        aiChecks[i] = ai;

        row.add(swatch, BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        row.add(ai, BorderLayout.EAST);
        return row;
    }

    private JLabel sectionLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.headingFont());
        l.setForeground(Theme.TEXT_LIGHT);
        l.setBorder(new EmptyBorder(6, 0, 4, 0));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /** Joueurs configures, dans l'ordre du tour. Valable uniquement si {@link #isConfirmed()}. */
    public List<PlayerSetup> getPlayerSetups() {
        // Returns the same list object that the listener built, not a copy.
        return result;
    }
}
