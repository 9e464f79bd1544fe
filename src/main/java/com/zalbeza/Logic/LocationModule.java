/*
 * Tracks the device position with one-shot network and GPS fixes and uses the distance to the
 * nearest stored building to switch the camera on or off through CameraManager and to choose when
 * to ask for the next fix. The constructor calls InitiateLocationSettings, which disables the
 * camera, rebuilds both listeners and requests a single update from each enabled provider. Each
 * fix reaches makeUseOfNewLocation, which stores it, measures the distance, sets the interval and
 * camera state, removes the listeners and schedules a task on the single-thread executor that
 * requests the next fix. The interval is a static field, so all instances share it.
 */
package com.zalbeza.Logic;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.zalbeza.Model.Building;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class LocationModule 
{
	final String _logTag = "Monitor Location";	
	/**
	 * Written only when a network fix arrives and read by the scheduled task, at run time, to
	 * decide whether to also request GPS.
	 */
	private Boolean isGPSRequired = false;
	private static Logger LOGGER = Logger.getLogger("InfoLogging");
	/**
	 * Coordinates of the last accepted fix, which getDistanceFromRestrictedSite measures from.
	 */
	private double _latitude,_longitude,_accuracy;
	/**
	 * Wall-clock time when the fix was processed, compared with the fix's own time to spot a
	 * cached fix.
	 */
	private long time;
	/**
	 * Kilometres to the closest building; the previous value is kept so that a fast approach can
	 * be detected.
	 */
	private double distance,_previusDistance;
	private Location _lastLocation;
	private LocationListener _networkListener,_GPSListener;
	private ScheduledExecutorService worker;
    private LocationDataSource _loc = null;
    private LocationManager _locationManager;
    private LocationSQLHelper _locationSQLHelper;
    private Context mcontext;
    /**
     * Static and rewritten by every accepted fix, so it holds the delay chosen for the most recent
     * fix across all instances.
     */
    public static int LOCATION_TIME_INTERVAL = 60 * 1000;//1min(next location cal interval,depends on distance)
    /**
     * Used here only as an accuracy bound: 5000 * 0.15 = 750, so a network fix reported with
     * accuracy above 750 sets isGPSRequired, and one within 750 clears it.
     */
    public static int LOCATION_DISTANCE_INTERVAL = 5000;//5000 meters
    CameraManager _cm;
    /**
     * Fix time in milliseconds since the epoch, or 0 before any fix has been accepted.
     */
    public long getLastLocationDate()
    {
    	return _lastLocation !=null?_lastLocation.getTime():0;
    }	
	/**
	 * If any step throws, the error is logged and the instance keeps only the fields assigned
	 * before the failure.
	 */
	public LocationModule(CameraManager cm,Context con , LocationDataSource loc)
    {
		try
		{
			_loc = loc;
			_cm = cm;
			mcontext = con;
			_locationSQLHelper = new LocationSQLHelper(con);
			worker = Executors.newSingleThreadScheduledExecutor();	
			InitiateLocationSettings();		
		}
		catch(Exception E)
    	{
    		EncryptedLogger.Write2Log(this.getClass().toString(),"LocationModule","Error", "Location module ctor fail: ", E.getMessage(), mcontext);
    	}
    }
	public void InitiateLocationSettings()
	{		
	    _locationManager =(LocationManager) mcontext.getSystemService(Context.LOCATION_SERVICE); 
	    // The camera stays disabled until a fix is accepted and a distance chosen.
	    _cm.SetCameraDisable(true);
        // && binds tighter than ||, so this logs when both providers are off or when airplane mode
        // is on; isAirplaneModeOn also shows a toast. Setup continues either way.
        if(!_locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )&&
        	!_locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) || isAirplaneModeOn())
        {
        	EncryptedLogger.Write2Log(this.getClass().toString(),"InitiateLocationSettings","Error", "All location providers disabled, asking the user to activate.  ", "", mcontext);
        }              
    	// Old listeners are unregistered before being replaced, so no stale listener object stays
    	// attached to the manager.
    	if(_networkListener != null|| _GPSListener !=null)
    			stopListeningLocation();
		// Define a listener that responds to location updates
		_networkListener = new LocationListener()
		{
			public void onLocationChanged(Location location) 
		    {	      
				makeUseOfNewLocation(location);
	        }	      
	        public void onStatusChanged(String provider, int status, Bundle extras) {}	      
	        // Re-runs the whole setup, which removes and recreates both listeners and requests
	        // fresh fixes. Only the network listener reacts to provider changes.
	        public void onProviderEnabled(String provider) 
	        {
	        	EncryptedLogger.Write2Log(this.getClass().toString(),"InitiateLocationSettings","Error", "Provider Enabled, registering to it.. ", provider, mcontext);
	        	InitiateLocationSettings();		
	        }	      
	        public void onProviderDisabled(String provider)	
	        {
	        	EncryptedLogger.Write2Log(this.getClass().toString(),"InitiateLocationSettings","Error", "Provider disabled,", provider, mcontext);
	        	
	        	// The camera is disabled only when neither provider remains enabled.
	        	if(!_locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && 
	        			!_locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ))
	        	{
	        		_cm.SetCameraDisable(true);
	        		EncryptedLogger.Write2Log(this.getClass().toString(),"InitiateLocationSettings","Error", "both Providers disabled, disabling camera", "", mcontext);
	        	}
	        }
		};
		
		if(_locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ))
		{
			_locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, _networkListener, Looper.getMainLooper());
		}
		
		_GPSListener = new LocationListener()
		{
			public void onLocationChanged(Location location) 
		    {	      
				makeUseOfNewLocation(location);
	        }	      
	        public void onStatusChanged(String provider, int status, Bundle extras) {}	      
	        public void onProviderEnabled(String provider) {}	      
	        public void onProviderDisabled(String provider) {}
		};
		if(_locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
		{
			_locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, _GPSListener, Looper.getMainLooper());
		}	
	}
	public void makeUseOfNewLocation(Location _location)
	{			
		if(!isAirplaneModeOn()&& !isMockSettingsON(mcontext))
		{
			EncryptedLogger.Write2Log(this.getClass().toString(),"makeUseOfNewLocation","Debug", "Location retrieved", "Now checking for distance", mcontext);	
			_lastLocation = _location;		
			String provider =_lastLocation.getProvider();
			_latitude = _lastLocation.getLatitude();
			_longitude = _lastLocation.getLongitude();			
			_accuracy = _lastLocation.getAccuracy();
			time = System.currentTimeMillis();
			_previusDistance = distance;
			distance = getDistanceFromRestrictedSite();
			// A network fix also cancels any pending GPS request here.
			_locationManager.removeUpdates(_GPSListener);
			
			// A GPS fix leaves isGPSRequired at its previous value.
			if(LocationManager.NETWORK_PROVIDER.equals(provider))
			{
				//if the network accuracy isnt good, get GPS location
				isGPSRequired = _accuracy > LOCATION_DISTANCE_INTERVAL*0.15;
			}
			//an old location is treated as cached
			if(time - _location.getTime() > 120000) //2min
			{
				// Example: a fix 180000 ms old exceeds 120000, so the 1 min interval applies and
				// the camera is disabled whatever the distance.
				LOCATION_TIME_INTERVAL = 1*60 * 1000;
				_cm.SetCameraDisable(true);
				EncryptedLogger.Write2Log(this.getClass().toString(),"makeUseOfNewLocation","Debug", "OLD Location retrieved Time difference Millis:", Long.toString(time - _location.getTime()), mcontext);
			}			
			else if(distance >= 10)
			{
				// With no buildings the distance is positive infinity, which lands here: 30 min
				// and camera enabled.
				LOCATION_TIME_INTERVAL = 30 * 60 *1000;//30 mins
				_cm.SetCameraDisable(false);
			}
			else if(distance  >=3 && distance <10 ) //3 to 10km
			{	
				LOCATION_TIME_INTERVAL = 5 * 60 * 1000;//5 mins
				_cm.SetCameraDisable(false);
			}
			else if(distance  >1 && distance <3) //1 to 3km
			{
				// A distance of exactly 1 falls to the next branch and exactly 3 to the branch
				// above.
				LOCATION_TIME_INTERVAL = 1*60 * 1000;//1min
				_cm.SetCameraDisable(false);
			}
			else if(distance <=1 )//0 to 1km
			{
				// Within 1 km the camera is disabled and the next fix is delayed 15 min.
				LOCATION_TIME_INTERVAL = 15* 60 * 1000;//15min
				_cm.SetCameraDisable(true);
			}			
			//if the distance shrank by more than 1km since the last reading:
			if(_previusDistance - distance > 1)
			{
				LOCATION_TIME_INTERVAL = 1 * 60 * 1000;//1min
				EncryptedLogger.Write2Log(this.getClass().toString(),"makeUseOfNewLocation","Debug", "device location is  closing fast, distance difference: ", Double.toString(_previusDistance - distance), mcontext);
			}
			// Both listeners are removed so that only the scheduled task registers them again.
			stopListeningLocation();
			SimpleDateFormat s = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String formatedTime = s.format(new Date());
			EncryptedLogger.Write2Log(this.getClass().toString(),"makeUseOfNewLocation","debug", "Location Information for:"+formatedTime +"   Provider:"+provider+" Latitude:"+_latitude+"    Longitude:"+_longitude+	"    Accuracy:"+_accuracy+" time from last update:"+ time +"   New time value:"+LOCATION_TIME_INTERVAL+"  Distance from closest site:"+distance  +"    isGPSRequired:"+isGPSRequired, "", mcontext);
			// The network request is made whether or not that provider is enabled; a failure is
			// caught and logged inside the task.
			Runnable task = new Runnable() 
			{
				public void run() 
				{
					try
					{
						_locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,_networkListener,Looper.getMainLooper());
						//also request GPS when it is required or the last fix wasn't from the network
						if(isGPSRequired || !provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
						{
							_locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, _GPSListener, Looper.getMainLooper());							
						}
					}
					catch(Exception e)
					{
						EncryptedLogger.Write2Log(this.getClass().toString(),"makeUseOfNewLocation","Error", "providers registration error  ", e.getMessage(), mcontext);
					}
				}
			};	
			// One task per accepted fix, delayed by the interval as it stands at this moment.
			worker.schedule(task, LOCATION_TIME_INTERVAL, TimeUnit.MILLISECONDS);
		}
		else
		{
			// A rejected fix schedules no task, so updates stop until InitiateLocationSettings
			// runs again.
			_cm.SetCameraDisable(true);
			EncryptedLogger.Write2Log(this.getClass().toString(),"makeUseOfNewLocation","Debug", "Mock location / Airplane mode is enabled, disabling camera!", "", mcontext);
			stopListeningLocation();	
		}
	}	
	
	
	  public static boolean isMockSettingsON(Context context) 
	  {
			// Any value other than "0" is treated as mock locations allowed. Where the setting is
			// absent, as on current platform versions, it reads as null: not allowed.
			String val = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
			return val != null && !(val.equals("0"));		    	
	  }	
	  
	/**
	 * Returns the smallest distance in km from the stored coordinates to any building. The result
	 * is positive infinity when the list is null or empty or the fetch throws, so it must run
	 * after _latitude and _longitude are set.
	 */
	public double getDistanceFromRestrictedSite()
	{
		double shortestDistance = Double.POSITIVE_INFINITY;
		
		EncryptedLogger.Write2Log(this.getClass().toString(),"getDistanceFromRestrictedSite","Debug", "asking for building list ", "", mcontext);
		try
		{				
			List<Building> BuildingList = _loc.getAllBuilding();
			if(BuildingList != null)
			{
				Log.d("Location", "getAllBuilding succeeded");
				for(Building b : BuildingList)
				{
					double temp = GPSCoorDistCalc.DistanceInKM(b.getLatitude(),b.getLongitude(),_latitude,_longitude);
					if(shortestDistance > temp)
					{
						shortestDistance =temp;
					}
				}
			}
			else
			{						
				Log.d("Location", "Error in getAllBuilding");
			}		
		}
		catch(Exception E)
		{
			EncryptedLogger.Write2Log(this.getClass().toString(),"getDistanceFromRestrictedSite","Error", "getAllBuilding Err  ", E.getMessage(), mcontext);
			Log.d("Location", "getAllBuilding Err: " +E.getMessage());
		}
		return shortestDistance;
	}
	/**
	 * Used both before listeners are replaced and after each fix; a failure is only logged.
	 */
	void stopListeningLocation()
	{		
		try {			
			if(_locationManager != null)
			{
				_locationManager.removeUpdates(_GPSListener);
				_locationManager.removeUpdates(_networkListener);
			}
		} catch (Exception e) 
		{
			EncryptedLogger.Write2Log(this.getClass().toString(),"stopListeningLocation","Error", "stopListeningLocation Err  ", e.getMessage(), mcontext);
		}
	}
	/**
	 * Returns true when the network provider is enabled on the field's manager; otherwise shows a
	 * toast and returns false. An exception also yields false.
	 */
	boolean confirmNetworkProviderEnabled(LocationManager lm)
	{

		try{
			if ( _locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ))
			{
				return true;   
			}
			else
			{
				CharSequence txt = "Please enable location services in order to use your camera";
				int duration = 2000;
				Toast toast = Toast.makeText(mcontext, txt, duration);
				toast.show();
				return false;
			}
		}
		catch (Exception e)
		{
			EncryptedLogger.Write2Log(this.getClass().toString(),"confirmNetworkProviderEnabled","Error", "confirmNetworkProviderEnabled Err  ", e.getMessage(), mcontext);
			return false;
		}
	}
	
	/**
	 * Returns true when the airplane-mode setting is nonzero, showing a toast on every such call.
	 * A read error also returns true, which makes makeUseOfNewLocation disable the camera.
	 */
	boolean isAirplaneModeOn()
	{
		try
		{
			if( Settings.System.getInt(mcontext.getContentResolver(),Settings.Global.AIRPLANE_MODE_ON, 0) != 0)
			{// enabled
				CharSequence text = "Please disable airplane mode in order to use your camera";
				int duration = 2000;
				Toast toast = Toast.makeText(mcontext, text, duration);
				toast.show();
				return true;
			}
		}
		catch (Exception e)
		{
			EncryptedLogger.Write2Log(this.getClass().toString(),"confirmAirPlaneModeDisabled","Error", "confirmAirPlaneModeDisabled Err  ", e.getMessage(), mcontext);
			return true;
		}
		return false;
	}
	/**
	 * Returns false and shows a toast when WiFi is not available; an exception also returns false.
	 */
	boolean confirmWiFiEnabled()
	{
		try
		{			
			ConnectivityManager conManager = (ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(!wifi.isAvailable())//DISABLED
			{
				CharSequence text = "Please enable WiFi in order to use your camera";
				int duration = 2000;
				Toast toast = Toast.makeText(mcontext, text, duration);
				toast.show();
				return false;
			}
		}
		catch (Exception e)
		{
			EncryptedLogger.Write2Log(this.getClass().toString(),"confirmAirPlaneModeDisabled","Error", "confirmAirPlaneModeDisabled Err  ", e.getMessage(), mcontext);
			return false;
		}
		return true;
	}
}
