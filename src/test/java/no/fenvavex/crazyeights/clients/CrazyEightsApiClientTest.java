/*
 * Checks how CrazyEightsApiClient.ping reports each kind of reply. For each case, a JDK HttpServer
 * on the loopback address answers every path with one fixed status and body, the
 * crazyeights.server property points at it, and a new client pings through a callback that
 * completes a future the test waits on. tearDown stops the server and clears the property;
 * answersByStatus also calls it between cases, so each case gets a new server.
 */
package no.fenvavex.crazyeights.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import no.fenvavex.crazyeights.MainActivity;
import no.fenvavex.crazyeights.api.models.PingResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CrazyEightsApiClient's answer for each kind of reply, against a server that answers as told. */
@RunWith(RobolectricTestRunner.class)
public class CrazyEightsApiClientTest {
    private HttpServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop(0);
        }
        System.clearProperty("crazyeights.server");
    }

    /** Pings through a new client; the result or the error, with the status code. */
    private Object[] ping(final String url) throws Exception {
        System.setProperty("crazyeights.server", url);
        // get() makes the activity without running its lifecycle; it only serves as the client's
        // context.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        final CompletableFuture<Object[]> answer = new CompletableFuture<>();
        new CrazyEightsApiClient(activity).ping(new CrazyEightsApiClient.ApiCallback<PingResponse>() {
            public void onFailure(Exception error, int statusCode) { answer.complete(new Object[]{error, statusCode}); }
            public void onSuccess(PingResponse result, int statusCode) { answer.complete(new Object[]{result, statusCode}); }
        });
        // Waits up to ten seconds; if neither callback runs, get throws TimeoutException and the
        // test fails.
        return answer.get(10, TimeUnit.SECONDS);
    }

    private Object[] pingAnswered(final int code, final String body) throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress().getPort().
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 body, which the writes that follow
            // match.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
        return ping("http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    @Test
    public void answersByStatus() throws Exception {
        Object[] answer = pingAnswered(200, "{}");
        assertTrue(answer[0] instanceof PingResponse);
        assertEquals(200, answer[1]);
        tearDown();

        // A 404 is reported with no object in the first slot, only the status.
        answer = pingAnswered(404, "none");
        assertNull(answer[0]);
        assertEquals(404, answer[1]);
        tearDown();

        answer = pingAnswered(400, "no game");
        // A 400 gives an exception whose message joins the reason phrase and the body.
        assertEquals("Bad Request: no game", ((Exception) answer[0]).getMessage());
        assertEquals(400, answer[1]);
        tearDown();

        answer = pingAnswered(503, "busy");
        assertEquals("Request failed with status code 503", ((Exception) answer[0]).getMessage());
        assertEquals(503, answer[1]);
        tearDown();

        // A 200 whose body is not JSON still fails with an exception, and the status is kept.
        answer = pingAnswered(200, "not json");
        assertTrue(answer[0] instanceof Exception);
        assertEquals(200, answer[1]);
    }

    @Test
    public void networkFailureHasNoStatus() throws Exception {
        // Nothing listens on port 1, so the failure is an IOException and the status is 0.
        final Object[] answer = ping("http://127.0.0.1:1");
        assertTrue(answer[0] instanceof IOException);
        assertEquals(0, answer[1]);
    }
}
