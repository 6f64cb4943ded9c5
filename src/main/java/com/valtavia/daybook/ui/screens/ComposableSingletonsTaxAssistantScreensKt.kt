/*
 * Holds fixed Compose content for the tax assistant screens. Each value is a composable lambda
 * that reads no state and renders constant Korean text, so it can fill a content slot:
 * LazyItemScope values go in lazy list items, RowScope values in button rows, ColumnScope values
 * in columns, and plain ones in labels or titles. The object's vals are initialized once and
 * shared by every caller. Styling comes only from textMuted and figmaText, and no call order is
 * required.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.valtavia.daybook.ui.components.EmptyState
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.figmaText

// Shared composable lambdas used by the tax assistant screens.
internal object ComposableSingletonsTaxAssistantScreensKt {
    /**
     * Opening assistant message, drawn with AssistantBubble and false as its first argument; it
     * invites ledger lookups, records, calculations, partners and settings changes.
     */
    internal val assistantGreetingItem: @Composable LazyItemScope.() -> Unit = { AssistantBubble(false, "무엇을 도와드릴까요? 장부 조회와 기록, 계산, 거래처, 설정 변경을 말로 요청해 주세요.") }

    /**
     * Muted list-item notice that the conversation cannot be switched while a reply is arriving
     * and can be retried once it ends.
     */
    internal val conversationLockedWhileReplyingItem: @Composable LazyItemScope.() -> Unit = { Text(text = "답변을 받는 동안에는 대화를 바꿀 수 없습니다. 답변이 끝나면 다시 시도해 주세요.", color = textMuted, style = figmaText(18, 26)) }

    internal val reloadPhotoLabel: @Composable RowScope.() -> Unit = { Text("사진 다시 불러오기") }

    /**
     * Label for the period-start field; the value below labels the period end.
     */
    internal val periodStartLabel: @Composable () -> Unit = { Text("기간 시작") }

    internal val periodEndLabel: @Composable () -> Unit = { Text("기간 종료") }

    internal val editPeriodLabel: @Composable RowScope.() -> Unit = { Text(text = "기간 직접 수정", style = figmaText(20, 32, FontWeight.Medium)) }

    internal val recalculateSamePeriodLabel: @Composable RowScope.() -> Unit = { Text("같은 기간 다시 계산") }

    /**
     * Full-width empty-state item asking the user to confirm the period and tap the
     * ledger-calculation action, and stating that no figures are guessed.
     */
    internal val calculateFromLedgerEmptyItem: @Composable LazyItemScope.() -> Unit = { EmptyState("기간을 확인한 뒤 ‘장부에서 계산’을 누르세요. 숫자를 임의로 추정하지 않습니다.", Modifier.fillMaxWidth()) }

    /**
     * The year is a fixed string, not taken from the current date.
     */
    internal val taxYearLabel: @Composable () -> Unit = { Text(text = "2026년", style = figmaText(20, 32, FontWeight.Medium)) }

    internal val recalculateLedgerReferenceLabel: @Composable RowScope.() -> Unit = { Text("장부 참고 다시 계산") }

    internal val editBasisLabel: @Composable RowScope.() -> Unit = { Text(text = "계산 기준 수정", style = figmaText(20, 32, FontWeight.Medium)) }

    internal val loadFromLedgerLabel: @Composable () -> Unit = { Text("장부 불러오기") }

    internal val directInputLabel: @Composable () -> Unit = { Text("직접 입력") }

    /**
     * Won-amount field labels: extra income to include, amounts not allowed as costs, confirmed
     * deduction adjustments, and the base amount for the tax calculation.
     */
    internal val additionalIncomeLabel: @Composable () -> Unit = { Text("추가로 반영할 소득 (원)") }

    internal val nonDeductibleCostLabel: @Composable () -> Unit = { Text("비용으로 빼면 안 되는 금액 (원)") }

    internal val confirmedDeductionAdjustmentLabel: @Composable () -> Unit = { Text("확인한 소득공제·추가 비용 조정 (원)") }

    internal val taxBaseAmountLabel: @Composable () -> Unit = { Text("2026년 세금 계산 기준 금액 (원)") }

    /**
     * Same text and style as the earlier basis-edit label; it is a separate instance.
     */
    internal val editBasisLabel2: @Composable RowScope.() -> Unit = { Text(text = "계산 기준 수정", style = figmaText(20, 32, FontWeight.Medium)) }

    /**
     * Empty column content, so using it draws nothing.
     */
    internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = {  }

    internal val stopReplyLabel: @Composable RowScope.() -> Unit = { Text("응답 중단") }

    internal val retrySameRequestLabel: @Composable RowScope.() -> Unit = { Text("같은 요청으로 다시 시도") }

    /**
     * Retry label for creating a new conversation, separate from the retry of the same request
     * above.
     */
    internal val retryNewConversationLabel: @Composable RowScope.() -> Unit = { Text("새 대화 만들기 다시 시도") }

    internal val emptyColumnContent2: @Composable ColumnScope.() -> Unit = {  }

    internal val removeAttachmentLabel: @Composable RowScope.() -> Unit = { Text("첨부 제거") }

    /**
     * Title and explanation for choosing a document type: business registration updates store
     * details, receipts go to the ledger, and both are confirmed after reading.
     */
    internal val documentKindTitle: @Composable () -> Unit = { Text("어떤 문서를 등록할까요?") }

    internal val documentKindText: @Composable () -> Unit = { Text("사업자등록증은 매장 정보에, 영수증은 장부에 등록해요. 내용을 읽은 뒤 확인할 수 있어요.") }

    internal val registerBusinessRegistrationLabel: @Composable RowScope.() -> Unit = { Text("사업자등록증 등록") }

    internal val recordReceiptLabel: @Composable RowScope.() -> Unit = { Text("영수증 장부 기록") }

    /**
     * Draft actions: open the latest draft, cancel it, review it, recheck it and inspect its
     * status.
     */
    internal val checkLatestDraftLabel: @Composable RowScope.() -> Unit = { Text("최신 초안 확인") }

    internal val cancelDraftLabel: @Composable RowScope.() -> Unit = { Text("초안 취소") }

    internal val reviewDraftTitle: @Composable () -> Unit = { Text("초안 검토") }

    internal val recheckLabel: @Composable RowScope.() -> Unit = { Text(text = "다시 확인", style = figmaText(16, 24, FontWeight.Medium)) }

    internal val checkDraftStatusLabel: @Composable RowScope.() -> Unit = { Text("초안 상태와 내용 확인") }

    /**
     * Navigation labels for the evidence review screen and the notifications screen.
     */
    internal val openEvidenceReviewLabel: @Composable RowScope.() -> Unit = { Text("증빙 검토 화면 열기") }

    internal val openNotificationsLabel: @Composable RowScope.() -> Unit = { Text("알림 화면 열기") }
}
