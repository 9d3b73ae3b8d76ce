/*
 * Draws a pulsing rounded-rectangle glow behind its child views. Three endlessly repeating
 * 1.5-second animators drive three progress fields, and onDraw draws one translucent ring per
 * field that grows outward from the inset to the view edge while fading. A solid gradient rounded
 * rectangle is then drawn over them at the inset. startAnimations must be called for the rings to
 * move, and stopAnimations cancels them.
 */
package com.evdavan.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import util.rxview.DensityUtil;

public class RippleBackground extends RelativeLayout {

    private Paint paint;

    float firstProgress;
    float secondProgress;
    float thirdProgress;

    ValueAnimator firstAnimator;
    ValueAnimator secondAnimator;
    ValueAnimator thirdAnimator;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        if (isInEditMode()) {
            return;
        }
        // A layout does not call onDraw by default, so drawing must be enabled for the rings to
        // appear.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#FF3019"));
        paint.setAlpha(30);

        // The rings use a margin of three times 5 dp; inset and cornerRadius are set here after
        // their field initializers have run, so these values stay in place.
        inset = 3 * DensityUtil.dpToPx(getContext(), 5);
        cornerRadius = DensityUtil.dpToPx(getContext(), 50);
    }

    /**
     * These defaults apply only in the layout editor, where initPaint returns before setting them.
     */
    private float inset = 0;
    private float cornerRadius = 100f;

    /**
     * All three animators share the 1.5-second period but use different easing, so the rings
     * spread apart as they grow.
     */
    public void startAnimations() {
        firstAnimator = ValueAnimator.ofFloat(0, 1);
        firstAnimator.setDuration(1500);
        firstAnimator.setRepeatCount(ValueAnimator.INFINITE);
        firstAnimator.setInterpolator(new DecelerateInterpolator());
        firstAnimator.addUpdateListener(valueAnimator -> updateFirstProgress(valueAnimator));
        firstAnimator.start();


        secondAnimator = ValueAnimator.ofFloat(0, 1);
        secondAnimator.setDuration(1500);
        secondAnimator.setRepeatCount(ValueAnimator.INFINITE);
        secondAnimator.setInterpolator(new LinearInterpolator());
        secondAnimator.addUpdateListener(valueAnimator -> updateSecondProgress(valueAnimator));
        secondAnimator.start();

        thirdAnimator = ValueAnimator.ofFloat(0, 1);
        thirdAnimator.setDuration(1500);
        thirdAnimator.setRepeatCount(ValueAnimator.INFINITE);
        thirdAnimator.setInterpolator(new AccelerateInterpolator());
        thirdAnimator.addUpdateListener(valueAnimator -> updateThirdProgress(valueAnimator));
        thirdAnimator.start();
    }

    private void updateFirstProgress(ValueAnimator valueAnimator) {
        firstProgress = (float) valueAnimator.getAnimatedValue();
    }

    private void updateSecondProgress(ValueAnimator valueAnimator) {
        secondProgress = (float) valueAnimator.getAnimatedValue();
    }

    /**
     * Only this update calls invalidate; the first two animators just store their values, which
     * are picked up in the same redraw.
     */
    private void updateThirdProgress(ValueAnimator valueAnimator) {
        thirdProgress = (float) valueAnimator.getAnimatedValue();
        invalidate();
    }

    /**
     * Cancels and drops each animator, so a later startAnimations builds fresh ones.
     */
    public void stopAnimations() {
        if (firstAnimator != null) {
            firstAnimator.cancel();
            firstAnimator = null;
        }
        if (secondAnimator != null) {
            secondAnimator.cancel();
            secondAnimator = null;
        }
        if (thirdAnimator != null) {
            thirdAnimator.cancel();
            thirdAnimator = null;
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clears the gradient left on the shared paint by the previous frame so the rings are
        // drawn in the flat color.
        paint.setShader(null);

        // Opacity falls as a ring grows, for example progress 0.5 gives alpha 50 out of 255.
        paint.setAlpha((int) (100 * (1.0F - firstProgress)));

        // The offset shrinks from inset to 0, so the ring grows from the inner rectangle to the
        // full view; at progress 0.5 each side sits inset / 2 from the edge.
        float maxRadius1 = inset - firstProgress * inset;
        float leftBgTop1 = maxRadius1;
        float rightBgTop1 = getWidth() - maxRadius1;
        float bottomBgTop1 = getHeight() - maxRadius1;
        canvas.drawRoundRect(leftBgTop1, leftBgTop1, rightBgTop1, bottomBgTop1, cornerRadius, cornerRadius, paint);

        paint.setAlpha((int) (100 * (1.0F - secondProgress)));
        float maxRadius2 = inset - secondProgress * inset;
        float leftBgTop2 = maxRadius2;
        float rightBgTop2 = getWidth() - maxRadius2;
        float bottomBgTop2 = getHeight() - maxRadius2;
        canvas.drawRoundRect(leftBgTop2, leftBgTop2, rightBgTop2, bottomBgTop2, cornerRadius, cornerRadius, paint);

        paint.setAlpha((int) (100 * (1.0F - thirdProgress)));
        float maxRadius3 = inset - thirdProgress * inset;
        float leftBgTop3 = maxRadius3;
        float rightBgTop3 = getWidth() - maxRadius3;
        float bottomBgTop3 = getHeight() - maxRadius3;
        canvas.drawRoundRect(leftBgTop3, leftBgTop3, rightBgTop3, bottomBgTop3, cornerRadius, cornerRadius, paint);

        float leftBgTopF = inset;
        float rightBgTopF = getWidth() - inset;
        float bottomBgTopF = getHeight() - inset;

        // The gradient body is drawn last at full opacity, covering every ring inside the inset so
        // only their outer parts stay visible.
        paint.setAlpha(255);
        paint.setShader(new LinearGradient(0, inset, 0, getHeight() - inset, Color.parseColor("#FF3019"), Color.parseColor("#FF1D86"), Shader.TileMode.MIRROR));
        canvas.drawRoundRect(leftBgTopF, leftBgTopF, rightBgTopF, bottomBgTopF, cornerRadius, cornerRadius, paint);
    }
}
