package dalviria.engine;

import java.util.ArrayList;
import java.util.List;

import dalviria.model.Ball;
import dalviria.model.Table;

/**
 * Moteur physique du 8-ball 2D. Toutes les étapes (intégration, frottements,
 * rebonds, détection d’empochage) sont déterministes et rejouables — chaque
 * coup est simulé jusqu’à l’arrêt des billes, puis un {@link ShotResult}
 * contient la suite d’images {@link Frame} que le renderer peut jouer.
 *
 * <p>Notes de conception :
 * <ul>
 *   <li>Intégration semi-implicite (Euler avancé) avec {@link #DT} fixe.</li>
 *   <li>Frottement modélisé comme une décélération constante. Simple, stable.</li>
 *   <li>Collisions bille-bille élastiques (masses égales, calcul de composante
 *       normale uniquement).</li>
 *   <li>Rebonds sur bandes : inversion de vitesse normale × coefficient,
 *       pénétration latérale nulle.</li>
 *   <li>Les billes pénétrant une poche sont retirées et leur ID append à
 *       {@link ShotResult#pocketedOrder}.</li>
 * </ul>
 */
public final class PhysicsEngine {

    /** Pas de temps — 240 Hz. Plus petit ⇒ plus de stabilité, plus cher. */
    private static final double DT = 1.0 / 240.0;

    /** Vitesse au-dessous de laquelle la bille est stoppée (px/s). */
    private static final double STOP_EPSILON = 0.5;

    /** Nombre maximum de pas de simulation par coup (filet de sécurité). */
    private static final int MAX_STEPS = 6000;

    /** Capture une image tous les N pas pour économiser la mémoire. */
    private static final int FRAME_EVERY_N_STEPS = 4;

    private PhysicsEngine() {}

    /**
     * Snapshot de taille fixe : une entrée par ID de bille possible (16 slots),
     * plus le champ {@code visible} reflétant l’état empoché.
     */
    public static final class Frame {
        /**
         * Slots whose ball is null keep coordinates 0 and visible = false.
         */
        public final double[] x = new double[16];
        public final double[] y = new double[16];
        public final boolean[] visible = new boolean[16];
    }

    /** Bilan d’un coup simulé. */
    public static final class ShotResult {
        /** Les images, du début du coup à la table figée. */
        public final List<Frame> frames = new ArrayList<>();
        /**
         * ID de la première bille que la blanche a touchée ; {@code null} si
         * elle n’a touché aucune bille.
         */
        public Integer cueFirstContactBallId;
        /** IDs empochés, dans l’ordre chronologique. */
        public final List<Integer> pocketedOrder = new ArrayList<>();
        /** Convenance — vrai si {@code 0} (la cue) est dans {@link #pocketedOrder}. */
        public boolean cueBallPocketed;
    }

    /**
     * Simule un coup jusqu’à l’arrêt de toutes les billes non empochées.
     * Le tableau est muté ; les paliers de trajectoire sont renvoyés via
     * {@link ShotResult#frames}. Le coup suivant doit repartir de l’état
     * renvoyé par ce tableau (pas de réinitialisation implicite).
     */
    public static ShotResult simulate(Ball[] balls) {
        ShotResult result = new ShotResult();
        int steps = 0;
        // Pockets are checked right after moving and before cushions, so a ball reaching within 30
        // px of a pocket is taken before the rail clamp pushes it back.
        while (steps < MAX_STEPS && anyMoving(balls)) {
            applyFrictionAndIntegrate(balls);
            resolvePockets(balls, result);
            resolveCushions(balls);
            resolveBallCollisions(balls, result);
            // The first frame is taken after the first integration step, not before any motion.
            if (steps % FRAME_EVERY_N_STEPS == 0) {
                result.frames.add(snapshot(balls));
            }
            steps++;
        }
        // Plaque finale : annule définitivement la vitesse résiduelle.
        for (Ball b : balls) if (b != null && !b.pocketed) b.stop();
        // Always added, so frames holds at least one entry even when nothing moved. One frame per
        // 4 steps gives 60 frames per simulated second.
        result.frames.add(snapshot(balls));
        return result;
    }

    private static boolean anyMoving(Ball[] balls) {
        for (Ball b : balls) if (b != null && b.isMoving()) return true;
        return false;
    }

    // ------------------------------------------------------------------
    //  Intégration + friction
    // ------------------------------------------------------------------

