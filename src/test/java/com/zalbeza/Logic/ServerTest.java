/*
 * Runs the app's server jobs against the stub server from Host.server: the weekly buildings
 * refresh, the client update with its download and install intent, log uploads from the debug
 * button and by schedule, and the admin-removal path that mails and locks. Timer values in the
 * CameraTimers preferences are set to 1 to make a job due, and assertFlagIn checks how far ahead
 * its next run was pushed.
 */
package com.zalbeza.Logic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Settings;

import com.zalbeza.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The jobs that talk to the server (stubs/CameraServer.java). */
public class ServerTest extends Host {
    /**
     * Milliseconds, as long values, so multiples such as 7 * DAY stay exact.
     */
    private static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;

    private SharedPreferences timers() {
        return app.getSharedPreferences("CameraTimers", 0);
    }

    private List<String> buildingNames() {
        List<String> names = new ArrayList<>();
        Cursor c = new LocationSQLHelper(app).getReadableDatabase().rawQuery("select Name from Buildings", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        return names;
    }

    /**
     * Each call builds a new service instance, as a fresh start would; runAll completes the jobs
     * it queues.
     */
    private void startGeofence() {
        Robolectric.buildService(GeofenceService.class).create().startCommand(0, 1);
        runAll();
    }

    /**
     * Passes when the stored time lies in the last minute before now plus interval, e.g. for 4
     * hours between 3 h 59 min and 4 h ahead, which allows for the job's run time; a missing value
     * (-1) fails.
     */
    private void assertFlagIn(String flag, long interval) {
        long left = timers().getLong(flag, -1) - System.currentTimeMillis();
        assertTrue(flag + " in " + left, left > interval - 60000 && left <= interval);
    }

    @Test
    public void buildingsRefreshFromServerReplacesTheList() throws Exception {
        Path data = server();
        startGeofence();
        // The first start loads from assets, where North Lab is listed.
        assertTrue(buildingNames().contains("North Lab"));

        // 1 is long past, so the next start refreshes from the server.
        timers().edit().putLong("BuildingsNextUpdateCheck", 1).commit();
        startGeofence();
        // The server's list replaces the asset buildings instead of adding to them.
        assertEquals(List.of("Server Lab"), buildingNames());
        assertFlagIn("BuildingsNextUpdateCheck", 7 * DAY);

        // A failed call keeps the list and tries again after the error interval.
        Path list = data.resolve("buildings.json");
        Path aside = data.resolve("buildings.aside");
        // Moving the file away makes the call fail; finally restores it for other tests sharing
        // the server.
        Files.move(list, aside);
        try {
            timers().edit().putLong("BuildingsNextUpdateCheck", 1).commit();
            startGeofence();
        } finally {
            Files.move(aside, list);
        }
        assertEquals(List.of("Server Lab"), buildingNames());
        // Retried after four hours instead of seven days.
        assertFlagIn("BuildingsNextUpdateCheck", 4 * HOUR);
    }

    @Test
    public void autoUpdateInstallsOnlyWhenNotLatest() throws Exception {
        Path latest = server().resolve("latest-version.txt");
        File apk = new File(app.getFilesDir(), "download/IntelWatchDog.apk");
        // Saved to show the update check leaves the process-wide default hostname verifier as it
        // was.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            startGeofence();
            // The server's latest is 1.0, the app's own version, so nothing is downloaded and only
            // the next daily check is stored.
            assertFlagIn("ClientNextUpdateCheck", DAY);
            assertFalse(apk.exists());
            assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());

            // A newer version makes the next due check download client.apk into the app's download
            // folder.
            Files.writeString(latest, "2.0");
            timers().edit().putLong("ClientNextUpdateCheck", 1).commit();
            startGeofence();
            assertEquals("new client", Files.readString(apk.toPath()));
            Intent install = null;
            // Drains every started activity and keeps the last ACTION_VIEW one, the install
            // request.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) install = i;
            }
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(apk.getAbsolutePath(), install.getData().getPath());

