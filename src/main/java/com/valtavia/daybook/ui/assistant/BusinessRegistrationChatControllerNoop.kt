/*
 * Provides a suspend lambda that returns immediately and does nothing.
 */
package com.valtavia.daybook.ui.assistant

internal val businessRegistrationChatControllerNoop: suspend () -> Unit = {}
