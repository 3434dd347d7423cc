/*
 * Checks the static helpers of CrazyEights: packing a card and a suit into a move and reading them
 * back, the card bitmask built from a list of legal moves, counting cards in a bitmask, and the
 * text forms of moves and cards.
 */
package no.fenvavex.crazyeights.game;

import static no.fenvavex.crazyeights.game.CrazyEights.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrazyEightsTest {

    @Test
    public void movesCarryTheCardAndTheSuitToPlay() {
        // A plain card asks for its own suit.
        assertEquals(Suit_Diamonds, getSuitToPlay(createMove(Card_D5)));
        assertEquals(Card_D5, getCardFromMove(createMove(Card_D5)));
        // An eight names another suit, which replaces any suit the move already carried.
        final int move = createMove(createMove(Card_H8), Suit_Spades);
        assertEquals(Suit_Spades, getSuitToPlay(move));
        assertEquals(Card_H8, getCardFromMove(move));
        assertEquals(Suit_Hearts, getSuit(move));
        assertEquals(8, getRank(move));
        // Building the move from suit, rank and suit to play gives the same value as createMove on
        // the eight.
        assertEquals(move, createMove(Suit_Hearts, 8, Suit_Spades));
        assertEquals(Card_S13, createCard(Suit_Spades, 13));
    }

    @Test
    public void legalCardsAndCounts() {
        // Each card move sets its card's bit; the extra 1L in the expected mask comes with
        // Move_Draw.
        assertEquals((1L << Card_C2) | (1L << Card_H8) | 1L,
                getLegalCards(new int[]{createMove(Card_C2), createMove(Card_H8, Suit_Clubs), Move_Draw}));
        assertEquals(0, countCards(0L));
        assertEquals(2, countCards((1L << Card_C1) | (1L << Card_S13)));
        long all = 0L;
        // All cards set in one long give a count of 52.
        for (int card : AllCards) {
            all |= 1L << card;
        }
        assertEquals(52, countCards(all));
    }

    @Test
    public void movesReadAsText() {
        assertEquals("D8 - Spades", moveToString(createMove(Card_D8, Suit_Spades), 0));
        // A draw's text follows the draw count: 0 gives Draw 1, 2 gives Draw 3, and 3 gives Pass.
        assertEquals("Draw 1", moveToString(Move_Draw, 0));
        assertEquals("Draw 3", moveToString(Move_Draw, 2));
        assertEquals("Pass", moveToString(Move_Draw, 3));
        assertEquals("H12", moveToString(createMove(Card_H12), 1));
        assertEquals("C1", cardToString(Card_C1));
    }
}
