/*
 * Holds capture-free lambdas for the sales screen. Two are LazyItemScope items, a header and an
 * empty-state row, that a lazy list can place directly. The third emits nothing and can fill a
 * slot that needs no content. They read only fixed strings and theme values, so one instance
 * serves every composition.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valtavia.daybook.ui.components.EmptyState
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted

// Shared, capture-free composable lambdas used by the sales screen.
object ComposableSingletonsFidelitySalesScreenKt {

  internal val salesHeaderItem: @Composable LazyItemScope.() -> Unit = {
          Column(
              verticalArrangement = Arrangement.spacedBy(4.dp),
              horizontalAlignment = Alignment.Start
          ) {
              Text(
                  "오늘 장사",
                  style = figmaText(32, 40, FontWeight.Bold)
              )
              // The muted subtitle says that collected credit is not added back into the sales
              // total.
              Text(
                  "외상 회수(받은 돈)는 판 돈에 다시 더하지 않습니다.",
                  color = textMuted,
                  style = figmaText(20, 30)
              )
          }
  }

  internal val emptySalesItem: @Composable LazyItemScope.() -> Unit = {
          EmptyState("선택 기간에 판매 기록이 없습니다.", androidx.compose.ui.Modifier.fillMaxWidth())
  }

  /**
   * Emits no UI, and the trailing Unit is only the lambda's value.
   */
  internal val blankContent: @Composable () -> Unit = {

      Unit
  }
}
