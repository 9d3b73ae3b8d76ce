/*
 * Shows and edits the notes of one section in a bottom sheet. onViewCreated reads the section id
 * from the arguments, builds one ActionModel per action with its stored count, and hands the list
 * to ActionAdapter. The adapter's plus and minus buttons change a count and write it back through
 * NoteDbHelper. The note text is loaded into the editor, and each later edit rewrites the whole
 * text for the section and refreshes the length counter. The dialog and its adapter share the
 * model list and the section id.
 */
package com.evdavan.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.evdavan.aio.sleeping.NoteActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Notes of the night being recorded, opened from the sleeping screen: the action counters (0..9)
 * and the note text (up to NoteActivity.INT_MAX_COUNT characters), each saved to note.db for the
 * section on every change, as NoteActivity does.
 */
public class NoteBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Holds -1 until onViewCreated reads the arguments, and stays -1 when no id was passed; all
     * queries and saves then use -1.
     */
    private long sectionId = -1;
    private final List<NoteActivity.ActionModel> models = new ArrayList<>();
    private TextView textNoteCount;

    /**
     * Lets the framework recreate the dialog; the section id then comes from the arguments kept
     * with the fragment.
     */
    public NoteBottomSheetDialog() {
    }

    public NoteBottomSheetDialog(long sectionId) {
        Bundle args = new Bundle();
        args.putLong(NoteActivity.EXTRA_SECTION_ID, sectionId);
        // The id goes into the arguments rather than a field, so it survives recreation through
        // the empty constructor.
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.note_activity, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            sectionId = getArguments().getLong(NoteActivity.EXTRA_SECTION_ID, -1);
        }
        final NoteDbHelper noteDbHelper = NoteDbHelper.getInstance(requireContext());

        TextView titleText = view.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(R.string.note_activity_title);
        }
        View backImage = view.findViewById(R.id.back_image);
        if (backImage != null) {
            backImage.setOnClickListener(v -> dismiss());
        }

        String[] names = NoteActivity.ACTION_NAMES(requireContext());
        // The list is cleared first because onViewCreated runs again whenever the view is rebuilt,
        // while the list field outlives the view.
        models.clear();
        // Stops at the shortest of the three arrays, so an action appears only when it has a code,
        // an order and an icon.
        for (int i = 0; i < NoteActivity.ACTION_CODES.length && i < NoteActivity.ACTION_ORDERS.length && i < VipRecordDetailsActivity.NOTE_ICONS.length; i++) {
            NoteActivity.ActionModel model = new NoteActivity.ActionModel(NoteActivity.ACTION_CODES[i], names[i], NoteActivity.ACTION_ORDERS[i], VipRecordDetailsActivity.NOTE_ICONS[i]);
            // Counts are read from the database for this section, so reopening the dialog shows
            // what earlier presses saved.
            model.mCount = noteDbHelper.queryActionCount(sectionId, model.mCode);
            models.add(model);
        }
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        recycler.setAdapter(new ActionAdapter(noteDbHelper));

        textNoteCount = view.findViewById(R.id.text_note_count);
        EditText textNoteEdit = view.findViewById(R.id.text_note_edit);
        // The filter is installed before setText, so the length limit also applies to the loaded
        // text.
        textNoteEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NoteActivity.INT_MAX_COUNT)});
        String text = noteDbHelper.queryText(sectionId);
        // The text is set before the watcher is added, so loading the stored text does not write
        // it back.
        textNoteEdit.setText(text);
        textNoteCount.setText(text.length() + NoteActivity.STR_MAX_COUNT);
        textNoteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change, even of one character, saves the full text for the section.
                noteDbHelper.saveText(sectionId, s.toString());
                textNoteCount.setText(s.length() + NoteActivity.STR_MAX_COUNT);
            }
        });
    }

    private class ActionAdapter extends RecyclerView.Adapter<ActionViewHolder> {
        private final NoteDbHelper noteDbHelper;

        ActionAdapter(NoteDbHelper noteDbHelper) {
            this.noteDbHelper = noteDbHelper;
        }

        @NonNull
        @Override
        public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.note_activity_recycler_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ActionViewHolder holder, int position) {
            NoteActivity.ActionModel model = models.get(position);
            holder.nameText.setText(model.mName);
            holder.countText.setText(String.valueOf(model.mCount));
            // The buttons are dimmed at the limits: a count of 9 dims plus and 0 dims minus. They
            // stay clickable, and changeCount clamps the result.
            holder.plusImage.setAlpha(model.mCount == 9 ? 0.5f : 1f);
            holder.minusImage.setAlpha(model.mCount != 0 ? 1f : 0.5f);
            // The position is read at click time rather than captured at bind time, because the
            // holder can be rebound or moved.
            holder.plusImage.setOnClickListener(v -> changeCount(holder.getAdapterPosition(), 1));
            holder.minusImage.setOnClickListener(v -> changeCount(holder.getAdapterPosition(), -1));
        }

        private void changeCount(int position, int delta) {
            // The position is NO_POSITION when the holder is no longer tied to an item, and the
            // press is then dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            NoteActivity.ActionModel model = models.get(position);
            // The count is clamped to 0..9: plus at 9 gives 10, which is clamped back to 9, and
            // the unchanged value is saved again.
            model.mCount = MathUtils.clamp(model.mCount + delta, 0, 9);
            notifyItemChanged(position);
            noteDbHelper.saveAction(sectionId, model.mCode, model.mCount);
        }

        @Override
        public int getItemCount() {
            return models.size();
        }
    }

    private static class ActionViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView countText;
        final ImageView minusImage;
        final ImageView plusImage;

        ActionViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_text);
            countText = itemView.findViewById(R.id.count_text);
            minusImage = itemView.findViewById(R.id.minus_image);
            plusImage = itemView.findViewById(R.id.plus_image);
        }
    }
}
