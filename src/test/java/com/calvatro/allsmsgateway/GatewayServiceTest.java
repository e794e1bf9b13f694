/*
 * Drives the full gateway loop. MainActivity switches SmsService on, the service polls the test
 * server, sends what it fetches through the chosen SIM's shadowed SmsManager, and reports Sent,
 * Delivered or Failed back. Tests play the radio by firing the captured sent and delivery
 * PendingIntents with chosen result codes through report. Results are read from the server's event
 * log and MainActivity's console view. Other tests cover each stop signal, a second start command
 * and connectivity broadcasts.
 */
package com.calvatro.allsmsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.widget.Switch;
import android.widget.TextView;

import com.calvatro.allsmsgateway.helper.NetworkUtil;
import com.calvatro.allsmsgateway.model.SettingModel;
import com.calvatro.allsmsgateway.service.SmsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest extends GatewayTestSupport {

    /**
     * Shadows of the default SmsManager and of subscription 3's, where tests look for the last
     * single or multipart send.
     */
    private ShadowSmsManager defaultSim;
    private ShadowSmsManager simThree;

    @Before
    public void clearRadio() {
        defaultSim = shadowOf(SmsManager.getDefault());
        simThree = shadowOf(SmsManager.getSmsManagerForSubscriptionId(3));
        // Each shadow keeps only its last send, so both kinds are cleared to avoid seeing an
        // earlier test's message.
        for (ShadowSmsManager sim : new ShadowSmsManager[] {defaultSim, simThree}) {
            sim.clearLastSentTextMessageParams();
            sim.clearLastSentMultipartTextMessageParams();
        }
        // Subscription 3 is the only active SIM, so sim_id 3 resolves and sim_id 7 does not;
        // sim_id 99 ends up on the default SmsManager.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(
                Collections.singletonList(SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo()));
    }

    /** Lets SmsService's 5 s poll run and waits until it has fetched the next message. */
    private void poll() {
        // Counts handed-out events, advances the looper 5 s, then returns once at least one more
        // message has been handed out.
        long handedOut = eventCount("handed out");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> eventCount("handed out") > handedOut);
    }

    @Test
    public void switchOnStartsTheGatewayInTheForeground() throws Exception {
        MainActivity activity = openMain();
        ServiceController<SmsService> service = switchOn(activity);

        waitForEvent("is online");
        assertTrue(((Switch) activity.findViewById(R.id.on_off_switch)).isChecked());
        assertEquals("Running...", ((TextView) activity.findViewById(R.id.switch_status)).getText().toString());
        // The console text doubles as the failure message.
        assertTrue(console(activity), console(activity).contains("> Started. \n> Listening..."));
        // The first notification action is the stop button that eachStopSignalStopsTheGateway
        // fires later.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("SMS Gateway is running...", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("STOP GATEWAY", notification.actions[0].title.toString());
    }

    @Test
    public void sendsEachQueuedMessageOnItsSimAndReportsDelivery() throws Exception {
        MainActivity activity = openMain();
        switchOn(activity);

        server.queue("+15550101", "99", "Hello");
        poll();
        // The send happens after the fetched message is processed, so it is awaited separately.
        waitFor(() -> defaultSim.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams single = defaultSim.getLastSentTextMessageParams();
        assertEquals("+15550101", single.getDestinationAddress());
        assertEquals("Hello", single.getText());
        // Firing the sent intent with RESULT_OK plays the radio; the console check right after
        // shows it is handled without waiting.
        report(context, Collections.singletonList(single.getSentIntent()), Activity.RESULT_OK);
        assertTrue(console(activity).endsWith("> A single SMS sent to +15550101\n> Sent\n"));
        assertEquals(serverUrl(), new SettingModel(context).getSetting("config", "server_url")[2]);
        report(context, Collections.singletonList(single.getDeliveryIntent()), Activity.RESULT_OK);
        waitForEvent("feedback for message 1: Delivered");
        assertTrue(console(activity).endsWith("> Delivered\n"));

        // 22 characters repeated 10 times gives 220 GSM characters, over one SMS's 160, so it goes
        // as multipart; at 153 per part that makes two parts.
        String gsm = "Gateway test message. ".repeat(10);
        server.queue("+15550102", "99", gsm);
        poll();
        waitFor(() -> defaultSim.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams multipart = defaultSim.getLastSentMultipartTextMessageParams();
        assertEquals(2, multipart.getParts().size());
        assertEquals(gsm, String.join("", multipart.getParts()));
        report(context, multipart.getSentIntents(), Activity.RESULT_OK);
        report(context, multipart.getDeliveryIntents().subList(0, 1), Activity.RESULT_OK);
        // Delivery is reported only once every part is delivered, so one of two parts gives no
        // event yet.
        assertEquals(0, eventCount("message 2: Delivered"));
        report(context, multipart.getDeliveryIntents().subList(1, 2), Activity.RESULT_OK);
        waitForEvent("feedback for message 2: Delivered");

        // "Привет, шлюз! " is 14 characters, so 6 repeats give 84; Cyrillic needs UCS-2, which
        // allows 70 per single SMS and 67 per part, so 84 makes two parts.
        String unicode = "Привет, шлюз! ".repeat(6);
        server.queue("+15550103", "3", unicode);
        poll();
        waitFor(() -> simThree.getLastSentMultipartTextMessageParams() != null);
        multipart = simThree.getLastSentMultipartTextMessageParams();
        assertEquals(2, multipart.getParts().size());
        assertTrue(console(activity).endsWith("> A multipart unicode SMS sent to +15550103\n"));
        report(context, multipart.getSentIntents(), Activity.RESULT_OK);
        report(context, multipart.getDeliveryIntents(), Activity.RESULT_OK);
        waitForEvent("feedback for message 3: Delivered");

        // SIM 7 is not an active subscription, so nothing is sent and the server gets Invalid SIM!
        // feedback.
        server.queue("+15550104", "7", "Nobody has SIM 7");
        poll();
        waitForEvent("feedback for message 4: Invalid SIM!");
        assertTrue(console(activity).endsWith("> Invalid SIM!\n"));

        // With no active subscriptions even sim_id 3 is refused.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(null);
        server.queue("+15550110", "3", "No SIM is active");
        poll();
        waitForEvent("feedback for message 5: Invalid SIM!");
    }

    @Test
    public void failedSendEndsInFailed() throws Exception {
        MainActivity activity = openMain();
        switchOn(activity);
        server.queue("+15550105", "99", "Out of coverage");
        poll();
        waitFor(() -> defaultSim.getLastSentTextMessageParams() != null);
        // A radio error on the sent intent fails the message, with the error name in the console;
        // no delivery report follows.
        report(context, Collections.singletonList(defaultSim.getLastSentTextMessageParams().getSentIntent()),
                SmsManager.RESULT_ERROR_NO_SERVICE);
        assertTrue(console(activity), console(activity).endsWith("> SMS Status: Failed : RESULT_ERROR_NO_SERVICE\n> Failed\n"));
        waitForEvent("feedback for message 1: Failed");

        // A failed message does not hold up the queue: the next poll fetches and sends the next
        // one.
        server.queue("+15550106", "99", "Next one is fetched");
        poll();
        waitFor(() -> "Next one is fetched".equals(defaultSim.getLastSentTextMessageParams().getText()));

        // A SEND_SMS push with the same message_id resends it, and its delivery turns that
        // message's feedback to Delivered.
        push("action", "SEND_SMS", "sim_id", "99", "phone_number", "+15550105", "message", "Back in coverage", "message_id", "1");
        ShadowSmsManager.TextSmsParams again = defaultSim.getLastSentTextMessageParams();
        assertEquals("Back in coverage", again.getText());
        report(context, Collections.singletonList(again.getSentIntent()), Activity.RESULT_OK);
        report(context, Collections.singletonList(again.getDeliveryIntent()), Activity.RESULT_OK);
        waitForEvent("feedback for message 1: Delivered");
    }

    @Test
    public void aSecondStartKeepsOnePollingChain() throws Exception {
        ServiceController<SmsService> service = switchOn(openMain());
        // A second start command (startId 2) on the same service must not add a poll chain: with
        // two messages queued, one 5 s poll hands out only one.
        service.startCommand(0, 2);
        server.queue("+15550108", "99", "First");
        server.queue("+15550109", "99", "Second");
        poll();
        // Extra real time and a final idle give any second chain's request the chance to finish
        // before counting.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, eventCount("handed out"));
    }

    @Test
    public void eachStopSignalStopsTheGateway() throws Exception {
        MainActivity activity = openMain();

        ServiceController<SmsService> service = switchOn(activity);
        // First stop signal: tapping the switch again.
        activity.findViewById(R.id.on_off_switch).performClick();
        assertStopped(service);
        waitFor(() -> eventCount("is offline") == 1);
        assertFalse(((Switch) activity.findViewById(R.id.on_off_switch)).isChecked());
        assertTrue(console(activity).endsWith("> Stoped. \n> Ready to re-start.\n"));

        service = switchOn(activity);
        // Second stop signal: the notification's STOP GATEWAY action.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        assertStopped(service);
        waitFor(() -> eventCount("is offline") == 2);

        service = switchOn(activity);
        // Third stop signal: a DISCONNECT push stops the service, yet the offline count stays at
        // 2, because no offline status is sent on this path.
        push("action", "DISCONNECT");
        assertStopped(service);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, eventCount("is offline"));
        assertTrue(console(activity).endsWith("> Stoped. \n> Ready to re-start.\n"));

        service = switchOn(activity);
        // Fourth stop signal: no active network, reported through NetworkUtil.checkConnection.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        NetworkUtil.checkConnection(context);
        assertStopped(service);
        waitFor(() -> eventCount("is offline") == 3);
    }

    @Test
    public void connectivityChangeReachesNetworkUtilsListener() {
        // Called first so NetworkUtil's listener is in place; the receiver then reads the null
        // network as disconnected.
        NetworkUtil.checkConnection(context);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        context.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) reads the first log under this tag, so it relies on nothing being logged under
        // that tag earlier in the test.
        assertEquals("Disconnected", ShadowLog.getLogsForTag("ALL_SMS_GATEWAY_INTERNET_CONNECTION_CHANGE").get(0).msg);
    }
}
