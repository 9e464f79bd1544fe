/*
 * Controls the device camera policy through DevicePolicyManager on behalf of the CameraAdmin
 * component. The constructor caches the policy service and component, and if the component is
 * inactive it launches DeviceAdminActivity to ask the user. SetCameraDisable acts only when the
 * requested state differs from the current one. Before disabling, it tries to open the camera; if
 * another app holds it, it brings the previous task forward and kills the holding app's background
 * processes, then applies the policy.
 */
package com.zalbeza.Logic;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class CameraManager {
	
	private Context context;
	private DevicePolicyManager _devicePolicyManager;
	ComponentName _deviceAdminComp;	

	public CameraManager(Context _context){
		try
		{
			EncryptedLogger.Write2Log(this.getClass().toString(), "CameraManager", "Info","Initializing Camera manager module." , "", _context);
			context = _context;
			_devicePolicyManager= (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			_deviceAdminComp = new ComponentName(context,CameraAdmin.class);
			// Activation is only requested, not awaited, so calls made right after construction
			// may still run without an active admin.
			if(!isDeviceAdminEnabled())
			{
				enableAdminComponent();
			}
		}
		catch(Exception e)
		{
			EncryptedLogger.Write2Log(this.getClass().toString(), "CameraManager", "Error","" , e.getMessage(), context);
		}
		
	}
	
	public void enableAdminComponent()
	{
		EncryptedLogger.Write2Log(this.getClass().toString(), "CameraManager", "Info","" , "Detected device admin disabled - Enabling.", context);
		Intent dialogIntent = new Intent(context, DeviceAdminActivity.class);			
		// NEW_TASK is needed because the stored context may be a service or application context
		// rather than an activity.
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dialogIntent);
	}
	
	public boolean isDeviceAdminEnabled()
	{
		// The component is null only if the constructor failed before creating it; then this
		// reports inactive.
		if (_deviceAdminComp != null)
			return _devicePolicyManager.isAdminActive(_deviceAdminComp);
		else
			return false;
	}
	
	public void SetCameraDisable(boolean state)	
	{
				
		boolean _currentState = false;		
		try {
			// Passing null asks for the combined policy across all admins; if this throws, the
			// current state stays false.
			_currentState = _devicePolicyManager.getCameraDisabled(null);
		} catch (Exception e) {
			EncryptedLogger.Write2Log(this.getClass().toString(), "SetCameraDisable", "Error","Cannot change camera state: " , e.getMessage(), context);
			Log.d("Camera", "Error Set Camera disable " + e.getMessage() );
		}
		
		// Example: state true while current is true leads to no action; only a change reaches the
		// code below.
		if (state != _currentState )
		{			
			if (state == true && _currentState == false)
			{
				try {
					// Opening succeeds only when no other app holds the camera, and it is released
					// immediately; a failure is taken as a sign of an app using it.
					Camera c = Camera.open();
					c.release();
				} catch (Exception er) {
					EncryptedLogger.Write2Log(this.getClass().toString(), "SetCameraDisable", "Debug","Cannot Access camera- closing app that using the camera brutally." , er.getMessage(), context);
					// Rechecks this component's own policy, so the app is closed only when this
					// admin has not already disabled the camera.
					if (_devicePolicyManager.getCameraDisabled(_deviceAdminComp) == false)
					{
						ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
						// Tasks come most recent first: index 0 is treated as the camera app and
						// index 1 as the task to bring forward; with fewer than two tasks the
						// index error is caught below.
						List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
						
						try {
							
							String runningTaskName = recentTasks.get(0).baseActivity.getPackageName();
							
							activityManager.moveTaskToFront(recentTasks.get(1).id, ActivityManager.MOVE_TASK_WITH_HOME );
							
							activityManager.killBackgroundProcesses(runningTaskName);
						} catch (Exception e) {
							Log.d("Camera", "Error Set Camera disable - Close camera app: " + e.getMessage() );
							EncryptedLogger.Write2Log(this.getClass().toString(), "SetCameraDisable", "Error","Closing of active camera app failed: " , e.getMessage(), context);
							
						}
					}
				}
			}
			try {
				EncryptedLogger.Write2Log(this.getClass().toString(), "SetCameraDisable", "Debug",state ? "Disabling Camera" : "Enabling Camera"  , "", context);
				// Applied whether or not closing the camera app worked; without an active admin
				// the policy call throws and is logged.
				_devicePolicyManager.setCameraDisabled(_deviceAdminComp, state);
			} catch (Exception e) {
				EncryptedLogger.Write2Log(this.getClass().toString(), "SetCameraDisable", "Error","Set camera policy action failed",  e.getMessage(), context);
			}
		}

	}	
}
