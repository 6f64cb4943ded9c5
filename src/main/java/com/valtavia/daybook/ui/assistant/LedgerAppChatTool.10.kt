package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.CollectionRecord
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.OpeningAccount
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

class LedgerAppChatTool(private val app: DaybookApp) : AppChatTool {

    // True when the text mentions a receipt, tax invoice, card slip or other evidence.
    private fun mentionsEvidence(t: String) = Regex("영수증|세금계산서|카드전표|증빙").containsMatchIn(t)

    private fun customerJson(c: CustomerListItem) = JSONObject()
        .put("id", c.id).put("name", c.name).putNullable("phone", c.phone).putNullable("note", c.note)
        .put("archived", c.archived).put("version", c.version)
        .put("receivablesVersion", c.receivablesVersion).put("pending", c.pending)
        .putNullable("industryCategory", c.industryCategory)
        .putNullable("businessRegistrationNumber", c.businessRegistrationNumber)

    private fun balanceJson(c: CustomerBalance) = JSONObject()
        .put("customerId", c.customerId).put("customerName", c.customerName)
        .put("balance", c.balance).put("receivablesVersion", c.receivablesVersion)

    /**
     * Enums are written by name so candidateDocument can restore them with valueOf.
     */
    private fun documentJson(d: DocumentEntity) = JSONObject()
        .put("id", d.id).put("kind", d.kind.name).put("businessDate", d.businessDate)
        .put("grossAmount", d.grossAmount).put("memo", d.memo)
        .putNullable("customerId", d.customerId).putNullable("customerName", d.customerName)
        .putNullable("expenseBucket", d.expenseBucket?.name).put("evidenceType", d.evidenceType.name)
        .put("taxCategory", d.taxCategory).put("postedAt", d.postedAt)
        .putNullable("serverVersion", d.serverVersion).putNullable("confirmedSeq", d.confirmedSeq)
        .putNullable("localMutationId", d.localMutationId)

    /**
     * "remaining" repeats balance so the generic branch of candidateLabel, which reads
     * "remaining", can label an opening; candidateOpening ignores it.
     */
    private fun openingJson(o: OpeningAccount) = JSONObject()
        .put("accountId", o.accountId).put("documentId", o.documentId)
        .put("customerId", o.customerId).put("customerName", o.customerName)
        .put("sourceDate", o.sourceDate).put("balance", o.balance)
        .put("remaining", o.balance).put("version", o.version)
        .put("originalAmount", o.originalAmount)

    private fun collectionJson(c: CollectionRecord) = JSONObject()
        .put("collectionGroupId", c.collectionGroupId).put("customerId", c.customerId)
        .put("customerName", c.customerName).put("businessDate", c.businessDate)
        .put("amount", c.amount).put("receivablesVersion", c.receivablesVersion)

    /**
     * Inverse of customerJson; getString, getLong and getBoolean throw JSONException when a
     * required key is missing.
     */
    private fun candidateCustomer(c: JSONObject) = CustomerListItem(
        id = c.getString("id"), name = c.getString("name"),
        phone = c.optNullable("phone"), note = c.optNullable("note"),
        archived = c.getBoolean("archived"), version = c.getLong("version"),
        receivablesVersion = c.getLong("receivablesVersion"), pending = c.getBoolean("pending"),
        industryCategory = c.optNullable("industryCategory"),
        businessRegistrationNumber = c.optNullable("businessRegistrationNumber"),
    )

    private fun candidateBalance(c: JSONObject) = CustomerBalance(
        c.getString("customerId"), c.getString("customerName"),
        c.getLong("balance"), c.getLong("receivablesVersion")
    )

    /**
     * An unknown kind, expenseBucket or evidenceType name throws IllegalArgumentException from
     * valueOf.
     */
    private fun candidateDocument(c: JSONObject) = DocumentEntity(
        id = c.getString("id"), kind = DocumentKind.valueOf(c.getString("kind")),
        businessDate = c.getString("businessDate"), grossAmount = c.getLong("grossAmount"),
        memo = c.getString("memo"), customerId = c.optNullable("customerId"),
        customerName = c.optNullable("customerName"),
        expenseBucket = c.optNullable("expenseBucket")?.let { ExpenseBucket.valueOf(it) },
        evidenceType = EvidenceType.valueOf(c.getString("evidenceType")),
        taxCategory = c.getString("taxCategory"), postedAt = c.getLong("postedAt"),
        serverVersion = c.optNullableLong("serverVersion"),
        confirmedSeq = c.optNullableLong("confirmedSeq"),
        localMutationId = c.optNullable("localMutationId")
    )

