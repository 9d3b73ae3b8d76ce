/*
 * Animates a breathing guide: eight gradient-filled discs orbit the centre, spreading out and
 * turning during an inhale phase and drawing back in during an exhale phase. A Handler on the main
 * looper posts message 99 once a second. Each tick counts down the current phase, switches phase
 * through getNextState (which also starts the matching animator), and reports phase, countdown and
 * progress to the listener. setMode sets the pattern and length before start. pause and resume
 * stop and restart both the tick and the animator, and reset returns everything to the lead-in
 * state.
 */
package com.evdavan.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import util.rxview.DensityUtil;

public class BreatheView extends View {

    BreatheListener listener;
    private Context context;
    private int width;
    private int height;
    private Paint paint;
    private int dotCount = 8;
    private float orbitRadius = 0f;
    ValueAnimator animator;
    private float rotation = 0f;
    private int cycles = 3;
    /**
     * Ticks in the whole session, including the three-second lead-in counted down from countdown's
     * starting value of 3.
     */
    private int totalCount = 60;
    private int mode = 0;
    private int elapsed = 0;
    private int phase = -1;  // 0 = expand (吸), 1 = hold (吸), 2 = shrink (呼), 3 = hold (呼)
    private int countdown = 3;
    private int startColor = Color.parseColor("#80FFF0");
    private int endColor = Color.parseColor("#B66CFF");
    /**
     * Time of the last tick in milliseconds, except between pause and resume, where it holds the
     * delay left until the next tick.
     */
    private long lastTickTime = 0;

    /**
     * Bound to the main looper, so ticks run on the UI thread alongside drawing and animator
     * updates.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 99) {
                lastTickTime = System.currentTimeMillis();
                // The session is over: report phase -2 and progress 0 of 100, and post no further
                // tick, which stops the loop.
                if (elapsed >= totalCount) {
                    if (listener != null) {
                        listener.onPhaseChanged(-2, -2);
                        listener.onProgress(0, 100);
                    }
                    return;
                }

                countdown--;
                elapsed++;

                // Last second of the session: report it without advancing the phase, so no new
                // animation starts, then post one more tick that lands in the finish branch above.
                // With mode 0 and 60 seconds, totalCount is 60 and this tick ends the third exhale
                // with countdown 0.
                if (totalCount - elapsed < 1) {
                    if (listener != null) {
                        listener.onPhaseChanged(phase, countdown);
                        listener.onProgress(elapsed - 3, totalCount - 3);
                    }
                    Message message = handler.obtainMessage();
                    message.what = 99;
                    handler.sendMessageDelayed(message, 1000);
                    return;
                }

                // A phase ends when its countdown reaches zero. getNextState loads the next
                // phase's length, so the listener sees the new phase with its full count.
                if (countdown <= 0) {
                    getNextState();
                }
                if (listener != null) {
                    listener.onPhaseChanged(phase, countdown);
                    // Progress leaves out the lead-in: ticks 1 to 3 give -2, -1 and 0, and the
                    // last tick gives totalCount - 3 out of totalCount - 3.
                    listener.onProgress(elapsed - 3, totalCount - 3);
                }
                Message message = handler.obtainMessage();
                message.what = 99;
                handler.sendMessageDelayed(message, 1000);
            }
        }
    };

    private boolean running = false;

    /**
     * Phase -1 is the lead-in and always moves to a four-second inhale. After that each mode
     * repeats its own sequence. An animator starts only on phases 0 and 2, and its duration equals
     * the phase length, so the discs stop moving as the countdown ends.
     */
    private void getNextState() {
        if (phase == -1) {
            phase = 0;
            countdown = 4;
            animateExpand(countdown);
            return;
        }
        switch (mode) {
            // Mode 0: inhale 4, hold 7, exhale 8, a 19-second cycle with no hold after exhaling.
            case 0:
                if (phase == 0) {
                    phase = 1;
                    countdown = 7;
                } else if (phase == 1) {
                    phase = 2;
                    countdown = 8;
                    animateShrink(countdown);
                } else if (phase == 2) {
                    phase = 0;
                    countdown = 4;
                    animateExpand(countdown);
                }
                break;
            // Mode 1: four phases of 4 seconds each, a 16-second cycle.
            case 1:
                if (phase == 0) {
                    phase = 1;
                    countdown = 4;
                } else if (phase == 1) {
                    phase = 2;
                    countdown = 4;
                    animateShrink(countdown);
                } else if (phase == 2) {
                    phase = 3;
                    countdown = 4;
                } else if (phase == 3) {
                    phase = 0;
                    countdown = 4;
                    animateExpand(countdown);
                }
                break;
            // Mode 2: inhale 4 and exhale 4 with no holds, an 8-second cycle.
            case 2:
                if (phase == 0) {
                    phase = 2;
                    countdown = 4;
                    animateShrink(countdown);
                } else if (phase == 2) {
                    phase = 0;
                    countdown = 4;
                    animateExpand(countdown);
                }
                break;
        }
    }

    public BreatheView(Context context) {
        this(context, null);
    }

