package jp.garlero.util.app;

import app.util2.Logger;

/**
 * Runs once per version change (CustomApplication.onCreate, before the new version is stored).
 * The per-version steps (migration flags, cache clearing) are set in CustomApplication itself, so
 * this only records the change.
 */
public final class VersionUpgradeHelper {
    /**
     * The single instance; the private constructor stops others.
     */
    public static final VersionUpgradeHelper instance = new VersionUpgradeHelper();

    private VersionUpgradeHelper() {
    }

    /** oldVersionCode is -1 on a first install. */
    public void onUpgrade(int oldVersionCode, int newVersionCode) {
        // Only logs, e.g. "version 41 -> 42", or "version -1 -> 42" on a first install.
        Logger.logMessage("version " + oldVersionCode + " -> " + newVersionCode);
    }
}
