/*
 * Request body for a computer move: the current game state plus the player name and iteration
 * count.
 */
package no.fenvavex.crazyeights.api.models;

import com.google.gson.annotations.SerializedName;

public class ComputerMoveRequest {
    @SerializedName("playerName")
    public String PlayerName;
    @SerializedName("iterations")
    public int Iterations;
    @SerializedName("gameState")
    public GameStateModel GameState;

    public ComputerMoveRequest() {
    }
}
