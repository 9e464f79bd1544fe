/*
 * Picks one of three layouts from the int extra "screen"; a missing or unknown value gives the
 * about layout, which alone is filled in, with the app's version name and the Wi-Fi MAC address.
 */
package com.zalbeza.Logic;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zalbeza.R;

/**
 * Shows the about, help or terms screen, chosen by the menu item id in the extra "screen".
 */
public class genericActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int screen = getIntent().getIntExtra("screen", R.id.about);
		if (screen == R.id.Help) {
			setContentView(R.layout.help);
		} else if (screen == R.id.terms) {
			setContentView(R.layout.terms);
		} else {
			setContentView(R.layout.about);
			// Any failure here, such as a null Wi-Fi service, is logged and leaves the about
			// screen shown with its text unset.
			try {
				String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				((TextView) findViewById(R.id.versionText)).setText(version);
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				((TextView) findViewById(R.id.MACtext)).setText(wm.getConnectionInfo().getMacAddress());
			} catch (Exception e) {
				EncryptedLogger.Write2Log(this.getClass().toString(), "onCreate", "Error", "", e.getMessage(), getApplicationContext());
			}
		}
	}
}
