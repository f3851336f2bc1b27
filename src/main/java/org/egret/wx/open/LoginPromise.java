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
        @SuppressWarnings("unchecked")
        protected Promise create(JSONObject jsonObject) {
            return new LoginPromise(handler);
        }
    }

    private final Handler<LoginPromise> handler;

    private LoginPromise(Handler<LoginPromise> handler) {
        this.handler = handler;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
    }

    @Override
    protected void dispatch() {
        handler.onPromise(this);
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
