/*
 * Signals a refused online write, with an optional code string.
 */
package com.valtavia.daybook.sync

class OnlineWriteRejectedException(
    message: String,
    val code: String? = null,
) : IllegalStateException(message)
