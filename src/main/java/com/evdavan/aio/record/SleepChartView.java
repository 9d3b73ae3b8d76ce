/*
 * Builds the detail view for one sleep section: a free-text note and a grid of actions with their
 * counts, ranked by position. createView must run first, because it inflates the layout, hands the
 * shared actionItems list to the adapter and caches the VIP type. refresh then fills the view. For
 * a real section it reads the note and per-action counts from NoteDbHelper and shows them only to
 * VIP users, while a section_id of -1 gets sample text and sample counts. Tapping either edit
 * control sends VIP users to the record editor and others to a subscription dialog or the VIP
 * page.
 */
package com.evdavan.aio.record;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.evdavan.aio.R;
import com.evdavan.aio.activity.SleepRecordEditActivity;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.sleeping.NoteActivity;
import com.evdavan.aio.vip.VipNavigator;
import com.evdavan.aio.vip.VipSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import app.audio.db.NoteDbHelper;
import util.android.support.CommonRecyclerActivity;
import util.LogUtil;
import util.ui.PreferenceUtil;

class SleepChartView extends DetailView {

	private static final String tag = "NoteDetailView";

	/**
	 * Icon per action, indexed in step with NoteActivity.ACTION_CODES; its length also bounds both
	 * build loops.
	 */
	@DrawableRes
	private static final int[] actionImages = new int[]{
			R.drawable.vip_sleeping_fragment_note_bathroom,
			R.drawable.vip_sleeping_fragment_note_drink,
			R.drawable.vip_sleeping_fragment_note_sex,
			R.drawable.vip_sleeping_fragment_note_dream,
			R.drawable.vip_sleeping_fragment_note_baby
	};
	/**
	 * Rank label color per action, read at the same index as actionImages.
	 */
	@DrawableRes
	private static final int[] actionColors = new int[]{
			Color.parseColor("#FAD165"),
			Color.parseColor("#E98BC5"),
			Color.parseColor("#5599F2"),
			Color.parseColor("#E98BC5"),
			Color.parseColor("#5599F2"),
	};

	private ActionAdapter adapter;

	private View noteContainer;
	private RecyclerView actionRecycler;
	private EditText noteEditText;
	private TextView noteCountText;
	private int vipType;

	/**
	 * Backing list given to ActionAdapter in createView, so clearing or filling it changes what
	 * the grid shows; both build methods rebuild it in place.
	 */
	private final List<ActionModel> actionItems = new ArrayList<>();

	/**
	 * Set true by buildNoteView once a note text or a nonzero action sum is shown; nothing in this
	 * class sets it back to false, so it stays true across later refreshes.
	 */
	public boolean hasNote = false;

	SleepChartView(Context context, SectionModel sectionModel) {
		super(context, sectionModel);
	}

	/**
	 * Fills the view with sample data for a section that has no stored record. Each action's count
	 * is its array index (0, 1, 2, ...), and the list is then sorted by order, largest first, so
	 * orders 1, 3, 2 end up as 3, 2, 1.
	 */
	private void buildFakeNoteView() {
		try {
			noteContainer.setVisibility(View.VISIBLE);

			actionItems.clear();

			// Stops at the shortest of the code, order and image arrays, so the index stays within
			// each of them.
			for (int i = 0; i < NoteActivity.ACTION_CODES.length && i < NoteActivity.ACTION_ORDERS.length && i < actionImages.length; i++) {
				final int code = NoteActivity.ACTION_CODES[i];
				final String name = NoteActivity.ACTION_NAMES(appContext)[i];
				final int order = NoteActivity.ACTION_ORDERS[i];
				final int image = actionImages[i];
				final int color = actionColors[i];
				final ActionModel actionModel = new ActionModel(
						code,
						name,
						order,
						image,
						color);

				actionModel.count = i;
				actionItems.add(actionModel);
				adapter.notifyItemInserted(i);
				LogUtil.e(tag, "buildFakeNoteView, code / count = " + code + " / " + i);
			}

			// Subtracting o1 from o2 puts the larger order first.
			Collections.sort(actionItems, new Comparator<ActionModel>() {
				@Override
				public int compare(ActionModel o1, ActionModel o2) {
					return o2.order - o1.order;
				}
			});

			adapter.items = actionItems;
			adapter.notifyDataSetChanged();

			actionRecycler.setAdapter(adapter);
		} catch (Throwable ignored) {
			ignored.printStackTrace();
		}

		try {
			String txt = appContext.getResources().getString(R.string.note_detail_view_fake_text_note);
			noteEditText.setText(txt);
			// Counter format matches the 800-character LengthFilter set in createView; for
			// example, a 120-character text shows 120/800.
			noteCountText.setText(txt.length() + "/" + 800);
		} catch (Throwable ignored) {
			LogUtil.e(tag, "buildNoteView, Throwable = " + ignored);
			ignored.printStackTrace();
		}
	}

