package com.ld.order.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel showing five items of its WheelAdapter, the current one in the middle between
 * two lines. It is dragged and flung by touch and always settles on a whole item.
 *
 * Scroll positions are in pixels along the item list: item i sits at i * itemHeight, and the
 * position shown in the middle is currentItem * itemHeight - scrollingOffset.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private static final int JUSTIFY_DURATION = 300;

    private WheelAdapter adapter;

    private int currentItem = 0;

    /**
     * Pixels the items are drawn below their resting place, within half an item either way.
     */
    private int scrollingOffset = 0;

    private int itemHeight;

    /**
     * True from the first drag or fling until the wheel has settled on an item.
     */
    private boolean isScrollingPerformed;

    /**
     * True while the scroller moves the wheel onto the nearest whole item.
     */
    private boolean isJustifying;

    private Scroller scroller;

    private GestureDetector gestureDetector;

    private Paint itemPaint;

    private Paint currentPaint;

    private Paint linePaint;

    private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops any fling or settling in progress.
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
                isJustifying = false;
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            setScrollPosition(getScrollPosition() + (int) distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (adapter == null) {
                return false;
            }
            startScrolling();
            isJustifying = false;
            // A downward fling moves back towards the first item.
            scroller.fling(0, getScrollPosition(), 0, (int) -velocityY, 0, 0, 0, getMaxScrollPosition());
            invalidate();
            return true;
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());

        itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        itemPaint.setTextSize(textSize);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        itemPaint.setColor(0xff999999);

        currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentPaint.setTextSize(textSize);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setFakeBoldText(true);
        currentPaint.setColor(0xff333333);

        linePaint = new Paint();
        linePaint.setColor(0xff5ab1ef);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics()));

        itemHeight = (int) (textSize * 2.2f);
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    /**
     * The current item is kept, or moved to the last item when the new adapter is shorter.
     */
    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        int count = adapter != null ? adapter.getItemCount() : 0;
        if (currentItem >= count) {
            setCurrentItem(count - 1);
        }
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * The index is clamped to the adapter's items. The changing listeners are told when the item
     * really changes.
     */
    public void setCurrentItem(int index) {
        int count = adapter != null ? adapter.getItemCount() : 0;
        if (count <= 0) {
            return;
        }
        index = Math.max(0, Math.min(index, count - 1));

        scrollingOffset = 0;
        if (index != currentItem) {
            int oldItem = currentItem;
            currentItem = index;
            notifyChangingListeners(oldItem, currentItem);
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private int getScrollPosition() {
        return currentItem * itemHeight - scrollingOffset;
    }

    private int getMaxScrollPosition() {
        int count = adapter != null ? adapter.getItemCount() : 0;
        return Math.max(0, (count - 1) * itemHeight);
    }

    /**
     * Moves the wheel to the given position, clamped to the first and last item. The item
     * nearest to the middle becomes the current one.
     */
    private void setScrollPosition(int position) {
        if (adapter == null || adapter.getItemCount() <= 0) {
            return;
        }
        position = Math.max(0, Math.min(position, getMaxScrollPosition()));

        int item = (position + itemHeight / 2) / itemHeight;
        scrollingOffset = item * itemHeight - position;
        if (item != currentItem) {
            int oldItem = currentItem;
            currentItem = item;
            notifyChangingListeners(oldItem, currentItem);
        }
        invalidate();
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollStart(this);
            }
        }
    }

    /**
     * Settles on the current item, then ends the scrolling.
     */
    private void justify() {
        if (scrollingOffset != 0) {
            isJustifying = true;
            scroller.startScroll(0, getScrollPosition(), 0, scrollingOffset, JUSTIFY_DURATION);
            invalidate();
        } else {
            finishScrolling();
        }
    }

    private void finishScrolling() {
        isJustifying = false;
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollEnd(this);
            }
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            setScrollPosition(scroller.getCurrY());
            if (scroller.isFinished()) {
                if (isJustifying) {
                    scrollingOffset = 0;
                    finishScrolling();
                } else {
                    // The fling has run out; settle on the nearest item.
                    justify();
                }
            } else {
                postInvalidate();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        gestureDetector.onTouchEvent(event);

        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            // Not flinging, so the drag ends here.
            justify();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxLength = adapter != null ? adapter.getMaxTextLength() : 0;
        int desiredWidth = (int) (currentPaint.measureText("0") * Math.max(maxLength, 2))
                + itemHeight + getPaddingLeft() + getPaddingRight();
        int desiredHeight = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        if (adapter != null) {
            int count = adapter.getItemCount();
            // One extra item on each side, so items sliding in are drawn too.
            int range = VISIBLE_ITEMS / 2 + 1;
            float textOffset = -(currentPaint.ascent() + currentPaint.descent()) / 2f;

            canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
            for (int i = -range; i <= range; i++) {
                int index = currentItem + i;
                if (index < 0 || index >= count) {
                    continue;
                }
                String text = adapter.getItem(index);
                if (text == null) {
                    continue;
                }
                float y = centerY + i * itemHeight + scrollingOffset;
                Paint paint = (i == 0) ? currentPaint : itemPaint;
                canvas.drawText(text, centerX, y + textOffset, paint);
            }
            canvas.restore();
        }

        float top = centerY - itemHeight / 2f;
        float bottom = centerY + itemHeight / 2f;
        canvas.drawLine(getPaddingLeft(), top, getWidth() - getPaddingRight(), top, linePaint);
        canvas.drawLine(getPaddingLeft(), bottom, getWidth() - getPaddingRight(), bottom, linePaint);
    }
}
