/*
 * Serves local API requests and messaging bookkeeping from the Room ledger database and its
 * private key-value state. The handle method offers each request to the assistant, recognition,
 * tax, recurring and CSV import sub-APIs in that order, and answers only what they all pass over.
 * Messaging requests move through three steps: prepareMessagingRequest stores a CONFIRMED request,
 * markMessagingPostAttempted moves it to POST_ATTEMPTED, and recordMessagingResult logs an event
 * and drops the request once the result is terminal. Archives are JSON arrays kept as strings
 * under "archive:<name>" keys, and every write to them runs inside a database transaction. Call
 * attach before any attachment operation.
 */
package com.valtavia.daybook.network

import androidx.room.withTransaction
import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LocalPrivateStateEntity
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.ui.assistant.AppChatTool
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * The process, status and recognition functions are injected, and their defaults throw
 * LocalDataOnlyException. mayWrite is read again at each write, not once at construction.
 */
class LocalDataApi(
    private val db: LedgerDatabase,
    private val mayWrite: () -> Boolean,
    processAssistant: suspend (JSONObject) -> JSONObject = {
        throw LocalDataOnlyException()
    },
    assistantStatus: suspend () -> JSONObject = {
        throw LocalDataOnlyException()
    },
    processRecognition: suspend (JSONObject) -> JSONObject = {
        throw LocalDataOnlyException()
    },
    epochs: () -> EpochSnapshot = {
        EpochSnapshot(1, "00000000-0000-4000-8000-000000000000")
    },
    actorUserId: () -> String? = { null },
) {
    // Assigned only by attach. Reading it earlier, directly or through the recognition lambda,
    // throws UninitializedPropertyAccessException.
    private lateinit var attachmentRepository: ReceiptAttachmentRepository
    private val assistant = LocalAssistantApi(
        db = db,
        process = processAssistant,
        status = assistantStatus,
    )
    // Gets a lambda rather than the repository itself, so construction works before attach has
    // run.
    private val recognition = LocalRecognitionApi(
        db = db,
        attachments = { attachmentRepository },
        process = processRecognition,
    )
    private val tax = LocalTaxApi(
        db = db,
        mayWrite = mayWrite,
        actorUserId = actorUserId,
    )
    // The imports and recurring sub-APIs share the same epochs supplier as this class.
    private val imports = LocalCsvImportApi(db, mayWrite, epochs)
    private val recurring = LocalRecurringApi(
        db = db,
        mayWrite = mayWrite,
        epochs = epochs,
    )
    private val dao = db.dao()
    private val state = db.privateDao()

    suspend fun pendingChatUiRequests(): List<JSONObject> =
        assistant.pendingUiRequests()

    suspend fun markChatUiRequest(id: String, status: String) {
        assistant.markUiRequest(id, status)
    }

    suspend fun pauseAssistantTools(chatId: String) {
        assistant.pauseTools(chatId)
    }

    internal fun attachAssistantTools(
        tools: List<AppChatTool>,
        onUiRequest: (JSONObject) -> Unit = {},
    ) {
        assistant.attachTools(tools, onUiRequest)
    }

    fun attach(repository: ReceiptAttachmentRepository) {
        attachmentRepository = repository
    }

    suspend fun importAttachment(
        requestId: String,
        bytes: ByteArray,
        mimeType: String,
        sha256: String,
        purpose: String,
    ): AttachmentInfo = recognition.import(
        requestId = requestId,
        bytes = bytes,
        mimeType = mimeType,
        sha256 = sha256,
        purpose = purpose,
    )

    suspend fun attachmentContentBytes(attachmentId: String): ByteArray {
        // The parse-and-print round trip accepts only canonical lowercase hyphenated UUIDs. An
        // uppercase id parses but prints in lowercase, so the comparison fails and require throws
        // IllegalArgumentException.
        require(UUID.fromString(attachmentId).toString() == attachmentId)
        return attachmentRepository.contentBytes(attachmentId)
    }

    // Returns null for any route nobody claims, so the caller can treat the request as unhandled
    // here.
    suspend fun handle(path: String, method: String, body: String?): JSONObject? {
        // Each sub-API gets the first chance to answer; unmatched requests fall through.
        assistant.handle(path, method, body)?.let { return it }
        recognition.handle(path, method, body)?.let { return it }
        tax.handle(path, method, body)?.let { return it }
        recurring.handle(path, method, body)?.let { return it }
        imports.handle(path, method, body)?.let { return it }
        // The query string is dropped before matching, so "/api/v1/customers?x=1" is served as
        // "/api/v1/customers".
        val basePath = path.substringBefore('?')
        // Export and attachment paths are left unanswered on purpose, even though they carry the
        // /api/v1/ prefix.
        if (basePath == "/api/v1/privacy/export" || basePath.startsWith("/api/v1/attachments/")) return null
        if (!basePath.startsWith("/api/v1/")) return null
        return when {
            // The stored profile text is parsed as-is. A missing "shop-profile" entry raises
            // IllegalArgumentException with the stored message.
            basePath == "/api/v1/shop/profile" && method == "GET" -> JSONObject(
                state.value("shop-profile")?.valueJson
                    ?: throw IllegalArgumentException("기기 장부 이관을 먼저 완료하세요."),
            )

            // Takes only the first emission of the customers flow, which gives a one-time
            // snapshot. Null fields become JSONObject.NULL so that every key is present in each
            // row.
            basePath == "/api/v1/customers" && method == "GET" -> JSONObject().put(
                "customers",
                JSONArray(
                    dao.customers().first().map {
                        JSONObject()
                            .put("id", it.id).put("name", it.name)
                            .put("phone", it.phone ?: JSONObject.NULL)
                            .put("note", it.note ?: JSONObject.NULL)
                            .put(
                                "industry_category",
                                it.industryCategory ?: JSONObject.NULL,
                            )
                            .put(
                                "business_registration_number",
                                it.businessRegistrationNumber
                                    ?: JSONObject.NULL,
                            )
                            .put(
                                "archived_at",
                                if (it.archived) "LOCAL" else JSONObject.NULL,
                            )
                            .put("version", it.version)
                            .put("receivables_version", it.receivablesVersion)
                    },
                ),
            )

            // The pattern accepts any 36 characters drawn from lowercase hex digits and hyphens.
            // The match is run a second time below to pull out group 1, the customer id.
            Regex("/api/v1/customers/([0-9a-f-]{36})/payment-request-events")
                .matchEntire(basePath) != null ->
                paymentRequests(
                    Regex(
                        "/api/v1/customers/([0-9a-f-]{36})/payment-request-events",
                    )
                        .matchEntire(basePath)!!
                        .groupValues[1],
                    method,
                    body,
                )

            else -> null
        }
    }

    // A missing archive yields an empty array. Stored text that is not a JSON array makes the
    // JSONArray constructor throw.
    suspend fun archive(name: String): JSONArray =
        state.value("archive:$name")?.valueJson?.let(::JSONArray) ?: JSONArray()

    // Parses every archived event, keeps those for this customer, and orders them descending by
    // observedAt.
    suspend fun messagingEvents(customerId: String): List<LocalMessagingEvent> {
        require(UUID.fromString(customerId).toString() == customerId)
        return archive(MESSAGING_EVENTS_ARCHIVE).let { rows ->
            (0 until rows.length()).map { index ->
                LocalMessagingEvent.parse(rows.getJSONObject(index))
            }
        }.filter { it.customerId == customerId }
            .sortedByDescending(LocalMessagingEvent::observedAt)
    }

    suspend fun pendingMessagingRequests(): List<PendingMessagingRequest> =
        archive(MESSAGING_PENDING_ARCHIVE).let { rows ->
            (0 until rows.length()).map { index ->
                PendingMessagingRequest.parse(rows.getJSONObject(index))
            }
        }

    // Idempotent per requestId: resubmitting an identical request returns with no write. At most
    // one pending request may exist per customer.
    suspend fun prepareMessagingRequest(request: PendingMessagingRequest) =
        db.withTransaction {
            request.validate()
            // A failing require throws IllegalArgumentException, while a failing check on mayWrite
            // throws IllegalStateException.
            require(request.stage == PendingMessagingStage.CONFIRMED)
            check(mayWrite()) { "기기 사용권을 확인하세요." }
            val rows = archive(MESSAGING_PENDING_ARCHIVE)
            val requests = (0 until rows.length()).map { index ->
                PendingMessagingRequest.parse(rows.getJSONObject(index))
            }
            val existing = requests.firstOrNull { it.requestId == request.requestId }
            if (existing != null) {
                // The same requestId arriving with different content is rejected instead of
                // overwriting the stored row.
                require(existing == request) {
                    "동일 요청의 받는 번호나 문자 내용이 달라졌습니다."
                }
                return@withTransaction
            }
            // Runs after the same-request case has already returned, so any other stored request
            // for this customer blocks the new one.
            val duplicateCustomer = (0 until rows.length()).any { index ->
                rows.getJSONObject(index).getString("customer_id") ==
                    request.customerId
            }
            require(!duplicateCustomer) {
                "이 거래처의 이전 문자 요청 상태를 먼저 확인해 주세요."
            }
            rows.put(request.toJson())
            // The whole array is rewritten, and its version goes up through putArchive.
            putArchive(MESSAGING_PENDING_ARCHIVE, rows)
        }

    // Returns the stored request with its stage set to POST_ATTEMPTED, for later use by
    // recordMessagingResult.
    suspend fun markMessagingPostAttempted(
        request: PendingMessagingRequest,
    ): PendingMessagingRequest = db.withTransaction {
        request.validate()
        check(mayWrite()) { "기기 사용권을 확인하세요." }
        val rows = archive(MESSAGING_PENDING_ARCHIVE)
        val updated = JSONArray()
        var match: PendingMessagingRequest? = null
        for (index in 0 until rows.length()) {
            val current =
                PendingMessagingRequest.parse(rows.getJSONObject(index))
            val row = if (current.requestId == request.requestId) {
                // Both sides are compared with the stage forced to CONFIRMED, so a request passed
                // in either stage matches. Calling this twice leaves the row at POST_ATTEMPTED.
                require(
                    current.copy(stage = PendingMessagingStage.CONFIRMED) ==
                        request.copy(stage = PendingMessagingStage.CONFIRMED),
                ) { "확인한 문자 요청 내용과 저장된 내용이 다릅니다." }
                current.copy(
                    stage = PendingMessagingStage.POST_ATTEMPTED,
                ).also { match = it }
            } else {
                current
            }
            updated.put(row.toJson())
        }
        // With no matching row this throws before the archive write, so the stored array stays
        // unchanged.
        val result = checkNotNull(match) { "기기에 확인된 문자 요청이 없습니다." }
        putArchive(MESSAGING_PENDING_ARCHIVE, updated)
        result
    }

    // Unlike the two steps before it, this one does not consult mayWrite.
    suspend fun recordMessagingResult(
        request: PendingMessagingRequest,
        result: MessagingSendResult,
    ): LocalMessagingEvent = db.withTransaction {
        request.validate()
        require(result.requestId == request.requestId)
        val requests = archive(MESSAGING_PENDING_ARCHIVE)
        val pending = (0 until requests.length()).map { index ->
            PendingMessagingRequest.parse(requests.getJSONObject(index))
        }.firstOrNull { it.requestId == request.requestId }
            ?: throw IllegalStateException("기기에 확인된 문자 요청이 없습니다.")
        // Equality includes the stage, so the caller must pass the request exactly as stored, for
        // example the value returned by markMessagingPostAttempted.
        require(pending == request) { "확인한 문자 요청 내용과 저장된 내용이 다릅니다." }
        val events = archive(MESSAGING_EVENTS_ARCHIVE)
        val existing = (0 until events.length()).map { index ->
            LocalMessagingEvent.parse(events.getJSONObject(index))
        }.firstOrNull {
            // An event counts as a repeat only when all five fields match. Retrying the same
            // result returns the earlier event with no write, while a new status appends a new
            // event.
            it.requestId == request.requestId &&
                it.status == result.status &&
                it.messageType == result.messageType &&
                it.providerMessageId == result.providerMessageId &&
                it.errorCode == result.errorCode
        }
        if (existing != null) return@withTransaction existing
        val event = LocalMessagingEvent(
            eventId = UUID.randomUUID().toString(),
            customerId = request.customerId,
            requestId = request.requestId,
            recipientPhone = request.recipientPhone,
            text = request.text,
            status = result.status,
            messageType = result.messageType,
            providerMessageId = result.providerMessageId,
            errorCode = result.errorCode,
            observedAt = Instant.now().toString(),
        )
        events.put(event.toJson())
        putArchive(MESSAGING_EVENTS_ARCHIVE, events)
        // Only a terminal result removes the pending row. That frees the customer for a new
        // prepareMessagingRequest.
        if (result.terminal) {
            val remaining = JSONArray()
            for (index in 0 until requests.length()) {
                if (requests.getJSONObject(index).getString("request_id") !=
                    request.requestId
                ) {
                    remaining.put(requests.getJSONObject(index))
                }
            }
            putArchive(MESSAGING_PENDING_ARCHIVE, remaining)
        }
        event
    }

    // The version starts at 1 for a new key and grows by one on each write. Math.addExact throws
    // ArithmeticException on overflow instead of wrapping.
    private suspend fun putArchive(name: String, rows: JSONArray) {
        val key = "archive:$name"
        val value = rows.toString()
        val version = Math.addExact(state.value(key)?.version ?: 0L, 1L)
        state.put(LocalPrivateStateEntity(key, value, version))
    }

    private suspend fun paymentRequests(customerId: String, method: String, body: String?): JSONObject =
        db.withTransaction {
            // The archive is read inside the transaction, so GET and POST both see the same
            // snapshot.
            val rows = archive("payment_request_events")
            fun all() = (0 until rows.length()).map(rows::getJSONObject)
            when (method) {
                "GET" -> JSONObject().put(
                    "events",
                    JSONArray(all().filter { it.getString("customer_id") == customerId }.takeLast(100).reversed()),
                )

                "POST" -> {
                    check(mayWrite()) { "기기 사용권을 확인하세요." }
                    // A null body fails with IllegalArgumentException, and a body that is not JSON
                    // fails with JSONException.
                    val payload = JSONObject(requireNotNull(body))
                    val requestId = payload.getString("request_id")
                    require(UUID.fromString(requestId).toString() == requestId)
                    val message = payload.getString("message").trim()
                    // The length is checked after trimming. For example, "   " trims to an empty
                    // string and fails, and 2001 characters also fail.
                    require(message.length in 1..2000)
                    // Replaying a known request_id returns the stored event. This holds only while
                    // the customer and trimmed message match.
                    all().firstOrNull { it.getString("request_id") == requestId }?.let { existing ->
                        require(
                            existing.getString("customer_id") == customerId &&
                                existing.getString("message_snapshot") == message,
                        ) { "동일 요청의 내용이 달라졌습니다." }
                        return@withTransaction existing
                    }
                    // An unknown customer throws IllegalArgumentException, and an archived one
                    // throws IllegalStateException.
                    val customer = requireNotNull(dao.customerById(customerId))
                    check(!customer.archived)
                    // Sums the receivables of open accounts with overflow checking. For example,
                    // 3000 and 2000 give 5000, and a sum past Long.MAX_VALUE throws
                    // ArithmeticException.
                    val balance = dao.openAccounts(customerId).fold(0L) { sum, account ->
                        Math.addExact(sum, account.receivableAmount)
                    }
                    // Refuses a request when nothing is owed, for example a balance of 0.
                    require(balance > 0)
                    val event = JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("request_id", requestId)
                        .put("customer_id", customerId)
                        .put("status", "COMPOSER_OPENED")
                        .put("balance_snapshot", balance.toString())
                        .put("message_snapshot", message)
                        .put("recipient_phone_snapshot", customer.phone ?: JSONObject.NULL)
                        .put("created_at", Instant.now().toString())
                    rows.put(event)
                    // Writes directly rather than through putArchive, with the version set to the
                    // new row count, for example 3 after the third event.
                    state.put(LocalPrivateStateEntity("archive:payment_request_events", rows.toString(), rows.length().toLong()))
                    event
                }

                else -> throw IllegalArgumentException("Failed requirement.")
            }
        }

    // Archive names that become the "archive:" keys, such as "archive:messaging_events".
    private companion object {
        const val MESSAGING_PENDING_ARCHIVE = "messaging_pending_requests"
        const val MESSAGING_EVENTS_ARCHIVE = "messaging_events"
    }

}
