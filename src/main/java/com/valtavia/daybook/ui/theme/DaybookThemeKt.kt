/*
 * Sets up the app-wide theme: DaybookTheme turns the saved font size and color theme into a scaled
 * text density, a scaled typography and a color scheme, and provides them to its content. The
 * color getters read whichever scheme is active, so they only give the chosen theme's colors
 * inside that theme.
 */
package com.valtavia.daybook.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Each getter runs during composition and follows the scheme of the nearest enclosing
 * MaterialTheme.
 */
val brandBlue: Color
    @Composable get() = MaterialTheme.colorScheme.primary

val appBackground: Color
    @Composable get() = MaterialTheme.colorScheme.background

val outlineGray: Color
    @Composable get() = MaterialTheme.colorScheme.outline

val textStrong: Color
    @Composable get() = MaterialTheme.colorScheme.onSurface

val textMuted: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

val expenseRed: Color
    @Composable get() = MaterialTheme.colorScheme.error

// Fixed tones of the assistant's source panel; they stay the same under every scheme.
val surfaceFog = Color(0xFFE2E8F0)
val topBarSurface = Color(0xFFF8FAFC)
val mutedSteelGray = Color(0xFF64748B)
val accentSky = Color(0xFFE0F2FE)
val calmBlue = Color(0xFF2563EB)

/** 앱 저장 설정 하나에서 Material 텍스트 크기와 색상을 함께 계산해요. */
@Composable
fun DaybookTheme(content: @Composable () -> Unit) {
    val preferences = rememberDisplayPreferencesState()
    val systemDensity = LocalDensity.current
    // LARGE is the baseline: NORMAL gives 1.0/1.15 ≈ 0.87, LARGE gives exactly 1, EXTRA_LARGE
    // gives 1.30/1.15 ≈ 1.13.
    val relativeScale = preferences.value.fontSize.scaleFactor /
        DisplayFontSize.LARGE.scaleFactor
    // Only fontScale is multiplied; pixel density stays the system one, so dp-based layout sizes
    // are not affected.
    val renderDensity = remember(systemDensity, relativeScale) {
        Density(
            density = systemDensity.density,
            fontScale = systemDensity.fontScale * relativeScale,
        )
    }
    val scaling = remember(systemDensity, relativeScale, renderDensity) {
        DisplayFontScaling(systemDensity, relativeScale, renderDensity)
    }
    val typography = remember(scaling) {
        scaling.apply(DaybookTypography)
    }
    // Providing both lets nested text measure against the scaled fontScale and lets displaySp
    // reach the same scaling object.
    CompositionLocalProvider(
        LocalDensity provides renderDensity,
        LocalDisplayFontScaling provides scaling,
    ) {
        MaterialTheme(
            colorScheme = preferences.value.theme.colorScheme(),
            typography = typography,
        ) {
            // Sets the default content color so text without an explicit color uses onSurface.
            CompositionLocalProvider(
                LocalContentColor provides MaterialTheme.colorScheme.onSurface,
                content = content,
            )
        }
    }
}
