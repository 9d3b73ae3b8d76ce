package com.evdavan.aio.vip.hms

import android.util.Log

/**
 * Compile-time constant that gates every Log.i block below.
 */
const val DEBUG = false

/**
 * Runs the block only when DEBUG is set.
 */
inline fun Log.i(fun1: () -> Unit) {
    // DEBUG is false, so the block never runs.
    if (DEBUG) {
        fun1()
    }
}