	/**
	 * Loads the stored note and action counts for section.section_id. Non-VIP users see neither
	 * part. VIP users see the note only when it is non-empty, and the action grid only when the
	 * counts sum to something other than zero.
	 */
	private void buildNoteView() {
		try {
			final String noteText = NoteDbHelper.getInstance(appContext).queryText(section.section_id);
			if (!VipSettings.isVip()) {
				setNoteVisibility(View.GONE);
			} else if (!TextUtils.isEmpty(noteText)) {
				hasNote = true;
				noteEditText.setText(noteText);
				noteCountText.setText(noteText.length() + "/" + 800);
				setNoteVisibility(View.VISIBLE);
			} else {
				setNoteVisibility(View.GONE);
			}
		} catch (Throwable ignored) {
			ignored.printStackTrace();
		}

		// Cleared outside the first try block, so a failed note query still leaves no stale
		// actions from an earlier refresh.
		actionItems.clear();

		try {
			int sum = 0;
			Map<Long, Long> actionValues = NoteDbHelper.getInstance(appContext).queryActionCounts(section.section_id);

			for (int i = 0; i < NoteActivity.ACTION_CODES.length && i < NoteActivity.ACTION_ORDERS.length && i < actionImages.length; i++) {
				final int code = NoteActivity.ACTION_CODES[i];
				final String name = NoteActivity.ACTION_NAMES(appContext)[i];

				final int count = (int) NoteDbHelper.valueOrZero(actionValues, code);

				final int order = NoteActivity.ACTION_ORDERS[i];
				final int image = actionImages[i];
				final int color = actionColors[i];

				// Non-VIP users keep only actions that have a count, while VIP users keep every
				// action; for non-VIP users the grid is hidden below in either case.
				if (count != 0 || VipSettings.isVip()) {
					final ActionModel actionModel = new ActionModel(
							code,
							name,
							order,
							image,
							color);

					actionModel.count = count;
					sum += count;
					actionItems.add(actionModel);
					adapter.notifyItemInserted(i);
					LogUtil.e(tag, "buildNoteView, code / count = " + code + " / " + count);
				}
			}

			if (!VipSettings.isVip()) {
				setActionsVisibility(View.GONE);
			} else if (actionItems.isEmpty()) {
				setActionsVisibility(View.GONE);
			} else if (sum == 0) {
				setActionsVisibility(View.GONE);
			} else {
				// Ranks the actions by count, highest first: counts 3, 0, 5 become 5, 3, 0, and
				// bind labels them No.1, No.2 and No.3.
				Collections.sort(actionItems, new Comparator<ActionModel>() {
					@Override
					public int compare(ActionModel o1, ActionModel o2) {
						return o2.count - o1.count;
					}
				});

				adapter.items = actionItems;
				adapter.notifyDataSetChanged();

				actionRecycler.setAdapter(adapter);

				hasNote = true;
				setActionsVisibility(View.VISIBLE);
			}
		} catch (Throwable ignored) {
			LogUtil.e(tag, "buildNoteView, Throwable = " + ignored);
			ignored.printStackTrace();
		}
	}

