/*
 * Drives LocalLedgerMigration with an in-memory LocalMigrationSource whose export returns a JSON
 * object built by the export helper, and counts how often the source's end is called. The helper
 * fills counts and coverage for every core table, every archive table and two extra names, keeping
 * them equal to the rows it places in a single upsert event. One test migrates an empty export and
 * checks that the ledger stays empty while the shop profile is saved. The other migrates
 * customers, sales, receipts and one receivable, and checks the repository's sales, balances and
 * customers. It then reruns with an empty JSON object and expects the same notice with no end
 * call.
 */
package com.valtavia.daybook.data

import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.SecureSessionStore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The first-time migration replays the server's export into the new per-account ledger.
@RunWith(RobolectricTestRunner::class)
class LocalLedgerMigrationTest {
    private val context = RuntimeEnvironment.getApplication()
    // Built as ui/DaybookApp.kt builds it; nothing here reaches the network through it.
    private val api = DaybookApi(DeviceKeyStore(), SecureSessionStore(context), { "ab".repeat(32) })
    /**
     * A fresh ledger for the test account; JUnit builds a new instance per test, so each test
     * migrates into its own empty ledger.
     */
    private val db = TestLedger.open(context)
    /**
     * The attachment repository shares this ledger and is scoped to the same user and shop key the
     * ledger is opened for.
     */
    private val attachments = ReceiptAttachmentRepository(
        context, db, api, localOnly = true, scopeKey = LocalAccountScope.key(TestLedger.USER, TestLedger.SHOP),
    )

    /**
     * Closes the ledger opened by the field initialiser after every test.
     */
    @After fun tearDown() = db.close()

    // The export's shape as the server (and stubs/StandInServer) writes it: one snapshot event.
    private fun export(upserts: Map<String, List<JSONObject>>): JSONObject {
        // Only these tables receive upserts in the event's changes; archive tables and the two
        // extra names appear in counts and coverage, and archives get empty arrays.
        val core = listOf("customers", "documents", "document_lines", "document_evidence", "evidence_review_events", "receivable_accounts", "payment_events")
        val counts = JSONObject()
        val coverage = JSONObject()
        (core + LocalMigrationManifest.archiveTables + listOf("attachments", "assistant_chat_turns")).forEach {
            // A table missing from upserts counts 0, and stored always equals exported with status
            // COMPLETE; for example, two customers give counts.customers = 2 and coverage stored
            // 2, exported 2.
            val n = upserts[it]?.size ?: 0
            counts.put(it, n)
            coverage.put(it, JSONObject().put("stored", n).put("exported", n).put("status", "COMPLETE"))
        }
        // Core tables without rows still get an empty array, and tombstones are always empty.
        val changes = JSONObject().put("upserts", JSONObject(core.associateWith { JSONArray(upserts[it].orEmpty()) })).put("tombstones", JSONObject())
        // The profile object carries the shop name that the first test reads back from the private
        // store.
        return JSONObject().put("schema_version", 1).put("export_kind", "LOCAL_MIGRATION").put("storage_mode", "LOCAL_ONLY")
            .put("frozen", true).put("user_id", TestLedger.USER).put("shop_id", TestLedger.SHOP)
            .put("profile", JSONObject().put("id", TestLedger.SHOP).put("name", "분식집").put("version", 1))
            .put("events", JSONArray().put(JSONObject().put("seq", 1).put("mutation_id", UUID.randomUUID().toString()).put("changes", changes)))
            .put("counts", counts).put("coverage", coverage)
            .put("archives", JSONObject(LocalMigrationManifest.archiveTables.associateWith { JSONArray() }))
            .put("attachments", JSONObject().put("manifest", JSONArray()))
            .put("watermark", JSONObject().put("committed_seq", 0).put("shop_version", 1))
    }

