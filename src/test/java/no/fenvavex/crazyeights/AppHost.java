package no.fenvavex.crazyeights;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.fenvavex.crazyeights.clients.GameListener;
import no.fenvavex.crazyeights.server.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs MainActivity under Robolectric against the stand-in game server from stubs/ on 127.0.0.1,
 * and tells Robolectric's MediaPlayer about the app's sounds, keeping each player it creates.
 */
public class AppHost {
    public final GameServer mServer;
    public final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
    public ActivityController<MainActivity> mController;

    public AppHost() throws IOException {
        mServer = new GameServer(0);
        // Must be set before any MainActivity is built. Tests that point elsewhere change it
        // before start.
        System.setProperty("crazyeights.server", mServer.getUrl());
        // Every sound reports 100 ms with no preparation delay, so it finishes as the looper clock
        // moves on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Players are kept in creation order, which is the order sounds() reports.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
        // GameView asks for every frame: frames come only as the looper's clock moves on.
        ShadowChoreographer.setPaused(true);
    }

    /** Launches MainActivity; the listeners hear its client from the start, the ping included. */
    public MainActivity start(final GameListener... listeners) throws InterruptedException {
        mController = Robolectric.buildActivity(MainActivity.class);
        for (GameListener listener : listeners) {
            // buildActivity already made the instance without running onCreate, so listeners can
            // be added before setup.
            activity().mCrazyEightsClient.addListener(listener);
        }
        mController.setup();
        settle();
        return activity();
    }

    public MainActivity activity() {
        return mController.get();
    }

    public void stop() {
        mServer.stop();
        System.clearProperty("crazyeights.server");
    }

    /**
     * Waits until no request is under way and every answer posted to the main looper has run, and
     * the screen is laid out.
     */
    public void settle() throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Checked before and after idling: a callback run by idleFor can start another
            // request, so one quiet check could end too soon.
            final boolean quiet = activity().mOkHttpClient.dispatcher().runningCallsCount() == 0;
            idleFor(20);
            if (quiet && activity().mOkHttpClient.dispatcher().runningCallsCount() == 0) {
                return;
            }
            // The deadline is about 10 s of wall-clock time, not looper time.
            assertTrue("no answer in time", System.currentTimeMillis() < deadline);
            // A real sleep, since OkHttp answers on its own threads, which the paused looper clock
            // does not move.
            Thread.sleep(2);
        }
    }

    /**
     * Lets the main looper's clock run on, for animations and delayed dialogs, a frame at a time:
     * a single step would show every frame at its end.
     */
    public void idleFor(final long millis) {
        // Runs in whole 20 ms steps, rounding up: 30 ms runs two steps, so 40 ms pass. 0 runs
        // none.
        for (long step = 0; step < millis; step += 20) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Sounds played so far, by resource id. */
    public List<Integer> sounds() {
        final List<Integer> sounds = new ArrayList<>();
        for (ShadowMediaPlayer player : mPlayers) {
            sounds.add(player.getSourceResId());
        }
        return sounds;
    }

    /** Where GameView shows a card, once its move has ended. */
    public Rect rectOf(final GameView view, final int card) throws ReflectiveOperationException {
        // 600 ms lets a card's move end before its place is read.
        idleFor(600);
        // Reads GameView's private fields by name, so renaming mCards or mRect breaks this.
        final Field cards = GameView.class.getDeclaredField("mCards");
        cards.setAccessible(true);
        final Object sprite = ((Object[]) cards.get(view))[card];
        final Field rect = sprite.getClass().getDeclaredField("mRect");
        rect.setAccessible(true);
        return (Rect) rect.get(sprite);
    }

    /** The colour GameView draws at a card's left edge, the part that stays visible in a hand. */
    public int colourOf(final GameView view, final int card) throws ReflectiveOperationException {
        final Rect rect = rectOf(view, card);
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Two pixels in from the left edge, so a card overlapping on the right does not cover the
        // sampled point.
        return bitmap.getPixel(rect.left + 2, rect.centerY());
    }

    public void tapCard(final GameView view, final int card) throws Exception {
        touchCard(view, card);
        settle();
    }

    /** A tap whose answers are still to come. */
    public void touchCard(final GameView view, final int card) throws Exception {
        final Rect rect = rectOf(view, card);
        final long now = SystemClock.uptimeMillis();
        // Down and up share one time and point, so the view sees a tap rather than a drag.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, rect.left + 2, rect.centerY(), 0));
        }
    }
}
