/*
 * Keeps one in-memory list of factor models that the activity and its adapter share: loadFactors
 * refills it from FactorDbHelper and appends an add cell, and the adapter binds cells straight
 * from it. Taps and long presses come back from the adapter as positions, and each change is
 * written to FactorDbHelper before the list or a cell is redrawn. Closing by the confirm button or
 * by back goes through finish, so the caller gets RESULT_OK.
 */
package com.evdavan.aio.sleep;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.db.FactorDbHelper;

import com.evdavan.aio.R;
import com.evdavan.aio.bean.FactorModel;

import java.util.ArrayList;
import java.util.List;

import util.android.support.CommonActivity;

/**
 * Sleep factors chosen before a night (started for result 1001 by SleepFragment, which then reads
 * the selection back from FactorDbHelper): tap toggles a factor, the last item adds a custom
 * factor by name, a long press on a custom factor shows its delete mark and a tap then deletes it.
 */
public class FactorDialogActivity extends CommonActivity {

    public static final String TAG = "FactorDialogActivity";

    /**
     * The stored factors followed by one add cell, which is therefore at size() - 1; a reload
     * replaces every model, dropping the delete marks held on the old ones.
     */
    private final List<FactorModel> factors = new ArrayList<>();
    private FactorAdapter adapter;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.sleep_factor_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTitle(R.string.sleep_factors);
        super.onCreate(savedInstanceState);
        RecyclerView recycler = findViewById(R.id.recycler);
        // The span count is an integer resource, so it can differ per screen configuration.
        recycler.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.result_activity_factor_recycler_span_count)));
        adapter = new FactorAdapter();
        recycler.setAdapter(adapter);
        findViewById(R.id.positive_container).setOnClickListener(v -> finish());
        // Runs after setAdapter because loadFactors notifies the adapter, which is null until it
        // is created above.
        loadFactors();
    }

    @Override
    public void finish() {
        // The selection is already stored; the caller only needs to know the page closed.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    private void loadFactors() {
        factors.clear();
        factors.addAll(FactorDbHelper.getInstance(this).getFactorModels());
        // The add cell is built here and never stored, so each reload appends exactly one.
        FactorModel add = new FactorModel();
        add.isAdd = true;
        add.imageRes = R.drawable.sleep_factor_custom_selector;
        add.text = getString(R.string.sleep_factor_custom_add);
        factors.add(add);
        adapter.notifyDataSetChanged();
    }

    private void onFactorClick(int position) {
        FactorModel factor = factors.get(position);
        // Checked in this order: while delete marks are shown, a tap on a custom factor deletes it
        // instead of toggling it, and the add cell still opens the dialog.
        if (factor.isAdd) {
            showAddDialog();
        } else if (factor.isDeleting) {
            FactorDbHelper.getInstance(this).deleteCustomFactor(factor.id);
            // Deleting shifts the positions after it, so the whole list is rebuilt rather than one
            // cell removed.
            loadFactors();
        } else {
            factor.isChecked = !factor.isChecked;
            // The selection is stored first, then only the tapped cell is redrawn.
            FactorDbHelper.getInstance(this).updateFactorSelected(factor);
            adapter.notifyItemChanged(position);
        }
    }

    private boolean onFactorLongClick(int position) {
        // Returning false leaves the long press unconsumed, so Android also performs a click on
        // release and a built-in factor gets toggled.
        if (!factors.get(position).isCustom) {
            return false;
        }
        // Every custom factor takes the opposite of the pressed one's mark: with custom factors A
        // and B unmarked, a long press on A marks both, then one on B clears both; non-custom ones
        // stay unmarked.
        boolean deleting = !factors.get(position).isDeleting;
        for (FactorModel factor : factors) {
            factor.isDeleting = deleting && factor.isCustom;
        }
        adapter.notifyDataSetChanged();
        return true;
    }

    private void showAddDialog() {
        final EditText editText = new EditText(this);
        editText.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.sleep_factor_custom_add)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Trimmed first, so a name of only spaces counts as empty and the dialog
                    // closes without adding anything.
                    String name = editText.getText().toString().trim();
                    if (!TextUtils.isEmpty(name)) {
                        // A new custom factor is stored as selected.
                        FactorDbHelper.getInstance(this).addCustomFactor(name);
                        loadFactors();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Binds straight from factors, so every change to that list needs a notify call.
     */
    private class FactorAdapter extends RecyclerView.Adapter<FactorViewHolder> {

        @NonNull
        @Override
        public FactorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FactorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sleep_factor_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull FactorViewHolder holder, int position) {
            FactorModel factor = factors.get(position);
            holder.image.setImageResource(factor.imageRes);
            holder.image.setSelected(factor.isChecked);
            holder.text.setText(factor.text);
            holder.text.setSelected(factor.isChecked);
            holder.deleteImage.setVisibility(factor.isDeleting ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(v -> {
                // The position is read at tap time, not captured at bind, because a reload can
                // shift it; NO_POSITION, as while the cell is being removed, is ignored.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    onFactorClick(pos);
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                int pos = holder.getAdapterPosition();
                return pos != RecyclerView.NO_POSITION && onFactorLongClick(pos);
            });
        }

        @Override
        public int getItemCount() {
            return factors.size();
        }
    }

    /**
     * Looks up the three views once per inflated cell, reused across binds.
     */
    private static class FactorViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView text;
        final ImageView deleteImage;

        FactorViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            text = itemView.findViewById(R.id.text);
            deleteImage = itemView.findViewById(R.id.delete_image);
        }
    }
}
