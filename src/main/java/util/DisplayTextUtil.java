/*
 * Builds styled text for decibel readings and measured durations, scaling the unit text size to
 * screen density and applying a color. Each method formats the value as text, then passes the unit
 * suffixes to both the size and color helpers.
 */
package util;

import android.content.Context;
import android.text.SpannableStringBuilder;

import androidx.annotation.ColorInt;

import util.rxview.DensityUtil;

public class DisplayTextUtil {

	public static SpannableStringBuilder formatDecibels(Context context, int dbValue, @ColorInt int dbColor) {
		// 42 px at density 3 scaled linearly: density 2 gives 28 px, density 3 gives 42 px.
		int size = (int) (42f * DensityUtil.getDensity(context) / 3f);
		return SpanUtil.buildColorSpan(SpanUtil.applySize(dbValue + " db", size, " db"), dbColor, " db");
	}

	public static SpannableStringBuilder formatDecibelsLong(Context context, long dbValue, @ColorInt int dbColor) {
		// Same as formatDecibels but takes a long, so large totals are not truncated.
		int size = (int) (42f * DensityUtil.getDensity(context) / 3f);
		return SpanUtil.buildColorSpan(SpanUtil.applySize(dbValue + " db", size, " db"), dbColor, " db");
	}

	public static SpannableStringBuilder formatDuration(Context context, long measureDuration, @ColorInt int durationColor) {
		int size = (int) (42f * DensityUtil.getDensity(context) / 3f);
		// Both " min" and " h" are passed, so whichever unit the formatted duration contains gets
		// the styling.
		return SpanUtil.buildColorSpan(SpanUtil.applySize(NotificationHelper.formatDurationMinutes(measureDuration), size, " min", " h"), durationColor,
				" min", " h");
	}
}
