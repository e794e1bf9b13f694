/*
 * Runs USSD codes on the device and reports each result to the server. dial checks its inputs and
 * the CALL_PHONE permission, picks a SIM subscription and sends the request asynchronously; both
 * callbacks hand a text to sendUssdResponse, which adds the device id and ussd id and posts it
 * through DeviceApi. Below API 26 dial does nothing, so no response is reported.
 */
package com.calvatro.allsmsgateway.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.calvatro.allsmsgateway.api.DeviceApi;

import org.json.JSONException;
import org.json.JSONObject;

public class Ussd {
    public static void dial(final Context context, final String action, final String ussd, final String ussdId) {
        // An empty code returns at once without reporting anything to the server.
        if (ussd.equalsIgnoreCase("")) {
            return;
        }

        int CallPhonePermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        // Without CALL_PHONE permission the request is dropped silently, with no response sent
        // back.
        if (CallPhonePermissionResult != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Log.e("ALL_SMS_GATEWAY_USSD_INFO", "BuildVersion: " + Build.VERSION.SDK_INT);
        Log.e("ALL_SMS_GATEWAY_USSD_INFO", "VersionCodes: " + Build.VERSION_CODES.O);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // action is parsed before the "0"/"99" test, so it must always be a decimal integer
            // string; anything else throws NumberFormatException.
            TelephonyManager simManager = telephonyManager.createForSubscriptionId(Integer.parseInt(action));

            // Actions "0" and "99" use the default subscription; any other action is the id of the
            // subscription to dial on, as the SIM id of an SMS is.
            if (action.equals("0") || action.equals("99")) {
                simManager = telephonyManager;
            }
            // new Handler() ties the callbacks to the calling thread's Looper, so dial must run on
            // a thread that has one, such as the main thread.
            simManager.sendUssdRequest(ussd, new TelephonyManager.UssdResponseCallback() {
                @Override
                public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                    super.onReceiveUssdResponse(telephonyManager, request, response);
                    Log.e("ALL_SMS_GATEWAY_USSD_SUCCESS", "Success:  Ussd Response = " + response.toString().trim());
                    // The response is trimmed, so surrounding whitespace and newlines from the
                    // network do not reach the server.
                    sendUssdResponse(context, response.toString().trim(), ussdId);
                }

                @Override
                public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                    super.onReceiveUssdResponseFailed(telephonyManager, request, failureCode);

                    String errMessage;
                    // Both known failure codes get fixed texts; any other code maps to a generic
                    // message, and the text is sent in place of a response so the server still
                    // hears back.
                    switch (failureCode) {
                        case TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL:
                            errMessage = "USSD request has failed to execute because the Telephony service is unavailable";
                            break;
                        case TelephonyManager.USSD_RETURN_FAILURE:
                            errMessage = "Mobile network has failed to complete a USSD request";
                            break;
                        default:
                            errMessage = "Something went wrong!";
                            break;

                    }
                    Log.e("ALL_SMS_GATEWAY_USSD_FAILED", "Failed: " + errMessage + " " + request);
                    sendUssdResponse(context, errMessage, ussdId);
                }
            }, new Handler());
        }

    }

    public static void sendUssdResponse(final Context context, String response, final String ussdId) {
        JSONObject ussdParam = new JSONObject();

        try {
            // These three keys form the payload DeviceApi.sendUssdResponse receives; the runnable
            // passed along only logs.
            ussdParam.put("device_unique", DeviceHelper.getDeviceId(context));
            ussdParam.put("ussd_id", ussdId);
            ussdParam.put("response", response);

            DeviceApi.sendUssdResponse(context, ussdParam, new Runnable() {
                @Override
                public void run() {
                    Log.e("ALL_SMS_GATEWAY_USSD_SUCCESS", "USSD response sent");
                }
            });

        } catch (JSONException e) {
            // Log for developers
            Log.e("ALL_SMS_GATEWAY_USSD_ERROR", "USSD PAGE: ERROR IN JSON REQUEST OBJECT " + e.getMessage());
        }

    }

}
