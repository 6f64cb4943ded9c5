/*
 * Answers an assistant reply's "local_query" from the on-device ledger. resolve reads the query's
 * tool name, date range and optional customer and payment filters. It then computes figures
 * through the DAO, raw SQL or LocalTaxApi, writes answer, facts, intent, suggested screen and
 * limitations back into the same JSONObject, and removes local_query. Each dedicated tool branch
 * returns early, the remaining tools fall through to a shared summary path, and an unknown tool
 * ends in IllegalArgumentException. The helpers fold amounts with exact arithmetic, so overflow
 * raises ArithmeticException instead of wrapping.
 */
package com.valtavia.daybook.network

import androidx.room.withTransaction
import com.valtavia.daybook.data.BUSINESS_ZONE
import com.valtavia.daybook.data.ExportDocumentRow
import com.valtavia.daybook.data.ExportPaymentRow
import com.valtavia.daybook.data.LedgerDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Holds only the database and keeps no state between requests, so every call reads current ledger
 * data.
 */
internal class LocalAssistantReads(private val db: LedgerDatabase) {
    suspend fun resolve(reply: JSONObject) {
        // The whole resolution runs inside one Room transaction, so the separate reads of
        // documents, payments, lines and raw SQL happen within a single transaction.
        db.withTransaction { resolveSnapshot(reply) }
    }

