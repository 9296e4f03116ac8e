/*
 * Builds a one-shot permission check: permission() stores the names, callback() attaches the
 * listener, and request() resolves the names against the app's manifest and its current grants.
 * expand turns each group name into the declared permissions that belong to it, trying
 * platformGroup first and the package manager's permission info second, while plain names pass
 * through as given. request stops at the first permission not granted and calls one of the two
 * callback methods, or neither when no callback was set.
 */
package com.soltavex.support.ble.utils.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.core.content.ContextCompat;

import com.soltavex.support.ble.BleModuleHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks runtime permissions for the library. Names may be single permissions or permission
 * groups; a group stands for the permissions the app declares in it. The library has no
 * Activity of its own, so it cannot ask the user: request() reports granted only when every
 * permission is already held.
 */
public final class PermissionUtils {

    /**
     * Expanded anew on every request() call, so grants are read fresh each time.
     */
    private final String[] permissions;
    /**
     * Null until callback() is called; request() still runs its checks but reports nothing while
     * it stays null.
     */
    private SimpleCallback callback;

    private PermissionUtils(String... permissions) {
        this.permissions = permissions;
    }

    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    public PermissionUtils callback(SimpleCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        Context context = BleModuleHelper.INSTANCE.getApp();
        // Starts true, so names that expand to nothing pass:
        // permission("android.permission-group.CAMERA") with no camera permission in the manifest
        // reports granted.
        boolean granted = true;
        for (String permission : expand(context, permissions)) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (callback == null) {
            return;
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    private static List<String> expand(Context context, String[] names) {
        List<String> requested = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        // Stays empty if the package lookup fails or the manifest requests nothing, and then every
        // group name expands to nothing.
        String[] declared = new String[0];
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                declared = info.requestedPermissions;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        for (String name : names) {
            // Anything without the group prefix is checked as named, whether or not the manifest
            // declares it; repeated names only repeat a check.
            if (!name.startsWith("android.permission-group.")) {
                requested.add(name);
                continue;
            }
            for (String permission : declared) {
                // The fixed table is tried first; a match adds the permission and skips the
                // package-manager lookup for it.
                if (name.equals(platformGroup(permission))) {
                    requested.add(permission);
                    continue;
                }
                try {
                    // Otherwise the group the system records for the permission decides;
                    // permissions the package manager doesn't know are skipped.
                    PermissionInfo info = pm.getPermissionInfo(permission, 0);
                    if (name.equals(info.group)) {
                        requested.add(permission);
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        return requested;
    }

    /**
     * Returns null for permissions not listed; name.equals(null) is false, so those fall through
     * to the package-manager lookup.
     */
    private static String platformGroup(String permission) {
        switch (permission) {
            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
                return "android.permission-group.LOCATION";
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
            case "android.permission.ACCESS_MEDIA_LOCATION":
                return "android.permission-group.STORAGE";
            case "android.permission.CAMERA":
                return "android.permission-group.CAMERA";
            case "android.permission.RECORD_AUDIO":
                return "android.permission-group.MICROPHONE";
            case "android.permission.READ_CONTACTS":
            case "android.permission.WRITE_CONTACTS":
            case "android.permission.GET_ACCOUNTS":
                return "android.permission-group.CONTACTS";
            case "android.permission.READ_CALENDAR":
            case "android.permission.WRITE_CALENDAR":
                return "android.permission-group.CALENDAR";
            case "android.permission.READ_PHONE_STATE":
            case "android.permission.READ_PHONE_NUMBERS":
            case "android.permission.CALL_PHONE":
            case "android.permission.ANSWER_PHONE_CALLS":
            case "android.permission.ADD_VOICEMAIL":
            case "android.permission.USE_SIP":
            case "android.permission.PROCESS_OUTGOING_CALLS":
                return "android.permission-group.PHONE";
            case "android.permission.READ_CALL_LOG":
            case "android.permission.WRITE_CALL_LOG":
                return "android.permission-group.CALL_LOG";
            case "android.permission.BODY_SENSORS":
                return "android.permission-group.SENSORS";
            case "android.permission.SEND_SMS":
            case "android.permission.RECEIVE_SMS":
            case "android.permission.READ_SMS":
            case "android.permission.RECEIVE_WAP_PUSH":
            case "android.permission.RECEIVE_MMS":
                return "android.permission-group.SMS";
            case "android.permission.ACTIVITY_RECOGNITION":
                return "android.permission-group.ACTIVITY_RECOGNITION";
            case "android.permission.BLUETOOTH_SCAN":
            case "android.permission.BLUETOOTH_CONNECT":
            case "android.permission.BLUETOOTH_ADVERTISE":
            case "android.permission.NEARBY_WIFI_DEVICES":
            case "android.permission.UWB_RANGING":
                return "android.permission-group.NEARBY_DEVICES";
            default:
                return null;
        }
    }

    /**
     * Hears the outcome of request() synchronously, on the thread that called it.
     */
    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }
}
