package no.fenvavex.crazyeights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import no.fenvavex.crazyeights.loggers.MyLog;

public class GameFragment extends BaseFragment {
    public static final String NAME = GameFragment.class.getSimpleName();

    private GameView mGameView;

    public static GameFragment newInstance() {
        return new GameFragment();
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

        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        final View view = inflater.inflate(R.layout.fragment_game, container, false);

        mGameView = view.findViewById(R.id.game);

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

        // Registered when resumed and removed again in onStop, so the view never gets client
        // callbacks while it is off screen, but still gets those that arrive while paused.
        mActivity.mCrazyEightsClient.addListener(mGameView);
    }

    @Override
    public void onStop() {
        // Removed before super.onStop; a listener left registered would outlive the view.
        mActivity.mCrazyEightsClient.removeListener(mGameView);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void loadInstanceState(final Bundle savedInstanceState) {
    }
}
