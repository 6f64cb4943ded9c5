/*
 * Tracks, for each account scope, at most one pending business-registration photo source: a camera
 * capture into an app-private file, or a picked document URI. Each source moves through phases
 * stored in private SharedPreferences, under keys built from a SHA-256 hash of the scope. Begin
 * calls create a WAITING entry, and completeCamera or completeDocument turns the external result
 * into READY, RECOVERABLE, UNAVAILABLE or removal. Callers then claim a READY entry and either
 * consume or release it, while recoverInterrupted marks entries left mid-flow RECOVERABLE for
 * acceptRecovery. Every operation runs under STORE_LOCK and republishes the last-seen scope's
 * entry through pending, which a preferences listener also refreshes until close unregisters it.
 */
package com.valtavia.daybook.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists only durable container state. Raw account scopes are kept private
 * in memory; preferences and file paths contain hashes and UUIDs only.
 */
internal class BusinessRegistrationPhotoState(context: Context) : AutoCloseable {

    /**
     * Decides where the source lives: CAMERA in a file named by the entry id, DOCUMENT in the
     * stored uri field.
     */
    private enum class SourceKind { CAMERA, DOCUMENT }

    /**
     * In-memory form of one preferences entry; it holds the scope hash rather than the raw scope,
     * so it can be rebuilt from the keys alone.
     */
    private data class StoredPending(
        val id: String,
        val scopeHash: String,
        val phase: BusinessRegistrationSourcePhase,
        val kind: SourceKind,
        val uri: String?,
    )

    companion object {
        private const val PREFERENCES = "business-registration-source-state-v1"
        private const val CAMERA_DIRECTORY = "business-registration-camera"
        private const val PENDING_PREFIX = "pending."
        private const val FIELD_ID = "id"
        private const val FIELD_PHASE = "phase"
        private const val FIELD_KIND = "kind"
        private const val FIELD_URI = "uri"
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
         */
        private const val ORPHAN_MAX_AGE = 7L * 24 * 60 * 60 * 1000
        /**
         * A single lock shared by every instance, since all of them use the same preferences file
         * and camera directory.
         */
        private val STORE_LOCK = Any()
        /**
         * Checks only length and character set, which is enough to keep malformed ids out of the
         * file names built from them.
         */
        private val UUID_PATTERN = Regex("""[0-9a-f-]{36}""")
        private val UUID_FILE_PATTERN = Regex("""[0-9a-f-]{36}\.jpg""")
        private val HASH_PATTERN = Regex("""[0-9a-f]{64}""")
        /**
         * Pulls the 64-hex hash out of a key such as "pending.<hash>.id", so storedPendings can
         * list entries without knowing any raw scope.
         */
        private val PENDING_ID_KEY = Regex("""^pending\.([0-9a-f]{64})\.id$""")
    }

    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * The last raw scope passed to a scope-taking call; refreshKnownScope re-reads only this scope
     * and publishes nothing while it is null.
     */
    private var knownScope: String? = null
    private val mutablePending =
        MutableStateFlow<PendingBusinessRegistrationSource?>(null)

    val pending: StateFlow<PendingBusinessRegistrationSource?> = mutablePending.asStateFlow()

    data class ResultRegistration(val id: String, val camera: Boolean)

    /**
     * Any change to a pending key republishes the known scope's entry, so collectors of pending
     * see writes made through other paths.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key?.startsWith(PENDING_PREFIX) == true) refreshKnownScope()
    }

    init {
        preferences.registerOnSharedPreferenceChangeListener(listener)
        cleanupOrphanedCameraFiles()
    }

    /**
     * Reads the entry without changing its phase and makes scope the known scope for later
     * refreshes.
     */
    fun pendingFor(scope: String): PendingBusinessRegistrationSource? = synchronized(STORE_LOCK) {
        validateScope(scope)
        knownScope = scope
        readPending(scope).also { mutablePending.value = it }
    }

