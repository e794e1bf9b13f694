/*
 * Handles incoming Firebase Cloud Messaging pushes, but only while Session reports a login that
 * has not expired. A data payload's "action" value makes the device vibrate, broadcast a stop
 * request, send an SMS through SmsService, or broadcast a USSD dial request. The stop and USSD
 * cases do no work here: their "NotifyData" and "UssdData" broadcasts are handled by
 * HomeFragment's receivers. A notification payload is shown as a heads-up notification.
 */
package com.calvatro.allsmsgateway.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvatro.allsmsgateway.R;
import com.calvatro.allsmsgateway.helper.DeviceHelper;
import com.calvatro.allsmsgateway.helper.ServiceHelper;
import com.calvatro.allsmsgateway.session.Session;

import java.util.Map;

public class FirebaseService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A new Session reads the stored expiry on every message; once it has passed, the whole
        // message is dropped, including the notification part and the super call.
        final Session session = new Session(getApplicationContext());

        if (session.isLoggedIn()) {
            Log.d("ALL_SMS_GATEWAY_FIREBASE_FCM", "From: " + remoteMessage.getFrom());
            Intent consoleIntent;

            if (remoteMessage.getData().size() > 0) {
                Log.e("ALL_SMS_GATEWAY_FIREBASE_FCM", remoteMessage.getData().toString());
                // The action string is first mapped to a number and then dispatched on that
                // number. An unknown action string leaves -1, which reaches the default branch and
                // only logs.
                Integer action = -1;
                Map<String, String> data = remoteMessage.getData();

                switch (data.get("action")) {
                    case "VIBRATE":
                        action = 0;
                        break;
                    case "DISCONNECT":
                        action = 1;
                        break;
                    case "SEND_SMS":
                        action = 2;
                        break;
                    case "SEND_USSD":
                        action = 3;
                        break;
                }

                switch (action) {
                    case 0:
                        Log.d("ALL_SMS_GATEWAY_FIREBASE_FCM", "Vibrating...");
                        DeviceHelper.vibrate(getApplicationContext());
                        break;
                    case 1:
                        Log.d("ALL_SMS_GATEWAY_FIREBASE_FCM", "Diconnected!");
                        // The stop is carried out by HomeFragment's notify receiver, which calls
                        // stopNotifyService(false), so this path does not ask for the online
                        // status to be updated.
                        consoleIntent = new Intent("NotifyData");
                        consoleIntent.putExtra("NotifyData", "Stop");
                        getApplicationContext().sendBroadcast(consoleIntent);
                        break;
                    case 2:
                        Log.d("ALL_SMS_GATEWAY_FIREBASE_FCM", "Got SMS sending request");
                        // If SmsService is not running, the SMS request is dropped and only the
                        // log line above records it.
                        if (ServiceHelper.isMyServiceRunning(getApplicationContext(), SmsService.class)) {
                            String sim_id = data.get("sim_id");
                            String phone_number = data.get("phone_number");
                            String message = data.get("message");
                            // message_id must be a decimal integer string; Integer.parseInt throws
                            // NumberFormatException otherwise.
                            Integer message_id = Integer.parseInt(data.get("message_id"));

                            SmsService.sendSMS(getApplicationContext(), sim_id, phone_number, message, message_id);
                        }
                        break;
                    case 3:
                        Log.d("ALL_SMS_GATEWAY_FIREBASE_FCM", "Got USSD sending request");
                        // The SIM, code and id are forwarded as the raw strings from the payload;
                        // HomeFragment's USSD receiver passes them to Ussd.dial.
                        consoleIntent = new Intent("UssdData");
                        consoleIntent.putExtra("UssdAction", "Dial");
                        consoleIntent.putExtra("Sim", data.get("sim_id"));
                        consoleIntent.putExtra("Code", data.get("code"));
                        consoleIntent.putExtra("UssdId", data.get("ussd_id"));
                        getApplicationContext().sendBroadcast(consoleIntent);
                        break;
                    default:
                        Log.d("ALL_SMS_GATEWAY_FIREBASE_FCM", "Invalid Action!");
                        break;
                }
            }

            if (remoteMessage.getNotification() != null) {
                Log.e("ALL_SMS_GATEWAY_FIREBASE_FCM", remoteMessage.getNotification().getBody());
                String title = remoteMessage.getNotification().getTitle();
                String text = remoteMessage.getNotification().getBody();

                // Notification channels exist from API 26 on. On older versions the notification
                // payload is only logged and never shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("HEADS_UP_NOTIFICATION", "Heads Up Notification", NotificationManager.IMPORTANCE_HIGH);
                    // Creating a channel whose id already exists does not add a second channel, so
                    // this is repeated on every message.
                    getSystemService(NotificationManager.class).createNotificationChannel(channel);
                    Notification.Builder notification = new Notification.Builder(this,"HEADS_UP_NOTIFICATION")
                            .setContentTitle(title)
                            .setContentText(text)
                            .setSmallIcon(R.drawable.ic_launcher_background)
                            .setAutoCancel(true);
                    // The fixed id 1 makes each new notification replace the one shown before it.
                    NotificationManagerCompat.from(this).notify(1, notification.build());
                }
            }

            super.onMessageReceived(remoteMessage);
        }
    }
}
