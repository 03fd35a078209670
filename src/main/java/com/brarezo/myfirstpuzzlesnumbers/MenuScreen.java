/*
 * Builds a menu of puzzle thumbnails from resource arrays, each with a completed and an
 * uncompleted image, plus lock overlays and a "more" button below them. initScale fits the menu's
 * bounding box to the canvas and bakes the background and "more" button into a cached bitmap. A
 * second cached bitmap, the foreground, holds that background with the items and locks drawn over
 * it. It is rebuilt lazily in doDraw whenever a state setter sets mRedrawNeeded. Touches are
 * mapped into unscaled units and reported to the listener as an item index, -1 for "more", or a
 * locked-content event. Completion flags persist in SharedPreferences under one key per item
 * index.
 */
package com.brarezo.myfirstpuzzlesnumbers;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

public class MenuScreen implements Screen
{
	public interface MenuListener
	{
		void onLockedContentPressed ();
		
		void onMenuItemActivated (int menuItemIdx);
	}
	
	private static final String MENU_ITEM_COORD_RES_PREFIX      = "menuItemsCoord";
	private static final String MENU_COMPLETED_RES_PREFIX       = "menuItemsCompleted";
	private static final String MENU_UNCOMPLETED_RES_PREFIX     = "menuItemsUncompleted";
	private static final String COMPLETED_PREF_PUZZLE_PREFIX    = "puzzleCompleted";
	
	private final ScreenSwitcher mParent;
	private final MenuItem       mItems[];
	private final Paint          mPaint;
	private MenuListener         mListener;
	private Bitmap               mStaticBackground, mStaticForeground, mMore, mLock;
	
	/**
	 * Set by every method that changes what is drawn. It is cleared only by redraw, so each change
	 * costs one rebuild of the foreground.
	 */
	private boolean              mRedrawNeeded;
	private Canvas               mStaticForegroundCanvas;
	
	/**
	 * Bounding box of the menu in unscaled units. Only its right and bottom are used for scaling,
	 * because left is reset to 0.
	 */
	private final Rect           mMenuBox;
	private Point                mMoreCoords;
	private float                m_scale;
	
	/**
	 * A single puzzle entry. Its size comes from the completed bitmap and is used for layout, hit
	 * tests and lock centring.
	 */
	private final class MenuItem
	{
		private boolean m_isCompleted, m_isLocked;
		private Bitmap  m_uncompleted, m_completed;
		private int     m_posX, m_posY;
		
		public MenuItem (Bitmap uncompleted, Bitmap completed)
		{
			m_uncompleted = uncompleted;
			m_completed   = completed;
		}
		
		public int getHeight ()
		{
			return m_completed.getHeight ();
		}

		public int getWidth ()
		{
			return m_completed.getWidth ();
		}
		
		public int getPositionX ()
		{
			return m_posX;
		}

		public int getPositionY ()
		{
			return m_posY;
		}
		
		public boolean isLocked ()
		{
			return m_isLocked;
		}
		
		public void setLocked (boolean lock)
		{
			m_isLocked = lock;
		}
		
		public void shift (int dx, int dy)
		{
			m_posX += dx;
			m_posY += dy;
		}
		
		public boolean isCompleted ()
		{
			return m_isCompleted;
		}
		
		public void setCompleted (boolean completed)
		{
			m_isCompleted = completed;
		}
		
		public void draw (Canvas canvas)
		{
			if (m_isCompleted)
				canvas.drawBitmap (m_completed, m_posX, m_posY, mPaint);
			else 
				canvas.drawBitmap (m_uncompleted, m_posX, m_posY, mPaint);			
		}
		
		public void release ()
		{
			m_uncompleted.recycle ();
			m_completed.recycle ();
		}
	}
	
