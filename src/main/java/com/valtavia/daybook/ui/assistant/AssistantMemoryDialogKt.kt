/*
 * Holds one title and two button texts as shared composable lambdas; the button texts take a
 * RowScope receiver to fit a button's content slot.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AssistantMemoryDialogKt {
    val memoryTitleText: @Composable () -> Unit = { Text("기억한 정보") }

    val closeButtonText: @Composable RowScope.() -> Unit = { Text("닫기") }

    val retryButtonText: @Composable RowScope.() -> Unit = { Text("다시 시도") }
}
