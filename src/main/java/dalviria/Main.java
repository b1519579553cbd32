package dalviria;

import javax.swing.SwingUtilities;

import dalviria.gui.MainFrame;

/** Point d'entree : ouvre la fenetre principale sur le thread Swing. */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new MainFrame().setVisible(true);
            }
        });
    }
}
