/*
 * A custom View that draws a wheel of texts around its centre. Drags move offset directly, and
 * flings start the OverScroller; computeScroll then copies its position into offset on each frame.
 * When a fling ends, or a finger lifts without one, snap scrolls to the nearest multiple of
 * itemHeight. settle then turns that position into an index and tells the listener when the index
 * changed. The flinging and snapping flags tell computeScroll which of these two steps comes next
 * once the scroller stops.
 */
package util.pickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: a vertical list of texts scrolled by drag or fling, the item in the middle being
 * the selected one. Scrolling always comes to rest on an item; the listener is then told its index
 * when it differs from the last one. With canLoop the list repeats endlessly, otherwise it stops at
 * its ends.
 */
public class LoopView extends View {

    /**
     * centerPaint draws the item in the middle band and sets itemHeight. outerPaint draws the rest
     * smaller and faded.
     */
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    /**
     * setDataList keeps the given list itself.
     */
    private List<String> items = new ArrayList<>();
    private boolean canLoop = true;
    private float lineSpacingMultiplier = 2.0f;
    private LoopListener loopListener;

    /** Scroll position in px: item i is in the middle when offset == i * itemHeight. */
    private int offset;
    /**
     * This is the last index set or reported; settle compares against it so the same index isn't
     * reported twice.
     */
    private int selectedIndex;
    private boolean flinging;
    private boolean snapping;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 18sp is converted to pixels for this display.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        centerPaint.setTextSize(textSize);
        centerPaint.setColor(Color.WHITE);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setTextSize(textSize * 0.9f);
        outerPaint.setColor(Color.WHITE);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0x33FFFFFF);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stopping the scroller and clearing both flags means a new touch cancels any
                // fling or snap under way, so computeScroll won't snap or settle for it
                // afterwards.
                scroller.forceFinished(true);
                flinging = false;
                snapping = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is positive when the finger moves up, which raises offset and brings
                // later items to the middle.
                scrollBy(Math.round(distanceY));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                flinging = true;
                // The velocity is negated so a downward fling lowers offset, within the same
                // bounds that scrollBy uses.
                scroller.fling(0, offset, 0, Math.round(-velocityY), 0, 0, minOffset(), maxOffset());
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    public void setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
        invalidate();
    }

    /** The height of an item as a multiple of the text height. */
    public void setLineSpacingMultiplier(float multiplier) {
        this.lineSpacingMultiplier = multiplier;
        // offset is rebuilt because itemHeight just changed; otherwise the middle item would drift
        // off its slot.
        offset = selectedIndex * itemHeight();
        invalidate();
    }

    public void setLoopListener(LoopListener listener) {
        this.loopListener = listener;
    }

    public void setDataList(List<String> list) {
        items = list == null ? new ArrayList<>() : list;
        // An index past the end of the new list falls back to the first item.
        if (selectedIndex >= items.size()) {
            selectedIndex = 0;
        }
        offset = selectedIndex * itemHeight();
        invalidate();
    }

    /** Shows the item of the given index in the middle, without telling the listener. */
    public void setInitPosition(int position) {
        scroller.forceFinished(true);
        selectedIndex = position;
        offset = position * itemHeight();
        invalidate();
    }

    private int itemHeight() {
        Paint.FontMetrics fm = centerPaint.getFontMetrics();
        // Math.max keeps the height at least 1, since snap, settle and onDraw divide by it. For
        // example, a 24px text height at 2.0 gives 48.
        return Math.max(1, Math.round((fm.descent - fm.ascent) * lineSpacingMultiplier));
    }

    private int minOffset() {
        // Looping uses half the int range as bounds, leaving room for offset + dy in scrollBy
        // before overflow.
        return canLoop ? Integer.MIN_VALUE / 2 : 0;
    }

    private int maxOffset() {
        // Without looping, offset runs from the first item to the last; Math.max gives 0 for an
        // empty list.
        return canLoop ? Integer.MAX_VALUE / 2 : Math.max(0, (items.size() - 1) * itemHeight());
    }

    private void scrollBy(int dy) {
        offset = Math.max(minOffset(), Math.min(maxOffset(), offset + dy));
        invalidate();
    }

    private int indexAt(int position) {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        if (canLoop) {
            // The double modulo maps negative positions into range: -1 with 5 items gives (-1 % 5
            // + 5) % 5 = 4.
            return ((position % size) + size) % size;
        }
        // Positions past either end give -1, so nothing is drawn or reported there.
        return position >= 0 && position < size ? position : -1;
    }

    /** Scrolls to the nearest item. */
    private void snap() {
        int h = itemHeight();
        // With h = 48 and offset = 70: 70 / 48 ≈ 1.46 rounds to 1, so the target is 48 and the
        // scroll is -22 over 200 ms.
        int target = Math.round(offset / (float) h) * h;
        if (target != offset) {
            snapping = true;
            // snapping makes computeScroll call settle once this animation ends.
            scroller.startScroll(0, offset, 0, target - offset, 200);
            postInvalidateOnAnimation();
        } else {
            // Already aligned, so the item is settled at once, with no animation.
            settle();
        }
    }

    private void settle() {
        // Nothing is reported for an empty list or a position outside a non-looping list.
        int index = indexAt(Math.round(offset / (float) itemHeight()));
        if (index >= 0 && index != selectedIndex) {
            selectedIndex = index;
            if (loopListener != null) {
                loopListener.onItemSelect(index);
            }
        }
    }

    @Override
    public void computeScroll() {
        // The order is fling, then snap, then settle: each finished animation triggers the next
        // step through its flag.
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            postInvalidateOnAnimation();
        } else if (flinging) {
            flinging = false;
            snap();
        } else if (snapping) {
            snapping = false;
            settle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // gestureDetector runs first, so flinging already reflects this event. If a fling just
        // started, it snaps when it ends; otherwise the lift snaps now.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flinging) {
            snap();
        }
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            // This keeps a scrolling parent from taking over the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.isEmpty()) {
            return;
        }
        int h = itemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, linePaint);
        canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, linePaint);

        // floor keeps negative offsets right: offset -10 with h = 48 gives base -1.
        int base = (int) Math.floor(offset / (float) h);
        // Enough rows are drawn to cover half the view above and below, plus one spare.
        int half = (int) Math.ceil(getHeight() / (2f * h)) + 1;
        for (int position = base - half; position <= base + half; position++) {
            int index = indexAt(position);
            if (index < 0) {
                continue;
            }
            // y is the centre of this item's slot, measured from the view's centre.
            float y = centerY + (position * h - offset);
            // distance is 0 at the centre and 1 at the top or bottom edge, so outer alpha fades
            // from 150 to 0.
            float distance = Math.abs(y - centerY) / (getHeight() / 2f);
            Paint paint = Math.abs(y - centerY) < h / 2f ? centerPaint : outerPaint;
            // Alpha is set on the shared paints at every draw, since both kinds of item reuse
            // them.
            paint.setAlpha(paint == centerPaint ? 255 : Math.max(0, Math.round(150 * (1 - distance))));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Shifting by half of ascent plus descent centres the text vertically on y.
            canvas.drawText(items.get(index), centerX, y - (fm.ascent + fm.descent) / 2f, paint);
        }
    }
}
