/*
 * Holds prebuilt composable lambdas for a credit-ledger screen: section headers, button labels,
 * empty states, loading spinners, dialog prompts and explanatory notes. Each one is a property of
 * a singleton object, so it is created once and the same lambda instance is handed out on every
 * recomposition. The receiver type decides where a lambda can be passed. LazyItemScope ones are
 * lazy-list item content, RowScope ones fill row-scoped slots, and plain ones fill unscoped slots.
 * The lambdas hold no state and can be used in any order.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valtavia.daybook.ui.components.EmptyState
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted

object ComposableSingletonsRedesignedCreditScreenKt {
    /**
     * fillMaxWidth lets the empty-state message span the full width of its list item rather than
     * shrinking to its content.
     */
    internal val remainingEmptyState: @Composable LazyItemScope.() -> Unit = { EmptyState("남은 외상이 없습니다.", Modifier.fillMaxWidth()) }
    internal val customerHeader: @Composable LazyItemScope.() -> Unit = { Text("고객", style = figmaText(26, 34, FontWeight.Bold)) }
    /**
     * The three recheck-label lambdas render the same text as separate instances. A wording change
     * has to be made in each of them.
     */
    internal val recheckButtonText1: @Composable RowScope.() -> Unit = {
        Text("다시 확인")
    }
    internal val recheckButtonText2: @Composable RowScope.() -> Unit = {
        Text("다시 확인")
    }
    internal val recheckButtonText3: @Composable RowScope.() -> Unit = {
        Text("다시 확인")
    }
    /**
     * This uses the same text and figmaText arguments as backToLedgerLabel2, so the two must be
     * kept in step if either changes.
     */
    internal val backToLedgerLabel1: @Composable RowScope.() -> Unit = {
        Text("← 외상 장부로", style = figmaText(22, 32, FontWeight.Bold))
    }
    internal val exchangeHistoryHeader: @Composable LazyItemScope.() -> Unit = { Text("주고받은 기록", style = figmaText(26, 34, FontWeight.Bold)) }
    internal val reloadLabel1: @Composable RowScope.() -> Unit = {
        Text("다시 불러오기")
    }
    /**
     * Calling CircularProgressIndicator without a progress value gives the indeterminate spinning
     * form, used while data loads.
     */
    internal val loadingIndicator1: @Composable LazyItemScope.() -> Unit = { CircularProgressIndicator() }
    /**
     * The Box centers the glyph inside whatever space the calling slot gives it. The glyph is
     * tinted with brandBlue instead of the default text color.
     */
    internal val mailIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Text("✉", color = brandBlue, style = figmaText(24, 30))
        }
    }
    internal val noHistoryEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState("아직 거래내역이 없습니다.", Modifier.fillMaxWidth())
    }
    /**
     * The 8.dp padding puts space on every side of the label inside its slot.
     */
    internal val openAppLabel: @Composable () -> Unit = { Text("앱 열림", modifier = Modifier.padding(8.dp), style = figmaText(18, 26)) }
    /**
     * Explanatory notes use textMuted and figmaText(18, 26), which sets them apart from the bold
     * headers that use figmaText(26, 34, FontWeight.Bold).
     */
    internal val creditDescription: @Composable LazyItemScope.() -> Unit = {
        Text(
            "외상으로 판 돈은 판 날의 매출에 들어가고, 받은 돈은 외상만 줄여요.",
            color = textMuted,
            style = figmaText(18, 26),
        )
    }
    internal val legacyDescription: @Composable LazyItemScope.() -> Unit = {
        Text(
            "‘기존 방식’은 문자 앱을 연 이력입니다. 실제 발송 여부는 문자 앱에서 확인해 주세요.",
            color = textMuted,
            style = figmaText(18, 26),
        )
    }
    internal val retryConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("확인하고 재시도")
    }
    internal val cancelLabel1: @Composable RowScope.() -> Unit = {
        Text("취소")
    }
    internal val resendPrompt: @Composable () -> Unit = { Text("저장된 문자 요청을 다시 보낼까요?") }
    internal val backToLedgerLabel2: @Composable RowScope.() -> Unit = {
        Text("← 외상 장부로", style = figmaText(22, 32, FontWeight.Bold))
    }
    internal val paymentRequestHeader: @Composable LazyItemScope.() -> Unit = { Text("외상 결제 요청", style = figmaText(32, 40, FontWeight.Bold)) }
    internal val reloadLabel2: @Composable RowScope.() -> Unit = {
        Text("다시 불러오기")
    }
    internal val loadingIndicator2: @Composable LazyItemScope.() -> Unit = { CircularProgressIndicator() }
    /**
     * No style argument is passed here, so the text takes the ambient text style at the call site,
     * unlike the notes that call figmaText.
     */
    internal val noAccountDescription: @Composable LazyItemScope.() -> Unit = {
        Text(
            "등록된 입금 계좌가 없습니다. 계좌 없이 요청하거나 설정에서 등록할 수 있습니다.",
            color = textMuted,
        )
    }
    internal val savingStatusDescription: @Composable LazyItemScope.() -> Unit = {
        Text(
            "이전 문자 요청의 저장 결과를 확인하는 중…",
            color = textMuted,
        )
    }
    internal val confirmNumberLabel: @Composable RowScope.() -> Unit = {
        Text("번호와 내용 다시 확인")
    }
    internal val sendResultLabel: @Composable RowScope.() -> Unit = {
        Text("발송 결과 확인")
    }
    internal val selectPartnerEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState("지급을 요청할 거래처를 선택하세요.", Modifier.fillMaxWidth())
    }
    internal val confirmSendLabel: @Composable RowScope.() -> Unit = {
        Text("확인하고 전송")
    }
    internal val cancelLabel2: @Composable RowScope.() -> Unit = {
        Text("취소")
    }
    /**
     * This is a plain lambda with no receiver, so it can fill a slot that has no row or list
     * scope, such as a dialog's body text.
     */
    internal val singleSendPrompt: @Composable () -> Unit = { Text("문자 한 건을 보낼까요?") }
    internal val previewEditLabel: @Composable () -> Unit = { Text("문자 미리보기 · 수정 가능") }
    /**
     * The RowScope receiver means this label can only be placed where a row-scoped slot is
     * provided.
     */
    internal val recheckBalanceLabel: @Composable RowScope.() -> Unit = { Text("현재 잔액과 문구를 다시 확인했어요") }
    internal val receiverNumberLabel: @Composable () -> Unit = { Text("받는 번호 · 수정 가능") }
    /**
     * This label shares the RowScope receiver of the other button labels, so it goes in the same
     * kind of slot.
     */
    internal val saveContactLabel: @Composable RowScope.() -> Unit = { Text("고객 연락처에도 저장하려면 수정") }
}
