package com.calvatro.allsmsgateway;

import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's radio, which Robolectric lacks: the SMS service's preferred subscription (asked by
 * SmsManager.divideMessage) and the network's side of a USSD request. Registered in
 * robolectric.properties.
 */
public class RadioShadows {

    @Implements(SmsManager.class)
    public static class Sms extends ShadowSmsManager {
        @RealObject
        private SmsManager realSmsManager;

        @Implementation
        protected int getSubscriptionId() {
            int subId = ReflectionHelpers.getField(realSmsManager, "mSubId");
            return subId == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID ? 1 : subId;
        }
    }

    @Implements(TelephonyManager.class)
    public static class Telephony extends ShadowTelephonyManager {
        /** The network's answer to the next USSD request: a String, or an Integer failure code. */
        public static Object nextUssdAnswer = "";
        public static String lastUssdRequest;
        public static TelephonyManager lastUssdManager;

        @Implementation
        protected void sendUssdRequest(String ussdRequest, TelephonyManager.UssdResponseCallback callback, Handler handler) {
            lastUssdRequest = ussdRequest;
            lastUssdManager = realTelephonyManager;
            Object answer = nextUssdAnswer;
            handler.post(() -> {
                if (answer instanceof Integer) {
                    callback.onReceiveUssdResponseFailed(realTelephonyManager, ussdRequest, (Integer) answer);
                } else {
                    callback.onReceiveUssdResponse(realTelephonyManager, ussdRequest, (String) answer);
                }
            });
        }
    }
}