    /**
     * Mutates reply in place. A missing local_query, tool, from or to key makes getJSONObject or
     * getString throw JSONException, and a malformed date throws DateTimeParseException.
     */
    private suspend fun resolveSnapshot(reply: JSONObject) {
        val query = reply.getJSONObject("local_query")
        val tool = query.getString("tool")
        // Parsing and re-printing normalizes the date to ISO yyyy-MM-dd, so later string
        // comparisons and DAO bounds compare in calendar order.
        val from = LocalDate.parse(query.getString("from")).toString()
        val to = LocalDate.parse(query.getString("to")).toString()
        // Works as a date check because ISO strings with four-digit years sort lexically like
        // dates; a reversed range throws IllegalArgumentException.
        require(from <= to)
        // optString gives an empty string for an absent key and the text "null" for a JSON null,
        // so both map to Kotlin null here.
        val customerSearch = query.optString("customer_search").takeIf { it.isNotBlank() && it != "null" }
        val customerId = query.optString("customer_id").takeIf { it.isNotBlank() && it != "null" }
        val paymentMethod = query.optString("payment_method").takeIf { it.isNotBlank() && it != "null" }

        // Ignores from and to and compares month-to-date against the whole previous month. On the
        // 15th, current covers the 1st through the 15th, and previous covers the full prior month,
        // found through the day before this month's 1st.
        if (tool == "ledger.sales.month_compare") {
            val currentEnd = LocalDate.now(BUSINESS_ZONE)
            val currentStart = currentEnd.withDayOfMonth(1)
            val previousEnd = currentStart.minusDays(1)
            val previousStart = previousEnd.withDayOfMonth(1)
            val current = salesTotal(customerId, customerSearch, currentStart, currentEnd)
            val previous = salesTotal(customerId, customerSearch, previousStart, previousEnd)
            val diff = Math.subtractExact(current, previous)
            // Growth is percent to one decimal, computed in integers. With current 1500 and
            // previous 1000, diff is 500, and 500×1000/1000 = 500 shifts to 50.0%. BigInteger
            // division truncates toward zero, and a zero or negative previous total gives the
            // not-comparable text instead of dividing.
            val growth = if (previous <= 0) "비교 불가" else "${BigInteger.valueOf(diff).multiply(BigInteger.valueOf(1000)).divide(BigInteger.valueOf(previous)).toBigDecimal().movePointLeft(1)}%"
            val scope = customerSearch?.let { "$it 거래처 · " }.orEmpty()
            reply.put("answer", "${scope}이번 달 누계($currentStart~$currentEnd) 매출은 ${current}원, 지난달 전체($previousStart~$previousEnd) 매출은 ${previous}원입니다. 차이는 ${diff}원, 증감률은 $growth 입니다.")
                .put("facts", JSONArray().put(fact("current_sales", "이번 달 누계 매출", current)).put(fact("previous_sales", "지난달 전체 매출", previous)))
                .put("intent", "SALES_MONTH_COMPARISON")
                .put("suggested_screen", "SALES")
            reply.put("limitations", JSONArray(listOf("서로 다른 길이의 기간을 비교한 참고 값입니다. 이 기기 장부 기준입니다.")))
            // Removing local_query marks the reply as resolved; every branch does this before it
            // returns.
            reply.remove("local_query")
            return
        }
        // Gets VAT figures from LocalTaxApi's preview route, passing the normalized range as a
        // JSON body. A null result throws IllegalArgumentException from requireNotNull, and the
        // cast expects a JSONObject.
        if (tool == "tax.preview.read") {
            val taxApi = LocalTaxApi(db)
            val body = JSONObject().put("period_start", from).put("period_end", to).toString()
            val preview = requireNotNull(taxApi.handle("/api/v1/tax/vat/preview", "POST", body)) as JSONObject
            // fact needs a Long, so basic_difference is parsed with toLong, which throws
            // NumberFormatException on text that is not a whole number.
            reply.put(
                "answer",
                "확인된 매출세액 ${preview.getString("confirmed_output_vat")}원, 공제 검토 매입세액 ${preview.getString("confirmed_eligible_input_vat")}원, 기본 차이 ${preview.getString("basic_difference")}원입니다. 미확인 ${preview.getInt("unknown_count")}건이 있으며 확정 납부세액이 아닙니다.",
            ).put("facts", JSONArray().put(fact("vat_difference", "부가세 기본 차이", preview.getString("basic_difference").toLong())))
                .put("intent", "VAT_REFERENCE")
                .put("suggested_screen", "VAT")
                .put("limitations", preview.getJSONArray("limitations"))
            reply.remove("local_query")
            return
        }
        // Reports only how many snapshots are stored; facts stays an empty array.
        if (tool == "tax.snapshot.read") {
            val taxApi = LocalTaxApi(db)
            val list = requireNotNull(taxApi.handle("/api/v1/tax/snapshots", "GET", null)) as JSONObject
            val snapshots = list.getJSONArray("snapshots")
            reply.put("answer", if (snapshots.length() == 0) "기기에 저장된 세금 계산이 없습니다." else "기기에 저장된 세금 계산 ${snapshots.length()}건이 있습니다. 세금 화면에서 계산 근거와 결과를 확인할 수 있습니다.")
                .put("intent", "LOCAL_TAX_SNAPSHOTS")
                .put("suggested_screen", "VAT")
                .put("facts", JSONArray())
            reply.remove("local_query")
            return
        }

        // A receivable counts as aged when its source date is on or before today minus 30 days.
        // Rows are grouped per customerId and named from the customer record, then the stored
        // name, then a fallback label. They are ordered by oldest source date, then by name.
        if (tool == "ledger.receivables.aged") {
            val asOf = LocalDate.now(BUSINESS_ZONE)
            val cutoff = asOf.minusDays(30).toString()
            val rows = mutableListOf<Triple<String, Long, String>>()
            db.openHelper.writableDatabase.query(
                "SELECT COALESCE(c.name,r.customerName,'고객 미지정'),SUM(r.receivableAmount),MIN(r.sourceDate) FROM receivables r LEFT JOIN customers c ON c.id=r.customerId WHERE r.receivableAmount>0 AND r.sourceDate<=? GROUP BY r.customerId ORDER BY MIN(r.sourceDate),1",
                arrayOf(cutoff),
            ).use { cursor -> while (cursor.moveToNext()) rows += Triple(cursor.getString(0), cursor.getLong(1), cursor.getString(2)) }
            // The total adds every grouped row, but the facts below keep only the first 100, so
            // the answer's count and total can cover more customers than the facts list.
            val total = rows.fold(0L) { sum, row -> Math.addExact(sum, row.second) }
            val facts = rows.take(100).mapIndexed { index, row ->
                val days = ChronoUnit.DAYS.between(LocalDate.parse(row.third), asOf)
                fact("aged_receivable_$index", "${row.first} · ${days}일", row.second)
            }
            reply.put("answer", "$asOf 기준 원거래일이 30일 이상 지난 외상은 ${rows.size}곳, 합계 ${total}원입니다.")
                .put("intent", "AGED_RECEIVABLES")
                .put("facts", JSONArray(facts))
                .put("period", JSONObject.NULL)
                .put("suggested_screen", "CREDIT")
            reply.put("limitations", JSONArray(listOf("현재 잔액을 원거래일 기준으로 묶었습니다. 가장 오래된 순으로 최대 100곳을 표시하며 합계는 전체입니다. 이 기기 장부 기준입니다.")))
            reply.remove("local_query")
            return
        }

        // Nets item revenue by line label: SALE lines add grossAmount and SALE_REVERSAL lines
        // subtract it, for documents whose customer matches the filter.
        if (tool == "ledger.sales.top_item") {
            val sales = db.dao().exportDocuments(from, to).filter { it.kind in setOf("SALE", "SALE_REVERSAL") && matchesDocument(customerId, customerSearch, it.id, it.customerName) }
            val totals = linkedMapOf<String, Long>()
            for (sale in sales) {
                // 판매 문서의 합계 행은 품목명이 아니므로 제외한다.
                db.dao().linesForDocument(sale.id).filter { it.label != "합계" }.forEach { line ->
                    totals[line.label] = Math.addExact(totals[line.label] ?: 0L, if (sale.kind == "SALE") line.grossAmount else -line.grossAmount)
                }
            }
            // Ranks only positive net totals, highest first, with ties broken by label, and keeps
            // at most five; an item reversed down to zero drops out.
            val top = totals.entries.filter { it.value > 0 }.sortedWith(compareByDescending<Map.Entry<String, Long>> { it.value }.thenBy { it.key }).take(5)
            val leader = top.firstOrNull()
            val scope = customerSearch?.let { "$it 거래처 · " }.orEmpty()
            // When no item stays positive, leader is null and the fallback text is used, and the
            // intent switches to the unavailable code.
            reply.put("answer", leader?.let { "${scope}$from ~ $to 품목명이 기록된 순매출액 1위는 ${it.key}, ${it.value}원입니다. 판매 수량 순위는 제공하지 않습니다." } ?: "해당 기간에 품목명이 기록된 매출이 없습니다.")
                .put("intent", if (top.isEmpty()) "TOP_SELLING_ITEM_UNAVAILABLE" else "TOP_SELLING_ITEMS_BY_AMOUNT")
                .put("suggested_screen", "SALES")
            reply.put("facts", JSONArray(top.mapIndexed { index, row -> fact("top_item_$index", row.key, row.value) }))
            reply.put("limitations", JSONArray(listOf("판매 수량은 저장하지 않아 순매출액으로 비교합니다. 합계 거래나 메모에서 품목을 추측하지 않습니다. 이 기기 장부 기준입니다.")))
            reply.remove("local_query")
            return
        }

        // These tools only send the user to a screen: they compute nothing and return empty facts.
        if (tool == "ledger.detail.unsupported" || tool == "ledger.payment_filter.clarify") {
            val answer = when (tool) {
                "ledger.receivables.aged" -> "외상 장부에서 거래일과 현재 잔액을 확인해 주세요. 오래된 외상은 원거래일과 일부 회수 내역을 함께 확인해야 합니다."
                "ledger.sales.top_item" -> "판매 기록에서 품목별 내역을 확인해 주세요. 장부 금액만으로 판매 수량 순위를 확정할 수 없습니다."
                "ledger.payment_filter.clarify" -> "결제수단별 수납과 매출은 다를 수 있습니다. 수납인지 매출인지 기간과 함께 말씀해 주세요."
                else -> "해당 세부 내역은 장부 화면에서 기간과 고객을 선택해 확인해 주세요."
            }
            reply.put("answer", answer)
                .put("intent", "LOCAL_LEDGER_NAVIGATION")
                .put("suggested_screen", if (tool == "ledger.receivables.aged") "CREDIT" else "SALES")
                .put("facts", JSONArray())
            reply.remove("local_query")
            return
        }

        // The receivable balance covers all time. The range starts at year 1, so every document
        // and payment up to `to` is included and from has no effect on the figure.
        val allTimeReceivables = tool == "ledger.receivables.summary"
        val rangeStart = if (allTimeReceivables) "0001-01-01" else from
        // Documents and payments go through the same customer filter; with customerId set, each
        // row costs one extra lookup.
        val docs = db.dao().exportDocuments(rangeStart, to).filter { matchesDocument(customerId, customerSearch, it.id, it.customerName) }
        val payments = db.dao().exportPayments(rangeStart, to).filter { matchesPayment(customerId, customerSearch, it.id, it.customerName) }
        // Sales and expenses are base kinds minus their reversal kinds, computed once and reused
        // by several tools.
        val sales = documentsTotal(docs, setOf("SALE"), setOf("SALE_REVERSAL"))
        val expenses = documentsTotal(docs, setOf("EXPENSE"), setOf("EXPENSE_REVERSAL"))
        // Chooses label, value and screen per tool. With payment_method set, the sales and
        // expenses summaries switch from document totals to payments of that method. For
        // receivables, sales 100000 plus opening 20000 minus receipts 70000 gives 50000, and those
        // receipts ignore payment_method.
        val (label, value, screen) = when (tool) {
            "ledger.sales.summary" -> paymentMethod?.let { Triple("${paymentLabel(it)} 수납", receipts(paymentMethod, payments), "SALES") } ?: Triple("매출", sales, "SALES")
            "ledger.receipts.summary" -> Triple("수납", receipts(paymentMethod, payments), "HOME")
            "ledger.expenses.summary" -> paymentMethod?.let { Triple("${paymentLabel(it)} 지출", paid(paymentMethod, payments), "EXPENSES") } ?: Triple("지출", expenses, "EXPENSES")
            "ledger.documents.list", "ledger.recent.list" -> Triple("거래 내역", docs.size.toLong(), "SALES")
            "ledger.receivables.summary" -> Triple("외상 잔액", Math.subtractExact(documentsTotal(docs, setOf("SALE", "OPENING_RECEIVABLE"), setOf("SALE_REVERSAL", "OPENING_REVERSAL")), receipts(null, payments)), "CREDIT")
            "ledger.net_receipts.summary" -> Triple("기록상 순수납액", Math.subtractExact(receipts(paymentMethod, payments), paid(paymentMethod, payments)), "HOME")
            "ledger.recorded_result.summary" -> Triple("기록상 수지", Math.subtractExact(sales, expenses), "HOME")
            else -> throw IllegalArgumentException("지원하지 않는 기기 장부 조회입니다.")
        }
        // List tools answer with rows instead of a sum, and their value is the document count.
        val count = tool == "ledger.documents.list" || tool == "ledger.recent.list"
        val answer = if (count) {
            // Shows at most 20 rows, taken from the end of the DAO's order and reversed, one per
            // line; a null customer name prints as empty.
            if (docs.isEmpty()) "해당 기간에 저장한 거래가 없습니다." else docs.takeLast(20).reversed().joinToString("\n") { "${it.businessDate} ${it.customerName ?: ""} ${it.amount}원 ${it.memo}" }
        } else "${if (allTimeReceivables) "$to 기준" else "$from ~ $to"} ${customerSearch?.let { "$it " } ?: ""}${label}은 ${NumberFormat.getIntegerInstance(Locale.KOREA).format(value)}${if (count) "건" else "원"}입니다."
        // The single fact uses the tool name as its id and the value as a string, with unit COUNT
        // for list tools and KRW otherwise.
        val facts = JSONArray().put(JSONObject().put("id", tool).put("label", label).put("value", value.toString()).put("unit", if (count) "COUNT" else "KRW"))
        // Unlike the early branches, this path also records the period, a DETERMINISTIC provider,
        // and the current instant as data_as_of.
        reply.put("answer", answer)
            .put("intent", when (tool) {
                "ledger.sales.summary" -> "SALES"
                "ledger.receipts.summary" -> "RECEIPTS"
                "ledger.expenses.summary" -> "EXPENSES"
                "ledger.receivables.summary" -> "RECEIVABLE_BALANCE"
                "ledger.net_receipts.summary" -> "NET_RECEIPTS"
                "ledger.recorded_result.summary" -> "RECORDED_RESULT"
                else -> "RECENT_TRANSACTIONS"
            })
            .put("facts", facts).put("period", JSONObject().put("start", from).put("end", to))
            .put("provider", "DETERMINISTIC").put("suggested_screen", screen).put("data_as_of", Instant.now().toString())
        // The card's rows hold the same facts array object that is stored under facts.
        reply.put("limitations", JSONArray(listOf("이 기기에 저장한 장부 기준입니다."))).put("cards", JSONArray().put(JSONObject().put("type", "fact_table").put("title", "기기 장부 조회").put("rows", facts)))
        reply.remove("local_query")
    }

