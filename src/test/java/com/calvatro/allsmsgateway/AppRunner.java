/*
 * Runs the whole session on the test thread. Each step sleeps 100 ms of real time so background
 * work can finish, then advances the main looper by the same 100 ms. After that it plays out
 * whatever was recorded: service starts and stops, SMS sends, toasts and console text. The
 * service, toastsShown and consoleShown fields carry state between steps, so each service is built
 * once and each toast or console line is printed once.
 */
package com.calvatro.allsmsgateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.widget.TextView;
import android.widget.Toast;

import com.calvatro.allsmsgateway.service.SmsService;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the app under Robolectric against a gateway server, playing Android, the person and the
 * radio: opens the launcher screen, types the server URL and code, taps Connect, grants the
 * permissions, turns the gateway on, starts SmsService as Android would, then keeps the app running
 * for the given seconds, acknowledging each SMS as sent and delivered, and prints the screens.
 *
 * mvn test -Dtest=AppRunner -Dgateway.url=http://127.0.0.1:8080 -Dgateway.code=CODE -Dgateway.seconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Non-null while a simulated SmsService is alive; step builds it from the first
     * started-service intent and clears it when a stop is recorded.
     */
    private ServiceController<SmsService> service;
    /**
     * Index of the next toast to print from the shadow's list of every toast shown so far.
     */
    private int toastsShown;
    /**
     * Console text already printed, so step prints only what was appended since.
     */
    private String consoleShown = "";

    @Test
    public void run() throws Exception {
        // Defaults are a local server on port 8080, an empty code and 60 seconds.
        String url = System.getProperty("gateway.url", "http://127.0.0.1:8080");
        String code = System.getProperty("gateway.code", "");
        long seconds = Long.getLong("gateway.seconds", 60);

        // Android's part at boot: the phone's id, its SIM (subscription 1), and Firebase's init provider.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5b1e7d0c9a3f2468");
        // One active subscription with id 1 gives the app a SIM to choose; acknowledgeSms watches
        // the SmsManager for that same id.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(
                Collections.singletonList(SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo()));
        FirebaseApp.initializeApp(app);

        // setup() takes LoginActivity through create, start, resume and visible, as a launch
        // would.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView serverUrl = login.findViewById(R.id.server_url);
        TextView connectionCode = login.findViewById(R.id.code);
        // Shows the screen before typing: the prefilled URL, the code field's hint and the button
        // label.
        print("Screen LoginActivity: [" + serverUrl.getText() + "] [" + connectionCode.getHint() + "] ["
                + ((TextView) login.findViewById(R.id.connect)).getText() + "]");
        serverUrl.setText(url);
        connectionCode.setText(code);
        print("Typed server URL " + url + " and code " + code + ", tapped Connect");
        login.findViewById(R.id.connect).performClick();

        Intent next = null;
        // Polls for up to 15 s of wall time; each step lets DeviceApi's callback run, and
        // Robolectric records the MainActivity start instead of launching it.
        for (long deadline = System.currentTimeMillis() + 15_000; next == null && System.currentTimeMillis() < deadline; ) {
            step(null);
            next = shadowOf(app).getNextStartedActivity();
        }
        // No recorded start means the link callback did not run within 15 s, so the session ends
        // here.
        if (next == null) {
            print("Not linked: MainActivity did not open");
            return;
        }
        // Robolectric does not create the next activity itself, so the recorded intent is used to
        // build MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        print("Screen MainActivity: " + text(main, R.id.device_name) + " | " + text(main, R.id.device_status)
                + " | " + text(main, R.id.switch_status));
        // One step lets work queued during setup run and prints the first console text.
        step(main);

        GatewayTestSupport.grantRequestedPermissions(main);
        print("Granted the permissions the app asked for");

        print("Turned the gateway switch on");
        main.findViewById(R.id.on_off_switch).performClick();
        // Each step sleeps 100 ms, so 60 seconds gives about 600 steps and about 60 s of looper
        // time for SmsService's timers.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            step(main);
        }
        print("Screen MainActivity: " + text(main, R.id.switch_status));
    }

    /** Lets 100 ms pass on Android's main looper and plays Android's and the radio's part. */
    private void step(MainActivity main) throws InterruptedException {
        // Real sleep first gives other threads time to post results to the main looper; idleFor
        // then runs them and advances the looper clock by 100 ms.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records service starts, so the service is built here once, with startId
        // 1, and the running flag is set to match.
        if (started != null && service == null) {
            service = Robolectric.buildService(SmsService.class, started).create().startCommand(0, 1);
            GatewayTestSupport.setServiceRunning(app, true);
            print("Android started SmsService in the foreground");
        }
        // A recorded stop destroys the service and clears the field, so a later start builds a
        // fresh one.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
            GatewayTestSupport.setServiceRunning(app, false);
            print("Android stopped SmsService");
        }
        acknowledgeSms();

        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The toast text is read by reflection from the shadow's text field.
            print("Toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
        }
        if (main != null) {
            String console = text(main, R.id.consoleView);
            // Prints only text appended to what was shown before, prefixing each line with
            // "console". For example, going from "> Started. \n" to "> Started. \n>
            // Listening...\n" prints "    console > Listening...". If the text was replaced rather
            // than extended, nothing is printed and consoleShown restarts from the new text.
            if (console.startsWith(consoleShown) && console.length() > consoleShown.length()) {
                System.out.print(console.substring(consoleShown.length()).replaceAll("(?m)^", "    console "));
            }
            consoleShown = console;
        }
    }

    /**
     * The radio's part: each SMS the app sent, on the default SIM or on subscription 1, is reported
     * sent, then delivered, part by part.
     */
    private void acknowledgeSms() {
        // The default SIM and subscription 1 are both checked because the app may send on either;
        // each shadow keeps only its last single and last multipart send.
        for (SmsManager sim : new SmsManager[] {SmsManager.getDefault(), SmsManager.getSmsManagerForSubscriptionId(1)}) {
            ShadowSmsManager radio = shadowOf(sim);
            List<PendingIntent> sent = new ArrayList<>();
            List<PendingIntent> delivered = new ArrayList<>();
            if (radio.getLastSentTextMessageParams() != null) {
                sent.add(radio.getLastSentTextMessageParams().getSentIntent());
                delivered.add(radio.getLastSentTextMessageParams().getDeliveryIntent());
                // Clearing after collecting means each recorded send is acknowledged once.
                radio.clearLastSentTextMessageParams();
            }
            if (radio.getLastSentMultipartTextMessageParams() != null) {
                sent.addAll(radio.getLastSentMultipartTextMessageParams().getSentIntents());
                delivered.addAll(radio.getLastSentMultipartTextMessageParams().getDeliveryIntents());
                radio.clearLastSentMultipartTextMessageParams();
            }
            // Every sent intent fires before any delivery intent, so the app sees Sent before
            // Delivered for all parts.
            GatewayTestSupport.report(app, sent, Activity.RESULT_OK);
            GatewayTestSupport.report(app, delivered, Activity.RESULT_OK);
        }
    }

    /**
     * Casts to TextView, so an id belonging to any other kind of view throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
