// Stand-in for the publisher SDK's permission request: asks Android's own permission dialog.
package com.tanwan.mobile.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionApply {

    private static final int REQUEST_CODE = 0x7457;
    private static final PermissionApply instance = new PermissionApply();

    private String[] permissions = new String[0];
    private PermissionCallBack.PermissionCallBackListener listener;

    public static PermissionApply getInstance() {
        return instance;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void initPermiss(Activity activity, PermissionCallBack.PermissionCallBackListener listener) {
        this.listener = listener;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, REQUEST_CODE);
                return;
            }
        }
        listener.onPCBResult(true);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        listener.onPCBResult(granted);
    }
}
