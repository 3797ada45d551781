package media;

/** Where a media attachment is taken from. */
public enum CallSource {
    /**
     * Declaration order fixes the ordinals and the order of values().
     */
    FROM_PHOTO,
    FROM_CAMERA,
    FROM_VIDEO,
    FROM_MICROPHONE
}
