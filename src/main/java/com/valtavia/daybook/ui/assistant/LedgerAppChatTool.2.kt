package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.LedgerRepository
import kotlinx.coroutines.flow.first
import org.json.JSONObject

internal class LedgerAppChatTool(private val repository: LedgerRepository) : AppChatTool {

    private suspend fun beginOpening(text: String): AppChatToolResult {
        val date = date(text)
        val state = base("OPENING").put("date", date).put("origin", "AI 채팅에서 사용자 확인").put("memo", "")
        // Only the first amount found in the message is used.
        amounts(text).firstOrNull()?.let { state.put("amount", it) }
        customerName(text)?.let { state.put("customer", it) }
        return advance(state)
    }

    private suspend fun beginCollection(text: String): AppChatToolResult {
        val customer = customerName(text)
            ?: return ask(base("COLLECTION").put("date", date(text)), "customer", "어느 고객의 외상을 수금했나요?")
        val candidates = repository.getBalances().first()
            .filter { it.customerName.contains(customer, ignoreCase = true) }
            .take(5)
        if (candidates.isEmpty()) return AppChatToolResult("‘$customer’ 고객의 남은 외상을 찾지 못했습니다.")
        val state = base("COLLECTION").put("date", date(text))
        amounts(text).firstOrNull()?.let { state.put("amount", it) }
        paymentMethod(text)?.let { state.put("method", it.name) }
        // A single match skips the selection step. Several matches, at most five, go to the user
        // to choose from.
        if (candidates.size == 1) return advance(state.put("candidate", balanceJson(candidates.single())))
        return selection(state, candidates.map(::balanceJson), candidates.map { "${it.customerName} · ${won(it.balance)} 남음" })
    }

    private suspend fun beginReversal(text: String): AppChatToolResult {
        // Pick the record type to reverse from keywords in the message; sales are the fallback.
        val target = when {
            "수금" in text || "회수" in text -> "REVERSE_COLLECTION"
            "기초" in text || "이월" in text -> "REVERSE_OPENING"
            "지출" in text || "비용" in text -> "REVERSE_EXPENSE"
            else -> "REVERSE_SALE"
        }
        val state = base(target).put("date", date(text))
        reason(text)?.let { state.put("reason", it) }
        amounts(text).firstOrNull()?.let { state.put("amount", it) }
        // Only the text before "사유" or "이유" is searched for a name, so words in the reason are not
        // read as the customer. A blank result turns off the name filter below.
        val name = customerName(text.substringBefore("사유").substringBefore("이유")).orEmpty()
        val candidates: List<JSONObject>
        val labels: List<String>
        when {
            target == "REVERSE_OPENING" -> {
                val openings = repository.getOpeningAccounts().first().filter { name.isBlank() || it.customerName.contains(name, true) }.take(5)
                candidates = openings.map { openingJson(it) }
                labels = openings.map { "${it.sourceDate} ${it.customerName} 기초 외상 ${won(it.balance)} 남음" }
            }
            target == "REVERSE_COLLECTION" -> {
                val records = repository.getReversibleCollections().first().filter { name.isBlank() || it.customerName.contains(name, true) }.take(5)
                candidates = records.map { collectionJson(it) }
                labels = records.map { "${it.businessDate} ${it.customerName} 수금 ${won(it.amount)}" }
            }
            else -> {
                val kind = if (target == "REVERSE_EXPENSE") DocumentKind.EXPENSE else DocumentKind.SALE
                val rows = (if (kind == DocumentKind.EXPENSE) repository.getExpenses() else repository.getSales()).first()
                    .filter { it.kind == kind && (name.isBlank() || it.customerName.orEmpty().contains(name, true) || it.memo.contains(name, true)) }
                    .take(5)
                candidates = rows.mapNotNull { documentCandidate(it) }
                // Labels are built from candidates rather than rows because mapNotNull may drop
                // rows, and both lists must stay index-aligned for the selection.
                labels = candidates.map { "${it.getString("businessDate")} ${it.optString("customerName", "이름 없음")} ${won(it.getLong("remaining"))}" }
            }
        }
        if (candidates.isEmpty()) return AppChatToolResult("취소하거나 정정할 확정 기록을 찾지 못했습니다.")
        return selection(state, candidates, labels, "어느 기록을 취소·정정할지 선택해 주세요.")
    }
}
