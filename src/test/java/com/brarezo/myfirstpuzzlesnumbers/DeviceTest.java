/*
 * Robolectric tests, run with native graphics and the Host.Surface shadow, of how the game deals
 * with the device. They cover the more-games website and market links, the back key, and sound
 * around pause, resume and the keyguard. Each test starts a fresh Host with a
 * BillingServiceStandIn and destroys it afterwards, which stops its render thread.
 */
package com.brarezo.myfirstpuzzlesnumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.android.vending.billing.BillingServiceStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** More games, keys, and sound that follows the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest
{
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

	private void key (int action)
	{
		// Sends one back-key event with the given action straight to the activity.
		host.game.dispatchKeyEvent (new KeyEvent (action, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void moreGamesOpensTheWebsite ()
	{
		IntroMenuTest.toMenu (host);
		// The menu's more-games point, reached after IntroMenuTest.toMenu.
		host.tap (240, 780);
		Intent intent = shadowOf (host.game).getNextStartedActivity ();
		assertEquals (Intent.ACTION_VIEW, intent.getAction ());
		assertEquals (host.game.getString (R.string.website_uri), intent.getDataString ());
	}

	@Test
	public void theWebViewHandsMarketLinksToAMarketAppAndBackHidesIt ()
	{
		WebView more = host.game.findViewById (R.id.more);
		WebViewClient client = shadowOf (more).getWebViewClient ();
		String link = "http://market.android.com/details?id=com.example.game";
		// When no app handles market links, the link is still consumed and a toast says no market
		// was found.
		assertTrue (client.shouldOverrideUrlLoading (more, link));
		assertEquals (host.game.getString (R.string.marketNotFound), ShadowToast.getTextOfLatestToast ());

		Intent market = new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=com.example.game"));
		// Registers an app for the market form of the link, so the next attempt starts it with the
		// same package id.
		shadowOf (host.game.getPackageManager ()).addResolveInfoForIntent (market, new ResolveInfo ());
		assertTrue (client.shouldOverrideUrlLoading (more, link));
		assertEquals (market.getData (), shadowOf (host.game).getNextStartedActivity ().getData ());
		// A link to another host is left to the WebView, so the call returns false.
		assertFalse (client.shouldOverrideUrlLoading (more, "http://localhost/game"));

		more.setVisibility (View.VISIBLE);
		// Back while the web view is shown hides it once the looper has run 100 ms, and the
		// activity does not finish.
		key (KeyEvent.ACTION_DOWN);
		host.advance (100);
		assertEquals (View.GONE, more.getVisibility ());
		assertFalse (host.game.isFinishing ());
	}

	@Test
	public void keysClickAndBackFinishesOutsideAPuzzleButNotDuringATransition ()
	{
		// At 1700 ms the intro accepts Start. The tap begins the transition, and during it back is
		// not handled and plays no click.
		host.advance (1700);
		host.tap (240, 720);
		host.sounds ().clearPlayed ();
		assertFalse (host.game.onKeyDown (KeyEvent.KEYCODE_BACK, new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse (host.sounds ().wasResourcePlayed (R.raw.button));

		// After 2100 ms more the menu is shown; there, back down and up plays the click and
		// finishes the activity.
		host.advance (2100);
		key (KeyEvent.ACTION_DOWN);
		key (KeyEvent.ACTION_UP);
		assertTrue (host.sounds ().wasResourcePlayed (R.raw.button));
		assertTrue (host.game.isFinishing ());
	}

	@Test
	public void soundIsMutedOnPauseAndBackOnceTheKeyguardIsGone ()
	{
		KeyguardManager keyguard = (KeyguardManager) host.game.getSystemService (Context.KEYGUARD_SERVICE);
		// A plain pause mutes the sound and resume unmutes it.
		host.controller.pause ();
		assertTrue (SoundManager.isMuted ());
		host.controller.resume ();
		assertFalse (SoundManager.isMuted ());

		host.controller.pause ();
		// While the keyguard is in restricted input mode, resume stays muted until the
		// user-present broadcast arrives and the looper runs.
		shadowOf (keyguard).setinRestrictedInputMode (true);
		host.controller.resume ();
		assertTrue (SoundManager.isMuted ());
		shadowOf (keyguard).setinRestrictedInputMode (false);
		host.game.sendBroadcast (new Intent (Intent.ACTION_USER_PRESENT));
		host.advance (100);
		assertFalse (SoundManager.isMuted ());
	}
}
