/*
 * Sends log messages at five priorities to the Crashlytics log and to every registered listener,
 * and passes exceptions and key-value pairs to Crashlytics. The one-argument helpers add the fixed
 * tag and call the tagged versions, which all end in log. Listeners are kept in one static set
 * shared by all callers and guarded by locking on that set. addListener calls initLog before the
 * listener joins the set, so log cannot reach a listener before its initLog has run.
 */
package no.fenvavex.crazyeights.loggers;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.HashSet;

public class MyLog
{
    public static final String TAG = "CrazyEights";

    /**
     * Being a set, adding the same listener twice registers it only once, and the order in which
     * listeners are called is unspecified.
     */
    private static HashSet<MyLogListener> mListeners = new HashSet<MyLogListener>();

    public static void addListener(MyLogListener listener)
    {
        // Logged before the listener is added, so the new listener does not receive this message.
        d("Adding MyLog listener");
        listener.initLog();
        synchronized (mListeners)
        {
            mListeners.add(listener);
        }
    }

    public static void removeListener(MyLogListener listener)
    {
        synchronized (mListeners)
        {
            mListeners.remove(listener);
        }
        // Logged after removal, so the removed listener does not receive this message.
        d("Removing MyLog listener");
    }

    public static void e(String TAG, String message)
    {
        log(Log.ERROR, TAG, message);
    }

    public static void w(String TAG, String message)
    {
        log(Log.WARN, TAG, message);
    }

    public static void i(String TAG, String message)
    {
        log(Log.INFO, TAG, message);
    }

    public static void d(String TAG, String message)
    {
        log(Log.DEBUG, TAG, message);
    }

    public static void v(String TAG, String message)
    {
        log(Log.VERBOSE, TAG, message);
    }

    public static void e(String message)
    {
        e(TAG, message);
    }

    public static void w(String message)
    {
        w(TAG, message);
    }

    public static void i(String message)
    {
        i(TAG, message);
    }

    public static void d(String message)
    {
        d(TAG, message);
    }

    public static void v(String message)
    {
        v(TAG, message);
    }

    public static void log(int priority, String TAG, String message)
    {
        // Send message to Crashlytics
        Crashlytics.getInstance().core.log(priority, TAG, message);
        // Holding the lock while delivering stops other threads from adding or removing listeners
        // during the loop.
        synchronized (mListeners)
        {
            for(MyLogListener listener : mListeners)
            {
                listener.onLog(priority, TAG, message);
            }
        }
    }

    public static void sendException(Throwable exception)
    {
        // The stack trace is printed locally as well as reported to Crashlytics.
        exception.printStackTrace();
        Crashlytics.getInstance().core.logException(exception);
    }

    public static void setInt(String key, int value)
    {
        Crashlytics.getInstance().core.setInt(key, value);
    }

    public static void setLong(String key, long value)
    {
        Crashlytics.getInstance().core.setLong(key, value);
    }

    public static void setString(String key, String value)
    {
        Crashlytics.getInstance().core.setString(key, value);
    }

    public static String priorityToString(int priority)
    {
        switch (priority)
        {
            case Log.VERBOSE:
                return "Verbose";

            case Log.DEBUG:
                return "Debug";

            case Log.INFO:
                return "Info";

            case Log.WARN:
                return "Warning";

            case Log.ERROR:
                return "Error";

            case Log.ASSERT:
                return "Assert";
        }

        // Any priority other than the six Log constants, such as 0, maps to "Unknown".
        return "Unknown";
    }

}
