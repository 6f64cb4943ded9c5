/*
 * Keeps, per account scope, at most one in-progress receipt photo and the last attachment picked
 * per chat, in a private SharedPreferences file whose keys carry SHA-256 hashes. A photo is either
 * a camera capture in app storage or a picked document URI. beginCamera or beginDocument store a
 * WAITING entry, then completeCamera or completeDocument mark it READY or RECOVERABLE, or remove
 * it. saveSelection then uses up a READY entry in the same commit that stores the chosen
 * attachment, while recoverInterrupted and acceptRecovery resolve camera captures left WAITING.
 * Methods that touch entries synchronize on one lock that all instances share, and the pending
 * flow shows the entry of the last scope a caller named, refreshed by a preferences listener.
 */
package com.valtavia.daybook.data

import android.content.Context
import android.content.Intent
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
 * The state lives in preferences and files rather than in the object, so several instances see the
 * same entries. Each instance holds a listener registration until close.
 */
class ReceiptChatPhotoState(context: Context) : AutoCloseable {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val mutablePending = MutableStateFlow<PendingReceiptPhoto?>(null)
    /**
     * Shows the public view of knownScope's entry, or null. Both the methods below and the
     * listener update it.
     */
    val pending: StateFlow<PendingReceiptPhoto?> = mutablePending.asStateFlow()
    /**
     * This is the last scope passed to a method that reads or changes the pending entry.
     * refreshKnownScope rereads only this scope, so it publishes null until such a call.
     */
    private var knownScope: String? = null
    /**
     * Any change to a key under pending. republishes the known scope's entry, including commits
     * made by this instance or by other instances. SharedPreferences keeps registered listeners
     * only weakly, so this field is what keeps the listener alive.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key?.startsWith(PENDING_PREFIX) == true) refreshKnownScope()
    }

    init {
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Runs at construction, before this instance can begin a capture.
        cleanupOrphanedCameraFiles()
    }

    /**
     * Also records scope as the known scope, so later listener refreshes follow it.
     */
    fun pendingFor(scope: String): PendingReceiptPhoto? = synchronized(STORE_LOCK) {
        validateScope(scope)
        knownScope = scope
        readPending(scope).also { mutablePending.value = it }
    }

    /**
     * A null chatId reads the NEW_CHAT slot.
     */
    fun selection(scope: String, chatId: String?): String? = synchronized(STORE_LOCK) {
        validateScope(scope)
        preferences.getString(selectionKey(scope, chatId), null)
    }

    fun hasSelection(scope: String): Boolean = synchronized(STORE_LOCK) {
        validateScope(scope)
        // The marker holds the raw chat id or NEW_CHAT. NEW_CHAT is turned back into null so that
        // selectionKey hashes the same value saveSelection used. The result is true only when the
        // marker and its selection are both present.
        val key = preferences.getString(lastSelectionChatKey(scope), null) ?: return@synchronized false
        preferences.contains(selectionKey(scope, key.takeIf { it != NEW_CHAT }))
    }

    fun lastSelectionChatId(scope: String): String? = synchronized(STORE_LOCK) {
        validateScope(scope)
        preferences.getString(lastSelectionChatKey(scope), null)
            ?.takeIf { it != NEW_CHAT }
    }

    fun saveSelection(
        scope: String,
        chatId: String?,
        attachmentId: String,
        pendingId: String? = null,
    ): Boolean {
        synchronized(STORE_LOCK) {
            validateScope(scope)
            require(attachmentId.isNotBlank())
            // With a pendingId, the selection is saved only if the scope's stored entry has that
            // id, the same chat and phase READY. The selection write and the entry removal share
            // one commit, so neither is stored without the other.
            if (pendingId != null) {
                val pending = readStoredPending(scopeHash(scope)) ?: return false
                if (pending.id != pendingId || pending.scopeHash != scopeHash(scope) || pending.chatId != chatId || pending.phase != ReceiptPhotoPhase.READY) {
                    return false
                }
                val committed = preferences.edit()
                    .putSelection(scope, chatId, attachmentId)
                    .removePending(pending)
                    .commit()
                if (committed) {
                    // The capture file or document grant is released only after the commit
                    // succeeds, so a failed commit leaves the entry usable.
                    cleanupSource(pending)
                    knownScope = scope
                    mutablePending.value = null
                }
                return committed
            }
            // Without a pendingId, only the selection and the last-selection marker are written.
            return preferences.edit()
                .putSelection(scope, chatId, attachmentId)
                .commit()
        }
    }

