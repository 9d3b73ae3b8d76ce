/*
 * Shows the note part of a sleep record: a free-text note limited to 800 characters and a list of
 * action counters from 0 to 9. Both are read from and written directly to NoteDbHelper under the
 * section id. createView registers a preference listener, inflates the layout and applies the lock
 * state. refresh loads the stored text and counts and only then attaches the text watcher. clear
 * removes the views, sends an analytics event if the text was edited, and unregisters the
 * listener. Non-VIP users see lock overlays whose clicks lead to a subscription dialog or the VIP
 * page, and the lock state updates live when the VIP preference key changes.
 */
package com.evdavan.aio.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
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

import app.audio.db.NoteDbHelper;

import com.evdavan.aio.R;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.sleeping.NoteActivity;
import com.evdavan.aio.vip.VipNavigator;
import com.evdavan.aio.vip.VipSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import util.LogUtil;
import util.analytics.FirebaseEventUtil;
import util.android.support.CommonRecyclerActivity;
import util.ui.PreferenceUtil;

public class NoteDetailView extends DetailView {

    public static final String TAG = "EditableNoteDetailView";

    /**
     * Indexed in step with NoteActivity.ACTION_CODES, ACTION_NAMES and ACTION_ORDERS: entry i
     * belongs to action i.
     */
    @DrawableRes
    private static final int[] noteIcons = new int[]{
            R.drawable.vip_sleeping_fragment_note_bathroom,
            R.drawable.vip_sleeping_fragment_note_drink,
            R.drawable.vip_sleeping_fragment_note_sex,
            R.drawable.vip_sleeping_fragment_note_dream,
            R.drawable.vip_sleeping_fragment_note_baby
    };

    /**
     * Color ints indexed the same way as noteIcons, used for the "No." label of each row; both
     * arrays hold five entries.
     */
    @DrawableRes
    private static final int[] noteColors = new int[]{
            Color.parseColor("#FAD165"),
            Color.parseColor("#E98BC5"),
            Color.parseColor("#5599F2"),
            Color.parseColor("#E98BC5"),
            Color.parseColor("#5599F2")
    };

