/* Stand-in for the ad SDK's logger: not the real SDK, which no registry serves. */
package com.zalteza.zapr.basesdk;

/**
 * Writes to android.util.Log when the level set allows it: error lets e and printStackTrace
 * through, info lets all through, none nothing.
 */
public final class Log {

    public enum LOG_LEVEL { none, error, info }

    private static LOG_LEVEL sLogLevel = LOG_LEVEL.none;

    private Log() {
    }

    public static void setLogLevel(LOG_LEVEL logLevel) {
        sLogLevel = logLevel;
    }

    public static LOG_LEVEL getLogLevel() {
        return sLogLevel;
    }

    public static void e(String tag, String message) {
        if (sLogLevel.compareTo(LOG_LEVEL.error) >= 0) android.util.Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        if (sLogLevel.compareTo(LOG_LEVEL.info) >= 0) android.util.Log.i(tag, message);
    }

    public static void printStackTrace(Throwable throwable) {
        if (sLogLevel.compareTo(LOG_LEVEL.error) >= 0) android.util.Log.e("Zapr", "", throwable);
    }
}
