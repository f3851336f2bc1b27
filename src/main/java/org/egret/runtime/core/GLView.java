/*
 * Hosts a native engine in a GLSurfaceView that is also its own renderer, with every engine call
 * made through static native methods. Setup fixes the EGL config and context, registers a context
 * factory that tears down the native layer before destroying the context, and then calls
 * nativeInit. Lifecycle methods set flags under one shared lock and queue nativePause or
 * nativeResume onto the GL thread. onDrawFrame skips work while any flag is set, and otherwise
 * calls nativeUpdate and sleeps to keep frames frameIntervalNanos apart. The first
 * onSurfaceChanged calls nativeStart after the resize, and the nativeDestroyed flag lets
 * nativeDestroy run at most once across destroyContext and release.
 */
package org.egret.runtime.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import org.egret.runtime.component.touch.TouchHandler;
import org.egret.runtime.component.device.DeviceInfo;
import org.egret.runtime.component.video.VideoHelper;

/**
 * 支持 OpenGL 的视图
 */
public class GLView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * Guards paused, glPaused, finished and surfaceLost, which are written from both the UI thread
     * and the GL thread.
     */
    private final Object lock = new Object();

    /**
     * 是否暂停
     */
    private boolean paused = false;

    /**
     * OpenGL 线程是否暂停
     */
    private boolean glPaused = false;

    /**
     * 是否已经完成
     * 一般是由于 {@link #release()} 被调用导致的
     */
    private boolean finished = false;

    /**
     * 本地层是否被销毁
     */
    private boolean nativeDestroyed = false;

    /**
     * Surface 是否已被销毁
     */
    private boolean surfaceLost = false;

    /**
     * Set on the GL thread after the first nativeStart, so later onSurfaceChanged calls only
     * resize.
     */
    private boolean nativeStarted = false;

    private org.egret.runtime.component.inputBox.InputBoxLayout inputBoxListener;

    /**
     * True while surfaceRedrawNeeded runs; onDrawFrame's pacing loop does not run then, so a
     * synchronous redraw is never held up by sleeps.
     */
    private final AtomicBoolean redrawing = new AtomicBoolean();

    /**
     * 触屏事件处理类
     */
    private TouchHandler inputHandler;

    /**
     * 两帧渲染时间间隔
     */
    private long frameIntervalNanos = 1000000000L / 60;

    /**
     * 上一次渲染的纳秒时间
     */
    private long lastFrameTime;

    /**
     * 当前 GLView 实例
     */
    private static WeakReference<GLView> instance;

    /**
     * Each new view replaces the static reference, so setFrameRate affects the most recently
     * constructed view.
     */
    public GLView(Context context, boolean transparent) {
        super(context);
        setup(transparent);
        instance = new WeakReference<>(this);
    }

    /**
     * The EGL version, config chooser and context factory must be set before setRenderer, because
     * GLSurfaceView refuses these calls once its render thread has started.
     */
    private void setup(boolean transparent) {
        setEGLContextClientVersion(GLConfigAttribute.CLIENT_VERSION.value);
        setFocusableInTouchMode(true);
        setEGLConfigChooser(
                GLConfigAttribute.RED_SIZE.value,
                GLConfigAttribute.GREEN_SIZE.value,
                GLConfigAttribute.BLUE_SIZE.value,
                GLConfigAttribute.ALPHA_SIZE.value,
                GLConfigAttribute.DEPTH_SIZE.value,
                GLConfigAttribute.STENCIL_SIZE.value);
        setEGLContextFactory(new EGLContextFactory() {
            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
                // The same client version is passed as an attribute, and EGL_NONE ends the list.
                int[] attrib_list = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION,
                        GLConfigAttribute.CLIENT_VERSION.value,
                        EGL14.EGL_NONE
                };
                return egl.eglCreateContext(display,
                        config,
                        EGL10.EGL_NO_CONTEXT,
                        attrib_list);
            }

            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                // 防止重复释放
                if (!nativeDestroyed) {
                    // Runs on the GL thread and shares the nativeDestroyed guard with the runnable
                    // queued by release.
                    nativeDestroy();
                    nativeDestroyed = true;
                }
                // A failed context destroy is only logged and is not thrown.
                if (!egl.eglDestroyContext(display, context)) {
                    Log.e("GLView", "eglDestroyContext failed");
                }
            }
        });

        // Translucent pixels plus top z-order let views behind this surface show through.
        if (transparent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setZOrderOnTop(true);
        }

        // 暂停时保留 EGL 上下文，否则 destroyContext 会销毁本地层，恢复后不再初始化
        setPreserveEGLContextOnPause(true);

        setRenderer(this);

        setDebugFlags(DEBUG_CHECK_GL_ERROR);

        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        paused = false;

        // Starts true so that onDrawFrame draws nothing until onSurfaceCreated clears it.
        surfaceLost = true;

        inputHandler = new TouchHandler();

        // Gives the first frame a baseline for pacing.
        lastFrameTime = System.nanoTime();

        // Runs on the constructing thread, not on the GL thread started by setRenderer.
        nativeInit();
    }

    /**
     * 释放资源
     */
    public void release() {
        // finished makes later onResume and onPause return early, and paused stops onDrawFrame at
        // once.
        synchronized (lock) {
            finished = true;
            // 避免再次渲染
            paused = true;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                // 防止重复销毁
                if (!nativeDestroyed) {
                    nativeDestroy();
                    nativeDestroyed = true;
                }
            }
        });

        // Clears the static reference, after which setFrameRate changes nothing.
        instance = null;
    }

    public void setInputBoxListener(org.egret.runtime.component.inputBox.InputBoxLayout inputBoxListener) {
        this.inputBoxListener = inputBoxListener;
    }

    @Override
    public void onResume() {
        synchronized (lock) {
            if (finished) {
                return;
            }
        }

        super.onResume();

        // Undoes the when-dirty mode set by onPause.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // 切换到 OpenGL 线程执行
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // glPaused is cleared only after nativeResume, so frames do not reach nativeUpdate
                // before the native layer resumes.
                GLView.nativeResume();

                synchronized (lock) {
                    glPaused = false;
                }
            }
        });

        synchronized (lock) {
            paused = false;
        }
    }

    @Override
    public void onPause() {
        synchronized (lock) {
            if (finished) {
                return;
            }

            // Set before queuing so onDrawFrame and its pacing loop stop right away, before
            // nativePause runs.
            paused = true;
        }

        // In when-dirty mode a frame is drawn only on request.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // 切换到 OpenGL 线程执行
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    glPaused = true;
                }
                GLView.nativePause();
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            // While the superclass tears the surface down, any frame drawn in between returns
            // early.
            surfaceLost = true;
        }

        super.surfaceDestroyed(holder);

        synchronized (lock) {
            surfaceLost = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each touch is forwarded, any open input box is dismissed, and returning true consumes
        // every event.
        inputHandler.handleTouchEvent(event);

        if (inputBoxListener != null) {
            inputBoxListener.dismiss();
        }
        return true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        synchronized (lock) {
            surfaceLost = false;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The native layer gets its size before nativeStart on the first call.
		nativeResizeSurface(width, height, DeviceInfo.getDpiScale(getContext()));
		VideoHelper.setSurfaceSize(width, height);
        if (!nativeStarted) {
            nativeStart();
            nativeStarted = true;
        }
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        // The superclass waits for a frame to be drawn; this flag skips pacing for that frame.
        redrawing.set(true);

        super.surfaceRedrawNeeded(holder);

        redrawing.set(false);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (lock) {
            // If any flag is set, the frame is skipped entirely and nativeUpdate is not called.
            if (this.paused || glPaused || surfaceLost || finished) {
                return;
            }
        }
        // nativeUpdate returning true ends the catch-up loop below after one pacing sleep.
        boolean frameDone = GLView.nativeUpdate();
        //等待下一帧
        while (!redrawing.get()) {
            // At 60 fps the interval is 16,666,666 ns; if 5,000,000 ns have passed, the sleep is
            // 11,666,666 / 1,000,000 = 11 ms, because integer division truncates.
            long dtNanos = System.nanoTime() - lastFrameTime;
            if (dtNanos < frameIntervalNanos) {
                try {
                    Thread.sleep((frameIntervalNanos - dtNanos) / 1000000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The next frame's interval is measured from after the sleep.
            lastFrameTime = System.nanoTime();
            if (frameDone) {
                break;
            } else {
                // While nativeUpdate returns false, it is called again within this same
                // onDrawFrame, and each call is paced by the interval.
                frameDone = GLView.nativeUpdate();
                synchronized (lock) {
                    if (this.paused || surfaceLost) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The native methods are static, so they take no reference to a particular view.
     */
    static native void nativePause();

    static native void nativeStart();

    static native void nativeResume();

    static native void nativeDestroy();

    static native void nativeInit();

    static native boolean nativeUpdate();

	static native void nativeResizeSurface(int width, int height, int dpiScale);

    /**
     * Clamps to 1..60; for example 30 gives 1/30 × 1e9 = 33,333,333 ns after truncation, and 0
     * becomes 1, which gives 1,000,000,000 ns.
     */
    public static void setFrameRate(int value) {
        if (value < 1) {
            value = 1;
        } else if (value > 60) {
            value = 60;
        }

        // With no live instance the rate is dropped rather than stored for a later view.
        if (instance != null && instance.get() != null) {
            double interval = 1.0 / value * 1E09;
            instance.get().frameIntervalNanos = (long) interval;
        }
    }

}
