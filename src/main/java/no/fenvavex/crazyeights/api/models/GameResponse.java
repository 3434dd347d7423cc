/*
 * Body shared by every game-changing reply. CrazyEightsClient keeps the latest one as its current
 * game and saves it as JSON when the activity saves its state.
 */
package no.fenvavex.crazyeights.api.models;

import com.google.gson.annotations.SerializedName;

public class GameResponse {
    @SerializedName("move")
    public int Move;
    @SerializedName("winner")
    public int Winner;
    @SerializedName("player")
    public int Player;
    @SerializedName("isGameFinished")
    public boolean IsGameFinished;
    @SerializedName("legalMoves")
    public int[] LegalMoves;
    @SerializedName("gameState")
    public GameStateModel GameState;

    public GameResponse() {
    }
}
