/*
 * Drives LocalDataApi.handle with a path, a method and a JSON body over one local LedgerDatabase,
 * while a LedgerRepository on the same database posts the sales, expenses and customers that the
 * routes then read. setUp opens the database, builds both objects with writes allowed and stores a
 * shop profile row before any test runs, and tearDown closes the database again. Each test covers
 * one group of routes: the VAT preview and form, income form snapshots with revisions and a
 * fingerprint check, tax drafts, recurring templates from creation through confirmation and
 * deactivation, CSV import preview and confirm, and the shop profile with its customers.
 */
package com.valtavia.daybook.network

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
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Through LocalDataApi.handle as ui/DaybookApp.kt builds it over LedgerDatabaseFactory.openLocal,
// writes behind the licence check (mayWrite = { true }); the ledger is filled through LedgerRepository.
@RunWith(RobolectricTestRunner::class)
class LocalDataApiTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same epoch object is returned to both LocalDataApi and LedgerRepository, so both work
     * under one writer epoch and one dataset id.
     */
    private val epoch = EpochSnapshot(1L, DATASET)
    private lateinit var db: LedgerDatabase
    private lateinit var local: LocalDataApi
    private lateinit var ledger: LedgerRepository

    @Before
    fun setUp() = runBlocking {
        db = LedgerDatabaseFactory.openLocal(context, USER, SHOP)
        // The second argument always returns true, so every write route passes its permission
        // check; actorUserId supplies USER, which the snapshot test later reads back as
        // created_by_user_id.
        local = LocalDataApi(db, { true }, epochs = { epoch }, actorUserId = { USER })
        // The repository shares db with local, so whatever postSale, postExpense and
        // upsertCustomer write is what the tax, recurring and customer routes read back.
        ledger = LedgerRepository(db, { epoch }, { true }, { SyncGeneration(DATASET, 1L, DATASET) }, { false }, { null }, localOnly = true)
        // The profile the first-launch migration stores.
        db.privateDao().put(LocalPrivateStateEntity("shop-profile", PROFILE, 1))
    }

    @After
    fun tearDown() = db.close()

    /**
     * Passes the body as its JSON text, or null when there is no body. requireNotNull turns a null
     * reply from handle into an IllegalArgumentException.
     */
    private fun call(path: String, method: String = "GET", body: Any? = null): JSONObject =
        runBlocking { requireNotNull(local.handle(path, method, body?.toString())) }

    /**
     * Builds TaxDetails for a taxable amount, with the supply value taken as gross minus VAT, so
     * taxable(11_000, 1_000) gives 10_000 and 1_000. The reviewed flag switches the review status,
     * review time, method and deductibility together.
     */
    private fun taxable(gross: Long, vat: Long, reviewed: Boolean = false) = TaxDetails(
        TaxCategory.TAXABLE, gross - vat, vat, 0, "KR-VAT-2026-GENERAL-V1",
        if (reviewed) EvidenceReviewStatus.REVIEWED else EvidenceReviewStatus.UNREVIEWED,
        if (reviewed) "2026-03-10T09:00:00Z" else null, null,
        if (reviewed) EvidenceReviewMethod.MANUAL else EvidenceReviewMethod.NONE,
        if (reviewed) Deductibility.ELIGIBLE else Deductibility.UNREVIEWED,
    )

    @Test
    fun vatPreviewAndFormGiveThePayableOfTaxedSalesAndExpenses() = runBlocking<Unit> {
        // A cash sale of 11_000 with no evidence, 1_000 of it VAT, which becomes the output VAT.
        ledger.postSale(11_000, 11_000, PaymentMethod.CASH, null, EvidenceType.NONE, "2026-03-10", null, taxable(11_000, 1_000))
        // A card-slip expense of 5_500 with 500 VAT, marked reviewed and eligible; its VAT shows
        // up below as confirmed eligible input VAT.
        ledger.postExpense(5_500, PaymentMethod.CARD, ExpenseBucket.PURCHASE, EvidenceType.CARD_SLIP, "2026-03-11", "재료", taxable(5_500, 500, reviewed = true))
        val period = JSONObject().put("period_start", "2026-01-01").put("period_end", "2026-06-30")

        val preview = call("/api/v1/tax/vat/preview", "POST", period)
        // Worked payable: 1_000 output VAT minus 500 eligible input VAT gives a basic difference
        // of 500, and the status marks the figure as reference only.
        assertEquals(listOf("1000", "500", "500", "REFERENCE_ONLY"), listOf("confirmed_output_vat", "confirmed_eligible_input_vat", "basic_difference", "status").map(preview::getString))

        // The period is copied through its JSON text, so adding mode, note and fields does not
        // change the object the preview used. The form starts from the empty field set in LEDGER
        // mode, and the ledger fills the rows.
        val form = call("/api/v1/tax/vat/form", "POST", JSONObject(period.toString()).put("mode", "LEDGER").put("note", "")
            .put("form_fields", JoytaxVatFormCalculation.emptyInput()))
        // Sale without evidence: row s4; card-slip purchase with deductible VAT: row o40.
        assertEquals(listOf("10000", "5000"), listOf("s4", "o40").map(form.getJSONObject("form_fields")::getString))
        // No fields were adjusted by hand, so the adjusted difference equals the basic one, 500.
        assertEquals(listOf("500", "500", "REFERENCE_ONLY"), listOf("basic_difference", "adjusted_difference", "status").map(form::getString))
    }

    @Test
    fun incomeFormIsCalculatedSavedOpenedAndRevised() = runBlocking<Unit> {
        // A 30_000 cash sale with no tax details, which the income form reports as revenue.
        ledger.postSale(30_000, 30_000, PaymentMethod.CASH, null, EvidenceType.NONE, "2026-03-10", null)
        val input = JSONObject().put("tax_year", 2026).put("mode", "LEDGER").put("form_fields", JoytaxIncomeTaxCalculation.emptyInput(2026)).put("note", "")
        val form = call("/api/v1/tax/income/form", "POST", input)
        // The route returns its normalized input with revenue filled from the ledger, and that
        // object is what save stores below.
        assertEquals("30000", form.getJSONObject("normalized_input").getJSONObject("form_fields").getString("revenue"))

        // Each call sends a new request id, an optional parent (JSON null when absent) and the
        // fingerprint the form returned for the ledger as it stood then.
        fun save(parent: String?) = call(
            "/api/v1/tax/snapshots", "POST",
            JSONObject().put("request_id", UUID.randomUUID().toString()).put("calculation_kind", "INCOME_FORM")
                .put("input", form.getJSONObject("normalized_input")).put("parent_snapshot_id", parent ?: JSONObject.NULL)
                .put("expected_calculation_fingerprint", form.getString("calculation_fingerprint")),
        )
        // A first save with no parent becomes revision 1.
        val saved = save(null)
        val opened = call("/api/v1/tax/snapshots/${saved.getString("id")}")
        assertEquals(listOf(saved.getString("id"), 1, USER), listOf(opened.getString("id"), opened.getInt("revision"), opened.getString("created_by_user_id")))
        // Saving again with the first id as parent yields revision 2 that points back at it, and
        // the snapshot list then holds both.
        val revised = save(saved.getString("id"))
        assertEquals(listOf(2, saved.getString("id")), listOf(revised.getInt("revision"), revised.getString("parent_snapshot_id")))
        assertEquals(2, call("/api/v1/tax/snapshots").getJSONArray("snapshots").length())

        // The ledger changed after the screen calculated: saving the old fingerprint is refused.
        ledger.postSale(1_000, 1_000, PaymentMethod.CASH, null, EvidenceType.NONE, "2026-03-11", null)
        // save(null) sends the same input and fingerprint as before, with only a new request id,
        // so the only thing that differs is the extra sale in the ledger.
        assertThrows(IllegalArgumentException::class.java) { save(null) }
    }

    @Test
    fun taxDraftIsSavedAndReadBack() {
        val draft = JSONObject().put("period_start", "2026-01-01").put("note", "1기 예정")
        // The VAT form draft is written under a draft key and read back from the same path by GET.
        call("/api/v1/tax/form/draft", "PUT", JSONObject().put("draft", draft))
        assertEquals("1기 예정", call("/api/v1/tax/form/draft").getJSONObject("draft").getString("note"))
        // The income form draft was never written, so its draft field reads as JSON null.
        assertEquals(JSONObject.NULL, call("/api/v1/tax/income/form/draft").get("draft"))
    }

    @Test
    fun recurringTemplateToConfirmedExpenseAndDeactivation() = runBlocking<Unit> {
        val templateId = UUID.randomUUID().toString()
        // A monthly template of 500_000 with day 5, starting on the first of a month, so that
        // month's occurrence falls on its fifth day; a new template starts at version 1.
        val created = call("/api/v1/recurring/templates", "POST",
            RecurringTemplateInput(templateId, "월세", 500_000, ExpenseBucket.OPERATING_EXPENSE, 5, "2026-03-01").toWire())
        assertEquals(1, created.getInt("version"))
        assertEquals(templateId, call("/api/v1/recurring/templates").getJSONArray("templates").getJSONObject(0).getString("id"))
        // Listing one month's occurrences expands the template into a single PLANNED entry on day
        // 5.
        val planned = call("/api/v1/recurring/occurrences?from=2026-03-01&to=2026-03-31").getJSONArray("occurrences").getJSONObject(0)
        assertEquals(listOf("2026-03-05", "PLANNED"), listOf(planned.getString("occurrence_date"), planned.getString("state")))

        val documentId = UUID.randomUUID().toString()
        // The confirmation carries documentId, which the next assertion finds as the id of the
        // only expense, along with the occurrence date, the amount and TRANSFER as the payment
        // method.
        val confirmed = call("/api/v1/recurring/occurrences/confirm", "POST", RecurringOccurrenceConfirmation(
            UUID.randomUUID().toString(), templateId, "2026-03-05", 1, documentId, UUID.randomUUID().toString(),
            500_000, PaymentMethod.TRANSFER, "2026-03-05", "3월 월세",
        ).toWire())
        assertEquals("APPLIED", confirmed.getString("status"))
        // Exactly one expense exists, with documentId as its id and the full 500_000 as its gross
        // amount.
        assertEquals(listOf(documentId to 500_000L), ledger.expenses.first().map { it.id to it.grossAmount })
        // Once confirmed, the same occurrence reports RECORDED instead of PLANNED.
        assertEquals("RECORDED", call("/api/v1/recurring/occurrences?from=2026-03-01&to=2026-03-31").getJSONArray("occurrences").getJSONObject(0).getString("state"))

        // Taken from the real clock in the Asia/Seoul zone as the first day of next month, so the
        // effective month is always ahead of the day the test runs.
        val nextMonth = LocalDate.now(ZoneId.of("Asia/Seoul")).plusMonths(1).withDayOfMonth(1)
        val stopped = call("/api/v1/recurring/templates/$templateId/deactivate", "POST",
            JSONObject().put("expected_version", 1).put("effective_from_month", nextMonth.toString()))
        // Deactivation with expected_version 1 clears active and raises the version to 2.
        assertEquals(listOf(false, 2), listOf(stopped.getBoolean("active"), stopped.getInt("version")))
    }

    @Test
    fun csvImportPreviewsConfirmsAndReportsAMalformedRow() = runBlocking<Unit> {
        // Adds the fixed header line and Base64-encodes the whole text, the form the csv_base64
        // field carries.
        fun base64(rows: String) = Base64.getEncoder().encodeToString(
            "record_type,business_date,gross_amount,payment_method,expense_bucket,customer_id,memo\n$rows".toByteArray(),
        )
        // Two valid expense rows, 12_000 + 8_000 = 20_000, which the preview reports as
        // totalExpenses.
        val csv = base64("EXPENSE,2026-03-02,12000,CASH,PURCHASE,,채소\nEXPENSE,2026-03-03,8000,CARD,OPERATING_EXPENSE,,전기\n")
        val preview = CsvImportPreview.parse(call("/api/v1/imports/csv/preview", "POST", JSONObject().put("csv_base64", csv)))
        assertEquals(Triple(2, 2, 20_000L), Triple(preview.rowCount, preview.validRowCount, preview.totalExpenses))
        // The confirm sends the same Base64 text together with the token the preview returned.
        val result = call("/api/v1/imports/csv/confirm", "POST", JSONObject().put("request_id", UUID.randomUUID().toString())
            .put("preview_token", preview.token).put("csv_base64", csv))
        assertEquals("APPLIED", result.getString("status"))
        assertEquals(setOf("채소" to 12_000L, "전기" to 8_000L), ledger.expenses.first().map { it.memo to it.grossAmount }.toSet())
        // The preview is spent: a second confirm under a new request id imports nothing again.
        assertThrows(IllegalArgumentException::class.java) {
            call("/api/v1/imports/csv/confirm", "POST", JSONObject().put("request_id", UUID.randomUUID().toString())
                .put("preview_token", preview.token).put("csv_base64", csv))
        }
        // The refused second confirm left the ledger holding only the two imported expenses.
        assertEquals(2, ledger.expenses.first().size)

        // One row with a day that does not exist and a negative amount; both errors are reported
        // on that row, in column order.
        val malformed = base64("EXPENSE,2026-02-30,-5,CASH,PURCHASE,,\n")
        val rejected = CsvImportPreview.parse(call("/api/v1/imports/csv/preview", "POST", JSONObject().put("csv_base64", malformed)))
        assertEquals(listOf("INVALID_BUSINESS_DATE", "INVALID_GROSS_AMOUNT"), rejected.rows.single().errors)
        // A preview whose row has errors cannot be confirmed, even with its own token.
        assertThrows(IllegalArgumentException::class.java) {
            call("/api/v1/imports/csv/confirm", "POST", JSONObject().put("request_id", UUID.randomUUID().toString())
                .put("preview_token", rejected.token).put("csv_base64", malformed))
        }
    }

    @Test
    fun shopProfileAndCustomersAreReadFromTheLedger() = runBlocking<Unit> {
        // A customer row written through the repository, whose name, phone and note the customers
        // route returns as they were stored.
        ledger.upsertCustomer(null, "김영수", "010-2222-3333", "단골", false)
        // business_type comes from the profile JSON that setUp stored, not from the ledger
        // entries.
        assertEquals("INDIVIDUAL_GENERAL", call("/api/v1/shop/profile").getString("business_type"))
        val customer = call("/api/v1/customers").getJSONArray("customers").getJSONObject(0)
        assertEquals(listOf("김영수", "010-2222-3333", "단골"), listOf("name", "phone", "note").map(customer::getString))
    }

    private companion object {
        const val USER = "11111111-1111-4111-8111-111111111111"
        const val SHOP = "22222222-2222-4222-8222-222222222222"
        const val DATASET = "33333333-3333-4333-8333-333333333333"
        /**
         * The JSON held in the shop-profile private state row, read back by /api/v1/shop/profile.
         */
        const val PROFILE = """{"business_type":"INDIVIDUAL_GENERAL","ledger_start_date":"2026-01-01","version":1}"""
    }
}
