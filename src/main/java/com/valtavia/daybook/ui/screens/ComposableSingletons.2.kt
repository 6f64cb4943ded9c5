package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtavia.daybook.R
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.ui.components.EmptyState
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.figmaText

import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Each lambda is a val on an object, so it is built once and the same instance is handed out on
 * every use.
 */
internal object ComposableSingletons {
    /**
     * The width test runs before the font-scale test. At 620dp or wider the badge stays beside the
     * heading even at fontScale 1.5. Font scale only matters below that width.
     */
    val lambda3: @Composable BoxWithConstraintsScope.() -> Unit = {
        val currentDensity = LocalDensity.current
        val currentFontScale = currentDensity.fontScale
        val columnModifier = Modifier.fillMaxWidth()
        val columnVerticalArrangement = Arrangement.Top
        val columnHorizontalAlignment = Alignment.Start
        // Wide screens keep the heading beside the badge; large font scales give the badge its own line.
        if (maxWidth >= 620.dp) {
            Row(
                modifier = columnModifier,
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The heading takes whatever width is left. At 700dp that is 700 - 16 gap - up to
                // 220 badge, so at least 464dp.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = columnHorizontalAlignment,
                    verticalArrangement = columnVerticalArrangement
                ) {
                    lambda1()
                    Spacer(Modifier.height(4.dp))
                    lambda2()
                }
                OnelCreditsBadge(Modifier.widthIn(max = 220.dp))
            }
        } else if (currentFontScale >= 1.3f) {
            // At large font scales the badge sits right-aligned between the date and the title, so
            // it never shares a row with either line of text.
            Column(
                modifier = columnModifier,
                verticalArrangement = columnVerticalArrangement,
                horizontalAlignment = columnHorizontalAlignment
            ) {
                lambda1()
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    OnelCreditsBadge(Modifier.widthIn(max = 220.dp))
                }
                Spacer(Modifier.height(4.dp))
                lambda2()
            }
        } else {
            Column(
                modifier = columnModifier,
                verticalArrangement = columnVerticalArrangement,
                horizontalAlignment = columnHorizontalAlignment
            ) {
                // At narrow widths at normal font scale, the date shares its row with a smaller
                // badge capped at 200dp with a 12dp gap. At 360dp the date keeps at least 148dp.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        lambda1()
                    }
                    OnelCreditsBadge(Modifier.widthIn(max = 200.dp))
                }
                Spacer(Modifier.height(4.dp))
                lambda2()
            }
        }
    }

    /**
     * BoxWithConstraints supplies the maxWidth that picks the layout. The test tag marks this
     * heading block for UI tests.
     */
    val lambda4: @Composable LazyItemScope.() -> Unit = {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("home-heading-with-credits"),
            content = lambda3
        )
    }
}
