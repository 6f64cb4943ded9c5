package com.valtavia.daybook.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textStrong

internal val dateHint: @Composable () -> Unit = { Text("YYYY-MM-DD") }
/**
 * Confirm and cancel differ only in weight, Bold versus Medium, so confirming reads stronger.
 */
internal val confirmDateLabel: @Composable RowScope.() -> Unit = { Text("이 날로 할게요", style = figmaText(22, 32, FontWeight.Bold)) }
internal val cancelDateLabel: @Composable RowScope.() -> Unit = { Text("그만두기", style = figmaText(22, 32, FontWeight.Medium)) }
/**
 * Month arrows are text glyphs tinted textStrong, not icons.
 */
internal val previousMonthIcon: @Composable RowScope.() -> Unit = { Text("‹", color = textStrong, style = figmaText(22, 32)) }
internal val nextMonthIcon: @Composable RowScope.() -> Unit = { Text("›", color = textStrong, style = figmaText(22, 32)) }
