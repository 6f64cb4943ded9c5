/*
 * Routes one chat message to utility actions: confirming or adjusting a pending export, notice
 * read-marking or logout, showing help, listing notices, and opening screens or share and attach
 * flows. handle tests its cases in a fixed order and returns at the first match; null means this
 * tool does not take the message. Actions that change anything are not run at once: they are built
 * as a JSON object with a kind and sent through review, which shows a summary with confirm and
 * cancel choices. A later confirming message turns that pending object into a uiRequest.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.BUSINESS_ZONE
import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * notices supplies (id, text) pairs and readNoticeIds the ids already read; all three default to
 * empty or no-op lambdas.
 */
internal class UtilityAppChatTool(
    private val notices: () -> List<Pair<String, String>> = { emptyList() },
    private val readNoticeIds: () -> Set<String> = { emptySet() },
    private val markNoticesRead: (Set<String>) -> Unit = {}
) : AppChatTool {
    override val key = "UTILITY"

    override suspend fun handle(input: AppChatToolInput): AppChatToolResult? {
        val message = input.text
        // Keyword regexes below run on compact, while format detection reads the raw message.
        val compact = AppChatLanguage.compact(message)
        // Redacted sensitive input: point the user at the dedicated entry screen instead.
        if (message.contains("[민감정보 입력 차단]")) {
            // A message mentioning backup opens SETTINGS_SYNC; any other redacted message opens
            // SETTINGS_ACCOUNT.
            val backup = !message.contains("백업")
            return AppChatToolResult(
                "민감한 값은 대화에 저장하지 않았습니다. 전용 입력 화면에서 입력해 주세요.",
                uiRequest = JSONObject()
                    .put("type", "NAVIGATE")
                    .put("screen", if (backup) "SETTINGS_ACCOUNT" else "SETTINGS_SYNC")
            )
        }

        input.pending?.let { pending ->
            if (AppChatLanguage.isCancel(message)) return AppChatToolResult("작업을 취소했습니다.")
            // A confirmation with a kind other than EXPORT, NOTICES or LOGOUT returns null from
            // handle.
            if (AppChatLanguage.isConfirm(message)) return when (pending.getString("kind")) {
                "EXPORT" -> AppChatToolResult(
                    "${pending.getString("from")} ~ ${pending.getString("to")} 장부 파일을 준비해 공유 창을 엽니다. 받을 앱이나 저장 위치를 선택해 주세요.",
                    uiRequest = JSONObject(pending.toString()).put("type", "EXPORT")
                )
                "NOTICES" -> AppChatToolResult(
                    "확인한 알림을 읽음으로 표시합니다.",
                    uiRequest = JSONObject()
                        .put("type", "NOTICES_READ")
                        .put("ids", pending.getJSONArray("ids"))
                )
                "LOGOUT" -> AppChatToolResult(
                    "로그아웃을 요청했습니다. 연결 상태에 따라 계정 화면에서 결과를 확인해 주세요.",
                    uiRequest = JSONObject().put("type", "LOGOUT")
                )
                else -> null
            }
            // A blank reply repeats the same review prompt without changing the pending action.
            if (message.isBlank()) return pending.review()

            // A pending export can be adjusted by naming a format or period.
            if (
                pending.getString("kind") == "EXPORT" &&
                !AppChatLanguage.isNegativeOrQuestion(message) &&
                !Regex("매출|지출|수금|외상|거래처|고객|기록|등록")
                    .containsMatchIn(compact) &&
                Regex("^(PDF|CSV|XLSX|EXCEL|엑셀|오늘|어제|이번달|지난달|전체기간|\\d{4}-\\d{2}-\\d{2}).*", RegexOption.IGNORE_CASE)
                    .matches(compact)
            ) {
                // Re-parsing the string gives a separate object, so the pending one is left
                // unchanged if this branch is abandoned.
                val changed = JSONObject(pending.toString())
                // Later writes win, giving XLSX over CSV over PDF; for example "CSV 엑셀" ends as
                // XLSX.
                if (message.uppercase(Locale.ROOT).contains("PDF")) changed.put("format", "PDF")
                if (message.uppercase(Locale.ROOT).contains("CSV")) changed.put("format", "CSV")
                if (Regex("엑셀|XLSX|EXCEL", RegexOption.IGNORE_CASE).containsMatchIn(message)) {
                    changed.put("format", "XLSX")
                }
                // A period that fails to parse or yields null is ignored, and the previous from
                // and to stay.
                runCatching { AppChatPeriods.parse(message) }
                    .getOrNull()
                    ?.let { period ->
                        changed.put("from", period.first.toString())
                            .put("to", period.second.toString())
                    }
                return changed.review()
            }
        }

        if (Regex("할수있는|할수있어|사용법|도움말|기능목록|뭐할수").containsMatchIn(compact)) {
            return AppChatToolResult(
                "말로 필요한 작업을 요청해 주세요. 예: ‘이번 달 매출’, ‘현금 매출 3만원 기록’, ‘거래처 등록’, ‘외상 회수’, ‘12000 곱하기 3’, ‘글씨 크게’, ‘매장명 변경’, ‘고정비 목록’, ‘장부 PDF 내보내기’. 저장할 내용은 먼저 보여드리고 확인을 받습니다. ‘이전 작업 계속’으로 중단한 초안을 이어 쓸 수 있어요. 사진·PDF 인식, 파일 선택·공유, 백업 암호, 계정 인증은 필요한 확인 화면을 함께 사용합니다."
            )
        }

        if (Regex("알림").containsMatchIn(compact) && !Regex("열어|화면|이동").containsMatchIn(compact)) {
            val all = notices()
            // readNoticeIds is called once per notice here and again in the summary below.
            val unreadIds = all
                .filterNot { readNoticeIds().contains(it.first) }
                .map { it.first }
            // Read-marking is only offered, never done here; the ids list may be empty when
            // everything is read.
            val readOnly = Regex("읽음|모두확인|전부확인").containsMatchIn(compact) &&
                !AppChatLanguage.isNegativeOrQuestion(message)
            if (readOnly) {
                return JSONObject()
                    .put("kind", "NOTICES")
                    .put("ids", JSONArray(unreadIds))
                    .review()
            }

            // The count covers every unread notice, but at most 30 lines are listed; with 40
            // notices, 35 unread, it reports 35 and shows the first 30.
            val summary = if (all.isEmpty()) {
                "현재 확인할 알림이 없습니다."
            } else {
                "미확인 알림 ${unreadIds.size}건입니다.\n" +
                    all.take(30).joinToString("\n") { notice ->
                        "${if (notice.first in readNoticeIds()) "확인" else "미확인"} · ${notice.second}"
                    }
            }
            return AppChatToolResult(summary, suggestedScreen = "NOTIFICATIONS")
        }

        // The bare word alone matches only when it is the entire compact text; otherwise it must
        // be followed by an account or screen word.
        if (
            Regex("크레딧|충전|^(ONEL|오넬)$|(ONEL|오넬)(계정|연결|연동|잔액|정보|상태|내역|설정|로그인|로그아웃|탈퇴|화면|열어|보여)", RegexOption.IGNORE_CASE)
                .containsMatchIn(compact)
        ) {
            return AppChatToolResult(
                "ONEL 크레딧 상세 창에서 현재 상태를 확인해 주세요. 계정 연결·해제와 충전은 해당 화면의 본인 확인 후 진행합니다.",
                uiRequest = JSONObject().put("type", "ONEL_CREDITS")
            )
        }

        // Every case below is skipped for negative or question messages, so they cannot start an
        // export, logout or navigation; the notice and credit cases above still answer them.
        if (AppChatLanguage.isNegativeOrQuestion(message)) return null

        // Export needs both an export verb and a ledger or format word, and tax wording excludes
        // it.
        if (
            Regex("내보내|파일로|공유해|다운로드").containsMatchIn(compact) &&
            Regex("장부|거래|매출|지출|CSV|PDF|XLSX|EXCEL|엑셀", RegexOption.IGNORE_CASE).containsMatchIn(compact) &&
            !Regex("세금|신고서|부가세|소득세").containsMatchIn(compact)
        ) {
            val today = LocalDate.now(BUSINESS_ZONE)
            // Without an explicit period, export the current month up to today.
            val requested = try {
                // A period the parser rejects throws IllegalArgumentException, whose message is
                // shown to the user; no period gives day 1 of this month through today.
                AppChatPeriods.parse(message) ?: (today.withDayOfMonth(1) to today)
            } catch (error: IllegalArgumentException) {
                return AppChatToolResult(error.message ?: "기간을 확인해 주세요.")
            }
            // Same precedence as the pending adjustment: XLSX, then CSV, else PDF.
            val format = when {
                Regex("엑셀|XLSX|EXCEL", RegexOption.IGNORE_CASE).containsMatchIn(message) -> "XLSX"
                message.uppercase(Locale.ROOT).contains("CSV") -> "CSV"
                else -> "PDF"
            }
            return JSONObject()
                .put("kind", "EXPORT")
                .put("from", requested.first.toString())
                .put("to", requested.second.toString())
                .put("format", format)
                .review()
        }

        // Logout is only proposed for confirmation, never performed here.
        if (compact.contains("로그아웃")) {
            return JSONObject().put("kind", "LOGOUT").review()
        }

        // Needs both a source word and an action word; PDF requests with an export verb were
        // already taken by the export case.
        if (
            Regex("사진|영수증|사업자등록증|PDF|pdf").containsMatchIn(compact) &&
            Regex("첨부|촬영|찍|불러|등록|읽어|인식").containsMatchIn(compact)
        ) {
            return AppChatToolResult(
                "사진·PDF 입력을 엽니다. 파일을 선택한 뒤 등록할 내용을 말씀해 주세요.",
                uiRequest = JSONObject().put("type", "ATTACH")
            )
        }

        // CSV or Excel with an export verb matched earlier, so only import wording reaches this
        // case.
        if (
            Regex("CSV|csv|엑셀").containsMatchIn(compact) &&
            Regex("가져|불러|입력|등록|업로드").containsMatchIn(compact)
        ) {
            return AppChatToolResult(
                "CSV 가져오기 화면을 엽니다. 파일을 선택하면 오류와 중복을 검토한 뒤 반영할 수 있습니다.",
                uiRequest = JSONObject().put("type", "NAVIGATE").put("screen", "TOOLS")
            )
        }

        if (Regex("백업|복원").containsMatchIn(compact)) {
            return AppChatToolResult(
                "기기 보관·백업 화면을 엽니다. 암호는 대화에 남기지 않고 전용 입력칸에 입력해 주세요. 복원은 대상 파일과 빈 장부 여부를 확인한 뒤 진행합니다.",
                uiRequest = JSONObject().put("type", "NAVIGATE").put("screen", "SETTINGS_SYNC")
            )
        }

        // The when picks the first matching keyword, so "매출 설정 화면" opens SETTINGS, not SALES, and
        // "소득세 신고서" opens INCOME, not FORM.
        if (Regex("화면|열어|이동|들어가").containsMatchIn(compact)) {
            val screen = when {
                compact.contains("알림") -> "NOTIFICATIONS"
                compact.contains("증빙") -> "EVIDENCE"
                Regex("입금계좌|은행설정").containsMatchIn(compact) -> "SETTINGS_BANK"
                Regex("글씨|테마|화면설정").containsMatchIn(compact) -> "SETTINGS_DISPLAY"
                Regex("매장설정|매장정보|세무정보").containsMatchIn(compact) -> "SETTINGS_STORE_TAX"
                Regex("내계정|계정화면|기기승인|사용권|업데이트").containsMatchIn(compact) -> "SETTINGS_ACCOUNT"
                compact.contains("설정") -> "SETTINGS"
                compact.contains("홈") -> "HOME"
                compact.contains("매출") -> "SALES"
                Regex("지출|경비").containsMatchIn(compact) -> "EXPENSES"
                Regex("외상|거래처|고객").containsMatchIn(compact) -> "CREDIT"
                Regex("종합소득세|소득세|종소세").containsMatchIn(compact) -> "INCOME"
                Regex("신고서|신고양식").containsMatchIn(compact) -> "FORM"
                Regex("부가세|세금").containsMatchIn(compact) -> "VAT"
                Regex("도구|고정비|반복지출").containsMatchIn(compact) -> "TOOLS"
                else -> null
            }
            // A navigation word with no known screen falls through to null.
            if (screen != null) {
                return AppChatToolResult(
                    "요청하신 화면을 엽니다.",
                    uiRequest = JSONObject().put("type", "NAVIGATE").put("screen", screen)
                )
            }
        }

        return null
    }

    // Describes the pending action and asks the user to confirm or cancel it.
    private fun JSONObject.review(): AppChatToolResult {
        // Any kind other than EXPORT or NOTICES gets the logout prompt.
        val text = if (getString("kind") == "EXPORT") {
            "${getString("from")} ~ ${getString("to")} 장부 전체 거래를 " +
                "${if (getString("format") == "XLSX") "엑셀 (.xlsx)" else getString("format")}" +
                "로 내보냅니다. 원하시면 기간이나 PDF/엑셀/CSV를 바꿔 주세요. 확인하면 Android 공유 창을 엽니다."
        } else if (getString("kind") == "NOTICES") {
            "현재 미확인 알림 ${getJSONArray("ids").length()}건을 읽음으로 표시할까요?"
        } else {
            "현재 계정에서 로그아웃할까요? 이 기기의 보관 자료는 삭제하지 않습니다."
        }
        // The receiver itself goes into the result with the confirm and cancel labels; the confirm
        // branch in handle reads the kind, from, to and ids keys set on it.
        return AppChatToolResult(text, this, listOf("확인하고 실행", "취소"))
    }
}
