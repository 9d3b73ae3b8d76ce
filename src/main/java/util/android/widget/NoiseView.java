/*
 * Draws three horizontally scrolling wave curves centred in the view, stroked with a horizontal
 * colour gradient. onMeasure fixes the size, the base amplitude and the x range, and rebuilds the
 * shader. A repeating wave animator advances the phase, recomputes the three amplitudes and
 * invalidates, so onDraw rebuilds the paths through waveValue. A second repeating animator moves
 * the amplitude factor towards perHeight, which setPerHeight takes as a percentage. The wave
 * animator is only created at construction, so nothing moves until startAnimations is called;
 * stopAnimations cancels both animators.
 */
package util.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

import util.rxview.DensityUtil;

public class NoiseView extends View {
    private Context context;
    private Path centerPath;
    private Path upperPath;//上浮波浪轨迹
    private Path lowerPath;//下移波浪轨迹
    private Paint paint;
    private int measuredWidth;
    private int measuredHeight;

    private double baseAmplitude = 0;//波浪基本振幅
    /**
     * Scale factor applied to baseAmplitude on every wave frame. Only the transition animator
     * changes it, stepping it towards perHeight.
     */
    private float amplitude = 0.2f;
    /**
     * Target for amplitude as a fraction of baseAmplitude; setPerHeight divides its argument by
     * 100, so 50 gives 0.5.
     */
    private float perHeight = 0.2f;
    private double waveNumber;//波浪的波数
    private double phase = 0;//偏移量,初始为0,每次使用x-phase
    /**
     * Horizontal extent of the curves relative to the view centre, set in onMeasure to plus or
     * minus width/1.3. For a width of 260 this is -200..200 while the view only spans -130..130,
     * so the faded ends fall outside the visible area.
     */
    private double xMin;
    private double xMax;
    private double centerAmplitude = 0;//波浪振幅
    private double upperAmplitude = 0;//波浪振幅
    private double lowerAmplitude = 0;//波浪振幅
    private ValueAnimator waveAnimator;
    private ValueAnimator transitionAnimator;

    public NoiseView(Context context) {
        this(context,null);
    }