    /**
     * Moves claimed sources, and waiting camera sources whose file already
     * exists, to recoverable.
     */
    fun recoverInterrupted(scope: String): PendingBusinessRegistrationSource? = synchronized(STORE_LOCK) {
        validateScope(scope)
        knownScope = scope
        val stored = readStoredPending(hashScope(scope))
        if (stored == null) {
            mutablePending.value = null
            return@synchronized null
        }
        // A waiting camera entry counts as recoverable only when its file is non-empty, since
        // beginCamera leaves an empty placeholder; a waiting document entry keeps its phase.
        val recoveredPhase = when {
            stored.phase == BusinessRegistrationSourcePhase.CLAIMED ->
                BusinessRegistrationSourcePhase.RECOVERABLE
            stored.phase == BusinessRegistrationSourcePhase.WAITING &&
                stored.kind == SourceKind.CAMERA &&
                cameraFile(stored.id).let { it.isFile && it.length() > 0L } ->
                BusinessRegistrationSourcePhase.RECOVERABLE
            else -> stored.phase
        }
        // Only the phase key is rewritten; id, kind and uri stay as stored.
        if (recoveredPhase != stored.phase) {
            preferences.edit()
                .putString(pendingKey(stored.scopeHash, FIELD_PHASE), recoveredPhase.name)
                .commit()
        }
        readPending(scope).also { mutablePending.value = it }
    }

    /**
     * True only when the id matches this scope's entry, the phase is RECOVERABLE, the source still
     * exists and the READY write commits; otherwise nothing changes.
     */
    fun acceptRecovery(scope: String, id: String): Boolean = synchronized(STORE_LOCK) {
        validateScope(scope)
        val stored = exact(scope, id)
        stored?.phase == BusinessRegistrationSourcePhase.RECOVERABLE &&
            sourceAvailable(stored) &&
            transition(scope, stored, BusinessRegistrationSourcePhase.READY)
    }

    /**
     * Returns the entry re-read after the CLAIMED write, or null when any condition fails; with
     * the lock and the READY check, only one of two callers can claim the same entry.
     */
    fun claim(scope: String, id: String): PendingBusinessRegistrationSource? = synchronized(STORE_LOCK) {
        validateScope(scope)
        val stored = exact(scope, id)
        if (
            stored?.phase == BusinessRegistrationSourcePhase.READY &&
            sourceAvailable(stored) &&
            transition(scope, stored, BusinessRegistrationSourcePhase.CLAIMED)
        ) readPending(scope) else null
    }

    /**
     * Hands a claimed source back to READY, again only if its file or uri is still present.
     */
    fun releaseClaim(scope: String, id: String): Boolean = synchronized(STORE_LOCK) {
        validateScope(scope)
        val stored = exact(scope, id)
        stored?.phase == BusinessRegistrationSourcePhase.CLAIMED &&
            sourceAvailable(stored) &&
            transition(scope, stored, BusinessRegistrationSourcePhase.READY)
    }

    /**
     * Removes only a CLAIMED entry, then its camera file or uri grant; true means the removal
     * committed.
     */
    fun consume(scope: String, id: String): Boolean = synchronized(STORE_LOCK) {
        validateScope(scope)
        exact(scope, id)?.takeIf {
            it.phase == BusinessRegistrationSourcePhase.CLAIMED
        }?.let { stored -> remove(scope, stored) } == true
    }

    /**
     * Removes the entry in any phase, including WAITING.
     */
    fun discard(scope: String, id: String): Boolean = synchronized(STORE_LOCK) {
        validateScope(scope)
        exact(scope, id)?.let { stored -> remove(scope, stored) } == true
    }

    internal fun beginCamera(scope: String): PendingBusinessRegistrationSource =
        synchronized(STORE_LOCK) {
            validateScope(scope)
            val hash = hashScope(scope)
            // One entry per scope: a second begin throws IllegalStateException until the first is
            // consumed or discarded.
            check(readStoredPending(hash) == null) {
                "Finish or discard this account's business source first."
            }
            val id = UUID.randomUUID().toString()
            val file = cameraFile(id)
            // mkdirs returns false when the directory already exists, and the isDirectory check
            // covers that case.
            check(file.parentFile?.mkdirs() == true || file.parentFile?.isDirectory == true)
            // Creates an empty placeholder; availability checks require a length above zero, so a
            // capture that wrote nothing never counts as a photo.
            check(file.createNewFile())
            val stored = StoredPending(
                id,
                hash,
                BusinessRegistrationSourcePhase.WAITING,
                SourceKind.CAMERA,
                null,
            )
            // The message lambda runs only when the commit fails, deleting the placeholder before
            // the exception is thrown.
            check(writePending(stored)) {
                file.delete()
                "Could not save pending business-registration camera state."
            }
            knownScope = scope
            toPublic(stored, scope).also { mutablePending.value = it }
        }

    internal fun beginDocument(scope: String): PendingBusinessRegistrationSource =
        synchronized(STORE_LOCK) {
            validateScope(scope)
            val hash = hashScope(scope)
            check(readStoredPending(hash) == null) {
                "Finish or discard this account's business source first."
            }
            val id = UUID.randomUUID().toString()
            val stored = StoredPending(
                id,
                hash,
                BusinessRegistrationSourcePhase.WAITING,
                SourceKind.DOCUMENT,
                null,
            )
            check(writePending(stored)) { "Could not save pending business-registration document state." }
            knownScope = scope
            toPublic(stored, scope).also { mutablePending.value = it }
        }

