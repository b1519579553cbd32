package dalviria.model;

/** Groupe de billes assigné à un joueur. */
public enum Group {
    /**
     * Every new Player starts UNDECIDED until setGroup is called.
     */
    UNDECIDED,
    SOLIDS,
    STRIPES
}
