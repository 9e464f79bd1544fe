/*
 * Stores and reads next-check timestamps, in epoch milliseconds, under named keys in the private
 * CameraTimers preferences, the same file AutoUpdate reads directly to decide whether a check is
 * due.
 */
package com.zalbeza.Logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalbeza.R;

public class CacheNetworkCall 
{
	private Context context;
	
	public CacheNetworkCall(Context ctx)
	{
		context = ctx;
	}
	
	
	public long GetTimeFlag(String flag)
	{
		SharedPreferences set;
		long timetoupdate = -1;
		
		try
		{
			set = context.getSharedPreferences("CameraTimers",Context.MODE_PRIVATE);
			// Returns -1 when the key is absent or reading fails, a value earlier than any current
			// time.
			timetoupdate = set.getLong(flag , -1);
		}
		catch(Exception er)
		{
			EncryptedLogger.Write2Log(this.getClass().toString(),"GetTimeFlag","Error","Message:" +er.getMessage(),"", context);
		}
		
		return timetoupdate;
	}
	
	public void SetTimeFlag(String flag , String intervalString , boolean error)
	{
		try
		{
			SharedPreferences set;
			
			set = context.getSharedPreferences("CameraTimers",Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = set.edit();
			
			// A non-numeric interval throws here and is caught below, so no new timestamp is
			// written; days become milliseconds, so 3 days gives 3 × 86,400,000 = 259,200,000 ms.
			long interval = Long.valueOf(intervalString);
			interval *= 24*3600*1000;
			
			long nextCheck;
			int defaultInterval = Integer.valueOf(context.getResources().getString(R.string.default_error_interval_hours));

			// The error path ignores intervalString and uses the default_error_interval_hours
			// resource instead, e.g. 6 hours adds 21,600,000 ms to now.
			if ( error )
			{
				EncryptedLogger.Write2Log(this.getClass().toString(),"SetTimeFlag","Info","Setting flag:" +flag + " with default interval","",context);
				nextCheck = System.currentTimeMillis() + defaultInterval*3600*1000 ;
			}
			else
			{
				EncryptedLogger.Write2Log(this.getClass().toString(),"SetTimeFlag","Info","Setting flag:" +flag + " with " + interval,"",context);
				nextCheck = interval + System.currentTimeMillis();	
			}

			edit.putLong(flag, nextCheck);
			 
		 	edit.commit();
		}
		catch(Exception er)
		{
			EncryptedLogger.Write2Log(this.getClass().toString(),"SetTimeFlag","Error","Message:" +er.getMessage(),"", context);
		}
	}
	
}
