/*
 * Custom view that draws one rounded bar per label, with heights scaled against the largest value,
 * the value written above each bar and the label along the bottom edge. setData copies both lists,
 * caches the count and maximum, and requests a redraw; onDraw then draws bars before labels.
 */
package com.ld.order.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ld.order.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarChart extends View {
	private static final Logger LOG = Logger.forClass(BarChart.class);
	
	public static final int[] barColors = new int[]{0xff97b552, 0xffd6c000, 0xffd97a81, 0xffffb981, 0xff5ab1ef, 0xffb7a3df, 0xff2ec7c9};

	private List<Integer> values = new ArrayList<Integer>();
	private List<String> labels = new ArrayList<String>();
	
	/**
	 * Taken from the labels list, so values must hold at least as many entries or drawBars fails
	 * on get.
	 */
	private int count;
	private int maxValue;
	
	private Paint labelPaint;
	private Paint valuePaint;
	private Paint barPaint;
	
	public BarChart(Context context) {
		this(context, null);
	}
	
	public BarChart(Context context, AttributeSet set) {
		super(context, set);
		
		labelPaint = new Paint();
		labelPaint.setStrokeWidth(1);
		labelPaint.setTextSize(26);
		labelPaint.setColor(0xffffffff);
		
		valuePaint = new Paint();
		valuePaint.setStrokeWidth(1);
		valuePaint.setTextSize(26);
		valuePaint.setColor(0xffffffff);
		
		barPaint = new Paint();
		barPaint.setStrokeWidth(1);
		barPaint.setStyle(Paint.Style.FILL);
		barPaint.setAntiAlias(true);
	}
	
	public void setData(List<Integer> values, List<String> labels) {
		this.values.clear();
		this.labels.clear();
		
		this.values.addAll(values);
		this.labels.addAll(labels);
		
		this.count = labels.size();
		// Collections.max throws on an empty list, hence the 0 fallback.
		this.maxValue = this.values.isEmpty() ? 0 : Collections.max(this.values);
		
		// Redrawn even for empty lists, so no earlier bars stay on screen.
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// nothing to draw before data is set
		if (count <= 0) {
			return;
		}
		drawBars(canvas);
		drawLabels(canvas);
	}
	
	public void drawBars(Canvas canvas) {
		// Integer division happens before the float store: width 700 with 3 bars gives 233 per
		// slot, leaving a 1 pixel strip at the right.
		float barWidth = getWidth() / count;
		// A fifth of the slot is left free on each side, so a bar fills the middle three fifths.
		float hGap = barWidth / 5;
		
		for (int i = 0; i < count; i++) {
			int value = values.get(i);
			// Zero and negative values draw neither bar nor number, though their label is still
			// drawn.
			if (value > 0) {
				String valueStr = String.valueOf(value);
				float textWidth = valuePaint.measureText(valueStr);
				// Space above the label row minus one value-text line, scaled by value over
				// maxValue: height 400 with 30 pixel text lines leaves 340, so 50 of a maximum 100
				// gives 170.
				float barHeight = ((float)value * (getHeight() - getIndexTextHeight() - getValueTextHeight())) / maxValue;
				
				canvas.drawText(valueStr, 
						i * barWidth + (barWidth - textWidth) / 2, 
						getHeight() - getIndexTextHeight() - barHeight - 10, 
						valuePaint);
				
				RectF rect = new RectF(hGap + i * barWidth,
						getHeight() - getIndexTextHeight() - barHeight,
						i * barWidth + barWidth - hGap,
						getHeight() - getIndexTextHeight());
				
				// Colors repeat every seven bars.
				barPaint.setColor(barColors[i % barColors.length]);
				canvas.drawRoundRect(rect, 8, 8, barPaint);
			}
		}
	}
	
	private void drawLabels(Canvas canvas) {
		float barWidth = getWidth() / count;
		
		for (int i = 0; i < count; i++) {
			String label = labels.get(i);
			canvas.drawText(label, 
					i * barWidth + (barWidth - labelPaint.measureText(label)) / 2, 
					getHeight(), 
					labelPaint);
		}
	}
	
	private int getIndexTextHeight() {
		return (int) (-labelPaint.ascent() + labelPaint.descent());
	}
	
	private int getValueTextHeight() {
		return (int) (-valuePaint.ascent() + valuePaint.descent());
	}	
}
