// Stand-in for the SlidingMenu library (not served by any registry): a small replacement with
// only the members this app calls. The menu opens and closes by call (toggle, showMenu,
// showContent); there is no swipe gesture.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the menu (behind) view and the content (above) view. While the menu shows, the content
 * is shifted right so that only the behind offset of it stays on screen.
 */
public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private static final long ANIMATION_DURATION = 250;

    private final FrameLayout behind;
    private final View shadow;
    private final FrameLayout above;

    private boolean menuShowing;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;

    private float fadeDegree;
    private int behindOffset;
    private int shadowWidth;

    /**
     * Set while a touch that began on the visible strip of content is in progress.
     */
    private boolean closingTouch;

    private OnOpenedListener openedListener;
    private OnCloseListener closeListener;

    public SlidingMenu(Context context) {
        super(context);

        behind = new FrameLayout(context);
        behind.setVisibility(View.INVISIBLE);
        addView(behind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        shadow = new View(context);
        shadow.setVisibility(View.INVISIBLE);
        addView(shadow, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));

        above = new FrameLayout(context);
        addView(above, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Replaces the content view.
     */
    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Replaces the menu view.
     */
    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        this.openedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    /**
     * Stored only: this stand-in has no swipe gesture.
     */
    public void setSlidingEnabled(boolean enabled) {
        this.slidingEnabled = enabled;
    }

    /**
     * Stored only: this stand-in has no swipe gesture.
     */
    public void setTouchModeAbove(int mode) {
        this.touchModeAbove = mode;
    }

    /**
     * The menu is dimmed by this degree (0..1) while it is being hidden.
     */
    public void setFadeDegree(float degree) {
        this.fadeDegree = degree;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        shadow.getLayoutParams().width = shadowWidth;
        shadow.requestLayout();
        updatePositions();
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    /**
     * Sets how much of the content stays visible while the menu shows.
     */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
        behind.requestLayout();
        updatePositions();
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent(true);
        } else {
            showMenu(true);
        }
    }

    public void showMenu(boolean animate) {
        if (menuShowing) {
            return;
        }
        menuShowing = true;
        behind.setVisibility(View.VISIBLE);
        shadow.setVisibility(View.VISIBLE);
        moveTo(menuOffset(), animate, new Runnable() {
            @Override
            public void run() {
                if (openedListener != null) {
                    openedListener.onOpened();
                }
            }
        });
    }

    public void showContent(boolean animate) {
        if (!menuShowing) {
            return;
        }
        menuShowing = false;
        moveTo(0, animate, new Runnable() {
            @Override
            public void run() {
                behind.setVisibility(View.INVISIBLE);
                shadow.setVisibility(View.INVISIBLE);
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
    }

    /**
     * While the menu shows, a tap on the visible strip of content closes the menu. Views added on
     * top of the menu (see addView) keep their touches while visible.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            closingTouch = menuShowing && !hasVisibleViewOnTop()
                    && event.getX() >= above.getTranslationX();
        }
        return closingTouch || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!closingTouch) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            closingTouch = false;
            if (action == MotionEvent.ACTION_UP) {
                showContent(true);
            }
        }
        return true;
    }

    private boolean hasVisibleViewOnTop() {
        for (int i = indexOfChild(above) + 1; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePositions();
    }

    private int menuOffset() {
        return Math.max(0, getWidth() - behindOffset);
    }

    private void updatePositions() {
        float x = menuShowing ? menuOffset() : 0;
        above.animate().cancel();
        shadow.animate().cancel();
        above.setTranslationX(x);
        shadow.setTranslationX(x - shadowWidth);
        behind.setAlpha(1f);
    }

    private void moveTo(int x, boolean animate, final Runnable endAction) {
        // The menu is at full strength when open and dimmed by the fade degree when closed.
        float behindAlpha = x > 0 ? 1f : 1f - fadeDegree;
        if (animate) {
            above.animate().translationX(x).setDuration(ANIMATION_DURATION).withEndAction(endAction);
            shadow.animate().translationX(x - shadowWidth).setDuration(ANIMATION_DURATION);
            behind.animate().alpha(behindAlpha).setDuration(ANIMATION_DURATION);
        } else {
            above.setTranslationX(x);
            shadow.setTranslationX(x - shadowWidth);
            behind.setAlpha(behindAlpha);
            endAction.run();
        }
    }
}
