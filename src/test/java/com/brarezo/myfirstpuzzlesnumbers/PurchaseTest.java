/*
 * Robolectric tests of what the menu keeps and sells. A completed puzzle survives a restart, a
 * locked item without billing offers a help page in the default locale, and with billing a
 * parental question comes before the purchase. The paid unlock is stored as ContentUnlocked in the
 * ContentDB preferences, and purchase results can take it back or give it again. Each test starts
 * its own Host through start because billing differs per test, and @After restores the default
 * locale that some tests change.
 */
package com.brarezo.myfirstpuzzlesnumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import com.android.vending.billing.BillingServiceStandIn;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Progress and the paid unlock kept, locked puzzles, the parental question and the purchase. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest
{
	/**
	 * The items that are not free on the menu, as IntroMenuTest checks.
	 */
	private static final int[] LOCKED = { 1, 3, 4, 5, 6, 8, 9, 11, 12, 13 };

	/** A billing service that answers "already owned"; only a test may answer paid. */
	private static class OwnedBilling extends BillingServiceStandIn
	{
		String asked;

		@Override
		public Bundle getBuyIntent (int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			// Records the requested sku so a test can check which product was asked for.
			asked = sku;
			Bundle result = new Bundle ();
			result.putInt ("RESPONSE_CODE", 7);
			return result;
		}
	}

	private Host host;
	/**
	 * Saved at construction so destroy can undo Locale.setDefault.
	 */
	private final Locale locale = Locale.getDefault ();

	@After
	public void destroy ()
	{
		host.destroy ();
		Locale.setDefault (locale);
	}

	private Host start (BillingServiceStandIn billing)
	{
		// Also leaves the game on the menu.
		host = new Host (billing);
		IntroMenuTest.toMenu (host);
		return host;
	}

	private void tapItem (int i)
	{
		int[] xy = IntroMenuTest.item (host, i);
		host.tap (xy [0], xy [1]);
	}

	private boolean locked (int i)
	{
		int[] xy = IntroMenuTest.item (host, i);
		return host.shows (IntroMenuTest.LOCK, xy [0], xy [1]);
	}

	private void click (int button)
	{
		ShadowAlertDialog.getLatestAlertDialog ().getButton (button).performClick ();
		// Gives the main looper 100 ms to handle what the click set off.
		host.advance (100);
	}

	private void answer (String text)
	{
		((EditText) shadowOf (ShadowAlertDialog.getLatestAlertDialog ()).getView ()).setText (text);
		// The text goes into the dialog's own view, its answer field, before confirming.
		click (DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void completedPuzzlesAreKeptAcrossARestart ()
	{
		start (new BillingServiceStandIn ());
		// Puzzle 7 has three pieces, and dragging each onto its place completes it.
		PuzzleTest.choose (host, 7);
		for (int i = 0; i < 3; i ++)
			PuzzleTest.drag (host, 7, i, 0, 0);
		host.destroy ();

		start (new BillingServiceStandIn ());
		int[] xy = IntroMenuTest.item (host, 7);
		// After a restart, item 7's corner shows COMPLETED while a point 150 px to the right still
		// shows UNCOMPLETED.
		assertTrue (host.shows (IntroMenuTest.COMPLETED, xy [0] - 60, xy [1] - 60));
		assertTrue (host.shows (IntroMenuTest.UNCOMPLETED, xy [0] + 90, xy [1] - 60));
	}

	@Test
	public void withoutBillingALockedPuzzleOffersHelpInTheUsersLanguage ()
	{
		// null binds no billing service, so a locked item shows the cannot-connect dialog.
		start (null);
		// Set after start but before the tap, so the help link picks up French Canada.
		Locale.setDefault (Locale.CANADA_FRENCH);
		tapItem (1);
		assertEquals (host.game.getString (R.string.cannot_connect_title), shadowOf (ShadowAlertDialog.getLatestAlertDialog ()).getTitle ());
		click (DialogInterface.BUTTON_NEGATIVE);
		Intent help = shadowOf (host.game).getNextStartedActivity ();
		assertEquals (Intent.ACTION_VIEW, help.getAction ());
		// Language and region are lower case; a locale without a region gives an empty region, as
		// German shows below.
		assertEquals ("http://localhost/help?lang=fr&region=ca", help.getDataString ());

		// Discards dialog 1, so the second attempt shows a fresh dialog.
		host.game.removeDialog (1);
		Locale.setDefault (Locale.GERMAN);
		tapItem (3);
		click (DialogInterface.BUTTON_NEGATIVE);
		assertEquals ("http://localhost/help?lang=de&region=", shadowOf (host.game).getNextStartedActivity ().getDataString ());
	}

	@Test
	public void theParentalQuestionGuardsThePurchaseWhichTheStandInRefuses ()
	{
		start (new BillingServiceStandIn ());
		tapItem (1);
		assertEquals (host.game.getString (R.string.parental_control), shadowOf (ShadowAlertDialog.getLatestAlertDialog ()).getTitle ());
		// An empty answer and a wrong answer each give the wrong-answer toast; the toasts are
		// reset so each check sees only new ones.
		answer ("");
		assertEquals (host.game.getString (R.string.parental_control_wrong), ShadowToast.getTextOfLatestToast ());
		ShadowToast.reset ();
		answer ("12");
		assertEquals (host.game.getString (R.string.parental_control_wrong), ShadowToast.getTextOfLatestToast ());
		ShadowToast.reset ();
		answer ("56");
		// The right answer gives no toast, yet with this billing service nothing is unlocked or
		// stored.
		assertNull (ShadowToast.getTextOfLatestToast ());
		for (int i : LOCKED)
			assertTrue ("item " + i, locked (i));
		assertFalse (host.game.getSharedPreferences ("ContentDB", 0).getBoolean ("ContentUnlocked", false));
	}

	@Test
	public void aPaidUnlockOpensEveryPuzzleAndIsKept ()
	{
		OwnedBilling billing = new OwnedBilling ();
		start (billing);
		tapItem (1);
		// Here the purchase asks for lvlunlock, and the owned answer unlocks every item and stores
		// the unlock.
		answer ("56");
		assertEquals ("lvlunlock", billing.asked);
		for (int i : LOCKED)
			assertFalse ("item " + i, locked (i));
		assertTrue (host.game.getSharedPreferences ("ContentDB", 0).getBoolean ("ContentUnlocked", false));
		host.destroy ();

		start (new BillingServiceStandIn ());
		assertFalse (locked (1));
		// A result with code 1 locks the items again and stores false; the default of true shows
		// that a false value was actually written.
		shadowOf (host.game).callOnActivityResult (648, Activity.RESULT_OK, new Intent ().putExtra ("RESPONSE_CODE", 1));
		assertTrue (locked (1));
		assertFalse (host.game.getSharedPreferences ("ContentDB", 0).getBoolean ("ContentUnlocked", true));
		// A result with code 0 unlocks them again.
		shadowOf (host.game).callOnActivityResult (648, Activity.RESULT_OK, new Intent ().putExtra ("RESPONSE_CODE", 0));
		assertFalse (locked (1));
	}
}
