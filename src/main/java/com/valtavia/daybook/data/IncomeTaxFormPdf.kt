/*
 * Renders a saved income-tax calculation snapshot, given as JSON, into an A4 PDF in the app cache,
 * then returns a shareable content URI for it or hands it to the system print service. Both entry
 * points write a fresh file through writeFile, which drives a single-use Renderer over a
 * PdfDocument. Renderer keeps a moving vertical cursor and the current page, and starts a new page
 * whenever the next block would pass the bottom limit. Adapter streams the finished file to the
 * print framework unchanged.
 */
package com.valtavia.daybook.data

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONObject

internal object IncomeTaxFormPdf {
    /**
     * Page geometry is in PDF points: 595 wide, content drawn from MARGIN to WIDTH - MARGIN, and
     * body content kept above BOTTOM so it stays clear of the page-number footer drawn at 824.
     */
    private const val WIDTH = 595f
    private const val MARGIN = 38f
    private const val BOTTOM = 800f

    fun writeShareFile(context: Context, snapshot: JSONObject): Uri {
        val file = writeFile(context, snapshot)
        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
        // authority (package name plus ".files") is configured to cover the cache exports
        // directory.
        return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    }

    fun print(context: Context, snapshot: JSONObject) {
        val file = writeFile(context, snapshot)
        // The PDF is already written before this check, so a missing print service still leaves a
        // file in the cache.
        val manager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            ?: throw IllegalArgumentException("인쇄 서비스를 사용할 수 없습니다.")
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build()
        // The print job gets an A4, colour attribute hint; Adapter supplies the bytes of the file
        // just written.
        manager.print("오늘장사-종합소득세-계산참고", Adapter(file), attributes)
    }

    private fun writeFile(context: Context, snapshot: JSONObject): File {
        val directory = File(context.cacheDir, "exports").apply { mkdirs() }
        // A random UUID in the name keeps repeated exports from overwriting one another in the
        // shared exports folder.
        val file = File(directory, "오늘장사_종합소득세_계산참고_${UUID.randomUUID()}.pdf")
        val pdf = PdfDocument()
        // If render throws, for example on a missing JSON key or a non-numeric amount, no output
        // stream is opened, and the finally block still closes the document.
        try {
            Renderer(pdf).render(snapshot)
            file.outputStream().use(pdf::writeTo)
        } finally {
            pdf.close()
        }
        return file
    }

    private fun paint(size: Float, bold: Boolean, color: Int): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * Formats an integer string as grouped won, e.g. "-1234567": the absolute value "1234567" is
     * reversed to "7654321", chunked into "765","432","1", joined and reversed to "1,234,567",
     * giving "-1,234,567원". BigInteger throws NumberFormatException on decimals or blanks.
     */
    private fun money(value: String): String {
        val amount = BigInteger(value)
        val sign = if (amount.signum() < 0) "-" else ""
        val digits = amount.abs().toString().reversed().chunked(3).joinToString(",").reversed()
        return "$sign${digits}원"
    }

    /**
     * Converts an ISO-8601 instant to Asia/Seoul time, nine hours ahead of UTC; any string that
     * fails to parse is returned unchanged instead of throwing.
     */
    private fun kst(value: String): String {
        return runCatching {
            Instant.parse(value)
                .atZone(ZoneId.of("Asia/Seoul"))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'KST'"))
        }.getOrDefault(value)
    }

