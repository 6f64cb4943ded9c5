/*
 * Seeds a ledger with one card sale and one cash expense, then renders the sales and expenses
 * screens from values read once after those posts. With writing allowed, the sales page lists the
 * sale with its amount, and its add button reports the sale sheet through the callback. With
 * writing denied, both add buttons are disabled, while the expense list still shows its record.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.currentBusinessDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h3000dp")
class SalesExpensesScreenTest {
    @Test
    fun salesAndExpensesPagesListTheirRecordsAndOnlyAWriterMayAddOne() {
        val ledger = LedgerFixture()
        // The three reads run after both posts in the same blocking call, so each flow's first
        // value already holds the new records and the screens render from those snapshots.
        val (summary, sales, expenses) = runBlocking {
            ledger.repo.postSale(20_000, 20_000, PaymentMethod.CARD, null, EvidenceType.CARD_SLIP, ledger.today, "떡 한 상자")
            ledger.repo.postExpense(8_000, PaymentMethod.CASH, ExpenseBucket.PURCHASE, EvidenceType.NONE, ledger.today, "쌀 한 포대")
            Triple(ledger.repo.summaryFor(currentBusinessDate()).first(), ledger.repo.sales.first(), ledger.repo.expenses.first())
        }
        // Set by the screen's callback; it stays null unless the add button is clicked.
        var requested: SheetAction? = null
        val salesPage = LedgerHost { SalesScreen(summary, sales, ledger.repo, true) { requested = it } }
        assertTrue(listOf("오늘 장사", "떡 한 상자", "20,000원").all { it in salesPage.text() })
        salesPage.click("+ 판매 기록")
        assertEquals(SheetAction.Sale, requested)

        val readOnlySales = LedgerHost { SalesScreen(summary, sales, ledger.repo, false) {} }
        assertFalse(readOnlySales.enabled("+ 판매 기록"))
        val readOnlyExpenses = LedgerHost { RedesignedExpensesScreen(expenses, ledger.repo, false, {}) {} }
        assertTrue("쌀 한 포대" in readOnlyExpenses.text())
        assertFalse(readOnlyExpenses.enabled("+ 비용 기록"))
        ledger.close()
    }
}
