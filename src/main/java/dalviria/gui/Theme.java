package dalviria.gui;

import java.awt.Color;
import java.awt.Font;

import dalviria.model.PlayerColor;

/**
 * Palette de couleurs et polices de l'interface : theme sombre avec
 * une ambiance « table de billard » (vert feutre, bois, or).
 */
public final class Theme {

    /**
     * Holds only constants and factories; it is never instantiated.
     */
    private Theme() {
    }

    /** Fond de l'application, a l'exterieur de la table. */
    public static final Color BG_TOP = new Color(16, 20, 18);

    /** Fond du panneau lateral. */
    public static final Color PANEL_BG = new Color(20, 26, 23);

    /** Fond secondaire (zones internes du panneau). */
    public static final Color PANEL_BG_LIGHT = new Color(30, 38, 34);

    /** Bois des bandes de la table. */
    public static final Color RAIL_WOOD = new Color(74, 46, 26);
    /** Variante plus claire du bois. */
    public static final Color RAIL_WOOD_LIGHT = new Color(106, 66, 38);
    /** Vert feutre du tapis de jeu. */
    public static final Color FELT = new Color(14, 92, 58);
    /** Variante plus claire du feutre. */
    public static final Color FELT_LIGHT = new Color(21, 116, 72);
    /** Trou de billard. */
    public static final Color POCKET = new Color(5, 5, 5);

    /** Texte principal. */
    public static final Color TEXT_LIGHT = new Color(236, 244, 236);
    /** Texte secondaire / libelles discrets. */
    public static final Color TEXT_MUTED = new Color(166, 188, 174);
    /** Texte sombre, sur fond clair. */
    public static final Color TEXT_DARK = new Color(26, 26, 26);

    /** Accent principal (boutons d'action). */
    public static final Color ACCENT = new Color(224, 176, 32);
    /** Accent « danger ». */
    public static final Color DANGER = new Color(216, 52, 42);
    /** Accent « succes ». */
    public static final Color SUCCESS = new Color(46, 158, 76);

    /** Couleur d'interface associee a une couleur de joueur. */
    public static Color forPlayerColor(PlayerColor color) {
        // new Color(int) takes the low 24 bits as RGB and ignores the top byte, so the result is
        // always opaque.
        return new Color(color.getRgb());
    }

    /**
     * Each font method returns a new Font. The logical SANS_SERIF and MONOSPACED families are
     * mapped by the JVM to installed fonts, so appearance varies by platform.
     */
    public static Font titleFont() {
        return new Font(Font.SANS_SERIF, Font.BOLD, 26);
    }

    public static Font headingFont() {
        return new Font(Font.SANS_SERIF, Font.BOLD, 15);
    }

    public static Font bodyFont() {
        return new Font(Font.SANS_SERIF, Font.PLAIN, 13);
    }

    public static Font bodyBoldFont() {
        return new Font(Font.SANS_SERIF, Font.BOLD, 13);
    }

    public static Font smallFont() {
        return new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    }

    /**
     * A fixed-width font keeps log columns aligned from line to line.
     */
    public static Font logFont() {
        return new Font(Font.MONOSPACED, Font.PLAIN, 12);
    }
}
