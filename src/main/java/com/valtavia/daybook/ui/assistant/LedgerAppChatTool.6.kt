package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerRepository
import java.time.LocalDate
import kotlin.ranges.LongRange
import kotlinx.coroutines.flow.first
import org.json.JSONObject

class LedgerAppChatTool(
    private val repository: LedgerRepository,
    private val db: LedgerDatabase
) : AppChatTool {

    // Returns a message when the stored data no longer matches the state the draft was built from.
    private suspend fun validateExpected(state: JSONObject): String? {
        // The tax profile check runs first for any operation that carries a profile version, so a
        // changed store default blocks even drafts without a candidate.
        if (state.has("taxProfileVersion")) {
            val profile = taxProfile() ?: return "매장 세금 기본값을 다시 확인해 주세요. 저장하지 않았습니다."
            if (profile.second != state.getLong("taxProfileVersion") ||
                profile.first.name != state.getString("taxCategory")
            ) {
                return "매장 기본 세금 구분이 바뀌었습니다. 내용을 다시 검토해 주세요. 저장하지 않았습니다."
            }
        }
        // With no stored candidate there is nothing to compare against.
        if (!state.has("candidate")) return null
        val candidate = state.getJSONObject("candidate")
        val operation = state.getString("operation")
        when (operation) {
            "COLLECTION" -> {
                val customer = db.dao()
                    .customerById(candidate.getString("customerId"))
                return if (customer == null || customer.receivablesVersion != candidate.getLong("receivablesVersion")) {
                    "외상 잔액이 바뀌었습니다. 최신 내용을 다시 확인해 주세요."
                } else null
            }
            "REVERSE_OPENING" -> {
                val account = repository.openingAccounts.first()
                    .firstOrNull { it.accountId == candidate.getString("accountId") }
                return if (account == null || account.version != candidate.getLong("version") || account.balance != candidate.getLong("balance")) {
                    "기초 외상 잔액이 바뀌었습니다. 최신 기록을 다시 선택해 주세요."
                } else null
            }
            "CUSTOMER_UPDATE" -> {
                val customer = db.dao().customerById(candidate.getString("id"))
                return if (customer == null || customer.version != candidate.getLong("version")) {
                    "고객 정보가 바뀌었습니다. 최신 내용을 다시 선택해 주세요."
                } else null
            }
            "REVERSE_COLLECTION" -> {
                val collection = repository.reversibleCollections.first()
                    .firstOrNull { it.collectionGroupId == candidate.getString("collectionGroupId") }
                return if (collection == null ||
                    collection.receivablesVersion != candidate.getLong("receivablesVersion") ||
                    collection.amount != candidate.getLong("amount")
                ) {
                    "수금 기록이나 외상 잔액이 바뀌었습니다. 최신 기록을 다시 선택해 주세요."
                } else null
            }
            "REVERSE_SALE", "REVERSE_EXPENSE" -> Unit
            else -> return null
        }
        // Both reversal kinds fall through to here. Any change to the stored document's server
        // version, confirmed sequence or gross amount rejects the draft, and null versions on both
        // sides count as equal.
        val current = db.dao().documentById(candidate.getString("id"))
        val receivable = if (operation == "REVERSE_SALE") repository.receivableForDocument(candidate.getString("id")) else null
        // Only sale reversals also check the linked receivable; a receivable that no longer exists
        // counts as changed.
        val receivableChanged = operation == "REVERSE_SALE" && (
            receivable == null ||
                receivable.version != candidate.getLong("receivableVersion") ||
                receivable.receivableAmount != candidate.getLong("receivableAmount")
            )
        val same = current != null &&
            current.serverVersion == candidate.optNullableLong("serverVersion") &&
            current.confirmedSeq == candidate.optNullableLong("confirmedSeq") &&
            current.grossAmount == candidate.getLong("grossAmount") &&
            !receivableChanged
        return if (!same) "원기록이 바뀌었습니다. 최신 기록을 다시 선택해 주세요." else null
    }

    /**
     * Checks run in order and the first failing rule's message is returned.
     */
    private fun validateDraft(state: JSONObject): String? = when (state.getString("operation")) {
        "SALE" -> when {
            state.getLong("amount") !in AMOUNT_RANGE -> "금액은 1원 이상 999,999,999,999원 이하 정수로 입력해 주세요."
            state.getLong("received") !in 0..state.getLong("amount") -> "받은 금액은 매출 금액 이하여야 합니다."
            // An explicit JSON null method is allowed here; only a real value is rejected.
            state.getLong("received") == 0L && state.hasNonNull("method") -> "0원 수납에는 결제수단을 저장하지 않습니다."
            invalidTaxSplit(state) -> "공급가액과 세액의 합계가 총액과 같아야 합니다. 다시 입력해 주세요."
            unsupportedClassifiedDate(state) -> "확정 세금 분해는 현재 2026년 거래만 지원합니다. 설정에서 세금 구분을 확인해 주세요."
            else -> null
        }
        "EXPENSE" -> when {
            state.getLong("amount") !in AMOUNT_RANGE -> "금액은 1원 이상 999,999,999,999원 이하 정수로 입력해 주세요."
            invalidTaxSplit(state) -> "공급가액과 세액의 합계가 총액과 같아야 합니다. 다시 입력해 주세요."
            unsupportedClassifiedDate(state) -> "확정 세금 분해는 현재 2026년 거래만 지원합니다. 설정에서 세금 구분을 확인해 주세요."
            else -> null
        }
        "REVERSE_SALE", "COLLECTION", "OPENING", "REVERSE_EXPENSE", "REVERSE_OPENING" -> when {
            state.getLong("amount") !in AMOUNT_RANGE -> "금액은 1원 이상 999,999,999,999원 이하 정수로 입력해 주세요."
            // The remaining limit applies only when the candidate records one.
            state.has("candidate") && state.getJSONObject("candidate").has("remaining") &&
                state.getLong("amount") > state.getJSONObject("candidate").getLong("remaining") -> "취소 가능 금액을 초과했습니다."
            // A collection draft must include a candidate with a balance, or this check throws.
            state.getString("operation") == "COLLECTION" &&
                state.getLong("amount") > state.getJSONObject("candidate").getLong("balance") -> "남은 외상보다 많이 수금할 수 없습니다."
            else -> null
        }
        else -> null
    }

    /**
     * A missing supply or vat reads as -1 and fails. For example, 11000 total passes with supply
     * 10000 and vat 1000, and fails with 10000 and 900.
     */
    private fun invalidTaxSplit(state: JSONObject): Boolean =
        state.optString("taxCategory") == "TAXABLE" &&
            (state.optLong("supply", -1L) < 0L ||
                state.optLong("vat", -1L) < 0L ||
                state.optLong("supply", -1L) + state.optLong("vat", -1L) != state.getLong("amount"))

    /**
     * Throws if the date is not ISO yyyy-MM-dd.
     */
    private fun unsupportedClassifiedDate(state: JSONObject): Boolean =
        state.has("taxCategory") &&
            state.getString("taxCategory") != "UNKNOWN" &&
            LocalDate.parse(state.getString("date")).year != 2026

    private companion object {
        /**
         * Both ends are inclusive. The upper bound keeps supply plus vat far below Long overflow.
         */
        val AMOUNT_RANGE: LongRange = 1L..999_999_999_999L
    }
}
