/*
 * Runs as a foreground service that polls a server for pending SMS messages and sends them from
 * the device's SIMs, reporting each outcome back. A Handler loop ticks at least 5 s apart. On each
 * tick it fetches one message when no send is in flight, or after 12 ticks regardless, and passes
 * it to sendSMS. sendSMS stores the message's part count through SmsModel, registers per-message
 * sent and delivered receivers, picks the SmsManager for the SIM and sends single or multipart
 * text. The receivers count each part's result; once all parts are counted they report the status
 * through ConsoleHelper and sendDeliveryFeedback and clear the static busy flag that gates the
 * next fetch.
 */
package com.calvatro.allsmsgateway.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calvatro.allsmsgateway.MainActivity;
import com.calvatro.allsmsgateway.R;
import com.calvatro.allsmsgateway.api.DeviceApi;
import com.calvatro.allsmsgateway.broadcaster.NotifyActionReceiver;
import com.calvatro.allsmsgateway.helper.ConsoleHelper;
import com.calvatro.allsmsgateway.helper.DeviceHelper;
import com.calvatro.allsmsgateway.helper.Helper;
import com.calvatro.allsmsgateway.helper.NetworkUtil;
import com.calvatro.allsmsgateway.helper.Request;
import com.calvatro.allsmsgateway.helper.SmsHelper;
import com.calvatro.allsmsgateway.helper.Url;
import com.calvatro.allsmsgateway.model.SmsModel;
import com.calvatro.allsmsgateway.permission.PermissionHandler;
import com.calvatro.allsmsgateway.session.Session;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsService extends Service
{
    private static final String TAG="ALL_SMS_GATEWAY_SMS_SERVICE";
    /**
     * The polling task; it reposts itself through handler after every tick, so it keeps running
     * until the handler's callbacks are removed.
     */
    public static Runnable runnable=null;
    /**
     * Created only in onStartCommand, yet read by the static sendSMS, so sendSMS relies on the
     * service having been started first.
     */
    private static PermissionHandler thePermission;
    /**
     * Names both the channel made in createNotificationChannel and the one the foreground
     * notification is posted to; on Android 8 and later the two must match.
     */
    public static final String CHANNEL_ID="ForegroundServiceChannel";
    /**
     * Set to the service itself in the constructor; the polling task passes it to sendSMS, which
     * registers the message receivers on it.
     */
    public Context context;
    public Handler handler;
    private Session session;
    private Helper theHelper=new Helper();
    private DeviceHelper theDevice;
    /**
     * Busy flag: set when sendSMS starts and cleared on a final or failed outcome; while it is
     * set, ticks skip fetching. It is static so the static send path and its receivers can reach
     * it.
     */
    private static boolean isProcessing=false;
    /**
     * Result of the last message's Unicode check, read only by the tick log.
     */
    private static boolean isUnicode=false;
    /**
     * Poll delay in milliseconds; getElapsedTime raises any value below 5000 to 5000.
     */
    private static long elapsedTime=5000L;
    /**
     * Ticks since the last fetch; reaching 12 forces a fetch even while busy.
     */
    private static long tried=0;
    // The tracked message's receivers and the context they listen on; the next send and onDestroy
    // unregister them.
    private static Context smsReceiverContext;
    private static BroadcastReceiver sendSMSReceiver, deliverSMSReceiver;

    /**
     * handler stays null until the first onStartCommand, which is how onStartCommand tells a
     * repeat start apart.
     */
    public SmsService()
    {
        context=this;
        handler=null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The channel must exist before startForeground posts its notification on it below.
        createNotificationChannel();

        thePermission=new PermissionHandler();
        theHelper=new Helper();
        // A start while running drops the earlier polling chain, so that only one chain polls.
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        // The no-argument Handler runs ticks on the thread calling onStartCommand, which for a
        // service is the main thread.
        handler=new Handler();
        runnable=new Runnable() {
            public void run()
            {
                // Counted on every tick. While busy it climbs by one per tick, so at the 5000 ms
                // floor a stuck send is abandoned after about a minute: ticks 1 to 11 skip, and
                // tick 12 sees tried=12 and fetches.
                tried+=1;
                NetworkUtil.checkConnection(getApplicationContext());
                Log.i(TAG,"TRIED: "+tried+" IS_PROCESSING: "+isProcessing()+" IS_UNICODE: "+isUnicode+" ELAPSED_TIME: "+elapsedTime+" ELAPSED_TIME_APPLIED: "+getElapsedTime());
                // Fetches when idle, or when the busy flag has stayed set for 12 ticks; clearing
                // the flag first lets the next send start fresh.
                if(!isProcessing() || tried>=12){
                    tried=0;
                    endProcess();
                    Log.i("ALL_SMS_GATEWAY","START_FETCHING_AND_SENDING_NEW_MESSAGE");
                    // limit 1 asks for at most one message per fetch, which matches sendSMS
                    // tracking only one message at a time.
                    JSONObject request=new JSONObject();
                    try {
                        request.put("device_unique", DeviceHelper.getDeviceId(context));
                        request.put("fetch_unknown_message", 1);
                        request.put("start", "0");
                        request.put("limit", "1");
                    }
                    catch (JSONException error) {
                        // A put failure is only logged; the request is still sent with whatever
                        // fields were added.
                        Log.e(TAG+"_ERROR",error.getMessage());
                    }
                    JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Url.getPendingMessagesUrl(context), request,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // An empty array leaves the service idle until the next
                                        // tick. With several entries, each sendSMS call
                                        // unregisters the previous entry's receivers, so only the
                                        // last entry's callbacks are heard.
                                        JSONArray jsArr=response.getJSONArray("data");
                                        if(jsArr.length()>0){
                                            for(int i=0;i<jsArr.length();i++){
                                                // message_id arrives as a string and is parsed to an
                                                // int for the intent extras and the local record.
                                                Integer messageId=Integer.parseInt(jsArr.getJSONObject(i).getString("message_id"));
                                                String phoneNumber=jsArr.getJSONObject(i).getString("phone");
                                                String message=jsArr.getJSONObject(i).getString("message");
                                                String simId=jsArr.getJSONObject(i).getString("sim_id");
                                                Log.i(TAG+"_FETCH","sim_id: "+simId);
                                                Log.i(TAG+"_FETCH","phone: "+phoneNumber);
                                                Log.i(TAG+"_FETCH","message: "+message);
                                                Log.i(TAG+"_FETCH","message_id: "+messageId);
                                                sendSMS(context, simId, phoneNumber, message, messageId);
                                            }
                                        }
                                    } catch (JSONException error) {
                                        error.printStackTrace();
                                        Log.e(TAG+"_ERROR",error.getMessage());
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Request.ajaxError turns the Volley error into text that is
                                    // toasted and logged; polling continues on the next tick
                                    // either way.
                                    String errorMessage=Request.ajaxError(error,context);
                                    Toast.makeText(context,errorMessage,Toast.LENGTH_LONG).show();
                                    Log.e(TAG+"_ERROR",errorMessage);
                                }
                            }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError
                        {
                            Map<String,String>params=new HashMap<>();
                            params.put("Content-Type",Request.getContentType());
                            return params;
                        }
                    };
                    Request.getInstance(context).addToRequestQueue(jsonObjectRequest);
                }
                // Rescheduled whether or not a fetch happened, so the loop runs until onDestroy
                // removes its callbacks.
                handler.postDelayed(runnable,getElapsedTime());
            }
        };
        // The first tick runs after one full delay, not at once.
        handler.postDelayed(runnable,getElapsedTime());

        Intent notificationIntent=new Intent(this,MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent nContentIntent=PendingIntent.getActivity(this,0,notificationIntent,0);

        // The STOP GATEWAY action's broadcast goes to NotifyActionReceiver with the extra
        // action=action1.
        Intent intentAction=new Intent(this, NotifyActionReceiver.class);
        intentAction.putExtra("action","action1");
        // FLAG_UPDATE_CURRENT keeps one matching PendingIntent and replaces its extras, so
        // repeated starts reuse a single action intent.
        PendingIntent nActionIntent=PendingIntent.getBroadcast(this,1,intentAction,PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification=new NotificationCompat.Builder(this,CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name)+" is running...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(nContentIntent)
                .addAction(R.mipmap.ic_launcher_round,"STOP GATEWAY",nActionIntent)
                .build();
        // Foreground status with notification id 1 keeps the service running while the app is in
        // the background.
        startForeground(1,notification);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Not bindable: onBind returns null, so clients can only reach the service by starting it.
     */
    @Override
    public IBinder onBind(Intent intent){return null;}

    /**
     * startProcess and endProcess are static so that the receivers created in the static sendSMS
     * can set and clear the flag.
     */
    private boolean isProcessing(){
        return isProcessing;
    }
    private static void startProcess(){
        isProcessing=true;
    }
    private static void endProcess(){
        isProcessing=false;
    }

    /**
     * Clamps the delay before returning it; for example, a stored 2000 is written back as 5000.
     */
    private long getElapsedTime() {
        if (elapsedTime<5000L){
            elapsedTime=5000L;
        }
        return elapsedTime;
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops further ticks; a fetch already in the request queue still delivers its response.
        handler.removeCallbacksAndMessages(null);
        // Also unregisters the live message's receivers, so they do not stay registered on the
        // service context after it is destroyed.
        unregisterSmsReceivers();
    }

    /**
     * Unregisters both receivers together, because sendSMS registers them as a pair; nulling the
     * context makes a second call do nothing.
     */
    private static void unregisterSmsReceivers(){
        if(smsReceiverContext!=null){
            smsReceiverContext.unregisterReceiver(sendSMSReceiver);
            smsReceiverContext.unregisterReceiver(deliverSMSReceiver);
            smsReceiverContext=null;
        }
    }

    /**
     * NotificationChannel exists only from Android 8 (API 26); on older versions nothing is
     * created and the builder ignores the channel id. Re-creating a channel with the same id does
     * not duplicate it, so running this on every start is harmless.
     */
    private void createNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel serviceChannel=new NotificationChannel(CHANNEL_ID,"Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager=getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }


    /**
     * Sends one message and tracks its outcome. It marks the service busy, clears stored records
     * and earlier receivers, builds per-message intents and receivers, picks the SmsManager for
     * simID, stores the part count, then sends. Every early exit clears the busy flag and reports
     * its status through sendDeliveryFeedback. A successful send leaves the flag set until the
     * delivery receiver, or the 12-tick limit, clears it.
     */
    public static void sendSMS(Context context, String simID, String ToMobileNo, String MessageBody, final int MessageID) {

        startProcess();
        final SmsModel theSmsModel=new SmsModel(context);
        // Every send wipes all tracked records and unregisters the earlier message's receivers
        // first, so only one message's part counters exist at a time, and a callback still due
        // for an earlier message is no longer heard.
        theSmsModel.deleteAll();
        unregisterSmsReceivers();

        //---when the SMS has been sent---
        String SendingIntentText="SMS_SENT" + MessageID;
        Intent SendIntent=new Intent(SendingIntentText);
        SendIntent.putExtra("MessageID",MessageID);
        final PendingIntent PendingSendIntent=PendingIntent.getBroadcast(context, 0, SendIntent, 0);

        BroadcastReceiver sendSMSBroadcast=new BroadcastReceiver() {
            public void onReceive(Context receiverContext, Intent intent)
            {
                // A missing extra yields 0, which goes to the invalid-id branch below.
                int MessageID=intent.getIntExtra("MessageID", 0);
                // The counters stay 0 when no record is found, so the equality checks below then
                // pass as 0 == 0.
                int chunkCounter=0, sentCounter=0;
                String status=null;

                if(MessageID>0){
                    // Each part's sent callback arrives here with the same intent; the result code
                    // tells how that part went.
                    switch (getResultCode()){
                        case Activity.RESULT_OK:
                            // The part is counted before the counters are read back, so the read
                            // includes it. Part 2 of 3, for example, gives sentCounter 2 and
                            // chunkCounter 3, so status stays null until part 3.
                            theSmsModel.counterIncrement("Sent",MessageID);
                            SmsHelper smsCounter=theSmsModel.getSmsByMessageId(MessageID);
                            if(smsCounter.getMessageId()!=0){
                                chunkCounter=smsCounter.getTotalChunk();
                                sentCounter=smsCounter.getSentCounter();
                            }
                            Log.i(TAG,"SMS MessageID: "+MessageID);
                            Log.i(TAG,"SMS sentCounter: "+sentCounter);
                            Log.i(TAG,"SMS chunkCounter: "+chunkCounter);
                            // Sent does not clear the busy flag; that is left to the delivery
                            // receiver.
                            if(sentCounter==chunkCounter){
                                status="Sent";
                                Log.i(TAG,"sendSMSBroadcast SMS Status: Send");
                            }
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            // The failure cases clear the busy flag on the first failed part, even
                            // while other parts of the message are still reporting.
                            endProcess();
                            theSmsModel.counterIncrement("Sent",MessageID);
                            smsCounter=theSmsModel.getSmsByMessageId(MessageID);
                            if(smsCounter.getMessageId()!=0){
                                chunkCounter=smsCounter.getTotalChunk();
                                sentCounter=smsCounter.getSentCounter();
                            }
                            // The record is deleted and the failure reported only when every part
                            // is counted. The status comes from the part that completes the count:
                            // with 3 parts, where part 1 fails and parts 2 and 3 succeed, part 3's
                            // RESULT_OK yields Sent.
                            if(sentCounter==chunkCounter){
                                theSmsModel.deleteSms(MessageID);
                                status="Failed";
                                Log.e(TAG,"SMS Status: "+status+" : RESULT_ERROR_GENERIC_FAILURE");
                                ConsoleHelper.broadcast(context,"SMS Status: "+status+" : RESULT_ERROR_GENERIC_FAILURE");
                            }
                            break;
                        // This case and the next two count parts the same way as the generic
                        // failure and differ only in the reason they report.
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            endProcess();
                            theSmsModel.counterIncrement("Sent",MessageID);
                            smsCounter=theSmsModel.getSmsByMessageId(MessageID);
                            if(smsCounter.getMessageId()!=0){
                                chunkCounter=smsCounter.getTotalChunk();
                                sentCounter=smsCounter.getSentCounter();
                            }
                            if(sentCounter==chunkCounter){
                                theSmsModel.deleteSms(MessageID);
                                status="Failed";
                                Log.e(TAG,"SMS Status: "+status+" : RESULT_ERROR_NO_SERVICE");
                                ConsoleHelper.broadcast(context,"SMS Status: "+status+" : RESULT_ERROR_NO_SERVICE");
                            }
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            endProcess();
                            theSmsModel.counterIncrement("Sent",MessageID);
                            smsCounter=theSmsModel.getSmsByMessageId(MessageID);
                            if(smsCounter.getMessageId()!=0){
                                chunkCounter=smsCounter.getTotalChunk();
                                sentCounter=smsCounter.getSentCounter();
                            }
                            if(sentCounter==chunkCounter){
                                theSmsModel.deleteSms(MessageID);
                                status="Failed";
                                Log.e(TAG,"SMS Status: "+status+" : RESULT_ERROR_NULL_PDU");
                                ConsoleHelper.broadcast(context,"SMS Status: "+status+" : RESULT_ERROR_NULL_PDU");
                            }
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            endProcess();
                            theSmsModel.counterIncrement("Sent",MessageID);
                            smsCounter=theSmsModel.getSmsByMessageId(MessageID);
                            if(smsCounter.getMessageId()!=0){
                                chunkCounter=smsCounter.getTotalChunk();
                                sentCounter=smsCounter.getSentCounter();
                            }
                            if(sentCounter==chunkCounter){
                                theSmsModel.deleteSms(MessageID);
                                status="Failed";
                                Log.e(TAG,"SMS Status: "+status+" : RESULT_ERROR_RADIO_OFF");
                                ConsoleHelper.broadcast(context,"SMS Status: "+status+" : RESULT_ERROR_RADIO_OFF");
                            }
                            break;
                        // Any other result code marks the message Sent at once; the counters stay
                        // 0, so the check below passes and Sent is broadcast without touching the
                        // record.
                        default: status="Sent";break;
                    }
                    // Reports only once all parts are counted and a status was chosen. Sent is
                    // only broadcast locally here; the server hears of that message from the
                    // delivery receiver.
                    if(sentCounter==chunkCounter && status!=null){
                        ConsoleHelper.broadcast(context,status);
                        // A failed send gets no delivery report, so the server hears of it here.
                        if("Failed".equals(status)){
                            sendDeliveryFeedback(context,MessageID,status);
                        }
                    }
                    else{
                        // Every part before the last also lands here, because status is still
                        // null, so this log fires once for each intermediate part.
                        Log.e(TAG,"Send & Chunk Counter mismatch in sendSMSBroadcast or status not found. Send Counter: "+sentCounter+" Chunk Counter: "+chunkCounter+" SMS Status: "+status);
                    }
                }
                else{
                    // An id that is not positive cannot be matched to a record, so the busy flag
                    // is cleared and the status goes straight to the server.
                    endProcess();
                    status="Invalid MessageID in sendSMSBroadcast. MessageID: "+MessageID;
                    Log.e(TAG,status);
                    ConsoleHelper.broadcast(context,status);
                    sendDeliveryFeedback(context,MessageID,status);
                }
            }
        };

        //---when the SMS has been delivered---
        String DeliveryText="SMS_DELIVERED" + MessageID;
        Intent DeliveryIntent=new Intent(DeliveryText);
        DeliveryIntent.putExtra("MessageID",MessageID);
        final PendingIntent PendingDeliveryIntent=PendingIntent.getBroadcast(context, 0, DeliveryIntent, 0);

        BroadcastReceiver deliverSMSBroadcast=new BroadcastReceiver() {
            public void onReceive(Context receiverContext, Intent intent)
            {
                // Unlike the sent receiver's check, negative ids pass here; only 0 counts as
                // invalid.
                int MessageID=intent.getIntExtra("MessageID", 0);
                int chunkCounter=0, sentCounter=0, deliveredCounter=0;
                String status=null;

                if(MessageID!=0){
                    // Each part's delivery report arrives separately, all with the same intent.
                    switch (getResultCode()){
                        case Activity.RESULT_OK:
                            theSmsModel.counterIncrement("Delivered",MessageID);
                            SmsHelper smsCounter=theSmsModel.getSmsByMessageId(MessageID);
                            if(smsCounter.getMessageId()!=0){
                                chunkCounter=smsCounter.getTotalChunk();
                                sentCounter=smsCounter.getSentCounter();
                                deliveredCounter=smsCounter.getDeliveredCounter();
                            }
                            Log.i(TAG,"deliveredCounter: "+deliveredCounter);
                            // Sent, delivered and total must all be equal. For 2 sent parts, the
                            // first report gives 2/1/2 and waits; the second gives 2/2/2, deletes
                            // the record and sets Delivered.
                            if(sentCounter==deliveredCounter && deliveredCounter==chunkCounter){
                                theSmsModel.deleteSms(MessageID);
                                status="Delivered";
                                Log.e(TAG,"SMS Status: "+status);
                            }
                            break;
                        case Activity.RESULT_CANCELED:
                            // A cancelled report clears the busy flag at once, before the
                            // remaining parts report.
                            endProcess();
                            theSmsModel.counterIncrement("Delivered",MessageID);
                            smsCounter=theSmsModel.getSmsByMessageId(MessageID);
                            if(smsCounter.getMessageId()!=0){
                                chunkCounter=smsCounter.getTotalChunk();
                                sentCounter=smsCounter.getSentCounter();
                                deliveredCounter=smsCounter.getDeliveredCounter();
                            }
                            if(sentCounter==deliveredCounter && deliveredCounter==chunkCounter){
                                theSmsModel.deleteSms(MessageID);
                                status="Failed";
                                Log.e(TAG,"SMS Status: "+status);
                                ConsoleHelper.broadcast(context,status);
                            }
                            break;
                        // Other codes mark the message Delivered; with the counters still at 0,
                        // the check below passes.
                        default:
                            status="Delivered";
                            break;
                    }
                    // Final outcome: clear the busy flag, broadcast and report to the server.
                    // Comparing only sent against total is enough, because status is non-null only
                    // when a case above found all three counters equal or the default case ran.
                    if(sentCounter==chunkCounter && status!=null){
                        endProcess();
                        ConsoleHelper.broadcast(context,status);
                        sendDeliveryFeedback(context,MessageID,status);
                    }
                    else{
                        // Every part before the last also lands here, because status is still
                        // null.
                        Log.e(TAG,"Send & Chunk Counter mismatch in deliverSMSBroadcast or status not found. Send Counter: "+sentCounter+" Chunk Counter: "+chunkCounter+" SMS Status: "+status);
                    }
                }
                else {
                    // An id of 0 cannot be matched to a record, so the busy flag is cleared and
                    // the status is reported directly.
                    endProcess();
                    status="Invalid MessageID in deliverSMSBroadcast. MessageID: "+MessageID;
                    Log.e(TAG,status);
                    ConsoleHelper.broadcast(context,status);
                    sendDeliveryFeedback(context,MessageID,status);
                }
            }
        };

        // Registration happens before the SIM check, so a send that exits early keeps these
        // receivers until the next sendSMS or onDestroy unregisters them through the static
        // fields.
        context.registerReceiver(sendSMSBroadcast,new IntentFilter(SendingIntentText));
        context.registerReceiver(deliverSMSBroadcast,new IntentFilter(DeliveryText));
        smsReceiverContext=context;
        sendSMSReceiver=sendSMSBroadcast;
        deliverSMSReceiver=deliverSMSBroadcast;

        // Stays null when permission is denied or no active SIM matches, which the null check
        // below reports as Invalid SIM.
        SmsManager smsManager=null;

        if (thePermission.checkPermission(context)) {

            // "99" selects the default SIM
            if(!simID.equals("99")){

                // simID is parsed as an int and matched against the active subscription ids; a SIM
                // that is not currently active yields no manager.
                SubscriptionManager localSubscriptionManager=SubscriptionManager.from(context);
                List<SubscriptionInfo> activeSubscriptionInfoList=localSubscriptionManager.getActiveSubscriptionInfoList();
                SubscriptionInfo simInfo;
                // The null check in the loop condition makes a null list behave like having no
                // active SIMs.
                for (int i=0;activeSubscriptionInfoList!=null && i<activeSubscriptionInfoList.size();i++){
                    simInfo=activeSubscriptionInfoList.get(i);
                    Integer subscriptionID=simInfo.getSubscriptionId();
                    if(subscriptionID.equals(Integer.parseInt(simID))){
                        smsManager=SmsManager.getSmsManagerForSubscriptionId(subscriptionID);
                        break;
                    }
                }
            }
            else{
                smsManager=SmsManager.getDefault();
            }
        }
        else {
            // Reports the denial, then falls through: smsManager is still null, so the check below
            // also reports Invalid SIM and returns.
            endProcess();
            String status="Permission denied!";
            Log.e(TAG,status);
            ConsoleHelper.broadcast(context,status);
            sendDeliveryFeedback(context,MessageID,status);
        }
        if(smsManager==null){
            endProcess();
            String status="Invalid SIM!";
            Log.e(TAG,status);
            ConsoleHelper.broadcast(context,status);
            sendDeliveryFeedback(context,MessageID,status);
            return;
        }

        // Under the SMS standard a single part holds up to 160 characters of the default GSM
        // alphabet, or 70 of Unicode (UCS-2) text; this flag picks which limit applies.
        isUnicode=Helper.isUnicode(MessageBody);
        if(!isUnicode){
            // Above 160 characters divideMessage splits the text; a 200-character GSM message, for
            // example, becomes 2 parts of at most 153 characters each.
            if(MessageBody.length()>160){
                ArrayList<String> MessageList=smsManager.divideMessage(MessageBody);
                ArrayList<PendingIntent> PendingSendIntentList=new ArrayList<PendingIntent>();
                ArrayList<PendingIntent> PendingDeliveryIntentList=new ArrayList<PendingIntent>();
                try{
                    int MessageParts=MessageList.size();
                    // Every part gets the same sent and delivered PendingIntent, so all callbacks
                    // reach the same pair of receivers, which tell the parts apart only by
                    // counting them.
                    for (int i=0;i<MessageParts;i++){
                        PendingSendIntentList.add(i,PendingSendIntent);
                        PendingDeliveryIntentList.add(i,PendingDeliveryIntent);
                    }
                    // The record with the part count is stored before sending, so the counters
                    // exist when the first callback reads them back.
                    theSmsModel.addSms(new SmsHelper(MessageID,ToMobileNo,MessageParts,0,0,0));
                    smsManager.sendMultipartTextMessage(ToMobileNo,null,MessageList,PendingSendIntentList,PendingDeliveryIntentList);
                    ConsoleHelper.broadcast(context,"A multipart SMS sent to "+ToMobileNo);
                }
                catch (Exception e) {
                    endProcess();
                    String status="SMS sending failed (lONG)"+e.getMessage();
                    Log.e(TAG,status);
                    Toast.makeText(context,status,Toast.LENGTH_SHORT).show();
                    ConsoleHelper.broadcast(context,status);
                    sendDeliveryFeedback(context,MessageID,status);
                }
            }
            else {
                try{
                    // A single part has a total of 1, so its first sent callback completes the
                    // count.
                    theSmsModel.addSms(new SmsHelper(MessageID,ToMobileNo,1,0,0,0));
                    smsManager.sendTextMessage(ToMobileNo,null,MessageBody,PendingSendIntent,PendingDeliveryIntent);
                    ConsoleHelper.broadcast(context,"A single SMS sent to "+ToMobileNo);
                }
                catch (Exception e) {
                    endProcess();
                    String status="SMS sending failed (Short)"+e.getMessage();
                    Log.e(TAG,status);
                    Toast.makeText(context,status,Toast.LENGTH_SHORT).show();
                    ConsoleHelper.broadcast(context,status);
                    sendDeliveryFeedback(context,MessageID,status);
                }
            }
        }
        else {
            String UniCodeSMS=null;
            try {
                // Round-trips the text through UTF-16 bytes; every Java platform must support
                // UTF-16, so the catch below is not expected to run.
                byte chars[]=MessageBody.getBytes("UTF-16");
                UniCodeSMS=new String(chars,"UTF-16");
            }
            catch (UnsupportedEncodingException e){
                endProcess();
                String status="SMS sending failed. Unicode Error"+e.getMessage();
                Log.e(TAG,status);
                Toast.makeText(context,status,Toast.LENGTH_LONG).show();
                ConsoleHelper.broadcast(context,status);
                sendDeliveryFeedback(context,MessageID,status);
            }
            // Above 70 characters the text is split, taking the parts from the original
            // MessageBody rather than the round-tripped string.
            if(UniCodeSMS.length()>70){
                ArrayList<String> MessageList=smsManager.divideMessage(MessageBody);
                ArrayList<PendingIntent> PendingSendIntentList=new ArrayList<PendingIntent>();
                ArrayList<PendingIntent> PendingDeliveryIntentList=new ArrayList<PendingIntent>();
                try{
                    int MessageParts=MessageList.size();
                    for (int i=0;i<MessageParts;i++){
                        PendingSendIntentList.add(i,PendingSendIntent);
                        PendingDeliveryIntentList.add(i,PendingDeliveryIntent);
                    }
                    theSmsModel.addSms(new SmsHelper(MessageID,ToMobileNo,MessageParts,0,0,0));
                    smsManager.sendMultipartTextMessage(ToMobileNo,null,MessageList,PendingSendIntentList,PendingDeliveryIntentList);
                    ConsoleHelper.broadcast(context,"A multipart unicode SMS sent to "+ToMobileNo);
                }
                catch (Exception e) {
                    endProcess();
                    String status="SMS sending failed (UTF8-Long)"+e.getMessage();
                    Log.e(TAG,status);
                    Toast.makeText(context,status, Toast.LENGTH_SHORT).show();
                    ConsoleHelper.broadcast(context,status);
                    sendDeliveryFeedback(context,MessageID,status);
                }
            }
            else {
                // The single Unicode part is sent from the round-tripped string, with a part count
                // of 1.
                try{
                    theSmsModel.addSms(new SmsHelper(MessageID,ToMobileNo,1,0,0,0));
                    smsManager.sendTextMessage(ToMobileNo,null,UniCodeSMS,PendingSendIntent,PendingDeliveryIntent);
                    ConsoleHelper.broadcast(context,"A single unicode SMS sent to "+ToMobileNo);
                }
                catch (Exception e) {
                    endProcess();
                    String status="SMS sending failed (UTF8-Short)"+e.getMessage();
                    Log.e(TAG,status);
                    Toast.makeText(context,status, Toast.LENGTH_SHORT).show();
                    ConsoleHelper.broadcast(context,status);
                    sendDeliveryFeedback(context,MessageID,status);
            }
            }
        }
    }


    /**
     * Reports one message's final status to the server as message_id plus status. It is used for
     * every terminal outcome, including local errors whose status is free text; DeviceApi makes
     * the request, and its callback only logs success.
     */
    public static void sendDeliveryFeedback(Context context, Integer MessageID, String status){
        Log.e(TAG,status);
        try {
            JSONObject request=new JSONObject();
            request.put("message_id",MessageID);
            request.put("status",status);
            DeviceApi.sendDeliveryFeedback(context, request, new Runnable() {
                @Override
                public void run() {
                    Log.e("ALL_SMS_GATEWAY_SUCCESS", "Delivery Feedback Sent!");
                }
            });
        }
        catch (JSONException error) {
            // Only a failure to build the JSON is handled here; it is logged and broadcast, and no
            // request is sent.
            Log.e(TAG,error.getMessage()+" SMS Status: "+status);
            ConsoleHelper.broadcast(context,"Delivery status: "+status+", Error while sending delivery status "+error.getMessage());
        }
    }
}
