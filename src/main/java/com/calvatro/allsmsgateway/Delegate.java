/*
 * Holds package-wide static references to the device helper, home activity, helper and permission
 * handler, shared without passing instances between classes.
 */
package com.calvatro.allsmsgateway;

import com.calvatro.allsmsgateway.helper.DeviceHelper;
import com.calvatro.allsmsgateway.helper.Helper;
import com.calvatro.allsmsgateway.permission.PermissionHandler;

public class Delegate {

    static DeviceHelper theDevice;
    static MainActivity theHomeActivity;
    static Helper theHelper;
    static PermissionHandler thePermission;

}
