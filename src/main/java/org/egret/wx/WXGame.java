/*
 * Runs a packaged mini game on the native engine and answers the script's API calls. start unpacks
 * the package, builds the GL view layout with an input box, records the game as current and starts
 * the engine. callApi, called by the engine, looks up the factory registered for an API name,
 * parses on the calling thread and dispatches on the UI thread, while results go back through
 * nativeResolve or nativeReject with the call id. Register promises before start so calls find
 * them; pause, resume and exit act on the GL view while it exists.
 */
package org.egret.wx;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.egret.runtime.component.inputBox.InputBoxLayout;
import org.egret.runtime.core.GLView;
import org.egret.runtime.core.GLViewLayout;
import org.egret.wx.lifeCycle.LifeCycleListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小游戏运行时
 */
public class WXGame {

    static {
        // Loaded when the class initializes, before any native method here can run.
        System.loadLibrary("egret");
    }

    /**
     * 正在运行的游戏，引擎的 API 调用交给它
     */
    private static WXGame current;

    public boolean showFPS = false;

    public boolean jsConsole = false;

    private final Activity activity;

    private final List<LifeCycleListener> lifeCycleListeners = new ArrayList<>();

    private final Map<String, PromiseBase.PromiseFactory> factories = new HashMap<>();

    private GLViewLayout rootLayout;

    private GLView glView;

    public WXGame(Activity activity) {
        this.activity = activity;
    }

    public void registerLifeCycleListener(LifeCycleListener listener) {
        lifeCycleListeners.add(listener);
    }

    /**
     * 注册游戏脚本可以调用的 API
     */
    public void registerPromise(String name, PromiseBase.PromiseFactory factory) {
        // A second registration under the same name replaces the first.
        factories.put(name, factory);
    }

    /**
     * 设备是否支持 OpenGL ES 2.0
     */
    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion keeps the major version in the upper 16 bits: 0x20000 or 0x30000 passes,
        // 0x10000 fails.
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    /**
     * 把游戏包 entry 解压到 root，创建视图并启动引擎
     *
     * @return 引擎是否启动
     */
    public boolean start(String root, String entry, String userId, String appId, WXLaunchOptions options) {
        try {
            // An archive with no entries returns false before any view is created.
            if (unzip(entry, root) == 0) {
                Log.e("WXGame", "empty game package: " + entry);
                return false;
            }
        } catch (IOException e) {
            Log.e("WXGame", "cannot unpack " + entry, e);
            return false;
        }
        final InputBoxLayout inputBox = new InputBoxLayout(activity);
        // Closing the keyboard also hides the input box.
        rootLayout = new GLViewLayout(activity, new GLViewLayout.KeyboardListener() {
            @Override
            public void onKeyboardClosed() {
                inputBox.dismiss();
            }
        });
        glView = new GLView(activity, false);
        glView.setInputBoxListener(inputBox);
        rootLayout.setEdittextLayout(inputBox);
        rootLayout.attachGLView(glView);
        rootLayout.addView(inputBox);
        // Set before the engine starts, so callApi finds this game from the first call.
        current = this;
        return nativeStartGame(root, options.query, showFPS, jsConsole);
    }

    private static int unzip(String zipPath, String root) throws IOException {
        int count = 0;
        byte[] buffer = new byte[8192];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            // The count++ in the update also runs after continue, so directories are counted; a
            // zip holding only game.js gives 1.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; count++) {
                // Entry names resolve under root, e.g. "a/b.js" to root/a/b.js, after its parent
                // directories are made.
                File file = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // read returns data only from the current entry and stops at that entry's end.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        return count;
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public void pause() {
        // Null before start and after exit, so these do nothing then.
        if (glView != null) {
            glView.onPause();
        }
    }

    public void resume() {
        if (glView != null) {
            glView.onResume();
        }
    }

    /**
     * 释放引擎并移除视图
     */
    public void exit() {
        if (glView != null) {
            glView.release();
            rootLayout.detachGLView();
            glView = null;
        }
        // Cleared only if this is still current, so exiting an older game leaves a newer one in
        // place.
        if (current == this) {
            current = null;
        }
    }

    /**
     * 引擎调用：游戏脚本调用 API。承诺在调用线程解析参数，在 UI 线程派发。
     *
     * @param name   API 名称
     * @param args   JSON 参数
     * @param callId 调用编号，结果随它交回引擎
     */
    public static void callApi(String name, String args, int callId) {
        final WXGame game = current;
        if (game == null) {
            nativeReject(callId, "no game is running");
            return;
        }
        // Handled before the factory lookup: on the UI thread the game exits, then each
        // LifeCycleListener gets onExit in registration order.
        if ("exitMiniProgram".equals(name)) {
            game.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    game.exit();
                    for (LifeCycleListener listener : game.lifeCycleListeners) {
                        listener.onExit();
                    }
                }
            });
            return;
        }
        PromiseBase.PromiseFactory factory = game.factories.get(name);
        if (factory == null) {
            nativeReject(callId, "unknown API: " + name);
            return;
        }
        try {
            JSONObject json = new JSONObject(args);
            final Promise promise = factory.create(json);
            // The call id is set before dispatch, so resolve and reject reach the engine's pending
            // call.
            promise.callId = callId;
            promise.parse(json);
            game.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    promise.dispatch();
                }
            });
        } catch (JSONException e) {
            // Bad JSON, from the constructor or from parse, rejects with the exception message,
            // e.g. for args "not json".
            nativeReject(callId, e.getMessage());
        }
    }

    static native boolean nativeStartGame(String root, String query, boolean showFPS, boolean jsConsole);

    static native void nativeResolve(int callId, String result);

    static native void nativeReject(int callId, String error);
}
