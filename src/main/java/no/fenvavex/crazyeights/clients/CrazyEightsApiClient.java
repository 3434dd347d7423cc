/*
 * Sends the game's JSON requests to the server over OkHttp and hands the parsed replies back
 * through ApiCallback. Each public method builds a URL under the path segment api, serializes a
 * request model with Gson and posts it. handleRequest then queues the call and turns the HTTP
 * outcome into a single onSuccess or onFailure call. These callbacks run on OkHttp's background
 * thread, not the caller's, so callers must switch threads before touching the UI. The returned
 * Call lets a caller cancel a request that is still in flight.
 */
package no.fenvavex.crazyeights.clients;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import no.fenvavex.crazyeights.MainActivity;
import no.fenvavex.crazyeights.api.models.ComputerMoveRequest;
import no.fenvavex.crazyeights.api.models.ComputerMoveResponse;
import no.fenvavex.crazyeights.api.models.CreateGameRequest;
import no.fenvavex.crazyeights.api.models.CreateGameResponse;
import no.fenvavex.crazyeights.api.models.GameStateModel;
import no.fenvavex.crazyeights.api.models.MakeMoveRequest;
import no.fenvavex.crazyeights.api.models.MakeMoveResponse;
import no.fenvavex.crazyeights.api.models.PingRequest;
import no.fenvavex.crazyeights.api.models.PingResponse;
import no.fenvavex.crazyeights.loggers.MyLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CrazyEightsApiClient {

    /**
     * Receives the outcome of one request; statusCode is the HTTP code, or 0 when no response
     * arrived at all.
     */
    public interface ApiCallback<T> {
        void onFailure(Exception error, int statusCode);

        void onSuccess(T result, int statusCode);
    }

    private final MainActivity mActivity;
    private final Gson mGson;
    private final OkHttpClient mOkHttpClient;
    private final HttpUrl mBaseUrl;
    /**
     * Content type of every request body; its charset makes OkHttp encode the JSON string as
     * UTF-8.
     */
    public static final MediaType MediaType_Json = MediaType.parse("application/json; charset=utf-8");

    public CrazyEightsApiClient(MainActivity activity) {

        // The setting crazyeights.server points the client at another game server.
        mBaseUrl = HttpUrl.parse(System.getProperty("crazyeights.server", "https://game-api.example"));

        mActivity = activity;
        GsonBuilder builder = new GsonBuilder();
        // Every model field carries @SerializedName, which Gson applies ahead of this policy, so
        // the keys on the wire stay in lower camel case; the policy only affects fields without
        // that annotation.
        builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        mGson = builder.create();

        // newBuilder shares the activity client's connection pool, dispatcher and settings, so
        // these requests reuse its connections and threads.
        mOkHttpClient = mActivity.mOkHttpClient.newBuilder().build();
    }

    public Call ping(ApiCallback<PingResponse> callback) {
        // Resolves to the base URL with the segments api and Ping appended; the other calls differ
        // only in the last segment.
        HttpUrl url = mBaseUrl.newBuilder()
                .addPathSegment("api")
                .addPathSegment("Ping")
                .build();

        // PingRequest has no fields, so the body sent is the empty JSON object {}.
        PingRequest request = new PingRequest();
        String json = mGson.toJson(request);

        Request okHttpRequest = new Request.Builder()
                .url(url)
                .post(RequestBody.create(json, MediaType_Json))
                .build();

        return handleRequest(okHttpRequest, PingResponse.class, callback);
    }

    public Call createGame(int numPlayers, ApiCallback<CreateGameResponse> callback) {
        HttpUrl url = mBaseUrl.newBuilder()
                .addPathSegment("api")
                .addPathSegment("CreateGame")
                .build();

        CreateGameRequest request = new CreateGameRequest();
        request.NumPlayers = numPlayers;
        String json = mGson.toJson(request);

        Request okHttpRequest = new Request.Builder()
                .url(url)
                .post(RequestBody.create(json, MediaType_Json))
                .build();

        return handleRequest(okHttpRequest, CreateGameResponse.class, callback);
    }

    public Call makeMove(GameStateModel gameState, int move, ApiCallback<MakeMoveResponse> callback) {
        HttpUrl url = mBaseUrl.newBuilder()
                .addPathSegment("api")
                .addPathSegment("MakeMove")
                .build();

        MakeMoveRequest request = new MakeMoveRequest();
        request.Move = move;
        request.GameState = gameState;
        String json = mGson.toJson(request);

        Request okHttpRequest = new Request.Builder()
                .url(url)
                .post(RequestBody.create(json, MediaType_Json))
                .build();

        return handleRequest(okHttpRequest, MakeMoveResponse.class, callback);
    }

    public Call computerMove(GameStateModel gameState, String playerName, int iterations, ApiCallback<ComputerMoveResponse> callback) {
        HttpUrl url = mBaseUrl.newBuilder()
                .addPathSegment("api")
                .addPathSegment("ComputerMove")
                .build();

        ComputerMoveRequest request = new ComputerMoveRequest();
        request.PlayerName = playerName;
        request.Iterations = iterations;
        request.GameState = gameState;
        String json = mGson.toJson(request);

        Request okHttpRequest = new Request.Builder()
                .url(url)
                .post(RequestBody.create(json, MediaType_Json))
                .build();

        return handleRequest(okHttpRequest, ComputerMoveResponse.class, callback);
    }

    /**
     * returnType decides how a 2xx body is delivered: for InputStream the raw stream is passed on,
     * and for any other type the body is read as a string and parsed with Gson. The cast to T is
     * unchecked, so returnType must match the callback's T.
     */
    private <T> Call handleRequest(final Request request, final Type returnType, final ApiCallback<T> callback) {
        Call call = mOkHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                // No HTTP response exists here (connection error, timeout or cancel), so 0 is
                // passed as the status code.
                callback.onFailure(error, 0);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Set just before onSuccess runs, so an exception that it throws is not reported
                // as a failure too.
                boolean delivered = false;
                try {
                    // True for any 2xx code.
                    if (response.isSuccessful()) {
                        if (returnType == InputStream.class) {
                            // The body stays open and the stream is handed over, so the callback
                            // owns it and must close it.
                            delivered = true;
                            callback.onSuccess((T) response.body().byteStream(), response.code());
                        } else {
                            // string() reads the whole body and closes the response. An empty body
                            // makes Gson return null, which reaches onSuccess just as a 404 does
                            // below; malformed JSON throws, and that goes to onFailure with the
                            // 2xx code.
                            String content = response.body().string();
                            T result = mGson.fromJson(content, returnType);
                            delivered = true;
                            callback.onSuccess(result, response.code());
                        }
                    } else if (response.code() == 404) {
                        // A 404 counts as a success with a null result, so callers must check for
                        // null. The response is closed here because its body is never read.
                        response.close();
                        delivered = true;
                        callback.onSuccess(null, response.code());
                    } else if (response.code() == 400) {
                        // The body text goes into the message so the server's reason reaches the
                        // caller. The throw lands in the catch below and becomes onFailure with
                        // code 400.
                        String content = response.body().string();
                        throw new Exception("Bad Request: " + content);
                    } else {
                        // Any other code, such as 500 or an unfollowed redirect, is closed and
                        // reported through onFailure with that code.
                        response.close();
                        throw new Exception("Request failed with status code " + response.code());
                    }
                } catch (Exception error) {
                    // Every exception is logged here, including one that onSuccess throws after
                    // delivery.
                    MyLog.sendException(error);
                    if (!delivered) {
                        callback.onFailure(error, response.code());
                    }
                }
            }
        });

        return call;
    }

}
