/*
 * Opens a per-account test ledger, posts one sale and one expense on one April day, takes a
 * snapshot of the whole month, and passes it to the CSV, PDF and XLSX share writers. Each writer
 * returns a FileProvider URI, which is read back from the cache folder and checked for the posted
 * amounts and names.
 */
package com.valtavia.daybook.data

import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.valtavia.daybook.stubs.ShadowPdfDocument

// The export snapshot of a ledger with one sale and one expense, as CSV, PDF and XLSX.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class LedgerExportTest {
    /**
     * The roots are forgotten before any writer asks FileProvider for a URI, so the share files
     * land under this test's cache folder.
     */
    private val context = RuntimeEnvironment.getApplication().also { TestLedger.forgetFileProviderRoots() }
    private val db = TestLedger.open(context)

    @After fun tearDown() = db.close()

    // The FileProvider's "exports" root is the cache folder of that name (res/xml/file_paths.xml).
    private fun read(uri: android.net.Uri) = java.io.File(context.cacheDir, uri.path!!).readBytes()

    @Test
    fun csvPdfAndXlsxCarryTheSaleAndTheExpense() = runBlocking<Unit> {
        val repo = TestLedger.repository(db)
        TestLedger.saleAndExpense(repo, "2026-04-02")
        val snapshot = repo.exportSnapshot("2026-04-01", "2026-04-30")

        val csv = read(LedgerCsv.writeShareFile(context, snapshot)).toString(Charsets.UTF_8).lines()
        // In the fourth CSV line, the last value 7500 is the 12000 sale minus the 4500 expense.
        assertEquals("금액,12000,12000,4500,7500", csv[3])
        assertTrue(csv.any { it.startsWith("\"문서\",\"2026-04-02\",\"SALE\",\"12000\",\"김민수\",\"떡볶이\"") })
        assertTrue(csv.any { it.startsWith("\"문서\",\"2026-04-02\",\"EXPENSE\",\"4500\"") && it.endsWith("\"PURCHASE\"") })

        val pdf = read(LedgerPdf.writeShareFile(context, snapshot))
        // The shadowed PdfDocument output is read as ASCII: a PDF header and a page tree counting
        // one page.
        assertTrue(pdf.toString(Charsets.US_ASCII).let { it.startsWith("%PDF-") && it.contains("/Count 1 ") })

        val sheets = mutableMapOf<String, String>()
        ZipInputStream(read(LedgerXlsx.writeShareFile(context, snapshot)).inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { sheets[it.name] = zip.readBytes().toString(Charsets.UTF_8) }
        }
        val documents = sheets.getValue("xl/worksheets/sheet1.xml")
        // Row 2 holds the sale and row 3 the expense; amounts are numeric cells and names inline
        // strings.
        assertTrue(documents.contains("<c r=\"C2\"><v>12000</v></c>") && documents.contains("<c r=\"C3\"><v>4500</v></c>"))
        assertTrue(documents.contains("<c r=\"D2\" t=\"inlineStr\"><is><t>김민수</t></is></c>"))
        assertTrue(sheets.getValue("xl/workbook.xml").contains("name=\"수납지급\""))
    }
}
