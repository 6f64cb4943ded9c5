/*
 * Builds a full signed-in app for Robolectric screen tests and adds ComposeHost helpers that read,
 * wait for and act on text. The app is a StandInServer, a registered device and a signed-up
 * account, plus the account's local ledger with LocalDataApi bound to DaybookApi and the
 * repositories screens take. Epochs and sync generations are read from the saved session on every
 * call, so they follow whatever the session holds. reopenEmpty swaps in a new empty database and
 * repository for the same account. close stops the server and clears the endpoint property.
 */
package com.valtavia.daybook.ui.screens

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerDatabaseFactory
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LocalAccountScope
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.data.RecurringTemplateCreateRepository
import com.valtavia.daybook.data.SyncGeneration
import com.valtavia.daybook.data.reconcileSyncState
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.LocalDataApi
import com.valtavia.daybook.network.ServerEndpoint
import com.valtavia.daybook.security.AppContext
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.UserSessionSnapshot
import com.valtavia.daybook.stubs.FakeAndroidKeyStore
import com.valtavia.daybook.stubs.StandInServer
import com.valtavia.daybook.ui.ComposeHost
import com.valtavia.daybook.ui.assistant.refreshComposeMainDispatcher
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * A tablet registered by card and an account signed up at the stand-in server, then the account's
 * local-only ledger, LocalDataApi bound to DaybookApi and the repositories, as ui/DaybookApp.kt builds
 * them; writes begin behind the licence check (mayWrite = { true }).
 */
class SignedInApp : AutoCloseable {
    val context = RuntimeEnvironment.getApplication()
    /**
     * Its port() is read below to point the API base URL at this server.
     */
    private val server = StandInServer.start(0, "http://127.0.0.1/daybook", StandInServer.DEFAULT_UPDATE_BASE_URL, "", StandInServer.DEFAULT_APK)
    val sessions: SecureSessionStore
    val api: DaybookApi
    val user: UserSessionSnapshot
    /**
     * Reassigned by reopenEmpty, so after a reopen read db and repo through this object.
     */
    var db: LedgerDatabase
    var repo: LedgerRepository
    /**
     * userId|shopId|deviceId; keys the pending recurring-template ids in the session store.
     */
    val scopeKey: String
    val attachments: ReceiptAttachmentRepository
    val recurring: RecurringTemplateCreateRepository

    /**
     * Reads the current session on every call and throws NullPointerException if none is saved.
     */
    private val epochs = { sessions.session()!!.let { EpochSnapshot(it.writerEpoch, it.datasetEpoch) } }

    init {
        // Called first, ahead of the keystore, the endpoint and any composition.
        refreshComposeMainDispatcher()
        FakeAndroidKeyStore.install()
        AppContext.setResolver(context.contentResolver)
        // Set before DaybookApi is built, and cleared again in close.
        System.setProperty(ServerEndpoint.API_BASE_URL_PROPERTY, "http://127.0.0.1:${server.port()}/daybook")
        sessions = SecureSessionStore(context)
        api = DaybookApi(DeviceKeyStore(), sessions, signingCertificateSha256 = { "ab".repeat(32) })
        // Registration runs before signup; the block's value, and so user, is the session snapshot
        // that signup returns.
        user = runBlocking {
            api.registerActivationCard("ABCD-EFGH-JKMN-PQRS-TVWX", "0.3.30", softwareTest = false)
            api.accountSignup("owner@example.com", "correct horse battery", "사장님", "correct horse battery", "우리가게")
        }
        scopeKey = "${user.userId}|${user.shopId}|${user.deviceId}"
        db = open()
        repo = repository()
        // Scoped with LocalAccountScope.key over user and shop, not scopeKey, which also includes
        // the device.
        attachments = ReceiptAttachmentRepository(context, db, api, localOnly = true, scopeKey = LocalAccountScope.key(user.userId, user.shopId))
        // load, save and clear keep each hash's pending template id in the session store under
        // scopeKey.
        recurring = RecurringTemplateCreateRepository(
            database = db,
            api = api,
            load = { hash -> sessions.pendingTemplateId(scopeKey, hash) },
            save = { hash, id -> sessions.savePendingTemplateId(scopeKey, hash, id) },
            clear = { hash -> sessions.clearPendingTemplateId(scopeKey, hash) },
        )
    }

