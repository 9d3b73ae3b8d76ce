package com.evdavan.control.admob

/**
 * How often an ad key was shown: the time the current 24-hour window began and the shows in it.
 */
class AdShowRecord {
    var time: Long = 0
    var count: Int = 0
}
