package com.valtavia.daybook.ui.screens

import android.content.Context

/**
 * Holds the context and state so share can run later, at invoke time.
 */
private class ShareAction(
    private val context: Context,
    private val state: JoytaxVatPreviewState,
) : () -> Unit {
    override fun invoke() = share(context, state)
}
