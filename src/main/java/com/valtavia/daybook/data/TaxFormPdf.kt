/*
 * Turns a saved VAT calculation snapshot (JSON) into an A4 PDF in the app cache. The file is then
 * either shared through a FileProvider URI or handed to the Android print service. writeFile opens
 * a PdfDocument and lets Renderer walk the snapshot from top to bottom, drawing at a moving y
 * cursor and starting a new page whenever the next block would cross the bottom margin. The
 * finished document is written to a uniquely named file and closed. Renderer draws a full form
 * table from JoytaxVatFormSchema when the snapshot holds both form inputs and form results, and a
 * short summary otherwise. FileAdapter streams the finished file to the print framework unchanged.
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

import com.valtavia.daybook.ui.screens.JoytaxVatFormRow
import com.valtavia.daybook.ui.screens.JoytaxVatFormSchema

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

import org.json.JSONObject

object TaxFormPdf {
    /**
     * Time zone that kst converts stored instants into.
     */
    private val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")
    /**
     * 595 x 842 PDF points (1/72 inch) is the ISO A4 page size, matching the media size requested
     * in print.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN = 38f
    /**
     * Each call renders a new file; getUriForFile throws IllegalArgumentException if the authority
     * built below does not name a FileProvider that covers the cache exports directory.
     */
    fun writeShareFile(
        context: Context,
        snapshot: JSONObject
    ): Uri {
        val file = writeFile(context, snapshot)
        return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    }

    fun print(context: Context, snapshot: JSONObject) {
        val file = writeFile(context, snapshot)
        // Throws IllegalArgumentException with the Korean message when the print service is not
        // available.
        val printManager = requireNotNull(context.getSystemService(Context.PRINT_SERVICE) as? PrintManager) {
            "인쇄 서비스를 사용할 수 없습니다."
        }
        // The job name gets a "-rN" suffix only for a positive revision: revision 3 gives
        // "...참고본-r3", while 0 or a missing key gives no suffix.
        val revision = snapshot.optInt("revision", 0).takeIf { it > 0 }?.let { "-r$it" }.orEmpty()
        printManager.print(
            "오늘장사-부가세-참고본$revision",
            FileAdapter(file),
            PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build()
        )
    }

    /**
     * The random UUID in the name keeps repeated exports from overwriting each other; the mkdirs
     * result is ignored because an existing directory is fine.
     */
    private fun writeFile(context: Context, snapshot: JSONObject): File {
        val directory = File(context.cacheDir, "exports").also(File::mkdirs)
        val file = File(
            directory,
            "오늘장사_부가세_계산참고_${UUID.randomUUID()}.pdf"
        )
        val document = PdfDocument()
        try {
            // render always ends by finishing its last page, which writeTo needs, since
            // PdfDocument rejects writing while a page is open.
            Renderer(document).render(snapshot)
            file.outputStream().use(document::writeTo)
        } finally {
            document.close()
        }
        return file
    }

    /**
     * Single-use drawing state: the current page, its 1-based number and the y cursor in points
     * from the page top. line() treats y as the next baseline, while section, tableHeader and
     * formRow treat it as the top of free space.
     */
    private class Renderer(private val document: PdfDocument) {
        /**
         * Set by newPage; render calls newPage before any drawing, so every draw sees an open
         * page.
         */
        private lateinit var page: PdfDocument.Page
        private var pageNumber = 0
        private var y = MARGIN

        private val title = paint(20f, true, Color.rgb(17, 24, 39))
        private val heading = paint(12f, true, Color.rgb(17, 24, 39))
        private val body = paint(8.5f, false, Color.rgb(55, 65, 81))
        private val bodyBold = paint(8.5f, true, Color.rgb(31, 41, 55))
        private val muted = paint(8f, false, Color.rgb(107, 114, 128))
        private val warning = paint(11f, true, Color.rgb(146, 64, 14))
        private val tableHeaderText = paint(8f, true, Color.WHITE)
        private val tableHeaderBackground = Paint().apply { color = Color.rgb(11, 42, 115) }
        private val rowSeparator = Paint().apply {
            color = Color.LTGRAY
            strokeWidth = 0.5f
        }

        /**
         * Input falls back from snapshot.input to result.normalized_input to an empty object. The
         * full form layout is used only when both form_fields and form_result are non-empty.
         */
        fun render(snapshot: JSONObject) {
            val result = snapshot.optJSONObject("result") ?: JSONObject()
            val input = snapshot.optJSONObject("input")
                ?: result.optJSONObject("normalized_input")
                ?: JSONObject()
            val fields = input.optJSONObject("form_fields") ?: JSONObject()
            val formResult = result.optJSONObject("form_result") ?: JSONObject()
            val fullForm = fields.length() > 0 && formResult.length() > 0
            newPage()
            line("오늘장사 부가세 신고서 계산 참고본", title, 28f)
            wrapped(
                if (fullForm) "JoyTAX 원본 계산기 기준 · 참고용 · 국세청 미제출"
                else "이전 부가세 미리보기 기준 · 참고용 · 국세청 미제출",
                warning
            )
            line(
                "기간  ${result.text("period_start", input.text("period_start", "-"))} ~ " +
                    result.text("period_end", input.text("period_end", "-")),
                body,
                18f
            )
            snapshot.optInt("revision", 0).takeIf { it > 0 }?.let {
                line("저장 revision $it", muted, 14f)
            }
            snapshot.optString("created_at").takeIf(String::isNotBlank)?.let {
                line("저장 시각 ${kst(it)}", muted, 17f)
            }
            // Amount precedence is a non-null adjusted_difference, then a non-null
            // form_result.final, then basic_difference. Example: adjusted is null and final is
            // "-12000"; big gives -12000, the sign is negative, so "환급 참고액 12,000원" is printed. An
            // unparsable value becomes 0 and shows as a 0원 payment.
            val difference = if (
                result.has("adjusted_difference") && !result.isNull("adjusted_difference")
            ) result.optString("adjusted_difference", "0")
            else if (formResult.has("final") && !formResult.isNull("final")) {
                formResult.optString("final", "0")
            }
            else result.optString("basic_difference", "0")
            val parsedDifference = big(difference)
            if (parsedDifference.signum() < 0) {
                section("환급 참고액  ${won(parsedDifference.abs())}")
            } else {
                section("납부 참고액  ${won(parsedDifference)}")
            }
            line(
                "상태 ${result.optString("status", "REFERENCE_ONLY")} · 방식 ${input.optString("mode", result.optString("mode", "-"))}",
                muted,
                17f
            )

            if (fullForm) {
                // Before each section, space is reserved for its heading, its wrapped subtitle
                // lines (14pt each, the same advance wrapped uses), the table header and the first
                // row. This keeps a heading from being stranded alone at the foot of a page.
                JoytaxVatFormSchema.sections.forEach { formSection ->
                    val firstRowHeight = formSection.rows.firstOrNull()
                        ?.let(::formRowHeight)
                        ?: 0f
                    ensureSpace(
                        sectionHeight() +
                            (formSection.subtitle.takeIf(String::isNotBlank)
                                ?.let { wrappedLines(it, muted) }
                                ?.size
                                ?.times(14f)
                                ?: 0f) +
                            tableHeaderHeight() +
                            firstRowHeight
                    )
                    section(formSection.title)
                    if (formSection.subtitle.isNotBlank()) wrapped(formSection.subtitle, muted)
                    // Passing the first row height makes tableHeader also move to a new page
                    // rather than sit above no rows.
                    tableHeader(firstRowHeight)
                    formSection.rows.forEach { row -> formRow(row, fields, formResult) }
                }
                section("선택 입력")
                wrapped(
                    "신용카드 공제: 사업자 ${fields.optString("cardBizType", "-")} · 소매업 등 ${fields.optString("cardRetail", "-")} · 직전연도 공급가액 ${won(big(fields.optString("cardPrevSupply", "0")))}"
                )
                wrapped(
                    "가산세: 사업자 ${fields.optString("gEntity", "-")} · 납부지연 ${fields.optString("g71days", "0")}일 · 원본 일세율 ${fields.optString("g71rate", "-")}/10,000"
                )
            } else {
                // Summary used when the snapshot lacks form data; missing amounts print as 0원
                // through money.
                section("이전 계산 참고본")
                money("확인된 매출세액", result, "confirmed_output_vat")
                money("확인된 공제가능 매입세액", result, "confirmed_eligible_input_vat")
                money("기본 차이", result, "basic_difference")
                if (result.has("adjusted_difference") && !result.isNull("adjusted_difference")) {
                    money("조정 반영 차이", result, "adjusted_difference")
                }
            }
            input.optString("note").takeIf(String::isNotBlank)?.let {
                section("메모")
                wrapped(it)
            }
            section("확인이 남은 자료")
            wrapped(
                "세금 구분 미확인 ${result.optInt("unknown_count", 0)}건 · ${won(big(result.optString("unknown_gross_amount", "0")))}"
            )
            wrapped(
                "공제 검토 전 지출 ${result.optInt("unreviewed_expense_count", 0)}건 · ${won(big(result.optString("unreviewed_expense_gross_amount", "0")))}"
            )
            wrapped(
                "신고서 세부 행 미배정 ${result.optInt("form_mapping_unresolved_count", 0)}건 · ${won(big(result.optString("form_mapping_unresolved_amount", "0")))}"
            )
            section("계산 기준과 한계")
            wrapped("규칙 ${snapshot.optString("ruleset", result.optString("ruleset", "-"))}", muted)
            result.optString("data_as_of").takeIf(String::isNotBlank)?.let {
                wrapped("데이터 기준 ${kst(it)}", muted)
            }
            // Calculation warnings use the warning paint and limitations the muted paint; a
            // missing array draws nothing.
            val warnings = result.optJSONArray("calculation_warnings")
            if (warnings != null) {
                for (index in 0 until warnings.length()) {
                    wrapped("• ${warnings.optString(index)}", warning)
                }
            }
            result.optJSONArray("limitations")?.let { items ->
                for (index in 0 until items.length()) {
                    wrapped("• ${items.optString(index)}", muted)
                }
            }
            wrapped(
                "이 문서는 원본 계산 흐름을 네이티브 화면에서 재현한 참고 자료입니다. 현재 세법 검증 완료를 뜻하지 않으며 전자신고 파일이나 공식 신고서가 아니고 국세청에 제출되지 않았습니다.",
                warning
            )
            // Closes the last page so writeFile can call writeTo.
            finishPage()
        }

        /**
         * The header band is sized from the font metrics: top is negative, so subtracting it puts
         * the baseline 4pt below the glyph top, and the band ends 4pt below the descent. The
         * column captions sit at fixed x positions that line up with the right edges used by
         * formRow.
         */
        private fun tableHeader(firstRowHeight: Float = 0f) {
            ensureSpace(tableHeaderHeight() + firstRowHeight)
            val top = y
            val baseline = top + 4f - tableHeaderText.fontMetrics.top
            val bottom = baseline + tableHeaderText.fontMetrics.bottom + 4f
            page.canvas.drawRect(MARGIN, top, PAGE_WIDTH - MARGIN, bottom, tableHeaderBackground)
            page.canvas.drawText("번호 / 항목", MARGIN + 4f, baseline, tableHeaderText)
            page.canvas.drawText("금액·공급가액", 365f, baseline, tableHeaderText)
            page.canvas.drawText("세액", 500f, baseline, tableHeaderText)
            y = bottom
        }

        /**
         * Each value comes from the user's fields when the row names an input key (missing key
         * gives "0"), otherwise from the result by dotted path. When the row names neither, the
         * value is an empty string and that column stays blank.
         */
        private fun formRow(
            row: JoytaxVatFormRow,
            fields: JSONObject,
            result: JSONObject
        ) {
            val amount = row.amountInput?.let { fields.optString(it, "0") }
                ?: row.amountOutput?.let { result.path(it) }.orEmpty()
            val tax = row.taxInput?.let { fields.optString(it, "0") }
                ?: row.taxOutput?.let { result.path(it) }.orEmpty()
            val textPaint = if (row.total) bodyBold else body
            val rowHeight = formRowHeight(row)
            // Does its own page break so it can redraw the table header at the top of the new
            // page, keeping continued rows under column captions.
            if (y + rowHeight > PAGE_HEIGHT - MARGIN) {
                finishPage()
                newPage()
                tableHeader(rowHeight)
            }
            var baseline = y + 3f - textPaint.fontMetrics.top
            val label = fit(
                "(${row.number}) ${row.label}",
                textPaint,
                310f
            )
            page.canvas.drawText(label, MARGIN, baseline, textPaint)
            var rowBottom = baseline + textPaint.fontMetrics.bottom
            if (amount.isNotBlank()) {
                // The amount is cut to 96pt and right-aligned to x=465; the tax is cut to 86pt and
                // right-aligned to the right margin.
                val value = right(won(big(amount)), textPaint, 96f)
                page.canvas.drawText(
                    value,
                    465f - textPaint.measureText(value),
                    baseline,
                    textPaint
                )
            }
            if (tax.isNotBlank()) {
                val value = right(won(big(tax)), textPaint, 86f)
                page.canvas.drawText(
                    value,
                    PAGE_WIDTH - MARGIN - textPaint.measureText(value),
                    baseline,
                    textPaint
                )
            }
            // Rate and help lines are indented 20pt, each 1.5pt below the previous line's descent.
            if (row.rate.isNotBlank()) {
                baseline = rowBottom + 1.5f - muted.fontMetrics.top
                page.canvas.drawText(fit("세율 ${row.rate}", muted, 475f), MARGIN + 20f, baseline, muted)
                rowBottom = baseline + muted.fontMetrics.bottom
            }
            row.help?.let {
                baseline = rowBottom + 1.5f - muted.fontMetrics.top
                page.canvas.drawText(fit(it, muted, 460f), MARGIN + 20f, baseline, muted)
                rowBottom = baseline + muted.fontMetrics.bottom
            }
            rowBottom += 3f
            page.canvas.drawLine(
                MARGIN,
                rowBottom,
                PAGE_WIDTH - MARGIN,
                rowBottom,
                rowSeparator
            )
            // Moves y past half the separator stroke so the next row does not overdraw the line.
            y = rowBottom + rowSeparator.strokeWidth / 2f
        }

        /**
         * Must mirror the vertical steps of formRow exactly: 3pt top padding, text height, 1.5pt
         * plus muted height per detail line, 3pt bottom padding and half the stroke. If the two
         * diverge, the page-break check uses a wrong height and a row can run past the bottom
         * margin.
         */
        private fun formRowHeight(row: JoytaxVatFormRow): Float {
            val textPaint = if (row.total) bodyBold else body
            val valueHeight = fontHeight(textPaint)
            var height = valueHeight + 3f
            if (row.rate.isNotBlank()) height += fontHeight(muted) + 1.5f
            if (row.help != null) height += fontHeight(muted) + 1.5f
            height += 3f + rowSeparator.strokeWidth / 2f
            return height
        }

        private fun tableHeaderHeight(): Float = fontHeight(tableHeaderText) + 4f + 4f

        /**
         * fontMetrics.top is negative, so subtracting the minimum adds the tallest ascent of the
         * paints that can follow a heading. line() draws at y as a baseline, so this gap lets the
         * next line's glyphs clear the heading.
         */
        private fun sectionHeight(): Float =
            fontHeight(heading) + SECTION_TOP_PADDING +
                SECTION_BOTTOM_PADDING - sectionFollowingTextTop()

        private fun sectionFollowingTextTop(): Float = minOf(
            body.fontMetrics.top,
            bodyBold.fontMetrics.top,
            muted.fontMetrics.top,
            warning.fontMetrics.top
        )

        private fun fontHeight(textPaint: Paint): Float =
            textPaint.fontMetrics.let { it.bottom - it.top }

        private fun money(label: String, source: JSONObject, key: String) {
            val value = big(source.optString(key, "0"))
            line("$label  ${won(value)}", body, 16f)
        }

        /**
         * Page numbers start at 1. y starts 14pt below the margin so the first baseline leaves
         * room for ascenders; the header label sits above the margin and the page number at the
         * bottom right.
         */
        private fun newPage() {
            pageNumber += 1
            page = document.startPage(
                PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            )
            y = MARGIN + 14f
            page.canvas.drawText("오늘장사", MARGIN, MARGIN - 15f, muted)
            val label = pageNumber.toString()
            page.canvas.drawText(label, PAGE_WIDTH - MARGIN - muted.measureText(label), PAGE_HEIGHT - 18f, muted)
        }

        private fun finishPage() = document.finishPage(page)

        /**
         * Content may extend down to PAGE_HEIGHT - MARGIN = 804pt before a new page starts.
         */
        private fun ensureSpace(height: Float) {
            if (y + height > PAGE_HEIGHT - MARGIN) {
                finishPage()
                newPage()
            }
        }

        private fun section(text: String) {
            ensureSpace(sectionHeight())
            val baseline = y + SECTION_TOP_PADDING - heading.fontMetrics.top
            page.canvas.drawText(text, MARGIN, baseline, heading)
            y = baseline + heading.fontMetrics.bottom + SECTION_BOTTOM_PADDING -
                sectionFollowingTextTop()
        }

        private fun line(text: String, textPaint: Paint = body, advance: Float = 15f) {
            ensureSpace(advance)
            page.canvas.drawText(text, MARGIN, y, textPaint)
            y += advance
        }

        private fun wrapped(text: String, textPaint: Paint = body) {
            wrappedLines(text, textPaint).forEach { line(it, textPaint, 14f) }
        }

        /**
         * Wraps to 519pt (595 - 2 x 38). coerceAtLeast(1) ensures progress even when a single
         * character is wider than the line. A break inside a word backs up to the last space, and
         * soft > 0 avoids an empty line. Text without spaces, such as long Korean phrases, is
         * hard-broken at the measured count.
         */
        private fun wrappedLines(text: String, textPaint: Paint): List<String> {
            if (text.isBlank()) return emptyList()
            val maxWidth = PAGE_WIDTH - MARGIN * 2
            val output = mutableListOf<String>()
            var remaining = text.trim()
            while (remaining.isNotEmpty()) {
                var count = textPaint.breakText(remaining, true, maxWidth, null).coerceAtLeast(1)
                if (count < remaining.length) {
                    val soft = remaining.substring(0, count).lastIndexOf(' ')
                    if (soft > 0) count = soft
                }
                output += remaining.substring(0, count).trimEnd()
                remaining = remaining.substring(count).trimStart()
            }
            return output
        }

        /**
         * Spacing values in points; the literal 4f, 3f and 1.5f used in tableHeader, formRow and
         * formRowHeight carry the same values.
         */
        private companion object {
            const val SECTION_TOP_PADDING = 10f
            const val SECTION_BOTTOM_PADDING = 4f
            const val TABLE_HEADER_VERTICAL_PADDING = 4f
            const val ROW_TOP_PADDING = 3f
            const val ROW_DETAIL_GAP = 1.5f
            const val ROW_BOTTOM_PADDING = 3f
        }
    }

    /**
     * The PDF is already complete, so layout finishes at once with an unknown page count. Write
     * copies the whole file whatever page ranges are requested and reports ALL_PAGES.
     */
    private class FileAdapter(private val file: File) : PrintDocumentAdapter() {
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
            callback.onLayoutFinished(
                PrintDocumentInfo.Builder(file.name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build(),
                true
            )
        }

        override fun onWrite(
            pages: Array<PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback
        ) {
            if (cancellationSignal?.isCanceled == true) {
                callback.onWriteCancelled()
                return
            }
            // I/O exceptions become onWriteFailed with their message, or a Korean fallback when
            // the message is null.
            runCatching {
                FileInputStream(file).use { input ->
                    FileOutputStream(destination.fileDescriptor).use { output -> input.copyTo(output) }
                }
            }.onSuccess {
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }.onFailure { error ->
                callback.onWriteFailed(error.message ?: "PDF를 인쇄 서비스에 전달하지 못했습니다.")
            }
        }
    }

    private fun paint(size: Float, bold: Boolean, color: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * A missing or blank value falls back, so an empty period_start prints "-".
     */
    private fun JSONObject.text(key: String, fallback: String): String =
        optString(key).ifBlank { fallback }

    // Follows a dot-separated key path; "0" when any step is missing.
    private fun JSONObject.path(path: String): String {
        var current: Any = this
        path.split('.').forEachIndexed { index, key ->
            val next = (current as? JSONObject)?.opt(key) ?: return "0"
            current = next
            // Returns once the index reaches the last segment, counted by dots. Example:
            // "totals.vat" splits into two keys with one dot, so the value is returned at index 1.
            // A missing key or a non-object in the middle yields "0".
            if (index == path.count { it == '.' }) return current.toString()
        }
        return "0"
    }

    /**
     * Blank or unparsable text becomes zero; a decimal string such as "12.5" is not an integer and
     * also gives zero.
     */
    private fun big(value: String): BigInteger =
        runCatching { BigInteger(value.ifBlank { "0" }) }.getOrDefault(BigInteger.ZERO)

    /**
     * Groups digits by the default locale and keeps the minus sign: 1234567 gives "1,234,567원".
     */
    private fun won(value: BigInteger): String = String.format("%,d원", value)

    /**
     * Drops one character at a time until the text plus "…" fits, keeping at least one character,
     * so very narrow widths can still overflow.
     */
    private fun fit(text: String, textPaint: Paint, width: Float): String {
        if (textPaint.measureText(text) <= width) return text
        var result = text
        while (result.length > 1 && textPaint.measureText("$result…") > width) {
            result = result.dropLast(1)
        }
        return "$result…"
    }

    /**
     * Returns the text unchanged when it fits and otherwise the same ellipsis truncation as fit.
     */
    private fun right(text: String, textPaint: Paint, width: Float): String {
        if (textPaint.measureText(text) <= width) return text
        return fit(text, textPaint, width)
    }

    /**
     * An ISO-8601 instant is shown in Seoul local time (UTC+9). If parsing fails, the first 19
     * characters are shown with T replaced by a space and " KST" added, without any zone
     * conversion.
     */
    private fun kst(value: String): String {
        val fallback = value.take(19).replace('T', ' ') + " KST"
        return runCatching {
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'KST'")
            formatter.format(Instant.parse(value).atZone(SEOUL))
        }.getOrDefault(fallback)
    }
}
