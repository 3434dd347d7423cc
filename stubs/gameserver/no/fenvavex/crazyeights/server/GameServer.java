// STAND-IN: a plain replacement for the game's server, which is not rebuilt here. It serves the four
// POST endpoints under /api/ that clients/CrazyEightsApiClient calls, with the JSON of the api.models
// classes, and computes every answer from the request with plain Crazy Eights rules; the computer
// plays the first legal move. Started on 127.0.0.1 by the tests, the start, or on its own (main).
package no.fenvavex.crazyeights.server;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import no.fenvavex.crazyeights.api.models.ComputerMoveRequest;
import no.fenvavex.crazyeights.api.models.CreateGameRequest;
import no.fenvavex.crazyeights.api.models.GameResponse;
import no.fenvavex.crazyeights.api.models.GameStateModel;
import no.fenvavex.crazyeights.api.models.MakeMoveRequest;
import no.fenvavex.crazyeights.api.models.PingResponse;
import no.fenvavex.crazyeights.game.CrazyEights;

public class GameServer {
    private static final int MaxDraws = 3;

    private final HttpServer mServer;
    private final Gson mGson = new Gson();
    private final Random mRandom = new Random();

    private interface Endpoint {
        Object answer(String body);
    }

    /** A request that the rules refuse: answered 400 with the message as text. */
    private static class BadRequest extends RuntimeException {
        BadRequest(final String message) {
            super(message);
        }
    }

    /** Serves on 127.0.0.1; port 0 takes a free one. */
    public GameServer(final int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serve("Ping", body -> new PingResponse());
        serve("CreateGame", body -> createGame(mGson.fromJson(body, CreateGameRequest.class).NumPlayers));
        serve("MakeMove", body -> {
            final MakeMoveRequest request = mGson.fromJson(body, MakeMoveRequest.class);
            return makeMove(checked(request.GameState), request.Move);
        });
        serve("ComputerMove", body -> {
            final GameStateModel state = checked(mGson.fromJson(body, ComputerMoveRequest.class).GameState);
            // The first legal move: the first playable card, else the draw or the pass.
            return makeMove(state, legalMoves(state)[0]);
        });
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        final GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in game server at " + server.getUrl());
    }

