/*
 * Checks that pay home sends a signed-in user to the location screen while every location provider
 * is off, and that this screen closes once a location is available. Both providers are disabled on
 * the shadow location manager. A settings activity is registered so the gate's button has a screen
 * to resolve to. The gate is driven through its lifecycle by hand: it is stopped while the user
 * would be in settings and resumed after App.locate turns location on.
 */
package com.squareup.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;

import com.squareup.cardcase.App;
import com.squareup.cardcase.ui.PayHomeActivity;
import com.squareup.core.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationGateTest {
  @Rule public final App app = new App();

  @Test public void payHomeAsksForLocationUntilItIsOn() throws Exception {
    app.signIn("pat@example.com", true);
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    // Any component will do as long as its filter answers the location settings action with the
    // default category, which implicit activity intents require.
    ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Main");
    IntentFilter filter = new IntentFilter(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addActivityIfNotPresent(settings);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addIntentFilterForActivity(settings, filter);

    Activity home = App.follow(App.launch());
    assertTrue(home instanceof PayHomeActivity);
    // Built from the intent pay home started, so the gate gets whatever pay home passed it.
    ActivityController<LocationActivity> gate = Robolectric.buildActivity(LocationActivity.class,
        shadowOf(home).getNextStartedActivity()).setup();
    // With location off, the gate stays open.
    assertFalse(gate.get().isFinishing());

    gate.get().findViewById(R.id.location_settings_button).performClick();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        shadowOf(gate.get()).getNextStartedActivity().getAction());
    // Paused and stopped as when the settings screen covers it; restart and resume run its check
    // again on return.
    gate.pause().stop();
    App.locate(37.7690, -122.4225); // turned on in the settings screen
    gate.restart().resume();
    // Finishing shows that the gate saw location on and let the user through.
    assertTrue(gate.get().isFinishing());
  }
}
