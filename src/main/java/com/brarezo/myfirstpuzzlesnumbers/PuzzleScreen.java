/*
 * Runs one jigsaw puzzle. setPuzzle loads a puzzle's piece bitmaps and start and place coordinates
 * from array resources, fits their bounding box to the screen and resets the pieces. onTouchEvent
 * converts each touch into unscaled puzzle units by dividing by m_scale, picks up a loose piece
 * and moves it; on release the piece may snap and lock, and once every piece is locked a blink
 * starts. doDraw draws the background, faint shadows at each place, the pieces and the back
 * button, and reports the end of the blink once.
 */
package com.brarezo.myfirstpuzzlesnumbers;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

public class PuzzleScreen implements Screen
{
	/**
	 * Receives the screen's events; each call is skipped while no listener is set.
	 */
	public interface PuzzleStatusListener
	{
		void onPuzzleCompleted ();

		void onBackPressed ();

		/**
		 * Gets the piece's index in the loaded puzzle's resource order.
		 */
		void onPieceLocked (int idx);

		/**
		 * Called at most once per completion.
		 */
		void onPuzzleAnimationCompleted ();
	}

	private static final String PUZZLE_PIECES_RES_PREFIX = "puzzlePieces";
	private static final String PUZZLE_COORD_RES_PREFIX  = "puzzleCoords";
	/**
	 * At BLINK_DURATION 400 ms per fade, 1600 ms gives two full fade-out-and-in cycles.
	 */
	private static final long   COMPLETED_ANIM_DURATION  = 1600;
	private static final long   BLINK_DURATION           = 400;
	// A piece snaps to its place when dropped within this fraction of its size.
	private static final int    SNAP_FRACTION            = 4;

	private final ScreenSwitcher mParent;
	private final Paint          mPaint, mShadowPaint, mTransPaint;
	private final Bitmap         mBack;
	private Bitmap               mBackground;
	private PuzzleStatusListener mListener;
	/**
	 * Starts empty, so the recycle loops in setPuzzle and release have nothing to free before the
	 * first puzzle.
	 */
	private Piece                mPieces[] = new Piece[0];

	private int                  mPuzzleId;
	/**
	 * Screen pixels per puzzle unit, set by setPuzzle; drawing is scaled by it and touches are
	 * divided by it.
	 */
	private float                m_scale;
	/**
	 * Index of the piece under the finger, or -1. m_dragX and m_dragY are the finger's offset from
	 * that piece's top-left, so the piece does not jump to the finger.
	 */
	private int                  m_dragged = -1, m_dragX, m_dragY;
	private long                 m_completedTime;
	/**
	 * m_animNotified limits onPuzzleAnimationCompleted to one call per completion.
	 */
	private boolean              m_isCompleted, m_animNotified;

	private final class Piece
	{
		private final Bitmap m_bitmap;
		/**
		 * start is where the piece lies after reset, place is where it locks, and pos is where it
		 * is drawn now, all in puzzle units.
		 */
		private int          m_startX, m_startY, m_placeX, m_placeY, m_posX, m_posY;
		private boolean      m_isLocked;

		public Piece (Bitmap bitmap, int startX, int startY, int placeX, int placeY)
		{
			m_bitmap = bitmap;
			m_startX = startX;
			m_startY = startY;
			m_placeX = placeX;
			m_placeY = placeY;
		}

		public void shift (int dx, int dy)
		{
			// Moves start and place together so centring keeps the layout; pos is left alone,
			// which is why setPuzzle calls reset afterwards.
			m_startX += dx;
			m_startY += dy;
			m_placeX += dx;
			m_placeY += dy;
		}

		public void reset ()
		{
			m_posX = m_startX;
			m_posY = m_startY;
			m_isLocked = false;
		}

		public boolean contains (int x, int y)
		{
			// The comparisons are strict, so a point on the bitmap's edge counts as outside; the
			// test uses the current position, not the place.
			return x > m_posX && y > m_posY && x < m_bitmap.getWidth ()+m_posX && y < m_bitmap.getHeight ()+m_posY;
		}

		/** Drops the piece at (x, y); near its place it snaps there and locks. */
		public boolean drop (int x, int y)
		{
			m_posX = x;
			m_posY = y;
			// This is integer division. A 200x120 bitmap locks when it lands less than 50 px
			// across and less than 30 px down from its place; at exactly 50 px off it stays loose
			// where it was dropped.
			m_isLocked = Math.abs (x-m_placeX) < m_bitmap.getWidth  ()/SNAP_FRACTION &&
			             Math.abs (y-m_placeY) < m_bitmap.getHeight ()/SNAP_FRACTION;
			if (m_isLocked)
			{
				m_posX = m_placeX;
				m_posY = m_placeY;
			}
			return m_isLocked;
		}

