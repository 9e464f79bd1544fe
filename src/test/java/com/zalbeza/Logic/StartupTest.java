package com.zalbeza.Logic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class StartupTest extends Host {

    @Test
    public void bootStartsTamperCheckThenGeofenceService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runAll();
        startNext(WDStartupService.class);
        assertTrue(new WDHelper(app).isFileExists("ZalbeZa.txt"));
        startNext(GeofenceService.class);
        assertEquals(3, new LocationSQLHelper(app).getReadableDatabase().rawQuery("select * from Buildings", null).getCount());
        System.out.println("camera " + cameraDisabled());
    }
}
