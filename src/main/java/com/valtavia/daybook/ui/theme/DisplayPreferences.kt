/*
 * Supplies display preferences to composables and maps each theme to a light Material color
 * scheme. The store is keyed to the application context, closed when it leaves composition, and
 * its state is collected so a saved change recomposes every reader.
 */
package com.valtavia.daybook.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** 글자 크기와 테마를 함께 담는 표시 설정이에요. */
data class DisplayPreferences(
    val fontSize: DisplayFontSize = DisplayFontSize.LARGE,
    val theme: DaybookDisplayTheme = DaybookDisplayTheme.WARM,
)

@Composable
fun rememberDisplayPreferencesStore(): DisplayPreferencesStore {
    val context = LocalContext.current.applicationContext
    /**
     * Each call site gets its own store, recreated only if the application context changes.
     */
    val store = remember(context) { DisplayPreferencesStore(context) }
    /**
     * Closes the store when this call leaves composition or when a new store replaces it.
     */
    DisposableEffect(store) {
        onDispose { store.close() }
    }
    return store
}

/**
 * The collected state starts from the store's current value, so the first frame already uses the
 * saved settings.
 */
@Composable
fun rememberDisplayPreferencesState(): State<DisplayPreferences> =
    rememberDisplayPreferencesStore().state.collectAsState()

fun DaybookDisplayTheme.colorScheme(): ColorScheme = when (this) {
    DaybookDisplayTheme.WARM -> lightColorScheme(
        primary = Color(0xFF1D4FD8),
        onPrimary = Color.White,
        background = Color(0xFFF5F4F0),
        surface = Color.White,
        onSurface = Color(0xFF121A2B),
        onSurfaceVariant = Color(0xFF424D61),
        error = Color(0xFFB42318),
        outline = Color(0xFFDCDBD5),
    )

    // No error color is given here or for HIGH_CONTRAST, so expenseRed falls back to
    // lightColorScheme's default.
    DaybookDisplayTheme.SKY -> lightColorScheme(
        primary = Color(0xFF2356C7),
        onPrimary = Color.White,
        background = Color(0xFFF0F7FF),
        surface = Color.White,
        onSurface = Color(0xFF10223C),
        onSurfaceVariant = Color(0xFF42556F),
        outline = Color(0xFFC9D8EA),
    )

    DaybookDisplayTheme.HIGH_CONTRAST -> lightColorScheme(
        primary = Color(0xFF0038A8),
        onPrimary = Color.White,
        background = Color.White,
        surface = Color.White,
        onSurface = Color.Black,
        onSurfaceVariant = Color(0xFF222222),
        outline = Color(0xFF111111),
    )
}
