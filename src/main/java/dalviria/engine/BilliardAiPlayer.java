package dalviria.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import dalviria.model.Ball;
import dalviria.model.Group;
import dalviria.model.Player;
import dalviria.model.Table;

/**
 * Simple IA de remplacement de joueur. Pour chaque cible éligible, on évalue
 * une ligne directe « bille-fantôme » vers la poche, on choisit la meilleure,
 * puis on vise le point d’impact (bille cible amenée par la bille blanche sur
 * la ligne cible→poche). Modèle volontairement basique :
 * <ul>
 *   <li>contrôle de ligne rudimentaire (billes proches du segment de visée) ;</li>
 *   <li>si aucune ligne n’est trouvée, on vise la cible la plus proche, ou
 *       une direction au hasard ;</li>
 *   <li>force choisie heuristiquement, avec un léger jitter pour ne pas être
 *       dégénéré.</li>
 * </ul>
 * Stateless ; toute la logique passe dans {@link #chooseShot(BilliardEngine, Random)}.
 */
public final class BilliardAiPlayer {

    /**
     * Aim returned by chooseShot. The angle is absolute, in radians. The power is already capped
     * at 0.95 here, and takeShot clamps it again to 0..1.
     */
    public static final class Shot {
        public final double angleRadians;
        public final double power; // 0..1

        public Shot(double angleRadians, double power) {
            this.angleRadians = angleRadians;
            this.power = power;
        }
    }

    private BilliardAiPlayer() {}

