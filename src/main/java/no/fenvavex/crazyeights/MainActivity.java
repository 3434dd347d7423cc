/*
 * Hosts the fragments, owns the HTTP client and the game client that the fragments and dialogs
 * reach through it, and plays short sound effects. On creation it attaches a file logger and shows
 * the welcome screen only on a fresh start. It then pings the server. The game client's state is
 * saved and restored through this activity's bundle.
 */
package no.fenvavex.crazyeights;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import no.fenvavex.crazyeights.clients.CrazyEightsClient;
import no.fenvavex.crazyeights.loggers.FileLogListener;
import no.fenvavex.crazyeights.loggers.MyLog;

import okhttp3.OkHttpClient;

public class MainActivity extends AppCompatActivity {

    public static final String NAME = MainActivity.class.getSimpleName();

    /**
     * Public so other screens can reach them through the activity. Both live as long as this
     * activity instance.
     */
    public final OkHttpClient mOkHttpClient = new OkHttpClient.Builder().build();
    public final CrazyEightsClient mCrazyEightsClient = new CrazyEightsClient(this);

    private MediaPlayer mMediaPlayer;
    private FileLogListener mLogListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The log file sits in app-private storage. The listener is removed and closed again in
        // onDestroy.
        mLogListener = new FileLogListener(new File(getFilesDir(), "crazyeights.log"));
        MyLog.addListener(mLogListener);

        setContentView(R.layout.activity_main);

        if (savedInstanceState != null) {
            loadInstanceState(savedInstanceState);
        }

        // After recreation the fragment manager restores the fragments itself, so adding the
        // welcome fragment here would stack a second copy.
        if (savedInstanceState == null) {
            final WelcomeFragment welcomeFragment = WelcomeFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, welcomeFragment, WelcomeFragment.NAME)
                    .commit();
        }

        mCrazyEightsClient.ping();
    }

    private void loadInstanceState(final Bundle savedInstanceState) {
        MyLog.d(NAME + ".loadInstanceState");
        mCrazyEightsClient.loadInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        MyLog.d(NAME + ".onSaveInstanceState");
        super.onSaveInstanceState(outState);

        mCrazyEightsClient.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onPause() {
        // Releasing on pause frees the player while the app is in the background. playSoundFx
        // creates a new one later.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The listener is unregistered before it is closed, so no log call reaches a closed file.
        MyLog.removeListener(mLogListener);
        mLogListener.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        MyLog.d(NAME + ".onBackPressed");

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Put on the back stack so Back leaves the game and returns to the welcome screen.
     */
    public void showGameFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, GameFragment.newInstance(), GameFragment.NAME)
                .addToBackStack(null)
                .commit();
    }

    public void showWelcomeFragment() {
        // Inclusive pop with a null name empties the whole back stack, so Back from the new
        // welcome screen cannot return to an old game.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, WelcomeFragment.newInstance(), WelcomeFragment.NAME)
                .commit();
    }

    /**
     * Only one player exists at a time. A new effect cuts off one that is still playing.
     */
    public void playSoundFx(final int resid) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        mMediaPlayer = MediaPlayer.create(this, resid);
        mMediaPlayer.start();
    }
}
