/*
 * A no-argument callback that forwards each call to the gate's requestBack.
 */
package com.valtavia.daybook.ui.screens

private class PaymentRequestBackAction(private val receiver: PaymentRequestBackGate) : () -> Unit {
    override fun invoke() {
        receiver.requestBack()
    }
}
