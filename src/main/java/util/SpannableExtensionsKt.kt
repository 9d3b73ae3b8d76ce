/*
 * Small builder helpers that wrap a String in a SpannableStringBuilder and attach click or color
 * spans to a substring. Each returns the same builder so calls can be chained, e.g. "Read
 * terms".toSpan().colorSpan("terms", c).clickSpan("terms") { }.
 */
package util

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

fun SpannableStringBuilder.clickSpan(subStr: String, outerClick: (view: View) -> Unit): SpannableStringBuilder {
    // Only the first occurrence of subStr is spanned; for "ab ab" and "ab" the range is 0 to 2.
    val start = indexOf(subStr)
    val end = start + subStr.length
    setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            outerClick.invoke(widget)
        }
    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this
}


fun SpannableStringBuilder.colorSpan(subStr: String, colorInt: Int): SpannableStringBuilder {
    val start = indexOf(subStr)
    val end = start + subStr.length
    // Exclusive-exclusive means text inserted later at either edge is not colored.
    setSpan(ForegroundColorSpan(colorInt), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this
}

fun String.toSpan(): SpannableStringBuilder {
    return SpannableStringBuilder(this)
}
