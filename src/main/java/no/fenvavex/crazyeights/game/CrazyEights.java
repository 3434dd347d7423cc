package no.fenvavex.crazyeights.game;

import no.fenvavex.crazyeights.R;

public class CrazyEights
{
    // Special move
    public static final int Move_Draw = 0;

    // Suits must be in ascending sequence
    public static final int Suit_Clubs = 0;
    public static final int Suit_Diamonds = 1;
    public static final int Suit_Hearts = 2;
    public static final int Suit_Spades = 3;

    // Cards are the rank in the low four bits and the suit above it; zero is a hidden card.
    public static final int Card_Hidden = 0;
    public static final int Card_C1 = 1;
    public static final int Card_C2 = 2;
    public static final int Card_C3 = 3;
    public static final int Card_C4 = 4;
    public static final int Card_C5 = 5;
    public static final int Card_C6 = 6;
    public static final int Card_C7 = 7;
    public static final int Card_C8 = 8;
    public static final int Card_C9 = 9;
    public static final int Card_C10 = 10;
    public static final int Card_C11 = 11;
    public static final int Card_C12 = 12;
    public static final int Card_C13 = 13;
    // Ranks for other suits just add and offset relative to Card_C1.
    public static final int Card_D1 = Card_C1 + (Suit_Diamonds << 4);
    public static final int Card_D2 = Card_D1 + 1;
    public static final int Card_D3 = Card_D2 + 1;
    public static final int Card_D4 = Card_D3 + 1;
    public static final int Card_D5 = Card_D4 + 1;
    public static final int Card_D6 = Card_D5 + 1;
    public static final int Card_D7 = Card_D6 + 1;
    public static final int Card_D8 = Card_D7 + 1;
    public static final int Card_D9 = Card_D8 + 1;
    public static final int Card_D10 = Card_D9 + 1;
    public static final int Card_D11 = Card_D10 + 1;
    public static final int Card_D12 = Card_D11 + 1;
    public static final int Card_D13 = Card_D12 + 1;

    public static final int Card_H1 = Card_C1 + (Suit_Hearts << 4);
    public static final int Card_H2 = Card_H1 + 1;
    public static final int Card_H3 = Card_H2 + 1;
    public static final int Card_H4 = Card_H3 + 1;
    public static final int Card_H5 = Card_H4 + 1;
    public static final int Card_H6 = Card_H5 + 1;
    public static final int Card_H7 = Card_H6 + 1;
    public static final int Card_H8 = Card_H7 + 1;
    public static final int Card_H9 = Card_H8 + 1;
    public static final int Card_H10 = Card_H9 + 1;
    public static final int Card_H11 = Card_H10 + 1;
    public static final int Card_H12 = Card_H11 + 1;
    public static final int Card_H13 = Card_H12 + 1;

    public static final int Card_S1 = Card_C1 + (Suit_Spades << 4);
    public static final int Card_S2 = Card_S1 + 1;
    public static final int Card_S3 = Card_S2 + 1;
    public static final int Card_S4 = Card_S3 + 1;
    public static final int Card_S5 = Card_S4 + 1;
    public static final int Card_S6 = Card_S5 + 1;
    public static final int Card_S7 = Card_S6 + 1;
    public static final int Card_S8 = Card_S7 + 1;
    public static final int Card_S9 = Card_S8 + 1;
    public static final int Card_S10 = Card_S9 + 1;
    public static final int Card_S11 = Card_S10 + 1;
    public static final int Card_S12 = Card_S11 + 1;
    public static final int Card_S13 = Card_S12 + 1;

    // Sorted list of all cards.
    public static final int[] AllCards = new int[]
    {
        Card_C1, Card_C2, Card_C3, Card_C4, Card_C5, Card_C6, Card_C7, Card_C8, Card_C9, Card_C10, Card_C11, Card_C12, Card_C13,
        Card_D1, Card_D2, Card_D3, Card_D4, Card_D5, Card_D6, Card_D7, Card_D8, Card_D9, Card_D10, Card_D11, Card_D12, Card_D13,
        Card_H1, Card_H2, Card_H3, Card_H4, Card_H5, Card_H6, Card_H7, Card_H8, Card_H9, Card_H10, Card_H11, Card_H12, Card_H13,
        Card_S1, Card_S2, Card_S3, Card_S4, Card_S5, Card_S6, Card_S7, Card_S8, Card_S9, Card_S10, Card_S11, Card_S12, Card_S13,
    };

    /**
     * Indexed by the suit value, so the order must match the Suit_ constants.
     */
    public static final String[] SuitNames = new String[]{"Clubs", "Diamonds" , "Hearts", "Spades"};

