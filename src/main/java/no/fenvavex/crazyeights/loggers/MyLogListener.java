package no.fenvavex.crazyeights.loggers;

public interface MyLogListener
{
    /**
     * Called once by MyLog.addListener, before the listener is registered.
     */
    void initLog();

    /**
     * Called for every message logged through MyLog.
     */
    void onLog(int priority, String tag, String message);
}