    /**
     * Takes the dataset, writer and auth epochs in that order, while EpochSnapshot above takes
     * writer before dataset.
     */
    private fun generation() = sessions.session()!!.let { SyncGeneration(it.datasetEpoch, it.writerEpoch, it.authEpoch) }

    /**
     * Each open reconciles the database's sync state with the current generation, then binds a new
     * LocalDataApi over it, so after reopenEmpty the api serves the new database.
     */
    private fun open(): LedgerDatabase = LedgerDatabaseFactory.openLocal(context, user.userId, user.shopId).also { db ->
        runBlocking { db.reconcileSyncState(generation()) }
        api.bindLocalData(LocalDataApi(db, { true }, epochs = epochs, actorUserId = { user.userId }), user.userId, user.shopId)
    }

    private fun repository() = LedgerRepository(db, epochs, { true }, { generation() }, { false }, { null }, localOnly = true)

    /** The same account's ledger on a new device: an empty database and no evidence files. */
    fun reopenEmpty() {
        // Closed before its file is deleted; the database name comes from the same user and shop
        // the open uses.
        db.close()
        context.deleteDatabase(LocalAccountScope.databaseName(user.userId, user.shopId))
        // Removes the receipt evidence folder under filesDir, as on a device that never held the
        // files.
        File(context.filesDir, "receipt-attachments").deleteRecursively()
        db = open()
        repo = repository()
    }

    /**
     * The attachments and the database close before the property is cleared and the server stops.
     */
    override fun close() {
        attachments.close()
        db.close()
        System.clearProperty(ServerEndpoint.API_BASE_URL_PROPERTY)
        server.stop()
    }
}

/**
 * Includes EditableText, so field contents count as shown text, unlike the Text-only reading in
 * ScreenLedger.kt.
 */
private fun SemanticsNode.texts(): List<AnnotatedString> =
    config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))

/** The screen's nodes, then those of a dialog shown over it (its own window). */
private fun ComposeHost.windowNodes(): List<SemanticsNode> {
    fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    // Only the latest dialog is included, and only while it is showing; its decor view is searched
    // for the Compose root.
    val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::root)
    // Dialog nodes come after the screen's, so tap's last match prefers a control in the dialog.
    return nodes() + dialog?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
}

/** Every text shown, field contents included. */
fun ComposeHost.shown(): String = windowNodes().flatMap { it.texts() }.joinToString("\n") { it.text }

/**
 * Matches whole texts exactly, on this node or any descendant, so a clickable row whose child
 * holds the label matches.
 */
private fun SemanticsNode.holds(text: String): Boolean =
    texts().any { it.text == text } || children.any { it.holds(text) }

/** Lets a few frames pass, so that recomposition and layout after a change run. */
fun ComposeHost.frames() = repeat(4) {
    // Each of the four rounds applies pending snapshot changes, then advances the main looper 20
    // ms.
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
}

/** Settles until the screen shows the text (work on other threads may still be running). */
fun ComposeHost.await(text: String): ComposeHost {
    // Runs up to 600 rounds, each four 20 ms frames plus a 20 ms sleep: at least 12 seconds of
    // wall time and 48 seconds of looper time before failing.
    repeat(600) {
        frames()
        // Matches as a substring of the newline-joined texts, so a prefix of a longer text counts.
        if (shown().contains(text)) return this
        Thread.sleep(20)
    }
    throw AssertionError("\"$text\" never shown in\n${shown()}")
}

/** Settles until the screen no longer shows the text. */
fun ComposeHost.awaitGone(text: String) {
    repeat(600) {
        frames()
        if (!shown().contains(text)) return
        Thread.sleep(20)
    }
    throw AssertionError("\"$text\" still shown")
}

/** Clicks the clickable node that shows the text. */
fun ComposeHost.tap(text: String) {
    // With several matches the last one is taken; no match throws NoSuchElementException.
    windowNodes().last { SemanticsActions.OnClick in it.config && it.holds(text) }.config[SemanticsActions.OnClick].action!!()
    frames()
}

/** Types into the text field labelled with the text (the index-th of several). */
fun ComposeHost.type(label: String, value: String, index: Int = 0) {
    // A field matches when it or a descendant holds the label; an index past the matches throws
    // IndexOutOfBoundsException.
    windowNodes().filter { SemanticsActions.SetText in it.config && it.holds(label) }[index].config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    frames()
}
