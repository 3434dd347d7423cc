/*
 * Checks where MyLog's messages go. Starting the app through AppHost gives a listener that appends
 * lines to crazyeights.log in the files directory; Robolectric's ShadowLog records what reaches
 * android.util.Log, including the exceptions sent for crash reporting. A second test adds a
 * listener of its own and removes it again.
 */
package no.fenvavex.crazyeights.loggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.fenvavex.crazyeights.AppHost;
import no.fenvavex.crazyeights.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyLogTest {

    @Test
    public void messagesReachTheLogFileAndTheCrashReports() throws Exception {
        final AppHost host = new AppHost();
        final MainActivity activity = host.start();
        final File file = new File(activity.getFilesDir(), "crazyeights.log");
        // The log file is appended to, so only the lines after this count are compared.
        final long before = Files.readAllLines(file.toPath()).size();

        MyLog.v("Test", "one");
        MyLog.d("Test", "two");
        MyLog.i("Test", "three");
        MyLog.w("Test", "four");
        MyLog.e("Test", "five");
        MyLog.log(Log.ASSERT, "Test", "six");
        MyLog.sendException(new IllegalStateException("seven"));
        host.stop();

        // FileLogListener's writer flushes on each println, so the lines can be read without
        // closing it.
        final List<String> lines = Files.readAllLines(file.toPath());
        // sendException adds no line to the file; the lines are the six messages with their
        // priority names.
        assertEquals(Arrays.asList("Verbose Test: one", "Debug Test: two", "Info Test: three",
                "Warning Test: four", "Error Test: five", "Assert Test: six"), lines.subList((int) before, lines.size()));
        final List<Integer> priorities = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Test")) {
            priorities.add(item.type);
        }
        assertEquals(Arrays.asList(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT), priorities);
        // The exception sent is logged under the tag Crashlytics with the throwable attached.
        assertEquals("seven", ShadowLog.getLogsForTag("Crashlytics").get(0).throwable.getMessage());
        // A priority outside the known ones reads as Unknown.
        assertEquals("Unknown", MyLog.priorityToString(99));
    }

    @Test
    public void listenerStopsHearingOnceRemoved() {
        final List<String> heard = new ArrayList<>();
        final MyLogListener listener = new MyLogListener() {
            public void initLog() { heard.add("init"); }
            public void onLog(int priority, String tag, String message) { heard.add(message); }
        };
        MyLog.addListener(listener);
        MyLog.i("heard");
        MyLog.removeListener(listener);
        MyLog.i("not heard");
        // initLog runs when the listener is added, before any message; nothing logged after
        // removal reaches it.
        assertEquals(Arrays.asList("init", "heard"), heard);
    }
}
