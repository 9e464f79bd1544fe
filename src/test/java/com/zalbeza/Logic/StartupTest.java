package com.zalbeza.Logic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Boot, the watchdog service, device admin, airplane mode and the lock. */
public class StartupTest extends Host {
    private static final String LOCK_TEXT = "Device locked by IT. Contact TAC.";

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked();
    }

    private String alarmText() {
        return Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
    }

    private void stampedSecondsAgo(long seconds) {
        new WDHelper(app).writeToFile("ZalbeZa.txt", String.valueOf(System.currentTimeMillis() - seconds * 1000));
    }

    @Test
    public void bootRunsTamperCheckAndStartsGeofenceService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runAll();
        startNext(WDStartupService.class);
        assertTrue(new WDHelper(app).isFileExists("ZalbeZa.txt"));
        assertFalse(locked());
        GeofenceService service = startNext(GeofenceService.class).get();
        assertNotNull(service.upd);
    }

    @Test
    public void tamperCheckLocksOnQuickRestartOnly() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // Restarted 10 minutes after the last start, but booted 5 minutes ago: a reboot.
        stampedSecondsAgo(600);
        Robolectric.buildService(WDStartupService.class).create().startCommand(0, 1);
        assertFalse(locked());
        // Restarted 5 seconds after the last start, just after a reinstall.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
                System.currentTimeMillis();
        stampedSecondsAgo(5);
        Robolectric.buildService(WDStartupService.class).create().startCommand(0, 1);
        assertFalse(locked());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 0;
        // Restarted 5 seconds after the last start, but the time was changed: the flag file goes.
        new WDHelper(app).writeToFile("ZalbeZaTime.txt", "changed");
        stampedSecondsAgo(5);
        Robolectric.buildService(WDStartupService.class).create().startCommand(0, 1);
        assertFalse(locked());
        assertFalse(new WDHelper(app).isFileExists("ZalbeZaTime.txt"));
        // Restarted 5 seconds after the last start: someone killed it.
        stampedSecondsAgo(5);
        Robolectric.buildService(WDStartupService.class).create().startCommand(0, 1);
        assertTrue(locked());
        assertEquals(LOCK_TEXT, alarmText());
    }

    @Test
    public void tamperCheckLocksOnRestartSoonAfterBoot() {
        // Booted a minute ago, last started 40 seconds ago.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 0;
        stampedSecondsAgo(40);
        Robolectric.buildService(WDStartupService.class).create().startCommand(0, 1);
        assertTrue(locked());
    }

    @Test
    public void geofenceStartClearsOnlyTheLockText() {
        new WDLocker("test").LockDevice(app);
        assertEquals(LOCK_TEXT, alarmText());
        Robolectric.buildService(GeofenceService.class).create().startCommand(0, 1);
        assertEquals("", alarmText());
        Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Mon 07:00");
        Robolectric.buildService(GeofenceService.class).create().startCommand(0, 1);
        assertEquals("Mon 07:00", alarmText());
    }

    @Test
    public void deviceAdminIsAskedForAtEveryStartWhileInactive() {
        ComponentName admin = new ComponentName(app, CameraAdmin.class);
        dpm().removeActiveAdmin(admin);
        ServiceController<GeofenceService> service = Robolectric.buildService(GeofenceService.class).create();
        shadowOf(app).clearNextStartedActivities();
        service.startCommand(0, 1).startCommand(0, 2);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceAdminActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(DeviceAdminActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        DeviceAdminActivity activity = Robolectric.buildActivity(DeviceAdminActivity.class, ask).create().get();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.getAction());
        assertEquals(admin, add.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adminEnabledStartsWatchdog() {
        for (String action : new String[] {DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED,
                DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED, DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED}) {
            app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, CameraAdmin.class)));
            runAll();
        }
        // Enabled again after it was disabled: started both times.
        startNext(WDStartupService.class);
        startNext(WDStartupService.class);
    }

    @Test
    public void airplaneModeOnDisablesCameraAndOffStartsWatchdog() {
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        runAll();
        assertTrue(cameraDisabled());
        assertNull(shadowOf(app).getNextStartedService());

        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        runAll();
        startNext(WDStartupService.class);
    }

    @Test
    public void destroyedGeofenceServiceStartsWatchdog() {
        Robolectric.buildService(GeofenceService.class).create().destroy();
        startNext(WDStartupService.class);
    }

    @Test
    public void taskManagerMessageIsShown() {
        Robolectric.buildService(GeofenceService.class).create().get().DisplayTaskManagerExitMessage();
        assertEquals("Task manager has been disabled by Contoso IT", ShadowToast.getTextOfLatestToast());
    }
}