    /**
     * Looks the entry up by id alone across all scopes, since the result carries no scope. Returns
     * null for unknown ids, document entries or entries no longer WAITING, so a repeated result is
     * ignored.
     */
    internal fun completeCamera(id: String, success: Boolean): ReturnedBusinessSource? =
        synchronized(STORE_LOCK) {
            val stored = findStoredPending(id) ?: return null
            if (
                stored.kind != SourceKind.CAMERA ||
                stored.phase != BusinessRegistrationSourcePhase.WAITING
            ) return null
            val file = cameraFile(stored.id)
            val available = file.isFile && file.length() > 0L
            // Outcome table: success with a non-empty file gives READY, success without one gives
            // UNAVAILABLE, a cancel with a non-empty file gives RECOVERABLE, and a cancel with no
            // usable file removes the entry.
            when (
                if (success && available) BusinessRegistrationReturnOutcome.READY
                else if (success) BusinessRegistrationReturnOutcome.UNAVAILABLE
                else if (available) BusinessRegistrationReturnOutcome.RECOVERABLE
                else BusinessRegistrationReturnOutcome.CANCELLED
            ) {
                BusinessRegistrationReturnOutcome.READY -> setPhase(stored, BusinessRegistrationSourcePhase.READY)
                BusinessRegistrationReturnOutcome.RECOVERABLE ->
                    setPhase(stored, BusinessRegistrationSourcePhase.RECOVERABLE)
                BusinessRegistrationReturnOutcome.UNAVAILABLE ->
                    setPhase(stored, BusinessRegistrationSourcePhase.UNAVAILABLE)
                BusinessRegistrationReturnOutcome.CANCELLED ->
                    if (removeStored(stored)) cameraFile(stored.id).delete()
                // The expression above never yields LAUNCH_FAILED; this branch only keeps the when
                // exhaustive.
                BusinessRegistrationReturnOutcome.LAUNCH_FAILED -> Unit
            }
            refreshKnownScope()
            // Repeats the same outcome expression, so the returned outcome matches the phase just
            // written.
            returned(stored, if (success && available) BusinessRegistrationReturnOutcome.READY else if (success) BusinessRegistrationReturnOutcome.UNAVAILABLE else if (available) BusinessRegistrationReturnOutcome.RECOVERABLE else BusinessRegistrationReturnOutcome.CANCELLED)
        }

