// Stand-in for the publisher SDK's signed-in account.
package com.tanwan.mobile.net.status;

public class TwUserInfo {

    private final String uid;
    private final String userName;
    private final String token;
    private final String whiteListFlag;

    public TwUserInfo(String uid, String userName, String token, String whiteListFlag) {
        this.uid = uid;
        this.userName = userName;
        this.token = token;
        this.whiteListFlag = whiteListFlag;
    }

    public String getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }

    public String getWhiteListFlag() {
        return whiteListFlag;
    }
}
