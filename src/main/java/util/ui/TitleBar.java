/*
 * A fixed-height title bar that inflates its own layout, keeps references to a title text, left
 * and right images and right text, and configures them from XML attributes. The three constructors
 * chain to the last one, which reads the TitleBar styleable, applies only the values that were
 * set, and otherwise keeps the inflated layout's defaults. onMeasure forces an exact height so
 * wrap_content or unspecified heights become the title_height dimension, and the getters and
 * setters expose the child views for changes after construction.
 */
package util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.evdavan.aio.R;

import util.rxview.DensityUtil;

public class TitleBar extends ConstraintLayout {

    private TextView titleTv;
    private ImageView leftImg;
    private ImageView rightImg;
    private TextView rightTv;

    public TitleBar(Context context) {
        this(context, null);
    }

    public ImageView getLeftImg() {
        return leftImg;
    }

    public ImageView getRightImg() {
        return rightImg;
    }

    public TextView getRightTv() {
        return rightTv;
    }

    public TextView getTitleTv() {
        return titleTv;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // With AT_MOST (wrap_content) or UNSPECIFIED the height becomes the title_height
        // dimension; an EXACTLY height from the parent is kept, and either way children are
        // measured against an exact height.
        if (heightSpecMode == MeasureSpec.AT_MOST || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            heightSize = getResources().getDimensionPixelSize(R.dimen.title_height);
        }
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setRightImgRes(int imgRes) {
        rightImg.setImageResource(imgRes);
    }

    public void setRightText(String text) {
        rightTv.setText(text);
    }

    public void setTitle(String title) {
        titleTv.setText(title);
    }

    public TitleBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflates with this view as parent so the layout's children attach directly; the
        // findViewById calls below depend on this running first.
        View.inflate(context, R.layout.layout_title_bar, this);

        titleTv = findViewById(R.id.title_tv);
        leftImg = findViewById(R.id.back_iv);
        rightImg = findViewById(R.id.right_iv);
        rightTv = findViewById(R.id.right_tv);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);

        // Indices are positions in the R.styleable.TitleBar array and must match its declared
        // attribute order; every value is copied out before recycle releases the array.
        String title = typedArray.getString(6);
        boolean fakeBoldText = typedArray.getBoolean(7, false);
        boolean leftImgShow = typedArray.getBoolean(2, true);
        int leftImgRes = typedArray.getResourceId(1, 0);
        int rightImgRes = typedArray.getResourceId(3, 0);
        int backgroundResId = typedArray.getResourceId(0, R.color.transparent);
        int titleTextColor = typedArray.getColor(8, ContextCompat.getColor(context, R.color.white));
        int titleTextSize = typedArray.getDimensionPixelSize(9, 0);
        int rightTextSize = typedArray.getDimensionPixelSize(5, 0);
        String rightText = typedArray.getString(4);
        typedArray.recycle();

        setTitle(title);
        setRightText(rightText);

        DensityUtil.setVisible(leftImg, leftImgShow);

        if(fakeBoldText) {
            titleTv.getPaint().setFakeBoldText(true);
        }

        // Zero means the attribute was absent, so the image from the layout stays; the size checks
        // below follow the same rule.
        if(leftImgRes != 0) {
            leftImg.setImageResource(leftImgRes);
        }

        if (rightImgRes != 0) {
            rightImg.setImageResource(rightImgRes);
        }

        if (titleTextSize != 0) {
            // Sizes were read as pixel dimensions, so they are applied with the pixel unit to
            // avoid scaling them a second time.
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        }

        if (rightTextSize != 0) {
            rightTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightTextSize);
        }

        // Background falls back to transparent and the title color to white when those attributes
        // are missing.
        setBackgroundResource(backgroundResId);
        titleTv.setTextColor(titleTextColor);
    }
}