    /**
     * Uses the same lookup and guards as completeCamera; a null uri counts as a cancelled pick.
     */
    internal fun completeDocument(id: String, uri: Uri?): ReturnedBusinessSource? =
        synchronized(STORE_LOCK) {
            val stored = findStoredPending(id) ?: return null
            if (
                stored.kind != SourceKind.DOCUMENT ||
                stored.phase != BusinessRegistrationSourcePhase.WAITING
            ) return null
            if (uri == null) {
                removeStored(stored)
                refreshKnownScope()
                return@synchronized returned(stored, BusinessRegistrationReturnOutcome.CANCELLED)
            }
            // Only content URIs can carry a persistable grant, so other schemes make the entry
            // UNAVAILABLE with its uri cleared.
            if (uri.scheme != "content") {
                setPhase(stored, BusinessRegistrationSourcePhase.UNAVAILABLE, null)
                refreshKnownScope()
                return@synchronized returned(stored, BusinessRegistrationReturnOutcome.UNAVAILABLE)
            }
            // takePersistableUriPermission throws when the provider offered no persistable grant,
            // and that failure maps to UNAVAILABLE.
            val persisted = runCatching {
                appContext.contentResolver
                    .takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }.isSuccess
            if (!persisted) {
                setPhase(stored, BusinessRegistrationSourcePhase.UNAVAILABLE, null)
                refreshKnownScope()
                return@synchronized returned(stored, BusinessRegistrationReturnOutcome.UNAVAILABLE)
            }
            // The uri is stored together with READY only after the grant is taken, which satisfies
            // readStoredPending's rule that READY documents carry a uri.
            val ready = writePending(
                stored.copy(phase = BusinessRegistrationSourcePhase.READY, uri = uri.toString())
            )
            if (!ready) {
                // Gives back the grant just taken when the READY write did not commit; failures
                // here are ignored.
                runCatching {
                    appContext.contentResolver
                        .releasePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                refreshKnownScope()
                return@synchronized returned(stored, BusinessRegistrationReturnOutcome.UNAVAILABLE)
            }
            refreshKnownScope()
            returned(
                stored,
                BusinessRegistrationReturnOutcome.READY,
            )
        }

    /**
     * Yields one item per entry still WAITING; camera tells whether completeCamera or
     * completeDocument applies to that id.
     */
    internal fun resultRegistrations(): List<ResultRegistration> = synchronized(STORE_LOCK) {
        storedPendings()
            .filter { it.phase == BusinessRegistrationSourcePhase.WAITING }
            .map { ResultRegistration(it.id, it.kind == SourceKind.CAMERA) }
    }

    internal fun awaitsResult(id: String): Boolean = synchronized(STORE_LOCK) {
        findStoredPending(id)?.phase == BusinessRegistrationSourcePhase.WAITING
    }

    override fun close() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Rejects stale ids: the id must equal the one currently stored under this scope's hash.
     */
    private fun exact(scope: String, id: String): StoredPending? {
        val hash = hashScope(scope)
        return readStoredPending(hash)?.takeIf { it.id == id && it.scopeHash == hash }
    }

    private fun transition(
        scope: String,
        stored: StoredPending,
        phase: BusinessRegistrationSourcePhase,
    ): Boolean {
        // Publishes from the updated copy instead of re-reading preferences.
        val changed = setPhase(stored, phase)
        if (changed) {
            knownScope = scope
            mutablePending.value = toPublic(stored.copy(phase = phase), scope)
        }
        return changed
    }

    private fun remove(scope: String, stored: StoredPending): Boolean {
        val wasRemoved = removeStored(stored)
        if (wasRemoved) {
            // Cleanup runs only after the keys are gone, so a failed commit leaves the file or
            // grant with the entry that still refers to it.
            cleanupSource(stored)
            knownScope = scope
            mutablePending.value = null
        }
        return wasRemoved
    }

    private fun removeStored(stored: StoredPending) =
        preferences.edit().removePending(stored).commit()

    /**
     * uri defaults to the stored value, and passing null clears it in writePending.
     */
    private fun setPhase(
        stored: StoredPending,
        phase: BusinessRegistrationSourcePhase,
        uri: String? = stored.uri,
    ) = writePending(stored.copy(phase = phase, uri = uri))

    private fun sourceAvailable(stored: StoredPending) = when (stored.kind) {
        SourceKind.CAMERA -> cameraFile(stored.id).let { it.isFile && it.length() > 0L }
        SourceKind.DOCUMENT -> !stored.uri.isNullOrBlank()
    }

    /**
     * synchronized is re-entrant, so callers already holding STORE_LOCK can call this.
     */
    private fun refreshKnownScope() {
        synchronized(STORE_LOCK) {
            val scope = knownScope
            mutablePending.value = scope?.let(::readPending)
        }
    }

    private fun readPending(scope: String): PendingBusinessRegistrationSource? =
        readStoredPending(hashScope(scope))?.let { toPublic(it, scope) }

    /**
     * All four fields go in one commit; a null uri removes the key, so an earlier uri is not left
     * behind.
     */
    private fun writePending(value: StoredPending): Boolean = preferences.edit()
        .putString(pendingKey(value.scopeHash, FIELD_ID), value.id)
        .putString(pendingKey(value.scopeHash, FIELD_PHASE), value.phase.name)
        .putString(pendingKey(value.scopeHash, FIELD_KIND), value.kind.name)
        .apply {
            if (value.uri == null) remove(pendingKey(value.scopeHash, FIELD_URI))
            else putString(pendingKey(value.scopeHash, FIELD_URI), value.uri)
        }
        .commit()

    /**
     * Any malformed part returns null, so partial or corrupted entries read as no entry at all.
     */
    private fun readStoredPending(scopeHash: String): StoredPending? {
        if (!HASH_PATTERN.matches(scopeHash)) return null
        val id = preferences.getString(pendingKey(scopeHash, FIELD_ID), null)
            ?.takeIf(UUID_PATTERN::matches) ?: return null
        val phase = preferences.getString(pendingKey(scopeHash, FIELD_PHASE), null)
            ?.let { runCatching { BusinessRegistrationSourcePhase.valueOf(it) }.getOrNull() } ?: return null
        val kind = preferences.getString(pendingKey(scopeHash, FIELD_KIND), null)
            ?.let { runCatching { SourceKind.valueOf(it) }.getOrNull() } ?: return null
        val uri = preferences.getString(pendingKey(scopeHash, FIELD_URI), null)
        // A READY or CLAIMED document without a uri is treated as absent, because it has no source
        // to read.
        if (
            kind == SourceKind.DOCUMENT &&
            phase in setOf(BusinessRegistrationSourcePhase.READY, BusinessRegistrationSourcePhase.CLAIMED) &&
            uri.isNullOrBlank()
        ) return null
        return StoredPending(id, scopeHash, phase, kind, uri)
    }

    /**
     * Scans every preference key; distinctBy keeps the first entry when two hashes hold the same
     * id.
     */
    private fun storedPendings(): List<StoredPending> = preferences.all.keys
        .mapNotNull { key ->
            PENDING_ID_KEY.matchEntire(key)?.groupValues?.getOrNull(1)?.let(::readStoredPending)
        }
        .distinctBy { it.id }

    private fun findStoredPending(id: String): StoredPending? =
        storedPendings().firstOrNull { it.id == id }

    private fun toPublic(stored: StoredPending, scope: String) = PendingBusinessRegistrationSource(
        stored.id,
        scope,
        when (stored.kind) {
            // Camera sources are exposed as content URIs through the FileProvider whose authority
            // is the package name plus ".files".
            SourceKind.CAMERA -> FileProvider.getUriForFile(
                appContext,
                "${appContext.packageName}.files",
                cameraFile(stored.id),
            )
            // A document entry with no stored uri, such as one still WAITING or UNAVAILABLE, is
            // exposed as Uri.EMPTY.
            SourceKind.DOCUMENT -> stored.uri?.let(Uri::parse) ?: Uri.EMPTY
        },
        stored.phase,
    )

    /**
     * Carries the scope hash rather than the raw scope, because completion calls know only the
     * stored entry.
     */
    private fun returned(
        stored: StoredPending,
        outcome: BusinessRegistrationReturnOutcome,
    ) = ReturnedBusinessSource(stored.id, stored.scopeHash, outcome)

    private fun cleanupSource(stored: StoredPending) {
        when (stored.kind) {
            SourceKind.CAMERA -> cameraFile(stored.id).delete()
            // Release failures are ignored, since the entry is already removed.
            SourceKind.DOCUMENT -> stored.uri?.let {
                runCatching {
                    appContext.contentResolver.releasePersistableUriPermission(
                        Uri.parse(it),
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
            }
        }
    }

    /**
     * Deletes camera files that have a UUID-shaped name, no matching stored entry and a last
     * change over seven days ago. For example, an unreferenced file from eight days ago is
     * deleted, while one from three days ago stays.
     */
    private fun cleanupOrphanedCameraFiles() {
        val pendingIds = storedPendings().mapTo(mutableSetOf()) { it.id }
        // listFiles returns null when the directory does not exist yet, and then nothing is
        // deleted.
        cameraDirectory().listFiles()
            ?.filter { file ->
                file.nameWithoutExtension !in pendingIds &&
                    file.name.matches(UUID_FILE_PATTERN) &&
                    System.currentTimeMillis() - file.lastModified() > ORPHAN_MAX_AGE
            }
            ?.forEach(File::delete)
    }

    private fun cameraDirectory() = File(appContext.filesDir, CAMERA_DIRECTORY)
    private fun cameraFile(id: String) = File(cameraDirectory(), "$id.jpg")
    private fun pendingKey(scopeHash: String, field: String) =
        "$PENDING_PREFIX$scopeHash.$field"

    /**
     * Prefixes the scope with a fixed label, hashes it with SHA-256, and writes the 32 bytes as 64
     * lowercase hex digits, the form HASH_PATTERN accepts.
     */
    internal fun hashScope(scope: String): String {
        validateScope(scope)
        return MessageDigest.getInstance("SHA-256")
            .digest("daybook-business-registration-source-v1|$scope".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun validateScope(scope: String) {
        // A blank scope or one over 1000 characters throws IllegalArgumentException before any
        // read or write.
        require(scope.isNotBlank() && scope.length <= 1000)
    }

    /**
     * Removes all four keys of one entry inside the caller's editor; removing a key that is absent
     * has no effect.
     */
    private fun android.content.SharedPreferences.Editor.removePending(
        value: StoredPending,
    ) = remove(pendingKey(value.scopeHash, FIELD_ID))
        .remove(pendingKey(value.scopeHash, FIELD_PHASE))
        .remove(pendingKey(value.scopeHash, FIELD_KIND))
        .remove(pendingKey(value.scopeHash, FIELD_URI))
}
