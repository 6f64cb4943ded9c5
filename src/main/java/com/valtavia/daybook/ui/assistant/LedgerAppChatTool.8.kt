package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.data.TaxDetails
import com.valtavia.daybook.data.currentBusinessDate
import java.time.LocalDate
import org.json.JSONObject

class LedgerAppChatTool(private val db: LedgerDatabase) : AppChatTool {

    /**
     * Builds the confirmation text for a draft. Operations that read candidate fail with
     * NullPointerException when it is absent, and required keys missing from s throw
     * JSONException.
     */
    private fun reviewText(s: JSONObject): String {
        val candidate = s.optJSONObject("candidate")
        val lines = when (s.getString("operation")) {
            "OPENING" -> listOf("기초 외상", "고객 ${s.getString("customer")}", "금액 ${won(s.getLong("amount"))}", "기준일 ${s.getString("date")}")
            "SALE" -> listOf(
                "매출 ${won(s.getLong("amount"))}",
                "받은 금액 ${won(s.getLong("received"))}",
                "결제수단 ${methodLabel(optNullable(s, "method"))}",
                "고객 ${s.optString("customer", "없음")}",
                "거래일 ${s.getString("date")}",
                taxReview(s),
                "증빙 없음"
            )
            "EXPENSE" -> listOf(
                "지출 ${won(s.getLong("amount"))}",
                "구분 ${if (s.getString("bucket") == "PURCHASE") "매입" else "운영비"}",
                "결제수단 ${methodLabel(s.getString("method"))}",
                "거래일 ${s.getString("date")}",
                taxReview(s),
                "증빙 없음 · 공제 미검토"
            )
            "COLLECTION" -> listOf(
                "외상 수금",
                "고객 ${candidate!!.getString("customerName")}",
                "수금액 ${won(s.getLong("amount"))}",
                "결제수단 ${methodLabel(s.getString("method"))}",
                "수금일 ${s.getString("date")}"
            )
            "REVERSE_COLLECTION" -> listOf(
                "수금 취소",
                "고객 ${candidate!!.getString("customerName")}",
                "원수금 ${won(candidate.getLong("amount"))}",
                "취소일 ${s.getString("date")}",
                "사유 ${s.getString("reason")}"
            )
            "CUSTOMER_CREATE" -> listOf(
                "고객 추가",
                "이름 ${s.getString("name")}",
                "전화 ${optNullable(s, "phone") ?: "없음"}",
                "메모 ${optNullable(s, "note") ?: "없음"}"
            )
            "CUSTOMER_UPDATE" -> listOf(
                "고객 수정",
                "이름 ${s.optString("newName", candidate!!.getString("name"))}",
                "전화 ${optNullableOr(s, "newPhone", optNullable(candidate!!, "phone")) ?: "없음"}",
                "메모 ${optNullableOr(s, "newNote", optNullable(candidate!!, "note")) ?: "없음"}"
            )
            else -> listOf(
                operationLabel(s.getString("operation")),
                "원기록 ${candidate!!.optString("businessDate", candidate.optString("sourceDate"))}",
                "금액 ${won(s.getLong("amount"))}",
                "처리일 ${s.getString("date")}",
                "사유 ${s.getString("reason")}"
            )
        }
        // The preamble tells the user nothing has been stored yet, so the text must only come from
        // a draft that is still awaiting confirmation.
        return "아래 내용을 확인해 주세요. 아직 저장하지 않았습니다.\n" +
            lines.joinToString("\n") { "• $it" }
    }

    /**
     * TaxCategory.valueOf throws on a name outside the enum. Only TAXABLE also requires supply and
     * vat.
     */
    private fun taxReview(s: JSONObject) = when (TaxCategory.valueOf(s.getString("taxCategory"))) {
        TaxCategory.UNKNOWN -> "세금 구분 미확인"
        TaxCategory.TAXABLE -> "과세 · 공급가액 ${won(s.getLong("supply"))} · 세액 ${won(s.getLong("vat"))}"
        TaxCategory.EXEMPT -> "면세"
        TaxCategory.ZERO_RATED -> "영세율"
    }

