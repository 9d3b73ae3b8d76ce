// Replacement of MPAndroidChart for this build: labels axis positions 0, 1, 2... with the strings of a list.
package com.github.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IndexAxisValueFormatter extends ValueFormatter {

    private final List<String> mValues = new ArrayList<>();

    public IndexAxisValueFormatter(Collection<String> values) {
        if (values != null) mValues.addAll(values);
    }

    /** The label at the value's index; positions that are not (close to) a whole index get "". */
    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        if (index < 0 || index >= mValues.size() || Math.abs(value - index) > 0.01f) {
            return "";
        }
        return mValues.get(index);
    }
}
