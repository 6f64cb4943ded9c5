/*
 * Posts one sale and two expenses to a local ledger and renders the full-ledger screen from a
 * one-time snapshot of the activities. The test then drives the screen by clicks and typing
 * through LedgerHost, in order: all three memos show, then the expense filter drops the sale. A
 * search then narrows the list to one memo, clicking that row reports its activity, and stepping
 * back a month leaves the list empty.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.data.PaymentMethod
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
class AllLedgerScreenTest {
    @Test
    fun filtersToExpensesFindsBySearchSwitchesMonthAndOpensDetail() {
        val ledger = LedgerFixture()
        val activities = runBlocking {
            ledger.repo.postSale(9_000, 9_000, PaymentMethod.CASH, null, EvidenceType.NONE, ledger.today, "커피 원두")
            ledger.repo.postExpense(4_000, PaymentMethod.CASH, ExpenseBucket.PURCHASE, EvidenceType.NONE, ledger.today, "우유")
            ledger.repo.postExpense(2_000, PaymentMethod.CARD, ExpenseBucket.OPERATING_EXPENSE, EvidenceType.NONE, ledger.today, "종이컵")
            ledger.repo.allActivities.first()
        }
        var opened: LedgerActivity? = null
        // The activity list is read once before composing, so later writes would not reach the
        // screen; a clicked row lands in opened.
        val host = LedgerHost { AllLedgerScreen(activities, 0L, {}) { opened = it } }
        assertTrue(listOf("커피 원두", "우유", "종이컵").all { it in host.text() })

        host.click("쓴 돈")
        assertFalse("커피 원두" in host.text())
        host.type("거래 검색", "종이")
        assertTrue("종이컵" in host.text() && "우유" !in host.text())

        host.click("종이컵")
        assertEquals("종이컵", opened?.memo)

        // All three records are dated today, so the month before the current one has none of them.
        host.click("‹")
        assertTrue("이번 달 기록이 없어요" in host.text())
        ledger.close()
    }
}
