/*
 * Request body carrying the chosen move together with the game state it applies to.
 */
package no.fenvavex.crazyeights.api.models;

import com.google.gson.annotations.SerializedName;

public class MakeMoveRequest {
    @SerializedName("move")
    public int Move;
    @SerializedName("gameState")
    public GameStateModel GameState;

    public MakeMoveRequest() {
    }
}
