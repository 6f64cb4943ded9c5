/*
 * Pairs an optional destination with a consume callback that defaults to a no-op.
 */
package com.valtavia.daybook.ui.screens

data class SettingsChatRequest(
    val destination: String? = null,
    val consume: () -> Unit = {},
)
