/*
 * Starts camera capture or document picking for a screen scope. Each result comes back through a
 * launcher registered with the activity's result registry under a key made from the source id. The
 * state object creates, completes and discards pending sources, while this class maps each id to
 * its launcher. On completion or launch failure it publishes a ReturnedBusinessSource into a
 * saved-state ViewModel. Screens then call shouldResume or consumeReturn, which match the stored
 * return by scope hash, and close unregisters every launcher and closes the state.
 */
package com.valtavia.daybook.ui.screens

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.StateFlow
import java.io.IOException

internal class BusinessRegistrationPhotoCoordinator(
    private val activity: ComponentActivity,
    private val cameraContract: ActivityResultContract<Uri, Boolean> =
        ActivityResultContracts.TakePicture(),
    private val sources: BusinessRegistrationPhotoState =
        BusinessRegistrationPhotoState(activity.applicationContext),
    private val resultRegistry: ActivityResultRegistry = activity.activityResultRegistry,
) : AutoCloseable {
    /**
     * Makes consumeReturn's compare-then-clear atomic with publishing and clearing, so a return
     * published in between is never cleared unseen.
     */
    private val returnLock = Any()
    private val cameraLaunchers = linkedMapOf<String, ActivityResultLauncher<Uri>>()
    private val documentLaunchers = linkedMapOf<String, ActivityResultLauncher<Array<String>>>()
    private val returnState: BusinessRegistrationPhotoReturnViewModel =
        ViewModelProvider(activity)[BusinessRegistrationPhotoReturnViewModel::class.java]
    val pending: StateFlow<PendingBusinessRegistrationSource?> = sources.pending
    val returnedSource: StateFlow<ReturnedBusinessSource?> = returnState.returned

    init {
        // Re-registers the same prefix-plus-id key for every registration the state reports, so a
        // result delivered after the activity is recreated still reaches a callback.
        sources.resultRegistrations().forEach { registration ->
            if (registration.camera) {
                registerCamera(registration.id)
            } else {
                registerDocument(registration.id)
            }
        }
    }

    @Throws(IOException::class)
    fun camera(scope: String) {
        val source = sources.beginCamera(scope)
        // Runs only after beginCamera succeeds, so a failed begin leaves any earlier return in
        // place.
        clearReturnedSource()
        try {
            registerCamera(source.id).launch(source.uri)
        } catch (throwable: Throwable) {
            cameraLaunchers.remove(source.id)?.unregister()
            sources.discard(scope = scope, id = source.id)
            publishReturn(returned(source, BusinessRegistrationReturnOutcome.LAUNCH_FAILED))
            throw throwable
        }
    }

    fun document(scope: String) {
        val source = sources.beginDocument(scope)
        clearReturnedSource()
        try {
            registerDocument(source.id).launch(ALLOWED_DOCUMENT_TYPES)
        } catch (throwable: Throwable) {
            documentLaunchers.remove(source.id)?.unregister()
            sources.discard(scope = scope, id = source.id)
            publishReturn(returned(source, BusinessRegistrationReturnOutcome.LAUNCH_FAILED))
            throw throwable
        }
    }

    fun pendingFor(scope: String) = sources.pendingFor(scope)
    fun recoverInterrupted(scope: String) = sources.recoverInterrupted(scope)
    fun acceptRecovery(scope: String, id: String) = sources.acceptRecovery(scope, id)
    fun claim(scope: String, id: String) = sources.claim(scope, id)
    fun releaseClaim(scope: String, id: String) = sources.releaseClaim(scope, id)
    fun consume(scope: String, id: String) = sources.consume(scope, id)
    fun discard(scope: String, id: String) = sources.discard(scope, id)

    fun shouldResume(scope: String): Boolean {
        synchronized(returnLock) {
            return returnState.current()?.scopeHash == sources.hashScope(scope)
        }
    }

    fun consumeReturn(scope: String): Boolean {
        synchronized(returnLock) {
            // Clears only a matching return: a return stored for scope A makes consumeReturn(B)
            // false and stays stored.
            if (returnState.current()?.scopeHash != sources.hashScope(scope)) return false
            returnState.clear()
            return true
        }
    }

    private fun registerCamera(id: String): ActivityResultLauncher<Uri> {
        // Reuses an existing launcher, so each key is registered at most once per id in this
        // instance.
        cameraLaunchers[id]?.let { return it }
        val launcher = resultRegistry.register(
            CAMERA_RESULT_KEY_PREFIX + id,
            cameraContract,
        ) { succeeded ->
            sources.completeCamera(id, succeeded)?.let(::publishReturn)
            cameraLaunchers.remove(id)?.unregister()
        }
        cameraLaunchers[id] = launcher
        // If the state no longer awaits this id, the registration is dropped at once, but the
        // launcher is still returned.
        if (!sources.awaitsResult(id)) cameraLaunchers.remove(id)?.unregister()
        return launcher
    }

    private fun registerDocument(id: String): ActivityResultLauncher<Array<String>> {
        documentLaunchers[id]?.let { return it }
        val launcher = resultRegistry.register(
            DOCUMENT_RESULT_KEY_PREFIX + id,
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            sources.completeDocument(id, uri)?.let(::publishReturn)
            documentLaunchers.remove(id)?.unregister()
        }
        documentLaunchers[id] = launcher
        if (!sources.awaitsResult(id)) documentLaunchers.remove(id)?.unregister()
        return launcher
    }

    private fun publishReturn(value: ReturnedBusinessSource) {
        synchronized(returnLock) { returnState.publish(value) }
    }

    private fun clearReturnedSource() {
        synchronized(returnLock) { returnState.clear() }
    }

    private fun returned(
        source: PendingBusinessRegistrationSource,
        outcome: BusinessRegistrationReturnOutcome,
    ) = ReturnedBusinessSource(source.id, sources.hashScope(source.scope), outcome)

    /**
     * Empties both maps after unregistering, so a late callback's remove finds nothing.
     */
    override fun close() {
        cameraLaunchers.values.toList().forEach { it.unregister() }
        documentLaunchers.values.toList().forEach { it.unregister() }
        cameraLaunchers.clear()
        documentLaunchers.clear()
        sources.close()
    }

    companion object {
        /**
         * Keys must match between init and launch, so changing a prefix strands results saved
         * under the old key.
         */
        const val CAMERA_RESULT_KEY_PREFIX = "business-registration-camera-v1-"
        const val DOCUMENT_RESULT_KEY_PREFIX = "business-registration-document-v1-"
        private val ALLOWED_DOCUMENT_TYPES = arrayOf(
            "image/jpeg",
            "image/png",
            "image/webp",
            "application/pdf",
        )
    }
}

/**
 * Defaults to null, so readers must handle a missing coordinator.
 */
internal val LocalBusinessRegistrationPhotoCoordinator =
    staticCompositionLocalOf<BusinessRegistrationPhotoCoordinator?> { null }
