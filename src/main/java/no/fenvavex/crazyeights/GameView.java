/*
 * Renders a Crazy Eights table and turns taps into moves, with every card shown as an animated
 * sprite. Game states arrive through the GameListener callbacks, which replace mGame and call
 * updateGame; that gives each card a 500 ms move toward its deck, pile or hand slot and rebuilds
 * the list of cards to draw. The Choreographer frame loop in doFrame advances those animations and
 * invalidates the view while any are running, and onDraw paints the visible cards, then the
 * opponent icons. onSizeChanged must compute the sizes before sprites are created, since new
 * sprites start at the deck position. After each result the view asks the client for computer
 * moves until it is the local player's turn again.
 */
package no.fenvavex.crazyeights;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import no.fenvavex.crazyeights.api.models.GameResponse;
import no.fenvavex.crazyeights.api.models.PingResponse;
import no.fenvavex.crazyeights.clients.GameListener;
import no.fenvavex.crazyeights.game.CrazyEights;
import no.fenvavex.crazyeights.loggers.MyLog;

public class GameView extends View implements Choreographer.FrameCallback, GameListener {

    /**
     * Timestamp in nanoseconds of the latest Choreographer frame; new animations start from it, so
     * start and end times share the frame clock.
     */
    private long mFrameTime;

    private final MainActivity mActivity;
    private final Handler mHandler;

    private final static int FaceBlend_FaceDown = 0;
    private final static int FaceBlend_FaceUp = 255;

    private int mDeckPositionX;
    private int mDeckPositionY;

    private int mCardPadding;
    private int mCardWidth;
    private int mCardHeight;

    /**
     * Half of the card width and height; card positions are stored as centres and turned into
     * rects with these.
     */
    private int mCardWidth2;
    private int mCardHeight2;

    private int mPilePositionX;
    private int mPilePositionY;

    private int mOpponentCardPadding;
    private int mOpponentCardWidth;
    private int mOpponentCardHeight;

    private int mPlayerWidth;
    private int mPlayerHeight;

    /**
     * Search budget passed to computerMove each time a computer player is asked to move.
     */
    private int mIterations;

    /**
     * Seat of the local player; it is set to 0 and never changed, and it is the one hand drawn
     * face up at the bottom.
     */
    private int mPlayerId;
    /**
     * Centre of each opponent's icon, indexed by player id; updateGame fills these and drawGame
     * and the suit marker read them.
     */
    private final int[] mPlayerPositionsX;
    private final int[] mPlayerPositionsY;

    /**
     * Latest game state from the client; every layout, click and draw decision reads it, and each
     * listener callback replaces it.
     */
    private GameResponse mGame;
    private final Bitmap[] mPlayerBitmaps;
    private final Bitmap[] mPlayingCardsBitmaps;
    private final Drawable[] mSuitDrawables;

    /**
     * Sprite under the finger since ACTION_DOWN; it is drawn tinted and must still be under the
     * finger on ACTION_UP for the click to count.
     */
    private CardSprite mSelectedCard;

    /**
     * Sprites indexed by card value, the same value used as the bit position in the 64-bit hand
     * masks, so card values stay below 64.
     */
    private final CardSprite[] mCards;
    /**
     * Sprites in draw order; later entries are drawn on top, and hit-testing walks it backwards so
     * the top card wins.
     */
    private final ArrayList<CardSprite> mVisibleCards;
    private final ColorFilter mSelectedCardColorFilter;

    /**
     * Toggled by tapping any opponent card; when true, opponent hands animate to face up on the
     * next updateGame.
     */
    private boolean mShowOpponentsCards;
    private final Bitmap mFaceDownBitmap;

    private int mViewWidth;
    private int mViewHeight;
    private float mDisplayDensity;

    public GameView(Context context) {
        this(context, null);
    }

