/*
 * Shows up to five note actions, each with a counter, plus a free-text note capped at 800
 * characters, all stored against a section id read from the launching intent. onCreate reads that
 * id first, then builds one model per index of the parallel code, order and icon arrays and loads
 * each count and the saved text from NoteDbHelper. Plus and minus taps keep a count inside 0..9,
 * redraw that row and save it at once. Each text change is saved and updates the length label, and
 * the current text is saved once more in onDestroy.
 */
package com.evdavan.aio.sleeping;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.db.NoteDbHelper;

import com.evdavan.aio.R;
import com.evdavan.aio.record.VipRecordDetailsActivity;

import java.util.ArrayList;
import java.util.List;

import util.LogUtil;
import util.android.support.CommonRecyclerActivity;

public class NoteActivity extends CommonRecyclerActivity {
	public static final String TAG = "NoteActivity";

	public static final String EXTRA_SECTION_ID = "extra_section_id";

	public static final int ACTION_BATH = 1;
	public static final int ACTION_WATER = 2;
	public static final int ACTION_LOVE = 3;
	public static final int ACTION_DREAM = 4;
	public static final int ACTION_BABY = 5;

	public static final int[] ACTION_CODES = new int[]
			{ACTION_BATH, ACTION_WATER, ACTION_LOVE, ACTION_DREAM, ACTION_BABY};
	/**
	 * Parallel to ACTION_CODES by index: entry i is the order for code i.
	 */
	public static final int[] ACTION_ORDERS =
			new int[] {0, 1, 2, 3, 4};
	public static String[] ACTION_NAMES;
	/**
	 * Loads the string array only on the first call and caches it statically; initModels reloads
	 * it on every creation regardless.
	 */
	public static String[] ACTION_NAMES(Context context) {
		if (ACTION_NAMES == null) {
			ACTION_NAMES = context.getResources().getStringArray(R.array.note_activity_names);
		}
		return ACTION_NAMES;
	}

	public static class ActionModel extends RecyclerItem {
		public int mCode;
		public String mName;
		public int mOrder;
		public int mCount;
		public int mImageRes;

		public ActionModel(int code, String name, int order, int imageRes) {
			super();
			mCode = code;
			mName = name;
			mOrder = order;
			mImageRes = imageRes;
		}
	}

	public static final int INT_MAX_COUNT = 800;
	/**
	 * Suffix for the length label, kept equal to INT_MAX_COUNT; 12 typed characters show as
	 * "12/800".
	 */
	public static final String STR_MAX_COUNT = "/800";
	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected int getContentViewLayoutRes() {
		return R.layout.note_activity;
	}

	@Override
	protected int getItemViewLayoutRes() {
		return R.layout.note_activity_recycler_item;
	}

	@Override
	protected boolean isRecyclerItemClickable() {
		return false;
	}

