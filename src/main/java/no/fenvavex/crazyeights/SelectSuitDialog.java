/*
 * Asks which suit a played card should name, then sends the move built from that card and suit to
 * the game client. The four buttons differ only in the suit constant.
 */
package no.fenvavex.crazyeights;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;

import no.fenvavex.crazyeights.game.CrazyEights;

public class SelectSuitDialog extends Dialog {
    private final MainActivity mActivity;

    /**
     * The card parameter is the card being played. It is captured by every click handler.
     */
    public SelectSuitDialog(final MainActivity activity, final int card) {
        super(activity);
        mActivity = activity;

        setContentView(R.layout.dialog_selectsuit);

        final ImageButton clubsButton = findViewById(R.id.buttonClubs);
        final ImageButton diamondsButton = findViewById(R.id.buttonDiamonds);
        final ImageButton heartsButton = findViewById(R.id.buttonHearts);
        final ImageButton spadesButton = findViewById(R.id.buttonSpades);

        // Suit indices: 0 clubs, 1 diamonds, 2 hearts, 3 spades
        clubsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The dialog closes before the move request is sent, so a second tap cannot send
                // another move.
                dismiss();
                // createMove packs the card and the chosen suit into the single int that makeMove
                // sends.
                final int move = CrazyEights.createMove(card, CrazyEights.Suit_Clubs);
                mActivity.mCrazyEightsClient.makeMove(move);
            }
        });
        diamondsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
                final int move = CrazyEights.createMove(card, CrazyEights.Suit_Diamonds);
                mActivity.mCrazyEightsClient.makeMove(move);
            }
        });
        heartsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
                final int move = CrazyEights.createMove(card, CrazyEights.Suit_Hearts);
                mActivity.mCrazyEightsClient.makeMove(move);
            }
        });
        spadesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
                final int move = CrazyEights.createMove(card, CrazyEights.Suit_Spades);
                mActivity.mCrazyEightsClient.makeMove(move);
            }
        });
    }
}
