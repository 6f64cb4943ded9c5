/*
 * Holds back navigation during a pending durable write: begin arms the wait unless the data is
 * already durable, requestBack records the request meanwhile, and finishOperation runs any
 * recorded leave.
 */
package com.valtavia.daybook.ui.screens

class PaymentRequestBackGate(private val leave: () -> Unit) {
    private var waitingForDurableWrite = false
    private var leaveRequested = false

    fun begin(alreadyDurable: Boolean) {
        waitingForDurableWrite = !alreadyDurable
        leaveRequested = false
    }

    fun requestBack() {
        if (waitingForDurableWrite) {
            leaveRequested = true
        } else {
            leave()
        }
    }

    /**
     * Ends the wait without leaving or clearing the request, so a later finishOperation still
     * leaves.
     */
    fun durableWriteFinished(): Boolean {
        waitingForDurableWrite = false
        return leaveRequested
    }

    fun finishOperation() {
        waitingForDurableWrite = false
        if (leaveRequested) {
            leaveRequested = false
            leave()
        }
    }
}
