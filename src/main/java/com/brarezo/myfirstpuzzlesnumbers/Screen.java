package com.brarezo.myfirstpuzzlesnumbers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * One screen of the game, drawn and touched through the ScreenSwitcher.
 */
public interface Screen
{
	public void initScale (final Bitmap background);

	public void doDraw (Canvas canvas);

	public boolean onTouchEvent (MotionEvent event);

	public void release ();
}
