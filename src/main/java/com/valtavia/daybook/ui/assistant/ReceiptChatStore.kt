package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LocalPrivateStateDao
import com.valtavia.daybook.data.PaymentMethod

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each public call forwards to a matching *Body extension that works through privateDao and
 * requireAccess.
 */
class ReceiptChatStore(
    internal val privateDao: LocalPrivateStateDao,
    internal val requireAccess: () -> Unit,
) {
    suspend fun setDraftTarget(
        chatId: String,
        draftId: String,
        target: ReceiptChatTarget,
    ) = setDraftTargetBody(chatId, draftId, target)

    suspend fun setDraftPaymentMethod(
        chatId: String,
        draftId: String,
        paymentMethod: PaymentMethod,
    ) = setDraftPaymentMethodBody(chatId, draftId, paymentMethod)

    suspend fun sync(): ChatSync = syncBody()

    suspend fun currentChatId(): String = currentChatIdBody()

    suspend fun chatSnapshot(chatId: String): ChatSnapshot? = chatSnapshotBody(chatId)

    suspend fun startNewChat(): String = startNewChatBody()

    suspend fun beginFocusedWithLock(
        chatId: String,
        shas: List<String>,
        recordId: String,
        createdAt: Long,
        kind: ChatDocumentKind,
        focusSha: String,
    ): BeginResult =
        beginFocusedWithLockBody(chatId, shas, recordId, createdAt, kind, focusSha)

    suspend fun setDocumentFocus(
        chatId: String,
        recordId: String?,
        kind: ChatDocumentKind,
    ) = setDocumentFocusBody(chatId, recordId, kind)

    suspend fun nextUnprocessedSha(chatId: String): String? = nextUnprocessedShaBody(chatId)

    suspend fun markFinalRecord(
        recordId: String,
        expectedVersion: Long,
        status: ReceiptChatLocalStatus?,
    ) = markFinalRecordBody(recordId, expectedVersion, status)

    suspend fun restoreRecordsVisibility(chatId: String) = restoreRecordsVisibilityBody(chatId)

    suspend fun enqueueRecords(
        chatId: String,
        createdAt: Long,
        texts: List<String>,
    ) = enqueueRecordsBody(chatId, createdAt, texts)

    suspend fun claimProcessor(chatId: String): Boolean = claimProcessorBody(chatId)

    suspend fun releaseProcessor(
        chatId: String,
        ownership: String,
    ) = releaseProcessorBody(chatId, ownership)

    companion object {
        fun requireUuid(
            value: String,
            label: String,
        ) {
            // Any parse failure throws IllegalArgumentException carrying only the label, so the
            // rejected value never appears in the message.
            require(runCatching { UUID.fromString(value) }.isSuccess) { label }
        }
    }
}

private fun ReceiptChatMessage.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("role", role)
        .put("text", text)
        .put("created_at", createdAt)

/**
 * Nullable fields go through putNullable so every key is present. toReceiptChatDraft reads back
 * these same snake_case keys.
 */
private fun ReceiptChatDraft.toJson(): JSONObject =
    JSONObject()
        .putNullable("target", target?.name)
        .putNullable("gross_amount", grossAmount)
        .putNullable("business_date", businessDate)
        .putNullable("payment_method", paymentMethod?.name)
        .putNullable("bucket", bucket?.name)
        .putNullable("merchant", merchant)
        .put("evidence_type", evidenceType.name)
        .put("warnings", JSONArray(warnings))
        .put("cancellation", cancellation)
        .put("transaction_type_known", transactionTypeKnown)
        .put("source_sha256", sourceSha256)
        .put("attachment_id", attachmentId)
        .putNullable("received_full", receivedFull)
        .put("document_type", documentType)
        .putNullable("supply_amount", supplyAmount)
        .putNullable("vat_amount", vatAmount)
        .putNullable("service_charge_amount", serviceChargeAmount)
        .put("confirmation_ready", confirmationReady)

/**
 * Arguments are positional and must follow the ReceiptChatDraft constructor order. Enums are read
 * with valueOf, so an unknown stored name throws IllegalArgumentException. A missing required key
 * throws JSONException.
 */
internal fun JSONObject.toReceiptChatDraft(): ReceiptChatDraft {
    // A draft without a warnings array fails here, before any other field is read.
    val warnings = getJSONArray("warnings")
    return ReceiptChatDraft(
        nullableString("target")?.let { ReceiptChatTarget.valueOf(it) },
        nullableLong("gross_amount"),
        nullableString("business_date"),
        nullableString("payment_method")?.let { PaymentMethod.valueOf(it) },
        nullableString("bucket")?.let { ExpenseBucket.valueOf(it) },
        nullableString("merchant"),
        EvidenceType.valueOf(getString("evidence_type")),
        List(warnings.length()) { warnings.getString(it) },
        getBoolean("cancellation"),
        getBoolean("transaction_type_known"),
        getString("source_sha256"),
        getString("attachment_id"),
        nullableBoolean("received_full"),
        getString("document_type"),
        nullableLong("supply_amount"),
        nullableLong("vat_amount"),
        nullableLong("service_charge_amount"),
        getBoolean("confirmation_ready"),
    )
}

// Stores JSONObject.NULL for absent values so the key is always present.
internal fun JSONObject.putNullable(
    key: String,
    value: Any?,
): JSONObject = put(key, value ?: JSONObject.NULL)

/**
 * These helpers treat an absent key and an explicit JSON null alike and return null, which matches
 * what putNullable writes.
 */
internal fun JSONObject.nullableObject(key: String): JSONObject? =
    if (has(key) && !isNull(key)) getJSONObject(key) else null

internal fun JSONObject.nullableString(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null

private fun JSONObject.nullableLong(key: String): Long? =
    if (has(key) && !isNull(key)) getLong(key) else null

private fun JSONObject.nullableBoolean(key: String): Boolean? =
    if (has(key) && !isNull(key)) getBoolean(key) else null
