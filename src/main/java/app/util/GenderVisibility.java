package app.util;

/**
 * What this app shows and does for its users: gender, footprints, banners, pushes, incoming
 * calls, prices and the whole mailbox. All are on in this app.
 */
public final class GenderVisibility {
    /**
     * The single shared instance; the constructor is private.
     */
    public static final GenderVisibility INSTANCE = new GenderVisibility();

    private GenderVisibility() {}

    /**
     * Every other flag returns this value, so changing this one line switches all of them
     * together.
     */
    public final boolean isEnabled() { return true; }
    public final boolean isVisible() { return isEnabled(); }
    public final boolean isGenderVisible() { return isEnabled(); }
    public final boolean isFootPrintVisible() { return isEnabled(); }
    public final boolean isBannerVisible() { return isEnabled(); }
    public final boolean shouldHighlightFemale() { return isEnabled(); }
    public final boolean isMessageEnabled() { return isEnabled(); }
    public final boolean isFootprintEnabled() { return isEnabled(); }
    public final boolean isVoipPushEnabled() { return isEnabled(); }
    public final boolean isExtendedProfileEnabled() { return isEnabled(); }
    public final boolean isPriceDisplayEnabled() { return isEnabled(); }
    public final boolean canViewAllMail() { return isEnabled(); }
}
