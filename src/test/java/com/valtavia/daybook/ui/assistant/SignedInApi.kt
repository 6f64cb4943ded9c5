package com.valtavia.daybook.ui.assistant

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.TestLedger
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.LocalDataApi
import com.valtavia.daybook.network.ServerEndpoint
import com.valtavia.daybook.security.AppContext
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.SessionSnapshot
import com.valtavia.daybook.security.UserSessionSnapshot
import com.valtavia.daybook.stubs.FakeAndroidKeyStore
import com.valtavia.daybook.ui.ComposeHost
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.ContinuationInterceptor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * A signed-in DaybookApi over a MockWebServer, with LocalDataApi bound to the test ledger as
 * ui/DaybookApp.kt binds it. [answer] serves the server routes a test reaches (path without the
 * /daybook prefix).
 */
internal class SignedInApi(context: Context, val db: LedgerDatabase, answer: (RecordedRequest, String) -> MockResponse) {
    val server = MockWebServer()
    val api: DaybookApi

    init {
        FakeAndroidKeyStore.install()
        AppContext.setResolver(context.contentResolver)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request, request.path!!.removePrefix("/daybook"))
        }
        server.start()
        System.setProperty(ServerEndpoint.API_BASE_URL_PROPERTY, server.url("/daybook").toString())
        val now = Instant.now().epochSecond
        val keyStore = DeviceKeyStore().apply { generate(ByteArray(32), softwareTest = false) }
        val sessions = SecureSessionStore(context)
        sessions.saveEnrollment(EnrollmentSnapshot("r-1", DEVICE, TestLedger.SHOP, keyStore.publicJwk().thumbprint(), "ACTIVE", "reg-1", "1"))
        val bootCount = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        sessions.saveSession(SessionSnapshot("da-1", now + 900, DEVICE, TestLedger.SHOP, 1L, TestLedger.DATASET, "a-1", now, SystemClock.elapsedRealtime(), bootCount))
        sessions.saveUserSession(UserSessionSnapshot("ua-1", now + 900, "ur-1", now + 86_400, TestLedger.USER, TestLedger.SHOP, DEVICE, "m-1", "OWNER", validatedAtEpoch = now))
        api = DaybookApi(keyStore, sessions, signingCertificateSha256 = { "ab".repeat(32) })
        api.bindLocalData(
            LocalDataApi(
                db,
                { true },
                { query -> api.privateProcessingQuery(query, TestLedger.USER, TestLedger.SHOP) },
                { api.privateProcessingStatus(TestLedger.USER, TestLedger.SHOP) },
                { request -> api.privateProcessingRecognition(request, TestLedger.USER, TestLedger.SHOP) },
                epochs = { EpochSnapshot(1L, TestLedger.DATASET) },
                actorUserId = { TestLedger.USER },
            ),
            TestLedger.USER,
            TestLedger.SHOP,
        )
    }

    fun close() {
        System.clearProperty(ServerEndpoint.API_BASE_URL_PROPERTY)
        server.shutdown()
    }

    companion object {
        const val DEVICE = "5d7e9f10-2a3b-4c5d-8e6f-7a8b9c0d1e2f"
    }
}

/** Semantics nodes of every window (dialogs open windows of their own), not only the activity's. */
internal fun windowNodes(): List<SemanticsNode> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val instance = global.getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
    fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    return views.toList().mapNotNull(::root).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/** Clicks the node whose text (or a descendant's) is [label], in any window, and lets Compose settle. */
internal fun ComposeHost.click(label: String) {
    fun SemanticsNode.says(): Boolean = config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
        children.any { it.says() }
    // Frames come with the main looper's clock, so a window that has just opened may need a few.
    var node = windowNodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && it.says() }
    repeat(100) {
        if (node != null) return@repeat
        settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        node = windowNodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && it.says() }
    }
    requireNotNull(node) { "no \"$label\" to click" }.config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

/**
 * Runs the main looper, a frame at a time, until [done] holds; IO work of the code under test
 * finishes on other threads meanwhile.
 */
internal fun awaitMain(describe: () -> String = { "" }, done: () -> Boolean) {
    repeat(1_000) {
        if (done()) return
        Thread.sleep(5)
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }
    error("timed out ${describe()}")
}

/**
 * Compose runs effect coroutines (LaunchedEffect, a Dialog's window) on one process-wide main
 * dispatcher that keeps the Handler and Choreographer of the first test that used it; Robolectric
 * gives each test new ones. Point it at this test's before composing.
 */
internal fun refreshComposeMainDispatcher() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val choreographer = Choreographer.getInstance()
    fun Any.set(name: String, value: Any?) = javaClass.getDeclaredField(name).apply { isAccessible = true }.set(this, value)
    fun Any.get(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
    main.set("choreographer", choreographer)
    main.set("handler", Handler(Looper.getMainLooper()))
    main.set("scheduledTrampolineDispatch", false)
    main.set("scheduledFrameDispatch", false)
    (main.get("toRunTrampolined") as MutableCollection<*>).clear()
    (main.get("toRunOnFrame") as MutableList<*>).clear()
    main.get("frameClock").set("choreographer", choreographer)
}
