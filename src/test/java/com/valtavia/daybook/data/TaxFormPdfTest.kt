package com.valtavia.daybook.data

import com.valtavia.daybook.stubs.ShadowPdfDocument
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The VAT and income-tax reference PDFs from a saved snapshot. The snapshots are written
// here as JSON in the shape the tax snapshot detail has, since network/LocalTaxApi (which saves
// them) is not in the build yet.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class TaxFormPdfTest {
    private val context = RuntimeEnvironment.getApplication().also { TestLedger.forgetFileProviderRoots() }

    private fun pages(uri: android.net.Uri): Int {
        val pdf = File(context.cacheDir, uri.path!!).readBytes().toString(Charsets.US_ASCII)
        assertTrue(pdf.startsWith("%PDF-"))
        return Regex("/Count (\\d+) ").find(pdf)!!.groupValues[1].toInt()
    }

    @Test
    fun vatAndIncomeFormsMakeAPdfAndAnIncomeSnapshotWithoutResultIsRefused() {
        val vat = JSONObject().put("revision", 2).put("created_at", "2026-07-20T01:00:00Z")
            .put("input", JSONObject().put("period_start", "2026-01-01").put("period_end", "2026-06-30").put("mode", "LEDGER")
                .put("form_fields", JSONObject().put("s3", "1200000").put("p10amt", "400000").put("p10tax", "40000")))
            .put("result", JSONObject().put("status", "REFERENCE_ONLY")
                .put("form_result", JSONObject().put("a3", JSONObject().put("amt", "1200000").put("tax", "120000")).put("final", "80000")))
        // The full form has every numbered line of the return, so it runs over several pages.
        assertTrue(pages(TaxFormPdf.writeShareFile(context, vat)) > 1)

        val income = JSONObject().put("calculation_kind", "INCOME_ESTIMATE").put("revision", 1)
            .put("input", JSONObject().put("tax_year", 2025).put("taxable_base", "30000000"))
            .put("result", JSONObject().put("national_income_tax", "3240000").put("standard_local_income_tax_reference", "324000"))
        assertEquals(1, pages(IncomeTaxFormPdf.writeShareFile(context, income)))

        val unsaved = runCatching { IncomeTaxFormPdf.writeShareFile(context, JSONObject().put("input", JSONObject())) }
        assertEquals("계산 결과가 없습니다.", unsaved.exceptionOrNull()?.message)
    }
}
