/*
 * Builds a signed-in device for Robolectric screen tests, whose DaybookApi reads a local ledger
 * seeded with one taxed sale and one taxed expense. It also adds ComposeHost helpers that find
 * text and click it across every open window. The constructor order matters: the fake keystore is
 * installed and a device key generated before the enrollment and sessions are saved. LocalDataApi
 * is then built and bound to the api, and only after that are the shop profile and records
 * written. The helpers pump the main looper and walk each window's semantics tree, so tests can
 * wait on conditions and press texts shown in dialogs too.
 */
package com.valtavia.daybook.ui.screens

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.valtavia.daybook.data.Deductibility
import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.EvidenceReviewMethod
import com.valtavia.daybook.data.EvidenceReviewStatus
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerDatabaseFactory
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LocalPrivateStateEntity
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.SyncGeneration
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.data.TaxDetails
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.LocalDataApi
import com.valtavia.daybook.security.AppContext
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.SessionSnapshot
import com.valtavia.daybook.security.UserSessionSnapshot
import com.valtavia.daybook.stubs.FakeAndroidKeyStore
import com.valtavia.daybook.ui.ComposeHost
import java.io.IOException
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject

// A signed-in DaybookApi bound to an on-device ledger as ui/DaybookApp.kt binds it (writes allowed),
// holding a taxed cash sale of 11,000 (VAT 1,000) and a reviewed card expense of 5,500 (VAT 500).
// The assistant's server calls go to process and status (offline unless a test gives them).
internal class ScreenLedger(
    context: Context,
    date: String,
    process: (DaybookApi) -> suspend (JSONObject) -> JSONObject = { { throw IOException("offline") } },
    status: (DaybookApi) -> suspend () -> JSONObject = { { throw IOException("offline") } },
) {
    // Opened by its initializer before the init block runs, so the seed writes below go into this
    // same database; TaxScreensTest closes it in its teardown.
    val db: LedgerDatabase = LedgerDatabaseFactory.openLocal(context, USER, SHOP)
    val api: DaybookApi
    val local: LocalDataApi

    init {
        // Installed first, so the DeviceKeyStore created below generates its key through the fake
        // provider.
        FakeAndroidKeyStore.install()
        AppContext.setResolver(context.contentResolver)
        val now = Instant.now().epochSecond
        // The enrollment below stores this key's public JWK thumbprint, tying the saved
        // registration to the key store handed to the api.
        val keyStore = DeviceKeyStore().apply { generate(ByteArray(32), softwareTest = false) }
        val sessions = SecureSessionStore(context)
        sessions.saveEnrollment(EnrollmentSnapshot("r-1", DEVICE, SHOP, keyStore.publicJwk().thumbprint(), "ACTIVE", "reg-1", "1"))
        // Falls back to -1 when the setting is absent, and is stored in the session next to the
        // elapsed-realtime reading.
        val bootCount = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        // The device session expires 900 seconds (15 minutes) from now; the user session below has
        // the same first expiry and a second one 86,400 seconds (one day) out.
        sessions.saveSession(SessionSnapshot("da-1", now + 900, DEVICE, SHOP, 1L, DATASET, "a-1", now, SystemClock.elapsedRealtime(), bootCount))
        sessions.saveUserSession(UserSessionSnapshot("ua-1", now + 900, "ur-1", now + 86_400, USER, SHOP, DEVICE, "m-1", "OWNER", validatedAtEpoch = now))
        api = DaybookApi(keyStore, sessions, signingCertificateSha256 = { "ab".repeat(32) })
        // Each factory is called once here with the api, and the functions it returns are what
        // LocalDataApi calls.
        local = LocalDataApi(db, { true }, process(api), status(api), epochs = { EpochSnapshot(1L, DATASET) }, actorUserId = { USER })
        api.bindLocalData(local, USER, SHOP)
        // Used only to post the seed records and not kept, so tests see these records through api
        // and local.
        val ledger = LedgerRepository(db, { EpochSnapshot(1L, DATASET) }, { true }, { SyncGeneration(DATASET, 1L, DATASET) }, { false }, { null }, localOnly = true)
        runBlocking {
            // The shop profile goes in before the records, as version 1 with an unknown default
            // tax category.
            db.privateDao().put(LocalPrivateStateEntity("shop-profile", """{"name":"우리가게","business_type":"INDIVIDUAL_GENERAL","ledger_start_date":"2026-01-01","default_tax_category":"UNKNOWN","version":1}""", 1L))
            ledger.postSale(11_000, 11_000, PaymentMethod.CASH, null, EvidenceType.NONE, date, null, taxable(11_000, 1_000))
            ledger.postExpense(5_500, PaymentMethod.CARD, ExpenseBucket.PURCHASE, EvidenceType.CARD_SLIP, date, "재료", taxable(5_500, 500, reviewed = true))
        }
    }

    // Net is gross minus VAT: 11,000 with 1,000 VAT gives 10,000 net, and 5,500 with 500 gives
    // 5,000. Only a reviewed record gets the review timestamp, the manual method and eligible
    // deductibility. Otherwise status and deductibility stay unreviewed, the method is NONE and
    // the timestamp is null.
    private fun taxable(gross: Long, vat: Long, reviewed: Boolean = false) = TaxDetails(
        TaxCategory.TAXABLE, gross - vat, vat, 0, "KR-VAT-2026-GENERAL-V1",
        if (reviewed) EvidenceReviewStatus.REVIEWED else EvidenceReviewStatus.UNREVIEWED,
        if (reviewed) "2026-03-10T09:00:00Z" else null, null,
        if (reviewed) EvidenceReviewMethod.MANUAL else EvidenceReviewMethod.NONE,
        if (reviewed) Deductibility.ELIGIBLE else Deductibility.UNREVIEWED,
    )

    companion object {
        const val USER = "11111111-1111-4111-8111-111111111111"
        const val SHOP = "22222222-2222-4222-8222-222222222222"
        const val DATASET = "33333333-3333-4333-8333-333333333333"
        const val DEVICE = "44444444-4444-4444-8444-444444444444"
    }
}

