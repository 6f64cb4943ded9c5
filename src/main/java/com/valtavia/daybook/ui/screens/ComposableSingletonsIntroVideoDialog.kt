/*
 * Holds composable lambdas for row-scoped slots that draw fixed white text labels, so every caller
 * shares one lambda instance.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.valtavia.daybook.ui.theme.figmaText

internal object ComposableSingletonsIntroVideoDialog {
  /**
   * Uses Medium weight, while retryLabel uses Bold with the same figmaText arguments, 20 and 28.
   */
  val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "닫기",
      color = Color.White,
      style = figmaText(20, 28, FontWeight.Medium)
    )
  }

  val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "다시 시도",
      color = Color.White,
      style = figmaText(20, 28, FontWeight.Bold)
    )
  }
}
