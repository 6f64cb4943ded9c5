/*
 * Builds one font family from the noto_sans_kr resource at five weights, a fixed Material
 * Typography, and a composable that scales any style. baseFigmaText is the shared factory for
 * both. DaybookTypography uses it unscaled, while figmaText passes its result through
 * LocalDisplayFontScaling, so figmaText must be called during composition.
 */
package com.valtavia.daybook.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.R

val DaybookFontFamily = FontFamily(
    notoFont(FontWeight.Normal),
    notoFont(FontWeight.Medium),
    notoFont(FontWeight.SemiBold),
    notoFont(FontWeight.Bold),
    notoFont(FontWeight.Black),
)

/**
 * Every weight uses the same resource and sets the variation weight axis to the numeric weight, so
 * Bold asks for 700 from that one file.
 */
@OptIn(ExperimentalTextApi::class)
private fun notoFont(weight: FontWeight): Font =
    Font(
        resId = R.font.noto_sans_kr,
        weight = weight,
        variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
    )

/**
 * Font padding is off and line height is centred with no trim, so spacing around text comes from
 * lineHeight alone. For example, 20 and 30 give 20sp text on 30sp lines.
 */
private fun baseFigmaText(
    size: Int,
    lineHeight: Int,
    weight: FontWeight = FontWeight.Normal,
): TextStyle = TextStyle(
    fontFamily = DaybookFontFamily,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    letterSpacing = 0.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

/**
 * These styles ignore the user's display font size; only styles from figmaText are scaled.
 */
val DaybookTypography = Typography(
    displayLarge = baseFigmaText(56, 64, FontWeight.Bold),
    displayMedium = baseFigmaText(48, 56, FontWeight.Bold),
    displaySmall = baseFigmaText(40, 48, FontWeight.Bold),
    headlineLarge = baseFigmaText(36, 44, FontWeight.Bold),
    headlineMedium = baseFigmaText(32, 40, FontWeight.Bold),
    headlineSmall = baseFigmaText(30, 38, FontWeight.Bold),
    titleLarge = baseFigmaText(26, 34, FontWeight.Bold),
    titleMedium = baseFigmaText(24, 32, FontWeight.Bold),
    titleSmall = baseFigmaText(22, 32, FontWeight.Bold),
    bodyLarge = baseFigmaText(20, 30),
    bodyMedium = baseFigmaText(18, 26),
    bodySmall = baseFigmaText(16, 24),
    labelLarge = baseFigmaText(22, 32, FontWeight.Bold),
    labelMedium = baseFigmaText(18, 26, FontWeight.Medium),
    labelSmall = baseFigmaText(16, 24, FontWeight.Medium),
)

/**
 * Returns the current scaling's result for the base style, so the value changes when
 * LocalDisplayFontScaling changes.
 */
@Composable
fun figmaText(
    size: Int,
    lineHeight: Int,
    weight: FontWeight = FontWeight.Normal,
): TextStyle = LocalDisplayFontScaling.current.apply(
    baseFigmaText(size = size, lineHeight = lineHeight, weight = weight),
)