    private class Adapter(
        private val file: File
    ) : PrintDocumentAdapter() {
        /**
         * Every layout pass reports the content as changed with an unknown page count, so the
         * print framework always asks for a fresh write.
         */
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?
        ) {
            if (cancellationSignal?.isCanceled == true) {
                callback.onLayoutCancelled()
                return
            }
            val info = PrintDocumentInfo.Builder(file.name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build()
            callback.onLayoutFinished(info, true)
        }

        /**
         * Cancellation is checked only on entry; once copying starts it runs to completion.
         */
        override fun onWrite(
            pages: Array<out PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback
        ) {
            if (cancellationSignal?.isCanceled == true) {
                callback.onWriteCancelled()
                return
            }
            // The requested page ranges are not consulted: the whole file is copied and reported
            // as ALL_PAGES.
            runCatching {
                file.inputStream().use { input ->
                    FileOutputStream(destination.fileDescriptor).use { output -> input.copyTo(output) }
                }
            }.onSuccess {
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }.onFailure {
                // A failure without a message falls back to a fixed error string, so the callback
                // never receives null.
                callback.onWriteFailed(it.message ?: "PDF를 인쇄 서비스에 전달하지 못했습니다.")
            }
        }
    }

    /**
     * Holds mutable layout state (page, number, y), so each instance renders exactly one document;
     * render must run first because it opens the first page that every drawing helper writes to.
     */
    private class Renderer(private val pdf: PdfDocument) {
        private val text = paint(9f, false, Color.rgb(31, 41, 55))
        private val bold = paint(9f, true, Color.rgb(31, 41, 55))
        private val title = paint(20f, true, Color.rgb(17, 24, 39))
        private val heading = paint(12f, true, Color.rgb(17, 24, 39))
        private val muted = paint(8f, false, Color.rgb(107, 114, 128))
        private val warning = paint(9f, true, Color.rgb(146, 64, 14))
        private val white = paint(8.5f, true, Color.WHITE)
        private val navy = Paint().apply { color = Color.rgb(11, 42, 115) }
        private val rule = Paint().apply {
            color = Color.LTGRAY
            strokeWidth = 0.5f
        }

        /**
         * Assigned only by newPage; any drawing before the first newPage call would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var page: PdfDocument.Page
        private var number = 0
        /**
         * Vertical cursor in points from the page top; each helper draws at y and then advances it
         * by what it used.
         */
        private var y = 42f