    /**
     * Reads the engine but never changes it. All randomness comes from rng, so a seeded Random
     * repeats the same shot on the same table.
     */
    public static Shot chooseShot(BilliardEngine engine, Random rng) {
        Ball[] all = engine.getBallsById();
        Ball cueBall = all[0];
        Player me = engine.getCurrentPlayer();

        // ---- 1) Listage des cibles éligibles ----
        List<Integer> targetIds = candidateTargets(engine, me);

        double bestScore = Double.NEGATIVE_INFINITY;
        double bestAngle = 0;
        double bestPathLen = 0;
        boolean hasBest = false;

        for (int targetId : targetIds) {
            Ball target = all[targetId];
            if (target == null || target.pocketed) continue;

            for (double[] pocket : Table.pockets()) {
                double dx = pocket[0] - target.x;
                double dy = pocket[1] - target.y;
                double d2p = Math.sqrt(dx * dx + dy * dy);
                // Skip a target sitting on the pocket point, where the direction to the pocket is
                // undefined.
                if (d2p < 1e-6) continue;

                // Direction target→poche, vecteur unitaire
                double ux = dx / d2p, uy = dy / d2p;
                // Position fantôme où la blanche doit frapper la cible
                double ghostX = target.x - ux * 29.0;
                // 29.0 is two radii of 14.5. The ghost is where the cue centre must be at contact
                // for the target to leave along the target→pocket line.
                double ghostY = target.y - uy * 29.0;
                // Ligne cue → ghost
                double cx = ghostX - cueBall.x, cy = ghostY - cueBall.y;
                double dCue = Math.sqrt(cx * cx + cy * cy);
                if (dCue < 1e-6) continue;

                // Lignes libres ? (cue→ghost et target→pocket)
                boolean lineCueOk = pathClear(cueBall.x, cueBall.y, ghostX, ghostY, all, cueBall.id, target.id);
                // Cue and target are both ignored, so neither counts as blocking its own line.
                boolean lineTargetOk = pathClear(target.x, target.y, pocket[0], pocket[1], all, cueBall.id, target.id);

                // Score : préfère les coups « droits » (angle faible entre cue→ghost et ghost→pocket)
                double cutAngle = angleBetween(cx, cy, ux, uy);   // 0 = droit
                // angleBetween returns radians in [0, π]. For example, a 45° cut scores
                // 1 − 0.25 = 0.75.
                double score = 1.0 - cutAngle / Math.PI;          // 1 droit, 0 à 180°
                // A blocked line is only penalised, never rejected, so any evaluated target/pocket
                // pair can become the best.
                if (!lineCueOk) score -= 0.6;                    // pénalise mais ne rejette pas
                if (!lineTargetOk) score -= 0.6;
                // A cue→ghost distance of 400 px costs 0.1.
                score -= dCue / 4000.0;                           // léger avantage à proche

                if (score > bestScore) {
                    bestScore = score;
                    bestAngle = Math.atan2(cy, cx);
                    bestPathLen = dCue + d2p;
                    hasBest = true;
                }
            }
        }

        // Reached only when there are no candidates, or when every pair was skipped for a
        // near-zero distance.
        if (!hasBest) {
            // Fallback : tirer dans la bille la plus proche.
            int closestId = -1; double closestD = Double.MAX_VALUE;
            for (int id : targetIds) {
                Ball b = all[id]; if (b == null || b.pocketed) continue;
                double dx = b.x - cueBall.x, dy = b.y - cueBall.y;
                double d = Math.sqrt(dx * dx + dy * dy);
                if (d < closestD) { closestD = d; closestId = id; }
            }
            if (closestId >= 0) {
                Ball b = all[closestId];
                bestAngle = Math.atan2(b.y - cueBall.y, b.x - cueBall.x);
                bestPathLen = closestD;
            } else {
                // No candidate ball at all. With a 500 px path the base force is 0.45 + 0.3125 ≈
                // 0.76.
                bestAngle = rng.nextDouble() * 2 * Math.PI;
                bestPathLen = 500;
            }
        }

        // Jitter léger pour ne pas paraître dégénéré.
        double jitter = (rng.nextDouble() - 0.5) * Math.toRadians(6);
        // The jitter spans ±3°.
        double angle = bestAngle + jitter;

        // Force heuristique : 0.45 → 0.95 selon la distance totale.
        double force = Math.min(0.95, Math.max(0.4, 0.45 + bestPathLen / 1600.0));
        // For example, a 400 px path gives 0.45 + 0.25 = 0.70 before noise. The 0.4 floor never
        // binds because path length is non-negative. The noise adds up to ±0.05, capped again at
        // 0.95.
        force = Math.min(0.95, force + (rng.nextDouble() - 0.5) * 0.1);

        return new Shot(angle, force);
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    private static List<Integer> candidateTargets(BilliardEngine e, Player me) {
        // Before groups are assigned, every ball except the cue and the 8 is a target. Once the
        // shooter's group is empty, only the 8 is. Otherwise the targets are the shooter's own
        // group. The list may be empty.
        List<Integer> out = new ArrayList<>();
        Ball[] all = e.getBallsById();
        // Avant assignation : toutes les bonnes billes en jeu.
        if (!e.isGroupsAssigned()) {
            for (Ball b : all) {
                if (b != null && !b.pocketed && b.id != 0 && b.id != 8) out.add(b.id);
            }
            return out;
        }
        Group my = me.getGroup();
        if (e.remainingInGroup(my) == 0) {
            // On peut viser la 8.
            if (all[8] != null && !all[8].pocketed) out.add(8);
            return out;
        }
        for (Ball b : all) {
            if (b == null || b.pocketed || b.id == 0 || b.id == 8) continue;
            // True for SOLIDS with a solid id, or for STRIPES with a non-solid id.
            boolean isMine = (my == Group.SOLIDS) == Ball.isSolid(b.id);
            if (isMine) out.add(b.id);
        }
        return out;
    }

    /**
     * Ligne de visée libre : aucune bille obstructive (hors les 2 ids ignorées)
     * à moins d’une certaine distance du segment (a→b).
     */
    private static boolean pathClear(double ax, double ay, double bx, double by,
                                     Ball[] all, int ignoreA, int ignoreB) {
        double vx = bx - ax, vy = by - ay;
        double segLen2 = vx * vx + vy * vy;
        // A zero-length segment counts as clear.
        if (segLen2 < 1e-6) return true;
        for (Ball b : all) {
            if (b == null || b.pocketed) continue;
            if (b.id == ignoreA || b.id == ignoreB) continue;
            double px = b.x - ax, py = b.y - ay;
            double t = (px * vx + py * vy) / segLen2;
            // Clamping t measures distance to the segment rather than the infinite line, so balls
            // beyond either end are judged by their distance to that endpoint.
            t = Math.max(0, Math.min(1, t));
            double cx = ax + t * vx, cy = ay + t * vy;
            double ddx = b.x - cx, ddy = b.y - cy;
            double d = Math.sqrt(ddx * ddx + ddy * ddy);
            // 14.5 × 2.1 = 30.45 px, a little more than two radii, so a near-graze counts as
            // blocked.
            if (d < Table.BALL_RADIUS * 2.1) return false;
        }
        return true;
    }

    private static double angleBetween(double ux, double uy, double vx, double vy) {
        double mu = Math.sqrt(ux * ux + uy * uy);
        double mv = Math.sqrt(vx * vx + vy * vy);
        // A zero vector yields 0, which scores as a straight shot.
        if (mu < 1e-9 || mv < 1e-9) return 0;
        double cos = (ux * vx + uy * vy) / (mu * mv);
        // Clamping keeps acos defined when rounding pushes the cosine just outside [-1, 1].
        cos = Math.max(-1.0, Math.min(1.0, cos));
        return Math.acos(cos);
    }
}
