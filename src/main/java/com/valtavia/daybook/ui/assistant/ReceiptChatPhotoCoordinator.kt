/*
 * Starts camera captures or document picks for receipt chat and reports which request finished
 * through a StateFlow. Request bookkeeping lives in ReceiptChatPhotoState, while this class keeps
 * one activity-result launcher per pending request id and drops each one after its callback fires.
 * Calling camera or document first clears any earlier returned photo. A screen then checks
 * shouldResumePhoto and takes the result with consumePhotoReturn for its own scope and chat. close
 * unregisters every launcher and closes the state.
 */
package com.valtavia.daybook.ui.assistant

import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

import com.valtavia.daybook.data.ReceiptChatPhotoState
import com.valtavia.daybook.data.ReceiptPhotoReturnTarget

import java.io.IOException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns activity-lifetime launcher registrations for receipt chat photo capture.
 *
 * Registry keys are a fixed prefix plus the pending request id.
 */
class ReceiptChatPhotoCoordinator(
    private val activity: ComponentActivity,
    private val cameraContract: ActivityResultContract<Uri, Boolean> =
        ActivityResultContracts.TakePicture()
) : AutoCloseable {
    /**
     * Request state, built on the application context rather than on the activity.
     */
    val photos: ReceiptChatPhotoState =
        ReceiptChatPhotoState(activity.applicationContext)

    /**
     * Every write goes through returnLock.
     */
    private val mutableReturnedPhoto = MutableStateFlow<ReturnedReceiptPhoto?>(null)

    /** Last completed photo request, waiting for its scope and chat to pick it up. */
    val returnedPhoto: StateFlow<ReturnedReceiptPhoto?> =
        mutableReturnedPhoto.asStateFlow()

    /**
     * Keeps the match-then-clear in consumePhotoReturn atomic against publishReturn and
     * clearReturnedPhoto.
     */
    private val returnLock = Any()
    /**
     * Launchers keyed by request id; an entry is removed when its result arrives or its launch
     * fails.
     */
    private val cameraLaunchers = LinkedHashMap<String, ActivityResultLauncher<Uri>>()
    private val documentLaunchers =
        LinkedHashMap<String, ActivityResultLauncher<Array<String>>>()

    init {
        // Re-register launchers for requests still known to the state so that results
        // delivered after Activity recreation reach a registered callback.
        for (registration in photos.resultRegistrations()) {
            if (registration.camera) {
                registerCamera(registration.id)
            } else {
                registerDocument(registration.id)
            }
        }
    }

    /**
     * If registration or launch throws, the launcher and the pending request are both dropped
     * before rethrowing, so the state no longer awaits that id.
     */
    @Throws(IOException::class)
    fun camera(scope: String, chatId: String?) {
        val pending = photos.beginCamera(scope, chatId)
        // Cleared before launching so an older result is not resumed while this request runs.
        clearReturnedPhoto()
        try {
            val launcher = registerCamera(pending.id)
            launcher.launch(pending.uri)
        } catch (error: Throwable) {
            cameraLaunchers.remove(pending.id)?.unregister()
            photos.discardPending(scope, pending.id)
            throw error
        }
    }

    /**
     * Same flow as camera, but uses the system document picker limited to JPEG, PNG, WebP and PDF;
     * a cancelled pick reaches completeDocument as a null uri.
     */
    fun document(scope: String, chatId: String?) {
        val id = photos.beginDocument(scope, chatId)
        clearReturnedPhoto()
        try {
            val launcher = registerDocument(id)
            launcher.launch(
                arrayOf("image/jpeg", "image/png", "image/webp", "application/pdf")
            )
        } catch (error: Throwable) {
            documentLaunchers.remove(id)?.unregister()
            photos.discardPending(scope, id)
            throw error
        }
    }

    /**
     * Only checks, without clearing, whether the returned photo targets this scope and chat; false
     * when nothing has returned.
     */
    fun shouldResumePhoto(scope: String, targetChat: String?): Boolean = synchronized(returnLock) {
        val returned = mutableReturnedPhoto.value ?: return false
        photos.matchesReturnTarget(returned.toTarget(), scope, targetChat)
    }

    /** Clears the returned photo when it matches the given scope and chat. */
    fun consumePhotoReturn(scope: String, targetChat: String?): Boolean = synchronized(returnLock) {
        // The match and the clear run under one lock, so only one caller can consume a given
        // return.
        val returned = mutableReturnedPhoto.value ?: return false
        if (!photos.matchesReturnTarget(returned.toTarget(), scope, targetChat)) return false
        mutableReturnedPhoto.value = null
        return true
    }

    private fun registerCamera(id: String): ActivityResultLauncher<Uri> {
        // Reusing an existing launcher keeps a single registration per key when init and a later
        // launch use the same id.
        cameraLaunchers[id]?.let { return it }
        val launcher = activity.activityResultRegistry.register(
            "$CAMERA_RESULT_KEY_PREFIX$id",
            cameraContract
        ) { success ->
            photos.completeCamera(id, success)?.let(::publishReturn)
            // One-shot: after the state takes the result and any target is published, the launcher
            // unregisters itself.
            cameraLaunchers.remove(id)?.unregister()
        }
        cameraLaunchers[id] = launcher
        // Drop the registration again when the state no longer awaits a result for this id.
        if (!photos.awaitsResult(id)) {
            cameraLaunchers.remove(id)?.unregister()
        }
        return launcher
    }

    private fun registerDocument(id: String): ActivityResultLauncher<Array<String>> {
        documentLaunchers[id]?.let { return it }
        val launcher = activity.activityResultRegistry.register(
            "$DOCUMENT_RESULT_KEY_PREFIX$id",
            ActivityResultContracts.OpenDocument()
        ) { uri ->
            photos.completeDocument(id, uri)?.let(::publishReturn)
            documentLaunchers.remove(id)?.unregister()
        }
        documentLaunchers[id] = launcher
        if (!photos.awaitsResult(id)) {
            documentLaunchers.remove(id)?.unregister()
        }
        return launcher
    }

    /**
     * Called from result callbacks; copies the state's target field by field into the flow value.
     */
    private fun publishReturn(target: ReceiptPhotoReturnTarget) = synchronized(returnLock) {
        mutableReturnedPhoto.value = ReturnedReceiptPhoto(
            requestId = target.requestId,
            scopeHash = target.scopeHash,
            chatId = target.chatId
        )
    }

    private fun clearReturnedPhoto() = synchronized(returnLock) {
        mutableReturnedPhoto.value = null
    }

    private fun ReturnedReceiptPhoto.toTarget(): ReceiptPhotoReturnTarget =
        ReceiptPhotoReturnTarget(
            requestId = requestId,
            scopeHash = scopeHash,
            chatId = chatId
        )

    /**
     * Unregisters over snapshot copies of the values before clearing both maps, then closes the
     * state.
     */
    override fun close() {
        cameraLaunchers.values.toList().forEach(ActivityResultLauncher<Uri>::unregister)
        documentLaunchers.values.toList()
            .forEach(ActivityResultLauncher<Array<String>>::unregister)
        cameraLaunchers.clear()
        documentLaunchers.clear()
        photos.close()
    }

    companion object {
        /**
         * Keys must be the same at launch and at re-registration in init for a result delivered
         * after recreation to find its callback.
         */
        const val CAMERA_RESULT_KEY_PREFIX = "receipt-chat-photo-camera-v1-"
        const val DOCUMENT_RESULT_KEY_PREFIX = "receipt-chat-photo-document-v1-"
    }
}
