/*
 * Provides a RecyclerView divider that paints a drawable under each attached child view except the
 * last, spanning the parent's width inside its horizontal padding. createDivider loads the
 * drawable from a resource and returns the configured decoration. Only onDraw is overridden, so no
 * extra space is reserved for the dividers.
 */
package util.android.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewItemDecoration {

	/** Draws a divider below every child except the last one. */
	public static class LastItemIgnoreDecoration extends RecyclerView.ItemDecoration {

		/**
		 * Must be set through setDrawable before the first draw; onDraw uses it without a null
		 * check.
		 */
		private Drawable divider;

		@Override
		public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
			int dividerLeft = parent.getPaddingLeft();
			int dividerRight = parent.getWidth() - parent.getPaddingRight();

			int childCount = parent.getChildCount();
			// Stops one short of the last child: with 3 children dividers go under children 0 and
			// 1, and with 0 or 1 child nothing is drawn.
			for (int i = 0; i <= childCount - 2; i++) {
				View child = parent.getChildAt(i);

				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

				// The divider starts below the child's bottom margin and is as tall as the
				// drawable's intrinsic height.
				int dividerTop = child.getBottom() + params.bottomMargin;
				int dividerBottom = dividerTop + divider.getIntrinsicHeight();

				divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
				divider.draw(c);
			}
		}

		public void setDrawable(Drawable drawable) {
			this.divider = drawable;
		}
	}

	public static RecyclerView.ItemDecoration createDivider(Context context, @DrawableRes int drawable) {
		LastItemIgnoreDecoration itemDecoration = new LastItemIgnoreDecoration();
		itemDecoration.setDrawable(context.getResources().getDrawable(drawable));
		return itemDecoration;
	}
}
