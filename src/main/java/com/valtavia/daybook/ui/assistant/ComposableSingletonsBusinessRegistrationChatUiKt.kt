/*
 * Holds four label lambdas for buttons in the business registration chat, each with a RowScope
 * receiver and stored once so that recompositions reuse it. The labels read "confirm and
 * register", "edit content", "cancel registration" and "recognize again".
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Composable singletons used by BusinessRegistrationChatUi
 */
object ComposableSingletonsBusinessRegistrationChatUiKt {
  internal val lambda823688382: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "확인하고 등록")
    }

  internal val lambda1646006012: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "내용 수정")
    }

  internal val lambdaMinus371590831: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "등록 취소")
    }

  internal val lambdaMinus851650556: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "새로 인식")
    }
}
