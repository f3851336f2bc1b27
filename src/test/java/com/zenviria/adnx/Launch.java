package com.zenviria.adnx;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: MainActivity as a phone starts it, in Robolectric. The device reports its GL ES
 * version, the user allows the permissions, the activity is created and resumed; then the
 * screen is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * glEsVersion uses the reqGlEsVersion form: 0x20000 passes the GL ES 2.0 check and 0x10000
     * fails it.
     */
    static MainActivity start(int glEsVersion) {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        // The activity's start reads this, so it must be set before the activity is built.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        // Granted ahead of time, so the activity's permission request comes back all granted.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // setup drives the activity through create, start and resume, the way a phone launch does.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launch() {
        MainActivity activity = start(0x20000);
        print(activity.findViewById(android.R.id.content), "");
    }

    /** Prints each view that is shown, with its text. */
    private static void print(View view, String indent) {
        // isShown is false when any ancestor is hidden, so hidden subtrees are skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Only TextView and its subclasses, such as Button, print their text.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
