/*
 * Hosts a three-screen puzzle game (intro, menu, puzzle) inside one ScreenSwitcher, and wires each
 * screen's listener callbacks back to this activity, which plays sounds, switches screens and
 * saves progress. Paid-content lock state comes from the GoogleInApp entitlement callback and is
 * persisted in the "ContentDB" preferences. Per-puzzle completion goes through
 * MenuScreen.saveState and restoreState on the activity's own preferences. Sound is muted on pause
 * and unmuted on resume only when the keyguard is not restricting input; a USER_PRESENT receiver,
 * registered between onStart and onStop, retries that check.
 */
package com.brarezo.myfirstpuzzlesnumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/**
 * Main Activity for MyFirstPuzzles.
 * This activity is responsible to display the main screens. It also holds
 * the puzzle pieces positions in it's persistent data storage.
 * 
 */
public class MyFirstPuzzles extends Activity
{
	// Set to true to show "More Games" inside the embedded web view.
	private static final boolean INTERNAL_MORE_GAMES = false;

	private static final boolean FUHU = false;
	
	// Set to true for Amazon Apps.
	private static final boolean AMAZON = FUHU;
	
	/**
	 * Product identifier passed to requestPurchase once the parental control answer matches.
	 */
	private static final String PRODUCTID = "lvlunlock";
	private static final String AMAZON_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";

	
	/**
	 * Positions of the three screens in the array handed to m_switcher; changeScreen passes these
	 * straight to switchScreen.
	 */
	private static final int INTRO_IDX = 0;
	private static final int MENU_IDX = 1;
	private static final int PUZZLE_IDX = 2;
	
	/**
	 * Dialog ids dispatched by onCreateDialog; showDialog with either one builds its dialog there.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int PARENTAL_CONTROL = 3;

	/**
	 * Registered in onStart and unregistered in onStop, so it only receives unlock broadcasts
	 * while the activity is started.
	 */
	private BroadcastReceiver mUnlockedReceiver;

	private int m_buttonClickedSnd;
	/**
	 * Sound ids in load order: entries 0 to 20 come from n0 to n20, entries 21 to 27 from n30 to
	 * n90, then 28 from n100 and 29 from n1000.
	 */
	private int[] m_numberSnd;

	private IntroScreen m_intro;
	private PuzzleScreen m_puzzle;
	private MenuScreen m_menu;
	
	private ScreenSwitcher m_switcher;
	private ShakeHandler m_shakeHandler;
	
	/**
	 * Mirrors the "ContentUnlocked" preference; the menu is always given the inverse through
	 * setLocked.
	 */
	private boolean m_unlocked;
	private GoogleInApp mInAppHandler;
	private static String TAG = "MyFirstPuzzlesTransactions";

	private WebView mMore;
	private Handler mMoreHandler;
	private ProgressBar mLoading;

