package com.valtavia.daybook.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val emptyContent: @Composable () -> Unit = {}
internal val evidenceTitle: @Composable () -> Unit = { Text("답변 근거") }
/**
 * RowScope receiver lets these fill Material3 button content slots, which take a RowScope lambda.
 */
internal val openSourceLabel: @Composable RowScope.() -> Unit = { Text("출처 열기") }
internal val closeLabel: @Composable RowScope.() -> Unit = { Text("닫기") }
