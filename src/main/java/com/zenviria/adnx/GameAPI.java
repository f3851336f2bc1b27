/*
 * Connects the game script to the host app: onCreate registers login and requestPayment with
 * handlers that pass each promise to the listener, and payment also goes to TwPlatform.twPay. It
 * also registers three custom calls that each end in one listener method. setListener must come
 * before any call arrives, since every handler calls the listener without a check.
 */
package com.zenviria.adnx;

import android.app.Activity;

import com.tanwan.mobile.TwPlatform;

import org.egret.wx.CustomPromise;
import org.egret.wx.PromiseBase;
import org.egret.wx.WXGame;
import org.egret.wx.open.LoginPromise;
import org.egret.wx.pay.RequestPaymentPromise;
import org.json.JSONObject;

//游戏功能API：游戏脚本的登录、支付和自定义调用交给监听。
public class GameAPI {
	private final Activity activity;
	private GameAPIListener listener;

	public interface GameAPIListener {
		void onLoginStart(LoginPromise loginPromise);

		void payBegin(RequestPaymentPromise pay);

		void onLoginSuccess();

		void onLoginfail();

		void tofb();
	}

	public GameAPI(Activity activity) {
		this.activity = activity;
	}

	public void setListener(GameAPIListener listener) {
		this.listener = listener;
	}

	public void onCreate(WXGame game) {
		game.registerPromise("login", new LoginPromise.Factory(new PromiseBase.Handler<LoginPromise>() {
			@Override
			public void onPromise(LoginPromise promise) {
				listener.onLoginStart(promise);
			}
		}));
		//先交给监听保存，再由SDK支付，SDK的结果回调会用到它。
		game.registerPromise("requestPayment", new RequestPaymentPromise.Factory(new PromiseBase.Handler<RequestPaymentPromise>() {
			@Override
			public void onPromise(RequestPaymentPromise promise) {
				listener.payBegin(promise);
				TwPlatform.getInstance().twPay(activity, promise.getRequest());
			}
		}));
		// Each pass has its own final name, so each factory builds a GamePromise for the name it
		// was registered under.
		for (final String name : new String[] {"loginSuccess", "loginFail", "tofb"}) {
			game.registerPromise(name, new CustomPromise.Factory() {
				@Override
				protected CustomPromise createPromise() {
					return new GamePromise(name);
				}
			});
		}
	}

	//游戏自定义的调用：登录成功、登录失败、打开脸书主页。
	private class GamePromise extends CustomPromise {
		private final String name;

		GamePromise(String name) {
			this.name = name;
		}

		@Override
		protected void doDispatch() {
			if (name.equals("loginSuccess")) {
				listener.onLoginSuccess();
			} else if (name.equals("loginFail")) {
				listener.onLoginfail();
			} else {
				// Only the three names above are registered, so only "tofb" reaches this branch.
				listener.tofb();
			}
			// success gets an empty JSON object whichever branch ran.
			success(new JSONObject());
		}
	}
}
