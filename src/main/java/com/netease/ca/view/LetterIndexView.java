/*
 * Draws a vertical strip of the 27 labels "#" and A to Z in equal slots and turns touches on it
 * into section numbers. onMeasure and onDraw set itemHeight to the view height divided by 27.
 * onTouch divides the touch y by itemHeight to get the slot and passes it to the listener's
 * scrollToSection. While pressed, a translucent rounded background is drawn and the touched label
 * turns black.
 */
package com.netease.ca.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LetterIndexView extends View implements View.OnTouchListener {
	private static final String letters[] = { "#", "A", "B", "C", "D", "E",
			"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z" };

	private SectionListener listener;
	private boolean pressed;
	private int selectedIndex = -1;
	private int itemHeight;

	public LetterIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	public final void setListener(SectionListener listener) {
		this.listener = listener;
	}

	@Override
    protected void onDraw(Canvas canvas) {
		// Integer division leaves any remainder unused at the bottom: a height of 550 gives
		// 20-pixel slots, 540 pixels in all.
		itemHeight = getHeight() / letters.length;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setARGB(51, 0, 0, 0);
		paint.setStyle(Paint.Style.FILL);
		if (pressed)
			canvas.drawRoundRect(new RectF(getPaddingLeft(), 0,
					getWidth() - getPaddingRight(), getHeight()), 10, 10, paint);

		// 绘制字母
		paint.setARGB(255, 102, 102, 102);
		paint.setTextSize(itemHeight);
		paint.setTextAlign(Paint.Align.CENTER);

		int x = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
		// y is the text baseline, so label i sits on the bottom edge of slot i.
		int y = itemHeight;

		for (int i = 0; i < letters.length; i++) {
			if (pressed && i == selectedIndex)
				paint.setARGB(255, 0, 0, 0);
			else
				paint.setARGB(255, 102, 102, 102);
			canvas.drawText(letters[i], x, y, paint);
			y += itemHeight;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width = 0;
		int height = 0;

		// The height takes the given size in every mode.
		switch (heightMode) {
		case MeasureSpec.EXACTLY:
			height = heightSize;
			break;
		case MeasureSpec.AT_MOST:
			height = heightSize;
			break;
		case MeasureSpec.UNSPECIFIED:
			height = heightSize;
			break;
		}

		itemHeight = height / letters.length;

		switch (widthMode) {
		case MeasureSpec.EXACTLY:
			width = widthSize;
			break;
		case MeasureSpec.AT_MOST:
			// When the width is not exact, it wraps one slot's size plus 10 pixels and the
			// padding.
			width = Math.min(itemHeight + 10 + getPaddingLeft()
					+ getPaddingRight(), widthSize);
			break;
		case MeasureSpec.UNSPECIFIED:
			width = itemHeight + 10 + getPaddingLeft() + getPaddingRight();
			break;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled;
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			pressed = true;
			float y = event.getY();
			// itemHeight is zero before the first measure or when the strip is under 27 pixels
			// tall, so the division is skipped then.
			if (itemHeight != 0) {
				// A touch at y 45 with 20-pixel slots gives index 2, which is "B".
				selectedIndex = (int) (y / itemHeight);
				if (listener != null)
					listener.scrollToSection(selectedIndex);
			}
			postInvalidate();
			handled = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			pressed = false;
			postInvalidate();
			handled = true;
		} else
			handled = false;
		return handled;
	}
}
