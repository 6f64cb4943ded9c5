package com.valtavia.daybook.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * The default instance has a scale of 1, so displaySp outside DaybookTheme returns plain sp.
 */
val LocalDisplayFontScaling: ProvidableCompositionLocal<DisplayFontScaling> =
    staticCompositionLocalOf { DisplayFontScaling() }

/**
 * 기존 화면의 sp 수치를 유지하면서 부족한 개별 TextStyle도 같은 사용자 크기로 맞춰요.
 */
val Int.displaySp: TextUnit
    @Composable get() = LocalDisplayFontScaling.current.apply(this.sp)
