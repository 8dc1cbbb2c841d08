/*
 * Vertical index strip that draws the entries of LETTERS in equal rows and turns touches into a
 * selected row. dispatchTouchEvent maps the touch height to a row, reports a new row to the
 * listener, shows it in the optional hint view and highlights it; lifting or cancelling clears all
 * of that. onDraw reads selectedIndex, so every change to it is followed by invalidate.
 */
package com.ld.order.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ld.order.R;

public class SideBar extends View {
	
	// 触摸事件
	private OnTouchingLetterChangedListener touchListener;
	
	public static String[] LETTERS = { 
		"@", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
		"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
	};
		
	private int selectedIndex = -1;
	private Paint paint = new Paint();
	
	private TextView hintView;
	
	private int textSize;

	public interface OnTouchingLetterChangedListener {
		public void onLetterChanged(String letter);
	}
	
	public void setTextView(TextView textView) {
		this.hintView = textView;
	}

	public SideBar(Context context) {
		this(context, null);
	}
	
	public SideBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTextSize();
	}
	
	private void initTextSize() {
		textSize = getResources().getDimensionPixelOffset(R.dimen.side_bar_text_size);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int height = getHeight();
		int width = getWidth();
		// One equal row per entry in LETTERS.
		float singleHeight = height / (float) LETTERS.length;
		
		for (int i = 0; i < LETTERS.length; i++) {
			// 高亮选择项
			paint.setColor(Color.GRAY);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			if (i == selectedIndex) {
				paint.setColor(0xffff2323);
				paint.setFakeBoldText(true);
			} 
			
			// 字体x坐标
			float xPos = width / 2 - paint.measureText(LETTERS[i]) / 2;
			// Measured after setTextSize above, since the paint's metrics come from its current
			// text size.
			int textHeight = getTextHeight();
			// 字体y坐标
			float yPos = 0;
			
			// Rows shorter than the text put the baseline at the row's bottom; taller rows center
			// it, e.g. 20 pixel rows and 14 pixel text give 20i + 10 + 7 for row i.
			if (singleHeight <= textHeight) {
				yPos = singleHeight * i + singleHeight;
			} else {
				yPos = (singleHeight * i + singleHeight / 2) + textHeight / 2;
			}

			canvas.drawText(LETTERS[i], xPos, yPos, paint);
			paint.reset();
		}
	}
	
	private int getTextHeight() {
		return (int) (-paint.ascent() + paint.descent());
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();  
        final float y = event.getY();
        final int oldIndex = selectedIndex;
        final OnTouchingLetterChangedListener listener = touchListener;
        // Row from touch height: with a 540 pixel view, y = 100 gives 100 / 540 * 27 = 5, the
        // letter E; the cast truncates toward zero, so a touch just above the top still gives 0.
        final int index = (int)(y / getHeight() * LETTERS.length);
        
        switch (action) {
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	        	// Lifting the finger, or a cancelled gesture, clears the highlight and background and
	        	// hides the hint.
	        	setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
                selectedIndex = -1;
	        	invalidate();
	        	if (hintView != null) {
		        	hintView.setVisibility(View.INVISIBLE);
	        	}
	        	break;
	        	
			// Down, move and any other action show the pressed background; the listener and hint
			// only see a row when it differs from the last one and lies within LETTERS.
			default:
				setBackgroundResource(R.drawable.sidebar_background);
				if (oldIndex != index) {
					if (index >= 0 && index < LETTERS.length) {
						if (listener != null) {
							listener.onLetterChanged(LETTERS[index]);
						}
						if (hintView != null) {
							hintView.setText(LETTERS[index]);
							hintView.setVisibility(View.VISIBLE);
						}
						selectedIndex = index;
						invalidate();
					}
				}
				break;
        }
        // Consuming every event keeps the rest of the gesture on this view even when the finger
        // leaves it.
        return true;
	}
	
	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		touchListener = listener;
	}
}
