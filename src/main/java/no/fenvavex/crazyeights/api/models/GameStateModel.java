/*
 * Game state as exchanged with the server. The client sends it back in each move request as it was
 * received, and reads only DrawCount, to log moves. Every field has a fixed JSON key, which Gson
 * uses ahead of the naming policy.
 */
package no.fenvavex.crazyeights.api.models;

import com.google.gson.annotations.SerializedName;

public class GameStateModel {
    @SerializedName("deck")
    public int[] Deck;
    @SerializedName("discardPile")
    public int[] DiscardPile;
    @SerializedName("playerHands")
    public long[] PlayerHands;
    @SerializedName("discards")
    public long Discards;
    @SerializedName("drawCount")
    public int DrawCount;
    @SerializedName("playerToMove")
    public int PlayerToMove;
    @SerializedName("lastMove")
    public int LastMove;
    @SerializedName("lastPlayer")
    public int LastPlayer;
    @SerializedName("numMoves")
    public int NumMoves;

    public GameStateModel() {
    }
}
