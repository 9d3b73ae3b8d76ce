/*
 * RelativeLayout that draws a rounded rectangle, filled or stroked, in a solid colour or a
 * two-colour linear gradient. XML attributes are read once in initialize and set the colours,
 * fill, gradient flag, corner radii and stroke width. onDraw recomputes the inset rectangle on
 * every draw, gives unset radii half the height, and reapplies the gradient when it is enabled.
 * The colour and radius setters update fields and invalidate.
 */
package util.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.evdavan.aio.R;

public class RoundRectLayout extends RelativeLayout {
    private static final String TAG = "RoundRectLayout";

    private Paint paint;
    private RectF rect;
    /**
     * Also sets the inset of the drawn rectangle, so the stroke stays inside the view bounds.
     */
    private float strokeWidth=2f;
    private @ColorInt
    int startColor = Color.parseColor("#2EE5BC");
    private @ColorInt int endColor = Color.parseColor("#6D7AD7");
    private int strokeColor =Color.GRAY;

    private boolean fill=true;
    private boolean useGradient=false;
    /**
     * -1 means unset. The first onDraw replaces it with half the height and keeps that value, so a
     * 40 px tall view gets 20 px radii (a pill shape) that later height changes do not update.
     */
    private float cornerRadiusX=-1;
    private float cornerRadiusY=-1;
    /**
     * 0 selects a left-to-right gradient; any other value selects top-to-bottom.
     */
    private int gradientDirection = 0;
    public RoundRectLayout(Context context) {
        super(context);
        initialize(context,null);
    }

    public RoundRectLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context,attrs);
    }

    public RoundRectLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context,attrs);
    }

    private void initialize(Context context,@Nullable AttributeSet attrs){
        if(attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundRectLayout);
            strokeColor = array.getColor(R.styleable.RoundRectLayout_stroke_color, Color.GRAY);
            startColor = array.getColor(R.styleable.RoundRectLayout_light_color, Color.RED);
            endColor = array.getColor(R.styleable.RoundRectLayout_dirt_color, Color.RED);
            gradientDirection = array.getColor(R.styleable.RoundRectLayout_direction, 0);
            fill = array.getBoolean(R.styleable.RoundRectLayout_fill, true);
            useGradient = array.getBoolean(R.styleable.RoundRectLayout_use_gradient, false);
            cornerRadiusX = array.getDimension(R.styleable.RoundRectLayout_corner_radius_x, -1);
            cornerRadiusY = array.getDimension(R.styleable.RoundRectLayout_corner_radius_y, -1);
            strokeWidth = array.getDimension(R.styleable.RoundRectLayout_stroke_width, 2);
            // The TypedArray must be recycled after its values are read.
            array.recycle();
        }


        // The stroke colour is the paint's solid colour; fill selects FILL_AND_STROKE rather than
        // only a stroke.
        paint =new Paint();
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStyle(fill?Paint.Style.FILL_AND_STROKE:Paint.Style.STROKE);

        rect =new RectF();
    }

    /**
     * 应用渐变效果
     * @param lightColor 亮色
     * @param dirtColor 暗色
     */
    private void applyGradient(@ColorInt int lightColor, @ColorInt int dirtColor){
        // The gradient spans the current width or height. It is rebuilt on every draw while
        // useGradient is set, so it follows size changes.
        int rotation = gradientDirection % 360;
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        double diagonal = Math.sqrt(getWidth() * getWidth() + getHeight() * getHeight());
        if (gradientDirection == 0) {
            // 水平渐变
            LinearGradient linearGradient = new LinearGradient(0, 0, getWidth(), 0, lightColor, dirtColor, Shader.TileMode.CLAMP);
            paint.setShader(linearGradient);
        } else {
            // 垂直渐变
            LinearGradient linearGradient = new LinearGradient(0, 0, 0, getHeight(), lightColor, dirtColor, Shader.TileMode.CLAMP);
            paint.setShader(linearGradient);
        }
    }

    /**
     * 应用活跃样式
     */
    public void applyActiveStyle(){
        // The start and end colours take effect only while useGradient is set; the background
        // resource is drawn regardless.
        setStartColor(Color.parseColor("#0037FFD2"));
        setEndColor(Color.parseColor("#007685FF"));
        setBackgroundResource(R.drawable.vip_activity_card_title_on_bg);
    }

    /**
     * 应用未激活样式
     */
    public void applyInactiveStyle(){
        setStartColor(Color.parseColor("#00384D7B"));
        setEndColor(Color.parseColor("#00384D7B"));
        setBackgroundResource(R.drawable.vip_activity_card_title_off_bg);
    }

    /**
     * Uses fixed coordinates from (100,100) to (500,500), independent of view size. It does not
     * invalidate, and with useGradient set the next onDraw replaces it through applyGradient.
     */
    public void setGradient(int startColor, int endColor) {
        // 创建渐变
        LinearGradient gradient = new LinearGradient(100, 100, 500, 500,
                startColor, endColor, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Half the stroke width is inset on each side; width 100 with stroke 2 gives a rectangle
        // from 1 to 99.
        rect.left=strokeWidth/2;
        rect.top =strokeWidth/2;
        rect.right =getWidth()-(strokeWidth/2);
        rect.bottom=getHeight()-(strokeWidth/2);

        if(cornerRadiusX==-1){
            cornerRadiusX = getHeight()/2;
        }
        if(cornerRadiusY==-1){
            cornerRadiusY = getHeight()/2;
        }
        if(useGradient) {
            applyGradient(startColor, endColor);
        }
        canvas.drawRoundRect(rect,cornerRadiusX,cornerRadiusY,paint);
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
        invalidate();
    }

    /**
     * Changes only the paint style, not the fill field; the new style shows on the next redraw.
     */
    public void setFill(boolean fill) {
        if(fill){
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }else{
            paint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * While a shader is set, the shader supplies the drawn colours instead of this colour.
     */
    public void setPaintColor(@ColorInt int paintColor) {
        this.paint.setColor(paintColor);
        invalidate();
    }

    /**
     * An explicit radius replaces the -1 default, so onDraw no longer derives it from the height.
     */
    public void setRadius(int radius){
        this.cornerRadiusX=radius;
        this.cornerRadiusY=radius;
        invalidate();
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
        invalidate();
    }

}
