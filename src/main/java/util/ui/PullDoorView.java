/*
 * A RelativeLayout that the user drags upward like a door, which either snaps back or slides fully
 * away and reports closing. Touches feed a VelocityTracker and a GestureDetector whose
 * GestureHandler turns scroll distances into animateScroll calls on a shared Scroller, and
 * computeScroll applies the scroller's position each frame. On finger up, a fast upward fling or a
 * drag of 150 pixels or more scrolls by the full measured height, sets closed and calls the
 * OnCloseListener; otherwise it animates back to 0. Once closed, touches go straight to
 * RelativeLayout until reset is called.
 */
package util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import app.logging.core.Log2;

public class PullDoorView extends RelativeLayout {

    /**
     * Holds the target scroll position; animateScroll and scrollToOffset work from its final
     * values, not the view's current scroll.
     */
    private Scroller scroller;
    private float downY = 0f;
    /**
     * After closing, onTouchEvent skips all drag handling until reset clears this.
     */
    private boolean closed = false;
    private GestureDetector gestureDetector;
    private VelocityTracker velocityTracker;
    private int viewHeight = 0;
    private OnCloseListener listener;

    public PullDoorView(Context context) {
        this(context, null);
    }

    public PullDoorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullDoorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureHandler());
    }

    protected void animateScroll(int dx, int dy) {
        // Starts from the scroller's final position, so calls made while an animation runs add to
        // its target instead of restarting from the on-screen offset.
        scroller.startScroll(scroller.getFinalX(), scroller.getFinalY(), dx, dy);
        invalidate();
    }

    protected void scrollToOffset(int x, int y) {
        // Converts an absolute target into a delta from the current target, e.g. final Y 300 and
        // target 0 give dy -300.
        int offx = x - scroller.getFinalX();
        int offy = y - scroller.getFinalY();
        animateScroll(offx, offy);
    }

    public void reset(){
        closed = false;
        scrollToOffset(0, 0);
    }

    @Override
    public void computeScroll() {
        // Applies the interpolated position and requests another frame until the scroller reports
        // it has finished.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the spec size from the parent, not the measured height; this is the distance
        // scrolled when the door closes.
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (closed) {
            return super.onTouchEvent(event);
        } else {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getY();
                    return gestureDetector.onTouchEvent(event);
                case MotionEvent.ACTION_MOVE:
                    // A drag upward from the down point, or any drag while already scrolled up,
                    // goes to the gesture detector; pulling down from rest is consumed without
                    // moving the view.
                    if ((event.getY() - downY) < 0 || getScrollY() > 0) {
                        return gestureDetector.onTouchEvent(event);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    gestureDetector.onTouchEvent(event);
                    // A cancelled gesture snaps back to the open position.
                    scrollToOffset(0, 0);
                    return true;
                default:
                    return gestureDetector.onTouchEvent(event);
                case MotionEvent.ACTION_UP:
                    VelocityTracker vt = velocityTracker;      //用户抬起手指的时候：
                    // Units of 1000 give pixels per second, capped at the platform's maximum fling
                    // velocity; negative Y velocity means upward motion, so below -5000 is a fast
                    // upward fling.
                    vt.computeCurrentVelocity(1000, ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity()); //设置units的值为1000，意思为一秒时间内运动了多少个像素
                    int velocityY = (int) vt.getYVelocity();
                    if (velocityY < -5000) {
                        scrollToOffset(0, viewHeight);
                        closed = true;
                        if (null != listener) {
                            listener.close();
                        }
                        return true;
                    }
                    // Without a fast fling the door closes only if dragged at least 150 pixels up,
                    // e.g. scrollY 120 snaps back and 200 slides to viewHeight; either branch then
                    // falls through to super.onTouchEvent.
                    if (getScrollY() < 150) {
                        scrollToOffset(0, 0);
                    } else {
                        scrollToOffset(0, viewHeight);
                        closed = true;
                        if (null != listener) {
                            listener.close();
                        }
                    }
            }
            return super.onTouchEvent(event);
        }
    }

    public void setListener(OnCloseListener listener) {
        this.listener = listener;
    }

    public interface OnCloseListener {
        void close();
    }

    class GestureHandler implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown makes the detector keep tracking the gesture, so later
            // onScroll callbacks arrive.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceY is positive when the finger moves up; half of it minus a small bias is
            // added, e.g. 20.5 gives 20.0 / 2 = 10 pixels and -10 gives -5.25, truncated to -5.
            animateScroll(0, (int) ((distanceY - .5) / 2.));
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log2.log("velocityY" + velocityY);
            return false;
        }
    }
}
