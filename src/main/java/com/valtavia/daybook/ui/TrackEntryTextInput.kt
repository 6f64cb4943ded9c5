/*
 * Hooks the Compose text-input pipeline for everything inside content. Each input-method session
 * started under it is replaced by one for a TrackEntryTextInputRequest wrapping the original
 * request, so the platform connection ends up inside EntryInputConnection along with
 * onInteraction.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession

/** Wraps the platform input connections of [content] so that input reports back through [onInteraction]. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TrackEntryTextInput(onInteraction: () -> Unit, content: @Composable () -> Unit) {
    // Keyed on onInteraction so that a new callback rebuilds the interceptor; without the key the
    // object would keep the first lambda it captured.
    val interceptor = remember(onInteraction) {
        object : PlatformTextInputInterceptor {
            override suspend fun interceptStartInputMethod(
                request: PlatformTextInputMethodRequest,
                session: PlatformTextInputSession,
            ): Nothing {
                // startInputMethod does not return normally, which fits the Nothing return type;
                // the original request is handed in so it still builds the real connection.
                session.startInputMethod(TrackEntryTextInputRequest(request, onInteraction))
            }
        }
    }
    InterceptPlatformTextInput(interceptor, content)
}
