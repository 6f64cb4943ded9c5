/*
 * Holds fixed Compose content lambdas that each render one Korean Text, so the product tools
 * screen can pass the same instances as button contents, titles and field labels on every
 * recomposition. The RowScope.() -> Unit lambdas fit slots laid out in a row, such as Material3
 * button content, and the plain () -> Unit ones fit titles, body texts and text field labels.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, capture-free button and label contents used by the product tools screen.
 */
internal object ComposableSingletonsProductToolsScreenKt {

    internal val confirmAndProceedLabel: @Composable RowScope.() -> Unit = { Text("확인하고 진행") }

    internal val cancelConsentLabel: @Composable RowScope.() -> Unit = { Text("취소") }

    internal val receiptRecognitionNoticeTitle: @Composable () -> Unit = { Text("영수증 인식 안내") }

    /**
     * The notice tells the user that the whole receipt image or PDF goes to OpenAI to read the
     * date, merchant and amount, that results are kept on the device, and that the ledger changes
     * only after confirming and saving.
     */
    internal val receiptRecognitionNoticeText: @Composable () -> Unit = {
        Text("촬영하거나 선택한 영수증 이미지·PDF 전체를 OpenAI로 보내 날짜·상호·금액을 읽습니다. 영수증 원본과 결과는 이 기기에 보관하며 오늘장사 서버에는 저장하지 않습니다. OpenAI의 보관·안전 점검은 서비스 계정 정책을 따릅니다. 인식 결과는 초안이며, 확인하고 저장하기 전에는 장부가 바뀌지 않습니다.")
    }

    internal val refreshLedgerLabel: @Composable RowScope.() -> Unit = { Text("장부 새로고침") }

    internal val takePhotoLabel: @Composable RowScope.() -> Unit = { Text("카메라로 촬영") }

    internal val chooseImageOrPdfLabel: @Composable RowScope.() -> Unit = { Text("이미지·PDF 선택") }

    internal val speakExpenseDraftLabel: @Composable RowScope.() -> Unit = { Text("말해서 지출 초안 만들기") }

    internal val chooseCsvAndPreviewLabel: @Composable RowScope.() -> Unit = { Text("CSV 선택·미리보기") }

    internal val confirmCsvPreviewLabel: @Composable RowScope.() -> Unit = { Text("이 미리보기로 장부 확정") }

    internal val recurringNameLabel: @Composable () -> Unit = { Text("고정비 이름") }

    internal val plannedAmountLabel: @Composable () -> Unit = { Text("예정 금액") }

    internal val monthlyDayLabel: @Composable () -> Unit = { Text("매월 일자") }

    /**
     * Shows the same text as cancelConsentLabel but is a separate instance, so editing one label
     * leaves the other unchanged.
     */
    internal val cancelEditLabel: @Composable RowScope.() -> Unit = { Text("취소") }

    internal val refreshLabel: @Composable RowScope.() -> Unit = { Text("새로고침") }

    internal val editLabel: @Composable RowScope.() -> Unit = { Text("수정") }

    internal val stopLabel: @Composable RowScope.() -> Unit = { Text("중지") }

    internal val recordExpenseLabel: @Composable RowScope.() -> Unit = { Text("지출 기록") }

    internal val actualAmountLabel: @Composable () -> Unit = { Text("실제 금액") }

    internal val memoLabel: @Composable () -> Unit = { Text("메모") }

    internal val confirmReviewedAmountLabel: @Composable RowScope.() -> Unit = { Text("검토한 금액으로 확정") }
}
