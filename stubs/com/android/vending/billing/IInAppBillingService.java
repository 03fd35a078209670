// Stand-in for the Play billing service's interface (an outside service): only what GoogleInApp calls.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported (int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent (int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** The binder that a bound billing service hands over; a local one is its own interface. */
	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub ()
		{
			attachInterface (this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface (IBinder obj)
		{
			return obj == null ? null : (IInAppBillingService) obj.queryLocalInterface (DESCRIPTOR);
		}

		@Override
		public IBinder asBinder ()
		{
			return this;
		}
	}
}
