/*
 * These tests drive GLView's renderer, lifecycle and touch callbacks straight from the test
 * thread, and then check the engine's record of native calls. setUp runs MainActivityTest's own
 * setup and starts the game. It then takes the GLView out of that activity's window, so each test
 * works on the view the game really built. tearDown hands cleanup back to MainActivityTest. Most
 * checks read EngineRecord.calls(), either as a whole string or through count.
 */
package org.egret.runtime.core;

import static com.zenviria.adnx.MainActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zenviria.adnx.MainActivityTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.egret.runtime.EngineRecord;
import org.egret.runtime.component.inputBox.InputBoxLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

/** The game's view as WXGame builds it for MainActivity; the test plays the GL thread. */
@RunWith(RobolectricTestRunner.class)
public class GLViewTest {

    private final MainActivityTest game = new MainActivityTest();
    private GLView view;

    @Before
    public void setUp() throws Exception {
        game.setUp();
        // The view is looked up inside the started activity's decor view, so it comes with its
        // GLViewLayout parent and the InputBoxLayout beside it.
        view = find(MainActivityTest.startGame().getWindow().getDecorView(), GLView.class);
    }

    @After
    public void tearDown() throws Exception {
        game.tearDown();
    }

    /**
     * Counts record lines that equal call exactly, so a call that carries arguments matches only
     * when the arguments are included too. For example, "nativeUpdate" matches, but "nativeTouch"
     * alone would match none of the touch lines.
     */
    private static int count(String call) {
        return Collections.frequency(Arrays.asList(EngineRecord.calls().split("\n")), call);
    }

    @Test
    public void engineStartsOnTheFirstSurfaceSizeAndThenResizes() {
        // Only the first size triggers nativeInit, a resize and then nativeStart. The second size
        // adds just one more nativeResizeSurface.
        view.onSurfaceChanged(null, 100, 200);
        view.onSurfaceChanged(null, 300, 400);
        String calls = EngineRecord.calls();
        assertTrue(calls.startsWith("nativeInit\n"));
        assertTrue(calls.endsWith("nativeResizeSurface 100 200 1\nnativeStart\nnativeResizeSurface 300 400 1\n"));
    }

    @Test
    public void framesArePacedAndSkippedWhilePausedOrWithoutASurface() {
        // No surface has been created yet, so drawing must not reach nativeUpdate.
        view.onDrawFrame(null);
        assertEquals(0, count("nativeUpdate"));
        view.onSurfaceCreated(null, null);
        // Even at a requested 1000 frames per second, the next frame is expected to take at least
        // 12 ms.
        GLView.setFrameRate(1000);
        view.onDrawFrame(null);
        long start = System.nanoTime();
        view.onDrawFrame(null);
        assertTrue(System.nanoTime() - start >= 12000000L);
        // A rate of 0 is expected to hold a frame for at least 0.9 s. Together with the two frames
        // above, that makes three updates.
        GLView.setFrameRate(0);
        start = System.nanoTime();
        view.onDrawFrame(null);
        assertTrue(System.nanoTime() - start >= 900000000L);
        assertEquals(3, count("nativeUpdate"));
        // After pause, the EGL context is kept, but frames stop updating the engine.
        view.onPause();
        assertTrue(view.getPreserveEGLContextOnPause());
        view.onDrawFrame(null);
        assertEquals(3, count("nativeUpdate"));
    }

    @Test
    public void releaseTearsTheEngineDownOnce() throws InterruptedException {
        view.release();
        view.release();
        // Resuming after release must not produce nativeResume.
        view.onResume();
        CountDownLatch done = new CountDownLatch(1);
        // A no-op queued behind any earlier work acts as a barrier: once it runs, everything
        // queued before it has run as well, so the counts below are final.
        view.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, count("nativeDestroy"));
        assertEquals(0, count("nativeResume"));
    }

    @Test
    public void touchesReachTheEngineAndDismissTheInputBox() {
        InputBoxLayout inputBox = find((View) view.getParent(), InputBoxLayout.class);
        inputBox.setVisibility(View.VISIBLE);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 15, 25, 0));
        // Pointer 0 keeps its default id 0 and the coordinates 0,0.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[1].x = 30;
        at[1].y = 40;
        // The pointer index 1 is shifted into the action, so the lifted pointer is the second one,
        // id 1. Only that pointer appears in the record.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 15, 25, 0));
        // The record shows down, move, pointer up and cancel as 0, 1, 2 and 3, each followed by
        // the pointer id and its x,y position.
        assertTrue(EngineRecord.calls().endsWith("nativeTouch 0 0:10,20\nnativeTouch 1 0:15,25\nnativeTouch 2 1:30,40\nnativeTouch 3 0:15,25\n"));
        assertEquals(View.GONE, inputBox.getVisibility());
    }

    @Test
    public void layoutHoldsTheViewSizeWhileTheKeyboardIsUp() {
        GLViewLayout layout = (GLViewLayout) view.getParent();
        InputBoxLayout inputBox = find(layout, InputBoxLayout.class);
        int height = layout.getHeight();
        // This first global layout runs while the display is still full height.
        layout.getViewTreeObserver().dispatchOnGlobalLayout();
        // The keyboard takes 300 pixels of the visible frame, and the layout shrinks.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(ShadowDisplay.getDefaultDisplay().getHeight() - 300);
        layout.getViewTreeObserver().dispatchOnGlobalLayout();
        // The layout itself shrinks, as it would under the keyboard.
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height - 300));
        // Runs any main-thread work the layout posted before its size is read.
        shadowOf(Looper.getMainLooper()).idle();
        // While the keyboard is up, the GLView keeps its original height.
        assertEquals(height, view.getLayoutParams().height);

        inputBox.setVisibility(View.VISIBLE);
        // The display grows back, which means the keyboard is gone. The GLView then takes the
        // layout's current height, and the input box is hidden.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(ShadowDisplay.getDefaultDisplay().getHeight() + 300);
        layout.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(height - 300, view.getLayoutParams().height);
        assertEquals(View.GONE, inputBox.getVisibility());
    }
}