    // Letter names of cards
    public static final String[] SuitLetters = new String[] {"C","D","H", "S"};
    // Suit announcement sounds, indexed by voice and then by suit.
    public static final int[][] SuitSoundFx =
    {
        // Index 0 is a place holder
        null,
        // Female 1
        {R.raw.voice_female1_clubs, R.raw.voice_female1_diamonds, R.raw.voice_female1_hearts, R.raw.voice_female1_spades},
        // Male 1
        {R.raw.voice_male1_clubs, R.raw.voice_male1_diamonds, R.raw.voice_male1_hearts, R.raw.voice_male1_spades},
        // Female 2
        {R.raw.voice_female2_clubs, R.raw.voice_female2_diamonds, R.raw.voice_female2_hearts, R.raw.voice_female2_spades},
        // Male 2
        {R.raw.voice_male2_clubs, R.raw.voice_male2_diamonds, R.raw.voice_male2_hearts, R.raw.voice_male2_spades},
    };
    // Game lost sounds, indexed by voice.
    public static int[] GameLostSoundFx =
    {
        // Index 0 is a place holder
        0,
        // Female 1
        R.raw.voice_female1_lose,

        // Male 1
        R.raw.voice_male1_lose,

        // Female 2
        R.raw.voice_female2_lose,

        // Male 2
        R.raw.voice_male2_lose,
    };

    // Last card sounds, indexed by voice.
    public static int[] LastCardSoundFx =
    {
        // Index 0 is a place holder
        0,
        // Female 1
        R.raw.voice_female1_lastcard,

        // Male 1
        R.raw.voice_male1_lastcard,

        // Female 2
        R.raw.voice_female2_lastcard,

        // Male 2
        R.raw.voice_male2_lastcard,
    };
    // Pass sounds, indexed by voice.
    public static int[] PassSoundFx =
    {
        // Index 0 is a place holder
        0,
        // Female 1
        R.raw.voice_female1_pass,

        // Male 1
        R.raw.voice_male1_pass,

        // Female 2
        R.raw.voice_female2_pass,

        // Male 2
        R.raw.voice_male2_pass,
    };

    public static int getRank(int card)
    {
        // The rank sits in the low four bits, so it runs 1 to 13 for a real card and is 0 for a
        // hidden card or a draw.
        return card & 15;
    }

    public static int getSuit(int card)
    {
        // Two bits above the rank hold the suit; masking with 3 drops the suit-to-play bits of a
        // move, so this also works on moves. Example: 0x32 (Card_S2) gives 3.
        return (card >> 4) & 3;
    }

    public static int getSuitToPlay(int move)
    {
        // A move keeps the announced suit in bits 6 and 7, above the six card bits.
        return (move >> 6) & 3;
    }

    public static int getCardFromMove(int move)
    {
        // Keeps the low six bits (rank plus suit) and drops the suit to play, so an eight
        // announcing any suit maps back to the same card.
        return move & ((1 << 6) - 1);
    }

    public static long getLegalCards(int[] moves)
    {
        long legalCards = 0;
        for (int move : moves) {
            // Cards run from 1 to 61 (0x3D), so one bit per card fits in a long. A draw move sets
            // bit 0, the hidden card's bit.
            legalCards |= 1L << getCardFromMove(move);
        }

        return legalCards;
    }

    /**
     * Make a human readable name from a move.
     *
     * @param move The move, or zero for a draw
     * @param drawCount The number of draws made so far
     * @return The name of the move.
     */
    public static String moveToString(int move, int drawCount)
    {
        // An eight also shows the suit it announces, read from the suit-to-play bits of the move.
        if(getRank(move) == 8)
        {
            return cardToString(move) + " - " + SuitNames[getSuitToPlay(move)];
        }
        else if(move == Move_Draw && drawCount==3)
        {
            return "Pass";
        }
        else if (move == Move_Draw)
        {
            // The count starts at zero, so the first draw is shown as "Draw 1".
            return "Draw " + (drawCount + 1);
        }
        else
        {
            return cardToString(move);
        }
    }

    /**
     * Convert card to readable string
     * @param card
     * @return String representation of card
     */
    public static String cardToString(int card)
    {
        int suit = getSuit(card);
        int rank = getRank(card);

        // Ranks are printed as numbers, so an ace is "C1" and a king "C13".
        return SuitLetters[suit] + rank;
    }

    public static byte countCards(long cards)
    {

        // Parallel bit count of the card set.
        cards = cards - ((cards >> 1) & 0x5555555555555555L);
        cards = (cards & 0x3333333333333333L) + ((cards >> 2) & 0x3333333333333333L);
        // Bytes are summed by the multiply into the top byte, so the result is at most 64 and fits
        // in a byte.
        return (byte)(((cards + (cards >> 4)) & 0xf0f0f0f0f0f0f0fL) * 0x101010101010101L >> 56);
    }

    public static int createCard(int suit, int rank)
    {
        // Rank must stay within 0..15 or it spills into the suit bits.
        return (suit << 4) + rank;
    }

    public static int createMove(int card)
    {
        // The suit to play is set to the card's own suit.
        card = card | ((card & (3 << 4)) << 2);
        return card;
    }

    public static int createMove(int suit, int rank, int suitToPlay)
    {
        // Same layout as createMove(int, int): rank in bits 0-3, suit in bits 4-5, suit to play in
        // bits 6-7.
        return rank | (suit << 4) | (suitToPlay << 6);
    }

    public static int createMove(int card, int suitToPlay)
    {
        // Masking with 63 clears any suit to play the card already carries, so the new one
        // replaces it.
        return (suitToPlay << 6) | (card & 63);
    }
}
