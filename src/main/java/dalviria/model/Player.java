/*
 * Holds a player's fixed name, color and AI flag along with two changing values: the assigned ball
 * group, which stays UNDECIDED until setGroup is called, and a running count of pocketed balls.
 */
package dalviria.model;

/** Un joueur humain ou contrôlé par l'IA. */
public class Player {
    private final String name;
    private final PlayerColor color;
    private final boolean ai;
    private Group group = Group.UNDECIDED;
    private int ballsPocketed;

    public Player(String name, PlayerColor color, boolean ai) {
        this.name = name;
        this.color = color;
        this.ai = ai;
    }

    public String getName() {
        return name;
    }

    public PlayerColor getColor() {
        return color;
    }

    public boolean isAi() {
        return ai;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public int getBallsPocketed() {
        return ballsPocketed;
    }

    /**
     * The count is added as given, so passing zero leaves the total unchanged.
     */
    public void addBallsPocketed(int count) {
        ballsPocketed += count;
    }
}