    private void serve(final String name, final Endpoint endpoint) {
        mServer.createContext("/api/" + name, exchange -> {
            int code = 200;
            String text;
            try (InputStream in = exchange.getRequestBody()) {
                text = mGson.toJson(endpoint.answer(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (BadRequest | JsonParseException e) {
                code = 400;
                text = String.valueOf(e.getMessage());
            }
            System.out.println("GameServer: " + exchange.getRequestURI() + " -> " + code);
            send(exchange, code, text);
        });
    }

    private static void send(final HttpExchange exchange, final int code, final String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                code == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static GameStateModel checked(final GameStateModel state) {
        if (state == null || state.PlayerHands == null || state.Deck == null || state.DiscardPile == null) {
            throw new BadRequest("gameState is missing");
        }
        for (long hand : state.PlayerHands) {
            if (hand == 0L) {
                throw new BadRequest("the game is finished");
            }
        }
        return state;
    }

    private GameResponse createGame(final int numPlayers) {
        if (numPlayers < 2 || numPlayers > 4) {
            throw new BadRequest("numPlayers must be 2, 3 or 4");
        }
        final List<Integer> cards = shuffled(CrazyEights.AllCards);

        final GameStateModel state = new GameStateModel();
        state.PlayerHands = new long[numPlayers];
        final int handSize = numPlayers == 2 ? 7 : 5;
        for (int i = 0; i < handSize * numPlayers; i++) {
            state.PlayerHands[i % numPlayers] |= 1L << cards.remove(cards.size() - 1);
        }
        // An eight is not turned up as the starter: it goes to the bottom of the deck.
        while (CrazyEights.getRank(cards.get(cards.size() - 1)) == 8) {
            cards.add(0, cards.remove(cards.size() - 1));
        }
        final int starter = cards.remove(cards.size() - 1);
        state.DiscardPile = new int[]{starter};
        state.Discards = 1L << starter;
        state.Deck = cards.stream().mapToInt(Integer::intValue).toArray();
        // The starter counts as played by the player before player 0, who moves first.
        state.LastMove = CrazyEights.createMove(starter);
        state.LastPlayer = numPlayers - 1;
        return answer(state, state.LastMove, state.LastPlayer);
    }

    private List<Integer> shuffled(final int[] cards) {
        final List<Integer> list = new ArrayList<>();
        for (int card : cards) {
            list.add(card);
        }
        Collections.shuffle(list, mRandom);
        return list;
    }

    private static boolean isPlayable(final GameStateModel state, final int card) {
        return CrazyEights.getSuit(card) == CrazyEights.getSuitToPlay(state.LastMove)
                || CrazyEights.getRank(card) == CrazyEights.getRank(state.LastMove)
                || CrazyEights.getRank(card) == 8;
    }

    /** The playable cards of the player to move, then 0: a draw below three draws, else the pass. */
    private static int[] legalMoves(final GameStateModel state) {
        final long hand = state.PlayerHands[state.PlayerToMove];
        final List<Integer> moves = new ArrayList<>();
        for (int card : CrazyEights.AllCards) {
            if ((hand & (1L << card)) != 0L && isPlayable(state, card)) {
                moves.add(CrazyEights.createMove(card));
            }
        }
        moves.add(CrazyEights.Move_Draw);
        return moves.stream().mapToInt(Integer::intValue).toArray();
    }

    private GameResponse makeMove(final GameStateModel state, final int move) {
        final int player = state.PlayerToMove;
        final int numPlayers = state.PlayerHands.length;
        if (move == CrazyEights.Move_Draw) {
            if (state.DrawCount < MaxDraws && state.Deck.length > 0) {
                final int card = state.Deck[state.Deck.length - 1];
                state.Deck = Arrays.copyOf(state.Deck, state.Deck.length - 1);
                state.PlayerHands[player] |= 1L << card;
                state.DrawCount++;
            } else {
                // The pass; also when the deck and the pile under its top card are both empty.
                state.DrawCount = 0;
                state.PlayerToMove = (player + 1) % numPlayers;
            }
        } else {
            final int card = CrazyEights.getCardFromMove(move);
            if ((state.PlayerHands[player] & (1L << card)) == 0L || !isPlayable(state, card)) {
                throw new BadRequest("illegal move " + CrazyEights.moveToString(move, state.DrawCount));
            }
            state.PlayerHands[player] &= ~(1L << card);
            state.DiscardPile = Arrays.copyOf(state.DiscardPile, state.DiscardPile.length + 1);
            state.DiscardPile[state.DiscardPile.length - 1] = card;
            state.Discards |= 1L << card;
            // An eight names the suit of the move; any other card asks for its own suit.
            state.LastMove = CrazyEights.getRank(card) == 8 ? CrazyEights.createMove(card, CrazyEights.getSuitToPlay(move)) : CrazyEights.createMove(card);
            state.LastPlayer = player;
            state.DrawCount = 0;
            if (state.PlayerHands[player] != 0L) {
                state.PlayerToMove = (player + 1) % numPlayers;
            }
        }
        state.NumMoves++;

        if (state.Deck.length == 0 && state.DiscardPile.length > 1) {
            // The pile under its top card is shuffled back into the deck.
            final int top = state.DiscardPile[state.DiscardPile.length - 1];
            state.Deck = shuffled(Arrays.copyOf(state.DiscardPile, state.DiscardPile.length - 1)).stream().mapToInt(Integer::intValue).toArray();
            state.DiscardPile = new int[]{top};
            state.Discards = 1L << top;
        }
        return answer(state, move, player);
    }

    private static GameResponse answer(final GameStateModel state, final int move, final int player) {
        final GameResponse response = new GameResponse();
        response.Move = move;
        response.Player = player;
        response.GameState = state;
        response.IsGameFinished = state.PlayerHands[player] == 0L;
        response.Winner = response.IsGameFinished ? player : 0;
        response.LegalMoves = response.IsGameFinished ? new int[0] : legalMoves(state);
        return response;
    }
}
