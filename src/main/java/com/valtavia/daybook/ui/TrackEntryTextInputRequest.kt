/*
 * Decorates a Compose input-method request: the wrapped request still fills outAttributes and
 * builds the connection, which is then wrapped in EntryInputConnection with the callback.
 */
package com.valtavia.daybook.ui

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

import androidx.compose.ui.platform.PlatformTextInputMethodRequest

internal class TrackEntryTextInputRequest(
    private val request: PlatformTextInputMethodRequest,
    private val onInteraction: () -> Unit,
) : PlatformTextInputMethodRequest {
    override fun createInputConnection(outAttributes: EditorInfo): InputConnection {
        // The delegate writes EditorInfo itself, so the wrapping leaves the editor attributes
        // unchanged.
        return EntryInputConnection(request.createInputConnection(outAttributes), onInteraction)
    }
}
