/*
 * Hosts a set of Screen objects on a SurfaceView and draws the current one from a render thread
 * that starts when the surface is created and is joined when it is destroyed. On its first frame
 * the thread scales the background and two side images to a portrait size. switchScreen renders
 * the outgoing and incoming screens into snapshot bitmaps and starts a two-phase animation in
 * which the side images close over the old snapshot and then open over the new one. Touches reach
 * the current screen only when no transition is running.
 */
package com.brarezo.myfirstpuzzlesnumbers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;

public class ScreenSwitcher extends SurfaceView implements SurfaceHolder.Callback {

	private class SurfaceThread extends Thread {

		/**
		 * Written by surfaceCreated and surfaceDestroyed on the UI thread and read by the render
		 * loop, which redraws with no delay between frames while it is set.
		 */
		private volatile boolean mRun = false;

		public void setRunning(boolean run) {
			mRun = run;
		}

		@Override
		public void run() {
			Canvas c = null;
			initScale();
			while (mRun) {
				try {
					c = mHolder.lockCanvas(null);
					if (c != null) {
						doDraw(c);
					}
				} finally {
					if (c != null) {
						mHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		private void doDraw(Canvas canvas) {
			if (mIsAnimating) {
				long timeSinceMark = AnimationUtils.currentAnimationTimeMillis() - mTransitionTime;
				float scaleBefore;
				float scaleAfter;

				// First phase, 0 to 1000 ms: the side images close over the old snapshot. At 500
				// ms both scales are -0.5, so a 400 px wide left image sits at x = -200 and the
				// right one at mWidth - 200.
				if (timeSinceMark < TRANSITION_ANIM_DURATION) {
					scaleAfter = timeSinceMark / (float) TRANSITION_ANIM_DURATION - 1;
					scaleBefore = -timeSinceMark / (float) TRANSITION_ANIM_DURATION;

					canvas.drawBitmap(mTransitionBefore, 0, 0, null);
				} else if (timeSinceMark < TRANSITION_ANIM_DURATION * 2) {
					// Second phase, 1000 to 2000 ms: the scales run back from 0 and -1 to -1 and
					// 0, opening the side images over the new snapshot.
					scaleAfter = (TRANSITION_ANIM_DURATION - timeSinceMark) / (float) TRANSITION_ANIM_DURATION;
					scaleBefore = (timeSinceMark - TRANSITION_ANIM_DURATION) / (float) TRANSITION_ANIM_DURATION - 1;
					// The switch is committed here, while the side images cover the view, and
					// reset to -1 so that it happens only once.
					if (mTransitionToScreen != -1) {
						mCurrentScreen = mTransitionToScreen;
						mTransitionToScreen = -1;
					}
					canvas.drawBitmap(mTransitionAfter, 0, 0, null);
				} else {
					// Past 2000 ms the images are placed fully off screen, the left at minus its
					// width and the right at mWidth, and normal drawing takes over on the next
					// frame.
					mIsAnimating = false;
					scaleAfter = -1;
					scaleBefore = 0;
					canvas.drawBitmap(mTransitionAfter, 0, 0, null);
				}

				canvas.drawBitmap(mTransitionImageRight, mWidth + (int) (mTransitionImageRight.getWidth() * scaleBefore), 0, null);
				canvas.drawBitmap(mTransitionImageLeft, (int) (mTransitionImageLeft.getWidth() * scaleAfter), 0, null);

			} else {
				synchronized (mThread) {
					if (mTransitionToScreen != -1) {
						try {
							// A switch is pending but not yet animating, so this waits up to 5 ms
							// on the monitor that switchScreen notifies once both snapshots are
							// filled.
							wait(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					mScreens[mCurrentScreen].doDraw(canvas);
				}
			}
		}
	}

	private final SurfaceHolder mHolder;
	private SurfaceThread mThread;
	private static final long TRANSITION_ANIM_DURATION = 1000;

	public ScreenSwitcher(final Context context, final AttributeSet attrs, final int defStyle) throws Exception {
		super(context, attrs, 0);

		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	public ScreenSwitcher(final Context context) throws Exception {
		this(context, null);
	}

	public ScreenSwitcher(final Context context, final AttributeSet attrs) throws Exception {
		this(context, attrs, 0);
	}

	public int getActualWidth() {
		return mWidth;
	}

	public int getActualHeight() {
		return mHeight;
	}

	private int mWidth;
	private int mHeight;
	private boolean mHasBeenInitialized = false;

	private void initScale() {
		if (mHasBeenInitialized == false) {

			// Width is the shorter side and height the longer, so the layout is portrait whichever
			// way round the view reports its size.
			mWidth = Math.min(getWidth(), getHeight());
			mHeight = Math.max(getWidth(), getHeight());

			Bitmap bitmap = mBackground;
			mBackground = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
			new Canvas(mBackground).drawBitmap(bitmap, null, new Rect(0, 0, mWidth, mHeight), mPaint);
			bitmap.recycle();

			for (int i = 0; i < mScreens.length; i++) {
				mScreens[i].initScale(mBackground);
			}

			int width = mTransitionImageLeft.getWidth();
			int height = mTransitionImageLeft.getHeight();
			// Scales to full height and keeps the aspect ratio, e.g. 200x800 with mHeight 1600
			// gives ratio 2 and 400x1600. An image already at full height comes back as itself and
			// is kept.
			float ratio = (float) mHeight / (float) height;
			bitmap = mTransitionImageLeft;
			mTransitionImageLeft = Bitmap.createScaledBitmap(mTransitionImageLeft, (int) (width * ratio), mHeight, true);
			if (bitmap != mTransitionImageLeft) {
				bitmap.recycle();
			}
			mTransitionImageLeft.prepareToDraw();
			width = mTransitionImageRight.getWidth();
			height = mTransitionImageRight.getHeight();
			ratio = (float) mHeight / (float) height;
			bitmap = mTransitionImageRight;
			mTransitionImageRight = Bitmap.createScaledBitmap(mTransitionImageRight, (int) (width * ratio), mHeight, true);
			if (bitmap != mTransitionImageRight) {
				bitmap.recycle();
			}
			mTransitionImageRight.prepareToDraw();
			// The intro music is loaded without looping and started once scaling is done.
			SoundManager.prepareMusic(getContext(), R.raw.intro, false);
			SoundManager.resumeMusic();

			mTransitionBefore = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
			mTransitionBeforeCanvas = new Canvas(mTransitionBefore);
			mTransitionAfter = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
			mTransitionAfterCanvas = new Canvas(mTransitionAfter);

			mHasBeenInitialized = true;
		}
	}

	private Canvas mTransitionBeforeCanvas;
	private Bitmap mTransitionBefore;
	private Canvas mTransitionAfterCanvas;
	private Bitmap mTransitionAfter;

	private int mCurrentScreen;
	protected final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.background);
	private Bitmap mTransitionImageLeft = BitmapFactory.decodeResource(getResources(), R.drawable.left_trans);
	private Bitmap mTransitionImageRight = BitmapFactory.decodeResource(getResources(), R.drawable.right_trans);
	/**
	 * Must be filled before the surface is created, because initScale on the render thread loops
	 * over every entry.
	 */
	public Screen[] mScreens;

	public Screen getCurrentScreen() {
		return mScreens[mCurrentScreen];
	}

	private int mTransitionToScreen = -1;

	public void switchScreen(final int screenIdx) {
		mTransitionToScreen = screenIdx;
		synchronized (mThread) {
			// Both snapshots are drawn while holding the same monitor that the render loop's
			// normal drawing takes, so the two cannot draw a screen at the same time.
			mScreens[mCurrentScreen].doDraw(mTransitionBeforeCanvas);
			mScreens[mTransitionToScreen].doDraw(mTransitionAfterCanvas);
			mThread.notify();
		}

		mTransitionTime = AnimationUtils.currentAnimationTimeMillis();

		mIsAnimating = true;
	}

	private long mTransitionTime;

	private boolean mIsAnimating;

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Touches are dropped while a transition runs or before initScale has finished; otherwise
		// the current screen decides whether the event is consumed.
		return mIsAnimating == false && mHasBeenInitialized ? mScreens[mCurrentScreen].onTouchEvent(event) : false;
	}

	public boolean isAnimating() {
		return mIsAnimating;
	}

	public void release() {
		// The render thread is stopped and joined first, so it cannot draw with the bitmaps that
		// are recycled below.
		surfaceDestroyed(null);

		for (int i = 0; i < mScreens.length; i++) {
			mScreens[i].release();
		}

		mTransitionImageLeft.recycle();
		mTransitionImageRight.recycle();

		SoundManager.stopMusic();

		mTransitionAfter.recycle();
		mTransitionBefore.recycle();
	}

	public final static boolean MORE_GAMES = true;

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		Log.d(getClass().getName(), "surface changed");
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		mThread = new SurfaceThread();
		mThread.setRunning(true);
		mThread.start();
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		boolean retry = true;
		// Clearing the flag ends the loop after the current frame; join is retried after each
		// interruption until the thread has exited.
		mThread.setRunning(false);
		while (retry) {
			try {
				mThread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
	}
}
