/*
 * Renders a ledger export snapshot into a multi-page PDF in the app cache and returns a content
 * Uri for sharing it. writeShareFile creates the document, hands it to a Renderer that draws the
 * title, summary totals, document rows and payment rows from top to bottom, then writes and closes
 * it. The Renderer's shared state is the current page and a vertical cursor y. Every drawing
 * helper calls ensureSpace first, which finishes the page and starts another when the next block
 * would pass y=800.
 */
package com.valtavia.daybook.data

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

object LedgerPdf {
    fun writeShareFile(context: Context, snapshot: LedgerExportSnapshot): Uri {
        val directory = File(context.cacheDir, "exports").also { it.mkdirs() }
        // The random UUID suffix stops repeated exports of the same date range from overwriting
        // each other.
        val file = File(directory, "오늘장사_${snapshot.from}_${snapshot.to}_${UUID.randomUUID()}.pdf")
        val document = PdfDocument()
        try {
            Renderer(document).render(snapshot)
            file.outputStream().use { document.writeTo(it) }
        } finally {
            document.close()
        }
        // getUriForFile throws unless a FileProvider with this authority is configured to cover
        // the cache exports directory.
        return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    }

    /**
     * Greedy line breaking that takes the longest prefix that fits and backs up to its last space.
     * Example at 10 characters wide: "hello world again" becomes "hello", "world", "again". Blank
     * input gives an empty list.
     */
    internal fun wrap(text: String, paint: Paint, width: Float): List<String> {
        if (text.isBlank()) return emptyList()
        val lines = mutableListOf<String>()
        var remaining = text.trim()
        while (remaining.isNotEmpty()) {
            // Forcing at least one character keeps the loop moving when even one glyph is wider
            // than the width.
            var count = paint.breakText(remaining, true, width, null).coerceAtLeast(1)
            if (count >= remaining.length) {
                lines += remaining
                break
            }
            val breakAt = remaining.substring(0, count).lastIndexOf(' ')
            // If the prefix has no space, the word is cut at the fitting length.
            if (breakAt > 0) count = breakAt
            lines += remaining.substring(0, count).trimEnd()
            remaining = remaining.substring(count).trimStart()
        }
        return lines
    }

    private class Renderer(private val document: PdfDocument) {
        private var pageNumber = 0
        /**
         * Assigned by newPage, which render calls before any drawing helper can touch it.
         */
        private lateinit var page: PdfDocument.Page
        private var y = MARGIN
        private val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(17, 24, 39)
            textSize = 21f
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        private val heading = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(17, 24, 39)
            textSize = 13f
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        private val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(55, 65, 81)
            textSize = 10f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        /**
         * Copy of body that changes only the color.
         */
        private val muted = Paint(body).apply { color = Color.rgb(107, 114, 128) }

        fun render(snapshot: LedgerExportSnapshot) {
            newPage()
            line("오늘장사 장부 내보내기", title, 28f)
            line("기간  ${snapshot.from} ~ ${snapshot.to}", muted, 22f)
            // Net sales subtract reversals, and kinds such as OPENING_RECEIVABLE add nothing.
            val sales = snapshot.documents.sumOf {
                when (it.kind) {
                    "SALE" -> it.amount
                    "SALE_REVERSAL" -> -it.amount
                    else -> 0L
                }
            }
            val expenses = snapshot.documents.sumOf {
                when (it.kind) {
                    "EXPENSE" -> it.amount
                    "EXPENSE_REVERSAL" -> -it.amount
                    else -> 0L
                }
            }
            // Expense payments and refunds are left out, so receipts count only the sales side.
            val receipts = snapshot.payments.sumOf {
                when (it.kind) {
                    "SALE_RECEIPT", "RECEIVABLE_COLLECTION" -> it.amount
                    "SALE_REFUND", "COLLECTION_REVERSAL" -> -it.amount
                    else -> 0L
                }
            }
            section("요약")
            // The net figure subtracts expense documents from receipts, for example 50,000 −
            // 20,000 = 30,000원.
            wrapped("매출 ${won(sales)}   ·   수납 ${won(receipts)}   ·   지출 ${won(expenses)}   ·   기록상 순수납액 ${won(receipts - expenses)}")

            section("거래 문서 ${snapshot.documents.size}건")
            if (snapshot.documents.isEmpty()) wrapped("해당 기간의 거래 문서가 없습니다.", muted)
            snapshot.documents.forEach { row ->
                ensureSpace(44f)
                line("${row.businessDate}   ${documentLabel(row.kind)}   ${won(row.amount)}", heading, 17f)
                // A blank memo counts as absent, and with no parts left the placeholder text is
                // shown.
                val detail = listOf(row.customerName, row.memo.ifBlank { null }, row.expenseBucket)
                    .filterNotNull().joinToString(" · ").ifBlank { "상세 없음" }
                wrapped(detail, muted)
                divider()
            }

            section("수납·지급 ${snapshot.payments.size}건")
            if (snapshot.payments.isEmpty()) wrapped("해당 기간의 수납·지급 기록이 없습니다.", muted)
            snapshot.payments.forEach { row ->
                ensureSpace(40f)
                line("${row.businessDate}   ${paymentLabel(row.kind)}   ${won(row.amount)}", heading, 17f)
                wrapped(listOfNotNull(methodLabel(row.method), row.customerName).joinToString(" · "), muted)
                divider()
            }
            wrapped(
                "이 파일은 장부 기록을 사람이 읽기 쉽게 내보낸 자료이며 세금 신고서가 아닙니다. " +
                    "미동기화 상태는 내보낸 시점의 기기 기록을 기준으로 합니다.",
                muted
            )
            // Only the last page is finished here, because ensureSpace finishes the earlier ones.
            finishPage()
        }