    public NoiseView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public NoiseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initialize();
    }

    /**
     * Interpolation start and distance for the current 100 ms transition cycle; both are re-aimed
     * at each repeat.
     */
    float startAmplitude = 0.2f;
    float amplitudeDelta = 0;
    /**
     * Each 100 ms cycle moves amplitude linearly from startAmplitude to
     * startAmplitude+amplitudeDelta. At every repeat the delta is recomputed from the current
     * amplitude towards perHeight, so a new perHeight takes effect within one cycle. Until the
     * first repeat, the values left from the previous run are used (0 delta initially, which holds
     * amplitude still).
     */
    private void startTransition(){
        // Cancelling first stops two animators from writing amplitude at once when startAnimations
        // is called repeatedly.
        if(transitionAnimator != null) {
            transitionAnimator.cancel();
        }
        transitionAnimator = ValueAnimator.ofFloat(0, 1);
        transitionAnimator.setDuration(100);
        transitionAnimator.setRepeatCount(ValueAnimator.INFINITE);
        transitionAnimator.setInterpolator(new LinearInterpolator());
        transitionAnimator.addUpdateListener(animation ->  onAmplitudeUpdate(animation));
        transitionAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                amplitudeDelta = perHeight - amplitude;
                startAmplitude = amplitude;
            }
        });

        transitionAnimator.start();
    }

    //计算x处的波浪高度，两端振幅逐渐衰减
    private double waveValue(double x,double amplitude){
        // Returns the y offset from the vertical middle at x. waveNumber is rewritten on every
        // call so that one period is range/2 pixels, which puts two full periods across
        // xMin..xMax. The envelope (4/(r^4+4))^2.5, with r = 5.556*x/range, is 1 at x=0 and fades
        // towards the ends. At x = range/2, r is about 2.78 and the envelope is about 0.001, so
        // the curve is nearly flat at the edges. Subtracting phase shifts the wave along x over
        // time.
        double range = xMax - xMin;
        waveNumber = 2f*Math.PI/(toRadians(range)/2);
        double rangeIndex = x/Math.PI*1000/range;
        double waveA = 4;
        double waveP = 2.5;
        double relativeAmplitude = Math.pow(4/(Math.pow(toRadians(rangeIndex),waveA)+4),waveP);
        return amplitude*relativeAmplitude*Math.sin(waveNumber*toRadians(x)-phase);
    }

    /**
     * Paths must be empty on entry because this only appends; onDraw resets them first. All three
     * curves share x positions and phase, sampled every 1 px, and differ only in amplitude.
     */
    private void buildPaths() {
        //移动到每一条线的起始点
        centerPath.moveTo((float) xMin, (float) waveValue(xMin,centerAmplitude));
        upperPath.moveTo((float) xMin, (float) waveValue(xMin,upperAmplitude));
        lowerPath.moveTo((float) xMin, (float) waveValue(xMin,lowerAmplitude));

        for (double i = xMin; i <= xMax; i++) {
            //中间区域正常振幅
            double centerY = waveValue(i,centerAmplitude);
            //上移区域，在上一基础上增加10的偏移量
            double upperY = waveValue(i,upperAmplitude);
            double lowerY = waveValue(i,lowerAmplitude);

            centerPath.lineTo((float) i, (float) centerY);
            upperPath.lineTo((float) i, (float) upperY);
            lowerPath.lineTo((float) i, (float) lowerY);
        }
    }

    //设置渐变色
    private void updateShader(){
        int[] colors = new int[]{Color.parseColor("#CCD9FD"),Color.parseColor("#8F7DD7"),Color.parseColor("#A6C0FE"),Color.parseColor("#8F7DD7"),Color.parseColor("#CCD9FD")};
        float[] positions = new float[] { (float) 0.2,(float) 0.4, (float) 0.6, (float) 0.8,(float) 1};
        LinearGradient lg = new LinearGradient((int)xMin, 0, (int)xMax, 0,colors, positions, Shader.TileMode.CLAMP);
        paint.setShader(lg);
    }

    private void initialize(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);

        centerPath = new Path();
        upperPath = new Path();
        lowerPath = new Path();
        createWaveAnimator();
    }

    /**
     * The animated value 0..1 maps to a phase of 0..2π, so the wave moves one period, range/2 px,
     * per 1000 ms. The 2π factors cancel, which leaves centre = amplitude*base, upper =
     * amplitude*(base+10) and lower = amplitude*(base-10). With a height of 200 (base 80) and an
     * amplitude of 0.5, these are 40, 45 and 35.
     */
    private void onWaveUpdate(ValueAnimator animation){
        float offset = (float) animation.getAnimatedValue();
        phase = offset * (float) (2 * Math.PI);

        centerAmplitude =
                (float) ((amplitude*(2 * Math.PI)/(2 * Math.PI))*baseAmplitude);
        upperAmplitude =  (float) ((baseAmplitude+10)*(amplitude*(2 * Math.PI)/(2 * Math.PI)));
        lowerAmplitude =  (float) ((baseAmplitude-10)*(amplitude*(2 * Math.PI)/(2 * Math.PI)));
        invalidate();
    }

    private double toRadians(double degrees) {
        return degrees / 180.0 * Math.PI;
    }

    /**
     * Only updates the factor; it is drawn on the next wave frame, which invalidates.
     */
    private void onAmplitudeUpdate( ValueAnimator animation){
        float offset = (float) animation.getAnimatedValue();
        amplitude = (float) (startAmplitude + offset*amplitudeDelta);
    }

    /**
     * EXACTLY keeps the given size. AT_MOST caps the 100dp default at the given size, and any
     * other mode uses 100dp. For example, AT_MOST 50px on a device where 100dp is 300px gives 50.
     */
    private int measureDimension(int measureSpec){
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if(mode != MeasureSpec.EXACTLY){
            int defaultSize = DensityUtil.dpToPx(context, 100f);
            if(mode == MeasureSpec.AT_MOST) {
                size = Math.min(defaultSize, size);
            }else{
                size= defaultSize;
            }
        }
        return size;
    }

    /**
     * Builds the 1 s infinite, linear phase animator but does not start it. Any previous animator
     * is cancelled so it stops driving onWaveUpdate.
     */
    public void createWaveAnimator(){
        if(waveAnimator != null) {
            waveAnimator.cancel();
        }
        waveAnimator = ValueAnimator.ofFloat(0, 1);
        waveAnimator.setDuration(1000);
        waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator.setRepeatMode(ValueAnimator.RESTART);
        waveAnimator.setInterpolator(new LinearInterpolator());
        waveAnimator.addUpdateListener(animation ->  onWaveUpdate(animation));
    }

    public void startAnimations(){
        if(waveAnimator != null) {
            waveAnimator.start();
        }
        startTransition();
    }

    public void stopAnimations(){
        if(waveAnimator != null) {
            waveAnimator.cancel();
        }
        if(transitionAnimator != null) {
            transitionAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reset is needed because buildPaths only appends, so the previous frame's points would
        // otherwise remain.
        centerPath.reset();
        upperPath.reset();
        lowerPath.reset();

        canvas.save();
        //平移画布到中心
        canvas.translate(measuredWidth/2,measuredHeight/2);

        buildPaths();

        canvas.drawPath(centerPath, paint);//画path
        canvas.drawPath(upperPath, paint);//画path
        canvas.drawPath(lowerPath, paint);//画path

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //测量View的大小
        measuredWidth = measureDimension(widthMeasureSpec);
        measuredHeight = measureDimension(heightMeasureSpec);
        // Base amplitude is 80% of half the height; with a height of 200 it is 80, so at amplitude
        // 1 the centre curve peaks 20 px inside the edges.
        baseAmplitude = (measuredHeight/2.0f)*0.8;//波浪基本振幅
        xMin = -measuredWidth/1.3f;
        xMax = measuredWidth/1.3f;

        // The shader depends on xMin and xMax, so it is rebuilt whenever they change here.
        updateShader();
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Accepts a percentage; the transition animator moves amplitude to perHeight/100 within about
     * one 100 ms cycle.
     */
    public void setPerHeight(float perHeight) {
        this.perHeight = perHeight/100;
    }
}
