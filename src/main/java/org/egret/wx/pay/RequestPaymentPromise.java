/*
 * A payment call: parse keeps the whole argument object as the request, which getRequest returns
 * to the handler, and success resolves with null.
 */
package org.egret.wx.pay;

import org.egret.wx.Promise;
import org.egret.wx.PromiseBase;
import org.json.JSONObject;

/**
 * 支付，内置 API
 */
public class RequestPaymentPromise extends PromiseBase {

    public static class Factory extends PromiseFactory {

        public Factory(Handler<RequestPaymentPromise> handler) {
            super(handler);
        }

        @Override
        protected Promise create(JSONObject jsonObject) {
            return new RequestPaymentPromise(handler);
        }
    }

    /**
     * 游戏的支付请求
     */
    private JSONObject request;

    private RequestPaymentPromise(Handler handler) {
        super(handler);
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        request = jsonObject;
    }

    public JSONObject getRequest() {
        return request;
    }

    /**
     * 支付流程结束
     */
    public void success() {
        // resolve passes null through String.valueOf, so the engine receives the text "null".
        resolve(null);
    }
}