        fun render(snapshot: JSONObject) {
            // Input falls back to the result's normalized_input and then to an empty object, so
            // only result is mandatory here.
            val result = snapshot.optJSONObject("result") ?: error("계산 결과가 없습니다.")
            val input = snapshot.optJSONObject("input")
                ?: result.optJSONObject("normalized_input")
                ?: JSONObject()
            val fields = input.optJSONObject("form_fields") ?: JSONObject()
            val typedResult = result.optJSONObject("form_result")
            val incomeEstimate = snapshot.optString("calculation_kind") == "INCOME_ESTIMATE"
            // The typed form branch requires form_result; the estimate branch reads its values
            // with opt* defaults of "0" and needs no form_result.
            require(incomeEstimate || typedResult != null) { "종합소득세 계산 결과가 없습니다." }
            // The year comes from input, then result, then defaults to 2025.
            val year = input.optInt("tax_year", result.optInt("tax_year", 2025))
            newPage()

            paragraph("오늘장사 종합소득세 계산 참고본", title, 10f)
            paragraph(
                if (incomeEstimate) "이전 과세표준 입력 계산 · 참고용 · 국세청 미제출" else "JoyTAX 원본 계산기 기준 · 참고용 · 국세청 미제출",
                warning,
                7f
            )
            paragraph("$year 년 귀속 · ${year}-01-01 ~ ${year}-12-31", text, 7f)
            val modeText = when (input.optString("mode")) {
                "SAMPLE" -> "샘플"
                "LEDGER" -> "장부 불러오기 초안"
                "MANUAL" -> "직접 입력"
                else -> "이전 참고본"
            }
            paragraph("입력 출처: $modeText", muted, 4f)
            val revision = snapshot.optInt("revision", 0)
            if (revision > 0) paragraph("저장 revision $revision", muted, 4f)
            // The save time line appears only when created_at is non-blank, and unparseable values
            // print as they were stored.
            snapshot.optString("created_at").takeIf(String::isNotBlank)?.let { paragraph("저장 시각 ${kst(it)}", muted, 8f) }

            if (incomeEstimate) {
                section("이전 과세표준 계산")
                row("입력한 과세표준", money(input.optString("taxable_base", "0")))
                row("종합소득세 산출 참고액", money(result.optString("national_income_tax", "0")))
                row("개인지방소득세 표준세율 참고액", money(result.optString("standard_local_income_tax_reference", "0")))
            } else {
                val form = requireNotNull(typedResult)
                val totalTax = BigInteger(form.getString("totalTax"))
                // A negative total is labelled as a refund, and its absolute value is passed to
                // money, so the heading never shows a minus sign.
                val taxTitle = if (totalTax.signum() < 0) "환급 참고액 " else "납부 참고액 "
                section(taxTitle + money(totalTax.abs().toString()))
                paragraph(
                    "종합소득세 ${money(form.getString("estimatedTax"))} + 개인지방소득세 ${money(form.getString("localTax"))}",
                    text,
                    10f
                )

                // These tables read with getString, so any absent key in form_fields or
                // form_result throws JSONException and aborts the whole export.
                table(
                    "1. 사업소득금액 계산",
                    listOf(
                        Triple("1기 매출 공급가액", fields.getString("revenue_1st"), false),
                        Triple("2기 매출 공급가액", fields.getString("revenue_2nd"), false),
                        Triple("연간 총수입금액", form.getString("revenue"), true),
                        Triple("1기 부가세 매입분 공급가액", fields.getString("purVat_1st"), false),
                        Triple("2기 부가세 매입분 공급가액", fields.getString("purVat_2nd"), false),
                        Triple("부가세 매입분 연간 합계", form.getString("purVat"), true),
                        Triple("부가세 매입 불인정분 경비", fields.getString("purNonVat"), false),
                        Triple("인건비", fields.getString("laborCost"), false),
                        Triple("필요경비 합계", form.getString("totalExpense"), true),
                        Triple("사업소득금액", form.getString("bizIncome"), true)
                    )
                )
                table(
                    "2. 종합소득금액 합산",
                    listOf(
                        Triple("이자소득금액", fields.getString("interestIncome"), false),
                        Triple("배당소득금액", fields.getString("dividendIncome"), false),
                        Triple("사업소득금액", form.getString("bizIncome"), true),
                        Triple("근로소득금액", fields.getString("wageIncome"), false),
                        Triple("연금소득금액", fields.getString("pensionIncome"), false),
                        Triple("기타소득금액", fields.getString("otherIncome"), false),
                        Triple("종합소득금액 합계", form.getString("totalIncome"), true)
                    )
                )
                table(
                    "3. 예상세액 계산",
                    listOf(
                        Triple("종합소득공제", fields.getString("incomeDeduction"), false),
                        Triple("과세표준", form.getString("taxBase"), true),
                        Triple("누진공제", form.getString("progressiveDeduction"), false),
                        Triple("산출세액", form.getString("calcTax"), true),
                        Triple("기납부세액", fields.getString("prepaidTax"), false),
                        Triple("예상 종합소득세", form.getString("estimatedTax"), true),
                        Triple("개인지방소득세 (원본 10%)", form.getString("localTax"), false),
                        Triple("총 납부·환급 참고액", form.getString("totalTax"), true)
                    )
                )

                val rate = form.getInt("rate")
                val bracketIndex = form.getInt("bracketIndex")
                // bracketIndex is zero-based, so it is shown plus one as a one-based bracket
                // number.
                paragraph("적용세율 ${rate}% · 원본 누진세율표 ${bracketIndex + 1}번째 구간", bold, 8f)
                section("원본 누진세율표")
                header()
                val rates = listOf(6, 15, 24, 35, 38, 40, 42, 45)
                val deductions = listOf("0", "1260000", "5760000", "15440000", "19940000", "25940000", "35940000", "65940000")
                // Each label pairs by index with rates and deductions; the row whose index equals
                // bracketIndex is bolded only when taxBase is above zero, so a zero base
                // highlights no bracket.
                listOf(
                    "1,400만원 이하",
                    "1,400만 ~ 5,000만원",
                    "5,000만 ~ 8,800만원",
                    "8,800만 ~ 1.5억원",
                    "1.5억 ~ 3억원",
                    "3억 ~ 5억원",
                    "5억 ~ 10억원",
                    "10억원 초과"
                ).forEachIndexed { index, range ->
                    row(range, "${rates[index]}% · 누진공제 ${money(deductions[index])}", index == bracketIndex && BigInteger(form.getString("taxBase")) > BigInteger.ZERO)
                }
            }

            val note = input.optString("note")
            if (note.isNotBlank()) {
                section("계산 메모")
                paragraph(note, text, 8f)
            }

            // Ledger review counts are keyed on result's mode, not the input mode used for the
            // source label above.
            if (result.optString("mode") == "LEDGER") {
                section("장부 검토 항목")
                paragraph(
                    "세금 구분 미확인 ${result.optInt("unknown_count")}건 · ${money(result.optString("unknown_gross_amount", "0"))}"
                )
                paragraph(
                    "부가세 공제 미검토 지출 ${result.optInt("unreviewed_expense_count")}건 · ${money(result.optString("unreviewed_expense_gross_amount", "0"))}"
                )
            }

            section("계산 기준과 한계")
            // The ruleset falls back from the snapshot to result.ruleset, then to
            // result.national_ruleset, then to "-".
            paragraph("규칙 ${snapshot.optString("ruleset", result.optString("ruleset", result.optString("national_ruleset", "-")))}", muted)
            result.optString("data_as_of").takeIf(String::isNotBlank)?.let { paragraph("데이터 기준 ${kst(it)}", muted) }
            // Warnings are drawn in the warning style before limitations, which use the muted
            // style; a missing array is skipped.
            listOf("calculation_warnings", "limitations").forEach { key ->
                result.optJSONArray(key)?.let { array ->
                    repeat(array.length()) { index ->
                        paragraph("• ${array.getString(index)}", if (key == "calculation_warnings") warning else muted, 5f)
                    }
                }
            }
            // Default limitation notes are added only for the typed form branch, and only when
            // result supplies no limitations array of its own.
            if (!incomeEstimate && result.optJSONArray("limitations") == null) {
                paragraph("2024·2025·2026년 모두 원본의 같은 세율표를 사용합니다. 결손금 통산·금융소득 합산·세액공제 등 개별 요건과 최신 법 적용을 판정하지 않습니다.", muted)
                paragraph("개인지방소득세는 원본처럼 기납부세액 차감 후 소득세의 10%로 계산한 참고값입니다.", muted)
            }
            paragraph("전자신고 파일이나 공식 신고서가 아니며 국세청에 제출되지 않았습니다.", warning)
            // Closes the last open page; earlier pages are finished by nextPage.
            pdf.finishPage(page)
        }

