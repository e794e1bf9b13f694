package com.calvatro.allsmsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.calvatro.allsmsgateway.helper.DeviceHelper;
import com.calvatro.allsmsgateway.session.Session;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends GatewayTestSupport {

    @Test
    public void opensOnHomeWithTheConsoleReady() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigationView);
            assertEquals(R.id.home, navigation.getSelectedItemId());
            String console = ((TextView) activity.findViewById(R.id.consoleView)).getText().toString();
            assertTrue(console, console.contains("> Ready to start."));
            assertEquals(DeviceHelper.getModel(), ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
            assertEquals("Connected", ((TextView) activity.findViewById(R.id.device_status)).getText().toString());
        }
    }

    @Test
    public void linkedPhoneShowsItsCredentials() throws Exception {
        link();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            String console = ((TextView) controller.get().findViewById(R.id.consoleView)).getText().toString();
            assertTrue(console, console.contains("> SIG: ") && console.contains("> S#: ") && console.contains("> #: "));
        }
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() throws Exception {
        link();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            shadowOf(controller.get()).clickMenuItem(R.id.action_logout);
            assertFalse(new Session(context).isLoggedIn());
            Intent next = shadowOf(context).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
