/*
 * Gathers the table's fixed size and motion constants in a class that cannot be instantiated, with
 * x running across the 500-unit width and y along the 1000-unit length. It also builds the pocket
 * centers and tests whether a ball center keeps the whole ball inside the rails.
 */
package dalviria.model;

import java.util.ArrayList;
import java.util.List;

/** Constantes de la table de billard (coordonnées 2D). */
public final class Table {
    public static final double WIDTH = 500;
    public static final double LENGTH = 1000;
    public static final double BALL_RADIUS = 14.5;
    public static final double POCKET_RADIUS = 30;
    public static final double FRICTION_DECEL = 250;
    public static final double MAX_SHOT_SPEED = 800;
    public static final double CUSHION_RESTITUTION = 0.92;

    /**
     * Both spots are centered across the width and measured in from the y=LENGTH end: the head
     * spot is 200 units in (y=800) and the foot spot is 720 units in (y=280).
     */
    public static final double HEAD_SPOT_X = WIDTH / 2;
    public static final double HEAD_SPOT_Y = LENGTH - 200;
    public static final double FOOT_SPOT_X = WIDTH / 2;
    public static final double FOOT_SPOT_Y = LENGTH - 720;

    private Table() {
    }

    /**
     * Builds a new list on each call with six {x, y} pairs: four corners plus two side pockets at
     * mid-length (y=500) on the x=0 and x=WIDTH rails.
     */
    public static List<double[]> pockets() {
        List<double[]> pockets = new ArrayList<>();
        pockets.add(new double[] { 0, 0 });
        pockets.add(new double[] { WIDTH, 0 });
        pockets.add(new double[] { 0, LENGTH });
        pockets.add(new double[] { WIDTH, LENGTH });
        pockets.add(new double[] { 0, LENGTH / 2 });
        pockets.add(new double[] { WIDTH, LENGTH / 2 });
        return pockets;
    }

    /**
     * Bounds are inclusive and inset by one ball radius, so x must lie in [14.5, 485.5] and y in
     * [14.5, 985.5].
     */
    public static boolean isWithinPlayableBounds(double x, double y) {
        return x >= BALL_RADIUS && x <= WIDTH - BALL_RADIUS && y >= BALL_RADIUS && y <= LENGTH - BALL_RADIUS;
    }
}
