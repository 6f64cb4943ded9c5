/*
 * Builds a CSV export of a ledger snapshot and shares it as a file. render writes a summary of net
 * sales, payments, expenses and payments minus expenses, then one quoted row per document and per
 * payment. writeShareFile saves that text under the cache and returns a FileProvider content Uri.
 */
package com.valtavia.daybook.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

object LedgerCsv {
    fun render(snapshot: LedgerExportSnapshot): String {
        // Reversals subtract and unlisted kinds add 0. For example, a 10,000 SALE and a 3,000
        // SALE_REVERSAL net to 7,000, and the same pattern gives the expense and payment totals.
        val sales = snapshot.documents.fold(0L) { acc, row ->
            acc + when (row.kind) {
                "SALE" -> row.amount
                "SALE_REVERSAL" -> -row.amount
                else -> 0
            }
        }
        val expenses = snapshot.documents.fold(0L) { acc, row ->
            acc + when (row.kind) {
                "EXPENSE" -> row.amount
                "EXPENSE_REVERSAL" -> -row.amount
                else -> 0
            }
        }
        val payments = snapshot.payments.fold(0L) { acc, row ->
            acc + when (row.kind) {
                "SALE_RECEIPT", "RECEIVABLE_COLLECTION" -> row.amount
                "SALE_REFUND", "COLLECTION_REVERSAL" -> -row.amount
                else -> 0
            }
        }
        return buildString {
            // Byte order mark so spreadsheet apps read the file as UTF-8
            append('\uFEFF')
            appendLine("오늘장사 장부 내보내기")
            appendLine("기간,${snapshot.from.csv()},${snapshot.to.csv()}")
            appendLine("요약,매출,수납,지출,기록상 순수납액")
            appendLine("금액,$sales,$payments,$expenses,${payments - expenses}")
            appendLine()
            appendLine("문서,거래일,유형,금액(원),고객,내용,지출분류")
            snapshot.documents.forEach { row -> appendLine(listOf("문서", row.businessDate, row.kind, row.amount, row.customerName, row.memo, row.expenseBucket).joinToString(",") { it.csv() }) }
            appendLine()
            appendLine("수납지급,거래일,유형,금액(원),결제수단,고객")
            snapshot.payments.forEach { row -> appendLine(listOf("수납지급", row.businessDate, row.kind, row.amount, row.method, row.customerName).joinToString(",") { it.csv() }) }
        }
    }

    /**
     * Every field is quoted and inner quotes are doubled, so a"b becomes "a""b", null becomes an
     * empty quoted field, and commas in memos stay inside one cell.
     */
    private fun Any?.csv(): String = "\"${(this?.toString().orEmpty()).replace("\"", "\"\"")}\""

    fun writeShareFile(context: Context, snapshot: LedgerExportSnapshot): Uri {
        val directory = File(context.cacheDir, "exports").apply { mkdirs() }
        // A random UUID keeps repeated exports of the same period from overwriting each other.
        val file = File(directory, "오늘장사_${snapshot.from}_${snapshot.to}_${UUID.randomUUID()}.csv")
        file.writeText(render(snapshot), Charsets.UTF_8)
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is configured to cover the exports cache directory.
        return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    }
}
