package dalviria.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import dalviria.model.Ball;
import dalviria.model.BallType;
import dalviria.model.Group;
import dalviria.model.Player;
import dalviria.model.Table;

/**
 * Machine à états d’une partie de 8-ball. Orchestre les allers-retours entre
 * la simulation physique, l’attribution des groupes et l’alternance des
 * joueurs.
 *
 * <p>Règles implémentées (version simplifiée mais cohérente) :
 * <ul>
 *   <li>Casse sur triangle standard, boule 8 au centre de la 3ᵉ rangée.</li>
 *   <li>Tant qu’aucun groupe n’est attribué : si un seul groupe est empoché
 *       sur un coup sans faute, on l’attribue au tireur.</li>
 *   <li>Coup légal si : on touche d’abord une de nos billes (ou une bille
 *       quelconque hors la 8 si aucun groupe attribué), et on n’empoche pas
 *       la 8 trop tôt.</li>
 *   <li>Bille blanche empochée ⇒ faute, tour passe, bille blanche
 *       replacée au point de casse.</li>
 *   <li>Empochage légal ⇒ on rejoue tant qu’on empoche et que le coup
 *       reste légal ; sinon, on passe la main.</li>
 *   <li>8 empochée ⇒ victoire pour le tireur si tout son groupe a quitté la
 *       table ; défaite sinon.</li>
 * </ul>
 */
public class BilliardEngine {

    public enum Phase {
        /** Un humain ou l’IA doit déclencher un coup via {@link #takeShot}. */
        AIMING,
        /** Partie terminée — {@link #getWinner()} est renseigné. */
        GAME_OVER
    }

    /**
     * The index equals the ball id: 0 is the cue, 8 the black, 1–7 and 9–15 the group balls.
     * rackBalls fills all 16 slots.
     */
    private final Ball[] ballsById = new Ball[16]; // index = id
    private final List<Player> players;
    private final Random random;
    private int currentPlayerIndex;
    private boolean groupsAssigned;
    private Phase phase = Phase.AIMING;
    private Player winner;
    private final List<String> pendingLog = new ArrayList<>();

    /**
     * Exactly two players are required. The list is copied, and currentPlayerIndex starts at 0, so
     * the first listed player breaks.
     */
    public BilliardEngine(List<Player> players, long seed) {
        if (players.size() != 2) throw new IllegalArgumentException(
                "Le billard se joue à exactement 2 joueurs.");
        this.players = new ArrayList<>(players);
        this.random = new Random(seed);
        rackBalls();
        log(getCurrentPlayer().getName() + " commence la partie (casse).");
    }

    private void rackBalls() {
        // Bille blanche au point de casse.
        ballsById[0] = new Ball(0, BallType.CUE, Ball.colorForId(0),
                Table.BALL_RADIUS, Table.HEAD_SPOT_X, Table.HEAD_SPOT_Y);

        // Formation triangulaire : 5 rangées. La 8 est fixe au centre de la
        // 3ᵉ rangée ; les 14 autres billes sont réparties aléatoirement.

        // Grille relative (rangée ri, index ci).
        List<int[]> slots = new ArrayList<>();
        // Rows 0–4 hold row+1 slots each, 15 in total. Removing the 8's slot leaves exactly 14 for
        // the shuffled ids.
        for (int ri = 0; ri < 5; ri++) {
            for (int ci = 0; ci <= ri; ci++) {
                slots.add(new int[]{ri, ci});
            }
        }
        // Retire le slot du 8 (rangée 2, ci 1) pour placer à part.
        int eightSlotIdx = -1;
        for (int k = 0; k < slots.size(); k++) {
            if (slots.get(k)[0] == 2 && slots.get(k)[1] == 1) { eightSlotIdx = k; break; }
        }
        // Slot (2,1) is always generated, so the index is never -1 here.
        int[] eightSlot = slots.remove(eightSlotIdx);

        // Tirage aléatoire des 14 autres ids.
        List<Integer> ids = new ArrayList<>();
        for (int i = 1; i <= 7; i++) ids.add(i);
        for (int i = 9; i <= 15; i++) ids.add(i);
        // The shuffle uses the seeded generator, so the same seed gives the same rack.
        Collections.shuffle(ids, random);

        // Place la 8.
        // Les slots sont définis en position relative (rangée ri, index ci) ;
        // on multiplie par l’espacement du triangle.
        double rowSpacing = 25.23;
        placeRackBall(8, eightSlot[0], eightSlot[1], rowSpacing);
        for (int k = 0; k < slots.size(); k++) {
            int[] s = slots.get(k);
            placeRackBall(ids.get(k), s[0], s[1], rowSpacing);
        }
    }

