/*
 * Binds to the Play Store billing service on construction and runs one-time ("inapp") purchases
 * through it. The binding finishes asynchronously, and the service connection then stores the
 * service interface that requestPurchase and isPurchaseSupported call. A purchase starts the
 * activity's intent sender with request code 648. The host activity must pass its results to
 * handleActivityResult. The outcome reaches the subclass through onEntitlementChanged, either
 * directly from requestPurchase or from handleActivityResult.
 */
package com.brarezo.myfirstpuzzlesnumbers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/** In-app-billing client-side implementation. */
public abstract class GoogleInApp
{
	private static String TAG = "BillingTransactions";

	private final Activity mParentActivity;

	/**
	 * Set by the service connection once binding completes and cleared on disconnect, so it stays
	 * null until the asynchronous bind has finished.
	 */
	private IInAppBillingService mService;
	
	public GoogleInApp (final Activity pParent)
	{
		mParentActivity = pParent;

		Intent serviceIntent = new Intent ("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The connection is created with the instance's field initializers, which run before this
		// constructor body, so mServiceConnection is non-null when it is passed here.
		mParentActivity.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void destroy ()
	{
		// Unbinds only while a connection is active, meaning the service has connected and not yet
		// disconnected.
		if (mService != null)
			mParentActivity.unbindService(mServiceConnection);		
	}
	
	public void requestPurchase (String productID)
	{
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent (3, mParentActivity.getPackageName(), productID, "inapp", "");

			// Check response for possible items that are already purchased.
			int responseCode = getResponseCodeFromBundle (buyIntentBundle); 
			// A code of 0 opens the purchase UI and 7 reports entitlement at once. Any other code,
			// including the -1 that getResponseCodeFromBundle returns for an unknown type, does
			// nothing.
			if (responseCode == 0)
			{
				PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
				// The request code 648 must match the check in handleActivityResult, or the result
				// of this flow is never recognised.
				mParentActivity.startIntentSenderForResult(pendingIntent.getIntentSender ()
						, 648, new Intent(), 0, 0, 0);
			}
			else if (responseCode == 7) // Item already owned.
			{
				onEntitlementChanged (true);
			}
		}
		catch (RemoteException e)
		{
			Log.w(TAG, e);
		}
		catch (IntentSender.SendIntentException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Informs the result from the {activity result/playIntent start}
	 */
	public void handleActivityResult (int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 648) { 
			// A missing RESPONSE_CODE extra defaults to 0 and is therefore treated as entitled.
			int responseCode = data.getIntExtra ("RESPONSE_CODE", 0);
			data.getStringExtra ("INAPP_PURCHASE_DATA");
			data.getStringExtra ("INAPP_DATA_SIGNATURE");

			// Anything but OK or "already owned" means no entitlement.
			if (responseCode != 0 && responseCode != 7)
			{
				onEntitlementChanged (false);
			}
			else
			{
				onEntitlementChanged (true);
			}
		}		
	}
	

	
	/** 
	 * Called when the user is entitled to the payment.
	 */
	protected abstract void onEntitlementChanged (boolean isEntitled);
	
	public boolean isPurchaseSupported ()
	{
		boolean supported = false;
		try
		{
			// The call counts as supported only when the service returns 0. A RemoteException
			// leaves the result false.
			supported = mService.isBillingSupported(3, mParentActivity.getPackageName(), "inapp") == 0;
		}
        catch (RemoteException e)
        {
        	Log.w(TAG, e);
        }
		return supported;
	}
	
	private final ServiceConnection mServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected (ComponentName name, IBinder service)
		{
			mService = IInAppBillingService.Stub.asInterface (service);
		}
	   
		public void onServiceDisconnected (ComponentName name)
		{
			mService = null;
		}
	};
	
	
    /**
     * Converts the bundle's RESPONSE_CODE to an int. A missing value counts as 0 and an Integer is
     * unboxed. A Long is narrowed, so 7L gives 7. Any other type yields -1.
     */
    private int getResponseCodeFromBundle(Bundle bundle)
    {
      Object responseCode = bundle.get("RESPONSE_CODE");
      int i;
      if (responseCode == null)
      {
        Log.d (TAG, "Bundle with null response code, assuming OK (known issue)");
        i = 0;
      }
      else if ((responseCode instanceof Integer))
      {
        i = ((Integer)responseCode).intValue();
      }
      else if ((responseCode instanceof Long))
      {
        i = (int)((Long)responseCode).longValue();
      }
      else
      {
        Log.w (TAG, "Unexpected type for bundle response code.");
        Log.w (TAG, responseCode.getClass().getName());
        i = -1;
      }
      return i;
    }
    
    

}
