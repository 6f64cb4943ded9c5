/*
 * Posts a part-credit sale and a card expense, then renders the home screen from the day's
 * summary, recent records and documents. It checks that the labels, amounts and memos all appear
 * on it.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.currentBusinessDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h3000dp")
class HomeScreenTest {
    @Test
    fun homeShowsTodaysSalesExpensesReceivablesAndRecentRecords() = runBlocking<Unit> {
        val ledger = LedgerFixture()
        val repo = ledger.repo
        // 50,000 sold with 20,000 received leaves 30,000 receivable.
        repo.postSale(50_000, 20_000, PaymentMethod.CASH, "김철수", EvidenceType.NONE, ledger.today, "떡 도매")
        repo.postExpense(12_000, PaymentMethod.CARD, ExpenseBucket.PURCHASE, EvidenceType.CARD_SLIP, ledger.today, "쌀 구입")
        // The fixture's today is this same business date, so both postings fall in the summary.
        val summary = repo.summaryFor(currentBusinessDate()).first()
        val recent = repo.recent.first()
        val documents = repo.sales.first() + repo.expenses.first()
        val host = LedgerHost { RedesignedHomeScreen(summary, recent, repo, true, documents, {}, {}) }
        host.settle()
        val text = host.text()
        // The sale counts in full (50,000) as today's sales even though only 20,000 was received.
        listOf("오늘 판 돈", "50,000원", "받아야 할 외상", "30,000원", "이번 달 쓴 돈", "12,000원", "떡 도매", "쌀 구입")
            .forEach { assertTrue("$it in\n$text", text.contains(it)) }
        ledger.close()
    }
}
