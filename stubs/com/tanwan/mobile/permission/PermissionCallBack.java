// Stand-in for the publisher SDK's permission callback.
package com.tanwan.mobile.permission;

public class PermissionCallBack {

    public interface PermissionCallBackListener {
        void onPCBResult(boolean isAuth);
    }
}
