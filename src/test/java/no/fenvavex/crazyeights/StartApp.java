package no.fenvavex.crazyeights;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, its host here: the stand-in game server on 127.0.0.1, and
 * MainActivity launched against it, with the app's log printed. Not a test: run it with
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output, and with it the app's log, to standard output.
        ShadowLog.stream = System.out;
        final AppHost host = new AppHost();
        System.out.println("Stand-in game server at " + host.mServer.getUrl());
        final MainActivity activity = host.start();
        for (int id : new int[]{R.id.buttonCreateGame2, R.id.buttonCreateGame3, R.id.buttonCreateGame4}) {
            final Button button = activity.findViewById(id);
            System.out.println("Welcome screen button: " + button.getText() + (button.isEnabled() ? "" : " (disabled)"));
        }
        // Stops the server and clears the server property for whatever runs next in this JVM.
        host.stop();
    }
}
