/*
 * Hosts a WXGame mini-game inside an Android activity and drives its startup through a chain of
 * callbacks. Once permissions are granted, the platform SDK is initialised, and that builds the
 * game view. A platform login then packs the user into a JSON string and fetches launch settings
 * from the server. Stored game files are cleared when the server version has changed, then the
 * entry archive is downloaded and the game starts. State crosses threads through the globalData
 * singleton and the game, gameView, loginInfo and payPromise fields. Logout, account switch, a
 * failed download, game exit and a long pause each tear down and rebuild the game through
 * refreshGame.
 */
package com.zenviria.adnx;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.tanwan.mobile.TwPlatform;
import com.tanwan.mobile.haiwai.TwCallBack;
import com.tanwan.mobile.net.status.TwUserInfo;
import com.tanwan.mobile.permission.PermissionApply;
import com.tanwan.mobile.permission.PermissionCallBack;
import com.tanwan.mobile.utils.RechargeType;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.egret.wx.WXGame;
import org.egret.wx.WXLaunchOptions;
import org.egret.wx.lifeCycle.LifeCycleListener;
import org.egret.wx.open.LoginPromise;
import org.egret.wx.pay.RequestPaymentPromise;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private final String TAG = "MainActivity";
	private WXGame game = null;
	private GameView gameView;
	private final String[] permissions = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};
	private String downloadDestPath;
	/**
	 * Retry counter for requestServerData; it starts at 1 and runGame sets it back to 1 once the
	 * game has started.
	 */
	private int count = 1;
	/**
	 * Wall-clock time of the last onPause in milliseconds; 0 means the activity has not paused
	 * yet, so onResume skips the timeout check.
	 */
	private long pauseTime = 0;
	/**
	 * Set by refreshGame and cleared by initGame; both branches of initGame run the game the same
	 * way.
	 */
	private boolean isRefresh = false;
	private LoginPromise loginPromise = null;
	/**
	 * Payment promise handed over by the game in payBegin and resolved in payCallBack when the SDK
	 * reports a result.
	 */
	private RequestPaymentPromise payPromise = null;
	private String payUserId = "";
	/**
	 * JSON login payload built in loginSucces and given to the game when it asks for login in
	 * onLoginStart; it stays empty until a platform login has happened.
	 */
	private String loginInfo = "";
	private String dateUploa = "";
	/**
	 * Stores the cache-dir download path in globalData before anything reads it, because runGame
	 * builds the entry path from that value. It then configures the SDK and starts the permission
	 * request that leads to SDK init.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//游戏包只下载到应用私有目录，其他应用无法替换。
		downloadDestPath = getCacheDir().getPath() + "/egretGame/";
		globalData.getInstance().setDownloadDestPath(downloadDestPath);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TwPlatform.getInstance().twInitFacebook(this);
		TwPlatform.getInstance().twSetScreenOrientation(1);
		RechargeType.setType(RechargeType.ALL_TYPE);

		String[] mypermission = {"android.permission.READ_PHONE_STATE","android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE"};
		PermissionApply.getInstance().setPermissions(mypermission);

		requestPermissionsAndInitSDK();
	}


	/**
	 * Maps SDK pay states to toasts: -63 success, -62 failure, -61 cancel. Each of these three
	 * resolves the stored promise with success, and any other state does nothing. Expects payBegin
	 * to have stored payPromise first.
	 */
	private void payCallBack(int state) {
		if (state == -63) {
			payPromise.success();
			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
		}else if (state == -62) {
			payPromise.success();
			Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
		}else if (state == -61) {
			payPromise.success();
			Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * SDK init runs only when the permissions are granted and the SDK reports it is not yet
	 * initialised, so a second grant does not init it again.
	 */
	private void requestPermissionsAndInitSDK() {
		//调用权限申请类
		PermissionApply.getInstance().initPermiss(this, new PermissionCallBack.PermissionCallBackListener() {
			@Override
			public void onPCBResult(boolean isAuth) {
				//权限申请结果回调，auth:true, 已同意授权,false，拒绝权限
				//是否同意授权
				if (isAuth&&!TwPlatform.getInstance().isAPPinit) {
					//初始话游戏sdk
					TwPlatform.getInstance().twInitSDK(MainActivity.this, new TwCallBack.TwCallBackListener() {
						@Override
						public void onInitResult() {
							//初始化结果回调
							Log.i("初始化成功", "init success");
							// The game view and WXGame exist only after this runs, and every later
							// callback that touches gameView depends on that.
							createGame();
						}

						@Override
						public void onLoginResult(TwUserInfo twUserInfo) {
							//登陆回调
							loginSucces(twUserInfo);
							Log.i("MainActivity", "登陆成功监听: " +twUserInfo.getWhiteListFlag() +" uid="+
							twUserInfo.getUid());
						}

						@Override
						public void onLogoutResult() {
							// Teardown happens only while the shared logout flag is set; otherwise
							// the logout is just logged.
							if (globalData.getInstance().getLogout()){
							gameView.showSplash();
							globalData.getInstance().setUserSwitch(true);
								if (game != null) {
									game.exit();
								}
							refreshGame();
							}

							Log.i("MainActivity", "注销");
						}

						/**
						 * 账号升级回调
						 * @param twUserInfo 账户信息类
						 */
						@Override
						public void onAccountUpgrade(TwUserInfo twUserInfo){
							Log.i("aaaaa",twUserInfo.getWhiteListFlag() +" uid="+
									twUserInfo.getUid());
						}

						@Override
						public void onSwitchAccount() {
							// Shows the splash, marks a user switch and rebuilds the game, exiting
							// the old instance first when one exists.
							gameView.showSplash();
							globalData.getInstance().setUserSwitch(true);
							if (game != null) {
								game.exit();
							}
							refreshGame();
						}

						@Override
						public void onPayResult(int payState) {
							payCallBack(payState);
						}
					});

				}
			}
		});
	}
    /**
     * Builds the login payload from the platform user with code 0 and switch false, then shows
     * loading and starts the server request whose success chain ends in runGame. The payload is
     * read only later, when the game calls onLoginStart.
     */
    public void loginSucces( TwUserInfo twUserInfo){



		JSONObject webData = new JSONObject();
		try {
			webData.put("code", 0);
			webData.put("_userID", twUserInfo.getUid());
			webData.put("_userName", twUserInfo.getUserName());
			webData.put("_token", twUserInfo.getToken());
			webData.put("switch", false);
			webData.put("_channeId", "0");
			webData.put("_adid", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//传递数据。
		gameView.hideButton();
		gameView.showLoading();
		loginInfo = webData.toString();
		requestServerData();


	}
	//重构游戏
	private void refreshGame() {
		// Nulls game at once so lifecycle code that checks for null skips the old instance while
		// the rebuild waits on the UI thread.
		game = null;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isRefresh = true;
				createGame();
			}
		});
	}

	//创建游戏
	private void createGame() {
		// Replaces the content view and creates a fresh WXGame wired to GameAPI; the game does not
		// start here, runGame starts it after the download.
		gameView = new GameView(this, this);
		setContentView(gameView);
		game = new WXGame(this);
		//游戏生命周期。  不需要管。  [游戏退出监听。]
		game.registerLifeCycleListener(new LifeCycleListener() {
			// When the game exits on its own, it is rebuilt from scratch.
			@Override
			public void onExit() {
				refreshGame();
			}
		});
		//游戏功能API类开启
		GameAPI gameAPI = new GameAPI(this);
		gameAPI.onCreate(game);

		//get/set登陆数据
		gameAPI.setListener(new GameAPI.GameAPIListener() {
			@Override
			public void onLoginStart(LoginPromise loginPromise) {
				MainActivity.this.loginPromise = loginPromise;
				// Answers the game's login request immediately with the stored payload, so
				// loginInfo must already be filled; runGame is reached only through the
				// loginSucces chain.
				loginPromise.success(loginInfo);
				gameView.hideLoading();
				gameView.hideSplash();
			}

			@Override
			public void payBegin(RequestPaymentPromise pay) {
				payPromise = pay;
			}

			@Override
			public void onLoginSuccess() {
			gameView.hideSplash();

			}

			@Override
			public void onLoginfail() {
				game.exit();
				refreshGame();
			}

			@Override
			public void tofb() {
				Uri uri = Uri.parse(globalData.getInstance().getUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
			}
		});

		// Without OpenGL ES 2.0 this returns before the FPS and console settings are applied and
		// before the files directory is cleared.
		if (!game.checkGlEsVersion()) {
			Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
			return;
		}

		game.showFPS = false;
		game.jsConsole = false;
		//删除旧游戏文件。
		FileUtils.deleteDir(getFilesDir().getAbsolutePath());
	}

	//服务器数据获取完成后，获取蛋蛋数据并开始运行。
	private void initGame() {
		Log.i(TAG, "initGame: ------------------");
		if( isRefresh ) {
			Log.d("MainActivity", "isRefresh111");
			isRefresh = false;
			runGame();
		}
		else {
			runGame();
		}
	}

	/**
	 * Entry path is the download dir plus the entry filename, for example cacheDir + "/egretGame/"
	 * + "minigame_entry.zip". The launch query carries the server-supplied root and yhSid, appid
	 * 90 and the Android release as a JSON string.
	 */
	public void runGame() {
		Log.i(TAG, "runGame: -------------");
		WXLaunchOptions launchOptions = new WXLaunchOptions();
		/*
		   root:游戏资源存放目录。
		*/
		try {
			JSONObject query = new JSONObject();
			query.put("root", globalData.getInstance().getMinigameCodeCDNRoot());
			query.put("yhSid", globalData.getInstance().getYhSid());
            query.put("appid", 90);

			query.put("androidRelease", Build.VERSION.RELEASE);
			//存入appid。
			launchOptions.query = query.toString();
			//游戏文件存放地址。  加载游戏文件存放位置。
			String entry = globalData.getInstance().getDownloadDestPath() + globalData.getInstance().getMinigameMainCodeFilename();
			// getFilesDir is passed as the game's working directory, the same directory that
			// createGame and a version change clear.
			boolean initSuccess = game.start(getFilesDir().getAbsolutePath(), entry, "userId", "appId", launchOptions);
			if (!initSuccess) {
				Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
				return;
			}

			// The game's root layout is attached only after a successful start; on failure a toast
			// is shown and nothing is added.
			this.gameView.getGameFrameLayout().addView(game.getRootFrameLayout());
			count = 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	//向服务器获取游戏信息。
	private void requestServerData()
	{
		// Each call builds a new OkHttp client and enqueues asynchronously. The callbacks run off
		// the UI thread, so toasts and later steps are posted with runOnUiThread.
		String url = globalData.getInstance().getServerURL();
		final Request request = new Request.Builder()
				.url(url)
				.build();
		OkHttpClient client = new OkHttpClient();
		Call call = client.newCall(request);
		//开始向服务器请求。
		call.enqueue(new Callback() {
			//请求失败，进行重连 20次 每次间隔2秒  共40秒。。
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i(TAG, "onFailure: -------------------");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainActivity.this, "服务器没有响应", Toast.LENGTH_LONG).show();
						Toast.makeText(MainActivity.this, "正在尝试重连", Toast.LENGTH_LONG).show();
					}
				});

				// Retries while count is below 20. Starting from 1, that allows up to 19 further
				// requests, each after a 2-second sleep on the callback thread, before the final
				// failure toast.
				if( count < 20 )
				{
					try {
						Thread.sleep(2000);
						requestServerData();
						count++;
					} catch (InterruptedException es) {
						es.printStackTrace();
					}
				}
				else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.this, "重连失败！请检查网络或者重启游戏", Toast.LENGTH_LONG).show();
						}
					});
				}
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				//解析数据。
			    final String result = response.body().string();
			    try {
					// The body must hold string fields root, yhSid and version. A missing field or
					// a non-JSON body throws JSONException, which only shows a toast and does not
					// retry.
					JSONObject data = new JSONObject(result);
					final String root = data.getString("root");
					final String yhSid = data.getString("yhSid");
					final String version= data.getString("version");

					// Written on the network thread and read later on the UI thread by
					// checkVersion, downloadFile and runGame.
					globalData.getInstance().setMinigameCodeCDNRoot(root);
					globalData.getInstance().setYhSid(yhSid);
					globalData.getInstance().setServerVersion(version);
					Log.d("resuld", result);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("resuld", "执行");
							// A false result means a first or changed version, so stored game
							// files are cleared before the download.
							if( !checkVersion() ) {
								FileUtils.deleteDir(getFilesDir().getAbsolutePath());
							}
							downloadFile(); // 解析完成后下载资源，
						}
					});
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.this, "服务器解析失败", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
	}

	/**
	 * Compares the version saved in preferences "data" with the server's. It returns true only
	 * when a non-empty saved value equals it; otherwise it saves the server value and returns
	 * false. Example: saved "3", server "4" saves "4" and returns false; the next start with "4"
	 * returns true.
	 */
	private boolean checkVersion()
	{
		boolean checkPass = false;
		SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
		String version = settings.getString("version", "");
		Log.i(TAG, "读取本版本号： " + version);
		Log.i(TAG, "服务器版本号： " + globalData.getInstance().getServerVersion());

		//当版本号不存在则直接存入版本号 version 并删除文件，
		if( version.length() == 0 ) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("version", globalData.getInstance().getServerVersion());
			editor.commit();
		}
		else {
			//当版本号不一致时也是存入版本号 version 才并删除文件。
			if( !globalData.getInstance().getServerVersion().equals(version) ) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("version", globalData.getInstance().getServerVersion());
				editor.commit();
			}
			else {
				//当本地版本号和服务器版本号一致时判定为可以支持不删除文件。
				checkPass = true;
			}
		}
		return checkPass;
	}

	private void downloadFile() {
		// The URL is the server-supplied root plus the entry filename, so the server response must
		// have set the root first.
		String downloadUrl = globalData.getInstance().getMinigameCodeCDNRoot() + globalData.getInstance().getMinigameMainCodeFilename();
		Log.d("MainActivity", "下载链接：" + downloadUrl);
		HttpUtils.getInstance().download(downloadUrl,
				downloadDestPath,
				globalData.getInstance().getMinigameMainCodeFilename(),
				new HttpUtils.OnDownloadListener() {
					@Override
					public void onDownloadSuccess(File file) {
						Log.d("MainActivity", "download success");
						// Posted to the UI thread because initGame goes on to touch views.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.d("MainActivity", "download success");
								initGame();
							}
						});
					}

					@Override
					public void onDownloading(int progress) {
						Log.d("MainActivity", "下载进度" + progress);
					}

					@Override
					public void onDownloadFailed(Exception e) {
						Log.d("MainActivity", e.toString());
						// A failed download rebuilds the game through refreshGame.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.this, "资源下载失败", Toast.LENGTH_LONG).show();
								refreshGame();
							}
						});
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onResume() {
		super.onResume();

		TwPlatform.getInstance().twOnResume(this);
		Log.i("MainActivity", "onResume: 调用了游戏暂停回复11");
		if (this.game != null) {
			this.game.resume();
		}

		// Rebuilds the game when it is resumed more than 600000 ms (10 minutes) after the last
		// pause. For example, a pause at t and a resume at t + 700000 triggers the rebuild, after
		// game.resume has already run.
		long now = System.currentTimeMillis();
		if ((pauseTime != 0) && (now - pauseTime > 10 * 60 * 1000)) { // > 10 min
			if (this.game != null) {
				this.game.exit();
			}
			refreshGame();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		TwPlatform.getInstance().twOnPause(this);
		if (this.game != null) {
			this.game.pause();
		}

		pauseTime = System.currentTimeMillis();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult: " + data);
		// Forwards every activity result to the SDK.
		TwPlatform.getInstance().twOnActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TwPlatform.getInstance().twOnDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so it never finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Results go to PermissionApply, which fires the callback registered in
	 * requestPermissionsAndInitSDK.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		//权限申请结果回调
		PermissionApply.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


}
