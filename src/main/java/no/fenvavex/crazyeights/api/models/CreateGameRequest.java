/*
 * Request body asking the server to start a game for this many players.
 */
package no.fenvavex.crazyeights.api.models;

import com.google.gson.annotations.SerializedName;

public class CreateGameRequest {
    @SerializedName("numPlayers")
    public int NumPlayers;

    public CreateGameRequest() {
    }
}
