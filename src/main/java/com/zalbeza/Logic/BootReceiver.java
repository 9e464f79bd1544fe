/*
 * Starts WDStartupService whenever this receiver gets a broadcast, without checking the intent
 * action.
 */
package com.zalbeza.Logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {		
		
		try 
		{						
			 	//Start WDStartup service
               Intent i = new Intent(context, WDStartupService.class);
               i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               context.startService(i);
		} 
		catch (Exception ex)
		{
			// A failure to start the service is written both to logcat and to EncryptedLogger, and
			// the broadcast is otherwise ignored.
			Log.d("Location Monitor", "start activity" + ex.getMessage());
			EncryptedLogger.Write2Log(this.getClass().toString(),"onReceive","Error","",ex.getMessage(), context);
		}
	}
}
