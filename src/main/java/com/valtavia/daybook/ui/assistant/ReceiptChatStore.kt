/*
 * Keeps receipt chat records, saved-receipt markers and per-chat document focus as JSON rows in
 * the private key/value store, and posts reviewed receipt drafts to the ledger. A record is
 * created in PROCESSING with the user's request as its first message. update() then replaces it
 * under append-only history rules, and save() finally makes it SAVED by posting through the
 * repository and writing a marker keyed by the file hash. That marker lets a later save of the
 * same file reuse the first mutation id instead of posting again. Writes run in Room transactions,
 * bump each row's version and refresh the chat archive's title and time.
 */
package com.valtavia.daybook.ui.assistant

import androidx.room.withTransaction

import com.valtavia.daybook.data.Deductibility
import com.valtavia.daybook.data.EvidenceReviewMethod
import com.valtavia.daybook.data.EvidenceReviewStatus
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LocalAttachmentState
import com.valtavia.daybook.data.LocalPrivateStateEntity
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.data.TaxDetails

import java.time.Instant
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * requireAccess is called before reads and writes; because it returns Unit, it can refuse access
 * only by throwing.
 */
class ReceiptChatStore(
    private val db: LedgerDatabase,
    private val repository: LedgerRepository,
    internal val requireAccess: () -> Unit,
) {
    /**
     * Internal so extensions in this package, such as setDocumentFocusBody, can write rows
     * directly.
     */
    internal val privateDao = db.privateDao()
    private val ledgerDao = db.dao()

    /**
     * Scans every record row rather than an index, so cost grows with all stored records, not just
     * this chat's. Sorting by createdAt and then id gives a stable order when two records share a
     * millisecond. An unknown chat yields an empty list.
     */
    suspend fun records(chatId: String): List<ReceiptChatRecord> {
        requireUuid(chatId, "채팅 식별자")
        requireAccess()
        return recordRows()
            .asSequence()
            .filter { it.key.startsWith(RECORD_PREFIX) }
            .map { ReceiptChatRecord.fromJson(JSONObject(it.valueJson)) }
            .filter { it.chatId == chatId }
            .sortedWith(compareBy<ReceiptChatRecord> { it.createdAt }.thenBy { it.id })
            .toList()
    }

    /**
     * Reads one row by key without a transaction; a missing row gives null, while a malformed one
     * throws during JSON parsing.
     */
    suspend fun get(id: String): ReceiptChatRecord? {
        requireUuid(id, "영수증 채팅 식별자")
        requireAccess()
        return privateDao.value(recordKey(id))?.let { ReceiptChatRecord.fromJson(JSONObject(it.valueJson)) }
    }

    suspend fun create(
        chatId: String,
        attachmentId: String,
        sha: String,
        instruction: String,
    ): ReceiptChatRecord {
        requireUuid(chatId, "채팅 식별자")
        requireUuid(attachmentId, "첨부 식별자")
        val normalizedSha = sha.requireSha()
        // Trimming happens before the length check, so "  hi  " is stored as "hi", and
        // whitespace-only input fails the 1..2000 rule.
        val normalizedInstruction = instruction.trim()
        require(normalizedInstruction.length in 1..2000) { "요청은 1~2,000자로 입력하세요." }
        // The attachment check, the insert and the chat index update commit or roll back together.
        return db.withTransaction {
            requireAccess()
            validateAttachment(attachmentId, normalizedSha)
            val now = System.currentTimeMillis()
            val record = ReceiptChatRecord(
                id = UUID.randomUUID().toString(),
                chatId = chatId,
                attachmentId = attachmentId,
                sha256 = normalizedSha,
                instruction = normalizedInstruction,
                status = ReceiptChatStatus.PROCESSING,
                messages = listOf(
                    ReceiptChatMessage(
                        role = "user",
                        text = normalizedInstruction,
                        createdAt = now,
                    ),
                ),
                createdAt = now,
            )
            validateRecord(record)
            // current = null makes putRecord insist that no row exists yet for this fresh id, and
            // the row starts at version 1.
            putRecord(record, current = null)
            updateChatIndex(record, now)
            record
        }
    }

    /**
     * Replaces a stored record under optimistic rules: identity fields stay fixed, history is
     * append-only, SAVED is irreversible, and SAVED must be backed by a marker from save().
     */
    suspend fun update(record: ReceiptChatRecord) {
        // These checks need no database, so they run before the transaction opens.
        validateRecord(record)
        db.withTransaction {
            requireAccess()
            val current = requireNotNull(loadRecord(record.id)) { "영수증 채팅 기록을 찾을 수 없습니다." }
            requireSameIdentity(current, record)
            // Stored messages must be a prefix of the new list. Stored [a, b] accepts [a, b, c]
            // but rejects [a, c] or [a], which come from a stale copy.
            require(
                record.messages.size >= current.messages.size &&
                    record.messages.take(current.messages.size) == current.messages,
            ) { "영수증 채팅이 변경되었습니다. 최신 내용을 다시 확인하세요." }
            // A SAVED record may only be rewritten as SAVED with the same mutation id, for example
            // to append messages.
            when (current.status) {
                ReceiptChatStatus.SAVED -> require(
                    record.status == ReceiptChatStatus.SAVED && record.mutationId == current.mutationId,
                ) { "저장된 영수증 기록은 이전 상태로 되돌릴 수 없습니다." }
                else -> Unit
            }
            // Only save() writes markers, so requiring a matching marker stops update() from
            // marking a record saved without a ledger post; the attachment is checked again as
            // well.
            if (record.status == ReceiptChatStatus.SAVED) {
                val mutation = requireNotNull(record.mutationId) { "저장 완료 식별자가 필요합니다." }
                val marker = loadMarker(record.sha256)
                require(marker?.mutationId == mutation) { "검증된 중복 저장 근거가 없습니다." }
                validateAttachment(record.attachmentId, record.sha256)
            } else {
                require(record.mutationId == null) { "저장 전 기록에는 장부 변경 식별자를 둘 수 없습니다." }
            }
            putRecord(record, current)
            updateChatIndex(record, System.currentTimeMillis())
        }
    }

    /**
     * Follows the hash's marker to its record. No marker gives null, while a dangling or
     * mismatched marker throws instead of being ignored.
     */
    suspend fun savedForSha(sha: String): ReceiptChatRecord? {
        val normalizedSha = sha.requireSha()
        requireAccess()
        val marker = loadMarker(normalizedSha) ?: return null
        val record = loadRecord(marker.recordId)
            ?: error("저장된 영수증 기록을 찾을 수 없습니다.")
        require(
            record.status == ReceiptChatStatus.SAVED &&
                record.sha256 == normalizedSha &&
                record.mutationId == marker.mutationId,
        ) { "영수증 저장 표시와 기록이 일치하지 않습니다." }
        return record
    }

    /**
     * Finds the best reusable recognition for a file hash across all chats; only REVIEW or SAVED
     * records with recognition JSON count.
     */
    suspend fun successForSha(sha: String): ReceiptChatRecord? {
        val normalizedSha = sha.requireSha()
        requireAccess()
        return recordRows()
            .asSequence()
            .filter { it.key.startsWith(RECORD_PREFIX) }
            .map { ReceiptChatRecord.fromJson(JSONObject(it.valueJson)) }
            .filter {
                it.sha256 == normalizedSha &&
                    it.status in setOf(ReceiptChatStatus.REVIEW, ReceiptChatStatus.SAVED) &&
                    it.recognitionJson != null
            }
            .maxWithOrNull(
                compareBy<ReceiptChatRecord> { it.status == ReceiptChatStatus.SAVED }
                    .thenBy { it.createdAt },
            )
    }

    /**
     * Posts a reviewed draft to the ledger at most once per file hash and marks the record SAVED,
     * returning the stored result.
     */
    suspend fun save(id: String, expectedRecord: ReceiptChatRecord): ReceiptChatRecord {
        requireUuid(id, "영수증 채팅 식별자")
        require(id == expectedRecord.id) { "저장할 영수증 채팅 식별자가 일치하지 않습니다." }
        return db.withTransaction {
            requireAccess()
            val current = requireNotNull(loadRecord(id)) { "영수증 채팅 기록을 찾을 수 없습니다." }
            // A record that is already saved is returned unchanged before any other check, so a
            // repeated save cannot post twice.
            if (current.status == ReceiptChatStatus.SAVED) return@withTransaction current
            // Comparing the full serialized JSON means any change since the caller read
            // expectedRecord, even one appended message, rejects the save.
            require(current.toJson().toString() == expectedRecord.toJson().toString()) {
                "영수증 채팅이 변경되었습니다. 최신 내용을 다시 확인하세요."
            }
            require(current.status == ReceiptChatStatus.REVIEW) { "검토 중인 영수증만 저장할 수 있습니다." }
            val draft = requireNotNull(current.draft) { "저장할 영수증 초안이 없습니다." }
            require(ReceiptChatPolicy.canSave(draft) && draft.confirmationReady) {
                "영수증 내용을 다시 확인해 주세요."
            }
            // The draft must describe the same file as the record, and the attachment must still
            // be a READY evidence file with that hash.
            require(draft.sourceSha256 == current.sha256 && draft.attachmentId == current.attachmentId) {
                "검토한 영수증과 저장할 첨부가 일치하지 않습니다."
            }
            validateAttachment(current.attachmentId, current.sha256)
            // A marker means this file hash was already posted, possibly from another record or
            // chat.
            val existing = loadMarker(current.sha256)
            if (existing != null) {
                val existingRecord = loadRecord(existing.recordId)
                require(
                    existingRecord?.status == ReceiptChatStatus.SAVED &&
                        existingRecord.mutationId == existing.mutationId,
                ) { "영수증 저장 표시와 기록이 일치하지 않습니다." }
                // The record becomes SAVED with the earlier mutation id and no new ledger entry.
                // That shared id is what lets later update() calls pass the marker check.
                val marked = current.copy(
                    status = ReceiptChatStatus.SAVED,
                    mutationId = existing.mutationId,
                    error = null,
                    messages = current.messages + ReceiptChatMessage(
                        role = "assistant",
                        text = "이미 장부에 저장한 영수증이에요. 중복으로 등록하지 않았습니다.",
                    ),
                )
                putRecord(marked, current)
                updateChatIndex(marked, System.currentTimeMillis())
                return@withTransaction marked
            }

            // Null fields here and in the posting arguments throw IllegalArgumentException, which
            // aborts the transaction before anything is posted.
            val grossAmount = requireNotNull(draft.grossAmount)
            // The merchant is trimmed and placed after a fixed prefix, so " Cafe " ends in "Cafe".
            // A missing or blank merchant gives an empty memo.
            val merchant = draft.merchant?.trim()?.takeIf { it.isNotEmpty() }?.let { "영수증 발행처: $it" }.orEmpty()
            // The evidence is marked reviewed now against this exact hash and attachment, while
            // tax category and deductibility stay undecided.
            val evidence = TaxDetails(
                category = TaxCategory.UNKNOWN,
                reviewStatus = EvidenceReviewStatus.REVIEWED,
                reviewedAt = Instant.now().toString(),
                reviewedContentSha256 = current.sha256,
                reviewMethod = EvidenceReviewMethod.ATTACHMENT,
                deductibility = Deductibility.UNREVIEWED,
                attachmentId = current.attachmentId,
            )
            // The repository returns the ledger mutation id of the posted entry.
            val mutationId = when (draft.target) {
                // An expense also needs a bucket; a missing payment method, bucket or date throws
                // before the call is made.
                ReceiptChatTarget.EXPENSE -> repository.postExpense(
                    amount = grossAmount,
                    method = requireNotNull(draft.paymentMethod),
                    bucket = requireNotNull(draft.bucket),
                    evidence = draft.evidenceType,
                    businessDate = requireNotNull(draft.businessDate),
                    memo = merchant,
                    tax = evidence,
                )
                // A sale is posted as fully received for the gross amount, with an empty customer
                // name.
                ReceiptChatTarget.SALE -> repository.postSale(
                    amount = grossAmount,
                    received = grossAmount,
                    method = requireNotNull(draft.paymentMethod),
                    customer = "",
                    evidence = draft.evidenceType,
                    businessDate = requireNotNull(draft.businessDate),
                    memo = merchant,
                    tax = evidence,
                )
                // With no target chosen the save fails and nothing is posted.
                null -> error("지출 또는 판매를 확인해 주세요.")
            }
            val verb = if (draft.target == ReceiptChatTarget.EXPENSE) "지출" else "판매"
            // The amount is formatted with grouping in the default locale, so 12500 appears as
            // 12,500.
            val saved = current.copy(
                status = ReceiptChatStatus.SAVED,
                mutationId = mutationId,
                error = null,
                messages = current.messages + ReceiptChatMessage(
                    role = "assistant",
                    text = "${"%,d".format(grossAmount)}원 ${verb}을 장부에 저장했어요.",
                ),
            )
            val now = System.currentTimeMillis()
            // This branch runs only when no marker existed, so version 1 is written directly, and
            // the marker commits together with the record row.
            val marker = SavedMarker(current.id, mutationId, current.sha256)
            privateDao.put(
                LocalPrivateStateEntity(
                    key = savedKey(current.sha256),
                    valueJson = marker.toJson().toString(),
                    version = 1L,
                    updatedAt = now,
                ),
            )
            // Passing the same now keeps the record's updatedAt equal to the marker's and to the
            // chat index time.
            putRecord(saved, current, now)
            updateChatIndex(saved, now)
            saved
        }
    }

    /**
     * Stores which document a chat is focused on. A null recordId is kept as JSON null, and each
     * write adds one to the version, throwing on overflow.
     */
    suspend fun setDocumentFocus(chatId: String, kind: ChatDocumentKind, recordId: String?) {
        db.withTransaction {
            requireUuid(chatId, "채팅 식별자")
            requireAccess()
            val now = System.currentTimeMillis()
            val key = "chat-document-focus:$chatId"
            val current = privateDao.value(key)
            privateDao.put(
                LocalPrivateStateEntity(
                    key = key,
                    valueJson = JSONObject()
                        .put("kind", kind.name)
                        .put("record_id", recordId ?: JSONObject.NULL)
                        .toString(),
                    version = current?.version?.let { Math.addExact(it, 1L) } ?: 1L,
                    updatedAt = now,
                ),
            )
        }
    }

    /**
     * Returns null when no focus was ever stored for the chat.
     */
    suspend fun documentFocus(chatId: String): Pair<ChatDocumentKind, String?>? {
        requireUuid(chatId, "채팅 식별자")
        requireAccess()
        val row = privateDao.value("chat-document-focus:$chatId") ?: return null
        val value = JSONObject(row.valueJson)
        // For a JSON null, optString returns the text "null", so isNull is checked explicitly; a
        // blank id also becomes null. An unknown kind name makes valueOf throw.
        return ChatDocumentKind.valueOf(value.getString("kind")) to
            value.optString("record_id").takeIf { !value.isNull("record_id") && it.isNotBlank() }
    }

    /**
     * Turns records stuck in PROCESSING, for one chat or for all chats, into UNCERTAIN with an
     * error note, without asking for recognition again, and returns the changed records.
     */
    suspend fun recoverProcessing(chatId: String? = null): List<ReceiptChatRecord> {
        chatId?.let { requireUuid(it, "채팅 식별자") }
        return db.withTransaction {
            requireAccess()
            // toList runs the lazy sequence to the end before any write, so every row is read
            // before rows are rewritten. Messages and the chat index are left unchanged.
            recordRows()
                .asSequence()
                .filter { it.key.startsWith(RECORD_PREFIX) }
                .map { it to ReceiptChatRecord.fromJson(JSONObject(it.valueJson)) }
                .filter {
                    it.second.status == ReceiptChatStatus.PROCESSING &&
                        (chatId == null || it.second.chatId == chatId)
                }
                .toList()
                .map { (row, record) ->
                    val uncertain = record.copy(
                        status = ReceiptChatStatus.UNCERTAIN,
                        error = "이전 인식 결과를 확인하지 못했어요. 자동으로 재요청하지 않았습니다.",
                    )
                    // The row version from the scan is reused, so no second read is needed; a
                    // record at version 5 is written as 6.
                    putRecord(
                        record = uncertain,
                        current = record,
                        now = System.currentTimeMillis(),
                        knownVersion = row.version,
                    )
                    uncertain
                }
        }
    }

    /**
     * A local attachment must exist, be READY, have purpose LEDGER_EVIDENCE and carry exactly the
     * given hash; each failure throws with its own message.
     */
    private suspend fun validateAttachment(id: String, sha: String) {
        val attachment = requireNotNull(ledgerDao.localAttachment(id)) { "기기에 보관된 증빙 파일이 없습니다." }
        require(
            attachment.state == LocalAttachmentState.READY &&
                attachment.purpose == "LEDGER_EVIDENCE",
        ) { "장부 증빙으로 검증된 파일이 필요합니다." }
        require(attachment.sha256 == sha) { "검토한 영수증과 첨부 파일 해시가 다릅니다." }
    }

    /**
     * current == null means insert, so an existing row is rejected; otherwise the row must already
     * exist. The written version is the old one plus one, so 3 becomes 4, or it is 1 for a new
     * row. Math.addExact throws ArithmeticException on overflow.
     */
    private suspend fun putRecord(
        record: ReceiptChatRecord,
        current: ReceiptChatRecord?,
        now: Long = System.currentTimeMillis(),
        knownVersion: Long? = null,
    ) {
        // knownVersion skips the lookup when the caller has just read the row.
        val currentVersion = knownVersion ?: privateDao.value(recordKey(record.id))?.version
        if (current == null) require(currentVersion == null) { "같은 영수증 채팅 식별자가 이미 있습니다." }
        else require(currentVersion != null) { "영수증 채팅 기록을 찾을 수 없습니다." }
        privateDao.put(
            LocalPrivateStateEntity(
                key = recordKey(record.id),
                valueJson = record.toJson().toString(),
                version = currentVersion?.let { Math.addExact(it, 1L) } ?: 1L,
                updatedAt = now,
            ),
        )
    }

    /**
     * Refreshes the matching chat's title and updated_at inside the archive's JSON array. A
     * missing archive row, or no chat with this id, writes nothing.
     */
    private suspend fun updateChatIndex(record: ReceiptChatRecord, now: Long) {
        val current = privateDao.value(CHAT_ARCHIVE_KEY) ?: return
        val rows = JSONArray(current.valueJson)
        var found = false
        for (index in 0 until rows.length()) {
            val chat = rows.getJSONObject(index).optJSONObject("chat") ?: continue
            if (chat.optString("id") == record.chatId) {
                // The title is the instruction's first line, trimmed and cut to 80 characters:
                // "Lunch" followed by a newline and "split" gives "Lunch".
                chat.put("title", record.instruction.lineSequence().first().trim().take(80))
                // Stored as an ISO-8601 instant string built from the epoch milliseconds.
                chat.put("updated_at", Instant.ofEpochMilli(now).toString())
                found = true
                break
            }
        }
        if (!found) return
        privateDao.put(
            LocalPrivateStateEntity(
                key = CHAT_ARCHIVE_KEY,
                valueJson = rows.toString(),
                version = Math.addExact(current.version, 1L),
                updatedAt = now,
            ),
        )
    }

    /**
     * Lists all keys and then loads each record row one at a time. Keys containing the U+001F
     * control character are excluded, and rows removed between the two reads are dropped by
     * mapNotNull.
     */
    private suspend fun recordRows(): List<LocalPrivateStateEntity> =
        privateDao.keys()
            .filter { it.startsWith(RECORD_PREFIX) && '\u001f' !in it }
            .mapNotNull { privateDao.value(it) }

    private suspend fun loadRecord(id: String): ReceiptChatRecord? =
        privateDao.value(recordKey(id))?.let { ReceiptChatRecord.fromJson(JSONObject(it.valueJson)) }

    /**
     * The marker's own sha256 must equal the hash in its key, so a row stored under the wrong key
     * is rejected.
     */
    private suspend fun loadMarker(sha: String): SavedMarker? =
        privateDao.value(savedKey(sha))?.let {
            SavedMarker.fromJson(JSONObject(it.valueJson)).also { marker ->
                require(marker.sha256 == sha) { "영수증 저장 표시의 원본 해시가 일치하지 않습니다." }
            }
        }

    /**
     * Checks a record's shape without touching the database; any violation throws
     * IllegalArgumentException.
     */
    private fun validateRecord(record: ReceiptChatRecord) {
        requireUuid(record.id, "영수증 채팅 식별자")
        requireUuid(record.chatId, "채팅 식별자")
        requireUuid(record.attachmentId, "첨부 식별자")
        record.sha256.requireSha()
        require(record.instruction.isNotBlank() && record.instruction.length <= 2000)
        require(record.createdAt >= 0L)
        // Message ids must be unique, so two messages with the same id fail even if their text
        // differs.
        require(record.messages.map { it.id }.distinct().size == record.messages.size) {
            "같은 채팅 메시지가 중복되었습니다."
        }
        record.messages.forEach { message ->
            requireUuid(message.id, "메시지 식별자")
            require(message.role in setOf("user", "assistant")) {
                "지원하지 않는 메시지 역할입니다."
            }
            require(message.text.isNotBlank() && message.text.length <= 10000) {
                "메시지는 1~10,000자로 입력하세요."
            }
            require(message.createdAt >= 0L)
        }
        val draft = record.draft
        // A draft must point at the same file hash and attachment as its record.
        require(draft == null || (draft.sourceSha256 == record.sha256 && draft.attachmentId == record.attachmentId)) {
            "영수증 초안의 원본 식별자가 기록과 일치하지 않습니다."
        }
        record.recognitionJson?.let { text ->
            val json = try {
                JSONObject(text)
            } catch (error: Throwable) {
                throw IllegalArgumentException("영수증 인식 결과 형식이 올바르지 않습니다.")
            }
            // Only version-1 OCR drafts that require review and name this record's hash are
            // accepted; a missing review_required counts as false.
            require(
                json.optInt("schema_version") == 1 &&
                    json.optString("draft_type") == "OCR_RECEIPT_DRAFT" &&
                    json.optBoolean("review_required", false),
            ) { "영수증 인식 결과 형식이 올바르지 않습니다." }
            require(json.optString("source_sha256") == record.sha256) {
                "영수증 인식 결과와 원본 해시가 다릅니다."
            }
        }
        if (record.status == ReceiptChatStatus.SAVED) {
            requireUuid(requireNotNull(record.mutationId), "장부 변경 식별자")
        } else {
            require(record.mutationId == null) { "저장 전 기록에는 장부 변경 식별자를 둘 수 없습니다." }
        }
        // The error text may be null or at most 1000 characters long.
        require(record.error == null || record.error.length <= 1000)
    }

    /**
     * These fields are fixed at creation, so update() cannot move a record to another chat, file,
     * request or creation time.
     */
    private fun requireSameIdentity(before: ReceiptChatRecord, after: ReceiptChatRecord) {
        require(
            before.id == after.id &&
                before.chatId == after.chatId &&
                before.attachmentId == after.attachmentId &&
                before.sha256 == after.sha256 &&
                before.instruction == after.instruction &&
                before.createdAt == after.createdAt,
        ) { "영수증 채팅의 원본 식별 정보는 바꿀 수 없습니다." }
    }

    /**
     * A persisted link from a file hash to the record and ledger mutation that posted it, with one
     * marker per hash key.
     */
    private data class SavedMarker(
        val recordId: String,
        val mutationId: String,
        val sha256: String,
    ) {
        fun toJson() = JSONObject()
            .put("schema_version", 1)
            .put("record_id", recordId)
            .put("mutation_id", mutationId)
            .put("sha256", sha256)

        companion object {
            // Missing keys throw from getString or getInt; the schema must be 1, and the ids and
            // hash must be well-formed.
            fun fromJson(value: JSONObject) = SavedMarker(
                recordId = value.getString("record_id"),
                mutationId = value.getString("mutation_id"),
                sha256 = value.getString("sha256"),
            ).also { marker ->
                require(value.getInt("schema_version") == 1)
                requireUuid(marker.recordId, "저장 기록 식별자")
                requireUuid(marker.mutationId, "장부 변경 식별자")
                marker.sha256.requireSha()
            }
        }
    }

    companion object {
        private const val RECORD_PREFIX = "receipt-chat:record:"
        private const val SAVED_PREFIX = "receipt-chat:saved:"
        private const val CHAT_ARCHIVE_KEY = "archive:assistant_chats"
        /**
         * Matches exactly 64 lowercase hex characters. Uppercase input is rejected, not
         * lowercased, so requireSha returns its input unchanged.
         */
        private val SHA256 = Regex("[0-9a-f]{64}")

        private fun recordKey(id: String) = RECORD_PREFIX + id
        private fun savedKey(sha: String) = SAVED_PREFIX + sha
        private fun String.requireSha(): String = also {
            require(SHA256.matches(this)) { "영수증 파일 해시가 올바르지 않습니다." }
        }

        /**
         * Accepts only the canonical lowercase form. "1-1-1-1-1" parses but prints as
         * 00000001-0001-0001-0001-000000000001, so the round trip rejects it, as it does uppercase
         * hex.
         */
        internal fun requireUuid(value: String, label: String): String {
            val parsed = runCatching { UUID.fromString(value) }.getOrNull()
            require(parsed != null && parsed.toString() == value) { "${label}가 올바르지 않습니다." }
            return value
        }
    }
}

/**
 * Serializes a message with snake_case keys; createdAt stays a number.
 */
internal fun ReceiptChatMessage.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("role", role)
        .put("text", text)
        .put("created_at", createdAt)

/**
 * Nullable fields are written as explicit JSON null, so every key is present when the draft is
 * read back.
 */
internal fun ReceiptChatDraft.toJson(): JSONObject =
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
 * Arguments are positional, so their order must follow the ReceiptChatDraft constructor. A missing
 * required key throws JSONException, and an unknown enum name makes valueOf throw.
 */
internal fun JSONObject.toReceiptChatDraft(): ReceiptChatDraft {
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
 * These helpers treat a missing key and an explicit JSON null alike and return null; other values
 * go through the strict getters, which throw on a type mismatch.
 */
internal fun JSONObject.nullableObject(key: String): JSONObject? =
    if (has(key) && !isNull(key)) getJSONObject(key) else null

internal fun JSONObject.nullableString(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null

private fun JSONObject.nullableLong(key: String): Long? =
    if (has(key) && !isNull(key)) getLong(key) else null

private fun JSONObject.nullableBoolean(key: String): Boolean? =
    if (has(key) && !isNull(key)) getBoolean(key) else null
