/*
 * Drives LauncherActivity through Host.launch: the provider warning dialog, binding to
 * GeofenceService, the info buttons' dialogs, the location check button, the permanent-disable
 * toggle and the options menu that opens genericActivity. One test makes the service unbindable to
 * show that the buttons do nothing before the binder arrives.
 */
package com.zalbeza.Logic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalbeza.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, its buttons and its menu. */
public class ScreenTest extends Host {

    /**
     * Clicks the button and returns the message of the newest alert dialog, which the click is
     * expected to have opened.
     */
    private CharSequence dialogAfterClick(LauncherActivity screen, int button) {
        screen.findViewById(button).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void mainScreenBindsServiceAndExplainsItsButtons() {
        // Network provider off, so the main screen shows its warning.
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LauncherActivity screen = launch();
        assertEquals("Please enable both GPS and network location provider for better accuracy",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The activity holds the same service object that launch created.
        assertSame(geofence.get(), screen.mBoundService);
        assertEquals(app.getString(R.string.debueplainlbl), dialogAfterClick(screen, R.id.debuginfobtn));
        assertEquals(app.getString(R.string.locationinfo), dialogAfterClick(screen, R.id.locationinfobtn));
        assertEquals(app.getString(R.string.permdisableinfo), dialogAfterClick(screen, R.id.predisableinfobtn));
    }

    @Test
    public void locationButtonStartsLocationCheck() {
        LauncherActivity screen = launch();
        // Clears the listeners registered at launch, so the count below comes from the click
        // alone.
        shadowOf(locations()).getLocationUpdateListeners().clear();
        screen.findViewById(R.id.button).performClick();
        assertEquals(2, shadowOf(locations()).getLocationUpdateListeners().size());
        assertEquals("Location check initiated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsWaitForTheService() {
        // Binding never succeeds, so the activity has no service while the buttons are clicked.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, GeofenceService.class));
        LauncherActivity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        screen.findViewById(R.id.debugbtn).performClick();
        screen.findViewById(R.id.button).performClick();
        screen.findViewById(R.id.permDisabletgl).performClick();
        // The toggle stays off and nothing is stored, so the clicks were ignored.
        assertFalse(((ToggleButton) screen.findViewById(R.id.permDisabletgl)).isChecked());
        assertEquals(0, app.getSharedPreferences("CameraTimers", 0).getInt("permanent_Disable_Camera", 0));
    }

    @Test
    public void permanentDisableToggleStopsLocationAndSurvivesRestart() {
        LauncherActivity screen = launch();
        // First click: permanent disable stored as 1, camera off, location listeners removed.
        screen.findViewById(R.id.permDisabletgl).performClick();
        assertEquals(1, app.getSharedPreferences("CameraTimers", 0).getInt("permanent_Disable_Camera", 0));
        assertTrue(cameraDisabled());
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());

        // Second click clears it; runAll lets the resumed location check register both listeners.
        screen.findViewById(R.id.permDisabletgl).performClick();
        runAll();
        assertEquals(2, shadowOf(locations()).getLocationUpdateListeners().size());

        // Third click disables again; a new service instance then shows that the stored flag alone
        // keeps the camera off and location unstarted.
        screen.findViewById(R.id.permDisabletgl).performClick();
        shadowOf(locations()).getLocationUpdateListeners().clear();
        GeofenceService restarted = Robolectric.buildService(GeofenceService.class).create().startCommand(0, 1).get();
        runAll();
        assertTrue(cameraDisabled());
        // The restarted service leaves loc unset.
        assertNull(restarted.loc);
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void menuOpensAboutHelpAndTerms() {
        LauncherActivity screen = launch();
        assertEquals("1.0", screenText(screen, R.id.about, R.id.versionText));
        // The MAC expected is the one the test environment's Wi-Fi reports.
        assertEquals("02:00:00:00:00:00", screenText(screen, R.id.about, R.id.MACtext));
        assertEquals(app.getString(R.string.helptext), screenText(screen, R.id.Help, 0));
        assertEquals(app.getString(R.string.termstext), screenText(screen, R.id.terms, 0));
    }

    private String screenText(LauncherActivity screen, int item, int view) {
        // The PopupMenu only provides a Menu for the activity to fill.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.button)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(item));
        // Selecting the item starts genericActivity; its intent is replayed into a built activity.
        Intent shown = shadowOf(app).getNextStartedActivity();
        genericActivity generic = Robolectric.buildActivity(genericActivity.class, shown).setup().get();
        // View 0 means the text has no id to look up, so the first child of the content frame is
        // taken.
        TextView text = view == 0
                ? (TextView) ((ViewGroup) generic.findViewById(android.R.id.content)).getChildAt(0)
                : generic.findViewById(view);
        return text.getText().toString();
    }
}
