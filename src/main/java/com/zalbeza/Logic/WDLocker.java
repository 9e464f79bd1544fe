/*
 * Logs the reason, writes the lock text into the system alarm-text setting, then asks the device
 * policy manager to lock the screen at once; any failure is logged, not thrown.
 */
package com.zalbeza.Logic;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.provider.Settings;

/**
 * Locks the device when tampering is found, and leaves the lock text in the alarm text setting;
 * GeofenceService clears that text at its next start.
 */
public class WDLocker {
	static final String LOCK_TEXT = "Device locked by IT. Contact TAC.";
	private String reason;

	public WDLocker(String reason)
	{
		this.reason = reason;
	}

	public void LockDevice(Context context)
	{
		EncryptedLogger.Write2Log(this.getClass().toString(), "LockDevice", "Error", "Locking device", reason, context);
		try {
			// Written before lockNow; if this write throws, the device is not locked and the
			// failure is only logged.
			Settings.System.putString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, LOCK_TEXT);
			DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			dpm.lockNow();
		} catch (Exception e) {
			EncryptedLogger.Write2Log(this.getClass().toString(), "LockDevice", "Error", "Locking failed", e.getMessage(), context);
		}
	}
}
