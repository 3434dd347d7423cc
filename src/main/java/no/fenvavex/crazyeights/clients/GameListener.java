/*
 * Receives the outcome of CrazyEightsClient's requests, one method for each kind of request, which
 * that client calls on the main thread; onPing's result can be null.
 */
package no.fenvavex.crazyeights.clients;

import no.fenvavex.crazyeights.api.models.GameResponse;
import no.fenvavex.crazyeights.api.models.PingResponse;

public interface GameListener {

    void onError(Exception error, int statusCode);

    void onPing(PingResponse result);

    void onCreateGame(GameResponse result);

    void onMakeMove(GameResponse result);

    void onComputerMove(GameResponse result);
}
