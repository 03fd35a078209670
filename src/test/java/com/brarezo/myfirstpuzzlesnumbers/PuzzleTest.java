/*
 * Robolectric tests of a puzzle reached from the menu: choosing it, snapping and completing it,
 * the spoken number after the blink, leaving by the back button or key, and shaking to reset.
 * Pieces are dragged in screen coordinates read from the puzzle's own coordinate resource. These
 * coordinates equal puzzle units because the box fills the screen at scale 1. Each test starts on
 * the menu.
 */
package com.brarezo.myfirstpuzzlesnumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import com.android.vending.billing.BillingServiceStandIn;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;

/** Choosing, playing, leaving and resetting a puzzle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleTest
{
	/**
	 * The sound expected when piece i of puzzle 10 locks, indexed by piece.
	 */
	private static final int[] PUZZLE_10_SOUNDS = { R.raw.n10, R.raw.n11, R.raw.n12, R.raw.n13, R.raw.n14, R.raw.n15 };

	private Host host;

	@Before
	public void start ()
	{
		host = new Host (new BillingServiceStandIn ());
		IntroMenuTest.toMenu (host);
	}

	@After
	public void destroy ()
	{
		host.destroy ();
	}

	/** Chooses puzzle {id} on the menu and waits for it. */
	static void choose (Host host, int id)
	{
		int[] xy = IntroMenuTest.item (host, id);
		host.tap (xy [0], xy [1]);
		// Covers the transition into the puzzle.
		host.advance (2100);
	}

	/** Drags piece {idx} of puzzle {id} from its start to (dx, dy) off its place. */
	static void drag (Host host, int id, int idx, int dx, int dy)
	{
		int[] c = coords (host, id);
		// Both ends add 50, so the finger lands inside the piece and the drop keeps the same
		// offset. Example: start (100, 200), place (300, 400), dx 10 and dy -10 drag from (150,
		// 250) to (360, 440), leaving the piece 10 px right of and 10 px above its place.
		host.drag (c [idx*4] + 50, c [idx*4+1] + 50, c [idx*4+2] + 50 + dx, c [idx*4+3] + 50 + dy);
	}

	/** Puzzle {id}'s start x, y and place x, y of each piece: its box fills the 480x800 screen at scale 1. */
	static int[] coords (Host host, int id)
	{
		try
		{
			// Uses the same reflective lookup of puzzleCoords plus the id as
			// PuzzleScreen.setPuzzle.
			return host.game.getResources ().getIntArray (R.array.class.getField ("puzzleCoords" + id).getInt (null));
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException (e);
		}
	}

	/** Shakes the phone: strong readings about 150 ms apart, in real time as the sensor sends them. */
	private void shake () throws InterruptedException
	{
		SensorManager sensors = (SensorManager) host.game.getSystemService (Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor (Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < 8; i ++)
		{
			// Alternates +20 and -20 on every axis, eight readings in all.
			float g = i % 2 == 0 ? 20 : -20;
			shadowOf (sensors).sendSensorEventToListeners (SensorEventBuilder.newBuilder ()
					.setSensor (accelerometer).setValues (new float[] { g, g, g }).build ());
			// Sleeps in real time and idles the main looper for the same 150 ms, so both clocks
			// advance between readings.
			Thread.sleep (150);
			shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (150));
		}
	}

	@Test
	public void choosingAFreePuzzleShowsIt ()
	{
		choose (host, 10);
		assertTrue (host.sounds ().wasResourcePlayed (R.raw.button));
		assertEquals (R.raw.startlevel, host.music ());
		assertTrue (host.switcher.getCurrentScreen () instanceof PuzzleScreen);
		assertEquals (10, ((PuzzleScreen) host.switcher.getCurrentScreen ()).getPuzzleId ());
		assertTrue (host.shows (0xFFE53935, 45, 605));
	}

	@Test
	public void piecesSnapToTheirPlacesAndTheLastCompletesThePuzzle ()
	{
		choose (host, 10);
		int[] c = coords (host, 10);
		// Dropped mid-screen, far from its place, the piece stays loose and plays nothing. Picked
		// up from there and dropped on its place, it locks and plays n10.
		host.drag (c [0] + 50, c [1] + 50, 240, 450);
		assertFalse (host.sounds ().wasResourcePlayed (R.raw.n10));
		host.drag (240, 450, c [2] + 50, c [3] + 50);
		assertTrue (host.sounds ().wasResourcePlayed (R.raw.n10));
		for (int i = 1; i < 6; i ++)
		{
			// A drop 10 px off on each axis locks any piece at least 44 px wide and tall, since
			// 44/4 = 11 > 10.
			drag (host, 10, i, 10, -10);
			assertTrue (host.sounds ().wasResourcePlayed (PUZZLE_10_SOUNDS [i]));
		}
		assertTrue (host.game.getPreferences (0).getBoolean ("puzzleCompleted10", false));
		// (60, 30) lies in the back button at the top-left; back on the menu, item 10 shows
		// COMPLETED.
		host.tap (60, 30);
		host.advance (2100);
		int[] xy = IntroMenuTest.item (host, 10);
		assertTrue (host.shows (IntroMenuTest.COMPLETED, xy [0] - 60, xy [1] - 60));
	}

	@Test
	public void aPuzzleOfZeroToNineSaysItsNumberAfterItsAnimation ()
	{
		choose (host, 2);
		for (int i = 0; i < 3; i ++)
			drag (host, 2, i, 0, 0);
		// The number is heard neither at completion nor 1000 ms later, only within 2000 ms: it
		// waits for the 1600 ms blink to end and a frame to be drawn.
		assertFalse (host.sounds ().wasResourcePlayed (R.raw.n2));
		host.advance (1000);
		assertFalse (host.sounds ().wasResourcePlayed (R.raw.n2));
		host.advance (1000);
		assertTrue (host.sounds ().wasResourcePlayed (R.raw.n2));
	}

	@Test
	public void backButtonAndBackKeyLeadToTheMenu ()
	{
		choose (host, 0);
		host.tap (60, 30);
		host.advance (2100);
		assertTrue (host.switcher.getCurrentScreen () instanceof MenuScreen);

		choose (host, 0);
		// Inside a puzzle the back key is handled and returns to the menu instead of finishing the
		// activity.
		assertTrue (host.game.onKeyDown (KeyEvent.KEYCODE_BACK, new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		host.advance (2100);
		assertTrue (host.switcher.getCurrentScreen () instanceof MenuScreen);
		assertFalse (host.game.isFinishing ());
	}

	@Test
	public void shakingResetsThePuzzleOrTheMenu () throws InterruptedException
	{
		choose (host, 10);
		// Piece 0 is now locked and cannot be picked up, so hearing n10 after the shake shows that
		// the shake unlocked it and put it back at its start.
		drag (host, 10, 0, 0, 0);
		host.sounds ().clearPlayed ();
		shake ();
		drag (host, 10, 0, 0, 0);
		assertTrue (host.sounds ().wasResourcePlayed (R.raw.n10));

		for (int i = 1; i < 6; i ++)
			drag (host, 10, i, 0, 0);
		host.tap (60, 30);
		host.advance (2100);
		int[] xy = IntroMenuTest.item (host, 10);
		assertTrue (host.shows (IntroMenuTest.COMPLETED, xy [0] - 60, xy [1] - 60));
		// On the menu, a shake clears item 10's completed mark.
		shake ();
		assertTrue (host.shows (IntroMenuTest.UNCOMPLETED, xy [0] - 60, xy [1] - 60));
	}
}