    /**
     * Net sales for a date range: SALE documents add, SALE_REVERSAL documents subtract and other
     * kinds are skipped; only the month comparison calls this.
     */
    private suspend fun salesTotal(
        customerId: String?,
        customerSearch: String?,
        from: LocalDate,
        to: LocalDate,
    ): Long {
        val docs = db.dao().exportDocuments(from.toString(), to.toString()).filter {
            matchesDocument(customerId, customerSearch, it.id, it.customerName)
        }
        return docs.fold(0L) { sum, document ->
            when (document.kind) {
                "SALE" -> Math.addExact(sum, document.amount)
                "SALE_REVERSAL" -> Math.subtractExact(sum, document.amount)
                else -> sum
            }
        }
    }

    /**
     * A customer id takes priority: the document is re-read by id, its customerId is compared, and
     * customerSearch is ignored. Otherwise the search term matches case-insensitively anywhere in
     * the name, a null name never matches, and with neither filter every document matches.
     */
    private suspend fun matchesDocument(customerId: String?, customerSearch: String?, id: String, customerName: String?): Boolean =
        customerId?.let { db.dao().documentById(id)?.customerId == it }
            ?: (customerSearch == null || customerName?.contains(customerSearch, true) == true)

    /**
     * Mirrors matchesDocument, but for an id it follows the payment to its document through a
     * join; a payment with no joined document returns false.
     */
    private fun matchesPayment(customerId: String?, customerSearch: String?, paymentId: String, customerName: String?): Boolean {
        if (customerId == null) return customerSearch == null || customerName?.contains(customerSearch, true) == true
        val c = db.openHelper.writableDatabase.query(
            "SELECT d.customerId FROM payments p JOIN documents d ON d.id=p.documentId WHERE p.id=?",
            arrayOf(paymentId),
        )
        c.use {
            // moveToFirst returns false when no row matched, and the comparison is then skipped.
            return it.moveToFirst() && it.getString(0) == customerId
        }
    }

