/*
 * Builds the console screen. It shows the stored credentials, subscribes the device to its FCM
 * topic, and offers an on/off switch that starts and stops the notify service through
 * MainActivity. Three broadcast receivers registered on the activity link it to the rest of the
 * app: "ConsoleData" appends lines to the console, "NotifyData" starts or stops the service, and
 * "UssdData" passes dial requests to Ussd.dial. The switch state is saved as "On" or "Off" in a
 * separate "allsmsSession" preferences file and restored when the view is next created.
 */
package com.calvatro.allsmsgateway.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calvatro.allsmsgateway.MainActivity;
import com.calvatro.allsmsgateway.R;
import com.calvatro.allsmsgateway.helper.DeviceHelper;
import com.calvatro.allsmsgateway.helper.Helper;
import com.calvatro.allsmsgateway.helper.ServiceHelper;
import com.calvatro.allsmsgateway.helper.User;
import com.calvatro.allsmsgateway.helper.Ussd;
import com.calvatro.allsmsgateway.service.SmsService;
import com.calvatro.allsmsgateway.session.Session;

public class HomeFragment extends Fragment {
    TextView consoleView;
    TextView switchStatus;
    public Helper theHelper = new Helper();
    private Switch sw;
    /**
     * This flag is true only while setChecked calls sw.setChecked with runListener false, so the
     * listener ignores changes made by code.
     */
    private boolean mIgnoreCheckedChange = false;
    private SharedPreferences sessionPreferences;
    private SharedPreferences.Editor sessionEditor;
    private BroadcastReceiver consoleBroadcast, notifyBroadcast, ussdBroadcast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.console, container, false);

        Session session = new Session(getContext());

        consoleView = root.findViewById(R.id.consoleView);
        // Makes the TextView scrollable by itself, which the scrollBy call in addTextToConsoleView
        // relies on.
        consoleView.setMovementMethod(new ScrollingMovementMethod());

        if(session.isLoggedIn()) {
            User user = session.getUserDetails();
            String signature = user.getSignature();
            String secretHash = user.getSecretHash();
            String hash = user.getHash();
            // The credentials are passed through Helper.strLimit before display.
            addTextToConsoleView("SIG: " + Helper.strLimit(signature));
            addTextToConsoleView("S#: " + Helper.strLimit(secretHash));
            addTextToConsoleView("#: " + Helper.strLimit(hash));

            // The topic name joins the stored hash and the device id with an underscore. Pushes
            // sent to this topic reach FirebaseService.onMessageReceived.
            String route = hash + "_" + DeviceHelper.getDeviceId(getContext());
            FirebaseMessaging.getInstance().subscribeToTopic(route);
        }

        addTextToConsoleView("Ready to start.");

        // Shown when ServiceHelper reports that SmsService is already running, such as after the
        // view has been recreated.
        if (ServiceHelper.isMyServiceRunning(getActivity(), SmsService.class)) {
            addTextToConsoleView("Started. \n> Listening...");
        }

        consoleBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String ConsoleData = intent.getStringExtra("ConsoleData");
                if(ConsoleData != null){
                    addTextToConsoleView(ConsoleData);
                }

                Log.i("ALL_SMS_GATEWAY_CONSOLE", "ConsoleData: " + ConsoleData);
            }
        };
        // RECEIVER_NOT_EXPORTED stops other apps from delivering to this receiver. It is
        // registered on the activity rather than the fragment, which is why onDestroyView
        // unregisters it.
        ContextCompat.registerReceiver(getActivity(), consoleBroadcast, new IntentFilter("ConsoleData"), ContextCompat.RECEIVER_NOT_EXPORTED);

        notifyBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String NotifyData = intent.getStringExtra("NotifyData");
                if (NotifyData != null) {
                    // "Stop" is sent by FirebaseService on DISCONNECT and stops without updating
                    // the online status. "StopThenUpdateOnlineStatus" passes true instead.
                    if (NotifyData.equals("Stop")) {
                        stopNotifyService(false);
                    }
                    if (NotifyData.equals("StopThenUpdateOnlineStatus")) {
                        stopNotifyService(true);
                    }
                    if (NotifyData.equals("Start")) {
                        startNotifyService();
                    }
                }
                Log.i("ALL_SMS_GATEWAY_NOTIFY", "NotifyData: " + NotifyData);
            }
        };
        ContextCompat.registerReceiver(getActivity(), notifyBroadcast, new IntentFilter("NotifyData"), ContextCompat.RECEIVER_NOT_EXPORTED);

        ussdBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String UssdAction = intent.getStringExtra("UssdAction");
                String Sim = null;
                String Code = null;
                String UssdId = null;
                // Only the "Dial" action is acted on; any other action is just logged. Missing
                // extras are passed on to Ussd.dial as null.
                if(UssdAction != null){
                    if(UssdAction.equals("Dial")) {
                        Sim = intent.getStringExtra("Sim");
                        Code = intent.getStringExtra("Code");
                        UssdId = intent.getStringExtra("UssdId");
                        Log.i("ALL_SMS_GATEWAY_USSD", "Sim: " + Sim + " Code: " + Code + " UssdId: " + UssdId);
                        Ussd.dial(getContext(), Sim, Code, UssdId);
                    }
                }

                Log.i("ALL_SMS_GATEWAY_USSD", "UssdAction: " + UssdAction);
            }
        };
        ContextCompat.registerReceiver(getActivity(), ussdBroadcast, new IntentFilter("UssdData"), ContextCompat.RECEIVER_NOT_EXPORTED);

        TextView deviceName = root.findViewById(R.id.device_name);
        deviceName.setText(DeviceHelper.getModel());
        TextView deviceStatus = root.findViewById(R.id.device_status);
        deviceStatus.setText("Connected");

        switchStatus = root.findViewById(R.id.switch_status);

        sw = root.findViewById(R.id.on_off_switch);
        sessionPreferences = getContext().getSharedPreferences("allsmsSession", Context.MODE_PRIVATE);
        sessionEditor = sessionPreferences.edit();
        // A saved state containing "On" turns the switch on and starts the service again. The
        // listener is not attached yet, so this restore cannot trigger it.
        if (sessionPreferences.getString("SwitchState", "Off").contains("On")) {
            setChecked(true, false, "On");
            startNotifyService();
        }

        if(null != sw) {
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mIgnoreCheckedChange) {
                        return;
                    }
                    if (isChecked) {
                        // When the user switches on, the switch is flipped back off and "Off" is
                        // saved, without re-entering this listener. It only turns on when
                        // MainActivity runs the Runnable given in startNotifyService. Switching
                        // off stops the service and asks for the online status to be updated.
                        setChecked(false, false, "Off");
                        startNotifyService();
                    } else {
                        stopNotifyService(true);
                    }
                }
            });
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receivers registered with this view go with it.
        getActivity().unregisterReceiver(consoleBroadcast);
        getActivity().unregisterReceiver(notifyBroadcast);
        getActivity().unregisterReceiver(ussdBroadcast);
    }

    public void stopNotifyService(boolean updateOnlineStatus) {
        setChecked(false, false, "Off");
        sessionEditor.putString("SwitchState", "Off");
        sessionEditor.commit();
        switchStatus.setText("Ready to Start.");
        // updateOnlineStatus is passed straight through to MainActivity. The toast appears
        // whatever that call does.
        MainActivity.stopNotifyService(this.getContext(), updateOnlineStatus);
        Toast.makeText(this.getContext(), getString(R.string.app_name) + " is stopped", Toast.LENGTH_SHORT).show();
    }

    public void startNotifyService() {
        MainActivity.startNotifyService(this.getContext(), new Runnable() {
            @Override
            public void run() {
                // This callback is the only path by which a user's switch-on ends with the switch
                // on and "On" saved.
                setChecked(true, false, "On");
                Log.e("ALL_SMS_GATEWAY_SUCCESS", "Notify Service Started");
                Toast.makeText(getContext(), getString(R.string.app_name) + " is running", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setChecked(boolean isChecked, boolean runListener, String stateOfSwitch) {
        // sw.setChecked calls the listener synchronously when the state changes, so the flag must
        // be set before that call and cleared after it. Without it, setChecked(false, false,
        // "Off") inside the listener would fire onCheckedChanged(false) and call
        // stopNotifyService(true).
        mIgnoreCheckedChange = !runListener;
        sw.setChecked(isChecked);
        sessionEditor.putString("SwitchState", stateOfSwitch);
        sessionEditor.commit();
        // The status text follows stateOfSwitch, not isChecked: "On" shows "Running...", and any
        // other value shows "Ready to Start.".
        if (stateOfSwitch.equals("On")) {
            switchStatus.setText("Running...");
        } else {
            switchStatus.setText("Ready to Start.");
        }
        mIgnoreCheckedChange = false;
    }

    public void addTextToConsoleView(String text) {
        if (consoleView != null) {
            consoleView.append("> " + text + "\n");
            final Layout layout = consoleView.getLayout();
            // The layout is null before the view's first layout pass; the text is still appended,
            // but no scrolling happens.
            if (layout != null) {
                // scrollDelta is how far the last line's bottom lies below the visible area. For
                // example, a bottom of 900, scrollY 200 and height 600 give 100, so the view
                // scrolls down 100 px to bring the new line into view. Zero or a negative value
                // means it is already visible.
                int scrollDelta = layout.getLineBottom(consoleView.getLineCount() - 1)
                    - consoleView.getScrollY() - consoleView.getHeight();

                if (scrollDelta > 0) {
                    consoleView.scrollBy(0, scrollDelta);
                }
            }
        }
    }
}
