/*
 * Lets a ViewPager wrap its height to content by first measuring each attached child with an
 * unconstrained height, then passing the largest height as an exact spec to the normal pager
 * measurement.
 */
package util.android.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class WrapContentViewPager extends ViewPager {

	public WrapContentViewPager(@NonNull Context context) {
		super(context);
	}

	public WrapContentViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sizes the pager to the height of its tallest child. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Keeps the parent's width spec but leaves height unconstrained, so each child reports
			// its natural height.
			child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int h = child.getMeasuredHeight();
			if (h > maxHeight) {
				maxHeight = h;
			}
		}

		// With no children, or all of them 0 tall, the original height spec is kept.
		if (maxHeight != 0) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
