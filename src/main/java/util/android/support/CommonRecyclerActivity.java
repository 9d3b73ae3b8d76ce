/*
 * Extends the base activity with a single RecyclerView: after the base setup it finds the recycler
 * by id, attaches the subclass's layout manager and adapter, and keeps both for later access. The
 * adapter inflates one item layout for every row, tags each row's root view with its position and,
 * when items are clickable, routes clicks and long clicks to the activity's handlers through
 * shared listeners. Repeat clicks within 100 ms of the last accepted one are dropped, using one
 * timestamp shared by all rows. Subclasses supply the item layout, view holders, binding, layout
 * manager and click handling.
 */
package util.android.support;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.evdavan.aio.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class CommonRecyclerActivity extends CommonActivity {

	private static final String TAG = "CommonRecyclerActivity";

	@Override
	protected Context getContext() {
		return getApplicationContext();
	}

	/**
	 * The cast throws for animators that are not SimpleItemAnimator; that is caught and printed,
	 * and change animations stay as they were.
	 */
	protected void disableRecyclerChangeAnimations(RecyclerView rv) {
		try {
			SimpleItemAnimator animator = (SimpleItemAnimator) rv.getItemAnimator();
			if (animator != null) {
				animator.setSupportsChangeAnimations(false);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inner class, so each holder belongs to its activity; its findViewById searches only within
	 * the row.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		public View mRootView;

		public ViewHolder(View itemView) {
			super(itemView);
			this.mRootView = itemView;
		}

		public final <T extends View> T findViewById(int id) {
			return mRootView.findViewById(id);
		}
	}

	@LayoutRes
	protected abstract int getItemViewLayoutRes();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses R.id.recycler unless overridden; the layout must contain that view, or the next
		// line fails on null.
		mRecycler = findViewById(getRecyclerViewIdRes());
		mRecycler.setLayoutManager(getLayoutManager());
		mAdapter = newRecyclerAdapter();
		mRecycler.setAdapter(mAdapter);

		// Repeats the base-class back and title wiring, this time with this class's own listener.
		ImageView backImage = findViewById(R.id.back_image);
		if (backImage != null) {
			backImage.setOnClickListener(mOnClick);
		}
		TextView titleText = findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(getTitle());
		}
	}

	protected boolean isRecyclerItemClickable() {
		return true;
	}

	protected abstract void onRecyclerViewItemClick(View itemView, int position);

	protected boolean onRecyclerViewItemLongClick(View itemView, int position) {
		return false;
	}

	private final View.OnClickListener mOnItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignore clicks that follow the previous one within 100 ms.
			long currentClickTime = Calendar.getInstance().getTimeInMillis();
			// lastClickTime starts at 0, so the first click always passes; with clicks at 1000 and
			// 1080 ms the second (delta 80) is ignored, and one at 1150 ms (delta 150) is handled.
			long deltaClickTime = (currentClickTime - lastClickTime);
			if (deltaClickTime > 100) {
				lastClickTime = currentClickTime;

				// The position tag is set in onBindViewHolder; views without an Integer tag are
				// ignored.
				if (v.getTag() instanceof Integer) {
					int position = (Integer) v.getTag();
					onRecyclerViewItemClick(v, position);
				}
			}
		}
	};

	private final View.OnLongClickListener mOnItemLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (v.getTag() instanceof Integer) {
				int position = (Integer) v.getTag();
				// The handler's return value decides whether the long click is consumed; the
				// default handler returns false.
				return onRecyclerViewItemLongClick(v, position);
			}
			return false;
		}
	};

	public abstract class RecyclerAdapter extends RecyclerView.Adapter {

		List<? extends RecyclerItem> mList = new ArrayList<>();

		protected RecyclerAdapter(List<? extends RecyclerItem> list) {
			// Keeps the caller's list object itself; setList likewise swaps the reference without
			// any change notification.
			mList = list;
		}

		@Override
		@NonNull
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflated with attachToRoot false so the row is returned detached for RecyclerView to
			// add itself.
			return getViewHolder(LayoutInflater.from(parent.getContext()).inflate(getItemViewLayoutRes(), parent, false));
		}

		@NonNull
		protected abstract ViewHolder getViewHolder(View inflate);

		@Override
		public int getItemCount() {
			return mList.size();
		}

		public void setList(List<? extends RecyclerItem> list) {
			mList = list;
		}

		public List<? extends RecyclerItem> getList() {
			return mList;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			RecyclerItem item = mList.get(position);
			// Locks on the item so binding does not overlap other code synchronized on the same
			// item.
			synchronized (item) {
				ViewHolder h = (ViewHolder) holder;
				// The tag holds the position at bind time, which the click listeners read back.
				h.mRootView.setTag(position);
				if (isRecyclerItemClickable()) {
					h.mRootView.setOnClickListener(mOnItemClick);
					h.mRootView.setOnLongClickListener(mOnItemLongClick);
				}
				bindViewHolder(position, item, h);
			}
		}

		protected abstract void bindViewHolder(int position, RecyclerItem item, ViewHolder h);
	}

	/**
	 * Time in milliseconds of the last accepted click, shared by all rows.
	 */
	private long lastClickTime;

	private RecyclerView mRecycler;

	private RecyclerAdapter mAdapter;

	@IdRes
	protected int getRecyclerViewIdRes() {
		return R.id.recycler;
	}

	@NonNull
	protected abstract RecyclerAdapter newRecyclerAdapter();

	@NonNull
	protected abstract LinearLayoutManager getLayoutManager();

	/**
	 * Separate copy of the back-button listener, because the base class keeps its own private.
	 */
	private final View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.back_image) {
				finish();
			}
		}
	};

	@NonNull
	protected RecyclerAdapter getRecyclerAdapter() {
		return mAdapter;
	}

	protected RecyclerView getRecyclerView() {
		return mRecycler;
	}

	/**
	 * Empty base type that all adapter list elements must extend.
	 */
	public static class RecyclerItem {
	}
}
