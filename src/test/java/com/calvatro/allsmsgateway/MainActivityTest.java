package com.calvatro.allsmsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.calvatro.allsmsgateway.helper.DeviceHelper;
import com.calvatro.allsmsgateway.service.SmsService;
import com.calvatro.allsmsgateway.session.Session;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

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
    public void logoutStopsTheGatewayClearsTheSessionAndOpensLogin() throws Exception {
        MainActivity activity = openMain();
        ServiceController<SmsService> service = switchOn(activity);
        shadowOf(activity).clickMenuItem(R.id.action_logout);

        assertStopped(service);
        waitForEvent("is offline");
        assertFalse(new Session(context).isLoggedIn());
        Intent next = shadowOf(context).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void afterRotationAStopPushStopsTheGatewayOnce() throws Exception {
        link();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        MainActivity activity = controller.get();
        grantRequestedPermissions(activity);
        ServiceController<SmsService> service = switchOn(activity);
        push("action", "DISCONNECT");
        assertStopped(service);
        assertEquals(1, console(activity).split("Stoped").length - 1);
    }

    @Test
    public void settingsItemOpensSettingsWhoseSwitchStoresSmsReceive() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            BottomNavigationView navigation = controller.get().findViewById(R.id.bottomNavigationView);
            navigation.setSelectedItemId(R.id.settings);
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
            SwitchPreferenceCompat smsReceive = fragment.findPreference("sms_receive");
            smsReceive.performClick();
            assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sms_receive", false));
        }
    }

    @Test
    public void helpItemShowsTheServersHelpPage() throws Exception {
        link();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            shadowOf(controller.get()).clickMenuItem(R.id.action_help);
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
            WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(serverUrl() + "/index.php?route=extension/module/all_sms_gateway/company/help",
                    shadowOf(page).getLastLoadedUrl());
        }
    }

    @Test
    public void permissionResultInitializesOnlyWhenAllTenAreGranted() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Map<?, ?> listeners = ReflectionHelpers.getField(PreferenceManager.getDefaultSharedPreferences(context), "mListeners");
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            assertEquals(10, asked.length);
            int[] results = new int[10];
            results[8] = PackageManager.PERMISSION_DENIED;
            activity.onRequestPermissionsResult(1, asked, results);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Need permission: Go Settings > Apps > SMS Gateway > Permissions"));
            assertTrue(listeners.isEmpty());

            results[8] = PackageManager.PERMISSION_GRANTED;
            activity.onRequestPermissionsResult(1, asked, results);
            assertEquals(1, listeners.size());
        }
    }
}