    private static void applyFrictionAndIntegrate(Ball[] balls) {
        // Perte de vitesse par pas de temps.
        double decel = Table.FRICTION_DECEL * DT;
        for (Ball b : balls) {
            if (b == null || b.pocketed) continue;
            double s = b.speed();
            if (s > 0) {
                // Décélération constante, avec un floor à l’arrêt.
                double newSpeed = Math.max(0, s - decel);
                double factor = newSpeed / s;
                // Scaling both components by the same factor keeps the direction and changes only
                // the speed.
                b.vx *= factor;
                b.vy *= factor;
                if (newSpeed < STOP_EPSILON) b.stop();
            }
            // Uses the velocity just updated, which makes this the semi-implicit Euler step.
            b.x += b.vx * DT;
            b.y += b.vy * DT;
        }
    }

    private static void resolvePockets(Ball[] balls, ShotResult result) {
        for (Ball b : balls) {
            if (b == null || b.pocketed) continue;
            for (double[] pk : Table.pockets()) {
                double dx = b.x - pk[0];
                double dy = b.y - pk[1];
                double dist = Math.sqrt(dx * dx + dy * dy);
                // A ball within 30 px of a pocket centre is removed. The break ensures it is
                // recorded once. Balls pocketed in the same step are listed in array order.
                if (dist < Table.POCKET_RADIUS) {
                    b.pocketed = true;
                    b.stop();
                    result.pocketedOrder.add(b.id);
                    if (b.id == 0) result.cueBallPocketed = true;
                    break;
                }
            }
        }
    }

    private static void resolveCushions(Ball[] balls) {
        for (Ball b : balls) {
            if (b == null || b.pocketed) continue;
            double r = b.radius;
            // Parois gauche / droite
            if (b.x - r < 0) { b.x = r; b.vx = -b.vx * Table.CUSHION_RESTITUTION; }
            else if (b.x + r > Table.WIDTH) { b.x = Table.WIDTH - r;
                b.vx = -b.vx * Table.CUSHION_RESTITUTION; }
            // Parois haut / bas
            if (b.y - r < 0) { b.y = r; b.vy = -b.vy * Table.CUSHION_RESTITUTION; }
            else if (b.y + r > Table.LENGTH) { b.y = Table.LENGTH - r;
                b.vy = -b.vy * Table.CUSHION_RESTITUTION; }
        }
    }

    /**
     * Collisions bille-bille élastiques, tous contre tous. Résout la
     * pénétration de façon répartie et l’impulsion le long de la normale.
     * Si la bille blanche est une des parties, renseigne
     * {@link ShotResult#cueFirstContactBallId} lors du premier contact.
     */
    private static void resolveBallCollisions(Ball[] balls, ShotResult result) {
        for (int i = 0; i < balls.length; i++) {
            Ball a = balls[i];
            if (a == null || a.pocketed) continue;
            for (int j = i + 1; j < balls.length; j++) {
                Ball b = balls[j];
                if (b == null || b.pocketed) continue;
                double dx = b.x - a.x;
                double dy = b.y - a.y;
                double dist = Math.sqrt(dx * dx + dy * dy);
                double minDist = a.radius + b.radius;
                // Coincident centres give no normal, so such a pair is left overlapping.
                if (dist <= 0 || dist >= minDist) continue;
                double nx = dx / dist, ny = dy / dist;
                // Pénétration — répartie en parts égales (masses égales).
                double overlap = minDist - dist;
                // Each ball moves half the overlap, which is valid only because the masses are
                // equal.
                a.x -= nx * overlap / 2;
                a.y -= ny * overlap / 2;
                b.x += nx * overlap / 2;
                b.y += ny * overlap / 2;
                // Impulsion : résout uniquement la composante de vitesse relative
                // le long de la normale (élastique, masses égales).
                double rvx = b.vx - a.vx, rvy = b.vy - a.vy;
                double vDotN = rvx * nx + rvy * ny;
                // A negative vDotN means the balls are approaching. Shifting by vDotN swaps their
                // normal components and leaves tangential ones unchanged. For example, a cue at
                // 100 px/s head-on into a still ball ends at 0, and the other ball at 100.
                if (vDotN < 0) { // sinon déjà en train de se séparer
                    a.vx += nx * vDotN;
                    a.vy += ny * vDotN;
                    b.vx -= nx * vDotN;
                    b.vy -= ny * vDotN;
                }
                // Premier contact avec la blanche ?
                if (result.cueFirstContactBallId == null) {
                    if (a.id == 0) result.cueFirstContactBallId = b.id;
                    else if (b.id == 0) result.cueFirstContactBallId = a.id;
                }
            }
        }
    }

    private static Frame snapshot(Ball[] balls) {
        Frame f = new Frame();
        for (int i = 0; i < balls.length; i++) {
            Ball b = balls[i];
            if (b == null) continue;
            f.x[i] = b.x;
            f.y[i] = b.y;
            f.visible[i] = !b.pocketed;
        }
        return f;
    }
}
