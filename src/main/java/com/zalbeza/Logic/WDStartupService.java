/*
 * Runs a tampering check unless a support session is active, then starts GeofenceService; errors
 * are logged, and START_STICKY asks Android to recreate the service after it is killed.
 */
package com.zalbeza.Logic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started at boot, when airplane mode goes off, when device admin is enabled and when
 * GeofenceService is destroyed: checks for tampering, then starts GeofenceService.
 */
public class WDStartupService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try {
			WDHelper helper = new WDHelper(getApplicationContext());
			if (!helper.isInSupportSession()) {
				helper.checkTampering();
			}
			// Skipped only when building the helper or the check throws.
			startService(new Intent(getApplicationContext(), GeofenceService.class));
		} catch (Exception e) {
			EncryptedLogger.Write2Log(this.getClass().toString(), "onStartCommand", "Error", "", e.getMessage(), getApplicationContext());
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
