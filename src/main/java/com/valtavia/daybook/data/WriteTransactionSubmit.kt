package com.valtavia.daybook.data

// Wraps the block in a suspend lambda that returns the block's result.
internal fun <T> writeTransactionSubmit(block: suspend () -> T): suspend () -> T = {
    block()
}
