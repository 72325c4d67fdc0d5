/*
 * Writes messages to Android logcat, using the class's simple name as the tag. Only logContent is
 * passed to Log. The static two-argument i and the $default helpers fill in enabled as true and
 * key as "Upgrade Log".
 */
package app.ble;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class Logger {
    public static final Logger INSTANCE = new Logger();

    /**
     * TAG depends on INSTANCE already being set, because static initializers run in order; with
     * the two fields swapped, INSTANCE would be null here and getClass would throw.
     */
    public static final String TAG = INSTANCE.getClass().getSimpleName();

    /**
     * e and i differ only in the log level they pass to Log.
     */
    public final void e(String title, String logContent, boolean enabled, String key) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(logContent, "logContent");
        Intrinsics.checkNotNullParameter(key, "key");
        Log.e(TAG, logContent);
    }

    public final void i(String title, String logContent, boolean enabled, String key) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(logContent, "logContent");
        Intrinsics.checkNotNullParameter(key, "key");
        Log.i(TAG, logContent);
    }

    /**
     * A null title or logContent fails the null checks in the instance method it calls.
     */
    public static void i(String title, String logContent) {
        INSTANCE.i(title, logContent, true, "Upgrade Log");
    }

    /**
     * Bits 4 and 8 of mask stand for enabled and key; bits for title and logContent are never
     * defaulted.
     */
    public static void e$default(Logger logger, String title, String logContent, boolean enabled, String key, int mask, Object handler) {
        if ((mask & 4) != 0) {
            enabled = true;
        }
        if ((mask & 8) != 0) {
            key = "Upgrade Log";
        }
        logger.e(title, logContent, enabled, key);
    }

    public static void i$default(Logger logger, String title, String logContent, boolean enabled, String key, int mask, Object handler) {
        if ((mask & 4) != 0) {
            enabled = true;
        }
        if ((mask & 8) != 0) {
            key = "Upgrade Log";
        }
        logger.i(title, logContent, enabled, key);
    }
}
