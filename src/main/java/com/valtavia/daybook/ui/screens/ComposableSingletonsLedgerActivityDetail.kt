/*
 * Holds shared composable lambdas for row-scoped slots, each drawing one fixed text label.
 * homeLabel and closeLabel pass figmaText(22, 32, FontWeight.Bold), and only homeLabel also sets
 * the textStrong color.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textStrong

internal object ComposableSingletonsLedgerActivityDetailKt {
  /**
   * Passes only the text, so its color and style come from the Text defaults and the surrounding
   * theme.
   */
  val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "다시 시도",
    )
  }

  val homeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "← 홈으로",
      color = textStrong,
      style = figmaText(22, 32, FontWeight.Bold)
    )
  }

  val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "닫기",
      style = figmaText(22, 32, FontWeight.Bold)
    )
  }
}
