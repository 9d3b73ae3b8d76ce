/*
 * Maps x-axis values to labels from a list, with the value startIndex showing the first label.
 */
package com.evdavan.aio.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class IndexAxisFormatter extends ValueFormatter {
	private final List<String> labels;
	private final int startIndex;
	
	public IndexAxisFormatter(List<String> values, int startIndex) {
		labels = values;
		this.startIndex = startIndex;
	}
	
	@Override
	public String getFormattedValue(float value) {
		// Rounds to the nearest index: 4.6 with startIndex 2 gives labels.get(3). Values outside
		// the list give an empty label.
		int n = Math.round(value);
		n -= startIndex;
		if (n <0 || n >= labels.size()) {
			return "";
		} else {
			return labels.get(n);
		}
	}
}
