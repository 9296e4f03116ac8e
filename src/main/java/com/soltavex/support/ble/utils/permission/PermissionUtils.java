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

    private final String[] permissions;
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
        String[] declared = new String[0];
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                declared = info.requestedPermissions;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        for (String name : names) {
            if (!name.startsWith("android.permission-group.")) {
                requested.add(name);
                continue;
            }
            for (String permission : declared) {
                try {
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

    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }
}