    private fun candidateOpening(c: JSONObject) = OpeningAccount(
        accountId = c.getString("accountId"), documentId = c.getString("documentId"),
        customerId = c.getString("customerId"), customerName = c.getString("customerName"),
        sourceDate = c.getString("sourceDate"), balance = c.getLong("balance"),
        version = c.getLong("version"), originalAmount = c.getLong("originalAmount")
    )

    private fun candidateCollection(c: JSONObject) = CollectionRecord(
        collectionGroupId = c.getString("collectionGroupId"), customerId = c.getString("customerId"),
        customerName = c.getString("customerName"), businessDate = c.getString("businessDate"),
        amount = c.getLong("amount"), receivablesVersion = c.getLong("receivablesVersion")
    )

    /**
     * org.json drops a key when put with null, so JSONObject.NULL keeps the key present for has()
     * checks like optNullableOr.
     */
    private fun JSONObject.putNullable(key: String, value: Any?) = put(key, value ?: JSONObject.NULL)
    /**
     * A missing key and an explicit JSON null both yield null.
     */
    private fun JSONObject.optNullable(key: String) =
        if (has(key) && !isNull(key)) getString(key) else null
    /**
     * Absent key returns the fallback, while a key present as JSON null returns null, so "not
     * sent" and "cleared" stay distinct.
     */
    private fun JSONObject.optNullableOr(key: String, fallback: String) =
        if (has(key)) optNullable(key) else fallback
    private fun JSONObject.optNullableLong(key: String) =
        if (has(key) && !isNull(key)) getLong(key) else null
    private fun JSONObject.hasNonNull(key: String) = has(key) && !isNull(key)
    /**
     * Null only for an absent or null key; an unknown name throws from enumValueOf.
     */
    private inline fun <reified T : Enum<T>> JSONObject.optEnum(key: String) =
        optNullable(key)?.let { enumValueOf<T>(it) }

    // Numbered choices followed by a 취소 option
    private fun selectionOptions(size: Int) = (1..size).map { "${it}번 선택" } + "취소"

    /**
     * Length counts UTF-16 chars, so max is a char limit, not a byte limit.
     */
    private fun validShortText(value: String, max: Int) = value.isNotBlank() && value.length <= max
    /**
     * For example, 1234567 becomes "1,234,567원".
     */
    private fun won(value: Long) = NumberFormat.getNumberInstance(Locale.KOREA).format(value) + "원"
    /**
     * Null and unrecognized codes both show as "없음".
     */
    private fun methodLabel(value: String?) = when (value) {
        "CASH" -> "현금"
        "TRANSFER" -> "계좌이체"
        "CARD" -> "카드"
        else -> "없음"
    }
    /**
     * Unrecognized operation codes are shown unchanged.
     */
    private fun operationLabel(value: String) = when (value) {
        "REVERSE_SALE" -> "매출 취소·정정"
        "REVERSE_EXPENSE" -> "지출 환급·정정"
        "REVERSE_OPENING" -> "기초 외상 취소·정정"
        else -> value
    }
    /**
     * Unrecognized activity codes are shown unchanged.
     */
    private fun activityLabel(value: String) = when (value) {
        "SALE" -> "매출"
        "EXPENSE" -> "지출"
        "OPENING_RECEIVABLE" -> "기초 외상"
        "SALE_REVERSAL" -> "매출 취소"
        "EXPENSE_REVERSAL" -> "지출 환급"
        "OPENING_REVERSAL" -> "기초 외상 취소"
        "RECEIVABLE_COLLECTION" -> "수금"
        "COLLECTION_REVERSAL" -> "수금 취소"
        else -> value
    }
    /**
     * Each branch reads the keys of one builder: REVERSE_OPENING from openingJson, COLLECTION from
     * balanceJson, REVERSE_COLLECTION from collectionJson. A missing required key throws
     * JSONException.
     */
    private fun candidateLabel(operation: String, c: JSONObject) = when (operation) {
        "REVERSE_OPENING" -> "${c.getString("sourceDate")} ${c.getString("customerName")} 기초 외상 ${won(c.getLong("balance"))} 남음"
        "CUSTOMER_UPDATE" -> "${c.getString("name")} (${c.optNullable("phone") ?: "전화 없음"})"
        "COLLECTION" -> "${c.getString("customerName")} · ${won(c.getLong("balance"))} 남음"
        "REVERSE_COLLECTION" -> "${c.getString("businessDate")} ${c.getString("customerName")} 수금 ${won(c.getLong("amount"))}"
        else -> "${c.optString("businessDate", c.optString("sourceDate"))} " +
            "${c.optNullable("customerName") ?: "이름 없음"} ${won(c.getLong("remaining"))}"
    }

    companion object
}
