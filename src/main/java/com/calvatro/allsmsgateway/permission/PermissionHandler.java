/*
 * Checks and requests one fixed set of ten Android permissions covering network, phone state, SMS,
 * contacts, vibration, calls and camera. checkPermission reports true only when every one of them
 * is granted to the given context. requestPermission starts the system request for the same set
 * from an activity. The two lists name the same permissions in the same order and must stay in
 * step, or a full grant from the request would still fail the check.
 */
package com.calvatro.allsmsgateway.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionHandler
{
    /**
     * This code travels with the request; the activity's onRequestPermissionsResult receives it
     * back and can use it to match the answer to this request.
     */
    public static final int RequestPermissionCode  = 1 ;

    public boolean checkPermission(Context context)
    {
        // Each result is PERMISSION_GRANTED or PERMISSION_DENIED, and all ten are fetched before
        // the combined test.
        int NetworkStatePermissionResult = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_NETWORK_STATE);
        int InternetPermissionResult = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.INTERNET);
        int PhoneStatePermissionResult = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE);
        int SendSmsPermissionResult = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.SEND_SMS);
        int ReceiveSmsPermissionResult = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.RECEIVE_SMS);
        int ReadSmsPermissionResult = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_SMS);
        int ReadContactsPermissionResult = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS);
        int VibratePermissionResult = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.VIBRATE);
        int CallPhonePermissionResult = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.CALL_PHONE);
        int CameraPermissionResult = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA);

        // One denied permission makes the whole result false; no partial answer is reported.
        return NetworkStatePermissionResult == PackageManager.PERMISSION_GRANTED &&
                InternetPermissionResult == PackageManager.PERMISSION_GRANTED &&
                PhoneStatePermissionResult == PackageManager.PERMISSION_GRANTED &&
                SendSmsPermissionResult == PackageManager.PERMISSION_GRANTED &&
                ReceiveSmsPermissionResult == PackageManager.PERMISSION_GRANTED &&
                ReadSmsPermissionResult == PackageManager.PERMISSION_GRANTED &&
                ReadContactsPermissionResult == PackageManager.PERMISSION_GRANTED &&
                VibratePermissionResult == PackageManager.PERMISSION_GRANTED &&
                CallPhonePermissionResult == PackageManager.PERMISSION_GRANTED &&
                CameraPermissionResult == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(Activity activity)
    {
        // Returns before the user answers. The outcome arrives later in the activity's
        // onRequestPermissionsResult, tagged with RequestPermissionCode.
        ActivityCompat.requestPermissions(activity, new String[]
                {
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_SMS,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.VIBRATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.CAMERA
                }, RequestPermissionCode);
    }
}
