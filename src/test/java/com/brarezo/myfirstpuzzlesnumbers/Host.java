package com.brarezo.myfirstpuzzlesnumbers;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.lang.reflect.Field;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;

/** The phone's part, played by the test code: surface, billing binding, clock, fingers. */
public class Host
{
	/** A surface whose canvas is a bitmap of the view's size, posted about once a frame. */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView
	{
		@RealObject private SurfaceView view;
		private volatile Bitmap frame, drawing;
		private volatile int posted;

		private final FakeSurfaceHolder holder = new FakeSurfaceHolder ()
		{
			@Override
			public Canvas lockCanvas (Rect dirty)
			{
				try
				{
					Thread.sleep (16);
				}
				catch (InterruptedException e)
				{
					return null;
				}
				drawing = Bitmap.createBitmap (view.getWidth (), view.getHeight (), Bitmap.Config.ARGB_8888);
				return new Canvas (drawing);
			}

			@Override
			public void unlockCanvasAndPost (Canvas canvas)
			{
				frame = drawing;
				posted ++;
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder ()
		{
			return holder;
		}
	}

	public final ActivityController<MyFirstPuzzles> controller;
	public final MyFirstPuzzles game;
	public final ScreenSwitcher switcher;
	private final Surface surface;

	/** Starts the game with {billing} bound for the billing intent (none when null). */
	public Host (IBinder billing)
	{
		ShadowMediaPlayer.setMediaInfoProvider (source -> new ShadowMediaPlayer.MediaInfo ());
		if (billing != null)
			shadowOf (RuntimeEnvironment.getApplication ()).setComponentNameAndServiceForBindService (
					new ComponentName ("com.android.vending", "InAppBillingService"), billing);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication ().getSystemService (Context.SENSOR_SERVICE);
		shadowOf (sensors).addSensor (ShadowSensor.newInstance (Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity (MyFirstPuzzles.class).setup ();
		game = controller.get ();
		switcher = game.findViewById (R.id.switcher);
		surface = (Surface) Shadow.extract (switcher);
		for (SurfaceHolder.Callback callback : surface.holder.getCallbacks ())
			callback.surfaceCreated (surface.holder);
		frames ();
		sounds ().clearPlayed ();
	}

	/** Waits until the render thread has posted two more frames, so one was drawn wholly after now. */
	public void frames ()
	{
		int target = surface.posted + 2;
		long end = System.currentTimeMillis () + 10000;
		while (surface.posted < target && System.currentTimeMillis () < end)
			sleep (2);
	}

	private static void sleep (long ms)
	{
		try
		{
			Thread.sleep (ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException (e);
		}
	}

	/** Runs the clock on by {ms}, in steps shorter than a second, letting the render thread draw each. */
	public void advance (long ms)
	{
		for (long step; ms > 0; ms -= step)
		{
			step = Math.min (ms, 250);
			shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (step));
			frames ();
		}
	}

	private void touch (int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis ();
		game.dispatchTouchEvent (MotionEvent.obtain (now, now, action, x, y, 0));
	}

	public void tap (float x, float y)
	{
		touch (MotionEvent.ACTION_DOWN, x, y);
		touch (MotionEvent.ACTION_UP, x, y);
	}

	public void drag (float x, float y, float toX, float toY)
	{
		touch (MotionEvent.ACTION_DOWN, x, y);
		touch (MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2);
		touch (MotionEvent.ACTION_MOVE, toX, toY);
		touch (MotionEvent.ACTION_UP, toX, toY);
	}

	/** The last frame that the surface showed. */
	public Bitmap screen ()
	{
		return surface.frame;
	}

	public int pixel (int x, int y)
	{
		frames ();
		return screen ().getPixel (x, y);
	}

	/** Whether the screen shows {colour} at (x, y), up to the screens' 16-bit colour depth. */
	public boolean shows (int colour, int x, int y)
	{
		int pixel = pixel (x, y);
		for (int shift = 0; shift < 32; shift += 8)
			if (Math.abs ((pixel >> shift & 0xFF) - (colour >> shift & 0xFF)) > 8)
				return false;
		return true;
	}

	private static Object soundManager (String field)
	{
		try
		{
			Field f = SoundManager.class.getDeclaredField (field);
			f.setAccessible (true);
			return f.get (null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException (e);
		}
	}

	public ShadowSoundPool sounds ()
	{
		return shadowOf ((SoundPool) soundManager ("m_pool"));
	}

	/** The resource of the music that SoundManager has prepared. */
	public int music ()
	{
		return shadowOf ((MediaPlayer) soundManager ("mCurMusic")).getSourceResId ();
	}

	/** Stops the game, and so its render thread. */
	public void destroy ()
	{
		controller.pause ().stop ().destroy ();
	}
}