    fun clearSelection(scope: String, chatId: String?): Boolean = synchronized(STORE_LOCK) {
        validateScope(scope)
        preferences.edit()
            .remove(selectionKey(scope, chatId))
            .also { editor ->
                if (preferences.getString(lastSelectionChatKey(scope), null) == (chatId ?: NEW_CHAT)) {
                    editor.remove(lastSelectionChatKey(scope))
                }
            }
            .commit()
    }

    fun acceptRecovery(scope: String, id: String): Boolean = synchronized(STORE_LOCK) {
        validateScope(scope)
        readStoredPending(scopeHash(scope))?.takeIf {
            it.id == id && it.scopeHash == scopeHash(scope) && it.phase == ReceiptPhotoPhase.RECOVERABLE
        }?.let { pending ->
            if (pending.kind != SourceKind.CAMERA) return@synchronized false
            val file = cameraFile(pending.id)
            // The capture must exist and be non-empty before the entry becomes READY and usable by
            // saveSelection.
            if (!file.isFile || file.length() <= 0L) return@synchronized false
            // Only the phase field is rewritten. The id, chat and kind stay as stored.
            preferences.edit()
                .putString(pendingKey(pending.scopeHash, FIELD_PHASE), ReceiptPhotoPhase.READY.name)
                .commit()
                .also { committed ->
                    if (committed) {
                        knownScope = scope
                        mutablePending.value = pending.toPublic(scope, ReceiptPhotoPhase.READY)
                    }
                }
        } ?: false
    }

    /**
     * Removes the entry in any phase when the id matches, then deletes the capture or releases the
     * document grant. Returns false when no entry matches or the commit fails.
     */
    fun discardPending(scope: String, id: String): Boolean = synchronized(STORE_LOCK) {
        validateScope(scope)
        readStoredPending(scopeHash(scope))?.takeIf {
            it.id == id && it.scopeHash == scopeHash(scope)
        }?.let { pending ->
            preferences.edit()
                .removePending(pending)
                .commit()
                .also { committed ->
                    if (committed) {
                        cleanupSource(pending)
                        knownScope = scope
                        mutablePending.value = null
                    }
                }
        } ?: false
    }

    /**
     * Promotes a WAITING camera entry to RECOVERABLE when its capture file already holds data, so
     * that acceptRecovery or discardPending can resolve it. Any other entry is simply republished.
     */
    fun recoverInterrupted(scope: String): PendingReceiptPhoto? = synchronized(STORE_LOCK) {
        validateScope(scope)
        knownScope = scope
        val pending = readStoredPending(scopeHash(scope))
        // The commit comes last in the && chain, so the phase is written only when every check
        // before it passes. If the commit fails, recovered is null and the else branch republishes
        // what is stored.
        val recovered = pending?.takeIf {
            it.scopeHash == scopeHash(scope) &&
                it.kind == SourceKind.CAMERA &&
                it.phase == ReceiptPhotoPhase.WAITING &&
                cameraFile(it.id).let { file -> file.isFile && file.length() > 0L } &&
                preferences.edit()
                    .putString(pendingKey(it.scopeHash, FIELD_PHASE), ReceiptPhotoPhase.RECOVERABLE.name)
                    .commit()
        }
        if (recovered != null) {
            recovered.toPublic(scope, ReceiptPhotoPhase.RECOVERABLE)
                .also { mutablePending.value = it }
        } else {
            readPending(scope).also { mutablePending.value = it }
        }
    }