    /** Place une bille à (row, idxInRow) dans la formation triangulaire. */
    private void placeRackBall(int id, int row, int idx, double rowSpacing) {
        // The apex sits at y = 280 and rows advance toward larger y. Balls in a row are 29 px
        // apart (two radii) and centred on x = 250. For example, row 2, index 1 lands at x = 250,
        // y = 280 + 2·25.23 = 330.46.
        double y = Table.FOOT_SPOT_Y + row * rowSpacing;
        double x = Table.FOOT_SPOT_X + (idx - row / 2.0) * 29.0;
        BallType type = (id == 8) ? BallType.EIGHT
                : (Ball.isSolid(id) ? BallType.SOLID : BallType.STRIPE);
        ballsById[id] = new Ball(id, type, Ball.colorForId(id), Table.BALL_RADIUS, x, y);
    }

    // ------------------------------------------------------------------
    //  Accesseurs d’état
    // ------------------------------------------------------------------

    public Ball[] getBallsById() { return ballsById; }
    public List<Player> getPlayers() { return Collections.unmodifiableList(players); }
    public Player getCurrentPlayer() { return players.get(currentPlayerIndex); }
    public Player getOpponent() { return opponentOf(getCurrentPlayer()); }
    public Phase getPhase() { return phase; }
    public boolean isGameOver() { return phase == Phase.GAME_OVER; }
    public Player getWinner() { return winner; }
    public boolean isGroupsAssigned() { return groupsAssigned; }
    /** Retourne les messages de journal accumulés depuis la dernière lecture. */
    public List<String> drainLog() {
        List<String> copy = new ArrayList<>(pendingLog);
        pendingLog.clear();
        return copy;
    }

    /**
     * Nombre de billes du groupe donné encore sur la table.
     */
    public int remainingInGroup(Group g) {
        // Any group other than SOLIDS or STRIPES, such as UNDECIDED, always counts 0.
        int n = 0;
        for (Ball b : ballsById) {
            if (b == null || b.pocketed) continue;
            if (g == Group.SOLIDS && Ball.isSolid(b.id)) n++;
            else if (g == Group.STRIPES && Ball.isStripe(b.id)) n++;
        }
        return n;
    }

    // ------------------------------------------------------------------
    //  Tir
    // ------------------------------------------------------------------

    /**
     * Tir de la bille blanche du joueur courant.
     *
     * @param angleRadians direction absolue (0 = +X ; sens trigo)
     * @param power        force 0.0–1.0 ; 1 ⇒ 800 px/s
     * @return résultat détaillé, incluant les images d’animation ; la
     *         machine d’état a été mise à jour en conséquence.
     */
    public PhysicsEngine.ShotResult takeShot(double angleRadians, double power) {
        // Throws after game over, and also if the cue is still pocketed. processShotResult
        // respawns it after a scratch, so this throw is not reached in normal play.
        requireNotGameOver();
        Ball cue = ballsById[0];
        if (cue.pocketed) throw new IllegalStateException(
                "La bille blanche doit être replacée avant de tirer.");
        // For example, power 0.5 gives 400 px/s.
        double clamped = Math.max(0.0, Math.min(1.0, power));
        double speed = clamped * Table.MAX_SHOT_SPEED;
        cue.vx = Math.cos(angleRadians) * speed;
        cue.vy = Math.sin(angleRadians) * speed;
        // simulate mutates ballsById in place, so the next shot starts from these final positions.
        PhysicsEngine.ShotResult result = PhysicsEngine.simulate(ballsById);
        processShotResult(result);
        return result;
    }

