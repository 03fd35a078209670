// Stand-in for the Play billing service (an outside service): billing is supported, but nothing can be
// bought here, so every purchase is refused (RESPONSE_CODE 6, an error) and nothing is ever owned.
package com.android.vending.billing;

import android.os.Bundle;

public class BillingServiceStandIn extends IInAppBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_ERROR = 6;

	@Override
	public int isBillingSupported (int apiVersion, String packageName, String type)
	{
		return RESULT_OK;
	}

	@Override
	public Bundle getBuyIntent (int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle result = new Bundle ();
		result.putInt ("RESPONSE_CODE", RESULT_ERROR);
		return result;
	}
}
