package com.brarezo.myfirstpuzzlesnumbers;

import android.graphics.Bitmap;
import com.android.vending.billing.BillingServiceStandIn;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the game on Robolectric, runs it through the intro and writes what it shows to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void run () throws Exception
	{
		Host host = new Host (new BillingServiceStandIn ());
		host.advance (2000);
		host.frames ();
		try (FileOutputStream out = new FileOutputStream ("target/screen.png"))
		{
			host.screen ().compress (Bitmap.CompressFormat.PNG, 100, out);
		}
		host.destroy ();
	}
}
