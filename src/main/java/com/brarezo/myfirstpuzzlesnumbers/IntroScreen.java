/*
 * Shows a title image that fades in, then a Start button that fades in while sliding up from the
 * bottom edge, and then keeps blinking. Every phase comes from the time elapsed since initScale
 * was called, so initScale must run before doDraw or onTouchEvent. Touches are mapped back to
 * unscaled image units and reach the listener only after the intro animation has finished.
 */
package com.brarezo.myfirstpuzzlesnumbers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

public class IntroScreen implements Screen
{
	public interface ButtonClickedListener
	{
		public void onButtonClicked ();
	}

	/**
	 * The length of one animation phase, in milliseconds. The title fade takes one phase, the
	 * button's entrance another, and one blink cycle two.
	 */
	private static final long INTRO_ANIM_DURATION = 800;
	private final ScreenSwitcher mParent;
	private final Bitmap mTitle, mStart;

	private float m_scale;
	private long m_initAnimTime;

	private Paint mTransPaint;
	
	/**
	 * The title is stretched over the whole canvas, while the Start button is placed in the
	 * title's unscaled coordinates and drawn under a canvas scaled by m_scale.
	 */
	private Rect mTitleDest;
	private Point mStartCoords;
	private ButtonClickedListener mListener;
	
	public IntroScreen (ScreenSwitcher parent) throws Exception
	{
		mParent = parent;
		mTransPaint = new Paint (Paint.FILTER_BITMAP_FLAG);		
		
		Resources res = mParent.getResources ();
		mTitle = BitmapFactory.decodeResource (res, R.drawable.intro);
		mStart = BitmapFactory.decodeResource (res, R.drawable.start);		
	}
	
	@Override
	public void initScale (final Bitmap centralBitmap)
	{
		int cvWidth  = mParent.getActualWidth  ();
		int cvHeight = mParent.getActualHeight ();
		
		// Calculate actual scaling
        m_scale = Math.min ((float) cvWidth  / (float) mTitle.getWidth  (), 
        		            (float) cvHeight / (float) mTitle.getHeight ());

        // deltaX is the horizontal slack in unscaled units, used to centre the button. With the
        // numbers above it is round((853.33 - 640) / 2) = 107.
        int deltaX = Math.round ( (cvWidth / m_scale - mTitle.getWidth ())/2.0f);
        int deltaY = Math.round ( (cvHeight / m_scale - mTitle.getHeight ())/2.0f);
        
        mTitleDest = new Rect (0, 0, cvWidth, cvHeight);	// Work it out in full screen resolution.
        
        // The button is centred on the title width and offset by deltaX. Its middle sits at 90% of
        // the scaled height: 480 * 9 / 10 = 432, minus half the button's height.
        mStartCoords = new Point ( (mTitle.getWidth ()-mStart.getWidth ())/2 + deltaX,
        		Math.round (cvHeight / m_scale)*9/10 - mStart.getHeight ()/2);

		// Restarts the animation clock, so calling initScale again replays the intro.
		m_initAnimTime = AnimationUtils.currentAnimationTimeMillis ();
	}
	
	@Override
	public void doDraw (Canvas canvas)
	{
		// Saving and then restoring the canvas keeps the scale applied below from carrying over to
		// later drawing.
		int sc = canvas.save ();
		
		long animTime = AnimationUtils.currentAnimationTimeMillis () - m_initAnimTime;
		if (animTime < INTRO_ANIM_DURATION)
		{
			// Animate the appearing of the title
			mTransPaint.setAlpha ((int) (((float)animTime/INTRO_ANIM_DURATION)*255));
			canvas.drawBitmap (mTitle, null, mTitleDest, mTransPaint);
		}
		else if (animTime < 2*INTRO_ANIM_DURATION)
		{
			// Draw the full title
			canvas.drawBitmap (mTitle, null, mTitleDest, mParent.mPaint);
			canvas.scale (m_scale, m_scale);
			animTime = animTime - INTRO_ANIM_DURATION;
			// Animate the appearing of the "Start" button
			mTransPaint.setAlpha ((int) (((float)animTime/INTRO_ANIM_DURATION)*255));
			// dy shrinks from the gap between the button and the bottom edge down to 0. At the
			// start of this phase the button therefore sits at the bottom edge, height / m_scale,
			// and it rises to mStartCoords.y.
			int dy = (int) ((1 - (float)animTime/INTRO_ANIM_DURATION)*(mParent.getActualHeight ()/m_scale-mStartCoords.y));
			canvas.drawBitmap (mStart, mStartCoords.x, mStartCoords.y + dy, mTransPaint);			
		}
		else
		{
			// Draw constantly the title
			canvas.drawBitmap (mTitle, null, mTitleDest, mParent.mPaint);
			canvas.scale (m_scale, m_scale);			

			// Animate the blinking of the "Start" button
			animTime = (animTime - INTRO_ANIM_DURATION) % (2*INTRO_ANIM_DURATION);
			if (animTime > INTRO_ANIM_DURATION)
			{
				animTime = animTime - INTRO_ANIM_DURATION;
				mTransPaint.setAlpha ((int) (255 * (1 - (float)animTime/INTRO_ANIM_DURATION)));
			}
			else
			{
				mTransPaint.setAlpha ((int) (((float)animTime/INTRO_ANIM_DURATION)*255));			
			}
			canvas.drawBitmap (mStart, mStartCoords.x, mStartCoords.y, mTransPaint);			
		}
		
		canvas.restoreToCount (sc);
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
	 	int eventaction = event.getAction ();
 		// Dividing the touch position by m_scale puts it in the same unscaled units as
 		// mStartCoords.
 		int x = Math.round (event.getX () / m_scale);
 		int y = Math.round (event.getY () / m_scale);

	    if (eventaction == MotionEvent.ACTION_DOWN)
	    {
	    	// Only process touch events when the animation is finished.
			long animTime = AnimationUtils.currentAnimationTimeMillis () - m_initAnimTime;
			if (animTime > 2*INTRO_ANIM_DURATION)
			{
				// The inequalities are strict, so a touch exactly on the button's edge is not a
				// hit.
				if (x > mStartCoords.x && y > mStartCoords.y &&
						x < mStart.getWidth ()+mStartCoords.x && y < mStart.getHeight ()+mStartCoords.y)
				{
					if (mListener != null)
						mListener.onButtonClicked ();
					// Returning true marks the touch as consumed, whether or not a listener is
					// set.
					return true;
				}
			}
	    }

	    return false;
	}
	
	public void setListener (ButtonClickedListener listener)
	{
		mListener = listener;
	}
	
	@Override
	public void release ()
	{
		// Frees the bitmap memory, so the screen must not be drawn after release.
		mTitle.recycle                ();
		mStart.recycle                ();
	}

}
