/*
 * Keeps the current game and passes UI requests to CrazyEightsApiClient, then reports each outcome
 * to the registered GameListeners on the main thread. Each move sends the stored game state, and
 * when the reply arrives it replaces mGame before listeners hear of it. So makeMove and
 * computerMove need a successful createGame, or a restored saved game, first. Failures, including
 * the null result of a 404, reach listeners through onError, with a toast for every call except
 * ping. The current game survives activity recreation through the two instance-state methods.
 */
package no.fenvavex.crazyeights.clients;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashSet;
import java.util.Iterator;

import no.fenvavex.crazyeights.MainActivity;
import no.fenvavex.crazyeights.api.models.ComputerMoveResponse;
import no.fenvavex.crazyeights.api.models.CreateGameResponse;
import no.fenvavex.crazyeights.api.models.GameResponse;
import no.fenvavex.crazyeights.api.models.MakeMoveResponse;
import no.fenvavex.crazyeights.api.models.PingResponse;
import no.fenvavex.crazyeights.game.CrazyEights;
import no.fenvavex.crazyeights.loggers.MyLog;

public class CrazyEightsClient {

    /**
     * Latest server reply, null until a game is created or restored. It is written on the network
     * thread and read on the main thread by later calls.
     */
    public GameResponse mGame;
    private final MainActivity mActivity;
    private final CrazyEightsApiClient mApiClient;
    /**
     * Bound to the main looper because API callbacks arrive on OkHttp's thread, and both listeners
     * and Toast run here on the UI thread.
     */
    private final Handler mHandler;
    /**
     * Configured like the API client's Gson, so a saved game reads back with the same keys it was
     * written with.
     */
    private final Gson mGson;
    /**
     * A set, so registering the same listener twice still gives it one callback per event; the
     * order in which listeners are called is not defined.
     */
    private final HashSet<GameListener> mListeners = new HashSet<>();

    public CrazyEightsClient(MainActivity activity) {
        mActivity = activity;
        mApiClient = new CrazyEightsApiClient(mActivity);
        mHandler = new Handler(Looper.getMainLooper());

        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        mGson = builder.create();
    }