    public BreatheView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BreatheView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaint();
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void animateExpand(int duration) {
        cancelAnimator();
        // ObjectAnimator.ofFloat here is the inherited ValueAnimator factory with no target, so
        // the value reaches the view only through the update listener; duration is the phase
        // length in seconds times 1000.
        animator = ObjectAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration * 1000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            onExpandUpdate(animation);
        });
        animator.start();
    }

    private void animateShrink(int duration) {
        cancelAnimator();
        animator = ObjectAnimator.ofFloat(1f, 0f);
        animator.setDuration(duration * 1000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            onShrinkUpdate(animation);
        });
        animator.start();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setAlpha(100);
    }

    private void onExpandUpdate(ValueAnimator animation) {
        float v = (float) animation.getAnimatedValue();
        // Orbit radius grows from 0 to a quarter of the width while the pattern turns half a turn,
        // from 0 to 180 degrees.
        orbitRadius = width * v / 4f;
        rotation = 180 * v;
        invalidate();
    }

    private void onShrinkUpdate(ValueAnimator animation) {
        float v = (float) animation.getAnimatedValue();
        orbitRadius = width * v / 4f;
        // v falls from 1 to 0, so the orbit shrinks back to 0 and rotation continues from 180 to
        // 360 degrees instead of turning back. 360 draws the same as the 0 that the next inhale
        // starts from.
        rotation = 180 + 180 * (1 - v);
        invalidate();
    }

    private int measureDimension(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);  // 获取测量模式
        int specSize = MeasureSpec.getSize(measureSpec);  // 获取测量大小
        int result = specSize;
        // 如果测量模式不是EXACTLY（即不是精确测量）
        if (specMode != MeasureSpec.EXACTLY) {
            // 获取默认尺寸
            int defaultSize = DensityUtil.dpToPx(context, 300);
            // 如果测量模式是AT_MOST，取默认尺寸和测量大小中较小的一个
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(defaultSize, specSize);
            } else {
                result = defaultSize;
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 将画布移动到中心点
        canvas.translate(width / 2f, height / 2f);
        canvas.rotate(rotation);
        for (int i = 0; i < dotCount; i++) {
            // Eight discs sit 45 degrees apart.
            double angle = Math.toRadians(i * (360f / dotCount)); // 角度转弧度
            float x = (float) (orbitRadius * Math.cos(angle));
            float y = (float) (orbitRadius * Math.sin(angle));
            // Each disc has radius width/4, so at the full orbit of width/4 its outer edge reaches
            // width/2, the view edge. With width 800, the orbit is 200 and the discs reach 400
            // from the centre.
            canvas.drawCircle(x, y, width / 4f, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = measureDimension(widthMeasureSpec);
        height = measureDimension(heightMeasureSpec);
        // Forces a square of the smaller side, so the orbit and discs scaled from width also fit
        // the height.
        if (width < height) {
            height = width;
        } else {
            width = height;
        }
        setMeasuredDimension(width, height);
        // The gradient spans the final square size, so it is rebuilt after every measure.
        updateGradient(startColor, endColor);
    }

    private void updateGradient(int startColor, int endColor) {
        // Coordinates are relative to the centre because onDraw translates the canvas there before
        // drawing.
        Shader mShader = new LinearGradient(-width / 2f, -height / 2f, width / 2f, height / 2f,  // 渐变填充 x0 y0 x1 y1
                startColor, endColor, // 开始和结束的颜色
                Shader.TileMode.MIRROR
        );
        paint.setShader(mShader);
    }

    public void pause() {
        handler.removeMessages(99);
        // Reuses lastTickTime to hold the rest of the current second: paused 400 ms after a tick,
        // it stores 600, which resume uses as the delay.
        lastTickTime = 1000 - (System.currentTimeMillis() - lastTickTime);
        if (animator != null) {
            animator.pause();
        }
    }

    public void resume() {
        Message message = handler.obtainMessage();
        message.what = 99;
        // Sends the pending tick after the saved remainder, then sets lastTickTime to now as the
        // reference for the next pause.
        handler.sendMessageDelayed(message, lastTickTime);
        lastTickTime = System.currentTimeMillis();
        if (animator != null) {
            animator.resume();
        }
    }

    public void setListener(BreatheListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the colours only; the shader is rebuilt with them in the next onMeasure.
     */
    public void setColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    /**
     * Sets the pattern and rounds the session down to whole cycles plus the 3-second lead-in: mode
     * 1 with 60 seconds gives 3 cycles and totalCount 51. A mode other than 0 to 2 keeps the
     * previous cycles and totalCount. Call this before start, because the running tick reads
     * totalCount.
     */
    public void setMode(int mode, int totalSeconds) {
        this.mode = mode;
        elapsed = 0;
        switch (mode) {
            case 0:
                cycles = totalSeconds / 19;
                totalCount = cycles * 19 + 3;
                break;
            case 1:
                cycles = totalSeconds / 16;
                totalCount = cycles * 16 + 3;
                break;
            case 2:
                cycles = totalSeconds / 8;
                totalCount = cycles * 8 + 3;
                break;
        }
    }

    public void start() {
        if (running) {
            // Restarting while running first clears the tick, animator and counters, so a second
            // tick chain is not added.
            reset();
        }
        running = true;
        if (listener != null) {
            // After construction or reset, this reports the lead-in state: phase -1 with countdown
            // 3.
            listener.onPhaseChanged(phase, countdown);
        }
        Message message = handler.obtainMessage();
        message.what = 99;
        // The first tick comes one second later and counts the lead-in down to 2.
        handler.sendMessageDelayed(message, 1000);
        lastTickTime = System.currentTimeMillis();
    }

    public void reset() {
        running = false;
        handler.removeMessages(99);
        elapsed = 0;
        phase = -1;
        countdown = 3;
        cancelAnimator();
        orbitRadius = 0f;
        rotation = 0f;
        invalidate();
        if (listener != null) {
            // Phase -2 with countdown 0 marks a stopped view, distinct from the -2, -2 sent when a
            // session finishes.
            listener.onPhaseChanged(-2, 0);
        }
    }

    public interface BreatheListener {
        void onPhaseChanged(int phase, int countdown);

        void onProgress(int progress, int totalCount);
    }

}
