package com.zalbeza.Logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.zalbeza.R;

public class LauncherActivity extends Activity {
	GeofenceService mBoundService = null;

	Button debug = null;
    Button locationCheckBtn = null;
    ToggleButton permDisableTgl = null;

    ServiceConnection mConnection = null;

	/**
	 * The activity itself, not the application context, is used to build the info dialogs, since
	 * dialogs need an activity context.
	 */
	final Context appcontext = this;

    /**
     * This launcheracitivity is installed in launcher menu, when it starts it connect to the main
     * Service, care is taken to make sure GPS is available and user can disable the camera provider
     * using an option.
     * In addition there is an option to initiate a log upload to server
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainscreen);

        // Sanity log to comfirm that activity is running.

        EncryptedLogger.Write2Log(this.getClass().toString(), "CameraManager",
                "Debug", "Camera watcher onCreate",
                "UI is launched, trying to connect the service.",
                getApplicationContext());


        try {
            LocationManager _locationManager = (LocationManager) getApplicationContext()
                    .getSystemService(Activity.LOCATION_SERVICE);
            // The dialog appears if either GPS or network location is off. The OK button only
            // closes it.
            if (!_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                EncryptedLogger.Write2Log(this.getClass().toString(), "onCreate",
                        "Info",
                        "Some location providers disabled, asking the user to activate.  ", "",
                        getApplicationContext());

                AlertDialog.Builder bld = new AlertDialog.Builder(this)
                        .setMessage(
                                "Please enable both GPS and network location provider for better accuracy")
                        .setTitle("Location provider is disabled")
                        .setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                    }
                                });
                bld.create().show();
            }

        } catch (Exception ex) {
            EncryptedLogger
                    .Write2Log(this.getClass().toString(),
                            "onCreate",
                            "Error",
                            "error checking location providers",
                            ex.getMessage(), getApplicationContext());
        }

        try {

            // Start the GeofenceService if not already started

            Intent bootIntent = new Intent(getApplicationContext(),
                    GeofenceService.class);
            bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting the service before binding keeps it running on its own, independent of this
            // activity's binding.
            startService(bootIntent);

            // Bind the service once it been started so we can have access to it
            // from UI
            mConnection = new ServiceConnection() {
                public void onServiceDisconnected(ComponentName name) {
                }

                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    // The cast holds only because the service runs in this process and onBind
                    // returns its LocalBinder.
                    GeofenceService.LocalBinder mLocalBinder = (GeofenceService.LocalBinder)service;
                    // mBoundService stays null until this callback runs. The button handlers below
                    // do nothing until then.
                    mBoundService = mLocalBinder.getServiceInstance();
                }
            };


            bindService(bootIntent, mConnection,
                    Context.BIND_AUTO_CREATE);
            // Bind debug button to send_log option.
            debug = (Button) findViewById(R.id.debugbtn);
            debug.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // call method to send a debug log to the IT support.
                    if (mBoundService != null)
                        mBoundService.sendDebugLogging();
                }
            });

            // Bind info button for each button
            Button debuginfo = (Button) findViewById(R.id.debuginfobtn);

            debuginfo.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    AlertDialog.Builder bld = new AlertDialog.Builder(
                            appcontext);
                    bld.setTitle("Action Information");

                    bld.setMessage(R.string.debueplainlbl);
                    bld.setPositiveButton("OK",
                            new DialogInterface.OnClickListener()

                            {
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {

                                    dialogInterface.cancel();

                                }
                            });

                    AlertDialog alertDialog = bld.create();
                    alertDialog.show();
                }
            });

            // Bind location button to initiate location check
            locationCheckBtn = (Button) findViewById(R.id.button);
            locationCheckBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    if (mBoundService != null)
                        mBoundService.initiateLocationCheck();
                }
            });


            // Bind info button for each button
            Button locationinfo = (Button) findViewById(R.id.locationinfobtn);

            locationinfo.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    AlertDialog.Builder bld = new AlertDialog.Builder(
                            appcontext);
                    bld.setTitle("Action Information");

                    bld.setMessage(R.string.locationinfo);
                    bld.setPositiveButton("OK",
                            new DialogInterface.OnClickListener()

                            {
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {

                                    dialogInterface.cancel();

                                }
                            });

                    AlertDialog alertDialog = bld.create();
                    alertDialog.show();
                }
            });

            // Show the saved permanent disablement state on the toggle
            permDisableTgl = (ToggleButton) findViewById(R.id.permDisabletgl);
            SharedPreferences set = getApplicationContext()
                    .getSharedPreferences("CameraTimers", Context.MODE_PRIVATE);
            int permDisable = set.getInt("permanent_Disable_Camera", 0);

            // Any nonzero stored value shows the toggle as checked.
            permDisableTgl
                    .setChecked(permDisable != 0);

            // Add listener to disable camera through the buttom press
            permDisableTgl.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // isChecked() already reflects this click, so the new state is passed on and
                    // saved by the service. Before the service is bound the click is undone.
                    if (mBoundService != null)
                        mBoundService
                                .permanentDisableCamera(permDisableTgl.isChecked());
                    else
                        permDisableTgl.setChecked(!permDisableTgl.isChecked());
                }
            });

            // Bind info button for each button
            Button disableinfo = (Button) findViewById(R.id.predisableinfobtn);

            disableinfo.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    AlertDialog.Builder bld = new AlertDialog.Builder(
                            appcontext);
                    bld.setTitle("Action Information");

                    bld.setMessage(R.string.permdisableinfo);
                    bld.setPositiveButton("OK",
                            new DialogInterface.OnClickListener()

                            {
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {

                                    dialogInterface.cancel();

                                }
                            });

                    AlertDialog alertDialog = bld.create();
                    alertDialog.show();
                }
            });
        } catch (Exception ex) {
            EncryptedLogger.Write2Log(this.getClass().toString(),
                    "onCreate", "Error",
                    "Error contacting service", ex.getMessage(),
                    getApplicationContext());
        }

    }

    /**
     * respond to the menu item activation and call a opening a new activity if needed.
     * @param item - Menu item information
     * @return true
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i = new Intent(getApplicationContext(), genericActivity.class);
        // Every menu item opens genericActivity, and the item id tells it which screen to show.
        i.putExtra("screen", item.getItemId());
        startActivity(i);


        return true;
    }

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for the action bar.
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		return true;
	}

    /**
     * The activity is not needed once it is left, so finish it.
     */
    public void onPause() {
        super.onPause();

        // The activity finishes whenever it leaves the foreground. It is reopened from the
        // launcher, and the service keeps running because it was started, not only bound.
        finish();

    }

    public void onStop() {
        super.onStop();

    }

    public void onDestroy() {
        super.onDestroy();
        // The started service keeps running; only this activity's binding ends.
        if (mConnection != null)
            unbindService(mConnection);
    }
}