	private void onEditNoteClick(View v) {
		openNoteEditor();
	}

	private void onEditTextClick(View v) {
		openNoteEditor();
	}

	/**
	 * VIP users open SleepRecordEditActivity for this section with request code 890, so the result
	 * returns to the host activity. A non-VIP user whose cached vipType is -3 or -4 gets the
	 * manage-subscription dialog with the matching message. Any other non-VIP user is sent to the
	 * VIP page.
	 */
	private void openNoteEditor() {
		if (!VipSettings.isVip()) {
			if (vipType == -3) {
				VipSettings.showManageSubscriptionDialog(activity, R.string.google_suspension_period_content);
				return;
			} else if (vipType == -4) {
				VipSettings.showManageSubscriptionDialog(activity, R.string.google_retention_period_content);
				return;
			}

			VipNavigator.startVipPage(activity, "EditableNoteDetailView", 4, "evaluation_note", 1002);

			return;
		}

		Intent intent = new Intent(appContext, SleepRecordEditActivity.class);
		intent.putExtra("section_id", section.section_id);
		activity.startActivityForResult(intent, 890);
	}

	/**
	 * Shows or hides the action header, its edit button and the grid together, so they never get
	 * out of step.
	 */
	private void setActionsVisibility(int visibility) {
		rootView.findViewById(R.id.action_note).setVisibility(visibility);
		rootView.findViewById(R.id.edit_note).setVisibility(visibility);
		actionRecycler.setVisibility(visibility);
	}

	/**
	 * Shows or hides the note header, its edit button, the text field and the counter together.
	 */
	private void setNoteVisibility(int visibility) {
		rootView.findViewById(R.id.text_note).setVisibility(visibility);
		rootView.findViewById(R.id.edit_text_note).setVisibility(visibility);
		noteEditText.setVisibility(visibility);
		noteCountText.setVisibility(visibility);
	}

