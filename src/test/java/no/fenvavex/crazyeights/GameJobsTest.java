/*
 * Drives MainActivity through one job per test under Robolectric, with AppHost holding the game
 * server and moving the main looper's clock on. Most tests first create a real game by clicking a
 * create button, then put a hand-built GameResponse into both the client and GameView through
 * showGame, so later taps meet a known position. Taps go through AppHost.tapCard, which waits
 * until requests finish; touchCard is used where the test pauses the activity before the answers
 * arrive. Checks read the client's game state, the fragment in R.id.container, the latest dialog
 * or toast, the sounds created and pixel colours compared with the card back.
 */
package no.fenvavex.crazyeights;

import static no.fenvavex.crazyeights.game.CrazyEights.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.fenvavex.crazyeights.api.models.GameResponse;
import no.fenvavex.crazyeights.api.models.GameStateModel;
import no.fenvavex.crazyeights.api.models.PingResponse;
import no.fenvavex.crazyeights.clients.GameListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of ../shared/JOBS.md, from MainActivity against the stand-in game server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    /**
     * Indexed by player count, so CreateGameButtons[3] is buttonCreateGame3; the tests read only
     * entries 2 to 4, and entries 0 and 1 hold 0.
     */
    private static final int[] CreateGameButtons = {0, 0, R.id.buttonCreateGame2, R.id.buttonCreateGame3, R.id.buttonCreateGame4};

    /**
     * Made new for each test in setUp; its constructor starts the server and sets the
     * crazyeights.server property, which tests may overwrite before start.
     */
    private AppHost mHost;

    /** Keeps every callback the client makes. */
    static class Recorder implements GameListener {
        /**
         * Kept in call order, so tests compare the whole sequence, such as a ping followed by two
         * errors.
         */
        final List<String> mEvents = new ArrayList<>();

        /**
         * Only the status code is kept, which tells a connection failure (0) apart from an HTTP
         * error such as 404.
         */
        public void onError(Exception error, int statusCode) { mEvents.add("onError " + statusCode); }
        public void onPing(PingResponse result) { mEvents.add("onPing"); }
        public void onCreateGame(GameResponse result) { mEvents.add("onCreateGame"); }
        public void onMakeMove(GameResponse result) { mEvents.add("onMakeMove"); }
        public void onComputerMove(GameResponse result) { mEvents.add("onComputerMove"); }
    }

    @Before
    public void setUp() throws Exception {
        mHost = new AppHost();
    }

    /**
     * Stops the server and clears the property even after a failed test, so a property a test
     * overwrote does not reach the next one.
     */
    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Builds a hand as a bitmask with one bit per card number: hand(Card_C2, Card_H9) is (1L <<
     * Card_C2) | (1L << Card_H9). A repeated card sets the same bit again, and no cards gives 0.
     * Java's shift uses only the low six bits of card, so numbers must stay below 64 to get
     * distinct bits.
     */
    private static long hand(final int... cards) {
        long hand = 0L;
        for (int card : cards) {
            hand |= 1L << card;
        }
        return hand;
    }

    private MainActivity activity() {
        return mHost.activity();
    }

    /**
     * Read straight from the client's field, so it shows the game the client holds now, whether
     * set by an answer or by showGame.
     */
    private GameStateModel state() {
        return activity().mCrazyEightsClient.mGame.GameState;
    }

    /**
     * A pixel near the corner of the card-back image; a colourOf result equal to it means that
     * card is drawn face down.
     */
    private int backColour() {
        return BitmapFactory.decodeResource(activity().getResources(), R.drawable.playing_cards_00).getPixel(1, 1);
    }

    private Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A real game is created first, so the GameFragment and its GameView exist before showGame
     * replaces the game they show.
     */
    private GameView startGame(final int players) throws Exception {
        mHost.start();
        activity().findViewById(CreateGameButtons[players]).performClick();
        mHost.settle();
        return activity().findViewById(R.id.game);
    }

    /** Lays out a game for player 0 to move: lastMove on the pile, the deck's top card last. */
    private GameView showGame(final int[] legalMoves, final int lastMove, final int[] deck, final long... hands) {
        // The pile holds only lastMove's card, and Discards has that one card's bit set to match.
        // LastPlayer is the last seat, hands.length - 1: with two hands, 1.
        final GameResponse game = new GameResponse();
        game.LegalMoves = legalMoves;
        game.GameState = new GameStateModel();
        game.GameState.PlayerHands = hands;
        game.GameState.Deck = deck;
        game.GameState.DiscardPile = new int[]{getCardFromMove(lastMove)};
        game.GameState.Discards = 1L << getCardFromMove(lastMove);
        game.GameState.LastMove = lastMove;
        game.GameState.LastPlayer = hands.length - 1;
        // The client's mGame is replaced as well as the view being told, so state() and the view
        // describe the same position.
        activity().mCrazyEightsClient.mGame = game;
        final GameView view = activity().findViewById(R.id.game);
        view.onCreateGame(game);
        return view;
    }

    @Test
    public void startShowsWelcomeScreenAndPings() throws Exception {
        final Recorder recorder = new Recorder();
        mHost.start(recorder);

        // With no click yet, the ping is the only callback the client has made.
        assertEquals(Arrays.asList("onPing"), recorder.mEvents);
        assertTrue(activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof WelcomeFragment);
        for (int players = 2; players <= 4; players++) {
            assertTrue(activity().findViewById(CreateGameButtons[players]).isEnabled());
        }
    }

    @Test
    public void serverDownReportsErrorsAndKeepsButtonsUsable() throws Exception {
        System.setProperty("crazyeights.server", "http://127.0.0.1:1");
        final Recorder recorder = new Recorder();
        mHost.start(recorder);
        final Button button = activity().findViewById(R.id.buttonCreateGame3);
        assertTrue(button.isEnabled());

        button.performClick();
        // The button goes disabled as soon as the request starts, before settle lets the failure
        // come back.
        assertFalse(button.isEnabled());
        mHost.settle();

        // Both the startup ping and the create request fail, each with status 0; afterwards every
        // create button is enabled again and the welcome screen stays.
        assertEquals(Arrays.asList("onError 0", "onError 0"), recorder.mEvents);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        for (int players = 2; players <= 4; players++) {
            assertTrue(activity().findViewById(CreateGameButtons[players]).isEnabled());
        }
        assertTrue(activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof WelcomeFragment);
    }

    @Test
    public void notFoundIsAnErrorAndKeepsTheGame() throws Exception {
        // The stand-in serves nothing under this path: every request gets 404.
        System.setProperty("crazyeights.server", mHost.mServer.getUrl() + "/none");
        final Recorder recorder = new Recorder();
        mHost.start(recorder);
        activity().findViewById(R.id.buttonCreateGame2).performClick();
        mHost.settle();
        assertTrue(activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof WelcomeFragment);
        assertTrue(activity().findViewById(R.id.buttonCreateGame2).isEnabled());

        final GameResponse game = new GameResponse();
        game.GameState = new GameStateModel();
        activity().mCrazyEightsClient.mGame = game;
        // An empty game is set first so the test can check that a failed computer move leaves the
        // very same object in mGame.
        activity().mCrazyEightsClient.computerMove("MonteCarloPlayer", 20000);
        mHost.settle();
        assertSame(game, activity().mCrazyEightsClient.mGame);
        assertEquals("Request failed with status code 404", ShadowToast.getTextOfLatestToast());
        // The ping still arrives through onPing, while the create request and the computer move
        // each give onError 404.
        assertEquals(Arrays.asList("onPing", "onError 404", "onError 404"), recorder.mEvents);
    }

    @Test
    public void createsGameForTwoThreeAndFourPlayers() throws Exception {
        for (int players = 2; players <= 4; players++) {
            // Each pass launches a new activity, so each player count starts from the welcome
            // screen.
            mHost.start();
            final Button button = activity().findViewById(CreateGameButtons[players]);
            button.performClick();
            // Disabled while the create request is under way.
            assertFalse(button.isEnabled());
            mHost.settle();

            assertTrue(activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof GameFragment);
            final GameStateModel state = state();
            assertEquals(players, state.PlayerHands.length);
            final GameView view = activity().findViewById(R.id.game);
            // The deck and the opponents' cards face down, the pile and the own hand face up.
            assertEquals(backColour(), mHost.colourOf(view, state.Deck[state.Deck.length - 1]));
            assertNotEquals(backColour(), mHost.colourOf(view, state.DiscardPile[0]));
            for (int player = 0; player < players; player++) {
                // numberOfTrailingZeros gives the lowest card number in a hand: a hand with bits 3
                // and 7 set gives card 3.
                final int card = Long.numberOfTrailingZeros(state.PlayerHands[player]);
                // Only player 0's card may differ from the back colour; every opponent's card must
                // match it.
                assertEquals(player != 0, backColour() == mHost.colourOf(view, card));
            }
        }

        // An answer that comes while the app is paused still opens the game.
        mHost.start();
        activity().findViewById(R.id.buttonCreateGame2).performClick();
        // Pausing before settle makes the create answer arrive while paused; the GameFragment must
        // still be shown after resume.
        mHost.mController.pause();
        mHost.settle();
        mHost.mController.resume();
        assertTrue(activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof GameFragment);
    }

    @Test
    public void playsLegalCardAndIgnoresIllegalOne() throws Exception {
        startGame(2);
        // The legal moves allow only C2 or a draw, so H9 is a card in the hand that may not be
        // played.
        final GameView view = showGame(new int[]{createMove(Card_C2), Move_Draw}, createMove(Card_C5),
                new int[]{Card_D10, Card_D11, Card_D12}, hand(Card_C2, Card_H9), hand(Card_S3, Card_S4));
        final GameResponse game = activity().mCrazyEightsClient.mGame;

        mHost.tapCard(view, Card_H9);
        // The tap on H9 must send nothing: mGame is still the very object showGame set.
        assertSame(game, activity().mCrazyEightsClient.mGame);

        mHost.tapCard(view, Card_C2);
        // The opponent drew three and passed.
        assertEquals(Card_C2, state().DiscardPile[state().DiscardPile.length - 1]);
        // C2 has left player 0's hand, and only H9 remains.
        assertEquals(hand(Card_H9), state().PlayerHands[0]);
        assertEquals(0, state().PlayerToMove);
    }

    @Test
    public void drawsThreeCardsThenPassesByItself() throws Exception {
        startGame(2);
        // The deck's top card is last, so draws come in the order D6, D3, D4, then H7, and each
        // tap below hits the card then on top.
        final GameView view = showGame(new int[]{Move_Draw}, createMove(Card_H5),
                new int[]{Card_H7, Card_D4, Card_D3, Card_D6}, hand(Card_C2), hand(Card_S9, Card_S10));

        mHost.tapCard(view, Card_D6);
        mHost.tapCard(view, Card_D3);
        // DrawCount counts the draws made this turn: 2 after two taps.
        assertEquals(2, state().DrawCount);
        // The third draw ends player 0's turn with no further tap.
        mHost.tapCard(view, Card_D4);

        // Passed after the third draw; the opponent drew the heart and played it.
        assertEquals(hand(Card_C2, Card_D3, Card_D4, Card_D6), state().PlayerHands[0]);
        assertEquals(createMove(Card_H7), state().LastMove);
        assertEquals(0, state().PlayerToMove);
    }

    @Test
    public void playsEightWithChosenSuit() throws Exception {
        startGame(2);
        // D8 is the only legal card; tapping it must open the suit dialog before any move is sent.
        final GameView view = showGame(new int[]{createMove(Card_D8), Move_Draw}, createMove(Card_C5),
                new int[]{Card_H10, Card_H11, Card_H12}, hand(Card_D8, Card_H2), hand(Card_H3, Card_H4));

        mHost.tapCard(view, Card_D8);
        assertTrue(latestDialog() instanceof SelectSuitDialog);
        // Choosing spades closes the dialog; settle then waits for the move and the opponent's
        // reply.
        latestDialog().findViewById(R.id.buttonSpades).performClick();
        assertFalse(latestDialog().isShowing());
        mHost.settle();

        // The opponent has no spade: it drew three and passed.
        assertEquals(createMove(Card_D8, Suit_Spades), state().LastMove);
        // The eight has left the hand; only H2 remains.
        assertEquals(hand(Card_H2), state().PlayerHands[0]);
        assertEquals(0, state().PlayerToMove);
    }

    @Test
    public void computerOpponentsPlayInTurn() throws Exception {
        startGame(4);
        final GameView view = showGame(new int[]{createMove(Card_C2), Move_Draw}, createMove(Card_C5),
                new int[]{Card_H13, Card_C10, Card_C11, Card_C12}, hand(Card_C2, Card_H3),
                hand(Card_D8, Card_S4), hand(Card_S5, Card_S6), hand(Card_D2, Card_S7));

        // The answers come while the app is paused, and the opponents still play.
        mHost.touchCard(view, Card_C2);
        mHost.mController.pause();
        mHost.settle();
        mHost.mController.resume();

        // Player 1 plays the eight, player 2 draws three and passes, player 3 plays to a last card.
        assertEquals(createMove(Card_D2), state().LastMove);
        // Player 2 passed with its own two spades plus the three clubs it drew from the deck.
        assertEquals(hand(Card_S5, Card_S6, Card_C10, Card_C11, Card_C12), state().PlayerHands[2]);
        assertEquals(0, state().PlayerToMove);
        // One sound per opponent move, in turn order.
        assertEquals(Arrays.asList(R.raw.voice_female1_diamonds, R.raw.voice_male1_pass, R.raw.voice_female2_lastcard), mHost.sounds());
    }

    @Test
    public void tapOnOpponentsCardFlipsThem() throws Exception {
        final GameView view = startGame(3);
        // The lowest card of player 2, an opponent, so it starts face down.
        final int card = Long.numberOfTrailingZeros(state().PlayerHands[2]);
        assertEquals(backColour(), mHost.colourOf(view, card));

        // Each tap on an opponent's card toggles it: face up now, face down again after the next
        // tap.
        mHost.tapCard(view, card);
        assertNotEquals(backColour(), mHost.colourOf(view, card));

        mHost.tapCard(view, card);
        assertEquals(backColour(), mHost.colourOf(view, card));
    }

    @Test
    public void winOrLoseShowsItsDialog() throws Exception {
        GameView view = startGame(2);
        // Player 0 holds only C2, so playing it empties the hand.
        showGame(new int[]{createMove(Card_C2), Move_Draw}, createMove(Card_C5), new int[]{Card_D10}, hand(Card_C2), hand(Card_S3));
        mHost.tapCard(view, Card_C2);
        // The end dialog is delayed: not shown yet after settle, but shown once the looper's clock
        // has run 1000 ms more.
        assertFalse(latestDialog() instanceof GameWonDialog);
        mHost.idleFor(1000);
        assertTrue(latestDialog() instanceof GameWonDialog);
        assertTrue(latestDialog().isShowing());
        latestDialog().dismiss();

        // Player 0 keeps C3 after playing C2, and the opponent holds only C9, a club like the card
        // on the pile; the test expects the game then to end as a loss.
        showGame(new int[]{createMove(Card_C2), Move_Draw}, createMove(Card_C5), new int[]{Card_D10}, hand(Card_C2, Card_C3), hand(Card_C9));
        mHost.tapCard(view, Card_C2);
        mHost.idleFor(1000);
        assertTrue(latestDialog() instanceof GameLostDialog);
        assertTrue(latestDialog().isShowing());
        assertNotNull(((ImageView) latestDialog().findViewById(R.id.imagePlayer)).getDrawable());
        // Across both games, the losing voice is the only sound a media player was created for.
        assertEquals(Arrays.asList(R.raw.voice_female1_lose), mHost.sounds());
    }

    @Test
    public void endDialogsStartNewGameOrGoBackToMenu() throws Exception {
        final GameView view = startGame(3);
        final int[] legalMoves = {createMove(Card_C2), Move_Draw};
        showGame(legalMoves, createMove(Card_C5), new int[]{Card_D10}, hand(Card_C2), hand(Card_S3), hand(Card_S4));
        mHost.tapCard(view, Card_C2);
        mHost.idleFor(1000);
        // New game must close the dialog and, after settle, show a fresh three-player game that is
        // not finished.
        latestDialog().findViewById(R.id.buttonNewGame).performClick();
        assertFalse(latestDialog().isShowing());
        mHost.settle();
        assertEquals(3, state().PlayerHands.length);
        assertFalse(activity().mCrazyEightsClient.mGame.IsGameFinished);
        // Deck, pile and the three hands together hold all 52 cards.
        assertEquals(52, state().Deck.length + state().DiscardPile.length
                + countCards(state().PlayerHands[0]) + countCards(state().PlayerHands[1]) + countCards(state().PlayerHands[2]));

        showGame(legalMoves, createMove(Card_C5), new int[]{Card_D10}, hand(Card_C2), hand(Card_S3), hand(Card_S4));
        mHost.tapCard(view, Card_C2);
        mHost.idleFor(1000);
        // Menu returns to the welcome screen with nothing left on the back stack.
        latestDialog().findViewById(R.id.buttonMenu).performClick();
        mHost.settle();
        assertTrue(activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof WelcomeFragment);
        assertEquals(0, activity().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void backKeyLeavesGameThenApp() throws Exception {
        final GameView view = startGame(2);
        // The first back press leaves the game for the welcome screen without finishing the
        // activity.
        activity().onBackPressed();
        mHost.settle();
        assertTrue(activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof WelcomeFragment);
        assertFalse(activity().isFinishing());
        // The game screen that was left asks for no more frames.
        final Field frameTime = GameView.class.getDeclaredField("mFrameTime");
        frameTime.setAccessible(true);
        final Object lastFrame = frameTime.get(view);
        mHost.idleFor(100);
        assertEquals(lastFrame, frameTime.get(view));

        // With the welcome screen showing, a second back press finishes the activity.
        activity().onBackPressed();
        assertTrue(activity().isFinishing());
    }

    @Test
    public void keepsGameAcrossRecreation() throws Exception {
        startGame(2);
        final Gson gson = new Gson();
        // The game is compared as JSON before and after, since the recreated activity holds a
        // different object.
        final String game = gson.toJson(activity().mCrazyEightsClient.mGame);

        final Bundle saved = new Bundle();
        // The controller runs the lifecycle down to destroy, saving state into the bundle;
        // setup(saved) builds a new activity from it.
        mHost.mController.pause().saveInstanceState(saved).stop().destroy();
        mHost.mController = Robolectric.buildActivity(MainActivity.class).setup(saved);
        mHost.settle();

        assertEquals(game, gson.toJson(activity().mCrazyEightsClient.mGame));
        final GameView view = activity().findViewById(R.id.game);
        // After recreation the deck's top card is still face down and player 0's lowest card still
        // face up.
        assertEquals(backColour(), mHost.colourOf(view, state().Deck[state().Deck.length - 1]));
        assertNotEquals(backColour(), mHost.colourOf(view, Long.numberOfTrailingZeros(state().PlayerHands[0])));
    }
}
