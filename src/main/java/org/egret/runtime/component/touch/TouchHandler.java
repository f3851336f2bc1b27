/*
 * Turns Android MotionEvents into engine touch phases and passes pointer ids with x and y arrays
 * to nativeTouch. A finger going down or up reports just that pointer; move and cancel report
 * every pointer in the event; other actions are dropped.
 */
package org.egret.runtime.component.touch;

import android.view.MotionEvent;

/**
 * 把触屏事件交给引擎
 */
public class TouchHandler {

    public static final int TOUCH_BEGIN = 0;
    public static final int TOUCH_MOVE = 1;
    public static final int TOUCH_END = 2;
    public static final int TOUCH_CANCEL = 3;

    public void handleTouchEvent(MotionEvent event) {
        // getActionMasked strips the pointer index bits, so second-finger events match the POINTER
        // cases.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // getActionIndex picks the changed pointer; e.g. a second finger down gives index
                // 1, sent as one-element arrays with its id.
                handlePointer(TOUCH_BEGIN, event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                handlePointer(TOUCH_END, event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                handlePointers(TOUCH_MOVE, event);
                break;
            case MotionEvent.ACTION_CANCEL:
                handlePointers(TOUCH_CANCEL, event);
                break;
        }
    }

    /**
     * 只有发生变化的那个触点
     */
    private void handlePointer(int phase, MotionEvent event, int index) {
        nativeTouch(phase, new int[] {event.getPointerId(index)},
                new float[] {event.getX(index)}, new float[] {event.getY(index)});
    }

    /**
     * 所有触点
     */
    private void handlePointers(int phase, MotionEvent event) {
        int count = event.getPointerCount();
        int[] ids = new int[count];
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            // Ids, not indices, follow a finger across events, since indices shift as other
            // fingers lift.
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
        nativeTouch(phase, ids, xs, ys);
    }

    static native void nativeTouch(int phase, int[] ids, float[] xs, float[] ys);
}