        private fun table(title: String, rows: List<Triple<String, String, Boolean>>) {
            // Reserves room for the heading, header bar and roughly one row, so a table title is
            // never stranded alone at a page bottom.
            ensure(height(heading) + 14f + headerHeight() + 32f)
            section(title)
            header()
            rows.forEach { (label, value, emphasized) ->
                row(label, money(value), emphasized)
            }
        }

        private fun section(value: String) {
            // Reserves space beyond the heading itself so a section title has room for content
            // after it on the same page.
            ensure(height(heading) + 38f)
            y += 10f
            paragraph(value, heading, 7f)
        }

        private fun headerHeight(): Float = height(white) + 8f

        /**
         * Needs space for the bar plus about one row, otherwise starts a new page before drawing.
         */
        private fun header() {
            ensure(headerHeight() + 30f)
            page.canvas.drawRect(MARGIN, y, WIDTH - MARGIN, y + headerHeight(), navy)
            // fontMetrics.top is negative, so subtracting it sets the baseline far enough down for
            // the tallest glyphs to sit inside the bar with a 4-point inset.
            val baseline = y + 4f - white.fontMetrics.top
            page.canvas.drawText("항목", MARGIN + 5f, baseline, white)
            page.canvas.drawText("금액 / 계산 기준", WIDTH - MARGIN - 120f, baseline, white)
            y += headerHeight()
        }

