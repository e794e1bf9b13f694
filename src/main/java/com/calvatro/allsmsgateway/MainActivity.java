/*
 * Runs the app's main screen. onCreate sets up bottom navigation, loads the session and asks for
 * permissions; when every permission is granted, onRequestPermissionsResult calls initialize,
 * otherwise a toast points the user to system settings. The static startNotifyService and
 * stopNotifyService methods switch the SMS foreground service on and off. They send an online or
 * offline status through DeviceApi.updateOnlineStatus and broadcast a "ConsoleData" text for
 * display. The app-bar menu offers logout, which stops the service and reports offline first, and
 * help. Connectivity is checked on every resume and pause.
 */
package com.calvatro.allsmsgateway;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calvatro.allsmsgateway.api.DeviceApi;
import com.calvatro.allsmsgateway.helper.DeviceHelper;
import com.calvatro.allsmsgateway.helper.Helper;
import com.calvatro.allsmsgateway.helper.NetworkUtil;
import com.calvatro.allsmsgateway.helper.ServiceHelper;
import com.calvatro.allsmsgateway.helper.User;
import com.calvatro.allsmsgateway.permission.PermissionHandler;
import com.calvatro.allsmsgateway.service.SmsService;
import com.calvatro.allsmsgateway.session.Session;
import com.calvatro.allsmsgateway.ui.home.HomeFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private Session session;
    private User user;
    private SharedPreferences preferences;
    /**
     * Only requestPermission is called on it here; the result comes back later to
     * onRequestPermissionsResult, which matches it by PermissionHandler.RequestPermissionCode.
     */
    private PermissionHandler thePermissionHandler;
    private Helper theHelper;
    private DeviceHelper theDevice;
    // Kept here because preferences hold their listeners only weakly.
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;

    BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(selectedListener);
        // The listener is attached before the item is selected, so this call runs the listener and
        // commits the home fragment when the activity is created.
        bottomNavigationView.setSelectedItemId(R.id.home);

        // The application context is used so the session and preferences do not hold on to this
        // activity.
        session = new Session(getApplicationContext());
        user = session.getUserDetails();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        thePermissionHandler = new PermissionHandler();
        // This request does not block: the helpers below are created at once, and initialize runs
        // only after the user has answered.
        thePermissionHandler.requestPermission(this);
        theHelper = new Helper();
        theDevice = new DeviceHelper();
    }

    private BottomNavigationView.OnNavigationItemSelectedListener selectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        // The listener creates one fragment per activity instance, so each time home is picked the
        // container is replaced with that same fragment.
        HomeFragment homeFragment = new HomeFragment();

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the item as selected in the bar. Settings also returns true, so
            // that item shows as selected while SettingsActivity is open. Unknown IDs return false
            // and leave the selection as it was.
            switch (item.getItemId()) {
                case R.id.home:
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, homeFragment)
                            .commit();
                    return true;
                case R.id.settings:
                    Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(settingsIntent);
                    return true;
            }
            return false;
        }
    };

    /**
     * Runs only after all ten permissions are granted. The listener reacts to changes of the
     * "sms_receive" key and reads it with a default of false.
     */
    public void initialize() {
        sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("sms_receive".equals(key)) {
                    Boolean smsDeviceEnabled = preferences.getBoolean("sms_receive", false);
                }
            }
        };

        preferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    public static void startNotifyService(final Context context, final Runnable callback) {
        // Nothing happens if SmsService is already running, so repeated calls neither restart it
        // nor send another status.
        if (!ServiceHelper.isMyServiceRunning(context, SmsService.class)) {

                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("device_unique", DeviceHelper.getDeviceId(context));
                    // Status 1 reports the device as online; stopNotifyService sends 0.
                    jsonBody.put("status", 1);
                    DeviceApi.updateOnlineStatus(context, jsonBody, new Runnable() {
                        @Override
                        public void run() {
                            Log.e("ALL_SMS_GATEWAY_SUCCESS", "online");

                            Intent serviceIntent = new Intent(context, SmsService.class);
                            serviceIntent.putExtra("inputExtra", "Press stop button to stop the service");
                            // ContextCompat picks startForegroundService or startService depending
                            // on the API level.
                            ContextCompat.startForegroundService(context, serviceIntent);

                            String ConsoleData = "Started. \n" + "> Listening...";
                            // Receivers filter on the "ConsoleData" action and read the extra of
                            // the same name.
                            Intent intent = new Intent("ConsoleData");
                            intent.putExtra("ConsoleData", ConsoleData);
                            context.sendBroadcast(intent);
                            callback.run();
                        }
                    });
                } catch (JSONException e) {
                    Log.e("ALL_SMS_GATEWAY_ERROR","ONLINE PAGE: ERROR IN JSON REQUEST OBJECT " + e.getMessage());
                }
        }
    }

    /**
     * onlineRequest false stops the service locally without reporting offline; logout passes true.
     * If the service is not running, nothing is stopped and nothing is reported.
     */
    public static void stopNotifyService(final Context context, boolean onlineRequest) {
        if (ServiceHelper.isMyServiceRunning(context, SmsService.class)) {
            Intent serviceIntent = new Intent(context, SmsService.class);
            // The service is stopped and the broadcast is sent before the status request, so the
            // local stop never waits on the network.
            context.stopService(serviceIntent);

            String ConsoleData = "Stoped. \n" + "> Ready to re-start.";
            Intent intent = new Intent("ConsoleData");
            intent.putExtra("ConsoleData", ConsoleData);
            context.sendBroadcast(intent);

            if (onlineRequest) {

                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("device_unique", DeviceHelper.getDeviceId(context));
                    jsonBody.put("status", 0);
                    DeviceApi.updateOnlineStatus(context, jsonBody, new Runnable() {
                        @Override
                        public void run() {
                            Log.e("ALL_SMS_GATEWAY_SUCCESS", "offline");
                        }
                    });
                } catch (JSONException e) {
                    Log.e("ALL_SMS_GATEWAY_ERROR","OFFLINE PAGE: ERROR IN JSON REQUEST OBJECT " + e.getMessage());
                }

            }
        }
    }

    /**
     * Results are read by position, indices 0 to 9. That order must match the order of the
     * permission list in PermissionHandler.requestPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Make sure it's our original permission request
        if (requestCode == PermissionHandler.RequestPermissionCode && grantResults.length > 0) {
            boolean hasNetworkStatePermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            boolean hasInternetPermission = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
            boolean hasReadPhonePermission = (grantResults[2] == PackageManager.PERMISSION_GRANTED);
            boolean hasSendSmsPermission = (grantResults[3] == PackageManager.PERMISSION_GRANTED);
            boolean hasReceiveSmsPermission = (grantResults[4] == PackageManager.PERMISSION_GRANTED);
            boolean hasReadSmsPermission = (grantResults[5] == PackageManager.PERMISSION_GRANTED);
            boolean hasReadContactPermission = (grantResults[6] == PackageManager.PERMISSION_GRANTED);
            boolean hasVibrationPermission = (grantResults[7] == PackageManager.PERMISSION_GRANTED);
            boolean hasCallPermission = (grantResults[8] == PackageManager.PERMISSION_GRANTED);
            boolean hasCameraPermission = (grantResults[9] == PackageManager.PERMISSION_GRANTED);

            // A single denial, for example the camera at index 9, goes to the else branch, and
            // initialize is not called. The request is made again only on the next onCreate.
            if (
                    hasNetworkStatePermission &&
                    hasInternetPermission &&
                    hasReadPhonePermission &&
                    hasSendSmsPermission &&
                    hasReceiveSmsPermission &&
                    hasReadSmsPermission &&
                    hasReadContactPermission &&
                    hasVibrationPermission &&
                    hasCallPermission &&
                    hasCameraPermission
            ) {
                initialize();
            } else {
                Toast.makeText(getApplicationContext(), "Need permission: Go Settings > Apps > "+getString(R.string.app_name)+" > Permissions > Check for all Permissions", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_logout){
            Toast.makeText(getApplicationContext(), "Logging Out", Toast.LENGTH_LONG).show();
            // Offline is reported only if the service was running. The empty Runnable means
            // nothing more happens in this activity after logoutUser finishes.
            MainActivity.stopNotifyService(getApplicationContext(), true);
            new Session(getApplicationContext()).logoutUser(new Runnable() {
                @Override
                public void run() {
                }
            });
            return true;
        }

        if(id == R.id.action_help){
            Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
            startActivity(helpIntent);
            return true;
        }

        // Items that are not handled here go on to the default handling of the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.appbar_dropdown, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same check also runs in onPause, so connectivity is checked each time the activity
        // comes to the foreground or leaves it.
        NetworkUtil.checkConnection(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        NetworkUtil.checkConnection(getApplicationContext());
    }

}
