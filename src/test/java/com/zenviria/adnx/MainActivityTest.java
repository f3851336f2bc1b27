/*
 * Robolectric tests drive MainActivity from launch through sign-in, download, game start and the
 * game's calls, against a MockWebServer that answers the runtime request with JSON and then serves
 * the game package. setUp gives each test a new server and resets the globalData, TwPlatform and
 * EngineRecord singletons, because these static objects outlive a test. Engine traffic is checked
 * as text in EngineRecord.calls(), and the script's calls are made directly through
 * WXGame.callApi. startGame, find, await and assertRebuilt are shared by the tests; Launch.start
 * supplies the GL ES version and the granted permissions.
 */
package com.zenviria.adnx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tanwan.mobile.TwPlatform;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.egret.runtime.EngineRecord;
import org.egret.wx.WXGame;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static so the static helpers can reach it; setUp replaces it before each test.
     */
    public static MockWebServer server;

    /** The game's server on loopback, the SDK and engine stand-ins as a new install has them. */
    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.start();
        globalData.getInstance().setServerURL(server.url("/runtime").toString());
        globalData.getInstance().setLogout(false);
        TwPlatform.getInstance().isAPPinit = false;
        // Initial pay state; the payment test's first call runs with it.
        TwPlatform.getInstance().setPayState(-62);
        EngineRecord.clear();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** The server's answer, then the game package (a zip) or the given answer for it. */
    static void serve(String version, MockResponse gamePackage) {
        // Queued answers go out in order: this JSON first, whose root points at /cdn/ on the same
        // server, then the package for the next request.
        server.enqueue(new MockResponse().setBody("{\"root\":\"" + server.url("/cdn/") + "\",\"yhSid\":\"7\",\"version\":\"" + version + "\"}"));
        server.enqueue(gamePackage);
    }

    static MockResponse gamePackage() throws IOException {
        Buffer zip = new Buffer();
        // Closing the stream writes the zip's end records; one entry, game.js, makes the unpacked
        // entry count 1.
        try (ZipOutputStream out = new ZipOutputStream(zip.outputStream())) {
            out.putNextEntry(new ZipEntry("game.js"));
            out.write("main();".getBytes());
        }
        return new MockResponse().setBody(zip);
    }

    /** Launches, signs in with the login button and waits until the game's view is shown. */
    public static MainActivity startGame() throws IOException {
        serve("2", gamePackage());
        MainActivity activity = Launch.start(0x20000);
        final GameView view = gameView(activity);
        find(view, Button.class).performClick();
        // The game frame gains a child once the game view is in place; await pumps the UI thread
        // meanwhile.
        await(() -> view.getGameFrameLayout().getChildCount() > 0);
        return activity;
    }

    static GameView gameView(MainActivity activity) {
        // The GameView is the content view's first child.
        return (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Depth-first, children in order, returning the first view of the type or null; shown
     * therefore needs a matching view to exist.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, as the UI thread would. */
    public static void await(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s, about 500 rounds, then fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // idle runs whatever was posted to the main looper, such as promise dispatches from
            // callApi.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean shown(GameView view, Class<? extends View> type) {
        return find(view, type).getVisibility() == View.VISIBLE;
    }

    /** The game is rebuilt: a new login screen with its button. */
    static void assertRebuilt(MainActivity activity, GameView before) {
        // Same-reference check: a new GameView replaced the old one, and its login button is
        // visible.
        assertNotSame(before, gameView(activity));
        assertTrue(shown(gameView(activity), Button.class));
    }

    @Test
    public void launchShowsTheLoginScreenAndClearsOldGameFiles() throws IOException {
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old.js");
        assertTrue(old.createNewFile());
        GameView view = gameView(Launch.start(0x20000));
        assertTrue(shown(view, ImageView.class));
        assertTrue(shown(view, Button.class));
        assertFalse(shown(view, ProgressBar.class));
        // old.js was made before launch, so launch alone removes files from filesDir.
        assertFalse(old.exists());
    }

    @Test
    public void deviceWithoutGlEs2GetsAToast() {
        // A reported version of 0x10000 fails the 2.0 check, so only a toast follows.
        Launch.start(0x10000);
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionsLeaveTheSdkUninitialised() {
        // Built without Launch.start, so nothing is granted and the activity asks for permissions,
        // whose request code and names are reused below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // One denial among three leaves the SDK uninitialised; granting all three initialises it.
        activity.onRequestPermissionsResult(code, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertFalse(TwPlatform.getInstance().isAPPinit);
        activity.onRequestPermissionsResult(code, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(TwPlatform.getInstance().isAPPinit);
        assertTrue(shown(gameView(activity), Button.class));
    }

    @Test
    public void signInDownloadsAndStartsTheGameWhichLogsIn() throws Exception {
        MainActivity activity = startGame();
        GameView view = gameView(activity);
        // takeRequest returns requests in arrival order: runtime JSON first, then the package.
        assertEquals("/runtime", server.takeRequest().getPath());
        assertEquals("/cdn/minigame_entry.zip", server.takeRequest().getPath());
        assertFalse(shown(view, Button.class));
        assertTrue(shown(view, ProgressBar.class));
        String root = activity.getFilesDir().getAbsolutePath();
        assertTrue(new File(root, "game.js").exists());
        assertTrue(new File(activity.getCacheDir(), "egretGame/minigame_entry.zip").exists());
        String calls = EngineRecord.calls();
        String call = "nativeStartGame 0 0 " + root + " ";
        assertTrue(calls, calls.contains(call));
        // The query JSON is the rest of the nativeStartGame line after the prefix, up to the next
        // newline.
        JSONObject query = new JSONObject(calls.substring(calls.indexOf(call) + call.length(), calls.indexOf('\n', calls.indexOf(call))));
        assertEquals(server.url("/cdn/").toString(), query.getString("root"));
        assertEquals("7", query.getString("yhSid"));
        assertEquals(90, query.getInt("appid"));

        WXGame.callApi("login", "{}", 1);
        // The login call resolves with a guest user and hides loading and splash.
        assertTrue(EngineRecord.calls().contains("nativeResolve 1 {\"code\":0,\"_userID\":\"guest"));
        assertFalse(shown(view, ProgressBar.class));
        assertFalse(shown(view, ImageView.class));
    }

    @Test
    public void versionChangesDeleteOldFiles() throws Exception {
        // Stored versions "" and "1" differ from the served "2" and delete old.js; "2" keeps it;
        // every pass ends with "2" stored. old.js is made after launch, so only the sign-in path
        // can remove it.
        String[] stored = {"", "2", "1"};
        boolean[] kept = {false, true, false};
        for (int i = 0; i < stored.length; i++) {
            // Each pass launches a new activity in the same test, so the flag setUp clears is
            // cleared again.
            TwPlatform.getInstance().isAPPinit = false;
            serve("2", gamePackage());
            MainActivity activity = Launch.start(0x20000);
            SharedPreferences data = activity.getSharedPreferences("data", 0);
            data.edit().putString("version", stored[i]).commit();
            File old = new File(activity.getFilesDir(), "old.js");
            assertTrue(old.createNewFile());
            final GameView view = gameView(activity);
            find(view, Button.class).performClick();
            await(() -> view.getGameFrameLayout().getChildCount() > 0);
            assertEquals(stored[i], kept[i], old.exists());
            assertEquals("2", data.getString("version", ""));
        }
    }

    @Test
    public void serverThatDoesNotAnswerIsAskedAgain() throws Exception {
        // The first request is dropped at connect; the client asks again, taking the runtime JSON
        // and then the package, three requests in all.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        startGame();
        assertTrue(ShadowToast.showedToast("服务器没有响应"));
        assertTrue(ShadowToast.showedToast("正在尝试重连"));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void unreadableServerJsonGetsAToast() {
        // "<html>" is not JSON, so parsing the server answer fails.
        server.enqueue(new MockResponse().setBody("<html>"));
        GameView view = gameView(Launch.start(0x20000));
        find(view, Button.class).performClick();
        await(() -> ShadowToast.showedToast("服务器解析失败"));
    }

    @Test
    public void failedDownloadStartsNoGameAndShowsTheLoginScreenAgain() {
        // The package request gets 404, so the download fails, the engine never starts and the
        // screen is rebuilt.
        serve("2", new MockResponse().setResponseCode(404));
        MainActivity activity = Launch.start(0x20000);
        GameView view = gameView(activity);
        find(view, Button.class).performClick();
        await(() -> ShadowToast.showedToast("资源下载失败"));
        assertRebuilt(activity, view);
        assertFalse(EngineRecord.calls().contains("nativeStartGame"));
    }

    @Test
    public void gamePackageThatCannotStartGetsAToast() {
        // A body that is not a zip stops the game from starting; the frame stays empty.
        serve("2", new MockResponse().setBody("not a zip"));
        GameView view = gameView(Launch.start(0x20000));
        find(view, Button.class).performClick();
        await(() -> ShadowToast.showedToast("Initialize native failed."));
        assertEquals(0, view.getGameFrameLayout().getChildCount());
    }

    @Test
    public void paymentAnswersTheGameWithTheSdksResult() throws Exception {
        startGame();
        // Each pay state set beforehand gives its own toast, and calls 2 and 4 are still resolved
        // with "null".
        WXGame.callApi("requestPayment", "{\"price\":6}", 2);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(EngineRecord.calls().contains("nativeResolve 2 null"));
        TwPlatform.getInstance().setPayState(-63);
        WXGame.callApi("requestPayment", "{\"price\":6}", 3);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        TwPlatform.getInstance().setPayState(-61);
        WXGame.callApi("requestPayment", "{\"price\":6}", 4);
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertTrue(EngineRecord.calls().contains("nativeResolve 4 null"));
    }

    @Test
    public void gameReportsLoginSuccessAndFailure() throws Exception {
        MainActivity activity = startGame();
        GameView view = gameView(activity);
        // loginSuccess hides the splash and resolves with {}; loginFail rebuilds the screen.
        WXGame.callApi("loginSuccess", "{}", 5);
        assertFalse(shown(view, ImageView.class));
        assertTrue(EngineRecord.calls().contains("nativeResolve 5 {}"));
        WXGame.callApi("loginFail", "{}", 6);
        assertRebuilt(activity, view);
    }

    @Test
    public void gameOpensTheFacebookPage() throws Exception {
        MainActivity activity = startGame();
        WXGame.callApi("tofb", "{}", 7);
        // tofb opens globalData's url with an ACTION_VIEW intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(globalData.getInstance().getUrl(), intent.getDataString());
    }

    @Test
    public void scriptCallsThatCannotBeServedAreRejected() throws Exception {
        startGame();
        WXGame.callApi("shareAppMessage", "{}", 8);
        WXGame.callApi("login", "not json", 9);
        // Unknown names are rejected with the name; bad JSON is rejected with the parser's message
        // after the id.
        assertTrue(EngineRecord.calls().contains("nativeReject 8 unknown API: shareAppMessage"));
        assertTrue(EngineRecord.calls().contains("nativeReject 9 "));
    }

    @Test
    public void accountChangesFromTheSdkRebuildTheGame() throws Exception {
        MainActivity activity = startGame();
        GameView view = gameView(activity);
        TwPlatform.getInstance().listener.onSwitchAccount();
        assertRebuilt(activity, view);

        view = gameView(activity);
        // A logout result rebuilds only while globalData's logout flag is set.
        TwPlatform.getInstance().listener.onLogoutResult();
        assertEquals(view, gameView(activity));
        globalData.getInstance().setLogout(true);
        TwPlatform.getInstance().listener.onLogoutResult();
        assertRebuilt(activity, view);

        TwPlatform.getInstance().listener.onAccountUpgrade(new com.tanwan.mobile.net.status.TwUserInfo("u1", "n", "t", "1"));
        // An account upgrade logs the user's uid under tag "aaaaa".
        assertTrue(ShadowLog.getLogsForTag("aaaaa").get(0).msg.contains("uid=u1"));
    }

    @Test
    public void pauseAndResumeReachTheEngineAndALongPauseRebuilds() throws Exception {
        MainActivity activity = startGame();
        GameView view = gameView(activity);
        activity.onPause();
        activity.onResume();
        // Pause and resume reach the engine in that order, and a short pause keeps the same view.
        await(() -> EngineRecord.calls().contains("nativePause\nnativeResume"));
        assertEquals(view, gameView(activity));

        activity.onPause();
        Field pauseTime = MainActivity.class.getDeclaredField("pauseTime");
        pauseTime.setAccessible(true);
        // pauseTime is moved 11 minutes back, 660000 ms, so resume sees a long pause and rebuilds.
        pauseTime.setLong(activity, System.currentTimeMillis() - 11 * 60 * 1000);
        activity.onResume();
        assertRebuilt(activity, view);

        // The back key is consumed: onKeyDown returns true.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void scriptExitRebuildsTheGame() throws Exception {
        MainActivity activity = startGame();
        GameView view = gameView(activity);
        // exitMiniProgram ends the game, and the activity answers with a new screen.
        WXGame.callApi("exitMiniProgram", "{}", 10);
        assertRebuilt(activity, view);
    }
}
