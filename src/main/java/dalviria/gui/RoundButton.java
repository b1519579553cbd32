package dalviria.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

/**
 * Bouton plat aux coins arrondis, peint dans la couleur de fond donnee ;
 * le libelle prend la couleur de premier plan choisie par l'appelant.
 * Desactive, le bouton est peint attenue.
 */
public class RoundButton extends JButton {

    private static final long serialVersionUID = 1L;
    private static final int ARC = 18;

    private final Color fill;

    public RoundButton(String text, Color background) {
        super(text);
        this.fill = background;
        setFont(Theme.bodyBoldFont());
        // Not filled, hence not opaque: paintComponent draws the rounded shape and the label.
        setContentAreaFilled(false);
        setBorder(new EmptyBorder(10, 18, 10, 18));
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Disabled (shot playing, computer's turn): everything is drawn at 40 % opacity.
        if (!isEnabled()) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
        }
        g2.setColor(getModel().isPressed() ? fill.darker() : fill);
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);

        g2.setFont(getFont());
        g2.setColor(getForeground());
        FontMetrics fm = g2.getFontMetrics();
        int x = (getWidth() - fm.stringWidth(getText())) / 2;
        int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
        g2.drawString(getText(), x, y);
        g2.dispose();
    }
}