		public void draw (Canvas canvas, Paint paint)
		{
			canvas.drawBitmap (m_bitmap, m_posX, m_posY, paint);
		}

		public void drawShadow (Canvas canvas)
		{
			// Drawn at the place, not the position, at alpha 60, to show where the piece belongs.
			canvas.drawBitmap (m_bitmap, m_placeX, m_placeY, mShadowPaint);
		}
	}

	public PuzzleScreen (ScreenSwitcher parent) throws Exception
	{
		mParent      = parent;
		// The parent's paint is shared here and used for the pieces and the back button.
		mPaint       = mParent.mPaint;
		mShadowPaint = new Paint (Paint.FILTER_BITMAP_FLAG);
		mShadowPaint.setAlpha (60);
		// Its alpha is rewritten on every blinking frame in doDraw.
		mTransPaint  = new Paint (Paint.FILTER_BITMAP_FLAG);

		mBack = BitmapFactory.decodeResource (mParent.getResources (), R.drawable.back);
	}

	@Override
	public void initScale (final Bitmap bckgr)
	{
		// Stored as given and drawn unscaled at the origin in every frame.
		mBackground = bckgr;
	}

	/** Loads puzzle {puzzleId} and fits it to the screen, as the menu fits its items. */
	public void setPuzzle (int puzzleId) throws Exception
	{
		Resources res = mParent.getResources ();

		Class<R.array> arrayIds = R.array.class;
		// The resource id is found by reflection on the R.array field named from the prefix and
		// the id, e.g. puzzlePieces10. An unknown id throws here, before the current pieces are
		// touched.
		TypedArray pieces = res.obtainTypedArray (arrayIds.getField (PUZZLE_PIECES_RES_PREFIX+puzzleId).getInt (null));
		// Four ints per piece: start x, start y, place x, place y.
		int[]      coords = res.getIntArray      (arrayIds.getField (PUZZLE_COORD_RES_PREFIX +puzzleId).getInt (null));

		// The old puzzle's bitmaps are freed before the array is replaced.
		for (int i = 0; i < mPieces.length; i ++)
			mPieces [i].m_bitmap.recycle ();
		mPieces = new Piece[pieces.length ()];

		// Compute the box around all starts and places.
		Rect box = new Rect (Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
		for (int i = 0; i < mPieces.length; i ++)
		{
			Bitmap bitmap = BitmapFactory.decodeResource (res, pieces.getResourceId (i, -1));
			mPieces[i] = new Piece (bitmap, coords [i*4], coords [i*4+1], coords [i*4+2], coords [i*4+3]);
			box.left   = Math.min (box.left  , Math.min (coords [i*4]  , coords [i*4+2]));
			box.top    = Math.min (box.top   , Math.min (coords [i*4+1], coords [i*4+3]));
			// right and bottom include the bitmap size, so the box holds each piece whole at both
			// its start and its place.
			box.right  = Math.max (box.right , Math.max (coords [i*4]  , coords [i*4+2])+bitmap.getWidth  ());
			box.bottom = Math.max (box.bottom, Math.max (coords [i*4+1], coords [i*4+3])+bitmap.getHeight ());
		}
		pieces.recycle ();
		// Adds the left and top margins again on the far side. Example: left 20 and right 460 give
		// a width of 480.
		box.right  += box.left;
		box.bottom += box.top;

		int cvWidth  = mParent.getActualWidth  ();
		int cvHeight = mParent.getActualHeight ();

		// Calculate actual scaling
		m_scale = Math.min ((float) cvWidth  / (float) box.right,
		                    (float) cvHeight / (float) box.bottom);

		// This is zero on the axis that limits the scale; on the other axis it splits the spare
		// room. Example: a 480x800 box on a 960x1200 canvas gives scale min(2, 1.5) = 1.5. Then
		// 1200/1.5 = 800, so deltaY is 0, and 960/1.5 = 640, so deltaX = round((640-480)/2) = 80.
		int deltaX = Math.round ( (cvWidth / m_scale - box.right )/2.0f);
		int deltaY = Math.round ( (cvHeight/ m_scale - box.bottom)/2.0f);

		for (int i = 0; i < mPieces.length; i ++)
			mPieces [i].shift (deltaX, deltaY);

		mPuzzleId = puzzleId;
		// Puts each piece at its shifted start, unlocked, and clears any drag and completion.
		reset ();
	}

	public int getPuzzleId ()
	{
		return mPuzzleId;
	}

	@Override
	public void doDraw (Canvas canvas)
	{
		canvas.drawBitmap (mBackground, 0, 0, null);
		// Everything drawn between save and restoreToCount uses puzzle units.
		int sc = canvas.save ();
		canvas.scale (m_scale, m_scale);

		// The array and the dragged index are read once, so the whole frame uses the same values.
		Piece pieces[] = mPieces;
		for (int i = 0; i < pieces.length; i ++)
			pieces [i].drawShadow (canvas);

		Paint paint = mPaint;
		if (m_isCompleted)
		{
			long animTime = AnimationUtils.currentAnimationTimeMillis () - m_completedTime;
			if (animTime < COMPLETED_ANIM_DURATION)
			{
				// Animate the blinking of the completed puzzle
				animTime = animTime % (2*BLINK_DURATION);
				if (animTime > BLINK_DURATION)
					animTime = 2*BLINK_DURATION - animTime;
				mTransPaint.setAlpha ((int) (255 * (1 - (float)animTime/BLINK_DURATION)));
				paint = mTransPaint;
			}
			else if (!m_animNotified)
			{
				// Fires on the first frame drawn after COMPLETED_ANIM_DURATION, so the listener
				// hears of the end only once a frame is drawn.
				m_animNotified = true;
				if (mListener != null)
					mListener.onPuzzleAnimationCompleted ();
			}
		}

		// The dragged piece is drawn last, above the others.
		int dragged = m_dragged;
		for (int i = 0; i < pieces.length; i ++)
			if (i != dragged)
				pieces [i].draw (canvas, paint);
		if (dragged != -1)
			pieces [dragged].draw (canvas, paint);

		// Drawn in the scaled canvas, so onTouchEvent tests its area in puzzle units.
		canvas.drawBitmap (mBack, 0, 0, mPaint);
		canvas.restoreToCount (sc);
	}

	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
	 	int eventaction = event.getAction ();
 		// Converts screen coordinates into puzzle units, the space of every piece position.
 		int x = Math.round (event.getX () / m_scale);
 		int y = Math.round (event.getY () / m_scale);

	    // Other actions, and moves or releases with no piece held, fall through and return false.
	    if (eventaction == MotionEvent.ACTION_DOWN)
	    {
	    	// The back button covers the mBack bitmap's size at the top-left and is checked before
	    	// any piece.
	    	if (x < mBack.getWidth () && y < mBack.getHeight ())
	    	{
				if (mListener != null)
					mListener.onBackPressed ();
				return true;
	    	}
	    	// The topmost loose piece under the finger is picked up.
	    	for (int i = mPieces.length-1; i >= 0; i --)
	    	{
	    		if (!mPieces [i].m_isLocked && mPieces [i].contains (x, y))
	    		{
	    			// Offset from the piece's corner to the finger, kept for the whole drag.
	    			m_dragX   = x - mPieces [i].m_posX;
	    			m_dragY   = y - mPieces [i].m_posY;
	    			m_dragged = i;
	    			return true;
	    		}
	    	}
	    }
	    else if (m_dragged != -1 && eventaction == MotionEvent.ACTION_MOVE)
	    {
	    	// The piece follows the finger freely; locking is decided only on release.
	    	mPieces [m_dragged].m_posX = x - m_dragX;
	    	mPieces [m_dragged].m_posY = y - m_dragY;
	    	return true;
	    }
	    else if (m_dragged != -1 && eventaction == MotionEvent.ACTION_UP)
	    {
	    	int idx = m_dragged;
	    	// Cleared before the drop, so the next frame draws this piece in index order again.
	    	m_dragged = -1;
	    	if (mPieces [idx].drop (x - m_dragX, y - m_dragY))
	    	{
	    		if (mListener != null)
	    			mListener.onPieceLocked (idx);
	    		// Only a lock can complete the puzzle, so the check runs only here, and every
	    		// piece must be locked.
	    		boolean completed = true;
	    		for (int i = 0; i < mPieces.length; i ++)
	    			completed &= mPieces [i].m_isLocked;
	    		if (completed)
	    		{
	    			// Blink start, on the same animation clock that doDraw reads.
	    			m_completedTime = AnimationUtils.currentAnimationTimeMillis ();
	    			m_animNotified  = false;
	    			m_isCompleted   = true;
	    			if (mListener != null)
	    				mListener.onPuzzleCompleted ();
	    		}
	    	}
	    	// A release is consumed whether or not the piece locked.
	    	return true;
	    }

	    return false;
	}

	public void setListener (PuzzleStatusListener listener)
	{
		mListener = listener;
	}

	/** Puts every piece back at its start, loose, and drops any completion. */
	public void reset ()
	{
		// m_completedTime and m_animNotified keep their values; with m_isCompleted false, doDraw
		// does not read them.
		m_dragged     = -1;
		m_isCompleted = false;
		for (int i = 0; i < mPieces.length; i ++)
			mPieces [i].reset ();
	}

	@Override
	public void release ()
	{
		// Frees the current pieces and the back button; the background from initScale is not
		// recycled here.
		for (int i = 0; i < mPieces.length; i ++)
			mPieces [i].m_bitmap.recycle ();
		mBack.recycle ();
	}

}
