/*
 * Shows the sleep factors recorded for one section as a non-scrolling grid of icons with labels,
 * plus an edit button. createView inflates the layout and wires up the RecyclerView. refresh then
 * calls bindFactors, which parses the section's JSON id array and its optional parallel proportion
 * list into models from createFactorList, appends free-text custom factors, and hands them all to
 * FactorAdapter. Each built-in factor with a nonzero proportion gets a percentage badge, and the
 * sign picks the arrow and color. The edit button opens the record editor for VIP users and
 * otherwise leads to a subscription dialog or the VIP page.
 */
package com.evdavan.aio.record;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.SleepRecordEditActivity;
import com.evdavan.aio.bean.FactorModel;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.fragment.SleepFragment;
import com.evdavan.aio.vip.VipNavigator;
import com.evdavan.aio.vip.VipSettings;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import util.JsonUtil;
import util.android.widget.RoundRectLayout;
import util.ui.PreferenceUtil;

public class FactorDetailView extends DetailView {

    private static final String TAG = "FactorDetailView";

    private RecyclerView factorRecycler;
    private FactorAdapter factorAdapter;
    /**
     * Percentages matched by position to the section's factor id array, replaced on each bind; it
     * stays empty when the section stores none, and that hides every badge.
     */
    List<Integer> proportions = new ArrayList<>();
    private TextView editButton;
    /**
     * Read once from preferences in createView; onEditClick compares it against -3 and -4.
     */
    private int vipType;
    private View posContainer;

    FactorDetailView(final Context context, final SectionModel section) {
        super(context, section);
    }

    /**
     * The span count comes from an integer resource. Vertical scrolling is turned off so the grid
     * lays out every item at full height inside the enclosing scroll container instead of
     * scrolling on its own.
     */
    private GridLayoutManager createLayoutManager() {
        int spanCount = appContext.getResources().getInteger(R.integer.result_activity_factor_recycler_span_count);
        return new GridLayoutManager(appContext, spanCount) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
    }

    /**
     * Builds a new list of the twelve built-in factors whose ids 0 to 11 equal their list index;
     * bindFactors relies on this when it looks factors up with get(id). Because the objects are
     * new on each call, the proportion set on them during one bind does not carry into another.
     */
    public static List<FactorModel> createFactorList(Context appContext) {
        List<FactorModel> list = new ArrayList<>();

        FactorModel factor0 = new FactorModel();
        factor0.id = 0;
        factor0.imageRes = R.drawable.sleep_drink_selector;
        factor0.text = appContext.getString(R.string.sleep_factor_drink);
        list.add(factor0);

        FactorModel factor1 = new FactorModel();
        factor1.id = 1;
        factor1.imageRes = R.drawable.sleep_cafe_selector;
        factor1.text = appContext.getString(R.string.sleep_factor_cafe);
        list.add(factor1);

        FactorModel factor2 = new FactorModel();
        factor2.id = 2;
        factor2.imageRes = R.drawable.sleep_smoking_selector;
        factor2.text = appContext.getString(R.string.sleep_factor_smoking);
        list.add(factor2);

        FactorModel factor3 = new FactorModel();
        factor3.id = 3;
        factor3.imageRes = R.drawable.sleep_eat_selector;
        factor3.text = appContext.getString(R.string.sleep_factor_eat);
        list.add(factor3);

        FactorModel factor4 = new FactorModel();
        factor4.id = 4;
        factor4.imageRes = R.drawable.sleep_workout_selector;
        factor4.text = appContext.getString(R.string.sleep_factor_workout);
        list.add(factor4);

        FactorModel factor5 = new FactorModel();
        factor5.id = 5;
        factor5.imageRes = R.drawable.sleep_nose_selector;
        factor5.text = appContext.getString(R.string.sleep_factor_nose);
        list.add(factor5);

        FactorModel factor6 = new FactorModel();
        factor6.id = 6;
        factor6.imageRes = R.drawable.sleep_pain_selector;
        factor6.text = appContext.getString(R.string.sleep_factor_pain);
        list.add(factor6);

        FactorModel factor7 = new FactorModel();
        factor7.id = 7;
        factor7.imageRes = R.drawable.sleep_sick_selector;
        factor7.text = appContext.getString(R.string.sleep_factor_sick);
        list.add(factor7);

        FactorModel factor8 = new FactorModel();
        factor8.id = 8;
        factor8.imageRes = R.drawable.sleep_aids_selector;
        factor8.text = appContext.getString(R.string.sleep_factor_aids);
        list.add(factor8);

        FactorModel factor9 = new FactorModel();
        factor9.id = 9;
        factor9.imageRes = R.drawable.sleep_shower_selector;
        factor9.text = appContext.getString(R.string.sleep_factor_shower);
        list.add(factor9);

        FactorModel factorA = new FactorModel();
        factorA.id = 10;
        factorA.imageRes = R.drawable.sleep_bed_selector;
        factorA.text = appContext.getString(R.string.sleep_factor_bed);
        list.add(factorA);

        FactorModel factorB = new FactorModel();
        factorB.id = 11;
        factorB.imageRes = R.drawable.sleep_stress_selector;
        factorB.text = appContext.getString(R.string.sleep_factor_stress);
        list.add(factorB);
        return list;
    }

