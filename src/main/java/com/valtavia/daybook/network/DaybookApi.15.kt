package com.valtavia.daybook.network

import com.valtavia.daybook.security.UserSessionCoordinator
import com.valtavia.daybook.sync.CanonicalJson
import java.net.URLEncoder
import java.util.UUID
import okhttp3.OkHttpClient

class DaybookApi(
    private val assistantHttp: OkHttpClient,
    private val userCoordinator: UserSessionCoordinator,
) {

    suspend fun assistantChat(chatId: String, before: String? = null): AssistantChatDetail {
        // The round trip rejects uppercase or otherwise non-canonical UUIDs, because toString() is
        // always lowercase, and it keeps the path segment to hex digits and hyphens.
        require(UUID.fromString(chatId).toString() == chatId)
        val beforeQuery = before?.let {
            "&before=${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}"
        }.orEmpty()
        return parseAssistantChatDetail(userProtected("/api/v1/assistant/chats/$chatId?limit=20$beforeQuery", "GET", client = assistantHttp), chatId)
    }

    suspend fun assistantAction(actionId: String): AssistantProposedAction {
        require(UUID.fromString(actionId).toString() == actionId)
        return AssistantProposedAction.parse(userProtected("/api/v1/assistant/actions/$actionId", "GET", client = assistantHttp))
    }

    suspend fun cancelAssistantAction(action: AssistantProposedAction): AssistantProposedAction {
        val actionId = action.actionId
        require(UUID.fromString(actionId).toString() == actionId)
        val body = CanonicalJson.obj("canonical_payload_hash" to action.authorization.canonicalPayloadHash)
        return AssistantProposedAction.parse(userProtected("/api/v1/assistant/actions/$actionId/cancel", "POST", body, assistantHttp))
    }

    suspend fun assistantQuery(request: AssistantQueryRequest): AssistantReply {
        val reply = AssistantReply.parse(userProtected("/api/v1/assistant/query", "POST", request.toWire(), assistantHttp))
        // A reply without a request id is accepted, but the chat id must always match.
        require(reply.requestId == null || reply.requestId == request.requestId) { "assistant response request id mismatch" }
        require(reply.chatId == request.chatId) { "assistant response chat id mismatch" }
        return reply
    }

    suspend fun assistantQueryStream(
        request: AssistantQueryRequest,
        onEvent: suspend (AssistantStreamEvent) -> Unit,
    ): AssistantReply = try {
        val reply = userProtected(
            "/api/v1/assistant/query/stream",
            "POST",
            request.toWire(),
            assistantHttp,
            assistantQueryStreamExecutor(request, onEvent),
        )
            .let { AssistantReply.parse(it) }
        require(reply.chatId == request.chatId) { "assistant stream chat id mismatch" }
        reply
    } catch (thrown: AssistantStreamInterrupted) {
        // The session is cleared only for status/code pairs the retry policy marks, and the
        // wrapped failure is rethrown instead of the wrapper.
        if (UserSessionRetryPolicy.shouldClear(thrown.failure.status, thrown.failure.code)) userCoordinator.clear()
        throw thrown.failure
    }

    suspend fun createAttachmentUpload(requestId: String, mimeType: String, byteSize: Long, sha256: String, purpose: String = "LEDGER_EVIDENCE"): AttachmentInfo {
        require(UUID.fromString(requestId).toString() == requestId)
        require(mimeType in AttachmentInfo.ALLOWED_MIME_TYPES)
        // 20_971_520 is 20 × 1024 × 1024 bytes. Zero bytes are rejected and the upper bound is
        // inclusive.
        require(byteSize in 1..20_971_520L)
        // The digest must be exactly 64 lowercase hex characters, which is 32 bytes.
        require(sha256.matches(Regex("[0-9a-f]{64}")))
        require(purpose in setOf("LEDGER_EVIDENCE", "BUSINESS_PROFILE_SOURCE"))
        return AttachmentInfo.parse(userProtected("/api/v1/attachments/uploads", "POST", CanonicalJson.obj(
            "request_id" to requestId,
            "mime_type" to mimeType,
            "byte_size" to byteSize,
            "sha256" to sha256,
            "purpose" to purpose,
        )))
    }

    suspend fun putAttachmentContent(uploadId: String, bytes: ByteArray): AttachmentInfo {
        require(UUID.fromString(uploadId).toString() == uploadId)
        // This uses the same inclusive limit as createAttachmentUpload.
        require(bytes.isNotEmpty() && bytes.size <= 20_971_520)
        return AttachmentInfo.parse(userProtectedBinary("/api/v1/attachments/uploads/$uploadId/content", "PUT", bytes))
    }

    suspend fun completeAttachmentUpload(uploadId: String): AttachmentInfo {
        require(UUID.fromString(uploadId).toString() == uploadId)
        return AttachmentInfo.parse(userProtected("/api/v1/attachments/uploads/$uploadId/complete", "POST", "{}"))
    }
}
