package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import androidx.core.view.MotionEventCompat;

/**
 * A custom ScrollView that takes over touch events as a scroll once a movement
 * goes beyond the touch slop.
 */
public class InterceptableScrollView extends ScrollView {

    private boolean mIsScrolling;
    private boolean mIsBeingDragged;
    private Point lastPoint;
    private Point downPoint;
    //a dynamically calculated value that defines a minimum distance
    // for a movement to be considered as scroll
    private float mTouchSlop;
    private float mStartY;
    private float mLastY;

    public InterceptableScrollView(Context context) {
        super(context);
        init(context);
    }

    public InterceptableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InterceptableScrollView(Context context, AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        final ViewConfiguration vc = ViewConfiguration.get(context);
        // The slop is in pixels, scaled to the screen density.
        mTouchSlop = vc.getScaledTouchSlop();
    }

    /**
     * Override the onInterceptTouchEvent to capture the event from a child view and handle
     * it as a scrolling event if necessary.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // DOWN is never intercepted, so children still get taps. The point is kept as the
                // origin for the slop check.
                downPoint = new Point((int) ev.getX(), (int) ev.getY());
                mIsScrolling = false;
                super.onInterceptTouchEvent(ev);
                return false;
            case MotionEvent.ACTION_MOVE:

                lastPoint = new Point((int)ev.getX(), (int)ev.getY());

                // Check if we're already scrolling, if so, return true, allowing
                // the scroll event to be handled by us.
                if(mIsScrolling){
                    // Once a drag has been taken over, every later MOVE in the gesture stays with
                    // this view.
                    return true;
                }

                // Check to see if we're scrolling or not
                if (calculateDistanceX() > mTouchSlop) {
                    mIsScrolling = true;
                    return true;
                } //else mIsScrolling will still be false.
                break;
            case MotionEvent.ACTION_CANCEL:  //Once the ScrollView has captured the MotionEvent, you will NOT see subsequent MOVE events handled here
            case MotionEvent.ACTION_UP:
                // Clearing the flag on UP or CANCEL makes the next gesture start un-intercepted.
                mIsScrolling = false;
                break;
        }

        return false; // mIsScrolling is false here
    }

    /**
     * Calculate the distance between the down point and the last point.
     */
    private double calculateDistanceX(){
        // Needs downPoint from an earlier DOWN. Coordinates were truncated to int when stored.
        return Math.sqrt(Math.pow(downPoint.x-lastPoint.x, 2) + Math.pow(downPoint.y-lastPoint.y, 2));
    }
}
