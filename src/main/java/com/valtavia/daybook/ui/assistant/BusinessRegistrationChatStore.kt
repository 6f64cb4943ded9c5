/*
 * Keeps business-registration chat records and per-hash saved markers as JSON rows in the private
 * key-value store. Record rows are keyed by record id and marker rows by certificate SHA-256. A
 * record starts in PROCESSING through create, and changes through update by appending messages
 * only. save writes the reviewed draft to the shop profile through the repository, then stores a
 * marker so that a later save for the same hash reuses that mutation ID. recoverProcessing moves
 * PROCESSING records that were left behind to UNCERTAIN. Methods that write run inside a Room
 * transaction, so their checks and writes commit together.
 */
package com.valtavia.daybook.ui.assistant

import androidx.room.withTransaction

import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LocalAttachmentEntity
import com.valtavia.daybook.data.LocalAttachmentState
import com.valtavia.daybook.data.LocalPrivateStateEntity

import java.util.UUID

import org.json.JSONObject

/**
 * requireAccess is called before each read or write and is expected to throw when access is not
 * allowed; the store never checks a result from it.
 */
internal class BusinessRegistrationChatStore(
    private val db: LedgerDatabase,
    private val repository: LedgerRepository,
    private val requireAccess: () -> Unit,
) {
    private val privateDao = db.privateDao()
    private val ledgerDao = db.dao()

    /**
     * Reads the "shop-profile" row and throws if it is missing; the row version is kept on the
     * profile so save can detect changes made elsewhere.
     */
    suspend fun profile(): BusinessRegistrationChatProfile {
        requireAccess()
        val value = requireNotNull(privateDao.value("shop-profile")) { "매장 정보를 먼저 불러와 주세요." }
        return BusinessRegistrationChatProfile.parse(JSONObject(value.valueJson), value.version)
    }

    /**
     * Returns a READY attachment with purpose BUSINESS_PROFILE_SOURCE for the given row. Such a
     * row is returned unchanged, while a LEDGER_EVIDENCE row is matched to an existing
     * profile-source copy or copied into a new one.
     */
    suspend fun businessSource(source: LocalAttachmentEntity): LocalAttachmentEntity = db.withTransaction {
        requireAccess()
        val current = requireNotNull(ledgerDao.localAttachment(source.id)) {
            "선택한 첨부 원본을 찾을 수 없습니다."
        }
        // The stored row must still equal the caller's snapshot, so a row changed since the caller
        // read it is rejected.
        require(current == source) { "선택한 첨부 정보가 변경되었습니다." }
        require(current.state == LocalAttachmentState.READY) { "첨부 원본 검증이 끝나지 않았습니다." }
        if (current.purpose == "BUSINESS_PROFILE_SOURCE") return@withTransaction current
        require(current.purpose == "LEDGER_EVIDENCE") {
            "지원하지 않는 첨부 용도입니다."
        }
        // Any READY profile-source row with the same path, hash, size and MIME type is reused, so
        // repeated calls for one evidence file do not add duplicate copies.
        ledgerDao.attachmentSnapshot().firstOrNull {
            it.purpose == "BUSINESS_PROFILE_SOURCE" &&
                it.localPath == current.localPath &&
                it.sha256 == current.sha256 &&
                it.byteSize == current.byteSize &&
                it.mimeType == current.mimeType &&
                it.state == LocalAttachmentState.READY
        }?.let { return@withTransaction it }
        // The copy shares localPath, sha256 and size with the evidence row, gets a fresh id and
        // carries no server id (serverId is unique to the evidence row).
        val copy = current.copy(
            id = UUID.randomUUID().toString(),
            purpose = "BUSINESS_PROFILE_SOURCE",
            displayName = "사업자등록증 ${current.displayName}",
            serverId = null,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
        )
        ledgerDao.putLocalAttachment(copy)
        return@withTransaction copy
    }

    /**
     * Parses every record row and keeps those for this chat, ordered by createdAt with id breaking
     * ties so equal timestamps still give a fixed order.
     */
    suspend fun records(chatId: String): List<BusinessRegistrationChatRecord> {
        requireUuid(chatId, "채팅 식별자")
        requireAccess()
        return recordRows().map {
            BusinessRegistrationChatRecord.fromJson(JSONObject(it.valueJson))
        }.filter { it.chatId == chatId }.sortedWith(
            compareBy<BusinessRegistrationChatRecord> { it.createdAt }.thenBy { it.id },
        )
    }

    suspend fun get(id: String): BusinessRegistrationChatRecord? {
        requireUuid(id, "사업자등록 채팅 식별자")
        requireAccess()
        return loadRecord(id)
    }

    suspend fun create(
        chatId: String,
        attachmentId: String,
        sha256: String,
        instruction: String,
    ): BusinessRegistrationChatRecord = db.withTransaction {
        require(requireUuid(chatId, "채팅 식별자").isNotEmpty())
        requireAccess()
        // Called only for its check: a chat cannot start until the shop profile row exists.
        profile()
        // Each chat id holds at most one registration record.
        require(records(chatId).isEmpty()) { "새 대화를 먼저 시작해 주세요." }
        val source = requireNotNull(ledgerDao.localAttachment(requireUuid(attachmentId, "첨부 식별자"))) {
            "사업자등록증 원본을 찾을 수 없습니다."
        }
        require(source.purpose == "BUSINESS_PROFILE_SOURCE" && source.state == LocalAttachmentState.READY) {
            "사업자 정보용으로 검증된 원본이 필요합니다."
        }
        // The hash the caller reviewed must match the stored attachment hash, so a swapped file is
        // refused.
        require(requireSha(sha256) == source.sha256) { "검토한 원본과 첨부 파일 해시가 다릅니다." }
        val cleanInstruction = instruction.trim()
        // The instruction is trimmed first, so "  x  " is stored as "x"; after trimming it must be
        // 1 to 2,000 characters long.
        require(cleanInstruction.isNotEmpty() && cleanInstruction.length <= 2_000) { "추가 지시가 올바르지 않습니다." }
        val now = System.currentTimeMillis()
        // A new record has no draft and no mutation ID, as validateRecord requires for any status
        // other than SAVED.
        val record = BusinessRegistrationChatRecord(
            id = UUID.randomUUID().toString(), chatId = chatId, attachmentId = attachmentId,
            sha256 = sha256, instruction = cleanInstruction, status = ReceiptChatStatus.PROCESSING,
            messages = listOf(ReceiptChatMessage(UUID.randomUUID().toString(), "user", cleanInstruction, now)),
            draft = null, mutationId = null, createdAt = now,
        )
        validateRecord(record)
        // Passing current = null makes putRecord fail if a row with this id already exists; the
        // new row gets version 1.
        putRecord(record, current = null)
        return@withTransaction record
    }

    /**
     * Replaces a stored record under rules that keep its history. Identity fields stay fixed and
     * messages may only be appended. SAVED cannot be left and keeps its mutation ID. Entering
     * SAVED needs a hash marker carrying the same mutation ID.
     */
    suspend fun update(record: BusinessRegistrationChatRecord) = db.withTransaction {
        validateRecord(record)
        requireAccess()
        val current = requireNotNull(loadRecord(record.id)) { "사업자등록 채팅 기록을 찾을 수 없습니다." }
        requireSameIdentity(current, record)
        // For example, if the stored record has 3 messages, the new one needs at least 3, and its
        // first 3 must be equal to them.
        require(record.messages.size >= current.messages.size &&
            record.messages.take(current.messages.size) == current.messages) {
            "대화가 변경되었습니다. 최신 내용을 다시 확인하세요."
        }
        // A record that is already SAVED may only be written again as SAVED with an unchanged
        // mutation ID.
        require(current.status != ReceiptChatStatus.SAVED ||
            (record.status == ReceiptChatStatus.SAVED && record.mutationId == current.mutationId)) {
            "저장된 사업자 정보 기록은 되돌릴 수 없습니다."
        }
        if (record.status == ReceiptChatStatus.SAVED) {
            val marker = loadMarker(record.sha256)
            require(marker != null && marker.mutationId == record.mutationId) { "검증된 중복 저장 근거가 없습니다." }
            validateAttachment(record.attachmentId, record.sha256)
        }
        putRecord(record, current)
    }

    /**
     * Follows the hash marker to its record and returns null when no marker exists; it throws if
     * the record is missing or disagrees with the marker.
     */
    suspend fun savedForSha(sha256: String): BusinessRegistrationChatRecord? {
        requireSha(sha256)
        requireAccess()
        val marker = loadMarker(sha256) ?: return null
        val record = requireNotNull(loadRecord(marker.recordId))
        require(record.status == ReceiptChatStatus.SAVED &&
            record.sha256 == sha256 && record.mutationId == marker.mutationId) {
            "사업자 정보 저장 표시가 기록과 일치하지 않습니다."
        }
        return record
    }

    /**
     * Returns the newest record for the hash that still holds a draft in REVIEW or SAVED. A fresh
     * save clears the draft, so records saved by that path never match here.
     */
    suspend fun successForSha(sha256: String): BusinessRegistrationChatRecord? {
        requireSha(sha256)
        requireAccess()
        return recordRows()
            .map { BusinessRegistrationChatRecord.fromJson(JSONObject(it.valueJson)) }
            .filter {
                it.sha256 == sha256 && it.draft != null && it.status in setOf(
                    ReceiptChatStatus.REVIEW, ReceiptChatStatus.SAVED,
                )
            }
            .maxWithOrNull(compareBy<BusinessRegistrationChatRecord> { it.createdAt }.thenBy { it.id })
    }

    /**
     * Marks the record as a duplicate of an earlier save of the same certificate and takes over
     * that save's mutation ID. The write goes through update, which also requires the hash marker
     * to hold that ID.
     */
    suspend fun markDuplicate(
        record: BusinessRegistrationChatRecord,
        existing: BusinessRegistrationChatRecord,
    ): BusinessRegistrationChatRecord {
        require(existing.status == ReceiptChatStatus.SAVED && existing.sha256 == record.sha256)
        val text = "이미 같은 사업자등록증으로 저장한 정보예요. 중복으로 등록하지 않았습니다."
        val updated = record.copy(
            messages = record.messages + reply(text),
            status = ReceiptChatStatus.SAVED,
            mutationId = existing.mutationId,
        )
        update(updated)
        return updated
    }

    /**
     * Commits a reviewed draft inside one transaction. The result is one of four outcomes: the
     * record returned as already SAVED, adoption of an existing marker, a rebase when the profile
     * has changed, or a new profile write with a new marker.
     */
    suspend fun save(id: String): BusinessRegistrationChatRecord = db.withTransaction {
        requireUuid(id, "사업자등록 채팅 식별자")
        requireAccess()
        val current = requireNotNull(loadRecord(id)) { "사업자등록 채팅 기록을 찾을 수 없습니다." }
        when (current.status) {
            // Saving a record that is already SAVED returns it unchanged, so repeated calls do not
            // write the profile twice.
            ReceiptChatStatus.SAVED -> {
                require(current.mutationId != null)
                return@withTransaction current
            }
            ReceiptChatStatus.REVIEW -> Unit
            else -> throw IllegalArgumentException("저장할 수 없는 사업자등록 채팅 상태입니다.")
        }
        val draft = requireNotNull(current.draft) { "검토 초안이 없습니다." }
        // On failure the message lists the missing fields joined by "·", and falls back to a
        // generic prompt when that list is blank.
        require(BusinessRegistrationChatPolicy.canSave(draft)) {
            BusinessRegistrationChatPolicy.missingFields(draft).joinToString("·")
                .ifBlank { "사업자 정보를 다시 확인해 주세요." }
        }
        require(draft.sourceSha256 == current.sha256 && draft.attachmentId == current.attachmentId) {
            "저장할 초안의 원본 연결이 올바르지 않습니다."
        }
        // Checks again that the local source file is still READY and has the hash the draft was
        // built from.
        validateAttachment(current.attachmentId, current.sha256)
        // There is one marker per hash: a marker for this hash means this certificate was already
        // saved, so the record adopts that earlier mutation ID instead of writing again.
        val marker = loadMarker(current.sha256)
        if (marker != null) {
            // A marker pointing at a missing record makes the save fail rather than adopt the
            // marker.
            requireNotNull(loadRecord(marker.recordId))
            val saved = current.copy(
                status = ReceiptChatStatus.SAVED,
                messages = current.messages + reply("이미 같은 사업자등록증으로 저장한 정보예요. 중복으로 등록하지 않았습니다."),
                mutationId = marker.mutationId,
                error = null,
            )
            putRecord(saved, current)
            return@withTransaction saved
        }
        val profile = profile()
        // For example, a draft built at profile version 4 while the profile is now at 5 is not
        // saved; it is returned to REVIEW with conflictReview set.
        if (profile.version != draft.expectedShopVersion) {
            // The shop profile changed elsewhere: rebase the draft on the latest saved values and ask again.
            val refreshed = draft.copy(
                businessType = if (profile.businessType == draft.baseBusinessType) draft.businessType else profile.businessType,
                expectedShopVersion = profile.version,
                baseBusinessName = profile.name,
                baseOwnerName = profile.ownerName,
                baseBusinessRegistrationNumber = profile.businessRegistrationNumber,
                baseBusinessType = profile.businessType,
                conflictReview = true,
                confirmationReady = false,
            )
            val updated = current.copy(
                status = ReceiptChatStatus.REVIEW,
                messages = current.messages + reply(
                    "매장 정보가 다른 곳에서 변경되었습니다. 최신 저장값과 이 초안을 다시 비교했어요. 상호·대표자·사업자등록번호와 사업자 유형을 확인한 뒤 다시 등록해 주세요."
                ),
                draft = refreshed,
            )
            putRecord(updated, current)
            return@withTransaction updated
        }
        // The profile write, the marker and the SAVED record share this new mutation ID;
        // savedForSha and update later check that these match.
        val mutationId = UUID.randomUUID().toString()
        repository.saveBusinessProfileExtraction(
            mutationId = mutationId,
            rawValueJson = draft.rawValueJson,
            record = JSONObject()
                .put("schema_version", 1)
                .put("source_attachment_id", draft.attachmentId)
                .put("source_sha256", draft.sourceSha256),
        )
        // The marker row is always written with version 0, unlike record rows, which count up in
        // putRecord.
        privateDao.put(
            LocalPrivateStateEntity(
                savedKey(current.sha256),
                SavedMarker(current.id, mutationId, current.sha256).toJson().toString(),
                0L,
            ),
        )
        // The draft is cleared on a fresh save; successForSha relies on the draft, so it skips
        // this record.
        val saved = current.copy(
            status = ReceiptChatStatus.SAVED,
            messages = current.messages + reply("사업자 정보를 매장 프로필에 저장했어요. 장부와 은행·세금 기본값은 바꾸지 않았습니다."),
            draft = null,
            mutationId = mutationId,
            error = null,
        )
        putRecord(saved, current)
        return@withTransaction saved
    }

    /**
     * Scans all records, or only those of one chat if chatId is given, and marks each one left in
     * PROCESSING as UNCERTAIN, with the interruption text as its error.
     */
    suspend fun recoverProcessing(chatId: String? = null): List<BusinessRegistrationChatRecord> =
        db.withTransaction {
            chatId?.let { requireUuid(it, "채팅 식별자") }
            requireAccess()
            val recovered = mutableListOf<BusinessRegistrationChatRecord>()
            for (row in recordRows()) {
                val record = BusinessRegistrationChatRecord.fromJson(JSONObject(row.valueJson))
                if (chatId != null && record.chatId != chatId) continue
                // Any record still in PROCESSING had no completion written, so it is marked
                // UNCERTAIN instead of being retried automatically.
                if (record.status != ReceiptChatStatus.PROCESSING) continue
                // The interruption reply is appended only after a trailing user message. If the
                // record already ends with that reply, it is kept as is, so a second run does not
                // add it twice.
                val messages = if (record.messages.lastOrNull()?.role == "user") {
                    record.messages + reply(INTERRUPTED_REPLY)
                } else {
                    require(record.messages.lastOrNull()?.text == INTERRUPTED_REPLY && record.messages.size >= 2) {
                        "사업자등록 대화 기록이 연속 상태가 아니어서 복구할 수 없습니다."
                    }
                    record.messages
                }
                val updated = record.copy(messages = messages, status = ReceiptChatStatus.UNCERTAIN, error = INTERRUPTED_REPLY)
                validateRecord(updated)
                putRecord(updated, record)
                recovered += updated
            }
            return@withTransaction recovered
        }

    /**
     * Requires the attachment to exist, be READY, have purpose BUSINESS_PROFILE_SOURCE and carry
     * exactly this hash.
     */
    private suspend fun validateAttachment(id: String, sha256: String) {
        val attachment = requireNotNull(ledgerDao.localAttachment(id)) {
            "기기에 보관된 사업자등록증 원본이 없습니다."
        }
        require(attachment.state == LocalAttachmentState.READY && attachment.purpose == "BUSINESS_PROFILE_SOURCE") {
            "사업자 정보용으로 검증된 원본이 필요합니다."
        }
        require(attachment.sha256 == sha256) { "검토한 원본과 첨부 파일 해시가 다릅니다." }
    }

    /**
     * Returns null when no row exists for the id; a row that cannot be parsed throws instead.
     */
    private suspend fun loadRecord(id: String): BusinessRegistrationChatRecord? =
        privateDao.value(recordKey(id))?.let {
            BusinessRegistrationChatRecord.fromJson(JSONObject(it.valueJson))
        }

    // Record keys containing the unit separator are skipped.
    private suspend fun recordRows(): List<LocalPrivateStateEntity> =
        privateDao.keys()
            .filter { it.startsWith(RECORD_PREFIX) && '\u001f' !in it }
            .mapNotNull { privateDao.value(it) }

    /**
     * The hash inside the marker must equal the hash in its key, so a marker stored under the
     * wrong key is rejected.
     */
    private suspend fun loadMarker(sha256: String): SavedMarker? {
        val row = privateDao.value(savedKey(sha256)) ?: return null
        return SavedMarker.fromJson(JSONObject(row.valueJson))
            .also { require(it.sha256 == sha256) { "사업자 정보 저장 표시의 원본 해시가 일치하지 않습니다." } }
    }

    /**
     * Writes a record row with an existence check. With current null the row must be absent, and
     * otherwise it must exist. The new version is the old one plus one, so version 3 becomes 4,
     * and an insert gets 1.
     */
    private suspend fun putRecord(
        record: BusinessRegistrationChatRecord,
        current: BusinessRegistrationChatRecord?,
    ) {
        val row = privateDao.value(recordKey(record.id))
        // Only existence is checked here; the stored content is not compared with current.
        if (current == null) require(row == null) else require(row != null)
        privateDao.put(LocalPrivateStateEntity(recordKey(record.id), record.toJson().toString(), (row?.version ?: 0L) + 1L))
    }

    /**
     * Checks the shape of a record before it is stored: canonical UUIDs, a lowercase hex hash,
     * text length limits and unique message ids.
     */
    private fun validateRecord(record: BusinessRegistrationChatRecord) {
        requireUuid(record.id, "사업자등록 채팅 식별자")
        requireUuid(record.chatId, "채팅 식별자")
        requireUuid(record.attachmentId, "첨부 식별자")
        requireSha(record.sha256)
        require(record.instruction.isNotBlank() && record.instruction.length <= 2_000)
        require(record.messages.map { it.id }.distinct().size == record.messages.size)
        record.messages.forEach {
            requireUuid(it.id, "메시지 식별자")
            require(it.role in setOf("user", "assistant"))
            require(it.text.isNotBlank() && it.text.length <= 10_000)
        }
        // A draft must point to the same hash and attachment as its record.
        record.draft?.let { require(it.sourceSha256 == record.sha256 && it.attachmentId == record.attachmentId) }
        // A mutation ID is required exactly when the status is SAVED, and must be null otherwise.
        if (record.status == ReceiptChatStatus.SAVED) {
            requireUuid(requireNotNull(record.mutationId), "프로필 변경 식별자")
        } else {
            require(record.mutationId == null)
        }
    }

    /**
     * These fields are fixed when a record is created; update rejects any change to them.
     */
    private fun requireSameIdentity(
        current: BusinessRegistrationChatRecord,
        next: BusinessRegistrationChatRecord,
    ) {
        require(current.id == next.id && current.chatId == next.chatId && current.attachmentId == next.attachmentId &&
            current.sha256 == next.sha256 && current.instruction == next.instruction && current.createdAt == next.createdAt)
    }

    /**
     * Links a certificate hash to the record and mutation ID that first saved it.
     */
    private data class SavedMarker(val recordId: String, val mutationId: String, val sha256: String) {
        fun toJson(): JSONObject = JSONObject().put("schema_version", 1).put("record_id", recordId)
            .put("mutation_id", mutationId).put("sha256", sha256)
        companion object {
            fun fromJson(value: JSONObject) = SavedMarker(
                value.getString("record_id"), value.getString("mutation_id"), value.getString("sha256"),
            ).also {
                // The schema version and ID formats are checked after the fields are read;
                // getString throws first if a key is missing.
                require(value.getInt("schema_version") == 1)
                requireUuid(it.recordId, "저장 기록 식별자")
                requireUuid(it.mutationId, "프로필 변경 식별자")
                requireSha(it.sha256)
            }
        }
    }

    companion object {
        private const val RECORD_PREFIX = "business-registration-chat:record:"
        private const val SAVED_PREFIX = "business-registration-chat:saved:"
        private const val INTERRUPTED_REPLY = "이전 인식 결과를 확인하지 못했어요. 자동으로 다시 요청하지 않았습니다."
        /**
         * Only 64 lowercase hex characters match, so an uppercase hash is rejected.
         */
        private val SHA256 = Regex("[0-9a-f]{64}")
        private fun recordKey(id: String) = "$RECORD_PREFIX$id"
        private fun savedKey(sha256: String) = "$SAVED_PREFIX$sha256"
        private fun requireSha(value: String) = value.also { require(it.matches(SHA256)) }
        private fun requireUuid(value: String, label: String): String {
            // The value must parse as a UUID and print back identically. This rejects uppercase
            // input and short forms that UUID.fromString accepts but prints padded; a parse
            // exception counts as invalid.
            require(runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)) {
                "${label}가 올바르지 않습니다."
            }
            return value
        }
    }
}
