/*
 * Holds shared composable lambdas for a notice overlay: a notifications icon for a box-scoped
 * slot, and a label with no receiver that fits slots taking a plain composable.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsLedgerNoticeOverlayKt {
  /**
   * A null contentDescription marks the icon as decorative, so accessibility services announce
   * nothing for it.
   */
  val notificationIcon: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Notifications,
        contentDescription = null,
        modifier = Modifier.size(23.0.dp),
    )
  }

  /**
   * Sets no color or style, so both come from the Text defaults and the enclosing theme.
   */
  val viewAllLabel: @Composable () -> Unit = {
    Text(
      text = "전체 알림 보기",
    )
  }
}