            // Without the version file the check fails and is retried after four hours.
            Files.delete(latest);
            timers().edit().putLong("ClientNextUpdateCheck", 1).commit();
            startGeofence();
            assertFlagIn("ClientNextUpdateCheck", 4 * HOUR);
        } finally {
            // Restores the file, as the server's data is shared by all tests in the JVM.
            Files.writeString(latest, "1.0");
        }
    }

    @Test
    public void debugButtonUploadsBothLogs() throws Exception {
        Path uploads = server().resolve("uploads");
        LauncherActivity screen = launch();
        // One entry for each file, so both Log-Debug.csv and Log.csv exist before the click.
        EncryptedLogger.Write2Log("test", "debugButton", "Debug", "debug entry", "", app);
        EncryptedLogger.Write2Log("test", "debugButton", "Info", "info entry", "", app);
        screen.findViewById(R.id.debugbtn).performClick();
        runAll();
        boolean plain = false, debug = false;
        // Uploads are named by the MAC with dashes and a number; the debug file adds -Debug.
        for (File f : uploads.toFile().listFiles()) {
            plain |= f.getName().matches("02-00-00-00-00-00-\\d+\\.csv");
            debug |= f.getName().matches("02-00-00-00-00-00-\\d+-Debug\\.csv");
        }
        assertTrue(plain && debug);
        // Both local logs are deleted once sent, and the next scheduled upload is a day away.
        assertFalse(new File(logDir(), "Log.csv").exists());
        assertFalse(new File(logDir(), "Log-Debug.csv").exists());
        assertFlagIn("LogNextUpdate", DAY);
    }

    private List<String> uploaded(Path uploads) {
        String[] names = uploads.toFile().list();
        return names == null ? List.of() : List.of(names);
    }

    @Test
    public void periodicUploadSendsLogOnlyWhenDue() throws Exception {
        Path uploads = server().resolve("uploads");
        EncryptedLogger.Write2Log("test", "periodic", "Info", "entry", "", app);
        EncryptedLogger.Write2Log("test", "periodic", "Debug", "entry", "", app);
        File log = new File(logDir(), "Log.csv");
        // Kept to compare with the uploaded file, which is sent as written, still encrypted.
        String sent = Files.readString(log.toPath());
        List<String> before = uploaded(uploads);
        // The entries were written by an earlier process of the app.
        newProcess();

        // Due in an hour, so the call uploads nothing.
        timers().edit().putLong("LogNextUpdate", System.currentTimeMillis() + HOUR).commit();
        EncryptedLogger.uploadLog(app, false);
        runAll();
        assertEquals(before, uploaded(uploads));

        // Now due: only Log.csv is sent, and Log-Debug.csv stays.
        timers().edit().putLong("LogNextUpdate", 1).commit();
        EncryptedLogger.uploadLog(app, false);
        runAll();
        List<String> added = new ArrayList<>(uploaded(uploads));
        added.removeAll(before);
        assertEquals(1, added.size());
        assertTrue(added.get(0).matches("02-00-00-00-00-00-\\d+\\.csv"));
        assertEquals(sent, Files.readString(uploads.resolve(added.get(0))));
        assertFalse(log.exists());
        assertTrue(new File(logDir(), "Log-Debug.csv").exists());
        assertFlagIn("LogNextUpdate", DAY);
    }

    @Test
    public void adminRemovalMailsItAndLocks() throws Exception {
        Path mail = server().resolve("mail.txt");
        // The account whose name the mail must contain.
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane@acme.example", "com.acme"));
        final CharSequence[] warning = new CharSequence[1];
        Intent request = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)
                .setComponent(new ComponentName(app, CameraAdmin.class));
        // The final receiver reads the warning CameraAdmin put in the result extras for the
        // disable confirmation.
        app.sendOrderedBroadcast(request, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                warning[0] = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
            }
        }, null, 0, null, null);
        runAll();
        assertEquals(app.getString(R.string.device_admin_disable_requested), warning[0]);
        // The mail appears in the server's folder some time later, so the test polls for up to 20
        // seconds (200 × 100 ms).
        for (int i = 0; i < 200 && !Files.exists(mail); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(mail).contains("jane@acme.example"));
        // Both effects of WDLocker.LockDevice: the device is locked and the alarm text holds
        // LOCK_TEXT.
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
        assertEquals("Device locked by IT. Contact TAC.",
                Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED));
    }
}
