package com.calvatro.allsmsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.calvatro.allsmsgateway.api.DeviceApi;
import com.calvatro.allsmsgateway.broadcaster.ConnectionReceiver;
import com.calvatro.allsmsgateway.helper.DeviceHelper;
import com.calvatro.allsmsgateway.helper.Request;
import com.calvatro.allsmsgateway.model.SettingModel;
import com.calvatro.allsmsgateway.service.FirebaseService;
import com.calvatro.allsmsgateway.service.SmsService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import gateway.GatewayServer;

/**
 * Starts the gateway stand-in for each test, resets the static state that outlives a Robolectric
 * test, and waits for Volley's answers the way Android's main looper delivers them.
 */
public abstract class GatewayTestSupport {

    protected static final String CODE = "LINK-2468";

    protected Application context;
    protected GatewayServer server;

    @Before
    public void startGateway() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Android gives every phone its ANDROID_ID; Robolectric leaves it unset.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07be815");
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context);
        Request old = ReflectionHelpers.getStaticField(Request.class, "instance");
        if (old != null) {
            old.getRequestQueue().stop();
            ReflectionHelpers.setStaticField(Request.class, "instance", null);
        }
        ReflectionHelpers.setStaticField(SmsService.class, "isProcessing", false);
        ReflectionHelpers.setStaticField(SmsService.class, "tried", 0L);
        ReflectionHelpers.setStaticField(SmsService.class, "smsReceiverContext", null);
        ConnectionReceiver.Listener = null;
        server = GatewayServer.start(0, CODE);
    }

    @After
    public void stopGateway() {
        // Lets the answers still on their way arrive in this test, not in the next one.
        Request request = ReflectionHelpers.getStaticField(Request.class, "instance");
        if (request != null) {
            Set<?> inFlight = ReflectionHelpers.getField(request.getRequestQueue(), "mCurrentRequests");
            waitFor(inFlight::isEmpty);
        }
        server.stop();
    }

    protected String serverUrl() {
        return "http://127.0.0.1:" + server.port();
    }

    /** Links this phone to the stand-in through DeviceApi.connect, as LoginActivity does. */
    protected void link() throws Exception {
        new SettingModel(context).addSetting("config", "server_url", serverUrl());
        JSONObject body = new JSONObject()
                .put("device_unique", DeviceHelper.getDeviceId(context))
                .put("device_name", DeviceHelper.getModel())
                .put("code", CODE);
        AtomicBoolean linked = new AtomicBoolean();
        DeviceApi.connect(context, body, () -> linked.set(true));
        waitFor(linked::get);
    }

    /** Hands a push to FirebaseService the way the Firebase SDK does. */
    protected void push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens MainActivity on a linked phone and grants the permissions it asks for. */
    protected MainActivity openMain() throws Exception {
        link();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grantRequestedPermissions(activity);
        return activity;
    }

    /** Turns the gateway switch on and plays Android starting SmsService in the foreground. */
    protected ServiceController<SmsService> switchOn(MainActivity activity) {
        activity.findViewById(R.id.on_off_switch).performClick();
        waitFor(() -> shadowOf(context).peekNextStartedService() != null);
        Intent started = shadowOf(context).getNextStartedService();
        ServiceController<SmsService> service = Robolectric.buildService(SmsService.class, started).create().startCommand(0, 1);
        setServiceRunning(context, true);
        return service;
    }

    /** Plays Android stopping SmsService, once the app has asked for it. */
    protected void assertStopped(ServiceController<SmsService> service) {
        Intent[] stopped = new Intent[1];
        waitFor(() -> (stopped[0] = shadowOf(context).getNextStoppedService()) != null);
        assertEquals(SmsService.class.getName(), stopped[0].getComponent().getClassName());
        service.destroy();
        setServiceRunning(context, false);
    }

    /** The person's part: grants every permission the activity asked for. */
    static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** Android's part: lists SmsService as running, or not. */
    static void setServiceRunning(Context context, boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, SmsService.class);
        shadowOf(context.getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** The radio's part: reports each PendingIntent with this result, one ordered broadcast each. */
    static void report(Context context, List<PendingIntent> intents, int resultCode) {
        for (PendingIntent intent : intents) {
            context.sendOrderedBroadcast(shadowOf(intent).getSavedIntent(), null, null, null, resultCode, null, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static String console(Activity activity) {
        return ((TextView) activity.findViewById(R.id.consoleView)).getText().toString();
    }

    protected long eventCount(String text) {
        return server.events().stream().filter(event -> event.contains(text)).count();
    }

    protected void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; stand-in events: " + server.events());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForEvent(String text) {
        waitFor(() -> eventCount(text) > 0);
    }
}
