/*
 * Runs a receipt chat in which the user imports a photo, sends it for recognition and then refines
 * the draft with follow-up messages; business-registration documents go to an optional companion
 * controller. The Compose state fields are read by the UI, and only this class sets them, except
 * `dispatching`, which is internal. `busy` allows one operation at a time. A `load` asked for
 * while busy is queued and replayed by `finish` or `selectPhoto` once busy clears. The store keeps
 * the records and which document each chat focuses on, while `photoState`, when present, keeps a
 * chosen photo per scope and chat.
 */
package com.valtavia.daybook.ui.assistant

import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valtavia.daybook.data.LocalAttachmentEntity
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.data.ReceiptChatPhotoState
import com.valtavia.daybook.data.ReceiptPhotoPhase
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.ReceiptRecognitionDraft
import com.valtavia.daybook.network.onelCreditErrorMessage
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * `recognize` takes the JSON request and returns the raw response. `requireAccess` is called
 * before and after suspending steps, and anything it throws goes through the same failure paths as
 * other errors. `photoScope` defaults to `consentScope`.
 */
class ReceiptChatController(
    val store: ReceiptChatStore,
    val consentScope: String,
    private val attachments: ReceiptAttachmentRepository,
    private val recognize: suspend (JSONObject) -> JSONObject,
    private val requireAccess: () -> Unit,
    private val operationScope: CoroutineScope,
    val photoState: ReceiptChatPhotoState? = null,
    val photoScope: String = consentScope,
    val business: BusinessRegistrationChatController? = null
) {
    /**
     * The imported attachment waiting to be sent. It is dropped once a receipt or business record
     * refers to it.
     */
    var selected by mutableStateOf<LocalAttachmentEntity?>(null); private set
    private var chatId: String? = null
    var records by mutableStateOf<List<ReceiptChatRecord>>(emptyList()); private set
    var busy by mutableStateOf(false); private set
    /**
     * True from `launchAction` until its block ends. While it is set, `load`, `selectPhoto` and
     * `removePhoto` do nothing.
     */
    var dispatching by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null); private set
    var activeRecordId by mutableStateOf<String?>(null); private set
    /**
     * Chooses whether the receipt review or the business controller's review is the current one.
     * It is set by loading, sending, editing and follow-ups.
     */
    private var businessReviewActive by mutableStateOf(false)
    /**
     * When the flag is set but there is no business controller, this is false.
     */
    val hasActiveReview: Boolean get() = if (businessReviewActive) business?.activeRecordId != null else activeRecordId != null
    fun isReceiptReview(id: String) = !businessReviewActive && activeRecordId == id
    fun isBusinessReview(id: String) = businessReviewActive && business?.activeRecordId == id
    /**
     * The flag is set before `edit`, so the focus stored below has kind BUSINESS_REGISTRATION even
     * when `business` is null.
     */
    suspend fun focusBusinessReview(id: String) {
        businessReviewActive = true
        business?.edit(id)
        chatId?.let { store.setDocumentFocus(it, ChatDocumentKind.BUSINESS_REGISTRATION, id) }
    }

    /**
     * Text goes to the receipt review or the business review depending on the flag. A missing
     * business controller gives false. The focus is stored after either route, whatever the
     * result.
     */
    suspend fun followUpDocument(text: String): Boolean =
        (if (!businessReviewActive) followUp(text) else business?.followUp(text) ?: false)
            .also { persistDocumentFocus() }
    private suspend fun persistDocumentFocus() {
        val id = if (businessReviewActive) business?.activeRecordId else activeRecordId
        // A null id always stores ASK, whichever review flag is set.
        chatId?.let { store.setDocumentFocus(it, when { id == null -> ChatDocumentKind.ASK; businessReviewActive -> ChatDocumentKind.BUSINESS_REGISTRATION; else -> ChatDocumentKind.RECEIPT }, id) }
    }
    /**
     * The chat the current selection was saved under, used when `photoState` clears it.
     */
    private var selectedChatId: String? = null
    private var queuedChatId: String? = null
    /**
     * A separate flag is needed because a queued load of the null chat is valid and differs from
     * having nothing queued.
     */
    private var hasQueuedChat = false
    /**
     * Returns null and runs nothing if busy, dispatching or the scope is no longer active.
     * UNDISPATCHED starts the block at once in the caller's frame. The finally clears
     * `dispatching` even on failure or cancellation.
     */
    fun launchAction(block: suspend () -> Unit): Job? =
        if (busy || dispatching || !operationScope.isActive) null else {
            dispatching = true
            operationScope.launch(start = CoroutineStart.UNDISPATCHED) {
                try { block() } finally { dispatching = false }
            }
        }
    suspend fun selectPhoto(uri: Uri, pendingId: String? = null) {
        if (busy || dispatching) return
        busy = true
        error = null
        // Captured before any suspension so the selection is saved under the chat that was current
        // when the import began.
        val selectedChat = chatId
        var failure: Throwable? = null
        try {
            requireAccess()
            val value = attachments.import(uri, pendingId)
            // A cancellation during import throws here, is caught as the failure and is rethrown
            // only after any queued load has run.
            currentCoroutineContext().ensureActive()
            requireAccess()
            // When `saveSelection` returns false, the imported attachment is not shown as
            // selected.
            if (photoState == null || photoState.saveSelection(
                    photoScope,
                    selectedChat,
                    value.id,
                    pendingId
                )
            ) {
                selected = value
                selectedChatId = selectedChat
            }
        } catch (exception: Throwable) {
            failure = exception
        } finally {
            busy = false
        }
        // The queued load must wait until `busy` is false, because `load` only queues again while
        // busy.
        if (hasQueuedChat) {
            val queued = queuedChatId
            hasQueuedChat = false
            load(queued)
        }
        failure?.let { throw it }
    }

    /**
     * Only a READY pending photo belonging to this chat is imported. `chatId` is set first so
     * `selectPhoto` saves the selection under that chat.
     */
    suspend fun importPendingPhoto(id: String?) {
        val state = photoState ?: return
        val pending = state.pendingFor(photoScope) ?: return
        if (pending.phase != ReceiptPhotoPhase.READY || pending.chatId != id || busy || dispatching) return
        requireAccess()
        chatId = id
        selectPhoto(pending.uri, pending.id)
    }

    /**
     * Unlike `launchAction`, this does not set `dispatching`. Cancellation is rethrown, and any
     * other failure becomes a user-facing error.
     */
    fun launchPhotoImport(id: String?): Job? =
        if (busy || dispatching || !operationScope.isActive) null
        else operationScope.launch(start = CoroutineStart.UNDISPATCHED) {
            try { importPendingPhoto(id) }
            catch (exception: CancellationException) { throw exception }
            catch (_: Throwable) {
                reportError("사진을 불러오지 못했어요. 촬영한 사진은 보관하고 있으니 다시 불러와 주세요.")
            }
        }
    fun removePhoto() {
        if (busy || dispatching) return
        // Clears the stored selection under the chat it was saved for, which may differ from the
        // chat now loaded.
        photoState?.clearSelection(photoScope, selectedChatId)
        selected = null
    }
    fun reportError(message: String) { error = message }
    suspend fun attachment(id: String) = attachments.get(id)
    /**
     * While dispatching, the request is dropped. While busy, a different chat is queued and the
     * current chat clears any queue.
     */
    suspend fun load(id: String?) {
        if (dispatching) return
        if (busy) {
            if (id != chatId) {
                queuedChatId = id
                hasQueuedChat = true
            } else hasQueuedChat = false
            return
        }
        requireAccess()
        val sameChat = chatId == id
        chatId = id; activeRecordId = null; error = null
        // Reloading the same chat keeps the current selection. Switching chats drops it and
        // restores any selection stored for the new chat.
        if (!sameChat) selected = null
        if (selected == null) selected = photoState?.selection(photoScope, id)?.let { attachments.get(it) }
        selectedChatId = id
        records = id?.let { store.records(it) } ?: emptyList()
        // A selection whose attachment already belongs to a record has been sent, so it is
        // discarded.
        if (selected?.id in records.map { it.attachmentId }) {
            photoState?.clearSelection(photoScope, id)
            selected = null
        }
        // Records left processing by an interrupted run are marked uncertain instead of being resent.
        records.filter { it.status == ReceiptChatStatus.PROCESSING }.forEach {
            store.update(
                it.copy(
                    status = ReceiptChatStatus.UNCERTAIN,
                    error = "이전 인식 결과를 확인하지 못했어요. 자동으로 재요청하지 않았습니다."
                )
            )
        }
        // Records are re-read after the UNCERTAIN updates, and the last record in REVIEW becomes
        // the active receipt review.
        refresh(); activeRecordId = records.lastOrNull { it.status == ReceiptChatStatus.REVIEW }?.id
        business?.load(id)
        // Business records are matched by content hash rather than attachment id.
        if (selected?.sha256 in business?.records?.map { it.sha256 }.orEmpty()) {
            photoState?.clearSelection(photoScope, id)
            selected = null
        }
        // The business review wins only when its active record is newer. For example, a business
        // createdAt of 200 beats a receipt's 150, while two missing records compare MIN_VALUE to
        // MIN_VALUE and give false.
        businessReviewActive = (business?.records?.lastOrNull { it.id == business?.activeRecordId }?.createdAt
            ?: Long.MIN_VALUE) > (records.lastOrNull { it.id == activeRecordId }?.createdAt ?: Long.MIN_VALUE)
        // A stored focus overrides the timestamp choice. The receipt id is kept only if the
        // focused document is a receipt in REVIEW.
        id?.let { chat ->
            store.documentFocus(chat)?.let { (kind, documentId) ->
                activeRecordId = records.find { it.id == documentId && it.status == ReceiptChatStatus.REVIEW }?.id
                val businessId = business?.records?.find { it.id == documentId && it.status == ReceiptChatStatus.REVIEW }?.id
                businessReviewActive = kind == ChatDocumentKind.BUSINESS_REGISTRATION
                // If the focus is a business document with no business record in REVIEW, both
                // reviews are cleared.
                if (businessReviewActive && businessId != null) business?.edit(businessId)
                else if (businessReviewActive) { businessReviewActive = false; activeRecordId = null }
            }
        }
    }
    private suspend fun refresh() {
        val id = chatId
        if (id == null) {
            records = emptyList()
            return
        }
        records = store.records(id)
    }
    /**
     * `busy` is cleared before replaying the queue so `load` runs instead of queuing again. If the
     * reload fails, the records are emptied. Cancellation is rethrown and other errors are
     * swallowed.
     */
    private suspend fun finish() {
        busy = false
        try {
            if (hasQueuedChat) {
                val queuedId = queuedChatId
                hasQueuedChat = false
                load(queuedId)
            } else refresh()
        } catch (exception: Throwable) {
            records = emptyList()
            if (exception is CancellationException) throw exception
        }
    }

    /**
     * Unlike `sendPhoto`, this does not check `dispatching`. A failure is held until the selection
     * check and `finish` have run.
     */
    suspend fun sendBusinessRegistration(id: String, instruction: String) {
        val value = selected ?: return
        val controller = business ?: return
        if (busy) return
        busy = true; error = null; chatId = id; businessReviewActive = true
        var failure: Throwable? = null
        try {
            requireAccess()
            controller.send(id, value, instruction)
            persistDocumentFocus()
        } catch (exception: Throwable) {
            failure = exception
        }
        // The photo is cleared only if the business controller now holds a record for this chat
        // with the same hash, so a failed send keeps it for another attempt.
        if (controller.records.any { it.chatId == id && it.sha256 == value.sha256 }) {
            photoState?.clearSelection(
                    photoScope,
                    selectedChatId
                )
            selected = null
        }
        finish()
        failure?.let { throw it }
    }

    /**
     * `recognitionStarted` follows the latest stored version of the record so the failure paths
     * update the right copy.
     */
    suspend fun sendPhoto(id: String, instruction: String) {
        val photo = selected ?: return
        if (busy) return
        busy = true; error = null; chatId = id; businessReviewActive = false
        var recognitionStarted: ReceiptChatRecord? = null
        try {
            requireAccess()
            // The bytes are read before the record is created, so an unreadable attachment fails
            // with no record made.
            val bytes = attachments.contentBytes(photo.id)
            val created = store.create(
                id,
                photo.id,
                photo.sha256,
                instruction.ifBlank { "이 영수증을 확인해줘" }
            )
            recognitionStarted = created
            // The selection is cleared as soon as a record exists, so the same photo cannot be
            // sent twice.
            photoState?.clearSelection(
                photoScope,
                selectedChatId
            )
            selected = null
            activeRecordId = null
            refresh()
            val duplicate = store.savedForSha(photo.sha256)
            // A hash already saved to the ledger marks this record SAVED with the earlier
            // `mutationId`, and no recognition request is made.
            if (duplicate != null) {
                store.update(
                    created.copy(
                        status = ReceiptChatStatus.SAVED,
                        messages = created.messages + reply(
                            "이미 장부에 저장한 영수증이에요. 중복으로 등록하지 않았습니다."
                        ),
                        mutationId = duplicate.mutationId
                    )
                )
            } else {
                // A previous successful recognition of the same hash is parsed again instead of
                // sending a new request.
                val previousJson = store.successForSha(photo.sha256)?.recognitionJson
                val draft: ReceiptRecognitionDraft
                val draftJson: String
                if (previousJson != null) {
                    draft = ReceiptRecognitionDraft.parse(JSONObject(previousJson))
                    draftJson = previousJson
                } else {
                    // A fresh request id is checked against the response by
                    // `ReceiptChatRecognitionBinding` along with the photo hash.
                    val requestId = UUID.randomUUID().toString()
                    val request = JSONObject().put("request_id", requestId)
                        .put("kind", "OCR_RECEIPT")
                        .put("mime_type", photo.mimeType)
                        .put("sha256", photo.sha256)
                        .put("content_base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    val response = recognize(request)
                    requireAccess()
                    draft =
                        ReceiptChatRecognitionBinding.parse(response, requestId, photo.sha256)
                    // Only the "draft" object is stored, which is the same form that is parsed
                    // back in the reuse branch above.
                    draftJson = response.getJSONObject("draft").toString()
                }
                val result =
                    ReceiptChatPolicy.fromRecognition(
                        draft,
                        photo.id,
                        photo.sha256,
                        instruction,
                        currentBusinessDate()
                    )
                val record = created.copy(
                    status = if (result.kind == ReceiptChatResultKind.CANCEL) ReceiptChatStatus.CANCELLED else ReceiptChatStatus.REVIEW,
                    messages = created.messages + reply(result.assistantMessage),
                    draft = result.draft,
                    recognitionJson = draftJson
                )
                store.update(record)
                recognitionStarted = record
                // Only a record in REVIEW becomes the active review. A CANCELLED result leaves
                // none active.
                activeRecordId = record.id.takeIf { record.status == ReceiptChatStatus.REVIEW }
                persistDocumentFocus()
            }
        } catch (cancellation: CancellationException) {
            try {
                // NonCancellable lets this store update run even though the coroutine is already
                // cancelled. Only a record still in PROCESSING is marked, so a record already
                // updated to REVIEW or CANCELLED is left as is.
                withContext(NonCancellable) {
                    val uncertain = recognitionStarted
                    if (uncertain != null && uncertain.status == ReceiptChatStatus.PROCESSING) {
                        store.update(
                            uncertain.copy(
                                status = ReceiptChatStatus.UNCERTAIN,
                                error = "인식 요청을 보내고 결과를 확인하지 못했습니다. 자동으로 재요청하지 않았습니다."
                            )
                        )
                    }
                }
            } finally {
                finish()
            }
            throw cancellation
        } catch (exception: Throwable) {
            val apiCode = (exception as? ApiException)?.code
            // The order matters: a credit message from `onelCreditErrorMessage` comes first, then
            // the login case, then IOException, then the uncertain-result code, and finally the
            // generic message.
            val message = onelCreditErrorMessage(apiCode) ?: if (exception.requiresVoiceAuthentication()) {
                "로그인 상태가 바뀌었습니다. 다시 로그인해 주세요."
            } else if (exception is IOException) {
                "인식 결과를 받지 못했어요. 장부에는 저장하지 않았습니다. 다시 인식하면 AI 처리가 새로 진행됩니다."
            } else if (apiCode == "RECOGNITION_RESULT_UNCERTAIN") {
                "인식 결과를 받지 못했어요. 장부에는 저장하지 않았습니다. 다시 인식하면 AI 처리가 새로 진행됩니다."
            } else {
                "영수증을 읽지 못했어요. 사진과 인터넷 연결을 확인해 주세요. 장부에는 저장하지 않았습니다."
            }
            error = message
            // In this case the records are cleared and the exception is rethrown without marking
            // the record.
            if (exception.requiresVoiceAuthentication()) {
                records = emptyList()
                finish()
                throw exception
            }
            // For other errors, the last stored version becomes UNCERTAIN with the message
            // appended, and the exception is not rethrown. A failing update still runs `finish`
            // before rethrowing.
            recognitionStarted?.let {
                try {
                    store.update(
                        it.copy(
                            status = ReceiptChatStatus.UNCERTAIN,
                            messages = it.messages + reply(message),
                            error = message
                        )
                    )
                } catch (updateFailure: Throwable) {
                    finish()
                    throw updateFailure
                }
            }
        }
        finish()
    }
    /**
     * Returns true when the text was handled, including while busy. Returns false when there is no
     * review to apply it to or the text does not relate to the draft.
     */
    suspend fun followUp(
        text: String,
        recordId: String? = activeRecordId
    ): Boolean {
        if (busy) return true
        val targetId = recordId ?: return false
        val existing = store.get(targetId) ?: return false
        if (existing.status != ReceiptChatStatus.REVIEW) return false
        val result =
            ReceiptChatPolicy.applyMessage(requireNotNull(existing.draft), text, currentBusinessDate())
        // Unrelated text ends the active review without storing anything.
        if (result.kind == ReceiptChatResultKind.UNRELATED) {
            activeRecordId = null
            return false
        }
        busy = true
        error = null
        businessReviewActive = false
        try {
            requireAccess()
            var record = existing.copy(
                status = if (result.kind == ReceiptChatResultKind.CANCEL) ReceiptChatStatus.CANCELLED else ReceiptChatStatus.REVIEW,
                messages = existing.messages + ReceiptChatMessage(role = "user", text = text) + reply(result.assistantMessage),
                draft = result.draft
            )
            store.update(record)
            // The attachment bytes are read before saving, so an attachment that can no longer be
            // read fails here and the save is skipped.
            if (result.saveRequested) {
                attachments.contentBytes(existing.attachmentId)
                requireAccess()
                record = store.save(record.id, record)
            }
            activeRecordId = record.id.takeIf { record.status == ReceiptChatStatus.REVIEW }
            persistDocumentFocus()
        } catch (cancellation: CancellationException) {
            finish()
            throw cancellation
        } catch (exception: Throwable) {
            error = if (exception.requiresVoiceAuthentication()) {
                "로그인 상태가 바뀌었습니다. 다시 로그인해 주세요."
            } else {
                "저장하지 못했어요. 영수증과 쓰기 권한을 확인한 뒤 다시 시도해 주세요."
            }
            if (exception.requiresVoiceAuthentication()) {
                finish()
                throw exception
            }
        }
        finish()
        return true
    }
    suspend fun edit(id: String) {
        if (busy) return
        activeRecordId = id
        businessReviewActive = false
        persistDocumentFocus()
    }
    /**
     * Only FAILED or UNCERTAIN records can be retried; any other status makes `check` throw. The
     * retry goes through `sendPhoto`, which creates a new record rather than reusing this one.
     */
    suspend fun retry(id: String) {
        if (busy) return
        val record = store.get(id) ?: return
        check(record.status in setOf(ReceiptChatStatus.FAILED, ReceiptChatStatus.UNCERTAIN))
        selected = requireNotNull(attachments.get(record.attachmentId))
        sendPhoto(record.chatId, record.instruction)
    }
    private fun reply(text: String) = ReceiptChatMessage(role = "assistant", text = text)
}
