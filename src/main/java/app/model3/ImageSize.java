/*
 * Each constant carries its pixel size, read through getValue; declaration order runs from the
 * smallest size to the largest.
 */
package app.model3;

/**
 * The sizes of a user's image, in pixels: 60, 120 and 400, as in image60Url, image120Url and
 * image400Url.
 */
public enum ImageSize {
    SMALL(60),
    MEDIUM(120),
    LARGE(400);

    private int value;

    ImageSize(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
