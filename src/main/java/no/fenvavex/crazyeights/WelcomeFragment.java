/*
 * Lets the user start a two-, three- or four-player game and moves to the game screen once the
 * server confirms it. It listens to the shared game client from resume until stop. A button press
 * disables all three buttons until either a created game or an error comes back. Ping, player move
 * and computer move callbacks are ignored here.
 */
package no.fenvavex.crazyeights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import no.fenvavex.crazyeights.api.models.GameResponse;
import no.fenvavex.crazyeights.api.models.PingResponse;
import no.fenvavex.crazyeights.clients.GameListener;
import no.fenvavex.crazyeights.loggers.MyLog;

/**
 * The fragment implements the listener itself, so it can react to game creation and errors.
 */
public class WelcomeFragment extends BaseFragment implements GameListener {
    public static final String NAME = WelcomeFragment.class.getSimpleName();

    /**
     * The buttons are kept as fields so the request and error paths can disable and re-enable them
     * together.
     */
    private Button mCreateGame2Button;
    private Button mCreateGame3Button;
    private Button mCreateGame4Button;

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        mCreateGame2Button = view.findViewById(R.id.buttonCreateGame2);
        mCreateGame2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                createGame(2);
            }
        });

        mCreateGame3Button = view.findViewById(R.id.buttonCreateGame3);
        mCreateGame3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                createGame(3);
            }
        });

        mCreateGame4Button = view.findViewById(R.id.buttonCreateGame4);
        mCreateGame4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                createGame(4);
            }
        });

        if (savedInstanceState != null) {
            loadInstanceState(savedInstanceState);
        }

        MyLog.d(NAME + ".onCreateView(done)");
        return view;
    }

    @Override
    public void onResume() {
        MyLog.d(NAME + ".onResume");
        super.onResume();

        // Listening until stopped, so a response that arrives while paused is still delivered to
        // this fragment.
        mActivity.mCrazyEightsClient.addListener(this);
    }

    @Override
    public void onStop() {
        // Removing the listener on stop keeps the client from calling back into a fragment that is
        // off screen or being replaced.
        mActivity.mCrazyEightsClient.removeListener(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * All three buttons are disabled before the request, so repeated taps cannot create several
     * games. Only onError turns them back on; on success the fragment is replaced.
     */
    private void createGame(final int players) {
        mCreateGame2Button.setEnabled(false);
        mCreateGame3Button.setEnabled(false);
        mCreateGame4Button.setEnabled(false);
        mActivity.mCrazyEightsClient.createGame(players);
    }

    @Override
    public void onPing(final PingResponse response) {
    }

    /**
     * The response itself is not read here, and the game fragment is shown with a back stack entry
     * that returns to this screen.
     */
    @Override
    public void onCreateGame(final GameResponse response) {
        mActivity.showGameFragment();
    }

    /**
     * Any failure re-enables the buttons so the user can try again, whatever the exception or
     * status code.
     */
    @Override
    public void onError(final Exception exception, final int statusCode) {
        mCreateGame2Button.setEnabled(true);
        mCreateGame3Button.setEnabled(true);
        mCreateGame4Button.setEnabled(true);
    }

    @Override
    public void onMakeMove(final GameResponse response) {
    }

    @Override
    public void onComputerMove(final GameResponse response) {
    }

    private void loadInstanceState(final Bundle savedInstanceState) {
    }
}
