/*
 * Runs a chat flow for registering a business from a photo of its registration certificate. A sent
 * image becomes a chat record, and is then recognized in one of two ways: by reusing an earlier
 * successful draft for the same SHA-256, or by posting a base64 JSON envelope through the injected
 * recognize function. The resulting draft sits in REVIEW, where the user can correct it with
 * follow-up text, confirm it, cancel it or retry it. The controller exposes Compose state
 * (records, activeRecordId, busy, error) and leaves persistence to BusinessRegistrationChatStore.
 * Send, followUp, confirm and retry hold busy while running and refresh records in finally, and
 * other actions are ignored while busy.
 */
package com.valtavia.daybook.ui.assistant

import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LocalAttachmentEntity
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.BusinessRegistrationRecognitionDraft
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Suppress("ktlint:standard:blank-line-between-when-conditions")
class BusinessRegistrationChatController(
    db: LedgerDatabase,
    repository: LedgerRepository,
    private val attachments: ReceiptAttachmentRepository,
    private val recognize: suspend (JSONObject) -> JSONObject,
    private val requireAccess: () -> Unit,
    private val userId: String,
    private val shopId: String,
    private val deviceId: String,
    private val onProfileSaved: suspend () -> Unit = {},
) {
    // The store gets the same requireAccess check the controller calls before remote and saving
    // steps.
    internal val store = BusinessRegistrationChatStore(
        db,
        repository,
        requireAccess,
    )
    // Replaced as a whole by refresh, never edited in place.
    var records by mutableStateOf<List<BusinessRegistrationChatRecord>>(emptyList())
        private set
    // The REVIEW record that follow-up text applies to by default, and null when free text belongs
    // to no draft.
    var activeRecordId by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    // The chat last passed to load or send, which refresh reads to choose which records to list.
    private var chatId: String? = null

    // Each id must already be a canonical UUID string, because the parse-and-print round trip
    // rejects forms that parse but print differently, e.g. uppercase hex or unpadded groups like
    // "1-1-1-1-1".
    init {
        listOf(userId, shopId, deviceId).forEach {
            require(UUID.fromString(it).toString() == it)
        }
    }

    // Clears the active record and error, then lists the chat's records after recoverProcessing
    // has run on them, so the list shows anything it changed.
    suspend fun load(chatId: String?) {
        if (busy) return
        requireAccess()
        this.chatId = chatId
        error = null
        activeRecordId = null
        if (chatId == null) {
            records = emptyList()
            return
        }
        // Runs before refresh so that any records recoverProcessing changes are listed in their
        // new state.
        store.recoverProcessing(chatId)
        refresh()
        // The newest record still in REVIEW becomes the target for follow-up text.
        activeRecordId = records.lastOrNull { it.status == ReceiptChatStatus.REVIEW }?.id
    }

    suspend fun send(chatId: String, attachment: LocalAttachmentEntity, instruction: String) {
        if (busy) return
        busy = true
        error = null
        this.chatId = chatId
        var created: BusinessRegistrationChatRecord? = null
        try {
            requireAccess()
            // The profile is fetched before any record exists, so a failure here leaves no record
            // behind.
            store.profile()
            val bytes = attachments.contentBytes(attachment.id)
            requireAccess()
            val source = store.businessSource(attachment)
            created = store.create(
                chatId,
                source.id,
                source.sha256,
                instruction.ifBlank { "이 사업자등록증을 등록해줘" },
            )
            refresh()
            activeRecordId = null
            // If this image hash was already saved, the record is marked duplicate and recognition
            // is skipped; finally still clears busy and refreshes.
            val saved = store.savedForSha(source.sha256)
            if (saved != null) {
                store.markDuplicate(created, saved)
                return
            }
            process(created, source, bytes)
        } catch (exception: CancellationException) {
            // Leave the interrupted record in a retryable state even though the caller was cancelled.
            withContext(NonCancellable) {
                // With no created record, or one since deleted, there is nothing to mark.
                val current = created?.let { store.get(it.id) } ?: return@withContext null
                val message = "인식이 중단됐어요. 자동으로 다시 요청하지 않았습니다."
                // A storage failure here must not replace the cancellation rethrown below.
                runCatching {
                    store.update(
                        current.copy(
                            status = ReceiptChatStatus.UNCERTAIN,
                            messages = current.messages + reply(message),
                            error = message,
                        ),
                    )
                }
            }
            throw exception
        } catch (exception: Throwable) {
            // Non-cancellation failures become the visible error and turn the record UNCERTAIN;
            // only authentication failures propagate.
            val message = errorMessage(exception)
            error = message
            created?.let {
                runCatching {
                    store.update(
                        it.copy(
                            status = ReceiptChatStatus.UNCERTAIN,
                            messages = it.messages + reply(message),
                            error = message,
                        ),
                    )
                }
            }
            if (isAuthenticationFailure(exception)) throw exception
        } finally {
            busy = false
            refresh()
        }
    }

    // Returns whether the text was consumed: true while busy or once handled, false when no record
    // is in REVIEW or the message is unrelated to the draft.
    suspend fun followUp(text: String, recordId: String? = activeRecordId): Boolean {
        if (busy) return true
        val chatRecordId = recordId ?: return false
        val source = store.get(chatRecordId)
        if (source == null || source.status != ReceiptChatStatus.REVIEW) return false
        // A REVIEW record is expected to carry a draft, and a missing one throws here, before busy
        // is set.
        val mutation = BusinessRegistrationChatPolicy.applyMessage(requireNotNull(source.draft), text)
        if (mutation.kind == BusinessRegistrationChatResultKind.UNRELATED) {
            activeRecordId = null
            return false
        }
        busy = true
        error = null
        try {
            requireAccess()
            var updated = source.copy(
                status = if (mutation.kind == BusinessRegistrationChatResultKind.CANCEL) {
                    ReceiptChatStatus.CANCELLED
                } else {
                    ReceiptChatStatus.REVIEW
                },
                messages = source.messages +
                    ReceiptChatMessage(role = "user", text = text) +
                    reply(mutation.assistantMessage),
                draft = mutation.draft,
            )
            store.update(updated)
            if (mutation.saveRequested) {
                // Persist the user's correction first, then make sure the
                // original image is still readable before saving.
                attachments.contentBytes(source.attachmentId)
                requireAccess()
                // The corrected draft was stored above, so a failed save still keeps the user's
                // edits.
                updated = store.save(updated.id)
                if (updated.status == ReceiptChatStatus.SAVED) {
                    onProfileSaved()
                }
            }
            // Follow-up text keeps targeting the record only while it remains in REVIEW after any
            // save.
            activeRecordId = updated.id.takeIf { updated.status == ReceiptChatStatus.REVIEW }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Throwable) {
            error = errorMessage(exception)
            if (isAuthenticationFailure(exception)) throw exception
        } finally {
            busy = false
            refresh()
        }
        return true
    }

    // A missing record or unreadable image fails inside try and shows up as error rather than
    // being thrown.
    suspend fun confirm(id: String) {
        if (busy) return
        busy = true
        error = null
        try {
            // Make sure the original image is still readable before saving.
            val record = requireNotNull(store.get(id))
            attachments.contentBytes(record.attachmentId)
            requireAccess()
            val saved = store.save(id)
            if (saved.status == ReceiptChatStatus.SAVED) {
                onProfileSaved()
            }
            activeRecordId = saved.id.takeIf { saved.status == ReceiptChatStatus.REVIEW }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Throwable) {
            error = errorMessage(exception)
            if (isAuthenticationFailure(exception)) throw exception
        } finally {
            busy = false
            refresh()
        }
    }

    // Only REVIEW records can be cancelled, and busy is not taken because this is a single store
    // update.
    suspend fun cancel(id: String) {
        if (busy) return
        val current = store.get(id) ?: return
        if (current.status != ReceiptChatStatus.REVIEW) return
        val cancelled = current.copy(
            status = ReceiptChatStatus.CANCELLED,
            messages = current.messages + reply("사업자 정보 등록을 취소했어요."),
            draft = current.draft?.copy(confirmationReady = false),
        )
        store.update(cancelled)
        activeRecordId = null
        refresh()
    }

    // The status check and the attachment lookup run outside try, so a wrong status or missing
    // attachment throws straight to the caller.
    suspend fun retry(id: String) {
        if (busy) return
        val current = store.get(id) ?: return
        require(
            current.status == ReceiptChatStatus.FAILED ||
                current.status == ReceiptChatStatus.UNCERTAIN,
        )
        val source = requireNotNull(attachments.get(current.attachmentId))
        busy = true
        error = null
        try {
            requireAccess()
            store.profile()
            val bytes = attachments.contentBytes(source.id)
            // The record is stored as PROCESSING with a user retry message before recognition
            // starts, and the failure paths reload it by id so their UNCERTAIN update builds on
            // this version.
            val processing = current.copy(
                status = ReceiptChatStatus.PROCESSING,
                messages = current.messages + ReceiptChatMessage(role = "user", text = "다시 인식해줘"),
            )
            store.update(processing)
            process(processing, source, bytes)
        } catch (exception: CancellationException) {
            // Leave the interrupted record in a retryable state even though the caller was cancelled.
            withContext(NonCancellable) {
                val latest = store.get(id) ?: return@withContext null
                val message = "인식이 중단됐어요. 자동으로 다시 요청하지 않았습니다."
                runCatching {
                    store.update(
                        latest.copy(
                            status = ReceiptChatStatus.UNCERTAIN,
                            messages = latest.messages + reply(message),
                            error = message,
                        ),
                    )
                }
            }
            throw exception
        } catch (exception: Throwable) {
            val message = errorMessage(exception)
            error = message
            store.get(id)?.let {
                runCatching {
                    store.update(
                        it.copy(
                            status = ReceiptChatStatus.UNCERTAIN,
                            messages = it.messages + reply(message),
                            error = message,
                        ),
                    )
                }
            }
            if (isAuthenticationFailure(exception)) throw exception
        } finally {
            busy = false
            refresh()
        }
    }

    // Only selects the record for follow-up text; it does not check its status.
    fun edit(id: String) {
        if (!busy) activeRecordId = id
    }

    suspend fun attachment(id: String): LocalAttachmentEntity? = attachments.get(id)

    // Recognizes the image, builds the draft through BusinessRegistrationChatPolicy, then stores
    // the record in REVIEW and makes it active.
    private suspend fun process(
        record: BusinessRegistrationChatRecord,
        attachment: LocalAttachmentEntity,
        bytes: ByteArray,
    ) {
        val profile = store.profile()
        val previous = store.successForSha(attachment.sha256)
        val previousDraft = previous?.draft
        // A previous success for the same hash supplies its draft fields, so no request is sent
        // for that image again.
        val recognition = if (previousDraft != null) {
            // Reuse an earlier successful recognition of the same image
            // instead of sending it again.
            BusinessRegistrationRecognitionDraft(
                previousDraft.documentType,
                previousDraft.businessName,
                previousDraft.ownerName,
                previousDraft.businessRegistrationNumber,
                previousDraft.recognizedBusinessType,
                previousDraft.warnings,
            )
        } else {
            // A fresh request id goes into the envelope and is also handed to the parser along
            // with the hash and the shop, user and device ids, so the response can be matched to
            // this request.
            val requestId = UUID.randomUUID().toString()
            val envelope = JSONObject()
                .put("request_id", requestId)
                .put("kind", "OCR_BUSINESS_REGISTRATION")
                .put("mime_type", attachment.mimeType)
                .put("sha256", attachment.sha256)
                .put("content_base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
            val response = recognize(envelope)
            // Access is checked again after the remote call, since the session may have changed
            // while the request was in flight.
            requireAccess()
            BusinessRegistrationChatRecognitionBinding.parse(
                response,
                requestId,
                attachment.sha256,
                shopId,
                userId,
                deviceId,
            )
        }
        val result = BusinessRegistrationChatPolicy.fromRecognition(
            recognition,
            profile,
            attachment.id,
            attachment.sha256,
        )
        val updated = record.copy(
            status = ReceiptChatStatus.REVIEW,
            messages = record.messages + reply(result.assistantMessage),
            draft = result.draft,
            error = null,
        )
        store.update(updated)
        activeRecordId = updated.id
    }

    // Without a chat the list is empty, and a null result from the store is treated the same way.
    private suspend fun refresh() {
        val current = chatId ?: run {
            records = emptyList()
            return
        }
        records = store.records(current) ?: emptyList()
    }

    // Branches are checked in order, e.g. an ApiException with code ONEL_IDENTITY_REVOKED gets the
    // connection message before the generic-message branches are reached.
    private fun errorMessage(failure: Throwable): String = when {
        isAuthenticationFailure(failure) -> {
            "로그인 상태가 바뀌었습니다. 다시 로그인해 주세요."
        }
        (failure as? ApiException)?.code == "ONEL_CREDIT_INSUFFICIENT" -> {
            "ONEL 크레딧이 부족해 사업자등록증을 읽지 못했어요. 충전 후 다시 시도해 주세요."
        }
        (failure as? ApiException)?.code in setOf(
            "ONEL_IDENTITY_UNLINKED",
            "ONEL_IDENTITY_REVOKED",
        ) -> "ONEL 연결을 확인한 뒤 다시 시도해 주세요."
        // Matches on text inside the exception message, so a failure whose message contains that
        // phrase gets the store-changed wording.
        failure.message?.contains("변경되었습니다") == true -> {
            "매장 정보가 변경되었습니다. 최신 값과 초안을 다시 비교한 뒤 등록해 주세요."
        }
        // Null or blank messages fall back to a generic read failure, and any other message is
        // shown as it is.
        failure.message.isNullOrBlank() -> {
            "사업자등록증을 읽지 못했어요. 자동으로 다시 요청하지 않았습니다."
        }
        else -> failure.message.orEmpty()
    }

    private fun isAuthenticationFailure(failure: Throwable): Boolean =
        requiresVoiceAuthentication(failure)
}
