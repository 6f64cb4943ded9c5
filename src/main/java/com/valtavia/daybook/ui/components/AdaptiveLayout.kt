/*
 * Chooses a vertical or horizontal arrangement from the width the parent actually offers, not the
 * screen size. The caller gets a Modifier to put on each child, so children fill the width when
 * stacked and share it equally when placed side by side.
 */
package com.valtavia.daybook.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 실제 컨테이너 폭을 기준으로 Row/Column을 선택하는 간단한 Adaptive 레이아웃.
 * breakpoint(기본 600dp) 미만이면 세로 스택, 이상이면 가로 배치.
 */
@Composable
fun AdaptiveRow(
    modifier: Modifier = Modifier,
    spacing: Dp = 12.dp,
    breakpoint: Dp = 600.dp,
    content: @Composable (Modifier) -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // A width exactly equal to breakpoint counts as wide and gets the Row.
        val isNarrow = maxWidth < breakpoint
        if (isNarrow) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(spacing),
                horizontalAlignment = Alignment.Start,
            ) {
                content(Modifier.fillMaxWidth())
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top,
            ) {
                // Three weighted children in 900dp, minus two 12dp gaps, get 292dp each.
                content(Modifier.weight(1f))
            }
        }
    }
}
