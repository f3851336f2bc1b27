// Stand-in for the publisher SDK's callbacks.
package com.tanwan.mobile.haiwai;

import com.tanwan.mobile.net.status.TwUserInfo;

public class TwCallBack {

    public interface TwCallBackListener {
        void onInitResult();

        void onLoginResult(TwUserInfo twUserInfo);

        void onLogoutResult();

        void onAccountUpgrade(TwUserInfo twUserInfo);

        void onSwitchAccount();

        void onPayResult(int payState);
    }
}
