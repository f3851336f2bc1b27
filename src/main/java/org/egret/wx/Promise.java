package org.egret.wx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏脚本的一次 API 调用，结果按调用编号交回引擎
 */
public abstract class Promise {

    /**
     * 引擎给出的调用编号
     */
    int callId;

    /**
     * 解析参数
     *
     * @param jsonObject JSON 对象
     * @throws JSONException JSON 异常
     */
    protected abstract void parse(JSONObject jsonObject) throws JSONException;

    /**
     * 派发，在 UI 线程执行
     */
    protected abstract void dispatch();

    /**
     * String.valueOf turns null into the text "null", which is what the engine receives.
     */
    protected void resolve(Object val) {
        WXGame.nativeResolve(callId, String.valueOf(val));
    }

    /**
     * Converted the same way, so the error always travels as text.
     */
    protected void reject(Object err) {
        WXGame.nativeReject(callId, String.valueOf(err));
    }
}
