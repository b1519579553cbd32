package dalviria.model;

/** Types de billes : blanche, pleines, rayées et la noire. */
public enum BallType {
    /**
     * Ball.isSolid and isStripe classify by id, not by this type.
     */
    CUE,
    SOLID,
    STRIPE,
    EIGHT
}
