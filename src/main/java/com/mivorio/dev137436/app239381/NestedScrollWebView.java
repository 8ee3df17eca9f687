/*
 * A WebView that acts as a nested-scrolling child, so an enclosing nested-scrolling parent can
 * take part of each vertical drag before and after the web content scrolls. Each constructor
 * creates a NestedScrollingChildHelper and enables nested scrolling, and every
 * NestedScrollingChild method forwards to that helper. onTouchEvent starts a vertical nested
 * scroll on down, reports pre-scroll and scroll amounts on each move, and stops on up, cancel or a
 * pointer change. scrollOffset adds up how far the parent moved this view during the current
 * gesture, so later events are shifted back into steady coordinates.
 */
package com.mivorio.dev137436.app239381;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Y of the previous touch event, adjusted for parent movement, used to derive each move's
     * deltaY.
     */
    private int lastTouchY;

    /**
     * Total vertical offset reported by the parent since the last ACTION_DOWN; added to every
     * incoming event.
     */
    private int scrollOffset;
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffsetBuffer = new int[2];

    private NestedScrollingChildHelper nestedHelper;

    public NestedScrollWebView(Context context) {
        super(context);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHelper();
    }

    private void initHelper() {
        // Must run before setNestedScrollingEnabled, which forwards to this helper; all three
        // constructors call it.
        nestedHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Only the touch type is queried, which matches the type used by startNestedScroll and
        // stopNestedScroll below.
        return nestedHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        // A copy that receives the parent offsets and is handed to super on ACTION_MOVE; it is
        // recycled before returning on every path.
        MotionEvent vtev = MotionEvent.obtain(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Offsets belong to one gesture, so they are cleared on each new down.
                scrollOffset = 0;
                break;
        }

        // y is read before the offset is applied, so deltaY is computed from the raw position.
        final int y = (int) ev.getY();
        ev.offsetLocation(0, scrollOffset);

        boolean result = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Positive when the finger moves up: lastTouchY 500 and y 480 give deltaY 20.
                int deltaY = lastTouchY - y;

                // The third argument receives what the parent consumed and the fourth how far this
                // view moved in its window; here they land in scrollOffsetBuffer and
                // scrollConsumed respectively, and the parent's share is removed from deltaY.
                if (dispatchNestedPreScroll(0, deltaY, scrollOffsetBuffer, scrollConsumed)) {
                    deltaY -= scrollOffsetBuffer[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    scrollOffset += scrollConsumed[1];
                }

                int oldY = getScrollY();
                lastTouchY = y - scrollConsumed[1];
                // Clamped only at the top: oldY 10 and deltaY -25 give newScrollY 0, dyConsumed
                // -10 and dyUnconsumed -15, and the -15 is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
                    lastTouchY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    scrollOffset += scrollConsumed[1];
                }
                // The WebView still does its own scrolling from the shifted copy; the numbers
                // above are only what is reported to the parent.
                result = super.onTouchEvent(vtev);
                break;
            }
        }
        vtev.recycle();

        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
