/*
 * Builds the game screen as stacked layers: an empty frame for the game's root layout at the
 * bottom, a splash image over it, a centred progress bar, and a login button along the bottom
 * edge. The show and hide methods only toggle visibility, and the login button starts sign-in
 * through TwPlatform.twLogin with the activity.
 */
package com.zenviria.adnx;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tanwan.mobile.TwPlatform;

//游戏界面：游戏区域，上面是闪屏、加载中和登录按钮。
public class GameView extends FrameLayout {
	private final FrameLayout gameFrameLayout;
	private final ImageView splash;
	private final ProgressBar loading;
	private final Button loginButton;

	public GameView(Context context, final Activity activity) {
		super(context);
		gameFrameLayout = new FrameLayout(context);
		// FrameLayout draws later children on top, so this add order keeps splash, loading and
		// button above the game.
		addView(gameFrameLayout);

		splash = new ImageView(context);
		splash.setImageResource(R.drawable.splash);
		splash.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(splash);

		loading = new ProgressBar(context);
		// Loading starts hidden; only showLoading brings it back.
		loading.setVisibility(View.GONE);
		addView(loading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		//登录按钮，通过SDK登录。
		loginButton = new Button(context);
		loginButton.setText("登录");
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TwPlatform.getInstance().twLogin(activity);
			}
		});
		addView(loginButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
	}

	//游戏的根布局放在这里。
	public FrameLayout getGameFrameLayout() {
		return gameFrameLayout;
	}

	public void showSplash() {
		splash.setVisibility(View.VISIBLE);
	}

	public void hideSplash() {
		splash.setVisibility(View.GONE);
	}

	public void showLoading() {
		loading.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		loading.setVisibility(View.GONE);
	}

	/**
	 * There is no matching show method; the button stays gone for this view's lifetime.
	 */
	public void hideButton() {
		loginButton.setVisibility(View.GONE);
	}
}
