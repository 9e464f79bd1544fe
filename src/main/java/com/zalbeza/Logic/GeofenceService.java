package com.zalbeza.Logic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.zalbeza.Model.Building;

import java.util.Arrays;
import java.util.List;

/**
 * This is the main service of the geofence application.
 *
 */
public class GeofenceService extends Service implements LocationDataSource.ILocationDataSource,
		AutoUpdate.IAutoUpdate {
	private static java.util.logging.Logger LOGGER = java.util.logging.Logger
			.getLogger("InfoLogging");

	private LocationManager _locationManager;
	private LocationModule _locmod; // Module who checks and calculates distance
									// and
									// office location
	private CameraManager _cameraManager;

	AutoUpdate upd = null;
	LocationDataSource loc = null;
	List<Building> BuildingList = null;

	IBinder mBinder = new LocalBinder();
	BroadcastReceiver wifiScanReceiver = null; // registered while a scan result is awaited

	/**
	 * Changes the camera status to enabled/disabled according to user
	 * preference and saves it to monitor changes after reboot.
	 * 
	 * @param state
	 *            - true to disable the camera permanently
	 */
	public void permanentDisableCamera(boolean state) {
		SharedPreferences set = getApplicationContext().getSharedPreferences(
                "CameraTimers", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = set.edit();

		// Stored as 1 or 0. Readers use a default of 0, meaning not disabled.
		edit.putInt("permanent_Disable_Camera", state ? 1 : 0);
		// commit() writes synchronously, so onCreate() below reads the new value when it is called
		// from here.
		edit.commit();

		EncryptedLogger.Write2Log(this.getClass().toString(),
				"permanentDisableCamera", "Info",
				"Permanent camera disablement set to:",
				String.valueOf(state), getApplicationContext());

		if (state) {
			if (_locmod != null)
			{
				_locmod.stopListeningLocation();
				// Clearing _locmod makes onStartCommand skip the location check and lets
				// updateBuildingsHasFinished create a fresh module later.
				_locmod = null;
			}

			_cameraManager.SetCameraDisable(true);
		} else if (_locmod == null) {
			// A service created while the camera was disabled permanently has no
			// LocationDataSource yet: onCreate() builds it, as the preference was committed as 0
			// above. Otherwise the buildings are checked again, which re-creates the location module.
			if (loc == null)
				onCreate();
			else
				loc.UpdateBuildings();
		}

	}

	/**
	 * Creates the BLL module classes when the service is started and, unless
	 * the camera is disabled permanently, initializes the location data source.
	 */
    @Override
	public void onCreate() {

		try {


			_cameraManager = new CameraManager(getApplicationContext());
			SharedPreferences set = getApplicationContext()
                    .getSharedPreferences("CameraTimers", Context.MODE_PRIVATE);
			int permDisable = set.getInt("permanent_Disable_Camera", 0);

            try {
                PackageInfo pInfo = getApplicationContext()
                        .getPackageManager()
                        .getPackageInfo(getApplicationContext().getPackageName(),
                                0);
                String version = pInfo.versionName;
                EncryptedLogger.Write2Log(this.getClass().toString(), "onCreate","Info","===========Application Version: " + version
                        + " ;" + "MAC: " + GetMac(), " ;" + "OS version: +" + android.os.Build.VERSION.RELEASE + " ;"
                        + "Device Model: " + getDeviceName(), getApplicationContext());


            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

			upd = new AutoUpdate(getApplicationContext(), this);

			if (permDisable == 1) {
				_cameraManager.SetCameraDisable(true);
				EncryptedLogger
						.Write2Log(this.getClass().toString(), "onCreate",
								"Info",
								"Camera has been disabled permanently due to users request.",
								"aborting location init", getApplicationContext());
				// When the camera is permanently disabled, no LocationDataSource is created and
				// the delayed log upload is not scheduled.
				return;
			}

			loc = new LocationDataSource(getApplicationContext(), this);

            // Upload the log file once, an hour after the service has started
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 1*60*60*1000 = 3,600,000 ms, one hour. If the sleep is interrupted, the
                        // error is logged and the upload still runs at once.
                        Thread.sleep(1*60*60*1000);
                    } catch (InterruptedException e) {
                        EncryptedLogger.Write2Log(getClass().toString(), "onCreate", "Error", "Couldn't wait 1 hour to upload the log file", e.getMessage(), getApplicationContext());
                    }
                    EncryptedLogger.uploadLog(getApplicationContext(), false);
                }
            }).start();

		} catch (Exception e) {
			EncryptedLogger.Write2Log(this.getClass().toString(), "onCreate",
					"Error", "", e.getMessage(), getApplicationContext());
		}

		try {

			// Checks if the geofence file exists in the assets folder.
			String[] list;

			// An empty path lists the root of the assets folder. Buildings are loaded only when
			// Buildings.json is there, and updateBuildingsHasFinished is what creates _locmod.
			list = getAssets().list("");
			List<String> f = Arrays.asList(list);
			if (f.contains("Buildings.json")) {
				Log.d("Location", "MyActivity.OnCreate calling update buildings");
				loc.UpdateBuildings();

			}

			EncryptedLogger.Write2Log(this.getClass().toString(), "onCreate",
					"Info", "", "Service is starting- calling update building",
					getApplicationContext());

		} catch (Exception e) {
			EncryptedLogger.Write2Log(this.getClass().toString(), "onCreate",
					"Error", "", e.getMessage(), getApplicationContext());

		}
	}

    /**
     * At every start service request the service checks whether a new software
     * version exists and makes sure device admin is enabled.
     * In addition, if the last location is too old, it starts a wifi scan
     * followed by a location check.
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        try {

            // Clears this exact text from the alarm-format system setting. Any other value, or no
            // value at all, is left as it is.
            if (WDLocker.LOCK_TEXT.equals(Settings.System
                    .getString(getApplicationContext().getContentResolver(),
                            Settings.System.NEXT_ALARM_FORMATTED))) {
                Settings.System.putString(getApplicationContext()
                                .getContentResolver(),
                        Settings.System.NEXT_ALARM_FORMATTED, "");
            }

            EncryptedLogger.Write2Log(this.getClass().toString(),
                    "onStartCommand", "Debug", "",
                    "Geo-fence service is starting", getApplicationContext());

            SharedPreferences set = getApplicationContext()
                    .getSharedPreferences("CameraTimers", Context.MODE_PRIVATE);

            upd.CheckIfNewVersionExists();

            int permDisable = set.getInt("permanent_Disable_Camera", 0);

            // Make sure the application has device admin rights
			if (! _cameraManager.isDeviceAdminEnabled()) {
				// Re-checked at every start request, so device admin rights are asked for again if
				// they were revoked.
				_cameraManager.enableAdminComponent();
			}

            if (permDisable == 1) {
                _cameraManager.SetCameraDisable(true);
            } else {
                if (_locmod != null) {
                    EncryptedLogger
                            .Write2Log(
                                    this.getClass().toString(),
                                    "onStartCommand",
                                    "Debug",
                                    "last location milli:"
                                            + _locmod.getLastLocationDate()
                                            + " current time milli"
                                            + System.currentTimeMillis(),
                                    "Difference milli:"
                                            + (System.currentTimeMillis() - _locmod
                                                    .getLastLocationDate())
                                            + " suppose to init location:"
                                            + ((System.currentTimeMillis() - _locmod
                                                    .getLastLocationDate()) > LocationModule.LOCATION_TIME_INTERVAL),
                                    getApplicationContext());
                    // Runs when the last fix is older than LOCATION_TIME_INTERVAL or when no fix
                    // was ever recorded (date 0). The date is compared with
                    // System.currentTimeMillis(), so both are epoch milliseconds.
                    // Skipped while an earlier start still awaits its scan result.
                    if (wifiScanReceiver == null && ((System.currentTimeMillis() - _locmod
                            .getLastLocationDate()) > LocationModule.LOCATION_TIME_INTERVAL
                            || _locmod.getLastLocationDate() == 0)) {

                        WifiManager wm = null;

                        boolean isWIFIEnabled = false;

                        try {
                            wm = (WifiManager) getApplicationContext()
                                    .getSystemService(Context.WIFI_SERVICE);

                            // Check if Wi-Fi is disabled. if so enable it so we can get wifi
                            // scan results.
                            isWIFIEnabled = wm.isWifiEnabled();
                            if (!isWIFIEnabled) {
                                // Wi-Fi is switched on only so scan results can arrive. The
                                // receiver puts back the state saved in isWIFIEnabled.
                                wm.setWifiEnabled(true);
                            }
                        } catch (Exception ex) {
                            EncryptedLogger.Write2Log(this.getClass().toString(),
                                    "onStartCommand", "Error", "",
                                    "Unable to enable wifi",
                                    getApplicationContext());
                        }

                        // Final copies let the anonymous receiver capture the manager and the
                        // original Wi-Fi state.
                        final WifiManager tmpWm = wm;
                        final boolean tmpIsWIFIEnabled = isWIFIEnabled;

                        // Register an Intent Filter for incoming wifi scan results to validate a user does not disable camera on the company premises.
                        // Once is received, there is no need for it.
                        registerReceiver(wifiScanReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context c, Intent intent) {
                                List<ScanResult> results = null;

                                if (tmpWm != null) {
                                    results = tmpWm.getScanResults();
                                }

                                if (results != null) {
                                    for (ScanResult r : results) {
                                        if (r.SSID
                                                .equalsIgnoreCase("RSN2OfficeWLAN")
                                                || r.SSID
                                                .equalsIgnoreCase("EmployeeHotspot")
												|| r.SSID
												.equalsIgnoreCase("TSNOfficeWLAN")) {
                                            EncryptedLogger
                                                    .Write2Log(
                                                            this.getClass()
                                                                    .toString(),
                                                            "onStartCommand",
                                                            "Debug",
                                                            "",
                                                            "Identified Corporate WiFi in range - Disabling Camera.",
                                                            getApplicationContext());
                                            _cameraManager
                                                    .SetCameraDisable(true);
                                            // One matching network is enough to disable the
                                            // camera.
                                            break;
                                        }
                                    }
                                }

                                EncryptedLogger
                                        .Write2Log(
                                                this.getClass().toString(),
                                                "onStartCommand",
                                                "Debug",
                                                "",
                                                "The phone was in deep sleep, initiating location check immediately.",
                                                getApplicationContext());
                                // since scan of wifi was performed, initiate location check,
                                // unless the camera was disabled permanently meanwhile.
                                if (_locmod != null)
                                    _locmod.InitiateLocationSettings();
                                // return back the WIFI settings
                                tmpWm.setWifiEnabled(tmpIsWIFIEnabled);

                                // Unregistered through the receiving context so later scan
                                // broadcasts do not repeat the check.
                                c.unregisterReceiver(this);
                                wifiScanReceiver = null;

                            }

                        }, new IntentFilter(
                                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                        // Asks for a scan, as Wi-Fi may already have been on.
                        if (tmpWm != null)
                            tmpWm.startScan();

                    }
                }
            }
        } catch (Exception ex) {
            EncryptedLogger.Write2Log(this.getClass().toString(),
                    "onStartCommand", "Error", "Error on start service",
                    ex.getMessage(), getApplicationContext());
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public void DisplayTaskManagerExitMessage()
    {
        Toast.makeText(getApplicationContext(),  "Task manager has been disabled by Contoso IT", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the binder so that a bound activity can call the service
     * directly.
     */
    @Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		EncryptedLogger.Write2Log(this.getClass().toString(), "onDestroy",
				"Info", "", "Service is stopped", getApplicationContext());
		super.onDestroy();
		
		Log.d("watchdog", "On destroy Geofence");
		if (_locmod != null)
			_locmod.stopListeningLocation();
		if (wifiScanReceiver != null)
			unregisterReceiver(wifiScanReceiver);
		
		// Every destruction starts WDStartupService.
		Intent bootIntent = new Intent(getApplicationContext(),
				WDStartupService.class);
		getApplicationContext().startService(bootIntent);
		
		
		
	}

    public class LocalBinder extends Binder {
        public GeofenceService getServiceInstance() {
            // Return this instance so clients can call public methods
            return GeofenceService.this;
        }
    }

	/**
	 * Callback for when the buildings file has been updated. Creates the
	 * location module if it does not exist yet.
	 */
    @Override
	public void updateBuildingsHasFinished(boolean Status) {
		try {
			// Only the first callback creates the module. Later callbacks keep the existing one,
			// and Status is ignored.
			if (_locmod == null)
				_locmod = new LocationModule(_cameraManager, getApplicationContext(),loc);
		} catch (Exception e) {
			EncryptedLogger.Write2Log(this.getClass().toString(),
					"updateBuildingsHasFinished", "Error", "", e.getMessage(),
					getApplicationContext());
		}

	}

	/**
	 * Callback of the version check. Updates the client when a new version
	 * exists.
	 */
    @Override
    public void CheckIfNewVersionExists(boolean Status) {
        // The client is updated only when the check reports a new version.
        if (Status)
            upd.UpdateClient();
    }


	/**
	 * Forces an upload of the debug log. This is used by a UI button.
	 */
    public void sendDebugLogging() {
		EncryptedLogger.uploadLog(getApplicationContext(), true);
	}
    /**
     * Starts a location check right away, if the location module exists.
     */
    public void initiateLocationCheck() {
        if (_locmod != null) {
            _locmod.InitiateLocationSettings();
            Toast.makeText(getApplicationContext(), "Location check initiated", Toast.LENGTH_LONG).show();
        }
    }


    private String GetMac() {
        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String address = info.getMacAddress();
        return address;
    }

	private String getDeviceName() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		// Avoids repeating the manufacturer. "samsung" with "SM-G900" gives "Samsung SM-G900",
		// while a model that starts with the manufacturer is used alone. The test is
		// case-sensitive.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	private String capitalize(String s) {
		// Null or empty input gives "".
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

}