    private suspend fun migrate(exported: JSONObject): Pair<String?, Int> {
        // Local to each call, so every migrate run starts counting end calls at 0.
        var ends = 0
        val source = object : LocalMigrationSource {
            override fun begin(userId: String, shopId: String) = Unit
            override fun end() { ends++ }
            override suspend fun export() = exported
            // Both exports here carry an empty attachment manifest, so download is not expected to
            // be called.
            override suspend fun download(id: String) = error("no attachments")
        }
        // Returns ensureComplete's notice paired with the number of end calls made during that
        // run.
        return LocalLedgerMigration(db, source, attachments).ensureComplete(TestLedger.USER, TestLedger.SHOP) to ends
    }

    @Test
    fun anEmptyExportLeavesAnEmptyLedgerMarkedComplete() = runBlocking<Unit> {
        // One migration of an empty export yields the completion notice and exactly one end call.
        assertEquals("장부와 고객 자료를 이 기기에 보관했습니다. 서버에 있던 이전 사본은 별도 정리가 필요합니다." to 1, migrate(export(emptyMap())))
        // The date range covers every four-digit year, so a size of 0 means no documents at all.
        assertEquals(0, db.dao().exportDocuments("0001-01-01", "9999-12-31").size)
        // The profile's name is stored in the private store under the shop-profile key.
        assertEquals("분식집", JSONObject(db.privateDao().value("shop-profile")!!.valueJson).getString("name"))
    }

    @Test
    fun salesAndCustomersArriveAndARerunDoesNotAskTheServerAgain() = runBlocking<Unit> {
        // Amounts in these helpers are written as strings, in the same form as the export's money
        // fields.
        fun customer(id: String, name: String) = JSONObject().put("id", id).put("name", name).put("version", 1).put("receivables_version", 1).put("archived_at", JSONObject.NULL)
        fun sale(id: String, amount: Int, customer: String?) = JSONObject().put("id", id).put("kind", "SALE").put("business_date", "2026-02-03")
            .put("gross_amount", "$amount").put("customer_id", customer ?: JSONObject.NULL).put("evidence_type", "NONE").put("tax_category", "UNKNOWN").put("version", 1)
        fun receipt(id: String, document: String, amount: Int) = JSONObject().put("id", id).put("source_document_id", document).put("amount", "$amount")
            .put("payment_method", "CASH").put("kind", "SALE_RECEIPT").put("business_date", "2026-02-03")
        val (kim, lee) = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        val (s1, s2, s3) = List(3) { UUID.randomUUID().toString() }
        val exported = export(mapOf(
            "customers" to listOf(customer(kim, "김민수"), customer(lee, "이영희")),
            "documents" to listOf(sale(s1, 8_000, null), sale(s2, 20_000, kim), sale(s3, 5_000, lee)),
            "payment_events" to listOf(receipt(UUID.randomUUID().toString(), s1, 8_000), receipt(UUID.randomUUID().toString(), s2, 12_000), receipt(UUID.randomUUID().toString(), s3, 5_000)),
            "receivable_accounts" to listOf(JSONObject().put("id", UUID.randomUUID().toString()).put("source_document_id", s2).put("customer_id", kim)
                .put("source_date", "2026-02-03").put("net_sale", "8000").put("net_opening", "0").put("net_received", "0").put("receivable", "8000").put("version", 1)),
        ))
        // The notice from the first run is kept for comparison with the rerun.
        val notice = migrate(exported).first
        val repo = TestLedger.repository(db)
        // Each sale's gross amount arrives unchanged.
        assertEquals(listOf(5_000L, 8_000L, 20_000L), repo.sales.first().map { it.grossAmount }.sorted())
        // Only the credit sale keeps a balance: 20,000 gross minus 12,000 received leaves 8,000,
        // matching the receivable's 8000. The 8,000 and 5,000 sales are fully received and are
        // dropped by the balance > 0 filter.
        assertEquals(listOf("김민수" to 8_000L), repo.balances.first().filter { it.balance > 0 }.map { it.customerName to it.balance })
        assertEquals(setOf("김민수", "이영희"), repo.customers.first().map { it.name }.toSet())
        // The rerun's export is an empty JSON object, yet the result is the first run's notice and
        // end is called zero times.
        assertEquals(notice to 0, migrate(JSONObject()))
    }
}
