/*
 * Holds fixed Korean texts as reusable composable lambdas. Those with a RowScope receiver fit a
 * button's content slot, and the plain ones serve as amount labels.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AssistantActionReviewDialogKt {

    /**
     * Held as a val in an object, so one lambda instance is reused on each recomposition.
     */
    val reconfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "최신 내용 다시 확인")
    }

    val supplyAmountLabel: @Composable () -> Unit = {
        Text(text = "공급가액")
    }

    val taxAmountLabel: @Composable () -> Unit = {
        Text(text = "세액")
    }

    val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "확인")
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "초안 취소")
    }
}
