// Stand-in for the publisher's sign-in and payment SDK: no account service or store is reached.
package com.tanwan.mobile;

import android.app.Activity;
import android.content.Intent;

import com.tanwan.mobile.haiwai.TwCallBack;
import com.tanwan.mobile.net.status.TwUserInfo;

import org.json.JSONObject;

public class TwPlatform {

    private static final TwPlatform instance = new TwPlatform();

    public boolean isAPPinit = false;

    /**
     * The game's listener, kept so that a test can play the SDK's own screens
     * (switch account, logout, account upgrade).
     */
    public TwCallBack.TwCallBackListener listener;

    /**
     * What a payment answers: unpaid (-62) unless a test's own call sets another state.
     */
    private int payState = -62;

    public static TwPlatform getInstance() {
        return instance;
    }

    public void twInitFacebook(Activity activity) {
    }

    public void twSetScreenOrientation(int orientation) {
    }

    public void twInitSDK(Activity activity, TwCallBack.TwCallBackListener listener) {
        this.listener = listener;
        isAPPinit = true;
        listener.onInitResult();
    }

    /**
     * Signs in a local guest account.
     */
    public void twLogin(Activity activity) {
        String uid = "guest" + (System.currentTimeMillis() % 100000);
        listener.onLoginResult(new TwUserInfo(uid, uid, Integer.toHexString(uid.hashCode()), "0"));
    }

    public void twPay(Activity activity, JSONObject payRequest) {
        listener.onPayResult(payState);
    }

    public void setPayState(int payState) {
        this.payState = payState;
    }

    public void twOnResume(Activity activity) {
    }

    public void twOnPause(Activity activity) {
    }

    public void twOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void twOnDestroy() {
    }
}