    /**
     * Loads every bitmap once and starts the frame loop; sizes are left for onSizeChanged, which
     * runs once the view is measured.
     */
    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mIterations = 20000;
        mSuitDrawables = new Drawable[4];
        mFrameTime = System.nanoTime();
        mPlayerBitmaps = new Bitmap[8];
        // Indexed by card value like mCards; only four runs of 13 entries are filled below and the
        // other slots stay null.
        mPlayingCardsBitmaps = new Bitmap[64];
        mCards = new CardSprite[64];
        mVisibleCards = new ArrayList<>();
        mPlayerId = 0;
        mPlayerPositionsX = new int[8];
        mPlayerPositionsY = new int[8];
        mHandler = new Handler();

        mActivity = context instanceof MainActivity ? (MainActivity)context : null;
        // Takes the game the client already holds, so the view can lay out a game that was created
        // before it existed.
        mGame = mActivity.mCrazyEightsClient.mGame;
        mDisplayDensity = getResources().getDisplayMetrics().density;

        mSelectedCardColorFilter = new LightingColorFilter(Color.LTGRAY, 0);

        // Icons are loaded only for indices 1 to 3; index 0 is mPlayerId, whose icon drawGame
        // skips.
        mPlayerBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.player_icon_04);
        mPlayerBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.player_icon_08);
        mPlayerBitmaps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.player_icon_06);

        mSuitDrawables[0] = getResources().getDrawable(R.drawable.suit_00, null);
        mSuitDrawables[1] = getResources().getDrawable(R.drawable.suit_01, null);
        mSuitDrawables[2] = getResources().getDrawable(R.drawable.suit_02, null);
        mSuitDrawables[3] = getResources().getDrawable(R.drawable.suit_03, null);

        // Shared card back, drawn under every card whose face is not fully shown.
        mFaceDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_00);

        {
            // Each decoded face is stored at the card value it shows, so drawCardSprite can index
            // mPlayingCardsBitmaps by sprite.mCard directly.
            mPlayingCardsBitmaps[17] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_14);
            mPlayingCardsBitmaps[18] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_15);
            mPlayingCardsBitmaps[19] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_16);
            mPlayingCardsBitmaps[20] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_17);
            mPlayingCardsBitmaps[21] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_18);
            mPlayingCardsBitmaps[22] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_19);
            mPlayingCardsBitmaps[23] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_20);
            mPlayingCardsBitmaps[24] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_21);
            mPlayingCardsBitmaps[25] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_22);
            mPlayingCardsBitmaps[26] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_23);
            mPlayingCardsBitmaps[27] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_24);
            mPlayingCardsBitmaps[28] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_25);
            mPlayingCardsBitmaps[29] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_26);
        }

        {
            mPlayingCardsBitmaps[33] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_01);
            mPlayingCardsBitmaps[34] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_02);
            mPlayingCardsBitmaps[35] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_03);
            mPlayingCardsBitmaps[36] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_04);
            mPlayingCardsBitmaps[37] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_05);
            mPlayingCardsBitmaps[38] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_06);
            mPlayingCardsBitmaps[39] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_07);
            mPlayingCardsBitmaps[40] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_08);
            mPlayingCardsBitmaps[41] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_09);
            mPlayingCardsBitmaps[42] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_10);
            mPlayingCardsBitmaps[43] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_11);
            mPlayingCardsBitmaps[44] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_12);
            mPlayingCardsBitmaps[45] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_13);
        }

        {
            mPlayingCardsBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_27);
            mPlayingCardsBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_28);
            mPlayingCardsBitmaps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_29);
            mPlayingCardsBitmaps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_30);
            mPlayingCardsBitmaps[5] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_31);
            mPlayingCardsBitmaps[6] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_32);
            mPlayingCardsBitmaps[7] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_33);
            mPlayingCardsBitmaps[8] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_34);
            mPlayingCardsBitmaps[9] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_35);
            mPlayingCardsBitmaps[10] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_36);
            mPlayingCardsBitmaps[11] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_37);
            mPlayingCardsBitmaps[12] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_38);
            mPlayingCardsBitmaps[13] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_39);
        }

        {
            mPlayingCardsBitmaps[49] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_40);
            mPlayingCardsBitmaps[50] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_41);
            mPlayingCardsBitmaps[51] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_42);
            mPlayingCardsBitmaps[52] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_43);
            mPlayingCardsBitmaps[53] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_44);
            mPlayingCardsBitmaps[54] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_45);
            mPlayingCardsBitmaps[55] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_46);
            mPlayingCardsBitmaps[56] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_47);
            mPlayingCardsBitmaps[57] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_48);
            mPlayingCardsBitmaps[58] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_49);
            mPlayingCardsBitmaps[59] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_50);
            mPlayingCardsBitmaps[60] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_51);
            mPlayingCardsBitmaps[61] = BitmapFactory.decodeResource(getResources(), R.drawable.playing_cards_52);
        }

        // Starts a self-renewing frame loop; doFrame reposts itself every frame until the view is
        // detached.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Choreographer.getInstance().removeFrameCallback(this);
        super.onDetachedFromWindow();
    }

    /**
     * Reposts itself before doing any work, so the loop keeps running even when no animation is
     * active and a later updateGame is picked up on the next frame.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        mFrameTime = frameTimeNanos;
        Choreographer.getInstance().postFrameCallback(this);

        int animationCount = 0;
        for(int card : CrazyEights.AllCards) {
            CardSprite sprite = mCards[card];
            if(sprite == null || sprite.mAnimation == null)
                continue;

            // Update runs before the done check, so a finished animation first snaps the sprite to
            // its end rect and blend.
            sprite.mAnimation.update(mFrameTime);
            if(sprite.mAnimation.isDone(mFrameTime))
                sprite.mAnimation = null;

            // Counted even when the animation was just cleared, so the frame that reaches the end
            // state is still redrawn.
            animationCount++;
        }

        if(animationCount > 0)
            invalidate();
    }

    /**
     * A press selects the topmost card under the finger, and the release fires a click only on
     * that same card; any release clears the selection.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        int action = event.getAction();

        switch(action) {
            case MotionEvent.ACTION_DOWN: {
                CardSprite sprite = insideVisibleCards(x, y);
                if(sprite != null) {
                    mSelectedCard = sprite;
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                CardSprite sprite = insideVisibleCards(x, y);
                if(sprite != null && sprite == mSelectedCard)
                    onClickCard(sprite);

                mSelectedCard = null;
                invalidate();
                break;
            }
        }

        // Returning true for ACTION_DOWN is what makes Android deliver the matching ACTION_UP to
        // this view.
        return true;
    }

    /**
     * Walks from the end because drawVisibleCards paints in list order, so the last matching
     * sprite is the one seen on top; returns null when no visible card contains the point.
     */
    private CardSprite insideVisibleCards(int x, int y) {
        for(int i = mVisibleCards.size() - 1; i >= 0; i--) {
            CardSprite sprite = mVisibleCards.get(i);
            if(sprite.mRect.contains(x, y))
                return sprite;
        }

        return null;
    }

    /**
     * Ignored once the game is over. On the local player's turn, tapping the top deck card draws
     * and tapping a legal card plays it, with eights first asking for a suit. Any other tap on an
     * opponent's card flips all opponent hands.
     */
    private void onClickCard(CardSprite sprite) {
        if(mGame.IsGameFinished)
            return;

        MyLog.d("onClickCard: " + CrazyEights.cardToString(sprite.mCard));

        if(mGame.GameState.PlayerToMove == mPlayerId) {
            // The deck is clickable but only if it's the topmost card.
            if(mGame.GameState.Deck.length > 0) {
                // The top of the deck is the last array element; the draw move is sent to draw it.
                int topCard = mGame.GameState.Deck[mGame.GameState.Deck.length - 1];
                if(topCard == sprite.mCard) {
                    mActivity.mCrazyEightsClient.makeMove(CrazyEights.Move_Draw);
                    return;
                }
            }

            // Move a card
            long legalMoves = CrazyEights.getLegalCards(mGame.LegalMoves);
            // Legal moves arrive as a card bitmask, so a card is playable when its bit, 1L <<
            // card, is set.
            if((legalMoves & (1L << sprite.mCard)) != 0L) {
                if(CrazyEights.getRank(sprite.mCard) == 8) {
                    showSelectSuitDialog(sprite.mCard);
                } else {
                    mActivity.mCrazyEightsClient.makeMove(CrazyEights.createMove(sprite.mCard));
                }
                return;
            }
        }

        // Flip opponents cards
        for(int i = 0; i < mGame.GameState.PlayerHands.length; i++) {
            if(i == mPlayerId)
                continue;

            // The tapped card belongs to this opponent if its bit is set in the hand mask; the
            // first match toggles the flag and relays the cards.
            long opponentsHand = mGame.GameState.PlayerHands[i];
            if((opponentsHand & (1L << sprite.mCard)) != 0L) {
                mShowOpponentsCards = !mShowOpponentsCards;
                updateGame(mViewWidth, mViewHeight);
                return;
            }
        }
    }

    /**
     * The suit dialog is given the eight and takes over sending the move, so no move is sent from
     * here.
     */
    private void showSelectSuitDialog(int card) {
        SelectSuitDialog dialog = new SelectSuitDialog(mActivity, card);
        dialog.show();
    }

    /**
     * Waits one second so the final cards can finish their 500 ms animations before the dialog
     * covers the table.
     */
    private void showGameOverDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because mGame may have been replaced during the delay.
                if(!mGame.IsGameFinished)
                    return;

                Dialog dialog;
                if(mGame.Winner == mPlayerId) {
                    dialog = new GameWonDialog(mActivity);
                } else {
                    // The losing dialog shows the winner's icon, and a sound picked by the
                    // winner's id plays alongside it.
                    dialog = new GameLostDialog(mActivity, mPlayerBitmaps[mGame.Winner]);
                    mActivity.playSoundFx(CrazyEights.GameLostSoundFx[mGame.Winner]);
                }

                dialog.show();
            }
        }, 1000);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        MyLog.d("GameView.onSizeChanged(" + w + ", " + h + ", " + oldw + ", " + oldh + ")");

        mViewWidth = w;
        mViewHeight = h;

        // Order matters: sizes and deck position first, then fresh sprites stacked on the deck,
        // then updateGame animates every card out to its slot.
        calculateDisplayDensity(mViewWidth, mViewHeight);
        createCardSprites();
        updateGame(mViewWidth, mViewHeight);
    }

    /**
     * Scales a 350 by 635 layout to fit the view, using the smaller ratio so both axes fit. With
     * 1080 by 1920 the factor is min(3.086, 3.024) = 3.024, giving cards 302 px wide and 15 px
     * padding. Card and icon heights keep the aspect ratio of their bitmaps.
     */
    private void calculateDisplayDensity(int w, int h) {
        // Overwrites the system density read in the constructor; from here on all sizes follow the
        // view size.
        mDisplayDensity = Math.min(w / 350.f, h / 635.f);

        Bitmap bmp = mPlayingCardsBitmaps[1];
        float cardRatio = (float)bmp.getHeight() / (float)bmp.getWidth();

        mCardWidth = Math.round(100.f * mDisplayDensity);
        mCardHeight = Math.round(100.f * mDisplayDensity * cardRatio);
        mCardWidth2 = mCardWidth / 2;
        mCardHeight2 = mCardHeight / 2;

        mOpponentCardWidth = Math.round(50.f * mDisplayDensity);
        mOpponentCardHeight = Math.round(50.f * mDisplayDensity * cardRatio);

        mCardPadding = Math.round(5.f * mDisplayDensity);
        mOpponentCardPadding = Math.round(2.5f * mDisplayDensity);

        // Player icon size follows the icon at index 1, which is one of the three loaded icons.
        float playerRatio = (float)mPlayerBitmaps[1].getHeight() / (float)mPlayerBitmaps[1].getWidth();
        mPlayerWidth = Math.round(100 * mDisplayDensity);
        mPlayerHeight = Math.round(100 * mDisplayDensity * playerRatio);

        // Visual position
        mDeckPositionX = ((w + mCardWidth) / 2) + mCardPadding;
        mDeckPositionY = h / 2;
        // Deck and pile sit on either side of the centre line with a gap of two paddings; with w =
        // 1080 and a 302 px card the deck centre is at x = 706 and the pile centre at x = 374.
        mPilePositionX = ((w - mCardWidth) / 2) - mCardPadding;
        mPilePositionY = h / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawGame(canvas);
    }

    /**
     * Cards are painted first so the opponent icons and the suit marker appear over them.
     */
    private void drawGame(Canvas canvas) {
        drawVisibleCards(canvas);

        int playerCount = mGame.GameState.PlayerHands.length;
        for(int i = 0; i < playerCount; i++) {
            if(i == mPlayerId)
                continue;

            drawSprite(canvas, mPlayerBitmaps[i], mPlayerPositionsX[i], mPlayerPositionsY[i], mPlayerWidth, mPlayerHeight);
        }

        // After someone else plays an eight, the suit they named is shown over that player's icon.
        if(mGame.GameState.LastPlayer != mPlayerId && CrazyEights.getRank(mGame.GameState.LastMove) == 8) {
            int suit = CrazyEights.getSuitToPlay(mGame.GameState.LastMove);
            // This Drawable overload treats 75 as a half-extent, so the marker is 150 px square in
            // raw pixels, not scaled by mDisplayDensity.
            drawSprite(canvas, mSuitDrawables[suit], mPlayerPositionsX[mGame.GameState.LastPlayer], mPlayerPositionsY[mGame.GameState.LastPlayer], 75, 75);
        }
    }

    private void drawVisibleCards(Canvas canvas) {
        for(CardSprite sprite : mVisibleCards) {
            drawCardSprite(canvas, sprite);
        }
    }

    /**
     * Base for time-driven sprite changes; start and end times are nanoseconds on the
     * Choreographer clock.
     */
    private abstract static class CardAnimation {
        public long mEndAt;
        public long mStartedAt;
        public final CardSprite mCardSprite;

        public CardAnimation(CardSprite cardSprite) {
            mCardSprite = cardSprite;
        }

        /**
         * Only true strictly after the end time, so the frame at mEndAt still runs update and
         * applies the end state.
         */
        public boolean isDone(long now) {
            return now > mEndAt;
        }

        public abstract void update(long now);
    }

    /**
     * Moves a sprite linearly between two rects while fading its face from one blend value to
     * another.
     */
    private static class CardAnimationMove extends CardAnimation {
        public Rect mStartRect;
        public Rect mEndRect;
        public int mStartFaceDown;
        public int mEndFaceDown;

        public CardAnimationMove(CardSprite sprite) {
            super(sprite);
        }

        @Override
        public void update(long now) {
            // Before the start time it holds the start state; from the end time on it holds the
            // end state.
            if(now <= mStartedAt) {
                mCardSprite.mRect.set(mStartRect);
                mCardSprite.mFaceBlend = mStartFaceDown;
                return;
            }

            if(now >= mEndAt) {
                mCardSprite.mRect.set(mEndRect);
                mCardSprite.mFaceBlend = mEndFaceDown;
                return;
            }

            // Fraction of the duration elapsed; with a 500 ms animation, 125 ms in gives 0.25, so
            // a left edge going from 0 to 100 becomes 25.
            double progress = (double)(now - mStartedAt) / (double)(mEndAt - mStartedAt);

            int left = (int)Math.round(mStartRect.left + (progress * (mEndRect.left - mStartRect.left)));
            int top = (int)Math.round(mStartRect.top + (progress * (mEndRect.top - mStartRect.top)));
            int right = (int)Math.round(mStartRect.right + (progress * (mEndRect.right - mStartRect.right)));
            int bottom = (int)Math.round(mStartRect.bottom + (progress * (mEndRect.bottom - mStartRect.bottom)));

            mCardSprite.mRect.set(left, top, right, bottom);
            // The blend is interpolated the same way; halfway from 0 to 255 it is round(127.5) =
            // 128.
            mCardSprite.mFaceBlend = (int)Math.round(mStartFaceDown + (progress * (mEndFaceDown - mStartFaceDown)));
        }
    }

    /**
     * One card's drawn state: its rect in view pixels, its face blend and any running animation.
     */
    private static class CardSprite {
        public int mCard;
        public final Rect mRect;
        /**
         * Opacity of the face over the back, from FaceBlend_FaceDown (0, back only) to
         * FaceBlend_FaceUp (255, face only).
         */
        public int mFaceBlend;
        public CardAnimation mAnimation;
        /**
         * Each sprite has its own Paint because its color filter and alpha are set on every draw.
         */
        public Paint mPaint;

        public CardSprite(int card) {
            mCard = card;
            mPaint = new Paint();
            mRect = new Rect();
        }
    }

    /**
     * Replaces every sprite, so all cards start again face down at the deck centre with no
     * animation; the visible list is cleared because it held the old sprites.
     */
    private void createCardSprites() {
        mVisibleCards.clear();
        for(int card : CrazyEights.AllCards) {
            CardSprite sprite = new CardSprite(card);
            // Uses the deck position from calculateDisplayDensity, so it must run after that.
            sprite.mRect.set(mDeckPositionX - mCardWidth2, mDeckPositionY - mCardHeight2, mDeckPositionX + mCardWidth2, mDeckPositionY + mCardHeight2);
            sprite.mFaceBlend = FaceBlend_FaceDown;
            mCards[card] = sprite;
        }
    }

    /**
     * Rebuilds the visible list in the order deck, pile, local hand and opponent hands, which is
     * also the draw order. Each card gets a new animation from its current rect, so cards already
     * moving carry on from where they are.
     */
    private void updateGame(int w, int h) {
        mVisibleCards.clear();
        int playerCount = mGame.GameState.PlayerHands.length;

        // Deck
        for(int i = 0; i < mGame.GameState.Deck.length; i++) {
            // Only the top four cards of the deck are drawn and hit-tested; the rest still move to
            // the deck but stay hidden beneath.
            boolean visible = i >= mGame.GameState.Deck.length - 4;
            moveCardSprite(mGame.GameState.Deck[i], mDeckPositionX, mDeckPositionY, mCardWidth, mCardHeight, FaceBlend_FaceDown, visible);
        }

        // Pile
        for(int i = 0; i < mGame.GameState.DiscardPile.length; i++) {
            boolean visible = i >= mGame.GameState.DiscardPile.length - 4;
            moveCardSprite(mGame.GameState.DiscardPile[i], mPilePositionX, mPilePositionY, mCardWidth, mCardHeight, FaceBlend_FaceUp, visible);
        }

        // Hands
        int playerSpacerWidth = (w / (playerCount - 1));
        // The width is split into playerCount - 1 equal slots, one per opponent, so at least two
        // hands are needed. With w = 1080 and four players, each slot is 360 px wide.
        int opponentCardsWidth = playerSpacerWidth - (2 * mOpponentCardPadding);
        int playerDelta = (playerSpacerWidth - mPlayerWidth) / 2;

        int drawnOpponent = 0;

        for(int i = 0; i < playerCount; i++) {
            long hand = mGame.GameState.PlayerHands[i];
            if(mPlayerId == i) {
                // The local hand spans the full width, with its centre line half a card above the
                // bottom, so the cards rest on the bottom edge.
                updatePlayerCards(hand, 0, h - (mCardHeight2), w, mCardWidth, mCardHeight, mCardPadding, FaceBlend_FaceUp);
            } else {
                // Icon centred in its slot; with 360 px slots and a 302 px icon, playerDelta is 29
                // and the centres fall at 180, 540 and 900.
                mPlayerPositionsX[i] = playerDelta + (drawnOpponent * playerSpacerWidth) + (mPlayerWidth / 2);
                mPlayerPositionsY[i] = mPlayerHeight / 2;
                // Opponent cards sit in a row just under the icon, inside the slot less padding on
                // each side.
                updatePlayerCards(hand,
                        mPlayerPositionsX[i] - (opponentCardsWidth / 2),
                        mPlayerPositionsY[i] + ((mPlayerHeight + mOpponentCardHeight) / 2) + mCardPadding,
                        opponentCardsWidth,
                        mOpponentCardWidth,
                        mOpponentCardHeight,
                        mOpponentCardPadding,
                        mShowOpponentsCards ? FaceBlend_FaceUp : FaceBlend_FaceDown
                );
                // Slots are counted separately from player ids, so skipping the local player
                // leaves no empty slot.
                drawnOpponent++;
            }
        }
    }

    /**
     * Spreads a hand across cardsWidth, centred, in the order of CrazyEights.AllCards. The step
     * between card centres is at most a card width plus padding, and cards overlap when there are
     * too many to fit. startX is used as a card centre.
     */
    private void updatePlayerCards(long hand, int startX, int y, int cardsWidth, int cardWidth, int cardHeight, int cardPadding, int faceBlend) {
        int numCards = CrazyEights.countCards(hand);
        int cardsWidth2 = cardsWidth - cardWidth;
        // Example: 5 cards 302 px wide in 1080 px with 15 px padding gives min(317, 778 / 4 = 194)
        // = 194, so the cards overlap.
        int deltaCardPadding = numCards <= 1 ? 0 : Math.min(cardPadding + cardWidth, cardsWidth2 / (numCards - 1));
        int totalHandWidth = numCards <= 1 ? cardWidth : cardWidth + (deltaCardPadding * (numCards - 1));
        // Centres the hand: in the example the total width is 302 + 4 * 194 = 1078, so the first
        // centre lands at 152. A single card is centred at cardsWidth / 2, and an empty hand
        // places nothing.
        startX += (cardsWidth - totalHandWidth + cardWidth) / 2;

        for(int card : CrazyEights.AllCards) {
            if((hand & (1L << card)) == 0L)
                continue;

            moveCardSprite(card, startX, y, cardWidth, cardHeight, faceBlend, true);
            startX += deltaCardPadding;
        }
    }

    /**
     * Starts a 500 ms move from the sprite's current rect and blend to a rect centred on (x, y)
     * with blend faceDown, replacing any running animation; visible sprites are also added to the
     * draw list.
     */
    private CardAnimationMove moveCardSprite(int card, int x, int y, int cardWidth, int cardHeight, int faceDown, boolean visible) {
        int cardWidth2 = cardWidth / 2;
        int cardHeight2 = cardHeight / 2;
        // 500 ms written in nanoseconds to match the frame times.
        long time = 500 * 1000000L;

        CardSprite sprite = mCards[card];
        CardAnimationMove animation = new CardAnimationMove(sprite);
        animation.mStartedAt = mFrameTime;
        // Copied because the sprite's rect keeps changing while the animation runs.
        animation.mStartRect = new Rect(sprite.mRect);
        animation.mStartFaceDown = sprite.mFaceBlend;
        animation.mEndAt = mFrameTime + time;
        animation.mEndRect = new Rect(x - cardWidth2, y - cardHeight2, x + cardWidth2, y + cardHeight2);
        animation.mEndFaceDown = faceDown;

        // Takes effect on the next doFrame, which also triggers the redraw.
        sprite.mAnimation = animation;

        if(visible)
            mVisibleCards.add(sprite);

        return animation;
    }

    /**
     * The back is drawn opaque whenever the face is not fully up, then the face is drawn over it
     * at the blend alpha, so a flip cross-fades. The pressed card is drawn through a light grey
     * lighting filter, which darkens it.
     */
    private void drawCardSprite(Canvas canvas, CardSprite sprite) {
        if(mSelectedCard == sprite)
            sprite.mPaint.setColorFilter(mSelectedCardColorFilter);
        else
            sprite.mPaint.setColorFilter(null);

        // At blend 255 the back would be fully hidden, so it is skipped.
        if(sprite.mFaceBlend < FaceBlend_FaceUp) {
            sprite.mPaint.setAlpha(FaceBlend_FaceUp);
            canvas.drawBitmap(mFaceDownBitmap, null, sprite.mRect, sprite.mPaint);
        }

        // At blend 0 the face would be invisible, so it is skipped.
        if(sprite.mFaceBlend > FaceBlend_FaceDown) {
            sprite.mPaint.setAlpha(sprite.mFaceBlend);
            canvas.drawBitmap(mPlayingCardsBitmaps[sprite.mCard], null, sprite.mRect, sprite.mPaint);
        }
    }

    /**
     * Here w and h are half-extents, so the drawn box is twice their size.
     */
    private void drawSprite(Canvas canvas, Drawable drawable, int x, int y, int w, int h) {
        drawable.setBounds(x - w, y - h, x + w, y + h);
        drawable.draw(canvas);
    }

    /**
     * Here w and h are full sizes, halved by the shifts; a null source rect draws the whole bitmap
     * scaled into the destination.
     */
    private Rect drawSprite(Canvas canvas, Bitmap bitmap, int x, int y, int w, int h) {
        Rect sourceRect = null;
        int hw = w >> 1;
        int hh = h >> 1;

        Rect destRect = new Rect(x - hw, y - hh, x + hw, y + hh);
        canvas.drawBitmap(bitmap, sourceRect, destRect, null);
        return destRect;
    }

    /**
     * A new game rebuilds every sprite, so all cards deal out from the deck again.
     */
    @Override
    public void onCreateGame(GameResponse game) {
        mGame = game;
        createCardSprites();
        updateGame(mViewWidth, mViewHeight);
    }

    /**
     * Handles the result of the local player's move: it lays out the new state, then either lets
     * the local player act, asks for a computer move, or schedules the game over dialog.
     */
    @Override
    public void onMakeMove(GameResponse game) {
        mGame = game;
        updateGame(mViewWidth, mViewHeight);

        if(!mGame.IsGameFinished) {
            if(mGame.GameState.PlayerToMove == mPlayerId) {
                // After three draws, when only one legal move is left, it is sent without waiting
                // for a tap.
                if(mGame.GameState.DrawCount == 3 && mGame.LegalMoves.length == 1) {
                    MyLog.d("Auto pass after 3 cards drawn");
                    mActivity.mCrazyEightsClient.makeMove(mGame.LegalMoves[0]);
                }
            } else {
                String player = "MonteCarloPlayer";
                mActivity.mCrazyEightsClient.computerMove(player, mIterations);
            }
        } else {
            showGameOverDialog();
        }
    }

    /**
     * Handles a computer's move: it lays out the state, plays at most one sound for that move, and
     * requests the next computer move while the turn is not the local player's, so computer turns
     * chain through this callback.
     */
    @Override
    public void onComputerMove(GameResponse game) {
        mGame = game;
        updateGame(mViewWidth, mViewHeight);

        if(!mGame.IsGameFinished) {
            int rank = CrazyEights.getRank(mGame.Move);
            byte numCards = CrazyEights.countCards(mGame.GameState.PlayerHands[mGame.Player]);

            // Sounds are checked in order: an eight played with no draws gets the named suit's
            // sound; failing that, a draw that passed the turn gets the pass sound; failing both,
            // a single card left gets the last-card sound.
            if(rank == 8 && mGame.GameState.DrawCount == 0) {
                int suit = CrazyEights.getSuitToPlay(mGame.Move);
                mActivity.playSoundFx(CrazyEights.SuitSoundFx[mGame.Player][suit]);
            }else if(mGame.Move == CrazyEights.Move_Draw && mGame.Player != mGame.GameState.PlayerToMove) {
                mActivity.playSoundFx(CrazyEights.PassSoundFx[mGame.Player]);
            } else if(numCards == 1) {
                mActivity.playSoundFx(CrazyEights.LastCardSoundFx[mGame.Player]);
            }

            // Once the turn is back with the local player the chain stops and the next move comes
            // from a tap.
            if(mGame.GameState.PlayerToMove != mPlayerId) {
                String player = "MonteCarloPlayer";
                mActivity.mCrazyEightsClient.computerMove(player, mIterations);
            }
        } else {
            showGameOverDialog();
        }

    }

    @Override
    public void onError(Exception ex, int statusCode) {
    }

    @Override
    public void onPing(PingResponse ping) {
    }
}
