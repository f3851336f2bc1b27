package org.egret.wx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义的承诺类基类
 */
public abstract class CustomPromise extends PromiseBase {

    /**
     * Passes null to the base factory; create ignores the JSON and defers to createPromise.
     */
    public static abstract class Factory extends PromiseBase.PromiseFactory {

        public Factory() {
            super(null);
        }

        @Override
        protected Promise create(JSONObject jsonObject) {
            return this.createPromise();
        }

        /**
         * 创建承诺对象，子类必须实现
         *
         * @return 承诺对象
         */
        protected abstract CustomPromise createPromise();
    }

    /**
     * 解析参数，交由 doParse 处理
     *
     * @param jsonObject JSON 对象
     * @throws JSONException JSON 异常
     */
    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {
        doParse(jsonObject);
    }

    /**
     * 派发，交由 doDispatch 处理
     */
    @Override
    protected void dispatch() {
        doDispatch();
    }

    /**
     * 解析参数，子类可以关心参数
     *
     * @param jsonObject JSON 对象
     * @throws JSONException JSON 异常
     */
    protected void doParse(JSONObject jsonObject) throws JSONException {

    }

    /**
     * 派发结果，子类必须实现
     */
    protected abstract void doDispatch();

    /**
     * 成功
     *
     * @param val 成功的结果
     */
    public void success(JSONObject val) {
        // Results go through the base resolve and reject, so subclasses report via success and
        // fail.
        resolve(val);
    }

    /**
     * 失败
     *
     * @param err 错误信息
     */
    public void fail(JSONObject err) {
        reject(err);
    }

}
