/*
 * Runs an action, then clears the controller's dispatching flag in a finally block, so the flag is
 * reset even if the action throws or is cancelled.
 */
package com.valtavia.daybook.ui.assistant

internal suspend fun ReceiptChatController.runAction(block: suspend () -> Unit) {
    try {
        block()
    } finally {
        dispatching = false
    }
}
