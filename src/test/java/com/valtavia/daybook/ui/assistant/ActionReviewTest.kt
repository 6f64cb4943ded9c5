/*
 * Tests the review dialog for an assistant-proposed sale. The test writes a signed draft into the
 * chat archive, opens AssistantActionReviewDialog in a ComposeHost, and drives it through the
 * semantics tree by text and click actions. It checks that saving stays disabled until the missing
 * fields are settled and the confirmation box is ticked, and that an action committed once cannot
 * be saved again. It also checks that a draft changed in the archive must be confirmed again, and
 * that a draft loads under a signed-in app's session. The mock server answers 404 to every
 * request.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.valtavia.daybook.data.AssistantActionAuthorization
import com.valtavia.daybook.data.AssistantActionCommitSnapshot
import com.valtavia.daybook.data.AssistantActionRuntimeContext
import com.valtavia.daybook.data.AssistantActionScope
import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LocalPrivateStateEntity
import com.valtavia.daybook.data.SyncGeneration
import com.valtavia.daybook.data.TestLedger
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.ui.ComposeHost
import com.valtavia.daybook.ui.screens.SignedInApp
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// An AI-proposed sale is reviewed in AssistantActionReviewDialog and committed to the ledger,
// the draft read back from the chat archive through LocalDataApi as the app reads it.
@RunWith(RobolectricTestRunner::class)
class ActionReviewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = TestLedger.open(context)
    /**
     * Every request that reaches this server gets a 404.
     */
    private val server = SignedInApi(context, db) { _, _ -> MockResponse().setResponseCode(404) }
    private val chatId = UUID.randomUUID().toString()
    private val authEpoch = UUID.randomUUID().toString()
    /**
     * Writer epoch 1, the test dataset as dataset epoch, a random auth epoch and configuration
     * version 3; proposedSale copies these into the authorization.
     */
    private val runtime = AssistantActionRuntimeContext(TestLedger.SHOP, TestLedger.USER, SignedInApi.DEVICE, chatId, 1L, TestLedger.DATASET, authEpoch, 3)
    /**
     * Builds a fresh snapshot on each call, stamped with the current time, so a commit falls
     * inside the draft's window of now minus 60 s to now plus 600 s.
     */
    private val snapshot = { AssistantActionCommitSnapshot(runtime, System.currentTimeMillis(), true, SyncGeneration(TestLedger.DATASET, 1L, authEpoch)) }
    /**
     * The generation here has the same dataset, writer epoch and auth epoch as runtime and
     * snapshot, so the draft's epochs match the repository's.
     */
    private val repository = LedgerRepository(
        db, { EpochSnapshot(1L, TestLedger.DATASET) }, { true }, { SyncGeneration(TestLedger.DATASET, 1L, authEpoch) }, { false }, snapshot, localOnly = true,
    )

    init {
        refreshComposeMainDispatcher()
    }

    @After
    fun tearDown() {
        server.close()
        db.close()
    }

    // A touch-confirmed sale draft as the server proposes it, kept in the chat archive.
    private fun proposedSale(
        runtime: AssistantActionRuntimeContext = this.runtime, db: LedgerDatabase = this.db, gross: String = "15000", actionId: String = UUID.randomUUID().toString(),
    ): AssistantProposedAction {
        val now = Instant.now()
        // tax_category and evidence_type are null and also listed as missing, which is why the
        // tests click one choice for each before saving.
        val payload = mapOf(
            "gross_amount" to gross, "initial_receipt_amount" to gross, "business_date" to "2026-03-02", "payment_method" to "CASH",
            "customer_id" to null, "memo" to null, "tax_category" to null, "evidence_type" to null,
        )
        // The draft was created 60 seconds ago and expires in 600 seconds, so it stays valid while
        // the test runs.
        val unsigned = AssistantActionAuthorization(
            actionId, UUID.randomUUID().toString(), "POST_SALE", AssistantActionScope(runtime.shopId, runtime.userId, runtime.deviceId, chatId),
            payload, emptyMap(), runtime.writerEpoch, runtime.datasetEpoch, runtime.authEpoch, 3, now.minusSeconds(60).toString(), now.plusSeconds(600).toString(), "", setOf("tax_category", "evidence_type"), "PROPOSED",
        )
        // The hash is computed from the copy with the empty hash, then set, so the stored hash
        // matches the other fields.
        val auth = unsigned.copy(canonicalPayloadHash = unsigned.computedHash())
        // The wire JSON repeats the authorization field by field under snake_case keys. Null
        // values go in as JSONObject.NULL, because org.json drops a key that is put with a plain
        // null.
        val wire = JSONObject().put("action_id", auth.actionId).put("request_id", auth.requestId).put("type", auth.actionType)
            .put("scope", JSONObject().put("shop_id", runtime.shopId).put("user_id", runtime.userId).put("device_id", runtime.deviceId).put("chat_id", chatId))
            .put("draft_payload", JSONObject().apply { payload.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } })
            .put("expected_versions", JSONObject()).put("writer_epoch", runtime.writerEpoch).put("dataset_epoch", runtime.datasetEpoch).put("auth_epoch", runtime.authEpoch)
            .put("configuration_version", 3).put("created_at", auth.createdAt).put("expires_at", auth.expiresAt)
            .put("canonical_payload_hash", auth.canonicalPayloadHash).put("missing_fields", JSONArray(listOf("tax_category", "evidence_type")))
            .put("status", "PROPOSED").put("summary", "현금 매출 15,000원")
        // The archive holds one chat, whose single turn has a reply carrying this one proposed
        // action.
        val chats = JSONArray().put(JSONObject().put("chat", JSONObject().put("id", chatId))
            .put("turns", JSONArray().put(JSONObject().put("reply", JSONObject().put("proposed_actions", JSONArray().put(wire))))))
        // Written under a fixed key, so a later call writes the same key again and replaces the
        // archive; the reload test depends on this.
        runBlocking { db.privateDao().put(LocalPrivateStateEntity("archive:assistant_chats", chats.toString(), 1)) }
        // The dialog gets an action parsed from the same wire object, so the dialog and the
        // archive start out identical.
        return AssistantProposedAction.parse(wire)
    }

    /**
     * Waits until the dialog heading is showing and the loading text is gone, which means the
     * draft check has finished.
     */
    private fun loaded() = awaitMain {
        windowNodes().any { it.says("장부에 저장하기 전 확인") } && windowNodes().none { it.says("최신 초안을 확인하고 있습니다…") }
    }


    /**
     * Exact match on a node's own, unmerged text, not a substring match.
     */
    private fun androidx.compose.ui.semantics.SemanticsNode.says(text: String) =
        config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }

    /**
     * Finds the one clickable node that has a child with the save label. The button counts as
     * enabled when it lacks the Disabled property, and single fails the test if zero or several
     * nodes match.
     */
    private fun saveEnabled() = windowNodes().single { node -> node.config.getOrNull(SemanticsActions.OnClick) != null && node.children.any { it.says("확인하고 저장") } }
        .config.getOrNull(SemanticsProperties.Disabled) == null

    // The confirmation checkbox carries no text of its own.
    private fun tickConfirmation() = windowNodes().single { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        .config[SemanticsActions.OnClick].action!!.invoke()

    @Test
    fun aProposedSaleIsCommittedOnceAndASecondCommitIsRefused() {
        val action = proposedSale()
        // Changing round changes the key, so Compose drops the dialog's state and builds it again.
        var round by mutableIntStateOf(1)
        // Each round opens the dialog anew for the same action.
        val host = ComposeHost { key(round) { AssistantActionReviewDialog(action, server.api, repository, true, snapshot, {}, {}) } }
        // apply returns the host itself, so first and second refer to the same ComposeHost.
        val first = host.apply { loaded() }
        assertFalse(saveEnabled())
        // One click for each missing field.
        first.click("미확인으로 저장")
        first.click("증빙 없음")
        tickConfirmation()
        // Flushes the state change from the tick before checking the button.
        first.settle()
        assertTrue(saveEnabled())
        first.click("확인하고 저장")
        awaitMain { windowNodes().any { it.says("기기 장부에 저장했습니다.") } }
        // Exactly one sale, of 15,000, reached the ledger.
        assertEquals(listOf(15_000L), runBlocking { repository.sales.first() }.map { it.grossAmount })

        // The same action again: the archive now reports it confirmed and nothing can be saved.
        round = 2
        // settle applies the change of round, then loaded waits for the rebuilt dialog to finish
        // its check.
        val second = host.apply { settle(); loaded() }
        assertTrue(windowNodes().any { it.says("이 초안은 이미 처리되었습니다. 장부 내역에서 결과를 확인해 주세요.") })
        second.click("미확인으로 저장")
        // Even after a choice is made, the save button stays disabled for a processed draft.
        assertFalse(saveEnabled())
        // Still one sale: the second round wrote nothing.
        assertEquals(1, runBlocking { repository.sales.first() }.size)
    }

    @Test
    fun aDraftThatChangedWhenReloadedMustBeConfirmedAgain() {
        val action = proposedSale()
        val host = ComposeHost { AssistantActionReviewDialog(action, server.api, repository, true, snapshot, {}, {}) }.apply { loaded() }
        host.click("미확인으로 저장")
        host.click("증빙 없음")
        tickConfirmation()
        host.settle()
        assertTrue(saveEnabled())
        // Rewrites the archive for the same action id with a gross of 20,000, while the open
        // dialog still holds 15,000.
        proposedSale(gross = "20000", actionId = action.actionId)
        host.click("최신 초안 다시 확인")
        awaitMain { windowNodes().any { it.says("20,000원") } }
        // The earlier tick no longer counts once the draft has changed.
        assertFalse(saveEnabled())
    }

    @Test
    fun aSaleProposedInTheStandInServersSessionLoadsForReview() = SignedInApp().use { app ->
        val session = app.sessions.session()!!
        val standIn = AssistantActionRuntimeContext(session.shopId, app.user.userId, session.deviceId, chatId, session.writerEpoch, session.datasetEpoch, session.authEpoch, 3)
        val action = proposedSale(standIn, app.db)
        // Same argument order as the other SyncGeneration calls here: dataset epoch, writer epoch,
        // auth epoch.
        val generation = SyncGeneration(session.datasetEpoch, session.writerEpoch, session.authEpoch)
        ComposeHost { AssistantActionReviewDialog(action, app.api, app.repo, true, { AssistantActionCommitSnapshot(standIn, System.currentTimeMillis(), true, generation) }, {}, {}) }
        loaded()
        // The amount appears with a thousands separator.
        assertTrue(windowNodes().any { it.says("15,000원") })
    }
}