	private String mLastTextNote = "";
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mCurrentText already holds the loaded note even if the user typed nothing, because
		// setting the initial text fires the watcher.
		NoteDbHelper.getInstance(getContext()).saveText(mSectionId, mCurrentText);
	}

	@NonNull
	@Override
	protected LinearLayoutManager getLayoutManager() {
		return new LinearLayoutManager(getContext());
	}

	@NonNull
	@Override
	protected RecyclerAdapter newRecyclerAdapter() {
		return new MyRecyclerAdapter(mModels);
	}

	@Override
	protected void onRecyclerViewItemClick(View view, int position) {
	}

	@Override
	protected int getRecyclerViewIdRes() {
		return R.id.recycler;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.setTitle(R.string.note_activity_title);
		super.onCreate(savedInstanceState);

		// Must run before initModels, since every database query there is keyed by mSectionId.
		initIntent();
		initModels();
	}

	/**
	 * Stays -1 when there is no intent or it carries no EXTRA_SECTION_ID.
	 */
	private long mSectionId = -1;
	private void initIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			mSectionId = intent.getLongExtra(EXTRA_SECTION_ID, -1);
			LogUtil.e(TAG, "initIntent, mSectionId = " + mSectionId);
		}
	}

	@NonNull
	private final List<ActionModel> mModels = new ArrayList<>();

	private TextView mTextNoteCount;
	private EditText mTextNoteEdit;
	private void initModels() {
		ACTION_NAMES = getContext().getResources().getStringArray(R.array.note_activity_names);

		// Stops at the shortest of the three arrays so index i is valid in each; ACTION_NAMES must
		// have at least as many entries.
		for (int i = 0; i < ACTION_CODES.length && i < ACTION_ORDERS.length && i < VipRecordDetailsActivity.NOTE_ICONS.length; i++) {
			ActionModel model = new ActionModel(ACTION_CODES[i], ACTION_NAMES[i], ACTION_ORDERS[i], VipRecordDetailsActivity.NOTE_ICONS[i]);
			model.mCount = NoteDbHelper.getInstance(getContext()).queryActionCount(mSectionId, model.mCode);
			mModels.add(model);
			getRecyclerAdapter().notifyItemInserted(i);
		}

		mTextNoteEdit = findViewById(R.id.text_note_edit);
		// The watcher is attached before setText, so loading the saved note runs afterTextChanged,
		// which sets mCurrentText and saves it back; the label is still null then and gets its
		// text below.
		mTextNoteEdit.addTextChangedListener(mTextChange);
		mTextNoteEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(INT_MAX_COUNT)});
		mLastTextNote = NoteDbHelper.getInstance(getContext()).queryText(mSectionId);
		mTextNoteEdit.setText(mLastTextNote);
		LogUtil.e(TAG, "initModels, mLastTextNote = " + mLastTextNote);

		// A stored note of 35 characters gives "35/800".
		String count = mLastTextNote.length() + STR_MAX_COUNT;
		mTextNoteCount = findViewById(R.id.text_note_count);
		mTextNoteCount.setText(count);

		disableRecyclerChangeAnimations(getRecyclerView());
	}

	/**
	 * Set to true once the text differs from the note loaded at start; nothing here resets it.
	 */
	private boolean mIsTextNoteEdited;

	private class MyRecyclerAdapter extends RecyclerAdapter {

		MyRecyclerAdapter(List<? extends RecyclerItem> list) {
			super(list);
		}

		@Override
		public int getItemCount() {
			return getList().size();
		}

		@NonNull
		@Override
		protected ViewHolder getViewHolder(View containerView) {
			return new ActionViewHolder(containerView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);

			// The cast holds because the adapter is built over mModels.
			ActionModel model = (ActionModel) getList().get(position);

			// Each button stores its row position as a tag for mOnItemClick, and is drawn at half
			// opacity when the count sits at that button's limit.
			synchronized (model) {
				((ActionViewHolder) holder).mNameText.setText(model.mName);
				((ActionViewHolder) holder).mCountText.setText(String.valueOf(model.mCount));

				// Buttons are dimmed at the ends of the 0..9 range
				((ActionViewHolder) holder).mPlusImage.setTag(position);
				((ActionViewHolder) holder).mPlusImage.setOnClickListener(mOnItemClick);
				((ActionViewHolder) holder).mPlusImage.setAlpha(model.mCount == 9 ? 0.5f : 1f);

				((ActionViewHolder) holder).mMinusImage.setTag(position);
				((ActionViewHolder) holder).mMinusImage.setOnClickListener(mOnItemClick);
				((ActionViewHolder) holder).mMinusImage.setAlpha(model.mCount != 0 ? 1f : 0.5f);
			}
		}

		@Override
		protected void bindViewHolder(int position, RecyclerItem recyclerModel, ViewHolder holder) {
		}
	}

	private class ActionViewHolder extends ViewHolder {
		TextView mNameText;
		TextView mCountText;
		ImageView mMinusImage;
		ImageView mPlusImage;

		ActionViewHolder(View itemView) {
			super(itemView);
			mNameText = itemView.findViewById(R.id.name_text);
			mCountText = findViewById(R.id.count_text);
			mMinusImage = itemView.findViewById(R.id.minus_image);
			mPlusImage = itemView.findViewById(R.id.plus_image);
		}
	}

	@NonNull
	private String mCurrentText = "";
	@NonNull
	private final View.OnClickListener mOnItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The tag is the adapter position stored at bind time; a view without one is ignored.
			Integer position = (Integer) view.getTag();
			if (position == null) {
				return;
			}

			ActionModel model = mModels.get(position);
			if (view.getId() == R.id.plus_image) {
				model.mCount ++;
				// Clamping keeps the count in 0..9: at 9 the increment gives 10, which clamps back
				// to 9, and the unchanged value is still saved.
				model.mCount = MathUtils.clamp(model.mCount, 0, 9);
				getRecyclerAdapter().notifyItemChanged(position);
				NoteDbHelper.getInstance(getContext()).saveAction(mSectionId, model.mCode, model.mCount);
			} else if (view.getId() == R.id.minus_image) {
				model.mCount--;
				// At 0 the decrement gives -1, which clamps to 0.
				model.mCount = MathUtils.clamp(model.mCount, 0, 9);
				getRecyclerAdapter().notifyItemChanged(position);
				NoteDbHelper.getInstance(getContext()).saveAction(mSectionId, model.mCode, model.mCount);
			}
		}
	};

	@NonNull
	private final TextWatcher mTextChange = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			LogUtil.e(TAG, "afterTextChanged, s = " + s);

			// Skips saving when the activity no longer has a context.
			if (getContext() == null) {
				return;
			}

			if (s == null) {
				return;
			}

			mCurrentText = s.toString();
			NoteDbHelper.getInstance(getContext()).saveText(mSectionId, mCurrentText);

			if (mTextNoteCount != null) {
				mTextNoteCount.setText(mCurrentText.length() + STR_MAX_COUNT);
			}

			// Compares against the text loaded at start, so restoring that exact text does not set
			// the flag, though an earlier change leaves it set.
			if (!(s.toString()).equals(mLastTextNote)) {
				mIsTextNoteEdited = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			LogUtil.e(TAG, "beforeTextChanged");
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			LogUtil.e(TAG, "onTextChanged");
		}
	};
}
