/*
 * An EditText that catches the back key release before the input method sees it. With
 * backKeyListener set, it calls onBackPressed and reports the event handled, so the input method
 * never receives it. Otherwise the normal pre-IME dispatch runs.
 */
package com.netease.ca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {
	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BackKeyListener backKeyListener;

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		boolean handled;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (backKeyListener != null) {
				backKeyListener.onBackPressed();
				handled = true;
			} else
				handled = super
						.dispatchKeyEventPreIme(event);
		} else
			handled = super.dispatchKeyEventPreIme(event);
		return handled;
	}
}