    /**
     * For TAXABLE, supply and vat come from the draft. EXEMPT puts the whole amount in the fourth
     * argument, and ZERO_RATED puts it in the second with zero VAT. For example, ZERO_RATED with
     * amount 50000 gives (50000, 0, 0).
     */
    private fun taxDetails(s: JSONObject) = s.getLong("amount").let { amount ->
        when (TaxCategory.valueOf(s.getString("taxCategory"))) {
            TaxCategory.UNKNOWN -> TaxDetails()
            TaxCategory.TAXABLE -> TaxDetails(TaxCategory.TAXABLE, s.getLong("supply"), s.getLong("vat"), 0, "KR-VAT-2026-GENERAL-V1")
            TaxCategory.EXEMPT -> TaxDetails(TaxCategory.EXEMPT, 0, 0, amount, "KR-VAT-2026-GENERAL-V1")
            TaxCategory.ZERO_RATED -> TaxDetails(TaxCategory.ZERO_RATED, amount, 0, 0, "KR-VAT-2026-GENERAL-V1")
        }
    }

    /**
     * Returns null when there is no shop-profile row or the stored category name is invalid. A
     * missing key falls back to UNKNOWN and still returns a pair with the row version.
     */
    private suspend fun taxProfile(): Pair<TaxCategory, Long>? =
        db.privateDao().value("shop-profile")?.let { row ->
            val json = JSONObject(row.valueJson)
            val category = runCatching { TaxCategory.valueOf(json.optString("default_tax_category", "UNKNOWN")) }.getOrNull()
            category?.let { it to row.version }
        }

    private fun missingQuestion(field: String, s: JSONObject): String = when (field) {
        "customer" -> "고객 이름을 알려 주세요."
        "amount" -> if (s.getString("operation").startsWith("REVERSE_")) "취소·정정할 금액은 얼마인가요?" else "금액은 얼마인가요?"
        "method" -> "결제수단은 현금, 카드, 계좌이체 중 무엇인가요?"
        "bucket" -> "지출 구분은 매입인가요, 운영비인가요?"
        "received" -> "매출액 중 지금 받은 금액은 얼마인가요? 전액 또는 외상이라고 말해도 됩니다."
        "reason" -> "감사 기록에 남길 취소·정정 사유를 알려 주세요."
        "updateValue" -> "바꿀 전화번호나 메모를 알려 주세요."
        "taxSplit" -> "공급가액과 세액을 각각 알려 주세요."
        "name" -> "고객 이름을 알려 주세요."
        "phoneOrSkip" -> "전화번호를 알려 주세요. 없으면 건너뛰기를 선택하세요."
        else -> "필요한 정보를 알려 주세요."
    }

    /**
     * Every new draft starts in the MISSING phase.
     */
    private fun base(operation: String) =
        JSONObject().put("tool", "ledger").put("operation", operation).put("phase", "MISSING")

    private fun date(text: String) = explicitDate(text) ?: currentBusinessDate().toString()

    // Returns null when the text names neither an ISO date nor a relative day.
    private fun explicitDate(text: String): String? {
        // An ISO date takes precedence over relative words, and 어제 is checked before 오늘. Text
        // containing both words yields yesterday.
        val match = Regex("""\b(20[0-9]{2}-[01][0-9]-[0-3][0-9])\b""").find(text)
        return if (match != null) LocalDate.parse(match.groupValues[1]).toString()
        else if (text.contains("어제")) currentBusinessDate().minusDays(1).toString()
        else if (text.contains("오늘")) currentBusinessDate().toString()
        else null
    }
    private fun amounts(text: String) =
        AMOUNT_REGEX.findAll(text).mapNotNull { parseAmount(it.value) }.toList()

    companion object {
        // Matches a digit followed by 1 to 12 digits or commas, with an optional unit, such as
        // 12,000원.
        private val AMOUNT_REGEX = """[0-9][0-9,]{1,12}\s*(억|만|원|만원)?""".toRegex()
    }
}
