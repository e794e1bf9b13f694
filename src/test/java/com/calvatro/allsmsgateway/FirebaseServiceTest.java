/*
 * Delivers push messages through push and checks their effects on shadowed Android services:
 * vibrator, notification manager, SMS radio and the USSD hooks in RadioShadows. USSD answers,
 * including failure messages, are observed as events on the test server. A linked phone is the
 * precondition for any push to act, and SEND_SMS additionally needs SmsService marked as running.
 */
package com.calvatro.allsmsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.calvatro.allsmsgateway.helper.Ussd;
import com.calvatro.allsmsgateway.service.SmsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServiceTest extends GatewayTestSupport {

    @Before
    public void resetRadio() {
        // RadioShadows.Telephony fields are static, so a value left by one test would otherwise be
        // seen by the next.
        RadioShadows.Telephony.lastUssdRequest = null;
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /**
     * Keys and values alternate in the flat order push takes.
     */
    private static final String[] NOTIFICATION = {"gcm.n.e", "1", "gcm.n.title", "Gateway", "gcm.n.body", "Queue is full"};

    @Test
    public void phoneNotLinkedIgnoresPushes() {
        // Without link() there is no session, so neither push has any effect.
        push("action", "VIBRATE");
        push(NOTIFICATION);
        assertFalse(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void vibrateAndNotificationPushes() throws Exception {
        link();
        push("action", "VIBRATE");
        // 500 ms is DeviceHelper.vibrate's fixed duration.
        assertEquals(500, shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds());

        push(NOTIFICATION);
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("HEADS_UP_NOTIFICATION", notification.getChannelId());
        assertEquals("Gateway", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Queue is full", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void sendSmsPushSendsOnlyWhileTheServiceRuns() throws Exception {
        openMain();
        String[] sendSms = {"action", "SEND_SMS", "sim_id", "99", "phone_number", "+15550107", "message", "Pushed", "message_id", "21"};
        push(sendSms);
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        // While SmsService is not running, nothing reaches the radio.
        assertNull(radio.getLastSentTextMessageParams());

        // The service is started and the running flag is set, so the same push now goes out.
        Robolectric.buildService(SmsService.class).create().startCommand(0, 1);
        setServiceRunning(context, true);
        push(sendSms);
        assertEquals("+15550107", radio.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Pushed", radio.getLastSentTextMessageParams().getText());
    }

    @Test
    public void sendUssdPushDialsAndReportsTheAnswer() throws Exception {
        openMain();
        // The trailing space in the canned answer is absent from the expected event, so the answer
        // is trimmed before it reaches the server.
        RadioShadows.Telephony.nextUssdAnswer = "Balance: 5.00 ";
        push("action", "SEND_USSD", "sim_id", "99", "code", "*100#", "ussd_id", "12");
        waitForEvent("USSD answer for 12: Balance: 5.00");
        assertEquals("*100#", RadioShadows.Telephony.lastUssdRequest);

        // A TelephonyManager bound to subscription 3 is built by reflection and registered, so
        // sim_id 3 resolves to it; assertSame proves the USSD went through that instance and not
        // the default one.
        TelephonyManager simThree = ReflectionHelpers.callConstructor(TelephonyManager.class,
                ClassParameter.from(Context.class, context), ClassParameter.from(int.class, 3));
        shadowOf(context.getSystemService(TelephonyManager.class)).setTelephonyManagerForSubscriptionId(3, simThree);
        push("action", "SEND_USSD", "sim_id", "3", "code", "*101#", "ussd_id", "16");
        waitForEvent("USSD answer for 16: Balance: 5.00");
        assertSame(simThree, RadioShadows.Telephony.lastUssdManager);
    }

    @Test
    public void ussdFailuresReachTheServerAndAnEmptyCodeSendsNothing() throws Exception {
        link();
        // Granted before Ussd.dial, which is called directly here instead of through a push.
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
        // An integer makes the shadow report a failure code instead of an answer; the expected
        // events show the message the app sends for -1 and for -2.
        RadioShadows.Telephony.nextUssdAnswer = -1;
        Ussd.dial(context, "99", "*101#", "13");
        waitForEvent("USSD answer for 13: Mobile network has failed to complete a USSD request");
        RadioShadows.Telephony.nextUssdAnswer = -2;
        Ussd.dial(context, "99", "*102#", "14");
        waitForEvent("USSD answer for 14: USSD request has failed to execute because the Telephony service is unavailable");

        RadioShadows.Telephony.lastUssdRequest = null;
        // An empty code never reaches the telephony layer.
        Ussd.dial(context, "99", "", "15");
        assertNull(RadioShadows.Telephony.lastUssdRequest);
    }
}
