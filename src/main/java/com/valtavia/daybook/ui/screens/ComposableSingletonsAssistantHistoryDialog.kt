/*
 * Holds fixed Compose lambdas for a history dialog: a title, a full-width loading bar, an
 * empty-list message and labels for the retry, more and close buttons. Each is a val created once
 * with the object and reused wherever it is referenced, so it is never rebuilt per call.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAssistantHistoryDialog {
    val titleText: @Composable () -> Unit = {
        Text("대화 기록")
    }

    /**
     * The LazyItemScope receiver lets this serve as item content inside a lazy list, and the 12dp
     * bottom padding leaves space under the bar.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
        )
    }

    /**
     * RowScope matches the content slot type of Material3 buttons, which lay out their content in
     * a Row.
     */
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text("다시 시도")
    }

    val emptyMessage: @Composable LazyItemScope.() -> Unit = {
        Text("아직 저장된 대화가 없습니다. 질문을 보내면 이곳에서 다시 볼 수 있습니다.")
    }

    val moreLabel: @Composable RowScope.() -> Unit = {
        Text("더 보기")
    }

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("닫기")
    }
}
