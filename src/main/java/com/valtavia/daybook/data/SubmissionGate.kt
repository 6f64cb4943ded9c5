/*
 * Lets one submission run at a time: tryStart returns true only while none is open, and finish
 * reopens the gate.
 */
package com.valtavia.daybook.data

class SubmissionGate {
    private var started = false

    fun tryStart(): Boolean {
        if (started) return false
        started = true
        return true
    }

    fun finish() {
        started = false
    }
}