    /**
     * Adds kinds in plus and subtracts kinds in minus; any other kind is skipped, and an empty
     * list gives 0.
     */
    private fun documentsTotal(docs: List<ExportDocumentRow>, plus: Set<String>, minus: Set<String>) =
        docs.fold(0L) { sum, doc -> when (doc.kind) { in plus -> Math.addExact(sum, doc.amount); in minus -> Math.subtractExact(sum, doc.amount); else -> sum } }
    /**
     * Money received: sale receipts and receivable collections add, and sale refunds and
     * collection reversals subtract. A null method keeps all payments.
     */
    private fun receipts(method: String?, payments: List<ExportPaymentRow>) = payments.filter { method == null || it.method == method }.fold(0L) { sum, p -> when (p.kind) { "SALE_RECEIPT", "RECEIVABLE_COLLECTION" -> Math.addExact(sum, p.amount); "SALE_REFUND", "COLLECTION_REVERSAL" -> Math.subtractExact(sum, p.amount); else -> sum } }
    /**
     * Money paid out: expense payments add and expense refunds subtract, under the same method
     * filter.
     */
    private fun paid(method: String?, payments: List<ExportPaymentRow>) = payments.filter { method == null || it.method == method }.fold(0L) { sum, p -> when (p.kind) { "EXPENSE_PAYMENT" -> Math.addExact(sum, p.amount); "EXPENSE_REFUND" -> Math.subtractExact(sum, p.amount); else -> sum } }
    /**
     * Only CASH, CARD and TRANSFER have labels; any other method throws IllegalStateException
     * through error.
     */
    private fun paymentLabel(method: String) = when (method) { "CASH" -> "현금"; "CARD" -> "카드"; "TRANSFER" -> "계좌이체"; else -> error("결제수단을 확인하세요.") }
    /**
     * Every fact stores its amount as a decimal string, always with unit KRW.
     */
    private fun fact(id: String, label: String, value: Long) = JSONObject().put("id", id).put("label", label).put("value", value.toString()).put("unit", "KRW")
}