    private View containerView;
    private EditText noteEdit;
    private TextView countText;
    // Shown over the locked note areas for non-VIP users
    private final View.OnClickListener lockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // vipType is read when the click happens, so the value loaded in createView is the one
            // used, even though this listener exists before it is loaded.
            if (vipType == -3) {
                VipSettings.showManageSubscriptionDialog(activity, R.string.google_suspension_period_content);
            } else if (vipType == -4) {
                VipSettings.showManageSubscriptionDialog(activity, R.string.google_retention_period_content);
            } else {
                VipNavigator.startVipPage(NoteDetailView.this.activity,
                        "EditableNoteDetailView",
                        4, "evaluation_note", 1002);
            }
        }
    };
    private InterceptRelativeLayout actionContainer;
    private InterceptRelativeLayout textContainer;
    private View actionLock;
    private View textLock;
    private int vipType;
    /**
     * Set only by text edits; it decides whether clear sends the notes-write event.
     */
    boolean noteChanged;
    /**
     * Set by both text edits and counter taps; nothing in this class resets it.
     */
    public boolean modified;
    /**
     * The same list object is handed to ActionNoteAdapter, so buildNoteView fills the adapter's
     * data in place.
     */
    public final List<ActionNoteItem> actionItems = new ArrayList<>();
    /**
     * Holds the latest note text, updated when the note is loaded and on each edit.
     */
    public String noteText = "";
    private ActionNoteAdapter actionAdapter;
    private RecyclerView actionRecycler;

    public NoteDetailView(final Context context, SectionModel section) {
        super(context, section);
    }

    /**
     * Uses two independent try blocks, so a failure while reading the text does not stop the
     * counters from loading, and a failure in the counters does not stop the text.
     */
    private void buildNoteView() {
        LogUtil.e(TAG, "buildNoteView");
        try {
            String noteText = NoteDbHelper.getInstance(appContext).queryText(section.section_id);
            noteEdit.setText(noteText);
            this.noteText = noteText;
            // The "n/800" label matches the LengthFilter set in createView.
            countText.setText(noteText.length() + "/800");
        } catch (Throwable e) {
            LogUtil.e(TAG, "buildNoteView, Throwable = " + e);
            e.printStackTrace();
        }

        try {
            Map<Long, Long> data = NoteDbHelper.getInstance(appContext).queryActionCounts(section.section_id);
            actionItems.clear();
            // The loop stops at the shortest of the three arrays, so an action code without an
            // order or icon is skipped.
            for (int i = 0; i < NoteActivity.ACTION_CODES.length
                    && i < NoteActivity.ACTION_ORDERS.length
                    && i < noteIcons.length; i++) {
                int action = NoteActivity.ACTION_CODES[i];
                String name = NoteActivity.ACTION_NAMES(appContext)[i];
                int count = (int) NoteDbHelper.valueOrZero(data, action);
                int order = NoteActivity.ACTION_ORDERS[i];
                int resId = noteIcons[i];
                int color = noteColors[i];
                ActionNoteItem actionItem = new ActionNoteItem(action, name, order, resId, color);
                actionItem.count = count;
                actionItems.add(actionItem);
                actionAdapter.notifyItemInserted(i);
                LogUtil.e(TAG, "buildNoteView, code / count = " + action + " / " + count);
            }
            // Sorting by ascending order moves items away from their insertion positions, so the
            // per-item inserts above are followed by a full notifyDataSetChanged and a new
            // setAdapter call.
            Collections.sort(actionItems, new Comparator<ActionNoteItem>() {
                @Override
                public int compare(ActionNoteItem o1, ActionNoteItem o2) {
                    return o1.order - o2.order;
                }
            });
            actionAdapter.items = actionItems;
            actionAdapter.notifyDataSetChanged();
            actionRecycler.setAdapter(actionAdapter);
            LogUtil.e(TAG, "buildNoteView, mActionNoteRecycler.getAdapter().getItemCount = " + actionRecycler.getAdapter().getItemCount());
        } catch (Throwable e) {
            LogUtil.e(TAG, "buildNoteView, Throwable = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Registered in createView and removed in clear; only the VIP flag key triggers a lock or
     * unlock.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("key_int_is_vip".equals(key)) {
                updateLockState();
            }
        }
    };

    /**
     * Needs the container and lock views found in createView. For non-VIP users both containers
     * get the intercept flag and lockClickListener, and the lock icons are shown. For VIP users
     * the flags are cleared, the listeners are removed and the icons are hidden with GONE.
     */
    private void updateLockState() {
        if (!VipSettings.isVip()) {
            actionContainer.setIntercept(true);
            actionContainer.setOnClickListener(lockClickListener);
            textContainer.setIntercept(true);
            textContainer.setOnClickListener(lockClickListener);
            actionLock.setVisibility(View.VISIBLE);
            textLock.setVisibility(View.VISIBLE);
        } else {
            actionContainer.setIntercept(false);
            actionContainer.setOnClickListener(null);
            textContainer.setIntercept(false);
            textContainer.setOnClickListener(null);
            actionLock.setVisibility(View.GONE);
            textLock.setVisibility(View.GONE);
        }
    }

    @Override
    public View createView() {
        // Registered before inflation; clear is the only place here that unregisters it, so clear
        // has to be called to stop the callbacks.
        PreferenceUtil.registerSpListener(prefListener);
        rootView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_result_activity_note, null);
        containerView = rootView.findViewById(R.id.note_container);
        noteEdit = rootView.findViewById(R.id.text_note_edit);
        noteEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(800)});
        countText = rootView.findViewById(R.id.text_note_count);


        actionAdapter = new ActionNoteAdapter(actionItems);
        actionRecycler = rootView.findViewById(R.id.action_note_recycler);
        // A one-column grid that never scrolls on its own, so all counter rows lay out inside the
        // outer scroll container.
        actionRecycler.setLayoutManager(new GridLayoutManager(appContext, 1) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        actionRecycler.setAdapter(actionAdapter);
        disableItemAnimations(actionRecycler);
        actionRecycler.setHasFixedSize(true);
        actionRecycler.setNestedScrollingEnabled(false);
        // Removes the animator entirely, after disableItemAnimations has already turned off its
        // change animations.
        actionRecycler.setItemAnimator(null);

        actionContainer = rootView.findViewById(R.id.action_note_container);
        textContainer = rootView.findViewById(R.id.text_note_container);
        actionLock = rootView.findViewById(R.id.iv_action_note_lock);
        textLock = rootView.findViewById(R.id.iv_text_note_lock);
        // Must come after the containers and lock views are looked up above.
        updateLockState();

        vipType = PreferenceUtil.getIntPref("key_int_vip_type", 0);

        return rootView;
    }

    @Override
    public void clear() {
        // The views are removed first, then the analytics check runs; the event name depends on
        // whether the host is VipResultActivity.
        rootView.removeAllViews();

        if (noteChanged) {
            if (activity instanceof VipResultActivity) {
                FirebaseEventUtil.sendSimpleEvent(appContext,
                        "Result_Notes_Write");
            } else {
                FirebaseEventUtil.sendSimpleEvent(appContext,
                        "Re_Dtls_Notes_Write");
            }
        }

        PreferenceUtil.unregisterSpListener(prefListener);
    }

    @Override
    public void refresh() {
        super.refresh();

        // The text is loaded before the watcher is added, so on the first refresh the loaded text
        // is not treated as an edit and is not saved back.
        buildNoteView();
        if (noteEdit != null) {
            noteEdit.addTextChangedListener(noteWatcher);
        }
    }

    /**
     * Shared by every plus and minus image: the view tag is the adapter position set in
     * ActionViewHolder.bind, and the view id picks the direction.
     */
    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof Integer)) {
                return;
            }
            // Counters do not change for non-VIP users, even if a tap gets past the lock overlay.
            if (!VipSettings.isVip()) {
                return;
            }
            Integer position = (Integer) v.getTag();

            if (position != null) {
                ActionNoteItem actionItem = actionAdapter.items.get(position);
                LogUtil.e(TAG, "mActionNoteItemOnClick, " + position + ", " + actionItem.count);
                modified = true;
                if (v.getId() == R.id.plus_image) {
                    // Example: a count of 9 plus one gives 10, which is clamped back to 9 and
                    // saved again, and 0 minus one clamps to 0. Each tap writes the new count to
                    // the database at once.
                    actionItem.count = MathUtils.clamp(++actionItem.count, 0, 9);
                    actionAdapter.notifyItemChanged(position);
                    NoteDbHelper.getInstance(appContext).saveAction(section.section_id, actionItem.code, actionItem.count);
                    if (activity instanceof VipResultActivity) {
                        // Analytics are sent only when the host is VipResultActivity, with value 1
                        // for plus and 0 for minus.
                        logNoteAction(appContext,
                                "Result_Notes_",
                                actionItem.code,
                                1);
                    }
                } else if (v.getId() == R.id.minus_image) {
                    actionItem.count = MathUtils.clamp(--actionItem.count, 0, 9);
                    actionAdapter.notifyItemChanged(position);
                    NoteDbHelper.getInstance(appContext).saveAction(section.section_id, actionItem.code, actionItem.count);
                    if (activity instanceof VipResultActivity) {
                        logNoteAction(appContext,
                                "Result_Notes_",
                                actionItem.code,
                                0);
                    }
                }
            }
        }
    };

    /**
     * Saves the whole note on every change, so clear needs no separate save step.
     */
    private final TextWatcher noteWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            LogUtil.e(TAG, "beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            LogUtil.e(TAG, "onTextChanged");
        }

        @Override
        public void afterTextChanged(Editable s) {
            LogUtil.e(TAG, "afterTextChanged, s = " + s);
            // The flags are set before the null checks, so an edit counts as a change even when it
            // is not saved.
            noteChanged = true;
            modified = true;

            if (appContext == null) {
                return;
            }

            if (s == null) {
                return;
            }

            if (section == null) {
                return;
            }

            noteText = s.toString();
            NoteDbHelper.getInstance(appContext).saveText(section.section_id, noteText);
            if (countText != null) {
                countText.setText(noteText.length() + "/800");
            }
        }
    };


    /**
     * The cast throws if the animator is not a SimpleItemAnimator; in that case, or when there is
     * no animator, the recycler is left unchanged.
     */
    protected void disableItemAnimations(RecyclerView rv) {
        try {
            SimpleItemAnimator animator = (SimpleItemAnimator) rv.getItemAnimator();
            if (animator != null) animator.setSupportsChangeAnimations(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static class ActionViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView nameText;
        private final TextView countText;
        private final TextView orderText;
        private final ImageView plusImage;
        private final ImageView minusImage;
        private final View itemView;

        public ActionViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            icon = itemView.findViewById(R.id.icon_image);
            nameText = itemView.findViewById(R.id.name_text);
            countText = itemView.findViewById(R.id.count_text);
            orderText = itemView.findViewById(R.id.order_text);
            plusImage = itemView.findViewById(R.id.plus_image);
            minusImage = itemView.findViewById(R.id.minus_image);
        }

        /**
         * The "No." label shows the display position plus one after sorting, not the item's order
         * field. Plus and minus dim to half opacity at the clamp limits 9 and 0 used by
         * actionClickListener.
         */
        public void bind(int position, final ActionNoteItem actionModel, View.OnClickListener clickListener) {
            icon.setImageResource(actionModel.imageRes);
            nameText.setText(actionModel.name);
            countText.setText("" + actionModel.count);
            orderText.setText("No." + (position + 1));
            orderText.setTextColor(actionModel.color);

            plusImage.setTag(position);
            plusImage.setOnClickListener(clickListener);
            plusImage.setAlpha(actionModel.count == 9 ? 0.5f : 1.0f);

            minusImage.setTag(position);
            minusImage.setOnClickListener(clickListener);
            minusImage.setAlpha(actionModel.count != 0 ? 1.0f : 0.5f);
        }
    }

    /**
     * items refers to the outer actionItems list, and buildNoteView assigns that same list again.
     */
    private class ActionNoteAdapter extends RecyclerView.Adapter {

        List<? extends ActionNoteItem> items = new ArrayList<>();

        protected ActionNoteAdapter(List<? extends ActionNoteItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ActionViewHolder) {
                ((ActionViewHolder) holder).bind(position, items.get(position), actionClickListener);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vip_result_activity_note_item, null);
            return new ActionViewHolder(view);
        }
    }

    /**
     * An inner, non-static class, so each item holds a reference to its NoteDetailView; count is
     * the only field changed after construction.
     */
    public class ActionNoteItem extends CommonRecyclerActivity.RecyclerItem {
        public int code;
        public String name;
        public int count;
        public int order;
        public int imageRes;
        public int color;

        public ActionNoteItem(int code, String name, int order, int imageRes, int color) {
            this.code = code;
            this.name = name;
            this.order = order;
            this.imageRes = imageRes;
            this.color = color;
        }

    }

    /**
     * The event name is the prefix followed by the factor name that VipResultActivity gives for
     * the action code; on is sent as the event's long value.
     */
    public static void logNoteAction(Context context, String event, int action, long on) {
        FirebaseEventUtil.sendLongEvent(
                context,
                event + VipResultActivity.getFactorName(action),
                on);
    }
}
