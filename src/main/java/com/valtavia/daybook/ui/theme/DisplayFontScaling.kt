/*
 * Rescales text sizes for the user's chosen display size: each sp value is converted to dp under
 * the system density, multiplied by the display scale, and converted back to sp under the render
 * density. The Typography overload fans out to every Material style, and the style overload to its
 * three size fields.
 */
package com.valtavia.daybook.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit

/**
 * Daybook의 사용자 선택 배율을 Typography 값과 텍스트 계산 Density에 함께 적용해요.
 */
class DisplayFontScaling(
    private val systemDensity: Density = Density(1f),
    private val displayScale: Float = 1f,
    private val renderDensity: Density = systemDensity,
) {

    fun apply(value: TextUnit): TextUnit {
        // Em and unspecified units pass through as they are, and a scale of exactly 1 skips the
        // round trip.
        if (!value.isSp || displayScale == 1f) return value
        val targetDp = with(systemDensity) {
            value.toDp() * displayScale
        }
        // Using the render density here ties the result to the fontScale the text will actually be
        // measured with.
        return with(renderDensity) {
            targetDp.toSp()
        }
    }

    fun apply(style: TextStyle) = style.copy(
        fontSize = apply(style.fontSize),
        lineHeight = apply(style.lineHeight),
        letterSpacing = apply(style.letterSpacing),
    )

    fun apply(typography: Typography) = typography.copy(
        displayLarge = apply(typography.displayLarge),
        displayMedium = apply(typography.displayMedium),
        displaySmall = apply(typography.displaySmall),
        headlineLarge = apply(typography.headlineLarge),
        headlineMedium = apply(typography.headlineMedium),
        headlineSmall = apply(typography.headlineSmall),
        titleLarge = apply(typography.titleLarge),
        titleMedium = apply(typography.titleMedium),
        titleSmall = apply(typography.titleSmall),
        bodyLarge = apply(typography.bodyLarge),
        bodyMedium = apply(typography.bodyMedium),
        bodySmall = apply(typography.bodySmall),
        labelLarge = apply(typography.labelLarge),
        labelMedium = apply(typography.labelMedium),
        labelSmall = apply(typography.labelSmall),
    )
}
