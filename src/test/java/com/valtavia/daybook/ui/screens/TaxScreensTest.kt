/*
 * Composes the VAT preview, the VAT form and the income-tax form against a ScreenLedger api. Each
 * test checks both the state objects the screens remember and the texts they show. Each test
 * builds the ledger first and stores it so tearDown can close its database, then awaits flags on
 * the state captured from composition. Buttons are pressed by their shown text, while tabs and
 * years are switched on the state directly. Saved snapshots are reopened from the saved tab and
 * turned into a new revision whose form fields come back from the snapshot.
 */
package com.valtavia.daybook.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.valtavia.daybook.data.TestLedger
import com.valtavia.daybook.stubs.ShadowPdfDocument
import com.valtavia.daybook.ui.ComposeHost
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The VAT preview, the VAT reference form and the income-tax form as PageContent shows
// them, over a DaybookApi bound to an on-device ledger with taxed sales and expenses.
@RunWith(RobolectricTestRunner::class)
// A tall window, so the lazy pages compose every card at once.
@Config(shadows = [ShadowPdfDocument::class], qualifiers = "w1000dp-h8000dp")
class TaxScreensTest {
    private val context = RuntimeEnvironment.getApplication().also { TestLedger.forgetFileProviderRoots() }
    /**
     * Set by each test as its ledger is built, so tearDown closes that database even when the test
     * fails.
     */
    private var ledger: ScreenLedger? = null

    @After fun tearDown() { ledger?.db?.close() }

    /**
     * Takes the chooser the share started and reads its inner EXTRA_INTENT. It then checks that
     * the file at the stream URI's path, under the cache directory, begins with the PDF header.
     */
    private fun sharedPdf(host: ComposeHost): File {
        val chooser = shadowOf(host.activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        return File(context.cacheDir, uri.path!!).also { assertTrue(it.readBytes().decodeToString().startsWith("%PDF-")) }
    }

    @Test
    fun vatPreviewShowsThePayableOfThePeriod() {
        val api = ScreenLedger(context, "2026-03-10").also { ledger = it }.api
        lateinit var state: JoytaxVatPreviewState
        val host = ComposeHost {
            // The clock is pinned, so the preview period ends on the fixed day checked below.
            state = rememberJoytaxVatPreviewState(api, today = { LocalDate.of(2026, 3, 15) })
            JoytaxVatPreviewWorkspace(api, {}, {}, {}, state)
        }
        // Waits on state rather than text: result is set once the preview has been computed.
        host.await("the preview") { state.result != null }
        val calculation = state.result!!.getJSONObject("calculation")
        // Output VAT 1,000 less the reviewed input VAT 500.
        assertEquals("500", calculation.getString("payable"))
        assertTrue(host.shows("2026-01-01 ~ 2026-03-15 · 이 기기 장부 기준"))
        assertTrue(host.shows("최종 참고액"))
        // The final amount is formatted with wonText from the result itself, so the check does not
        // assume its value.
        assertTrue(host.shows(wonText(calculation.getString("payable_after").toBigInteger())))
        assertTrue(host.shows("500원"))
    }

    @Test
    fun vatFormCalculatesSavesReopensAndWritesItsPdf() {
        // Records are dated at the default period's start, so they fall inside the period the form
        // calculates.
        val period = TaxFormFields.defaults()
        val api = ScreenLedger(context, period.periodStart).also { ledger = it }.api
        lateinit var state: TaxFormWorkspaceState
        val host = ComposeHost {
            state = rememberTaxFormWorkspaceState(api)
            TaxFormScreen(api, state)
        }
        // Waits for the workspace to finish restoring and go idle before anything is pressed.
        host.await("the restored form") { state.initialized && !state.busy }
        host.press("계산")
        host.await("the ledger calculation") { state.result != null && !state.busy }
        assertEquals("500", state.result!!.getString("adjusted_difference"))
        assertTrue(host.shows("500원"))

        host.press("참고본 저장")
        host.await("the saved snapshot") { state.snapshots.size == 1 && !state.busy }
        // The first save is revision 1, as both the message and the saved-list label pressed next
        // show.
        assertTrue(state.message!!.startsWith("계산 참고본 revision 1"))
        // Switched on the state directly, not through the tab control.
        state.setTab("SAVED")
        host.press("부가세 신고서 · revision 1")
        host.await("the opened snapshot") { state.selectedSnapshot != null }
        host.press("PDF 공유")
        sharedPdf(host)
        host.press("수정하여 새 revision")
        // Starting a new revision returns to the calculator tab, with the saved snapshot as its
        // parent and its fields reloaded.
        assertEquals("CALCULATOR" to state.snapshots.single().id, state.activeTab to state.editingParentSnapshotId)
        assertEquals("10000", state.formFields["s4"])
    }

    @Test
    fun incomeFormCalculatesFromTheLedgerSavesAndReopens() {
        val api = ScreenLedger(context, "2026-03-10").also { ledger = it }.api
        lateinit var state: IncomeTaxFormWorkspaceState
        val host = ComposeHost {
            state = rememberIncomeTaxFormWorkspaceState(api)
            IncomeTaxFormWorkspace(api, {}, state)
        }
        host.await("the restored form") { state.initialized && !state.busy }
        // Selects the year the seed records fall in before loading from the ledger.
        state.selectYear(2026)
        host.press("장부에서 불러오기")
        host.press("계산")
        host.await("the ledger calculation") { state.result != null && !state.busy }
        // Sales and expenses without their VAT: 10,000 in, 5,000 out.
        assertEquals("10000" to "5000", state.formFields["revenue_1st"] to state.formFields["purVat_1st"])

        // The 5,000 checked below equals the 10,000 of revenue less the 5,000 of expenses loaded
        // above.
        host.press("장부로 단순 참고 계산")
        host.await("the ledger reference") { host.shows("단순 가정 과세표준") }
        assertTrue(host.shows("5,000원"))

        host.press("참고본 저장")
        host.await("the saved snapshot") { state.snapshots.size == 1 && !state.busy }
        assertEquals("2026년 rev1 소득세 초안을 저장했습니다.", state.message)
        state.setTab("SAVED")
        host.press("2026년 종합소득세 계산 · revision 1")
        host.await("the opened snapshot") { state.selectedSnapshot != null }
        host.press("수정하여 새 revision")
        // The new revision keeps the snapshot's fields, so revenue is still 10,000.
        assertEquals(state.snapshots.single().id, state.editingParentSnapshotId)
        assertEquals("10000", state.formFields["revenue_1st"])
    }

    @Test
    fun incomePageEstimatesAConfirmedDirectlyEnteredTaxableBase() {
        val api = ScreenLedger(context, "2026-03-10").also { ledger = it }.api
        lateinit var state: IncomeTaxFormWorkspaceState
        val host = ComposeHost {
            state = rememberIncomeTaxFormWorkspaceState(api)
            IncomeTaxFormWorkspace(api, {}, state)
        }
        host.await("the restored form") { state.initialized && !state.busy }
        host.type("확인한 과세표준", "10000000")
        // The page's single toggle is clicked through its OnClick action, confirming the typed
        // base before the estimate.
        host.allNodes().single { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
        host.press("기본세율 참고 계산")
        // 600,000 is 6% of the 10,000,000 entered; the text is matched as a prefix because more
        // follows it.
        host.await("the estimate") { host.screenTexts().any { it.startsWith("과세표준 10,000,000원 · 종합소득세 600,000원") } }
    }
}
