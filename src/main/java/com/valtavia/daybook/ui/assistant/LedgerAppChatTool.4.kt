package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.TaxCategory
import org.json.JSONObject

class LedgerAppChatTool : AppChatTool {

    private suspend fun advance(
        state: JSONObject,
    ): AppChatToolResult {
        val operation = state.getString("operation")
        // Each branch returns only the first absent field in listed order, so the user is asked
        // one question per turn.
        val missing = when (operation) {
            "EXPENSE" -> when {
                !state.has("amount") -> "amount"
                !state.has("method") -> "method"
                !state.has("bucket") -> "bucket"
                else -> null
            }
            "SALE" -> when {
                !state.has("amount") -> "amount"
                !state.has("received") -> "received"
                // A method is asked for only when something is received. A received value of 0
                // skips the method question.
                state.getLong("received") > 0 && !state.has("method") -> "method"
                // A credit sale (received below amount) must name a customer; for example, amount
                // 10000 with received 3000 leaves 7000 owed.
                state.getLong("received") < state.getLong("amount") && !state.has("customer") -> "customer"
                else -> null
            }
            "COLLECTION" -> when {
                !state.has("candidate") -> "customer"
                !state.has("amount") -> "amount"
                !state.has("method") -> "method"
                else -> null
            }
            "CUSTOMER_CREATE" -> when {
                !state.has("name") -> "name"
                !state.has("phone") -> "phoneOrSkip"
                else -> null
            }
            "CUSTOMER_UPDATE" -> when {
                !state.has("candidate") -> "name"
                !state.has("newPhone") && !state.has("newNote") && !state.has("newName") -> "updateValue"
                else -> null
            }
                "OPENING" -> when {
                    !state.has("customer") -> "customer"
                    !state.has("amount") -> "amount"
                    else -> null
                }
                "REVERSE_SALE", "REVERSE_EXPENSE" ->
                    when {
                        !state.has("candidate") -> "candidate"
                        !state.has("amount") -> "amount"
                        !state.has("reason") -> "reason"
                        else -> null
                    }
                "REVERSE_COLLECTION" ->
                    when {
                        !state.has("candidate") -> "candidate"
                        !state.has("reason") -> "reason"
                        else -> null
                    }
                "REVERSE_OPENING" ->
                        when {
                            !state.has("candidate") -> "candidate"
                            !state.has("amount") -> "amount"
                            !state.has("reason") -> "reason"
                            else -> null
                        }
            else -> error("unsupported ledger chat operation")
        }
        if (missing != null) return ask(state, missing, missingQuestion(missing, state))
        if (operation in setOf("EXPENSE", "SALE")) {
            val taxProfile = taxProfile() ?: return AppChatToolResult(
                "매장 기본 세금 구분을 확인하지 못했습니다. 설정을 다시 불러온 뒤 요청해 주세요."
            )
            // The store default is filled in only when no category is set yet, along with the
            // profile version it came from.
            if (!state.has("taxCategory")) {
                state.put("taxCategory", taxProfile.first.name)
                state.put("taxProfileVersion", taxProfile.second)
            }
            // This is decided by the store default. For taxable sales or expenses, supply and VAT
            // must both be given and are never computed here.
            if (taxProfile.first == TaxCategory.TAXABLE &&
                (!state.has("supply") || !state.has("vat"))) {
                return ask(
                    state,
                    "taxSplit",
                    "기본 세금 구분이 과세입니다. 임의 계산하지 않도록 공급가액과 세액을 각각 알려 주세요."
                )
            }
        }
        val error = validateDraft(state)
        if (error != null) {
            val field = when {
                invalidTaxSplit(state) -> "taxSplit"
                // A received value outside 0..amount is asked again; for example, amount 10000
                // with received 12000.
                operation == "SALE" && state.has("amount") && state.has("received") &&
                    state.getLong("amount").let { total -> state.getLong("received") !in 0..total } -> "received"
                error.contains("금액") || error.contains("초과") || error.contains("외상보다") -> "amount"
                else -> null
            }
            // Errors that match no field end the turn without entering the MISSING phase.
            return if (field == null) AppChatToolResult(error) else ask(state, field, error)
        }
        return AppChatToolResult(
            reviewText(state),
            JSONObject(state.toString()).put("phase", "REVIEW"),
            REVIEW_OPTIONS
        )
    }

    private fun ask(
        state: JSONObject,
        field: String,
        question: String
    ): AppChatToolResult {
        // This works on a copy, so the phase and missing keys reach only the returned state.
        val nextState = JSONObject(state.toString())
            .put("phase", "MISSING")
            .put("missing", field)
        val options = when (field) {
            "method" -> listOf("현금", "카드", "계좌이체")
            "bucket" -> listOf("매입", "운영비")
            "received" -> listOf("전액", "외상")
            "phoneOrSkip" -> listOf("건너뛰기")
            else -> emptyList()
        }
        return AppChatToolResult(question, nextState, options)
    }

}
