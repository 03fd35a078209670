/*
 * Robolectric tests of the intro screen, of the Start tap that leads to the menu, and of what the
 * menu draws. The static helpers item and toMenu and the colour constants are shared with the
 * other test classes.
 */
package com.brarezo.myfirstpuzzlesnumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import com.android.vending.billing.BillingServiceStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The intro, the way to the menu, and the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroMenuTest
{
	/**
	 * Colours sampled on the menu: LOCK at an item's centre, and UNCOMPLETED or COMPLETED near its
	 * top-left corner.
	 */
	static final int LOCK = 0xFFB22222, UNCOMPLETED = 0xFFB0B0B0, COMPLETED = 0xFFFFD700;

	private Host host;

	@Before
	public void start ()
	{
		host = new Host (new BillingServiceStandIn ());
	}

	@After
	public void destroy ()
	{
		host.destroy ();
	}

	/** The centre of menu item {i} on the screen. */
	static int[] item (Host host, int i)
	{
		int[] coords = host.game.getResources ().getIntArray (R.array.menuItemsCoord);
		// Two ints per item, so item 3 reads indices 6 and 7; 70 is added to each.
		return new int[] { coords [i*2] + 70, coords [i*2+1] + 70 };
	}

	/** Taps Start once the intro has run, and waits for the menu. */
	static void toMenu (Host host)
	{
		// 1700 ms lets the intro reach the point where Start responds, and 2100 ms covers the
		// transition.
		host.advance (1700);
		host.tap (240, 720);
		host.advance (2100);
	}

	@Test
	public void introFadesInAndPreparesItsMusic ()
	{
		assertTrue (host.switcher.getCurrentScreen () instanceof IntroScreen);
		// At first the intro is mostly transparent; after 900 ms it is fully opaque.
		assertTrue (Color.alpha (host.pixel (240, 300)) < 128);
		host.advance (900);
		assertEquals (255, Color.alpha (host.pixel (240, 300)));
		int start = host.pixel (150, 690);
		host.advance (800);
		// The pixel near Start keeps changing between 900 and 1700 ms.
		assertNotEquals (start, host.pixel (150, 690));
		assertEquals (R.raw.intro, host.music ());
	}

	@Test
	public void startLeadsToTheMenuOnlyOnceItsAnimationIsOver ()
	{
		// A Start tap before the intro has run does nothing, and neither does a tap away from
		// Start.
		host.tap (240, 720);
		host.advance (1700);
		assertFalse (host.switcher.isAnimating ());
		host.tap (240, 300);
		assertFalse (host.switcher.isAnimating ());
		assertFalse (host.sounds ().wasResourcePlayed (R.raw.button));

		host.tap (240, 720);
		assertTrue (host.sounds ().wasResourcePlayed (R.raw.button));
		assertTrue (host.switcher.isAnimating ());
		// Halfway through the transition, the left and right edges are checked against fixed
		// colours.
		host.advance (500);
		assertTrue (host.shows (0xFF3F51B5, 10, 400));
		assertTrue (host.shows (0xFF009688, 470, 400));
		host.advance (1600);
		assertTrue (host.switcher.getCurrentScreen () instanceof MenuScreen);
	}

	@Test
	public void menuShowsItemsLocksAndMoreGames ()
	{
		toMenu (host);
		for (int i = 0; i < 14; i ++)
		{
			int[] xy = item (host, i);
			// Items 0, 2, 7 and 10 are free; every other item shows LOCK at its centre.
			boolean free = i == 0 || i == 2 || i == 7 || i == 10;
			assertEquals ("item " + i, !free, host.shows (LOCK, xy [0], xy [1]));
			assertTrue (host.shows (UNCOMPLETED, xy [0] - 60, xy [1] - 60));
		}
		assertTrue (host.shows (0xFF6A5ACD, 130, 790));
	}
}