    internal fun beginCamera(scope: String, chatId: String?): PendingReceiptPhoto = synchronized(STORE_LOCK) {
        validateScope(scope)
        val hash = scopeHash(scope)
        // Entries are keyed by the scope hash, so a scope holds at most one pending photo. A
        // second begin fails with IllegalStateException until the first one is resolved.
        check(readStoredPending(hash) == null) {
            "Finish or discard this account's pending receipt photo first."
        }
        val id = UUID.randomUUID().toString()
        val file = cameraFile(id)
        // Passes when the directory was just created or already exists.
        check(file.parentFile?.mkdirs() == true || file.parentFile?.isDirectory == true)
        // createNewFile returns false for an existing file, so the capture always starts from a
        // new, empty file.
        check(file.createNewFile())
        val pending = StoredPending(id, hash, chatId, ReceiptPhotoPhase.WAITING, SourceKind.CAMERA, null)
        // On a failed commit the empty file is deleted, so no capture is left without an entry.
        if (!writePending(pending)) {
            file.delete()
            throw IllegalStateException("Could not save pending receipt camera state.")
        }
        knownScope = scope
        pending.toPublic(scope).also { mutablePending.value = it }
    }

    internal fun beginDocument(scope: String, chatId: String?): String = synchronized(STORE_LOCK) {
        validateScope(scope)
        val hash = scopeHash(scope)
        check(readStoredPending(hash) == null) {
            "Finish or discard this account's pending receipt photo first."
        }
        val pending = StoredPending(
            id = UUID.randomUUID().toString(),
            scopeHash = hash,
            chatId = chatId,
            phase = ReceiptPhotoPhase.WAITING,
            kind = SourceKind.DOCUMENT,
            uri = null,
        )
        if (!writePending(pending)) throw IllegalStateException("Could not save pending receipt document state.")
        knownScope = scope
        pending.toPublic(scope).also { mutablePending.value = it }
        // The returned id is the key that completeDocument and awaitsResult look up.
        pending.id
    }

    internal fun completeCamera(id: String, success: Boolean): ReceiptPhotoReturnTarget? = synchronized(STORE_LOCK) {
        // Looks up the id across all scopes, since no scope is passed. An entry that is not a
        // camera entry or not WAITING gives null and stays untouched.
        val pending = findStoredPending(id)
            ?.takeIf { it.kind == SourceKind.CAMERA && it.phase == ReceiptPhotoPhase.WAITING }
            ?: return@synchronized null
        val candidate = pending.toReturnTarget()
        val file = cameraFile(pending.id)
        // Example: success=true gives READY whatever the file holds. success=false with a
        // non-empty file gives RECOVERABLE. success=false with an empty or missing file gives
        // null, and the entry is removed.
        val phase = when {
            success -> ReceiptPhotoPhase.READY
            file.isFile && file.length() > 0L -> ReceiptPhotoPhase.RECOVERABLE
            else -> null
        }
        if (phase == null) {
            val removed = preferences.edit().removePending(pending).commit()
            if (removed) {
                // The file is deleted only after the removal commits.
                file.delete()
                refreshKnownScope()
            }
            null
        } else {
            val updated = preferences.edit()
                .putString(pendingKey(pending.scopeHash, FIELD_PHASE), phase.name)
                .commit()
            if (updated) refreshKnownScope()
            // A target comes back only for a committed READY. A RECOVERABLE entry waits for
            // acceptRecovery, so this returns null.
            if (updated && phase == ReceiptPhotoPhase.READY) candidate else null
        }
    }

