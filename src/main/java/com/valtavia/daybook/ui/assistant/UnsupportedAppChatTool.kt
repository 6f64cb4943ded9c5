/*
 * Answers app-help chat requests that ask for an operation the chat cannot run, pointing to a
 * related screen instead. handle runs a chain of regex checks on the raw text and its compacted
 * form. It returns null whenever another path should answer. The order matters: confirm or cancel
 * replies come first, then how-to questions, then tax-filing automation, then topic and action
 * keywords.
 */
package com.valtavia.daybook.ui.assistant

internal class UnsupportedAppChatTool : AppChatTool {
    override val key = "APP_HELP"

    override suspend fun handle(input: AppChatToolInput): AppChatToolResult? {
        val intentText = input.text
        val compactText = AppChatLanguage.compact(intentText)
        // Confirm or cancel replies get a fixed answer before any keyword checks run.
        if (AppChatLanguage.isConfirm(intentText) || AppChatLanguage.isCancel(intentText)) {
            return AppChatToolResult("현재 검토 중인 작업이 없습니다. 중단한 초안은 ‘이전 작업 계속’으로 다시 확인해 주세요.")
        }

        val asksHowTo = Regex("방법|설명|뜻|추천|왜|어떻게")
            .containsMatchIn(intentText)
        if (asksHowTo) return null

        // A match needs both a target keyword and an action keyword in the compacted text.
        val asksForUnavailableAutomation =
            Regex("홈택스|신고서제출|세금납부|신고완료").containsMatchIn(compactText) &&
                Regex("신고|제출|납부|전송").containsMatchIn(compactText)
        if (asksForUnavailableAutomation) {
            return AppChatToolResult(
                answer = "이 앱에서는 신고서 참고 계산과 자료 정리까지 할 수 있습니다. 홈택스 신고 제출이나 세금 납부를 실행하지 않았습니다.",
                suggestedScreen = "FORM"
            )
        }

        val handlesNonFinancialHelp =
            Regex("오늘장사|앱|장부|매출|지출|거래처|고객|설정|고정비|반복지출|증빙|신고서|백업|복원|CSV|csv|기기|계정|문자")
                .containsMatchIn(intentText)
        if (!handlesNonFinancialHelp) return null

        val asksToPerformOperation = Regex("등록|저장|수정|삭제|취소|실행|반영|처리|열어|이동|내보내|보내|변경")
            .containsMatchIn(intentText)
        if (!asksToPerformOperation) return null

        // Default payment method requests are left to other tools.
        val asksToBypassConfirmation = Regex("기본결제수단|앞으로.*(?:현금|카드|이체)").containsMatchIn(compactText)
        if (asksToBypassConfirmation) return null

        // The first match wins, so text with both 증빙 and 지출 goes to EVIDENCE, and text with none
        // of the listed keywords falls through to SALES.
        val resultKind = when {
            intentText.contains("증빙") -> "EVIDENCE"
            Regex("문자|고객|거래처").containsMatchIn(intentText) -> "CREDIT"
            intentText.contains("신고서") -> "FORM"
            Regex("고정비|반복지출|CSV|csv").containsMatchIn(intentText) -> "TOOLS"
            Regex("설정|기기|계정|백업|복원").containsMatchIn(intentText) -> "SETTINGS"
            intentText.contains("지출") -> "EXPENSES"
            else -> "SALES"
        }
        return AppChatToolResult(
            answer = "요청하신 세부 작업은 아직 채팅에서 직접 실행할 수 없습니다. 내용을 바꾸지 않았어요. 관련 화면에서 확인해 주세요.",
            suggestedScreen = resultKind
        )
    }
}
