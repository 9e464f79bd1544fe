/*
 * Tests GeofenceService's location handling: buildings loaded from assets at first creation, the
 * camera state and next check interval chosen from the distance to the nearest restricted
 * building, the overrides for stale fixes, mock locations and airplane mode, and the Wi-Fi scan
 * path that disables the camera on the corporate network.
 */
package com.zalbeza.Logic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Restricted buildings from assets, the camera by distance, and the corporate Wi-Fi. */
public class LocationTest extends Host {
    /**
     * One minute in milliseconds, the unit LOCATION_TIME_INTERVAL is compared in.
     */
    private static final int MINUTE = 60 * 1000;

    /**
     * Creates the service without starting it; runAll lets the loading queued at creation finish.
     */
    private ServiceController<GeofenceService> created() {
        ServiceController<GeofenceService> service = Robolectric.buildService(GeofenceService.class).create();
        runAll();
        return service;
    }

    /** Asks for a location, delivers a network fix of the given age, and says if the camera is off. */
    private boolean fix(GeofenceService service, double lat, double lon, long age) {
        // This registers the listeners that simulateLocation delivers to; idling the main looper
        // then runs the decision before the camera state is read.
        service.initiateLocationCheck();
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(50);
        // Backdating the fix's time makes it age milliseconds old.
        l.setTime(System.currentTimeMillis() - age);
        shadowOf(locations()).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        return cameraDisabled();
    }

    @Test
    public void firstLoadFillsBuildingsFromAssetsAndStartsLocationModule() {
        created();
        // Three buildings come from the bundled asset list.
        assertEquals(3, new LocationSQLHelper(app).getReadableDatabase()
                .rawQuery("select * from Buildings", null).getCount());
        long next = app.getSharedPreferences("CameraTimers", 0).getLong("BuildingsNextUpdateCheck", -1);
        // Next building check more than six days ahead, so the weekly refresh was scheduled at
        // load.
        assertTrue(next > System.currentTimeMillis() + 6 * 24 * 3600 * 1000L);
        // Two listeners, one each for the GPS and network providers that Host enabled.
        assertEquals(2, shadowOf(locations()).getLocationUpdateListeners().size());
    }

    @Test
    public void cameraFollowsDistanceToNearestRestrictedBuilding() {
        GeofenceService service = created().get();
        // 0.45 km from North Lab.
        assertTrue(fix(service, 32.104, 34.8, 0));
        // Within a restricted building's range the next check is 15 minutes away.
        assertEquals(15 * MINUTE, LocationModule.LOCATION_TIME_INTERVAL);
        // At the unrestricted Visitor Center, 2.2 km from North Lab.
        assertFalse(fix(service, 32.09, 34.78, 0));
        // Outside, the interval grows with distance: 2.2 km gives 1 minute, 5 km gives 5, 115 km
        // gives 30.
        assertEquals(MINUTE, LocationModule.LOCATION_TIME_INTERVAL);
        // 5 km north of North Lab.
        assertFalse(fix(service, 32.145, 34.8, 0));
        assertEquals(5 * MINUTE, LocationModule.LOCATION_TIME_INTERVAL);
        // 115 km away.
        assertFalse(fix(service, 33.0, 35.5, 0));
        assertEquals(30 * MINUTE, LocationModule.LOCATION_TIME_INTERVAL);
        // Back next to South Fab: closing in fast, so checked again in a minute.
        assertTrue(fix(service, 31.25, 34.79, 0));
        assertEquals(MINUTE, LocationModule.LOCATION_TIME_INTERVAL);
        // After the fix is handled the listeners are removed until the next check.
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());

        // A fix three minutes old leaves the camera disabled even 115 km away.
        assertTrue(fix(service, 33.0, 35.5, 3 * MINUTE));
        // With mock locations allowed, a far fix also leaves the camera disabled.
        Settings.Secure.putString(app.getContentResolver(), "mock_location", "1");
        assertTrue(fix(service, 33.0, 35.5, 0));
        Settings.Secure.putString(app.getContentResolver(), "mock_location", "0");
        // With airplane mode on, the camera stays disabled and a toast asks to turn it off.
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(fix(service, 33.0, 35.5, 0));
        assertEquals("Please disable airplane mode in order to use your camera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void corporateWifiDisablesCameraThenChecksLocation() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so the test can see the service switch it on for a scan.
        wifi.setWifiEnabled(false);
        ServiceController<GeofenceService> service = created();
        GeofenceService geofence = service.get();
        // 2.2 km away, the fix is checked again a minute later; this one is 90 s old, so the
        // next start finds it stale and switches Wi-Fi on for a scan.
        assertFalse(fix(geofence, 32.09, 34.78, 90 * 1000));
        service.startCommand(0, 1);
        assertTrue(wifi.isWifiEnabled());

        ScanResult office = new ScanResult();
        office.SSID = "EmployeeHotspot";
        ScanResult cafe = new ScanResult();
        cafe.SSID = "CafeGuest";
        // The matching SSID comes second in the list, after a non-matching one.
        shadowOf(wifi).setScanResults(List.of(cafe, office));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A matching SSID disables the camera, starts a location check, turns Wi-Fi off again and
        // unregisters the scan receiver.
        assertTrue(cameraDisabled());
        assertEquals(2, shadowOf(locations()).getLocationUpdateListeners().size());
        assertFalse(wifi.isWifiEnabled());
        assertTrue(scanReceiverGone());

        // The camera is disabled permanently before the next scan result arrives.
        shadowOf(wifi).setScanResults(List.of());
        // The earlier results are cleared before this second start opens another scan.
        service.startCommand(0, 2);
        geofence.permanentDisableCamera(true);
        shadowOf(wifi).setScanResults(List.of(office));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With the camera permanently disabled the matching result starts no location check, yet
        // Wi-Fi and the receiver are still cleaned up.
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
        assertFalse(wifi.isWifiEnabled());
        assertTrue(scanReceiverGone());
    }

    private boolean scanReceiverGone() {
        // True when no registered receiver still listens for scan results.
        return shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }
}
