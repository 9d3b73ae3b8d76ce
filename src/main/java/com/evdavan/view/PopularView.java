/*
 * Draws a fixed field of fifteen copies of one star bitmap. Each copy has its own scale, a
 * horizontal position given as a fraction of the view width, a vertical position in dp, and an
 * opacity. A repeating 0→1→0 float animator, once created and started, feeds its per-frame change
 * into every star's alpha. Each star then fades up and down between roughly 0.05 and 0.95, and the
 * view redraws on every frame. The animator is built in setupAnimator and run through
 * startFloating, and the four floating controls act only while the started flag is set. Without an
 * exact size from the parent, the view measures to 300 dp.
 */
package com.evdavan.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

import com.evdavan.aio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import util.rxview.DensityUtil;

public class PopularView extends View {

    /**
     * All stars are added once in initStars; after that, drawing and animation change only their
     * alpha and fadingOut.
     */
    private List<Star> stars = new ArrayList<>();

    private int viewWidth;
    private int viewHeight;
    private Paint paint;
    /**
     * Gates the animator setup at the end of initStars and every pause, resume, start and stop
     * call.
     */
    private boolean started = false;
    private ValueAnimator animator;
    /**
     * Last animated value seen, which lets updateStars turn absolute progress into a per-frame
     * step.
     */
    private float lastProgress = 0;
    private Context context;
    Random random = new Random();

    public PopularView(Context context) {
        this(context, null);
    }

    public PopularView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PopularView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initStars();
    }

    private void initStars() {
        paint = new Paint();
        paint.setAntiAlias(true);

        // Decoded once; each Star gets its own scaled copy, so ratios below 1 shrink the star.
        Bitmap bitmap_star = BitmapFactory.decodeResource(getResources(), R.drawable.bling_star);
        // Arguments are x as a fraction of width, y in dp, starting alpha and scale. Stars that
        // start at 1.0 alpha are above 0.95, so they begin fading out on the first update.
        stars.add(new Star(0.15f, 35, 0.1f, scaleBitmap(bitmap_star, 0.8f)));
        stars.add(new Star(0.25f, 50, 1.0f, scaleBitmap(bitmap_star, 0.7f)));
        stars.add(new Star(0.78f, 70, 0.4f, scaleBitmap(bitmap_star, 1.0f)));
        stars.add(new Star(0.9f, 100, 1.0f, scaleBitmap(bitmap_star, 0.9f)));
        stars.add(new Star(0.3f, 160, 0.6f, scaleBitmap(bitmap_star, 0.7f)));
        stars.add(new Star(0.5f, 210, 0.9f, scaleBitmap(bitmap_star, 0.8f)));

        stars.add(new Star(0.05f, 100, 0.2f, scaleBitmap(bitmap_star, 0.5f)));
        stars.add(new Star(0.04f, 190, 0.8f, scaleBitmap(bitmap_star, 0.7f)));
        stars.add(new Star(0.2f, 195, 0.1f, scaleBitmap(bitmap_star, 0.5f)));
        stars.add(new Star(0.4f, 220, 0.9f, scaleBitmap(bitmap_star, 0.6f)));
        stars.add(new Star(0.55f, 80, 0.6f, scaleBitmap(bitmap_star, 0.6f)));

        stars.add(new Star(0.52f, 140, 0.9f, scaleBitmap(bitmap_star, 0.7f)));
        stars.add(new Star(0.68f, 180, 0.1f, scaleBitmap(bitmap_star, 0.4f)));
        stars.add(new Star(0.9f, 30, 0.7f, scaleBitmap(bitmap_star, 0.4f)));
        stars.add(new Star(0.85f, 160, 1.0f, scaleBitmap(bitmap_star, 0.4f)));

        if(!started) {
            return;
        }
        setupAnimator();
    }

    /**
     * Progress runs 0→1→0 over each 3 s cycle, so its absolute change is the same step whether it
     * is rising or falling. Each cycle restarts at 0, where the last one ended, so no jump reaches
     * the alphas.
     */
    private void updateStars(ValueAnimator valueAnimator) {
        float progress = (float) valueAnimator.getAnimatedValue();
        float dis = Math.abs(lastProgress - progress);
        lastProgress = progress;
        for (Star star: stars) {
            // Direction flips at the thresholds before the step is applied: a star at 0.96
            // switches to fading out, and one at 0.04 switches to fading in. For example, alpha
            // 0.50 fading in with a step of 0.011 becomes 0.511.
            if(star.alpha >= 0.95f) {
                star.fadingOut = true;
            } else if(star.alpha < 0.05f) {
                star.fadingOut = false;
            }

            if(star.fadingOut) {
                star.alpha -= dis;
            } else {
                star.alpha += dis;
            }
        }
        invalidate();
    }

    /**
     * EXACTLY uses the given size; otherwise the result is 300 dp, capped by the limit under
     * AT_MOST. For example, density 3 gives 900 px, and an AT_MOST limit of 600 px yields 600.
     */
    private int measureSize(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = DensityUtil.dpToPx(context, 300);
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }

        return result;
    }

    /**
     * Returns a bitmap scaled uniformly by ratio with filtering on; a 40 px star at 0.5 comes out
     * about 20 px.
     */
    private Bitmap scaleBitmap(Bitmap origin, float ratio) {
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
    }

    /**
     * Cancels and replaces any earlier animator; the new one is only configured here and does not
     * run until startFloating calls start().
     */
    public void setupAnimator() {
        if(null != animator) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1, 0);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this::updateStars);
    }

    /**
     * Each of the four floating controls needs started to be set and an animator to exist, and
     * otherwise returns without effect.
     */
    public void pauseFloating() {
        if(!started) {
            return;
        }

        if (null != animator) {
            animator.pause();
        }
    }

    public void resumeFloating() {
        if(!started) {
            return;
        }

        if (null != animator) {
            animator.resume();
        }
    }

    public void startFloating() {
        if(!started) {
            return;
        }

        if (null != animator) {
            animator.start();
        }
    }

    public void stopFloating() {
        if(!started) {
            return;
        }

        if (null != animator) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Star star : stars) {
            // Alpha from 0 to 1 maps to paint alpha 0 to 255; for example, 0.4 gives 102.
            paint.setAlpha((int) (star.alpha * 255));
            // This point is the bitmap's top-left corner; x follows the measured width, while y is
            // a fixed dp distance from the top, independent of the view height.
            canvas.drawBitmap(star.bitmap, star.xRatio * viewWidth, DensityUtil.dpToPx(context, star.yDp * 1.0f),
                    paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // viewWidth is kept for onDraw; both axes go through the same 300 dp default.
        viewWidth = measureSize(widthMeasureSpec);
        viewHeight = measureSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public static class Star {
        public float xRatio;
        public int yDp;
        public float alpha;
        public Bitmap bitmap;
        /**
         * Starts false, so stars below 0.95 begin by brightening.
         */
        public boolean fadingOut;

        public Star(float xRatio, int yDp, float alpha, Bitmap bitmap) {
            this.xRatio = xRatio;
            this.yDp = yDp;
            this.alpha = alpha;
            this.bitmap = bitmap;
        }
    }

    public static class StarConfig {
        public long lifetime = 1000;
        public long startTime = System.currentTimeMillis();
        public int originX;
        public int originY;
        public float alpha;
        public boolean visible;
        public Bitmap bitmap;

        public StarConfig(int originX, int originY, float alpha, Bitmap bitmap, long lifeTime) {
            this.originX = originX;
            this.originY = originY;
            this.alpha = alpha;
            this.bitmap = bitmap;
            this.lifetime = lifeTime;
        }
    }
}
