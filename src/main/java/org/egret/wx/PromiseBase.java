/*
 * Adds handler-based dispatch to Promise: a factory registered under an API name creates each
 * promise, passing on its handler, and dispatch gives the promise to that handler.
 */
package org.egret.wx;

import org.json.JSONObject;

/**
 * 承诺类基类
 */
public abstract class PromiseBase extends Promise {

    /**
     * 内置承诺派发到的处理者
     */
    public interface Handler<T extends PromiseBase> {
        void onPromise(T promise);
    }

    /**
     * 按 API 名称注册的承诺工厂
     */
    public static abstract class PromiseFactory {

        protected final Handler handler;

        /**
         * @param handler 内置承诺派发到的处理者；自己派发的承诺为 null
         */
        public PromiseFactory(Handler handler) {
            this.handler = handler;
        }

        protected abstract Promise create(JSONObject jsonObject);
    }

    private Handler handler;

    protected PromiseBase() {
    }

    protected PromiseBase(Handler handler) {
        this.handler = handler;
    }

    /**
     * 内置承诺派发到它的处理者
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void dispatch() {
        // Handler is raw, so this call is unchecked and passes this as whatever type the handler
        // declares.
        handler.onPromise(this);
    }
}
