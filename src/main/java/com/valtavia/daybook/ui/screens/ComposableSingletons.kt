/*
 * Holds fixed composable content for a notification screen: a notice banner, button and tab
 * labels, a back arrow and a header icon. Each piece is an object-level val that captures nothing,
 * so every caller reuses one instance. The receiver types (RowScope, LazyItemScope or none) match
 * the slots each piece plugs into.
 */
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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
 * The bodies never use the RowScope or LazyItemScope receivers, but the slot types require them.
 */
@Suppress("UnusedReceiverParameter")
object ComposableSingletons {
    /**
     * The notice says earlier read marks are kept but not re-applied, since notifications are
     * recomputed from the latest ledger. Its dark orange text sits on the banner's pale
     * background.
     */
    val lambda681159275: @Composable (() -> Unit) = @Composable {
        Text(
            "이전 앱의 알림 확인 상태를 보존하고 있습니다. 현재 알림은 최신 장부에서 다시 계산하므로 예전 읽음 표시는 자동 적용하지 않았습니다.",
            modifier = Modifier.padding(20.dp),
            lineHeight = 28.sp,
            fontSize = 18.sp,
            color = Color(0xFF884600),
        )
    }
    /**
     * Reads lambda681159275 only when composed, after the object has been initialized, so the
     * declaration order does not matter.
     */
    val lambda2034956080: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xFFFFF4E5), content = lambda681159275)
    }
    val lambda619742847: @Composable (RowScope.() -> Unit) = @Composable {
        Text("모두 확인했어요", lineHeight = 26.sp, fontSize = 18.sp)
    }
    /**
     * Same text and size as lambda619742847, kept as a separate value for a second button slot.
     */
    val lambda364812410: @Composable (RowScope.() -> Unit) = @Composable {
        Text("모두 확인했어요", lineHeight = 26.sp, fontSize = 18.sp)
    }
    val lambda594611802: @Composable (RowScope.() -> Unit) = @Composable {
        Text("알림 설정", lineHeight = 32.sp, fontWeight = FontWeight.Medium, fontSize = 22.sp)
    }
    val lambda978419306: @Composable (RowScope.() -> Unit) = @Composable {
        Text("←", lineHeight = 32.sp, fontSize = 28.sp)
    }
    /**
     * A null contentDescription makes accessibility services treat the icon as decorative.
     */
    val lambda2060661108: @Composable (() -> Unit) = @Composable {
        Box(contentAlignment = Alignment.Center) {
            Image(
                painterResource(R.drawable.figma_notice_header),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
            )
        }
    }
    /**
     * These three labels fill the "all", "to check" and "checked" filter tabs.
     */
    val lambda1910518156: @Composable (() -> Unit) = @Composable {
        Text("전체", lineHeight = 32.sp, fontSize = 20.sp)
    }
    val lambda307076814: @Composable (() -> Unit) = @Composable {
        Text("확인할 알림", lineHeight = 26.sp, fontSize = 18.sp)
    }
    val lambda404634295: @Composable (() -> Unit) = @Composable {
        Text("확인한 알림", lineHeight = 26.sp, fontSize = 18.sp)
    }
    val lambda769590104: @Composable (RowScope.() -> Unit) = @Composable {
        Text("확인하러 가기 →", lineHeight = 32.sp, fontWeight = FontWeight.Medium, fontSize = 22.sp)
    }
    /**
     * Same label as lambda769590104, but one size smaller and not medium weight.
     */
    val lambda1929119533: @Composable (RowScope.() -> Unit) = @Composable {
        Text("확인하러 가기 →", lineHeight = 31.sp, fontSize = 21.sp)
    }

    /**
     * Locale.KOREAN fixes the weekday name in Korean whatever the device locale is. The date is
     * read again on every recomposition, so it can move forward while the screen stays open.
     */
    val lambda1: @Composable () -> Unit = {
        Text(
            text = currentBusinessDate().format(DateTimeFormatter.ofPattern("M월 d일 EEEE", Locale.KOREAN)),
            style = figmaText(20, 30, FontWeight.Medium),
            color = brandBlue
        )
    }

    val lambda2: @Composable () -> Unit = {
        Text(
            text = "사장님, 오늘 장사 보기",
            style = figmaText(32, 40, FontWeight.Bold),
            letterSpacing = (-0.3).sp
        )
    }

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

    /**
     * This uses the short weekday (E) in parentheses, unlike the full weekday name in the heading.
     */
    val lambda5: @Composable () -> Unit = {
        Text(
            text = "오늘 · " + currentBusinessDate().format(DateTimeFormatter.ofPattern("M월 d일 (E)", Locale.KOREAN)),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            style = figmaText(18, 26, FontWeight.Bold),
            color = Color.White
        )
    }

    val lambda6: @Composable RowScope.() -> Unit = {
        Text(
            text = "+ 장부 기록하기",
            style = figmaText(26, 32, FontWeight.Bold)
        )
    }

    /**
     * The icon is fixed at 36dp whatever size the drawable has.
     */
    val lambda7: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.figma_home_microphone),
            contentDescription = "말로 적기",
            modifier = Modifier.size(36.dp)
        )
    }

    val lambda8: @Composable RowScope.() -> Unit = {
        Text(
            text = "전체 보기 →",
            style = figmaText(22, 32, FontWeight.Bold)
        )
    }

    val lambda9: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "아직 기록이 없습니다. 장부 기록하기로 첫 기록을 남겨 주세요.",
            Modifier.fillMaxWidth()
        )
    }

    val lambda10: @Composable () -> Unit = {
    }

    val lambda11: @Composable ColumnScope.() -> Unit = {
    }

    /**
     * The bare "‹" glyph carries no meaning when read aloud, so the description gives screen
     * readers a spoken label. It is not merged into its parent's semantics.
     */
    val lambda12: @Composable RowScope.() -> Unit = {
        val contentDescription = "이전 달"
        val finalStyle = figmaText(22, 32)
        Text(
            text = "‹",
            style = finalStyle,
            modifier = Modifier.semantics(mergeDescendants = false, properties = {
                this.contentDescription = contentDescription
            })
        )
    }

    /**
     * This mirrors the previous-month arrow, with its own spoken label.
     */
    val lambda13: @Composable RowScope.() -> Unit = {
        val contentDescription = "다음 달"
        val finalStyle = figmaText(22, 32)
        Text(
            text = "›",
            style = finalStyle,
            modifier = Modifier.semantics(mergeDescendants = false, properties = {
                this.contentDescription = contentDescription
            })
        )
    }

    val lambda14: @Composable () -> Unit = {
        Text(
            text = "거래처나 내용으로 찾기",
            style = figmaText(22, 32)
        )
    }

    val lambda15: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = "검색",
            modifier = Modifier.size(28.dp)
        )
    }

    val lambda16: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "해당하는 기록이 없습니다.",
            Modifier.fillMaxWidth()
        )
    }
}
