/*
 * Handles a broadcast by reading the airplane-mode setting and either disabling the camera through
 * a new CameraManager or starting WDStartupService; any exception is only logged.
 */
package com.zalbeza.Logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class AirplaneModeReceiver extends BroadcastReceiver {
	private CameraManager _cameraManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		try
		{
			// A missing setting reads as 0, so it counts as airplane mode off and leads to the
			// service start.
			if (Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) 
			{
				_cameraManager = new CameraManager(context);
				_cameraManager.SetCameraDisable(true);
			}
			else
			{
				//if disabled
				// start service
				Intent i = new Intent(context, WDStartupService.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startService(i);
			}
		}
		catch(Exception e)
		{
			EncryptedLogger.Write2Log(this.getClass().toString(),"AirplaneModeReceiver","Error","",e.getMessage(), context);
		}
	}

}