        /**
         * Label and value wrap separately and the row takes the taller of the two, e.g. two label
         * lines and one value line give 2 × lineHeight + 8.
         */
        private fun row(label: String, value: String, emphasized: Boolean = false) {
            val style = if (emphasized) bold else text
            val labelWidth = 290f
            val valueWidth = 210f
            val labelLines = wrap(label, style, labelWidth)
            val valueLines = wrap(value, style, valueWidth)
            val lineHeight = height(style) + 2f
            val rowHeight = maxOf(labelLines.size, valueLines.size) * lineHeight + 8f
            // A page break inside a row repeats the header bar at the top of the new page,
            // including for rows drawn outside a table.
            if (y + rowHeight > BOTTOM) {
                nextPage()
                header()
            }
            val top = y + 4f - style.fontMetrics.top
            labelLines.forEachIndexed { index, line ->
                page.canvas.drawText(line, MARGIN, top + index * lineHeight, style)
            }
            valueLines.forEachIndexed { index, line ->
                page.canvas.drawText(line, WIDTH - MARGIN - style.measureText(line), top + index * lineHeight, style)
            }
            y += rowHeight
            page.canvas.drawLine(MARGIN, y, WIDTH - MARGIN, y, rule)
            // The small step after the divider keeps the next row's top from sitting on the drawn
            // line.
            y += .25f
        }

        /**
         * Checks the space line by line, so a long paragraph can continue onto the next page; gap
         * is added once after the last line.
         */
        private fun paragraph(value: String, p: Paint = text, gap: Float = 5f) {
            wrap(value, p, WIDTH - 2 * MARGIN).forEach { line ->
                val lineHeight = height(p) + 2f
                ensure(lineHeight)
                page.canvas.drawText(line, MARGIN, y - p.fontMetrics.top, p)
                y += lineHeight
            }
            y += gap
        }

        // Breaks each line to fit the width, preferring the last space before the cut.
        private fun wrap(value: String, p: Paint, width: Float): List<String> {
            return buildList {
                value.split('\n').forEach { paragraph ->
                    if (paragraph.isEmpty()) add("")
                    var rest = paragraph
                    while (rest.isNotEmpty()) {
                        // coerceAtLeast(1) forces progress even when a single character is wider
                        // than the width, preventing an endless loop.
                        var count = p.breakText(rest, true, width, null).coerceAtLeast(1)
                        if (count < rest.length) {
                            // A space at index 0 is ignored, so a cut falls back to a space only
                            // when some text comes before it; otherwise the word is split at the
                            // measured width.
                            val space = rest.take(count).lastIndexOf(' ')
                            if (space > 0) count = space
                        }
                        add(rest.take(count).trimEnd())
                        // Leading spaces are dropped so continuation lines start flush at the
                        // margin.
                        rest = rest.drop(count).trimStart()
                    }
                }
            }
        }

        private fun ensure(height: Float) {
            if (y + height > BOTTOM) nextPage()
        }

        /**
         * Closes the current page before opening the next; PdfDocument allows only one open page
         * at a time.
         */
        private fun nextPage() {
            pdf.finishPage(page)
            newPage()
        }

        private fun newPage() {
            number += 1
            // Pages are 595 × 842 points, the A4 size, numbered from 1 using the running counter.
            page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, number).create())
            y = 42f
            page.canvas.drawText("오늘장사", MARGIN, 23f, muted)
            val footer = number.toString()
            // The page number is right-aligned at the bottom by measuring its width.
            page.canvas.drawText(footer, WIDTH - MARGIN - muted.measureText(footer), 824f, muted)
        }

        /**
         * Full line extent from the top to the bottom font metric, used with a 2-point gap as the
         * line height.
         */
        private fun height(p: Paint): Float = p.fontMetrics.bottom - p.fontMetrics.top
    }
}