    public void addListener(GameListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(GameListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Checks that the server answers. Unlike the game calls, a failure shows no toast, and a null
     * result from a 404 is passed to onPing as it is.
     */
    public void ping() {
        MyLog.d("ping()");

        mApiClient.ping(new CrazyEightsApiClient.ApiCallback<PingResponse>() {
            @Override
            public void onFailure(final Exception error, final int statusCode) {
                // Network errors are logged only here; HTTP errors were already logged once by the
                // API client, so they are logged twice.
                MyLog.sendException(error);
                mHandler.post(new Runnable() {
                    public void run() {
                        for (Iterator<GameListener> it = mListeners.iterator(); it.hasNext(); ) {
                            GameListener listener = it.next();
                            listener.onError(error, statusCode);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final PingResponse result, final int statusCode) {
                mHandler.post(new Runnable() {
                    public void run() {
                        for (Iterator<GameListener> it = mListeners.iterator(); it.hasNext(); ) {
                            GameListener listener = it.next();
                            listener.onPing(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server for a new game for numPlayers players. On success the reply becomes the
     * current game, replacing any earlier one, before listeners are told.
     */
    public void createGame(final int numPlayers) {
        MyLog.d("createGame(" + numPlayers + ")");
        mApiClient.createGame(numPlayers, new CrazyEightsApiClient.ApiCallback<CreateGameResponse>() {
            public void onFailure(final Exception error, final int statusCode) {
                MyLog.sendException(error);
                mHandler.post(new Runnable() {
                    public void run() {
                        // Shown inside the posted Runnable because a Toast must be created on the
                        // main thread.
                        Toast.makeText(mActivity, error.getMessage(), Toast.LENGTH_LONG).show();
                        for (Iterator<GameListener> it = mListeners.iterator(); it.hasNext(); ) {
                            GameListener listener = it.next();
                            listener.onError(error, statusCode);
                        }
                    }
                });


            }

            public void onSuccess(final CreateGameResponse result, final int statusCode) {
                // A 404 comes as a null result: it is reported as the failure it is, and the game
                // is kept.
                if (result == null) {
                    onFailure(new Exception("Request failed with status code " + statusCode), statusCode);
                    return;
                }
                // Assigned on the network thread before posting, so mGame already holds the new
                // game by the time onCreateGame runs.
                mGame = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        for (Iterator<GameListener> it = mListeners.iterator(); it.hasNext(); ) {
                            GameListener listener = it.next();
                            listener.onCreateGame(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the player's move with the current state. mGame must be non-null, since both the log
     * line and the request read its GameState.
     */
    public void makeMove(final int move) {
        // DrawCount is passed because moveToString formats the move against the draw count of the
        // state it is played in.
        MyLog.d("makeMove(" + CrazyEights.moveToString(move, mGame.GameState.DrawCount) + ")");
        mApiClient.makeMove(mGame.GameState, move, new CrazyEightsApiClient.ApiCallback<MakeMoveResponse>() {
            public void onFailure(final Exception error, final int statusCode) {
                MyLog.sendException(error);
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(mActivity, error.getMessage(), Toast.LENGTH_LONG).show();
                        for (Iterator<GameListener> it = mListeners.iterator(); it.hasNext(); ) {
                            GameListener listener = it.next();
                            listener.onError(error, statusCode);
                        }
                    }
                });
            }

            public void onSuccess(final MakeMoveResponse result, final int statusCode) {
                // A null result, from a 404 or an empty body, goes through onFailure, so listeners
                // get onError and mGame keeps the state that was sent.
                if (result == null) {
                    onFailure(new Exception("Request failed with status code " + statusCode), statusCode);
                    return;
                }
                // The reply replaces the state that was sent, so the next move starts from the
                // server's result.
                mGame = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        for (Iterator<GameListener> it = mListeners.iterator(); it.hasNext(); ) {
                            GameListener listener = it.next();
                            listener.onMakeMove(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server to make a move on the current state; playerName and iterations are sent
     * unchanged, and mGame must be non-null.
     */
    public void computerMove(final String playerName, final int iterations) {
        final int drawCount = mGame.GameState.DrawCount; // Remember drawcount before calling server for move, for logging later
        MyLog.d("computerMove()");
        mApiClient.computerMove(mGame.GameState, playerName, iterations, new CrazyEightsApiClient.ApiCallback<ComputerMoveResponse>() {
            public void onFailure(final Exception error, final int statusCode) {
                MyLog.sendException(error);
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(mActivity, error.getMessage(), Toast.LENGTH_LONG).show();
                        for (Iterator<GameListener> it = mListeners.iterator(); it.hasNext(); ) {
                            GameListener listener = it.next();
                            listener.onError(error, statusCode);
                        }
                    }
                });
            }

            public void onSuccess(final ComputerMoveResponse result, final int statusCode) {
                if (result == null) {
                    onFailure(new Exception("Request failed with status code " + statusCode), statusCode);
                    return;
                }
                mGame = result;
                // Logs with the count saved before the call rather than the reply's, which is now
                // the current state.
                MyLog.d("onComputerMove(" + CrazyEights.moveToString(result.Move, drawCount) + ")");

                mHandler.post(new Runnable() {
                    public void run() {
                        for (Iterator<GameListener> it = mListeners.iterator(); it.hasNext(); ) {
                            GameListener listener = it.next();
                            listener.onComputerMove(result);
                        }
                    }
                });

            }
        });
    }

    /**
     * Restores the game written by onSaveInstanceState; savedInstanceState must be non-null. A
     * missing key (no game was saved) or an empty string clears mGame, so moves then need a new
     * createGame. The JSON is read back as a plain GameResponse, whatever subclass was saved.
     */
    public void loadInstanceState(Bundle savedInstanceState) {

        String gameJson = savedInstanceState.getString("crazyEightsClient.game");
        if (!TextUtils.isEmpty(gameJson)) {
            mGame = mGson.fromJson(gameJson, GameResponse.class);
        } else {
            mGame = null;
        }
    }

    /**
     * Nothing is written when there is no game, and loadInstanceState reads the missing key as no
     * game.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {

        if (mGame != null) {
            savedInstanceState.putString("crazyEightsClient.game", mGson.toJson(mGame));
        }
    }

}
