package util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** Whether the current time lies in a window given as "yyyy-MM-dd HH:mm:ss" texts. */
object TimeRangeUtils {

    /** True when now is at or after [start] and at or before [end]; false when either can't be read. */
    fun isInRange(start: String?, end: String?): Boolean {
        if (start.isNullOrEmpty() || end.isNullOrEmpty()) return false
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return try {
            val from = format.parse(start)!!.time
            val to = format.parse(end)!!.time
            val now = TimeSync.currentTime()
            now in from..to
        } catch (e: ParseException) {
            false
        }
    }
}