	@Override
	public View createView() {
		// This method must run before refresh, because every build method uses the views, the
		// adapter and the vipType assigned here.
		rootView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_record_detail_activity_note, null);
		noteContainer = rootView.findViewById(R.id.note_container);
		noteEditText = rootView.findViewById(R.id.text_note_edit);
		noteEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(800)});

		noteCountText = rootView.findViewById(R.id.text_note_count);

        adapter = new ActionAdapter(actionItems);
        actionRecycler = rootView.findViewById(R.id.action_note_recycler);
        final int column = appContext.getResources().getInteger(R.integer.vip_note_detail_recycler_column);
        // Vertical scrolling is turned off, so the grid never scrolls by itself.
        actionRecycler.setLayoutManager(new GridLayoutManager(appContext, column) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
		actionRecycler.setAdapter(adapter);
        disableItemAnimation(actionRecycler);
		actionRecycler.setHasFixedSize(true);
		actionRecycler.setNestedScrollingEnabled(false);
		actionRecycler.setItemAnimator(null);

		rootView.findViewById(R.id.edit_note).setOnClickListener(v -> onEditNoteClick(v));
		rootView.findViewById(R.id.edit_text_note).setOnClickListener(v -> onEditTextClick(v));

		// Read only once here, so a change to the VIP type is seen only after the view is created
		// again.
		vipType = PreferenceUtil.getIntPref("key_int_vip_type", 0);

		return rootView;
	}

	@Override
	public void clear() {
		// Detaches every child of the root layout; the view fields still refer to the removed
		// views.
		rootView.removeAllViews();
	}

	@Override
	public void refresh() {
		super.refresh();

		// A section_id of -1 marks a section without a stored record, which gets the sample
		// content instead.
		if (section.section_id != -1L) {
			buildNoteView();
		} else {
			buildFakeNoteView();
		}
	}

	/**
	 * 关闭RecyclerView的动画
	 */
	protected void disableItemAnimation(RecyclerView rv) {
		// getItemAnimator may return something other than a SimpleItemAnimator; the catch swallows
		// the failed cast.
		try{
			SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) rv.getItemAnimator();
			if (simpleItemAnimator != null) {
				simpleItemAnimator.setSupportsChangeAnimations(false);
			}
		}catch (Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * One grid cell: the action's code, display name, order, icon and rank color, plus a mutable
	 * count that the build methods and the click listener set.
	 */
	private class ActionModel extends CommonRecyclerActivity.RecyclerItem {
		public int code;
		public String name;
		public int count;
		public int order;
		public int imageRes;
		public int color;

		public ActionModel(int code, String name, int order, int imageRes, int color) {
			this.code = code;
			this.name = name;
			this.order = order;
			this.imageRes = imageRes;
			this.color = color;
		}
	}

	private static class ActionViewHolder extends RecyclerView.ViewHolder {
		private final View itemView;
		private final ImageView iconImage;
		private final TextView nameText;
		private final TextView countText;
		private final TextView orderText;

		public ActionViewHolder(@NonNull View itemView) {
			super(itemView);
			this.itemView = itemView;
			iconImage = itemView.findViewById(R.id.icon_image);
			nameText = itemView.findViewById(R.id.name_text);
			countText = itemView.findViewById(R.id.count_text);
			orderText = itemView.findViewById(R.id.order_text);
		}

		/**
		 * The rank text comes from the adapter position rather than from the model, so it follows
		 * the current sort; position 0 shows No.1.
		 */
		public void bind(int position, ActionModel actionModel, View.OnClickListener clickListener) {
			iconImage.setImageResource(actionModel.imageRes);
			nameText.setText(actionModel.name);
			countText.setText(": " + actionModel.count);
			orderText.setText("No." + (position + 1));
			orderText.setTextColor(actionModel.color);
		}
	}

	/**
	 * Adapter over the outer actionItems list; the build methods reassign items to that same list
	 * before calling notifyDataSetChanged.
	 */
	private class ActionAdapter extends RecyclerView.Adapter {
		List<? extends ActionModel> items = new ArrayList<>();

		protected ActionAdapter(List<? extends ActionModel> items) {
			this.items = items;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof ActionViewHolder) {
				((ActionViewHolder) holder).bind(position, items.get(position), itemClickListener);
			}
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			final View itemV = LayoutInflater.from(parent.getContext()).inflate(R.layout.vip_record_detail_activity_recycler_item, null);
			return new ActionViewHolder(itemV);
		}
	}

	/**
	 * Reads the item position from the clicked view's Integer tag and moves that item's count up
	 * or down by one, clamped to 0..9 (9 plus one stays 9). It then redraws the item and saves the
	 * new count for this section through saveAction.
	 */
	private final View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() instanceof Integer) {
				final Integer position = ((Integer) v.getTag());
				if (position != null) {
					final ActionModel actionModel = adapter.items.get(position);

					if (v.getId() == R.id.plus_image) {
						actionModel.count = MathUtils.clamp(++actionModel.count, 0, 9);
						adapter.notifyItemChanged(position);
						NoteDbHelper.getInstance(appContext).saveAction(section.section_id, actionModel.code, actionModel.count);
						LogUtil.e(tag, "mActionNoteItemOnClick, " + position + ", " + actionModel.count);
					} else if (v.getId() == R.id.minus_image) {
						actionModel.count = MathUtils.clamp(--actionModel.count, 0, 9);
						adapter.notifyItemChanged(position);
						NoteDbHelper.getInstance(appContext).saveAction(section.section_id, actionModel.code, actionModel.count);
						LogUtil.e(tag, "mActionNoteItemOnClick, " + position + ", " + actionModel.count);
					}
				}
			}
		}
	};
}
