/*
 * Holds one ball's fixed number, type, color and radius together with its changing position,
 * velocity and pocketed flag. Speed is derived from the velocity, and motion status is derived
 * from speed unless the ball is pocketed. Static helpers map a ball number to a display color and
 * to the solid or stripe range.
 */
package dalviria.model;

/** Une bille de billard avec position 2D et vitesse. */
public final class Ball {
    public final int id;
    public final BallType type;
    public final int colorRgb;
    public final double radius;
    public double x;
    public double y;
    public double vx;
    public double vy;
    public boolean pocketed;

    public Ball(int id, BallType type, int colorRgb, double radius, double x, double y) {
        this.id = id;
        this.type = type;
        this.colorRgb = colorRgb;
        this.radius = radius;
        this.x = x;
        this.y = y;
    }

    public double speed() {
        return Math.sqrt(vx * vx + vy * vy);
    }

    public boolean isMoving() {
        // Any speed of 0.01 or less counts as at rest, and a pocketed ball never counts as moving,
        // even with velocity left set.
        return !pocketed && speed() > 0.01;
    }

    public void stop() {
        vx = 0;
        vy = 0;
    }

    /**
     * Numbers n and n+8 share a color for n from 1 to 7 (3 and 11 are both red), 8 is black, and
     * every other id, 0 included, gets off-white.
     */
    public static int colorForId(int id) {
        switch (id) {
            case 1, 9: return 0xE0C020;  // jaune
            case 2, 10: return 0x1E5FD9; // bleu
            case 3, 11: return 0xD8342A; // rouge
            case 4, 12: return 0x6A2E9E; // violet
            case 5, 13: return 0xE07A20; // orange
            case 6, 14: return 0x2E7E4C; // vert
            case 7, 15: return 0x7A2E20; // marron
            case 8: return 0x181818;     // noir
            default: return 0xF4EEE2;    // blanc cassé
        }
    }

    /**
     * Ids 0 and 8 fall in neither this range nor isSolid's range of 1 to 7.
     */
    public static boolean isStripe(int id) {
        return id >= 9 && id <= 15;
    }

    public static boolean isSolid(int id) {
        return id >= 1 && id <= 7;
    }
}
