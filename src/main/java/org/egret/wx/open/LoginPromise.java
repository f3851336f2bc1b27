/*
 * A login call: parse ignores the arguments, the factory's handler gets the promise, and success
 * resolves the call with the login info string unchanged.
 */
package org.egret.wx.open;

import org.egret.wx.Promise;
import org.egret.wx.PromiseBase;
import org.json.JSONObject;

/**
 * 登录，内置 API
 */
public class LoginPromise extends PromiseBase {

    public static class Factory extends PromiseFactory {

        public Factory(Handler<LoginPromise> handler) {
            super(handler);
        }

        @Override
        protected Promise create(JSONObject jsonObject) {
            return new LoginPromise(handler);
        }
    }

    /**
     * Private, so promises come only from Factory, which passes its handler on.
     */
    private LoginPromise(Handler handler) {
        super(handler);
    }

    @Override
    protected void parse(JSONObject jsonObject) {
    }

    /**
     * 登录成功
     *
     * @param loginInfo 登录数据（JSON）
     */
    public void success(String loginInfo) {
        resolve(loginInfo);
    }
}
