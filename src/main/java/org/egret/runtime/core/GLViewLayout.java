/*
 * Holds the GLView in a FrameLayout and sizes it explicitly, holding off resizes while the soft
 * keyboard shrinks the window. attachGLView registers a global-layout listener that compares the
 * decor view's visible frame height with the last height it saw. A drop of more than 200 px
 * suspends layout, and a rise of more than 200 px resumes it and calls onKeyboardClosed. A change
 * in the keyboard visibility reported by DeviceInfo dismisses the input box and resumes layout.
 * onSizeChanged records the size, and while layout is not suspended, updateLayoutParams posts
 * matching LayoutParams to the GLView.
 */
package org.egret.runtime.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import org.egret.runtime.component.device.DeviceInfo;

/**
 * GLView 的布局
 */
public class GLViewLayout extends FrameLayout {

    /**
     * While true, onSizeChanged records the new size but does not apply it.
     */
    private boolean layoutSuspended = false;
    /**
     * The size last applied; updateLayoutParams does nothing while width and height still match
     * it.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
    private int width = 0;
    private int height = 0;
    /**
     * The keyboard visibility that DeviceInfo reported at the last check.
     */
    boolean keyboardVisible;
    /**
     * Zero means no layout has been seen yet.
     */
    int lastVisibleHeight = 0;
    private View decorView;
    private GLView glView;
    /**
     * A weak reference, so this layout does not keep the input box alive.
     */
    private WeakReference<org.egret.runtime.component.inputBox.InputBoxLayout> inputBoxRef;
    private KeyboardListener keyboardListener;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            int visibleHeight = rect.height();

            // The first callback only records the baseline height and keyboard state.
            if (lastVisibleHeight == 0) {
                lastVisibleHeight = visibleHeight;
                keyboardVisible = DeviceInfo.isKeyboardVisible(getContext());
                return;
            }

            if (lastVisibleHeight == visibleHeight) {
                return;
            }

            boolean tempKeyboardVisible = DeviceInfo.isKeyboardVisible(getContext());
            // 可见性发生了改变
            if (tempKeyboardVisible != keyboardVisible) {
                lastVisibleHeight = visibleHeight;
                keyboardVisible = tempKeyboardVisible;
                if (inputBoxRef != null && inputBoxRef.get() != null) {
                    inputBoxRef.get().dismiss();
                }
                setLayoutSuspended(false);
                return;
            }

            // 可见高度变化超过 200 视为键盘弹出或收起
            if (lastVisibleHeight - visibleHeight > 200) {
                setLayoutSuspended(true);
            } else if (visibleHeight - lastVisibleHeight > 200) {
                setLayoutSuspended(false);
                keyboardListener.onKeyboardClosed();
            }
            // The baseline moves on every change, so a series of small steps, each 200 px or less,
            // never triggers either branch.
            lastVisibleHeight = visibleHeight;
        }
    };

    public GLViewLayout(Context context, KeyboardListener keyboardListener) {
        super(context);
        // The context must be an Activity, or this cast throws.
        decorView = ((Activity)context).getWindow().getDecorView();
        this.keyboardListener = keyboardListener;
    }

    public void setEdittextLayout(org.egret.runtime.component.inputBox.InputBoxLayout inputBoxLayout) {
        inputBoxRef = new WeakReference<>(inputBoxLayout);
    }

    public void attachGLView(GLView glView) {
        this.glView = glView;
        addView(this.glView);
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void detachGLView() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        removeView(glView);
        glView = null;
    }

    /**
     * Resuming applies any size that was recorded while layout was suspended.
     */
    private void setLayoutSuspended(boolean suspended) {
        layoutSuspended = suspended;
        if (!layoutSuspended) {
            updateLayoutParams();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;

        if (!layoutSuspended) {
            updateLayoutParams();
        }
    }

    private void updateLayoutParams() {
        if (width != lastWidth || height != lastHeight) {
            if (glView != null) {
                // glView is checked again inside the posted task, because detachGLView may run
                // before the task does.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (glView != null) {
                            glView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
                        }
                    }
                });
            }

            // The size is recorded even when no GLView is attached.
            lastWidth = width;
            lastHeight = height;
        }
    }

    /**
     * Called only when the visible height rises by more than 200 px.
     */
    public interface KeyboardListener {
        void onKeyboardClosed();
    }

}
