/*
 * Shows the game-won screen with two exits: starting another game with the same number of players,
 * or going back to the welcome screen. Each button closes the dialog first.
 */
package no.fenvavex.crazyeights;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

public class GameWonDialog extends Dialog {
    private final MainActivity mActivity;

    public GameWonDialog(final MainActivity activity) {
        super(activity);
        mActivity = activity;

        setContentView(R.layout.dialog_gamewon);

        final Button newGameButton = findViewById(R.id.buttonNewGame);
        final Button menuButton = findViewById(R.id.buttonMenu);
        newGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
                // The number of hands in the current game state is the player count for the new
                // game.
                mActivity.mCrazyEightsClient.createGame(mActivity.mCrazyEightsClient.mGame.GameState.PlayerHands.length);
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
                mActivity.showWelcomeFragment();
            }
        });
    }
}