        private fun newPage() {
            pageNumber += 1
            page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
            y = MARGIN
            // The header sits at a fixed y. The page number is right-aligned by subtracting its
            // measured width.
            page.canvas.drawText("오늘장사", MARGIN, 24f, muted)
            page.canvas.drawText("$pageNumber", PAGE_WIDTH - MARGIN - muted.measureText("$pageNumber"), PAGE_HEIGHT - 20f, muted)
        }

        private fun finishPage() { document.finishPage(page) }

        private fun ensureSpace(height: Float) {
            // The 800 limit leaves the band below it free for the page number at y=822.
            if (y + height > 800f) {
                finishPage()
                newPage()
            }
        }

        private fun section(text: String) {
            ensureSpace(38f)
            // The 38 check covers this 12 gap plus the 22 heading, so the gap and heading stay
            // together.
            y += 12f
            line(text, heading, 22f)
        }

        private fun line(text: String, paint: Paint = body, advance: Float = 16f) {
            ensureSpace(advance)
            // drawText treats y as the baseline.
            page.canvas.drawText(text, MARGIN, y, paint)
            y += advance
        }

        private fun wrapped(text: String, paint: Paint = body) {
            if (text.isBlank()) return
            val lines = wrap(text, paint, CONTENT_WIDTH)
            // A paragraph shorter than the free space is kept whole. Longer ones still split,
            // because line checks space per line.
            ensureSpace(lines.size * 15f)
            lines.forEach { line(it, paint, 15f) }
        }

        private fun divider() {
            ensureSpace(10f)
            page.canvas.drawLine(MARGIN, y, PAGE_WIDTH - MARGIN, y, Paint().apply {
                color = Color.rgb(229, 231, 235)
                strokeWidth = 1f
            })
            y += 10f
        }
    }

    /**
     * Uses default-locale grouping, for example 1234567 gives "1,234,567원", and negatives keep
     * their minus sign.
     */
    private fun won(value: Long) = "%,d원".format(value)

    /**
     * Unknown kinds are shown as their raw code.
     */
    private fun documentLabel(kind: String) = when (kind) {
        "SALE" -> "판매"
        "EXPENSE" -> "지출"
        "OPENING_RECEIVABLE" -> "기초 외상"
        "SALE_REVERSAL" -> "판매 환불"
        "EXPENSE_REVERSAL" -> "지출 환급"
        "OPENING_REVERSAL" -> "기초 외상 취소"
        else -> kind
    }

    private fun paymentLabel(kind: String) = when (kind) {
        "SALE_RECEIPT" -> "판매 수납"
        "RECEIVABLE_COLLECTION" -> "외상 회수"
        "SALE_REFUND" -> "판매 환불"
        "COLLECTION_REVERSAL" -> "외상 회수 취소"
        "EXPENSE_PAYMENT" -> "지출 지급"
        "EXPENSE_REFUND" -> "지출 환급"
        else -> kind
    }

    private fun methodLabel(method: String) = when (method) {
        "CASH" -> "현금"
        "CARD" -> "카드"
        "TRANSFER" -> "계좌이체"
        else -> method
    }

    /**
     * A4 size in PDF points.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN = 42f
    /**
     * 595 − 84 = 511 points of text width.
     */
    private const val CONTENT_WIDTH = PAGE_WIDTH - MARGIN * 2
}