	public MenuScreen (ScreenSwitcher parent) throws Exception
	{
		mParent = parent;
		mPaint  = mParent.mPaint;

		Resources res = mParent.getResources ();
		
		Class<R.array> arrayIds = R.array.class;
		// Looks up the array resource IDs by name through reflection on R.array. A missing field
		// throws, and that propagates out of the constructor.
		TypedArray menuItemUncompleted = res.obtainTypedArray (arrayIds.getField (MENU_UNCOMPLETED_RES_PREFIX).getInt (null));
		TypedArray menuItemCompleted   = res.obtainTypedArray (arrayIds.getField (MENU_COMPLETED_RES_PREFIX).getInt (null));
		int[]      menuItemCoords      = res.getIntArray      (arrayIds.getField (MENU_ITEM_COORD_RES_PREFIX).getInt (null));
		
		mItems = new MenuItem[menuItemUncompleted.length ()];

		mMore = BitmapFactory.decodeResource (res, R.drawable.moregames);
		mLock = BitmapFactory.decodeResource (res, R.drawable.lock);
		
		// Compute menu box coordinates and create menu items.
		mMenuBox = new Rect (Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
		for (int i = 0; i < mItems.length; i ++)
		{
			mItems[i] = new MenuItem (
					BitmapFactory.decodeResource (res, menuItemUncompleted.getResourceId (i, -1)),
					BitmapFactory.decodeResource (res, menuItemCompleted.getResourceId (i, -1)));
			// The coordinate array holds x,y pairs, so item i uses entries 2i and 2i+1 and needs
			// at least twice as many entries as there are items.
			mItems[i].shift (menuItemCoords [i*2], menuItemCoords [i*2+1]);
			mMenuBox.left   = Math.min (mMenuBox.left  , mItems[i].getPositionX ());
			mMenuBox.top    = Math.min (mMenuBox.top   , mItems[i].getPositionY ());
			mMenuBox.right  = Math.max (mMenuBox.right , mItems[i].getPositionX ()+mItems[i].getWidth  ());
			mMenuBox.bottom = Math.max (mMenuBox.bottom, mItems[i].getPositionY ()+mItems[i].getHeight ());
		}		
		menuItemUncompleted.recycle ();
		menuItemCompleted.recycle ();
		// Adding the left margin to the right edge leaves an equal margin on both sides. For items
		// spanning x 20..300, the box becomes 0..320.
		mMenuBox.right += mMenuBox.left;
		mMenuBox.left   = 0;
		// The "more" button is centred under the box, and the box then grows by the button's
		// height so scaling accounts for it.
		mMoreCoords = new Point ((mMenuBox.right - mMore.getWidth ())/2, mMenuBox.bottom);
		mMenuBox.bottom += mMore.getHeight ();
	}
	
	public void setLocked (boolean lock)
	{
		for (int i = 0; i < mItems.length; i ++)
			mItems[i].setLocked (lock);
		// Items 0, 2, 7 and 10 always stay unlocked, so the menu must have at least 11 items.
		// setLocked(false) unlocks every item.
		mItems[0].setLocked (false);
		mItems[2].setLocked (false);
		mItems[7].setLocked (false);
		mItems[10].setLocked (false);
		mRedrawNeeded = true;
	}
	
	@Override
	public void initScale (final Bitmap bckgr)
	{
		int cvWidth  = mParent.getActualWidth  ();
		int cvHeight = mParent.getActualHeight ();
		
		// Begin with the static background
        mStaticBackground = Bitmap.createBitmap (cvWidth, cvHeight, Bitmap.Config.RGB_565);
        Canvas staticBackgroundCanvas = new Canvas (mStaticBackground);
        Bitmap background = BitmapFactory.decodeResource (mParent.getResources (), R.drawable.menu);
        staticBackgroundCanvas.drawBitmap (background, null, new Rect (0, 0, cvWidth, cvHeight), mPaint);
        background.recycle ();
        
		// Calculate actual scaling
        m_scale = Math.min ((float) cvWidth  / (float) mMenuBox.right, 
        		            (float) cvHeight / (float) mMenuBox.bottom);
        
		// Centring offsets in unscaled units, added to each item's position so the menu is centred
		// on the canvas.
		int deltaX = Math.round ( (cvWidth / m_scale - mMenuBox.right )/2.0f);
		int deltaY = Math.round ( (cvHeight/ m_scale - mMenuBox.bottom)/2.0f);
		
		for (int i = 0; i < mItems.length; i ++)
			mItems [i].shift (deltaX, deltaY);
		
		// The "more" button is centred horizontally like the items but moved down by the full
		// vertical slack, so it rests on the bottom of the screen.
		mMoreCoords.offset (deltaX, Math.round (cvHeight/ m_scale - mMenuBox.bottom));
		int sc = staticBackgroundCanvas.save ();
		staticBackgroundCanvas.scale (m_scale, m_scale);
		// The button is drawn once into the cached background, so redraw does not paint it again.
		staticBackgroundCanvas.drawBitmap (mMore, mMoreCoords.x, mMoreCoords.y, mPaint);
		mMore.recycle ();
		staticBackgroundCanvas.restoreToCount (sc);
		
		// Create now up the canvas for the foreground
		mStaticForeground = Bitmap.createBitmap (cvWidth, cvHeight, Bitmap.Config.RGB_565);
		// The foreground canvas exists only after initScale, so redraw and doDraw depend on
		// initScale having run.
		mStaticForegroundCanvas = new Canvas (mStaticForeground);
		mRedrawNeeded = true;
	}
	
	private void redraw ()
	{
		// Each rebuild starts from the cached background, so earlier item and lock drawings do not
		// pile up.
		mStaticForegroundCanvas.drawBitmap (mStaticBackground, 0, 0, mPaint);
		int sc = mStaticForegroundCanvas.save ();
		mStaticForegroundCanvas.scale (m_scale, m_scale);
		for (int i = 0; i < mItems.length; i ++)
		{
			mItems [i].draw (mStaticForegroundCanvas);
			if (mItems [i].isLocked ())
			{
				mStaticForegroundCanvas.drawBitmap (mLock, 
						mItems [i].getPositionX () +(mItems [i].getWidth ()-mLock.getWidth ())/2,
						mItems [i].getPositionY () +(mItems[i].getHeight ()-mLock.getHeight ())/2, mPaint);
			}
		}
		mStaticForegroundCanvas.restoreToCount (sc);
		mRedrawNeeded = false;
	}

	@Override
	public void doDraw (Canvas canvas)
	{
		if (mRedrawNeeded)
			redraw ();
		// Each frame is a single blit of the cached foreground.
		canvas.drawBitmap (mStaticForeground, 0, 0, null);
	}
	
	public void setListener (MenuListener listener)
	{
		mListener = listener;
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
	 	int eventaction = event.getAction ();
 		int x = Math.round (event.getX () / m_scale);
 		int y = Math.round (event.getY () / m_scale);

	    if (eventaction == MotionEvent.ACTION_DOWN)
	    {
	    	// The first item whose bounds contain the touch wins, and a hit returns before the
	    	// "more" button is tested.
	    	for (int i = 0; i < mItems.length; i ++)
	    	{
	    		int pieceX = mItems [i].getPositionX ();
	    		int pieceY = mItems [i].getPositionY ();
	    		if (x > pieceX && y > pieceY &&
	    				x < mItems [i].getWidth()+pieceX && y < mItems [i].getHeight()+pieceY)
	    		{
	    			if (mItems [i].isLocked ())
	    			{
	    				if (mListener != null)
	    					mListener.onLockedContentPressed ();    				
	    				// A press on a locked item is consumed without reporting its index.
	    				return true;	    				
	    			}
	    			if (mListener != null)
	    				mListener.onMenuItemActivated (i);    				
	    			return true;
	    		}
	    	}
	    	if (x > mMoreCoords.x && y > mMoreCoords.y &&
					x < mMore.getWidth()+mMoreCoords.x && y < mMore.getHeight()+mMoreCoords.y)
	    	{
				if (mListener != null)
					mListener.onMenuItemActivated (-1);    				
				return true;	    				
	    	}
	    }

	    return false;
	}
	
	/** Reset all puzzle results so that they all become not completed.
	 */
	public void reset ()
	{
		for (int i = 0; i < mItems.length; i ++)
			mItems [i].setCompleted (false);
		mRedrawNeeded = true;
	}
	
	/** Informs the menu that {puzzle} has been completed.
	 */
	public void setCompleted (int menuItemIdx)
	{
		mItems [menuItemIdx].setCompleted (true);
		mRedrawNeeded = true;
	}
	
	/** Will save the achievements into the shared preferences.
	 */
	public void saveState (SharedPreferences prefs)
	{
		// Each item is stored as "puzzleCompleted" followed by its index. commit writes the values
		// synchronously.
		SharedPreferences.Editor editor = prefs.edit ();
		for (int i = 0; i < mItems.length; i ++)
			editor.putBoolean (COMPLETED_PREF_PUZZLE_PREFIX+i, mItems [i].isCompleted ());
		editor.commit ();
	}

	/** Will read the achievements from the shared preferences.
	 */
	public void restoreState (SharedPreferences prefs)
	{
		for (int i = 0; i < mItems.length; i ++)
			mItems [i].setCompleted (prefs.getBoolean (COMPLETED_PREF_PUZZLE_PREFIX+i, false));
		mRedrawNeeded = true;
	}
	
	@Override
	public void release ()
	{
		// Frees the cached bitmaps and every item's bitmaps. The screen must not be drawn after
		// release.
		mStaticBackground.recycle ();
		mStaticForeground.recycle ();
		for (int i = 0; i < mItems.length; i ++)
			mItems [i].release ();
	}

}
