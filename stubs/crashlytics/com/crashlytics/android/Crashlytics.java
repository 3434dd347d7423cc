// STAND-IN: a plain replacement for the crash-reporting service, which no registry here serves.
// It has only the members that loggers/MyLog calls: messages and exceptions go to android.util.Log,
// and the set* calls keep their key and value in memory.
package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Crashlytics sInstance = new Crashlytics();

    public final Core core = new Core();

    public static Crashlytics getInstance() {
        return sInstance;
    }

    public static class Core {
        private final HashMap<String, Object> mValues = new HashMap<>();

        public void log(final int priority, final String tag, final String message) {
            Log.println(priority, tag, message);
        }

        public void logException(final Throwable exception) {
            Log.e(TAG, "Non-fatal exception", exception);
        }

        /**
         * Kept here only. The real service attaches such keys to crash reports.
         */
        public synchronized void setInt(final String key, final int value) {
            mValues.put(key, value);
        }

        public synchronized void setLong(final String key, final long value) {
            mValues.put(key, value);
        }

        public synchronized void setString(final String key, final String value) {
            mValues.put(key, value);
        }
    }
}