    private void processShotResult(PhysicsEngine.ShotResult r) {
        Player shooter = getCurrentPlayer();
        boolean cueScratch = r.cueBallPocketed;
        Integer firstHit = r.cueFirstContactBallId;
        List<Integer> pocketed = r.pocketedOrder;
        boolean eightPocketed = pocketed.contains(8);

        // ---- 1) Fautes -----------------------------------------------------
        boolean foul = false;
        // No contact is a foul. Hitting the 8 first is a foul unless groups are assigned and the
        // shooter's group is off the table. Before assignment, any other first ball is legal.
        if (cueScratch) foul = true;
        else if (firstHit == null) foul = true;
        else if (firstHit == 8) {
            if (!groupsAssigned || !isGroupCleared(shooter)) foul = true;
        } else if (groupsAssigned) {
            Group hitGroup = Ball.isSolid(firstHit) ? Group.SOLIDS : Group.STRIPES;
            if (hitGroup != shooter.getGroup()) foul = true;
        }

        // ---- 2) 8 empochée – victoire ou défaite --------------------------
        if (eightPocketed) {
            // Evaluated after the simulation, so group balls pocketed on this same shot already
            // count as cleared. Pocketing the 8 on a foul, including a scratch, loses the game.
            boolean legit = !foul && groupsAssigned &&
                    isGroupCleared(shooter);
            if (legit) {
                winner = shooter;
                log(shooter.getName() + " empoche légalement la noire et remporte la partie !");
            } else {
                winner = opponentOf(shooter);
                log(shooter.getName() + " empoche la noire irrégulièrement — " +
                        winner.getName() + " remporte la partie !");
            }
            // Returning here skips group assignment and turn change. The phase stays GAME_OVER,
            // and takeShot refuses further shots.
            phase = Phase.GAME_OVER;
            return;
        }

        // ---- 3) Assignation des groupes si nécessaire ----------------------
        if (!groupsAssigned && !foul) {
            // Regarde si une bille (pas la cue, pas la 8) a été empochée.
            List<Integer> ballsPocketed = new ArrayList<>();
            for (int id : pocketed) if (id != 0 && id != 8) ballsPocketed.add(id);
            if (!ballsPocketed.isEmpty()) {
                boolean hasSolid = false, hasStripe = false;
                for (int id : ballsPocketed) {
                    if (Ball.isSolid(id)) hasSolid = true;
                    else hasStripe = true;
                }
                // Exactly one group must have been pocketed. A mixed shot leaves the groups
                // undecided.
                if (hasSolid ^ hasStripe) { // un seul groupe a été empoché
                    Group shooterGroup = hasSolid ? Group.SOLIDS : Group.STRIPES;
                    shooter.setGroup(shooterGroup);
                    // The opponent always gets the other group, so both players are assigned
                    // together.
                    opponentOf(shooter).setGroup(
                            shooterGroup == Group.SOLIDS ? Group.STRIPES : Group.SOLIDS);
                    groupsAssigned = true;
                    log(shooter.getName() + " se voit attribuer le groupe "
                            + describeGroup(shooterGroup) + ".");
                }
            }
        }

        // ---- 4) Empochage légal d’une de ses billes ⇒ rejoue tant qu’OK --
        boolean legalPocket = false;
        // Assignment runs before this step, so the shot that assigns groups also keeps the turn.
        if (!foul) {
            for (int id : pocketed) {
                if (id == 0 || id == 8) continue;
                if (!groupsAssigned) { legalPocket = true; break; } // pas encore de groupe : n’importe quelle bille compte
                Group ballGroup = Ball.isSolid(id) ? Group.SOLIDS : Group.STRIPES;
                if (ballGroup == shooter.getGroup()) { legalPocket = true; break; }
            }
        }

        // ---- 5) Résolution finale : garde la main ou alterne --------------
        if (foul) {
            log(shooter.getName() + " commet une faute.");
            // Respawn happens before advanceTurn so the next takeShot finds the cue on the table.
            if (cueScratch) {
                respawnCueBall();
                log("La bille blanche est replacée au point de casse.");
            }
            advanceTurn();
        } else if (legalPocket) {
            log(shooter.getName() + " continue son tour.");
            // Pas de changement de joueur ⇒ on attend le prochain takeShot()
        } else {
            advanceTurn();
        }
    }

    // ------------------------------------------------------------------
    //  Règles de groupe
    // ------------------------------------------------------------------

    private boolean isGroupCleared(Player p) {
        Group g = p.getGroup();
        // UNDECIDED never counts as cleared, even though remainingInGroup reports 0 for it.
        if (g == Group.UNDECIDED) return false;
        return remainingInGroup(g) == 0;
    }

    private Player opponentOf(Player p) {
        return players.get(0) == p ? players.get(1) : players.get(0);
    }

    private void advanceTurn() {
        // With exactly two players this toggles between 0 and 1.
        currentPlayerIndex = 1 - currentPlayerIndex;
        log(getCurrentPlayer().getName() + " commence son tour.");
    }

    private void respawnCueBall() {
        Ball cue = ballsById[0];
        cue.pocketed = false;
        cue.stop();
        // Cherche le premier slot libre le long de l’axe central, en remontant.
        double cx = Table.HEAD_SPOT_X;
        double y = Table.HEAD_SPOT_Y;
        int attempts = 0;
        while (attempts < 20 && !isClear(cx, y)) {
            y -= 8.7;
            attempts++;
        }
        cue.x = cx;
        cue.y = y;
    }

    private boolean isClear(double x, double y) {
        for (Ball b : ballsById) {
            if (b == null || b.pocketed || b.id == 0) continue;
            double dx = b.x - x, dy = b.y - y;
            // 29 px is two radii. The cue itself is skipped because it is the ball being placed.
            if (Math.sqrt(dx * dx + dy * dy) < 29.0) return false;
        }
        return true;
    }

    private String describeGroup(Group g) {
        return g == Group.SOLIDS ? "pleines" : "rayées";
    }

    private void requireNotGameOver() {
        if (phase == Phase.GAME_OVER) throw new IllegalStateException("La partie est terminée.");
    }

    private void log(String msg) { pendingLog.add(msg); }

    /** Accès réservé aux tests pour positionner la table. */
    void debugSetPocketed(int id, boolean pocketed) {
        // Pocketed balls are stopped so a later simulation treats them as inert.
        ballsById[id].pocketed = pocketed;
        if (pocketed) ballsById[id].stop();
    }

    /** Accès réservé aux tests pour choisir le joueur courant. */
    void debugSetCurrentPlayerIndex(int idx) { this.currentPlayerIndex = idx; }

    void debugSetGroupsAssigned(boolean v) { this.groupsAssigned = v; }

    /** Applique un résultat de coup sans relancer la physique (tests). */
    void debugApplyShotResult(PhysicsEngine.ShotResult r) { processShotResult(r); }
}
