package com.evdavan.view.chart

import android.graphics.Canvas
import android.graphics.Path
import android.text.TextUtils

import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler

class CustomXAxisRenderer(viewPortHandler: ViewPortHandler?,
                          xAxis: XAxis?,
                          trans: Transformer?)
    : XAxisRenderer(viewPortHandler, xAxis, trans)
{
    /**
     * 覆写renderGridLines, 只在标签文字不为空的位置绘制竖直网格线
     */
    override fun renderGridLines(c: Canvas) {
        if (!mXAxis.isDrawGridLinesEnabled() || !mXAxis.isEnabled()) {
            return
        }
        // Every path after save reaches restoreToCount, so the clip set here does not leak into
        // later drawing on this canvas.
        val clipRestoreCount = c.save()
        c.clipRect(getGridClippingRect())
        // The array is kept between draws and rebuilt only when its length stops matching. With
        // mEntryCount of 7 it has 14 slots, with pair k at 2k and 2k+1.
        if (mRenderGridLinesBuffer.size != mXAxis.mEntryCount * 2) {
            mRenderGridLinesBuffer = FloatArray(mXAxis.mEntryCount * 2)
        }
        val positions = mRenderGridLinesBuffer
        var i = 0
        while (i < positions.size - 1) {
            run {
                val xPos = mXAxis.mEntries[i / 2]
                positions[i] = xPos
                positions[i + 1] = xPos
            }
            i += 2
        }
        mTrans.pointValuesToPixel(positions)
        setupGridPaint()
        val gridLinePath: Path = mRenderGridLinesPath
        // Reset so that segments from an earlier draw are not drawn again.
        gridLinePath.reset()
        // draw the grid
        i = 0
        while (i < positions.size) {
            val xValue = mXAxis.mEntries[i / 2]
            val valueText = mXAxis.getValueFormatter().getAxisLabel(xValue, mXAxis)
            // TextUtils.isEmpty is true for null and "", so a position whose label formats to
            // either gets no grid line.
            if (!TextUtils.isEmpty(valueText)) {
                drawGridLine(c, positions[i], positions[i + 1], gridLinePath)
            }
            i += 2
        }
        c.restoreToCount(clipRestoreCount)
    }

    /**
     * 支持\n
     */
    override fun drawLabel(c: Canvas?, formattedLabel: String?, x: Float, y: Float,
                                    anchor: MPPointF?, angleDegrees: Float) {
        // A null label draws nothing, and a label without a newline is drawn once at y.
        if (formattedLabel != null) {
            val lines = formattedLabel.split("\n").toTypedArray()
            for (i in lines.indices) {
                // i * mAxisLabelPaint.textSize is a Float, so 2 / 3 is not integer division. With textSize 30,
                // the second line sits 20 below y and the third 40.
                val vOffset = i * mAxisLabelPaint.textSize * 2 / 3
                Utils.drawXAxisValue(c, lines[i], x, y + vOffset, mAxisLabelPaint, anchor,
                        angleDegrees)
            }
        }
    }
}
