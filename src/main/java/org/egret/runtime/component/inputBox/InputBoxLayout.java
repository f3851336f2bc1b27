/*
 * Holds one EditText shown above the game; it starts GONE, and dismiss sets it GONE again and asks
 * the InputMethodManager to hide the soft keyboard for this view's window. WXGame calls dismiss
 * when its layout reports the keyboard closed.
 */
package org.egret.runtime.component.inputBox;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * 游戏上方的文本输入框
 */
public class InputBoxLayout extends FrameLayout {

    public InputBoxLayout(Context context) {
        super(context);
        addView(new EditText(context));
        setVisibility(View.GONE);
    }

    /**
     * 隐藏输入框与软键盘
     */
    public void dismiss() {
        setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
