/*
 * A vertical index bar that splits its height into equal rows, one per entry of letters, and maps
 * a touch's y to a row. When the touched row changes it calls the listener and shows the letter in
 * the optional TextView. Lifting or cancelling the touch clears the highlight and hides that view.
 * onDraw colours the row stored in choose.
 */
package com.selveria.yixun;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letters A-Z and # stacked top to bottom. Touching or dragging over a letter reports it to
 * the listener and shows it in the given TextView until the touch ends.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public static final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
			"Z", "#" };

	private OnTouchingLetterChangedListener listener;
	private TextView textDialog;
	/**
	 * -1 when no letter is touched; otherwise the index of the highlighted letter.
	 */
	private int choose = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView textDialog) {
		this.textDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// With a height of 540 px the rows are 20 px each, and the text size is 80% of a row or of
		// the width, whichever is smaller: 16 px here.
		float rowHeight = (float) getHeight() / letters.length;
		paint.setTextSize(Math.min(rowHeight * 0.8f, width * 0.8f));
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#800080") : Color.DKGRAY);
			float x = (width - paint.measureText(letters[i])) / 2;
			// The baseline sits 20% of a row above the row's bottom edge.
			canvas.drawText(letters[i], x, rowHeight * (i + 1) - rowHeight * 0.2f, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// With a height of 540 px, y 300 gives 300/540*27 = 15, the letter P. A y at or below the
		// bottom gives 27 or more and is ignored, while the cast truncates toward zero, so a touch
		// just above the top still counts as row 0.
		int index = (int) (event.getY() / getHeight() * letters.length);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			if (textDialog != null)
				textDialog.setVisibility(View.INVISIBLE);
		} else if (index != choose && index >= 0 && index < letters.length) {
			choose = index;
			if (listener != null)
				listener.onTouchingLetterChanged(letters[index]);
			if (textDialog != null) {
				textDialog.setText(letters[index]);
				textDialog.setVisibility(View.VISIBLE);
			}
		}
		invalidate();
		// Always consumes the event, so the bar keeps receiving the moves of a drag.
		return true;
	}
}
