package dalviria.model;

/** Couleur associée à un joueur. */
public enum PlayerColor {
    /**
     * ROUGE has the same RGB as balls 3 and 11.
     */
    ROUGE(0xD8342A),
    BLEU(0x1E6FD9);

    private final int rgb;

    PlayerColor(int rgb) {
        this.rgb = rgb;
    }

    public int getRgb() {
        return rgb;
    }
}
