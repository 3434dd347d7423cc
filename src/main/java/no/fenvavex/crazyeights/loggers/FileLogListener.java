package no.fenvavex.crazyeights.loggers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes every MyLog message to a file as a line "Priority tag: message", appending, so the log
 * goes on across activity recreation.
 */
public class FileLogListener implements MyLogListener
{
    private final File mFile;
    private PrintWriter mWriter;

    public FileLogListener(File file)
    {
        mFile = file;
    }

    @Override
    public void initLog()
    {
        try
        {
            // The first true appends instead of truncating. The second flushes on every println,
            // so lines reach the file without close.
            mWriter = new PrintWriter(new FileWriter(mFile, true), true);
        }
        catch (IOException exception)
        {
            // If opening fails, mWriter keeps its earlier value (null on a first call), and onLog
            // then drops every message.
            MyLog.sendException(exception);
        }
    }

    @Override
    public void onLog(int priority, String tag, String message)
    {
        if (mWriter != null)
        {
            mWriter.println(MyLog.priorityToString(priority) + " " + tag + ": " + message);
        }
    }

    public void close()
    {
        if (mWriter != null)
        {
            mWriter.close();
        }
    }
}
