/*
 * Reads display facts: a whole-number scale from screen density, and IME visibility, for which the
 * context must be an Activity.
 */
package org.egret.runtime.component.device;

import android.app.Activity;
import android.content.Context;
import android.view.WindowInsets;

/**
 * 设备信息
 */
public class DeviceInfo {

    /**
     * 屏幕密度的整数倍数，至少为 1
     */
    public static int getDpiScale(Context context) {
        // Density 1.5 rounds to 2 and 0.75 to 1; max lifts a rounded 0 to 1.
        return Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    /**
     * 软键盘是否显示在该 Activity 的窗口上
     */
    public static boolean isKeyboardVisible(Context context) {
        WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.isVisible(WindowInsets.Type.ime());
    }
}
