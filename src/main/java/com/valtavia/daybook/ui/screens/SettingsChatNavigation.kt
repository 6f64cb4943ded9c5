/*
 * Gives composables the current SettingsChatRequest, with a default-constructed request as the
 * fallback.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.staticCompositionLocalOf

val LocalSettingsChatRequest = staticCompositionLocalOf { SettingsChatRequest() }
