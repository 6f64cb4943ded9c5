/*
 * Holds fixed Compose lambdas as properties of one object, so each is created once and reused
 * wherever a button label, text field placeholder, lazy list item or card body is needed. Most
 * wrap a single Text call. The receiver type chosen for each (plain, RowScope, ColumnScope or
 * LazyItemScope) sets the slot it can fill. The help card content is the one block with logic: it
 * loops over JoytaxVatFormSchema.helpGroups and keeps a collapsed or expanded flag for each title.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.theme.textMuted

/** Shared composable content blocks used by the tax form workspace screen. */
object ComposableSingletonsTaxFormWorkspaceKt {
    internal val calculateLabel: @Composable () -> Unit = {
        Text(text = "계산")
    }
    /**
     * Lazy list item that renders HelpCard; the LazyItemScope receiver is not used and only makes
     * the lambda fit an item slot.
     */
    internal val helpCardItem: @Composable LazyItemScope.() -> Unit = {
        HelpCard()
    }
    internal val calculationNoteLabel: @Composable () -> Unit = {
        Text(text = "계산 메모")
    }
    /**
     * A 24 dp blank gap as a lazy list item.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
    internal val sharePdfLabel: @Composable RowScope.() -> Unit = {
        Text(text = "PDF 공유")
    }
    internal val printLabel: @Composable RowScope.() -> Unit = {
        Text(text = "인쇄")
    }
    internal val clearAllLabel: @Composable RowScope.() -> Unit = {
        Text(text = "모두 지우기")
    }
    internal val loadFromLedgerLabel: @Composable () -> Unit = {
        Text(text = "장부에서 불러오기")
    }
    internal val manualInputLabel: @Composable () -> Unit = {
        Text(text = "직접 입력")
    }
    internal val viewSampleLabel: @Composable () -> Unit = {
        Text(text = "샘플 보기")
    }
    /**
     * Hint text only; nothing here parses or checks the entered amount.
     */
    internal val amountPlaceholder: @Composable () -> Unit = {
        Text(text = "원 단위 정수 또는 억·만·천 단위로 입력")
    }
    internal val helpCardContent: @Composable ColumnScope.() -> Unit = {
        Text(text = "작성 도움말", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Each help group is a collapsible title row with its body text below
        for ((title, body) in JoytaxVatFormSchema.helpGroups) {
            // Remember calls inside a loop are tied to call order, so keying on title resets a row
            // to collapsed whenever a different title lands at that position.
            var expanded by remember(title) { mutableStateOf(false) }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 7.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the title all width the button does not need, so a long title
                // wraps instead of pushing the toggle off the row.
                Text(text = title, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // Flipping the remembered flag triggers recomposition, which adds or removes the
                // body below and swaps the button text.
                TextButton(onClick = { expanded = !expanded }) {
                    Text(text = if (expanded) "접기" else "보기")
                }
            }
            // A collapsed group puts nothing in the layout but its title row and divider.
            if (expanded) {
                Text(text = body, modifier = Modifier.padding(bottom = 7.dp), color = textMuted, fontSize = 13.sp)
            }
            // The divider follows every group, the last one included.
            HorizontalDivider()
        }
    }
    internal val goToSalesReviewLabel: @Composable RowScope.() -> Unit = {
        Text(text = "매출·장부 검토로 이동")
    }
    internal val goToEvidenceReviewLabel: @Composable RowScope.() -> Unit = {
        Text(text = "증빙 검토로 이동")
    }
    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "확인")
    }
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "취소")
    }
    internal val reloadListLabel: @Composable RowScope.() -> Unit = {
        Text(text = "목록 다시 불러오기")
    }
    internal val noSavedSnapshotsCardContent: @Composable ColumnScope.() -> Unit = {
        Text(text = "아직 저장한 참고본이 없습니다.", color = textMuted)
    }
    /**
     * The card body is a separate ColumnScope value so it can be passed as AppCard's content
     * lambda.
     */
    internal val noSavedSnapshotsItem: @Composable LazyItemScope.() -> Unit = {
        AppCard(Modifier.fillMaxWidth(), content = noSavedSnapshotsCardContent)
    }
    /**
     * Same 24 dp gap as bottomSpacerItem, kept as its own value.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
    internal val editAsNewRevisionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "수정하여 새 revision")
    }
    /**
     * Same text as sharePdfLabel but a separate value; editing one leaves the other unchanged.
     */
    internal val snapshotSharePdfLabel: @Composable RowScope.() -> Unit = {
        Text(text = "PDF 공유")
    }
    /**
     * Same text as printLabel, kept separate in the same way.
     */
    internal val snapshotPrintLabel: @Composable RowScope.() -> Unit = {
        Text(text = "인쇄")
    }
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "닫기")
    }
}
