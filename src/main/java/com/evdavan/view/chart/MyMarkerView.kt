/*
 * Supplies a chart marker whose text comes from the contentRefresh callback for each highlighted
 * entry, and draws the marker centred above the highlighted point.
 */
package com.evdavan.view.chart

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.evdavan.aio.R

/**
 * Custom implementation of the MarkerView.
 */
@SuppressLint("ViewConstructor")
open class MyMarkerView(
    context: Context,
    val chart: BarChart? = null,
    val contentRefresh: (Entry) -> String
): MarkerView(context, R.layout.mymarker_view) {
    /**
     * These are bound in onLayout, so they can be used only after the view has been laid out once.
     */
    private lateinit var content: TextView
    private lateinit var arrow: ImageView

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    override fun refreshContent(e: Entry, highlight: Highlight) {
        // The text is set before super, whose measure and layout then size the marker to the new
        // text.
        content.text = contentRefresh(e)
        super.refreshContent(e, highlight)
    }

    override fun getOffset(): MPPointF {
        // For a 100x40 px marker this returns (-50, -40), which places the marker's bottom centre
        // on the point.
        return MPPointF(-(width / 2).toFloat(), -height.toFloat())
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        content = findViewById(R.id.content)!!
        arrow = findViewById(R.id.arrow)!!
    }

}
