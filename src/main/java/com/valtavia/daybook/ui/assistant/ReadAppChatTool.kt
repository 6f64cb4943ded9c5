/*
 * Answers read-only chat questions about the ledger and taxes. It turns the compacted text into a
 * local query: a tool name, a date range, an optional single customer and an optional payment
 * method. It hands that query to LocalAssistantReads and returns the answer it writes back. The
 * returned pending object keeps the tool, query and period, so a later bare period question can
 * reuse them. Returning null leaves the input to other AppChatTool handlers.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.BUSINESS_ZONE
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.network.LocalAssistantReads
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

internal class ReadAppChatTool(private val db: LedgerDatabase) : AppChatTool {
    override val key = "READ"

    override suspend fun handle(input: AppChatToolInput): AppChatToolResult? {
        val raw = input.text
        val normalized = AppChatLanguage.compact(raw)
        // Wording that asks to record, change, cancel, delete, share or open something is declined
        // here, so it never gets a read answer. The lookahead still allows "저장된", so "저장된세금" can
        // reach tax.snapshot.read.
        if (Regex(
                "등록|저장(?!된)|기록해|입력|추가|취소|환불|삭제|수정|바꿔|변경|회수|받았|팔았|샀|썼|벌었|결제했|내보내|공유|열어|화면",
            ).containsMatchIn(normalized)
        ) {
            return null
        }
        var resolvedFromPending = false
        // Branches are tried top to bottom, so the specific ones come first. For example, "순수납"
        // hits net_receipts at 35 before the plain "수납" branch at 37, and a last-month versus
        // this-month sales comparison hits month_compare before the generic sales branch.
        val tool = when {
            Regex("지난달|전월").containsMatchIn(normalized) &&
                Regex("이번달|이달|비교").containsMatchIn(normalized) &&
                normalized.contains("매출") -> "ledger.sales.month_compare"

            Regex("오래된외상|오래미수|30일.*외상|외상.*30일|장기미수").containsMatchIn(normalized) -> "ledger.receivables.aged"
            Regex("잘팔|많이팔|인기품목|품목.*순위|매출.*순위").containsMatchIn(normalized) -> "ledger.sales.top_item"
            normalized.contains("저장된세금") || normalized.contains("세금계산목록") -> "tax.snapshot.read"
            normalized.contains("부가세") && !Regex("방법|신고|설명|세율|기준|설정|양식").containsMatchIn(normalized) -> "tax.preview.read"
            Regex("내역|최근거래|거래목록|거래검색").containsMatchIn(normalized) -> "ledger.documents.list"
            Regex("순수납|현금흐름").containsMatchIn(normalized) -> "ledger.net_receipts.summary"
            Regex("수지|남는돈|손익").containsMatchIn(normalized) -> "ledger.recorded_result.summary"
            Regex("수납|입금합계").containsMatchIn(normalized) -> "ledger.receipts.summary"
            Regex("외상|미수금").containsMatchIn(normalized) -> "ledger.receivables.summary"
            Regex("매출|매상|판매금액").containsMatchIn(normalized) -> "ledger.sales.summary"
            Regex("지출|경비|쓴돈").containsMatchIn(normalized) -> "ledger.expenses.summary"
            // A bare period follow-up reuses the previous read tool.
            input.pending != null && Regex(
                "^(그럼|그러면)?(오늘|어제|이번주|지난주|이번달|이달|지난달|전월|올해|작년)(은|는)?(얼마야|알려줘|알려주세요)?[?？]?$",
            ).matches(normalized) -> {
                resolvedFromPending = true
                // A blank stored tool gives null, which makes the whole when null, and handle then
                // returns null.
                input.pending.optString("tool").takeIf { it.isNotBlank() }
            }
            else -> null
        } ?: return null
        // Questions asking why, how or what something means go to other handlers even after a tool
        // has matched.
        if (Regex("왜|어떻게|뜻|뭐야|방법|추천|설명").containsMatchIn(normalized)) return null
        // The period comes from a date range in the raw text first, then the pending period, then
        // month-to-date in BUSINESS_ZONE. For example, if today is day 15, the range runs from day
        // 1 to day 15.
        val period = try {
            AppChatPeriods.parse(raw) ?: input.pending?.optJSONObject("period")?.let {
                LocalDate.parse(it.getString("from")) to LocalDate.parse(it.getString("to"))
            } ?: run {
                val today = LocalDate.now(BUSINESS_ZONE)
                today.withDayOfMonth(1) to today
            }
        } catch (e: IllegalArgumentException) {
            return AppChatToolResult(e.message ?: "조회 기간을 확인해 주세요.")
        }
        val query = JSONObject()
            .put("tool", tool)
            .put("from", period.first.toString())
            .put("to", period.second.toString())
        // The first pattern takes a name, possibly quoted and with several words, that sits
        // between the customer label and a topic word. The fallback takes the single token after
        // the label but rejects topic words such as "외상" or "전체".
        val customerName = Regex(
            "(?:거래처|고객)\\s+[\"']?(.+?)[\"']?\\s+(?:의\\s*)?(?:매출|지출|외상|거래|내역|수납)",
        ).find(raw)?.groupValues?.get(1)?.trim()
            ?: Regex("(?:거래처|고객)\\s+([^\\s]+)").find(raw)?.groupValues?.get(1)
                ?.takeIf { it !in setOf("외상", "매출", "지출", "내역", "전체") }
        if (customerName != null) {
            // Archived customers are skipped. A case-insensitive exact match wins, and substring
            // matching is used only when nothing matches exactly. So "Kim" with "Kim Mart" and
            // "Kim Cafe" gives two matches and stops at 75.
            val matched = db.dao().customers().first().filter { !it.archived }.let { list ->
                list.filter { it.name.equals(customerName, true) }
                    .ifEmpty { list.filter { it.name.contains(customerName, true) } }
            }
            if (matched.size != 1) {
                val reason = if (matched.isEmpty()) "’ 거래처를 찾지 못했습니다." else "’에 해당하는 거래처가 여러 곳입니다. 정확한 거래처 이름을 알려 주세요."
                return AppChatToolResult("‘$customerName$reason")
            }
            query.put("customer_id", matched.single().id)
                .put("customer_search", matched.single().name)
        } else if (resolvedFromPending) {
            // On a follow-up with no new customer named, the earlier customer and payment filters
            // carry over.
            input.pending?.optJSONObject("query")?.let { saved ->
                listOf("customer_id", "customer_search", "payment_method").forEach { key ->
                    if (saved.has(key)) query.put(key, saved.get(key))
                }
            }
        }
        val payment = when {
            // The lookahead keeps "현금흐름" from setting the cash filter.
            Regex("현금(?!흐름)").containsMatchIn(normalized) -> "CASH"
            normalized.contains("카드") -> "CARD"
            Regex("이체|계좌").containsMatchIn(normalized) -> "TRANSFER"
            else -> null
        }
        // This check runs after the carry-over, so an inherited customer_id also blocks these
        // whole-store tools.
        if (query.has("customer_id") && tool in setOf("ledger.receivables.aged", "tax.preview.read", "tax.snapshot.read")) {
            return AppChatToolResult(
                "이 조회는 거래처별로 제공하지 않습니다. 거래처별 매출·지출·외상 잔액이나 전체 매장 세금·장기 외상을 요청해 주세요.",
            )
        }
        // The payment filter is added only for summary tools. A newly stated method replaces a
        // carried one, because put overwrites the key.
        if (payment != null && tool.endsWith("summary")) query.put("payment_method", payment)
        val request = JSONObject()
            .put("local_query", query)
            .put("facts", JSONArray())
            .put("cards", JSONArray())
        // resolve fills answer, facts, cards and suggested_screen into the same request object,
        // and the result below reads them from there.
        LocalAssistantReads(db).resolve(request)
        return AppChatToolResult(
            answer = request.getString("answer"),
            pending = JSONObject()
                .put("tool", tool)
                .put("query", query)
                .put(
                    "period",
                    JSONObject()
                        .put("from", period.first.toString())
                        .put("to", period.second.toString()),
                ),
            facts = request.optJSONArray("facts") ?: JSONArray(),
            cards = request.optJSONArray("cards") ?: JSONArray(),
            suggestedScreen = request.optString("suggested_screen", "NONE"),
        )
    }
}
