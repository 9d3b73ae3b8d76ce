// Replacement of MPAndroidChart for this build: turns axis and data values into label text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public abstract class ValueFormatter {

    /** The text of a value; subclasses override this for their own format. */
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    /** The label of an axis entry; by default the formatted value. */
    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
