/*
 * An invisible trampoline activity that opens the system's add-device-admin screen for CameraAdmin
 * with an explanation, then finishes at once.
 */
package com.zalbeza.Logic;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class DeviceAdminActivity extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    this.enableDeviceAdmin();
	    // Finishing right after starting the request leaves only the system screen visible; its
	    // result is not read here.
	    this.finish();
	}
	
	private void enableDeviceAdmin() {
		try {

            DevicePolicyManager systemService = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Must name the same receiver that CameraManager checks with isAdminActive, or
            // activation would not satisfy that check.
            ComponentName _DeviceAdminComp = new ComponentName(getApplicationContext(),CameraAdmin.class);

            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, _DeviceAdminComp);
            // The explanation text is shown to the user on the system admin screen.
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "This Will allow Acme to disable camera on restricted areas.");
            EncryptedLogger.Write2Log(this.getClass().toString(), "enableDeviceAdmin", "Info","Asking for device admin permissions" , "", getApplicationContext());
            startActivityForResult(intent, 47);
     	} catch (Exception e) {
     		Log.d("Camera", "EnableDeviceAdmin" + e.getMessage() );
     		EncryptedLogger.Write2Log(this.getClass().toString(), "enableDeviceAdmin", "Error","" , e.getMessage(), getApplicationContext());
     	}
	 }
	
}
