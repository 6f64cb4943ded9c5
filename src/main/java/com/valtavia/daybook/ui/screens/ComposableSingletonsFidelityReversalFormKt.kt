/*
 * Keeps four capture-free label lambdas for the reversal form. Each one is a single Text styled by
 * figmaText with the same size arguments, so it is built once and reused as slot content.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.valtavia.daybook.ui.theme.figmaText

// Shared, capture-free composable lambdas used by the reversal form.
object ComposableSingletonsFidelityReversalFormKt {

  internal val reversalAmountLabel: @Composable () -> Unit = {
      Text(
          "취소 금액 (원)",
          style = figmaText(22, 32, FontWeight.Medium)
      )
  }

  internal val reasonLabel: @Composable () -> Unit = {
      Text(
          "사유 (필수)",
          style = figmaText(22, 32, FontWeight.Medium)
      )
  }

  /**
   * The RowScope receiver lets this fill row-shaped slots. It is the only label here that uses the
   * bold weight.
   */
  internal val confirmChangedAmountLabel: @Composable RowScope.() -> Unit = {
      Text(
          "변경 금액 확인 후 확정",
          style = figmaText(22, 32, FontWeight.Bold)
      )
  }

  internal val recheckLabel: @Composable RowScope.() -> Unit = {
      Text(
          "다시 확인",
          style = figmaText(22, 32, FontWeight.Medium)
      )
  }
}