    /**
     * Rebuilds the adapter contents from the section's stored strings. The adapter is cleared and
     * notified first, so an exception caught below leaves an empty grid rather than the previous
     * section's items.
     */
    private void bindFactors(SectionModel section) {
        try {
            factorAdapter.factors.clear();
            proportions = new ArrayList<>();
            factorAdapter.notifyDataSetChanged();

            if (!TextUtils.isEmpty(section.factors)) {
                List<FactorModel> factors = createFactorList(appContext);
                if (!TextUtils.isEmpty(section.factorProportion)) {
                    // Example: factors "[2,5]" with proportion "[12,-8]" gives factor 2 with 12
                    // and factor 5 with -8; the two lists are matched by index, so a proportion
                    // list shorter than the id list throws into the catch below.
                    proportions = JsonUtil.gson.fromJson(section.factorProportion, new TypeToken<List<Integer>>() {
                    }.getType());
                }
                JSONArray factorsArray = new JSONArray(section.factors);
                List<Integer> factorIds = new ArrayList<>();
                for (int i = 0; i < factorsArray.length(); i++) {
                    factorIds.add(factorsArray.getInt(i));
                }

                for (int i = 0; i < factorIds.size(); i++) {
                    Integer id = factorIds.get(i);

                    // An id outside 0 to 11 throws IndexOutOfBoundsException, which is handled by
                    // the catch below.
                    FactorModel factor = factors.get(id);
                    if (proportions.size() != 0) {
                        factor.proportion = proportions.get(i);
                    }
                    factorAdapter.factors.add(factor);
                }
            }
            // Custom factors are user strings in a JSON array; each becomes a model with the
            // shared custom icon and no proportion, added after the built-in ones.
            if (!TextUtils.isEmpty(section.customFactors)) {
                Type stringListType = new TypeToken<List<String>>() {
                }.getType();
                List<String> custom = JsonUtil.gson.fromJson(section.customFactors, stringListType);
                for (int i = 0; i < custom.size(); i++) {
                    FactorModel factorN = new FactorModel();
                    factorN.text = custom.get(i);
                    factorN.imageRes = R.drawable.sleep_factor_custom_selector;
                    factorAdapter.factors.add(factorN);
                }
            }

            // With no proportions at all, the adapter removes every badge from layout instead of
            // only making it invisible.
            factorAdapter.setNoFactor(proportions.size() == 0);
            factorAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // This is a separate try block, so it runs whether or not parsing failed, and the
        // container is shown only when items reached the adapter. The click listener is attached
        // again on every refresh.
        try {
            posContainer.setVisibility(factorAdapter.factors.size() > 0 ? View.VISIBLE : View.GONE);
            editButton.setOnClickListener(v -> onEditClick(v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-VIP users get the manage-subscription dialog for vipType -3 or -4, each with its own
     * message string, and the VIP page for any other value. VIP users open SleepRecordEditActivity
     * for this section with request code 890, so the host activity receives the result.
     */
    private void onEditClick(View v) {
        if (!VipSettings.isVip()) {
            if (vipType == -3) {
                VipSettings.showManageSubscriptionDialog(activity, R.string.google_suspension_period_content);
            } else if (vipType == -4) {
                VipSettings.showManageSubscriptionDialog(activity, R.string.google_retention_period_content);
            } else {
                VipNavigator.startVipPage(FactorDetailView.this.activity,
                        "EditableNoteDetailView",
                        4, "evaluation_note", 1002);
            }
        } else {
            Intent intent = new Intent(appContext, SleepRecordEditActivity.class);
            intent.putExtra("section_id", section.section_id);
            activity.startActivityForResult(intent, 890);
        }
    }

    /**
     * Must run before refresh or setEditVisibility, since both use the adapter and views created
     * here.
     */
    @Override
    public View createView() {
        rootView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_record_detail_activity_factors, null);
        factorAdapter = new FactorAdapter();
        factorRecycler = (RecyclerView) rootView.findViewById(R.id.factor_pos_recycler);
        factorRecycler.setLayoutManager(createLayoutManager());
        factorRecycler.setAdapter(factorAdapter);
        // Fixed size, no nested scrolling and a null item animator keep the grid static inside the
        // page; item changes redraw without animation.
        factorRecycler.setHasFixedSize(true);
        factorRecycler.setNestedScrollingEnabled(false);
        factorRecycler.setItemAnimator(null);
        factorAdapter.notifyDataSetChanged();
        editButton = rootView.findViewById(R.id.edit_factor);
        posContainer = rootView.findViewById(R.id.pos_container);
        // vipType is captured only here, so a later change to the preference is not seen until the
        // view is created again.
        vipType = PreferenceUtil.getIntPref("key_int_vip_type", 0);
        return rootView;
    }

    @Override
    public void refresh() {
        super.refresh();
        bindFactors(section);
    }

    public void setEditVisibility(int select) {
        editButton.setVisibility(select);
    }

    /**
     * bindFactors fills this adapter's factors list directly; noFactor is one flag for the whole
     * grid, not one per item.
     */
    private class FactorAdapter extends RecyclerView.Adapter {

        List<FactorModel> factors = new ArrayList<>();
        private boolean noFactor;

        protected FactorAdapter() {
        }

        @NonNull
        @Override
        public FactorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(appContext)
                    .inflate(R.layout.result_activity_factor_item, null);
            return new FactorViewHolder(view);
        }

        public void setNoFactor(boolean noFactor) {
            this.noFactor = noFactor;
        }

        @Override
        public int getItemCount() {
            return factors.size();
        }

        public List<FactorModel> getList() {
            return factors;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final FactorModel factor = factors.get(position);
            synchronized (factor) {
                final FactorViewHolder viewHolder = (FactorViewHolder) holder;
                viewHolder.itemView.setTag(position);

                SleepFragment.setImageResourceSafely(viewHolder.image, factor.imageRes);
                viewHolder.image.setSelected(true);
                viewHolder.text.setText(factor.text);
                // Reset to INVISIBLE before deciding, because a recycled holder may still show the
                // badge of a previous item.
                viewHolder.compareContainer.setVisibility(View.INVISIBLE);
                // Only the built-in factors show a comparison badge
                if (factor.id <= 11) {
                    // Example: proportion -15 shows "15%" with the down arrow and the negative
                    // color; a proportion of 0 leaves the badge invisible.
                    if (factor.proportion != 0) {
                        viewHolder.compareContainer.setVisibility(View.VISIBLE);
                        viewHolder.proportionText.setText(Math.abs(factor.proportion) + "%");
                        viewHolder.proportionText.setTextColor(Color.parseColor(factor.proportion > 0 ? "#5599F2" : "#E98BC5"));
                        viewHolder.compareImage.setImageResource(factor.proportion > 0 ? R.drawable.factor_up_icon : R.drawable.factor_down_icon);
                    }
                }
                // This overrides the block above: when the section has no proportions, the badge
                // is taken out of layout entirely.
                if (noFactor) {
                    viewHolder.compareContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Caches the item's child views; its own itemView field and generic findViewById helper let
     * the constructor look up each child without casts.
     */
    private static class FactorViewHolder extends RecyclerView.ViewHolder {

        private final View itemView;
        private final ImageView image;
        private final ImageView compareImage;
        private final RoundRectLayout compareContainer;
        private final TextView text;
        private final TextView proportionText;

        public FactorViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            image = findViewById(R.id.image);
            compareImage = findViewById(R.id.compare_image);
            text = findViewById(R.id.text);
            compareContainer = findViewById(R.id.compare_container);
            proportionText = findViewById(R.id.proportion_text);
        }

        public final <T extends View> T findViewById(int id) {
            return itemView.findViewById(id);
        }
    }
}