	/**
	 * Called when the activity is first created. Initializes the puzzle screens.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// This is a broadcast receiver used to determine that it is safe to play the sounds
		// after device is unlocked.
		mUnlockedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reruns the whole resume logic so the mute check happens again once the keyguard
				// is gone; this also resumes the shake handler and calls super.onResume.
				onResume();
			}
		};

		// Initialized here, before any load or play call in this activity.
		SoundManager.init(this);
		
		
		// Prepare special handler for In-App Payments:
		mInAppHandler = new GoogleInApp(this) {

			@Override
			protected void onEntitlementChanged(boolean entitlement) {
				// This callback will be called when the paid content entitlement changes.
				m_unlocked = entitlement;
				// Keeps the menu, the field and the stored preference in step, so the next
				// onCreate, which reads the preference, starts with the same lock state.
				m_menu.setLocked(!m_unlocked);
				SharedPreferences.Editor prefs = MyFirstPuzzles.this.getSharedPreferences("ContentDB", 0).edit();
				prefs.putBoolean("ContentUnlocked", entitlement);
				prefs.commit();
			}
			
		};

		m_buttonClickedSnd = SoundManager.load(getApplicationContext(), R.raw.button);
		m_switcher = (ScreenSwitcher)findViewById(R.id.switcher);
		
        mMore = (WebView) findViewById(R.id.more);
        mLoading = (ProgressBar) findViewById(R.id.loading);
        WebViewClient client = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean done = false;
				Uri uri = Uri.parse(url);
				if ("market.android.com".equals(uri.getHost())) {
					String app = uri.getQueryParameter("id"); 
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + app));
					final List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					// Checks that some activity can handle the market URI before starting it, so a
					// device without a store shows a toast instead of throwing.
					if (resolveInfos.size() > 0) {
						startActivity(intent);
					} else {
						Toast.makeText(MyFirstPuzzles.this, R.string.marketNotFound, Toast.LENGTH_SHORT).show();
					}
					// Returning true stops the WebView from loading the URL itself, whether or not
					// the store opened; every other URL returns false and loads normally.
					done = true;
				}
				return done;
			} 
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mLoading.setVisibility(View.INVISIBLE);
			}
        	
        };
        mMore.setInitialScale(1);
        mMore.setWebViewClient(client);

		// Visibility changes to the WebView go through this handler, keyed by the "viz" int in the
		// message bundle; each time it is shown, the website_uri page is reloaded.
		mMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
				int visibility = msg.getData().getInt("viz");
				if (visibility == View.VISIBLE) {
					mMore.loadUrl(getString(R.string.website_uri));
				}
				mMore.setVisibility(visibility);
            }
		};

        
		// Exceptions from building the screens are logged rather than rethrown.
		try
		{
			Screen[] screens = new Screen[3];
			screens[INTRO_IDX] = m_intro = new IntroScreen(m_switcher);
			screens[MENU_IDX] = m_menu = new MenuScreen(m_switcher);
			screens[PUZZLE_IDX] = m_puzzle = new PuzzleScreen(m_switcher);
			
			m_switcher.mScreens = screens;
		}
		catch (Exception ex)
		{
			Log.e(getClass().getName(), "Could not load screen", ex);
		}

		// Shaking resets whichever of the puzzle or menu screen is current; on the intro screen it
		// does nothing.
		m_shakeHandler = new ShakeHandler()
		{
			@Override
			protected void onShake()
			{
				Screen activeScreen = m_switcher.getCurrentScreen();
				if (activeScreen == m_puzzle)
				{
					m_puzzle.reset();
				}
				if (activeScreen == m_menu)
				{
					m_menu.reset();
				}
			}
		};

		m_intro.setListener(new IntroScreen.ButtonClickedListener()
		{
			@Override
			public void onButtonClicked()
			{
				SoundManager.play(m_buttonClickedSnd);
				changeScreen(MENU_IDX);
			}
		});
		m_puzzle.setListener(new PuzzleScreen.PuzzleStatusListener()
		{
			@Override
			public void onPuzzleCompleted()
			{
				// Marks the current puzzle done in the menu and writes it at once instead of
				// waiting for onStop.
				m_menu.setCompleted(m_puzzle.getPuzzleId());
				m_menu.saveState(getPreferences(0));
			}

			@Override
			public void onBackPressed()
			{
				SoundManager.play(m_buttonClickedSnd);
				changeScreen(MENU_IDX);
			}

			@Override
			public void onPieceLocked(int idx)
			{
				// Puzzles 10 to 13 speak a number per locked piece, each using its own offset into
				// m_numberSnd. For example, puzzle 11 with idx 2 plays entry 18, loaded from
				// R.raw.n18, and puzzle 12 with idx 0 plays entry 21, from R.raw.n30. Other puzzle
				// ids play nothing here, and the resulting index must stay below 30.
				switch (m_puzzle.getPuzzleId())
				{
					case 10:
						SoundManager.play(m_numberSnd[idx+10]);
						break;
					case 11:
						SoundManager.play(m_numberSnd[idx+16]);
						break;
					case 12:
						SoundManager.play(m_numberSnd[idx+21]);
						break;
					case 13:
						SoundManager.play(m_numberSnd[idx+25]);
						break;
				}
			}
			
			@Override
			public void onPuzzleAnimationCompleted() {
				int pid = m_puzzle.getPuzzleId();
				// Puzzles 0 to 9 instead play one sound when their animation finishes, at the
				// entry equal to the puzzle id, so puzzle 3 plays R.raw.n3.
				if (pid < 10) {
					SoundManager.play(m_numberSnd[pid]);
				}
			}

		});
		m_menu.setListener(new MenuScreen.MenuListener()
		{
			@Override
			public void onMenuItemActivated(int itemIdx)
			{
				SoundManager.play(m_buttonClickedSnd);
				// Item index -1 is the more-games entry; any other index is treated as a puzzle
				// id.
				if (itemIdx == -1)
				{
					showMoreGames();
				}
				else
				{
					// The first call also releases the intro screen.
					selectPuzzle(itemIdx);
					SoundManager.playMusic(getApplicationContext(), R.raw.startlevel);
					changeScreen(PUZZLE_IDX);
				}
			}

			@Override
			public void onLockedContentPressed()
			{
				// Ask the parental control question if in-app payments are supported,
				// otherwise inform the user.
				try {
					// Any error from the billing check, not just a false result, falls back to the
					// cannot-connect dialog.
					if (mInAppHandler.isPurchaseSupported()) {
						showDialog(PARENTAL_CONTROL);
					} else {
						showDialog(DIALOG_CANNOT_CONNECT_ID);
					}
				} catch (Throwable e) {
					showDialog(DIALOG_CANNOT_CONNECT_ID);
				}
			}
		});
		
		m_numberSnd = new int[30];
		m_numberSnd[0] = SoundManager.load(getApplicationContext(), R.raw.n0);
		m_numberSnd[1] = SoundManager.load(getApplicationContext(), R.raw.n1);
		m_numberSnd[2] = SoundManager.load(getApplicationContext(), R.raw.n2);
		m_numberSnd[3] = SoundManager.load(getApplicationContext(), R.raw.n3);
		m_numberSnd[4] = SoundManager.load(getApplicationContext(), R.raw.n4);
		m_numberSnd[5] = SoundManager.load(getApplicationContext(), R.raw.n5);
		m_numberSnd[6] = SoundManager.load(getApplicationContext(), R.raw.n6);
		m_numberSnd[7] = SoundManager.load(getApplicationContext(), R.raw.n7);
		m_numberSnd[8] = SoundManager.load(getApplicationContext(), R.raw.n8);
		m_numberSnd[9] = SoundManager.load(getApplicationContext(), R.raw.n9);
		m_numberSnd[10] = SoundManager.load(getApplicationContext(), R.raw.n10);
		m_numberSnd[11] = SoundManager.load(getApplicationContext(), R.raw.n11);
		m_numberSnd[12] = SoundManager.load(getApplicationContext(), R.raw.n12);
		m_numberSnd[13] = SoundManager.load(getApplicationContext(), R.raw.n13);
		m_numberSnd[14] = SoundManager.load(getApplicationContext(), R.raw.n14);
		m_numberSnd[15] = SoundManager.load(getApplicationContext(), R.raw.n15);
		m_numberSnd[16] = SoundManager.load(getApplicationContext(), R.raw.n16);
		m_numberSnd[17] = SoundManager.load(getApplicationContext(), R.raw.n17);
		m_numberSnd[18] = SoundManager.load(getApplicationContext(), R.raw.n18);
		m_numberSnd[19] = SoundManager.load(getApplicationContext(), R.raw.n19);
		m_numberSnd[20] = SoundManager.load(getApplicationContext(), R.raw.n20);
		m_numberSnd[21] = SoundManager.load(getApplicationContext(), R.raw.n30);
		m_numberSnd[22] = SoundManager.load(getApplicationContext(), R.raw.n40);
		m_numberSnd[23] = SoundManager.load(getApplicationContext(), R.raw.n50);
		m_numberSnd[24] = SoundManager.load(getApplicationContext(), R.raw.n60);
		m_numberSnd[25] = SoundManager.load(getApplicationContext(), R.raw.n70);
		m_numberSnd[26] = SoundManager.load(getApplicationContext(), R.raw.n80);
		m_numberSnd[27] = SoundManager.load(getApplicationContext(), R.raw.n90);
		m_numberSnd[28] = SoundManager.load(getApplicationContext(), R.raw.n100);
		m_numberSnd[29] = SoundManager.load(getApplicationContext(), R.raw.n1000);

		// Restore preferences
		SharedPreferences settings = getSharedPreferences("ContentDB", 0);
		// Defaults to locked when no entitlement has ever been stored.
		m_unlocked = settings.getBoolean("ContentUnlocked", false);
		m_menu.setLocked(!m_unlocked);
		// Completed puzzles come from this activity's own preferences, a separate file from
		// "ContentDB".
		m_menu.restoreState(getPreferences(0));
	}

	@Override
	protected void onResume()
	{
		// Only UnsupportedOperationException is caught, so the rest of onResume still runs when
		// shaking is unavailable.
		try
		{
			// On some devices the accelerometer may be missing leading to crash.
			m_shakeHandler.resume(this);
		}
		catch (UnsupportedOperationException ex)
		{
			Log.w(getClass().getName(), "Shake not supported", ex);
		}
		super.onResume();
		// Sound stays muted while the lock screen is up; the USER_PRESENT receiver later calls
		// onResume again to unmute once the user unlocks.
		if (SoundManager.isMuted()) {
			KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		    boolean locked = myKM.inKeyguardRestrictedInputMode();
			if (!locked) {
				SoundManager.unmute();
			}
		}
	}

	@Override
	protected void onPause()
	{
		// Muting on every pause is why onResume has to decide whether to unmute.
		SoundManager.mute();
		m_shakeHandler.pause(this);
		super.onPause();

	}

	@Override
	protected void onStart()
	{ 
		// Paired with unregisterReceiver in onStop.
		registerReceiver(mUnlockedReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		super.onStart();
	}
	
	
	@Override
	protected void onStop()
	{
		// Store puzzle state on preferences
		m_menu.saveState(getPreferences(0));

		super.onStop();
		// Balances the registration made in onStart, after the menu state has been saved.
		unregisterReceiver(mUnlockedReceiver);
	}
	
	@Override
	protected void onDestroy() {
		// Releases the billing helper before the sounds and screens.
		mInAppHandler.destroy();
		SoundManager.unload(m_buttonClickedSnd);
		// Errors while releasing sounds or screens are printed and ignored, so super.onDestroy
		// still runs.
		try {
			SoundManager.stopMusic();
			SoundManager.unload(m_buttonClickedSnd);
			for (int i = 0; i < m_numberSnd.length; i++) {
				SoundManager.unload(m_numberSnd[i]);
			}
			m_switcher.release();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// During a screen animation no click sound plays, super.onKeyDown is not called and the
		// method returns false.
		if (!m_switcher.isAnimating()) {
			SoundManager.play(m_buttonClickedSnd);
			handled = true;
			// Back with no repeat closes the web view first, else returns from a puzzle to the
			// menu; only on the intro or menu screen does it reach the default back handling.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
				if (mMore.getVisibility() == View.VISIBLE) {
					hideMoreGames();
				} else if (m_switcher.getCurrentScreen() == m_puzzle) {
					changeScreen(MENU_IDX);
				} else {
					handled = super.onKeyDown(keyCode, event);
				}
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		}
		return handled;
		
	}
	
	private void changeScreen(int screenIdx)
	{
		m_switcher.switchScreen(screenIdx);
	}


	/**
	 * The first call releases the intro screen and nulls the field, so later calls skip that step.
	 * If setPuzzle throws, the error is logged and the menu is shown.
	 */
	private void selectPuzzle(int puzzleID)
	{

		try
		{
			if (m_intro != null)
			{
				m_intro.release();
				m_intro = null;
			}
			m_puzzle.setPuzzle(puzzleID);

		}
		catch (Exception ex)
		{
			Log.e(getClass().getName(), "Could not select puzzle", ex);
			changeScreen(MENU_IDX);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_CANNOT_CONNECT_ID: 
				dialog = createDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
				break;
				
				
			case PARENTAL_CONTROL:
				// Show a simple questionair.
				final EditText input = new EditText(this);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				// The typed number is compared to the parental_control_answer string exactly, so
				// extra spaces or leading zeros count as wrong.
				final String answer = getResources().getText(R.string.parental_control_answer).toString();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Because it is built in onCreateDialog, the activity reuses this dialog on later
				// showDialog calls, so the EditText and any text typed into it persist between
				// showings.
				builder.setTitle(R.string.parental_control)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setMessage(R.string.parental_control_question)
					.setView(input)
		 			 .setCancelable(true)
		 			 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		 				   public void onClick(DialogInterface dialog, int which) {
		 					   if (input.getText().toString().equals(answer)) {
		 						  mInAppHandler.requestPurchase(PRODUCTID);
		 					   } else {
		 						  Toast.makeText(MyFirstPuzzles.this, R.string.parental_control_wrong, Toast.LENGTH_SHORT).show();
		 					   }
		 				   }
		 				});
				dialog = builder.create();
				break;
		}


		return dialog;
	}
	
	/**
	 * Both buttons close the dialog; learn-more also opens the localized help URL through
	 * ACTION_VIEW.
	 */
	private Dialog createDialog(int title, int message) {
		String help=replaceLanguageAndRegion(getString(R.string.help_url));
		final Uri helpUri = Uri.parse(help);
		return new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.stat_sys_warning)
		 .setMessage(message)
		 .setCancelable(false)
		 .setPositiveButton(android.R.string.ok, null)
		 .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
				   Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
				   try {
					   startActivity(intent);
				   } catch (ActivityNotFoundException e) {
					   // No browser on the device: the dialog just closes.
				   }
			   }
			}).create();
	}
	/**
	 * Replaces language and region code in help url.
	 */
	private String replaceLanguageAndRegion(String str) {
		// Substitute language and or region if present in string
		if (str.contains("%lang%") || str.contains("%region%")) {
			// With a default locale of en_US, "x/%lang%/%region%" becomes "x/en/us".
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}
	/**
	 * Routed through mMoreHandler with View.GONE, so the WebView is hidden by the same code that
	 * shows it.
	 */
	private void hideMoreGames() {
		Message msg = mMoreHandler.obtainMessage();
		msg.getData().putInt("viz", View.GONE);
		mMoreHandler.sendMessage(msg);
	}
	
	private void showMoreGames() {
		// INTERNAL_MORE_GAMES is false, so the page opens outside the app through ACTION_VIEW.
		if (INTERNAL_MORE_GAMES) {
			mMoreHandler.sendEmptyMessage(View.VISIBLE);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_uri)));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No browser on the device: the tap does nothing.
		}
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper receives every activity result, whatever its request code.
        super.onActivityResult(requestCode, resultCode, data);
        // Pass on the activity result to the helper for handling
        mInAppHandler.handleActivityResult(requestCode, resultCode, data);
    }


}
