/*
 * Bundles three navigation callbacks, and each defaults to a lambda that does nothing.
 */
package com.valtavia.daybook.ui.screens

data class ExtraScreenNavigation(
    val onNotifications: () -> Unit = {},
    val onEvidence: () -> Unit = {},
    val onVoice: () -> Unit = {},
)
