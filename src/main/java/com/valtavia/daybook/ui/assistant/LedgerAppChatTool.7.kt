package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerRepository
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

class LedgerAppChatTool(
    private val repository: LedgerRepository,
    private val db: LedgerDatabase
) : AppChatTool {

    private suspend fun customerList(): AppChatToolResult {
        val customers = repository.getCustomers().first().filter { !it.archived }
        val options = JSONArray()
        customers.forEach { customer ->
            options.put(
                JSONObject()
                    .put("id", customer.id)
                    .put("title", customer.name)
                    .put("subtitle", customer.phone ?: "전화 없음")
            )
        }
        return AppChatToolResult(
            answer = if (customers.isEmpty()) {
                "등록된 고객이 없습니다."
            } else {
                "고객 ${customers.size}명을 찾았습니다."
            },
            options = options
        )
    }

    private suspend fun customerDetail(message: String): AppChatToolResult {
        // Without a recognised name, the text before "고객" is used, so "<name> 고객" searches for
        // "<name>".
        val query = customerName(message) ?: message.substringBefore("고객").trim()
        if (query.isBlank()) {
            return AppChatToolResult("조회할 고객 또는 거래처 이름을 알려 주세요.")
        }
        val matches = matchingCustomers(query)
        if (matches.isEmpty()) {
            return AppChatToolResult("‘$query’ 고객을 찾지 못했습니다.")
        }
        // An ambiguous name lists the candidates instead of picking one.
        if (matches.size > 1) {
            return AppChatToolResult(
                "같은 이름의 후보가 여러 명입니다: " +
                    matches.joinToString { it.name }
            )
        }
        val customer = matches.single()
        val balance = repository.getBalances().first()
            .firstOrNull { it.customerId == customer.id }?.balance ?: 0L
        val activities = repository.customerActivities(customer.id).first().take(10)
        val options = JSONArray().put(
            JSONObject()
                .put("id", customer.id)
                .put("title", customer.name)
                .put("phone", customer.phone ?: JSONObject.NULL)
                .put("note", customer.note ?: JSONObject.NULL)
                .put("receivable", balance.toString())
        )
        activities.forEach { activity ->
            options.put(
                JSONObject()
                    .put("id", activity.id)
                    .put(
                        "title",
                        "${activity.businessDate} ${activityLabel(activity.type)}"
                    )
                    .put("amount", activity.amount.toString())
            )
        }
        return AppChatToolResult(
            answer = "${customer.name} 고객의 외상 잔액은 ${won(balance)}입니다. " +
                "최근 내역 ${activities.size}건을 함께 표시했습니다.",
            options = options
        )
    }

    private suspend fun matchingCustomers(query: String): List<CustomerListItem> {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return emptyList()
        // Matching is a case-insensitive substring match over active customers, limited to five
        // results.
        return repository.getCustomers().first()
            .filter { !it.archived && it.name.contains(trimmed, ignoreCase = true) }
            .take(5)
    }

    /** Builds a reversal candidate for a confirmed document that still has an amount left to reverse. */
    private suspend fun documentCandidate(row: DocumentEntity): JSONObject? {
        // Only documents with both a server version and a confirmed sequence can be offered for
        // reversal.
        if (row.serverVersion == null || row.confirmedSeq == null) return null
        val reversalKind = if (row.kind == DocumentKind.SALE) {
            DocumentKind.SALE_REVERSAL
        } else {
            DocumentKind.EXPENSE_REVERSAL
        }
        val reversed = db.dao().reversalTotal(row.id, reversalKind).toLong()
        // For example, a gross amount of 10000 with 4000 already reversed leaves 6000; a fully
        // reversed document is skipped.
        val remaining = row.grossAmount - reversed
        if (remaining <= 0L) return null
        return documentJson(row).put("remaining", remaining).also { item ->
            if (row.kind == DocumentKind.SALE) {
                // Since `also` is inline, this `return null` exits documentCandidate itself, so a
                // sale with no receivable yields no candidate at all.
                val receivable = repository.receivableForDocument(row.id) ?: return null
                item.put("receivableVersion", receivable.version)
                    .put("receivableAmount", receivable.receivableAmount)
            }
        }
    }

    private fun selection(
        draft: JSONObject,
        options: List<JSONObject>,
        labels: List<String>,
        answer: String = "대상을 선택해 주세요."
    ): AppChatToolResult {
        // Choices are capped at five, the same limit matchingCustomers applies.
        require(options.size <= 5)
        val candidates = JSONArray()
        options.forEach(candidates::put)
        // Parsing the string form builds a separate object, so the caller's draft is not modified.
        val nextDraft = JSONObject(draft.toString())
            .put("phase", "SELECT")
            .put("candidates", candidates)
        // Labels are numbered from 1 to match the selection options.
        val body = listOf(answer) + labels.mapIndexed { index, label ->
            "${index + 1}번. $label"
        }
        return AppChatToolResult(
            body.joinToString("\n"),
            nextDraft,
            selectionOptions(options.size)
        )
    }
}
