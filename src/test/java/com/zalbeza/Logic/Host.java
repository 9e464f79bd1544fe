/*
 * Base class for the Robolectric tests: before each test it makes the app a device admin, enables
 * GPS and network location, sends AsyncTasks to a paused executor and resets the logger's statics.
 * Tests then drive the app through launch or startNext, and runAll drains the background executor
 * and the main looper in turn. The replacement server starts lazily and is shared by every test in
 * the JVM through a static data path.
 */
package com.zalbeza.Logic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part of a run: the device's state (admin, providers, settings), the replacement
 * server, and running what the app started (services, AsyncTasks, the main looper).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    /**
     * Data folder of the running server; null until server() has started it, then shared by all
     * tests in the JVM.
     */
    private static Path serverData;
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks queue here and run only when runAll drains it, so a test decides when background
     * work happens.
     */
    protected final PausedExecutorService background = new PausedExecutorService();
    protected ServiceController<GeofenceService> geofence;

    @Before
    public void device() throws Exception {
        // Must come before anything the app starts, so that every AsyncTask of the test lands on
        // the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // CameraAdmin becomes the active admin, so the app finds itself a device admin.
        shadowOf(dpm()).setActiveAdmin(new ComponentName(app, CameraAdmin.class));
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The logger's statics outlive a test; its files must be those of this one.
        newProcess();
    }

    /** Clears the logger's statics, as a new process of the app starts with them. */
    protected void newProcess() throws Exception {
        for (String name : new String[] {"isInitialized", "context"}) {
            Field field = EncryptedLogger.class.getDeclaredField(name);
            field.setAccessible(true);
            // context goes back to null and isInitialized to false, the values these fields hold
            // when a process starts.
            field.set(null, name.equals("context") ? null : false);
        }
    }

    protected LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    protected DevicePolicyManager dpm() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    protected boolean cameraDisabled() {
        return dpm().getCameraDisabled(null);
    }

    /** Runs the app's AsyncTasks and the main looper until neither has work left. */
    protected void runAll() {
        // A task can post to the looper and a looper message can queue a task, so both are
        // repeated until the executor is empty after an idle.
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    /** Creates and starts the service that the app asked for last, as Android does. */
    protected <T extends Service> ServiceController<T> startNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Takes the next recorded start and fails unless it names the given class, so an
        // unexpected start shows up here.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", but " + intent);
        }
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        // startId 1 as for a first start; runAll then completes whatever onStartCommand queued.
        service.startCommand(0, 1);
        runAll();
        return service;
    }

    /**
     * Opens the main screen from the launcher intent. The app starts and binds GeofenceService;
     * Android creates one service for both and hands its binder to the connection.
     */
    protected LauncherActivity launch() {
        geofence = Robolectric.buildService(GeofenceService.class);
        // The binder comes from the same controller that is later created and started, so the
        // activity's bound service and the started service are one object, as ScreenTest checks
        // with assertSame.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GeofenceService.class), geofence.get().onBind(null));
        Intent icon = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LauncherActivity screen = Robolectric.buildActivity(LauncherActivity.class, icon).setup().get();
        // The activity's setup requested the start; that intent is replayed into the already-bound
        // controller.
        geofence.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        runAll();
        return screen;
    }

    protected File logDir() {
        // Folder under external storage where LoggerTest finds Log.csv and Log-Debug.csv.
        return new File(android.os.Environment.getExternalStorageDirectory(), "CameraWatcherLogs");
    }

    /**
     * The replacement server (stubs/CameraServer.java) in its own process, once per test JVM,
     * with a fresh data folder; it ends with the JVM.
     */
    protected static synchronized Path server() throws Exception {
        // synchronized plus the null check start the server at most once per JVM; a failed start
        // leaves serverData null, so the next call tries again.
        if (serverData == null) {
            Path data = Files.createTempDirectory("server");
            // Seeds what the tests expect: 1.0 as the latest version, the same as the app's
            // versionName in ScreenTest, one restricted building, and the APK content ServerTest
            // compares.
            Files.writeString(data.resolve("latest-version.txt"), "1.0");
            Files.writeString(data.resolve("buildings.json"),
                    "[{\"Name\":\"Server Lab\",\"Latitude\":40.0,\"Longitude\":-75.0,\"Radius\":0.2,"
                            + "\"Campus\":\"East\",\"isRestricted\":true}]");
            Files.writeString(data.resolve("client.apk"), "new client");
            // Runs the stub source file with this JVM's java launcher; the path is relative to the
            // working directory.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/CameraServer.java", data.toString()).redirectErrorStream(true).start();
            // Kills the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Reads the first output line on another thread, so a silent server fails with a
            // timeout after 60 seconds instead of blocking; a read error becomes the text, and the
            // check below fails with it.
            String first = CompletableFuture.supplyAsync(() -> {
                try {
                    return out.readLine();
                } catch (Exception e) {
                    return String.valueOf(e);
                }
            }).get(60, TimeUnit.SECONDS);
            // null means the process ended without output.
            if (first == null || !first.startsWith("CameraServer ready")) {
                throw new IllegalStateException("server did not start: " + first);
            }
            serverData = data;
        }
        return serverData;
    }
}