// Settles and lets a frame pass, so layouts that compose their content while measuring catch up.
internal fun ComposeHost.pump() {
    // settle() runs first, then the main looper advances 20 ms of clock time so posted frame
    // callbacks and delayed work run.
    settle()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
}

// The screens' work runs on the main looper and Room's threads: settle until the condition holds.
// A generous deadline: the machine may be busy with other builds.
internal fun ComposeHost.await(what: String, condition: () -> Boolean) {
    // 60,000,000,000 ns is 60 seconds of wall time; each round pumps, checks, then sleeps 10 ms so
    // other threads can progress.
    val deadline = System.nanoTime() + 60_000_000_000L
    while (System.nanoTime() < deadline) {
        pump()
        if (condition()) return
        Thread.sleep(10)
    }
    // The failure lists every text on screen, to show what was rendered instead.
    throw AssertionError("timed out waiting for $what; screen: ${screenTexts()}")
}

// The nodes of every window: dialogs open windows of their own.
internal fun ComposeHost.allNodes(): List<SemanticsNode> {
    // Reads WindowManagerGlobal's private mViews list by reflection; it holds the root view of
    // each window.
    @Suppress("UNCHECKED_CAST")
    val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        .get(WindowManagerGlobal.getInstance()) as List<View>
    // Depth-first search for the first ViewRootForTest at or under a view; views without one are
    // dropped by mapNotNull.
    fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
    // Pre-order from the unmerged root: a node comes before its children, and merged descendants
    // are listed as separate nodes.
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    return views.mapNotNull(::root).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/**
 * A node without a Text property yields an empty list.
 */
private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

internal fun ComposeHost.screenTexts() = allNodes().flatMap { it.texts() }

internal fun ComposeHost.shows(text: String) = text in screenTexts()

// Clicks the node that shows the text, or the nearest clickable node above it.
internal fun ComposeHost.press(text: String) {
    pump()
    // Takes the first node, in window order and then pre-order, whose texts contain exactly this
    // string.
    var node: SemanticsNode? = allNodes().firstOrNull { text in it.texts() }
        ?: throw AssertionError("no \"$text\" on screen: ${screenTexts()}")
    // Climbs parents until a node has OnClick; passing the root leaves node null, which
    // requireNotNull turns into a failure.
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    requireNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "\"$text\" is not clickable" }.invoke()
    // Pumps again so the click's effects are composed before the caller checks the screen.
    pump()
}
