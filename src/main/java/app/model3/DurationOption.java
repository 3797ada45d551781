package app.model3;

/**
 * Each option carries an integer value; the three values are 60, 120 and 400.
 */
public enum DurationOption {
    SMALL(60),
    MEDIUM(120),
    LARGE(400);

    private int value;

    DurationOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