    internal fun completeDocument(id: String, uri: Uri?): ReceiptPhotoReturnTarget? = synchronized(STORE_LOCK) {
        val pending = findStoredPending(id)
            ?.takeIf { it.kind == SourceKind.DOCUMENT && it.phase == ReceiptPhotoPhase.WAITING }
            ?: return@synchronized null
        val candidate = pending.toReturnTarget()
        // A null uri removes the entry and returns null.
        if (uri == null) {
            if (preferences.edit().removePending(pending).commit()) refreshKnownScope()
            return@synchronized null
        }
        // takePersistableUriPermission throws SecurityException when it cannot persist the read
        // grant. That case is handled below rather than propagated.
        val permissionReady = try {
            appContext.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            true
        } catch (e: SecurityException) {
            false
        }
        if (!permissionReady) {
            // The entry is kept, its uri field is dropped and its phase is set to the literal
            // "UNAVAILABLE". readStoredPending keeps an entry only if its phase parses as a
            // ReceiptPhotoPhase.
            if (preferences.edit()
                    .putString(pendingKey(pending.scopeHash, FIELD_PHASE), "UNAVAILABLE")
                    .remove(pendingKey(pending.scopeHash, FIELD_URI))
                    .commit()
            ) refreshKnownScope()
            return@synchronized null
        }
        // The URI is stored only together with phase READY, in one commit. If that commit fails,
        // the grant just taken is released again.
        val committed = writePending(pending.copy(phase = ReceiptPhotoPhase.READY, uri = uri.toString()))
        if (committed) refreshKnownScope()
        if (!committed) {
            runCatching {
                appContext.contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            refreshKnownScope()
        }
        candidate.takeIf { committed }
    }

    internal fun matchesReturnTarget(
        target: ReceiptPhotoReturnTarget,
        scope: String,
        chatId: String?,
    ): Boolean = synchronized(STORE_LOCK) {
        validateScope(scope)
        // The scope is compared by its hash because targets carry only the hash. chatId is
        // compared as given, so null matches only null.
        target.scopeHash == scopeHash(scope) && target.chatId == chatId
    }

    override fun close() {
        // Only the listener is removed. Entries and files remain for other instances.
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    private fun refreshKnownScope() {
        synchronized(STORE_LOCK) {
            // Publishes null when no scope has been named yet. This runs from the listener and
            // after completions, which take no scope argument.
            mutablePending.value = knownScope?.let(::readPending)
        }
    }

    private fun readPending(scope: String): PendingReceiptPhoto? =
        readStoredPending(scopeHash(scope))?.toPublic(scope)

    internal fun resultRegistrations(): List<ReceiptPhotoResultRegistration> =
        synchronized(STORE_LOCK) {
            // Covers every WAITING entry in all scopes and pairs each id with whether it is a
            // camera capture.
            storedPendings()
                .filter { it.phase == ReceiptPhotoPhase.WAITING }
                .map { ReceiptPhotoResultRegistration(it.id, it.kind == SourceKind.CAMERA) }
        }

    internal fun awaitsResult(id: String): Boolean =
        synchronized(STORE_LOCK) {
            // True only while the entry with this id is still WAITING. A later phase or a removed
            // entry gives false.
            findStoredPending(id)?.phase == ReceiptPhotoPhase.WAITING
        }

    private fun writePending(value: StoredPending): Boolean {
        // Writes all fields of one entry in one commit and returns the commit's result. putString
        // with a null chatId removes that key, so a null chat reads back as null.
        return preferences.edit()
            .putString(pendingKey(value.scopeHash, FIELD_ID), value.id)
            .putString(pendingKey(value.scopeHash, FIELD_CHAT), value.chatId)
            .putString(pendingKey(value.scopeHash, FIELD_PHASE), value.phase.name)
            .putString(pendingKey(value.scopeHash, FIELD_KIND), value.kind.name)
            .also { editor ->
                if (value.uri == null) {
                    editor.remove(pendingKey(value.scopeHash, FIELD_URI))
                } else {
                    editor.putString(pendingKey(value.scopeHash, FIELD_URI), value.uri)
                }
            }
            .commit()
    }

    private fun readStoredPending(scope: String): StoredPending? {
        // The parameter is a scope hash. If any field is missing or unparsable, or the id is not
        // UUID-shaped, the whole entry reads as null, so a partly written entry counts as absent.
        if (!HASH_PATTERN.matches(scope)) return null
        val id = preferences.getString(pendingKey(scope, FIELD_ID), null)
            ?.takeIf(UUID_PATTERN::matches) ?: return null
        val phase = preferences.getString(pendingKey(scope, FIELD_PHASE), null)
            ?.let { runCatching { ReceiptPhotoPhase.valueOf(it) }.getOrNull() } ?: return null
        val kind = preferences.getString(pendingKey(scope, FIELD_KIND), null)
            ?.let { runCatching { SourceKind.valueOf(it) }.getOrNull() } ?: return null
        val uri = preferences.getString(pendingKey(scope, FIELD_URI), null)
        // A ready document entry is useless without its content URI.
        if (kind == SourceKind.DOCUMENT && phase == ReceiptPhotoPhase.READY && uri.isNullOrBlank()) {
            return null
        }
        return StoredPending(
            id = id,
            scopeHash = scope,
            chatId = preferences.getString(pendingKey(scope, FIELD_CHAT), null),
            phase = phase,
            kind = kind,
            uri = uri,
        )
    }

    /**
     * Finds entries through their id keys, for example pending.<64 hex>.id. It reads each one with
     * readStoredPending and drops the ones that fail to parse.
     */
    private fun storedPendings(): List<StoredPending> =
        preferences.all.keys.mapNotNull { key ->
            PENDING_ID_KEY.matchEntire(key)
                ?.groupValues
                ?.get(1)
                ?.let(::readStoredPending)
        }

    /**
     * Returns the first match in the map's iteration order.
     */
    private fun findStoredPending(id: String): StoredPending? =
        storedPendings().firstOrNull { it.id == id }

    private fun StoredPending.toPublic(
        scope: String,
        overridePhase: ReceiptPhotoPhase = phase,
    ): PendingReceiptPhoto = PendingReceiptPhoto(
        id = id,
        scope = scope,
        chatId = chatId,
        uri = when (kind) {
            // Rebuilt from the id on every call as a FileProvider content URI, with authority
            // packageName + ".files".
            SourceKind.CAMERA -> FileProvider.getUriForFile(appContext, "${appContext.packageName}.files", cameraFile(id))
            // A document entry with no stored uri maps to Uri.EMPTY.
            SourceKind.DOCUMENT -> uri?.let(Uri::parse) ?: Uri.EMPTY
        },
        phase = overridePhase,
    )

    private fun StoredPending.toReturnTarget(): ReceiptPhotoReturnTarget =
        ReceiptPhotoReturnTarget(requestId = id, scopeHash = scopeHash, chatId = chatId)

    private fun cleanupSource(value: StoredPending) {
        when (value.kind) {
            SourceKind.CAMERA -> cameraFile(value.id).delete()
            SourceKind.DOCUMENT -> value.uri?.let {
                runCatching {
                    // runCatching keeps a failed release from throwing to a caller whose commit
                    // already succeeded.
                    appContext.contentResolver.releasePersistableUriPermission(
                        Uri.parse(it),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
            }
        }
    }

    // Deletes old camera captures that no pending entry refers to anymore.
    private fun cleanupOrphanedCameraFiles() {
        // Ids are taken straight from the id values, without parsing the rest of each entry. So an
        // entry that readStoredPending would reject still protects its file.
        val activeIds = preferences.all.entries
            .filter { (key, value) -> PENDING_ID_KEY.matches(key) && value is String && UUID_PATTERN.matches(value) }
            .mapTo(mutableSetOf()) { it.value as String }
        // listFiles returns null when the directory is missing, which orEmpty turns into no files.
        val files = cameraDirectory().listFiles().orEmpty()
        // A file is deleted only when its name is a UUID plus .jpg, no entry holds that id, and it
        // was last modified more than ORPHAN_MAX_AGE ago. A recent capture survives even without
        // an entry.
        files.filter { file ->
            file.nameWithoutExtension !in activeIds &&
                file.name.matches(UUID_FILE_PATTERN) &&
                System.currentTimeMillis() - file.lastModified() > ORPHAN_MAX_AGE
        }.forEach(File::delete)
    }

    private fun cameraDirectory(): File = File(appContext.filesDir, CAMERA_DIRECTORY)

    private fun cameraFile(id: String): File = File(cameraDirectory(), "$id.jpg")

    /**
     * Example: hash h with FIELD_PHASE gives pending.h.phase.
     */
    private fun pendingKey(scopeHash: String, field: String): String = "$PENDING_PREFIX$scopeHash.$field"

    // The selection for the chat, and the chat as the scope's last selection (NEW_CHAT for null).
    private fun SharedPreferences.Editor.putSelection(scope: String, chatId: String?, attachmentId: String): SharedPreferences.Editor =
        putString(selectionKey(scope, chatId), attachmentId)
            .putString(lastSelectionChatKey(scope), chatId ?: NEW_CHAT)

    // Every field writePending may have stored for the entry's scope.
    private fun SharedPreferences.Editor.removePending(value: StoredPending): SharedPreferences.Editor =
        listOf(FIELD_ID, FIELD_CHAT, FIELD_PHASE, FIELD_KIND, FIELD_URI)
            .fold(this) { editor, field -> editor.remove(pendingKey(value.scopeHash, field)) }

    /**
     * Both parts are hashed: selection.<hash of scope>.<hash of chatId or NEW_CHAT>.
     */
    private fun selectionKey(scope: String, chatId: String?): String =
        "$SELECTION_PREFIX${scopeHash(scope)}.${scopeHash(chatId ?: NEW_CHAT)}"

    /**
     * The key's value is the raw chat id or NEW_CHAT, as written by putSelection.
     */
    private fun lastSelectionChatKey(scope: String): String =
        "$LAST_SELECTION_PREFIX${scopeHash(scope)}"

    // Scopes and chat ids are stored only as salted SHA-256 hex digests.
    private fun scopeHash(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("daybook-receipt-photo-v1|$value".toByteArray(Charsets.UTF_8))
        // SHA-256 yields 32 bytes, and %02x turns them into 64 lowercase hex characters. That is
        // the form HASH_PATTERN and PENDING_ID_KEY require.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun validateScope(scope: String) {
        // Throws IllegalArgumentException for a blank scope or one longer than 1,000 characters.
        require(scope.isNotBlank() && scope.length <= 1_000)
    }

    private enum class SourceKind { CAMERA, DOCUMENT }

    /**
     * The decoded form of one pending.<hash>.* group. Only completeDocument sets uri.
     */
    private data class StoredPending(
        val id: String,
        val scopeHash: String,
        val chatId: String?,
        val phase: ReceiptPhotoPhase,
        val kind: SourceKind,
        val uri: String?,
    )

    companion object {
        private const val PREFERENCES = "receipt-chat-photo-state-v1"
        private const val PENDING_PREFIX = "pending."
        private const val SELECTION_PREFIX = "selection."
        private const val LAST_SELECTION_PREFIX = "selection.last."
        private const val FIELD_ID = "id"
        private const val FIELD_CHAT = "chat"
        private const val FIELD_PHASE = "phase"
        private const val FIELD_KIND = "kind"
        private const val FIELD_URI = "uri"
        private const val NEW_CHAT = "new-chat"
        private const val CAMERA_DIRECTORY = "receipt-chat-camera"
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1,000 = 604,800,000.
         */
        private const val ORPHAN_MAX_AGE = 7 * 24 * 60 * 60 * 1_000L
        /**
         * Lives in the companion, so all instances in the process share it.
         */
        private val STORE_LOCK = Any()
        /**
         * Matches the 36-character lowercase form that randomUUID().toString() gives, and also any
         * other 36-character string of hex digits and dashes.
         */
        private val UUID_PATTERN = "[0-9a-f-]{36}".toRegex()
        private val UUID_FILE_PATTERN = "[0-9a-f-]{36}\\.jpg".toRegex()
        private val HASH_PATTERN = "[0-9a-f]{64}".toRegex()
        /**
         * Group 1 captures the scope hash of an entry's id key.
         */
        private val PENDING_ID_KEY = "^pending\\.([0-9a-f]{64})\\.id$".toRegex()
    }
}
