/*
 * Shows the game-lost screen with the given avatar bitmap and offers two exits: starting another
 * game with the same number of players, or going back to the welcome screen. Each button closes
 * the dialog before it acts.
 */
package no.fenvavex.crazyeights;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class GameLostDialog extends Dialog {
    private final MainActivity mActivity;

    public GameLostDialog(final MainActivity activity, final Bitmap avatar) {
        super(activity);
        mActivity = activity;

        setContentView(R.layout.dialog_gamelost);

        final ImageView avatarView = findViewById(R.id.imagePlayer);
        avatarView.setImageBitmap(avatar);

        final Button newGameButton = findViewById(R.id.buttonNewGame);
        final Button menuButton = findViewById(R.id.buttonMenu);
        newGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
                // The player count comes from the current game's hand array, so a lost three-hand
                // game starts a new three-player game.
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
