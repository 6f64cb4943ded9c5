/*
 * Builds notices from a credit sale and an expense without evidence, then shows the notifications
 * screen with snapshot read state. The first test filters by category, opens one notice, and
 * checks that it is reported by category and marked read, then marks all as read. The second
 * checks that system back closes the screen through onClose without moving to settings.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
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
class NotificationsScreenTest {
    @Test
    fun noticesListByCategoryAndOpeningOneMarksItReadAndOpensItsPage() {
        val ledger = LedgerFixture()
        val notices = runBlocking {
            // 30,000 on credit with nothing received and no payment method makes a receivable
            // notice; the expense posted with EvidenceType.NONE makes an evidence notice.
            ledger.repo.postSale(30_000, 0, null, "김철수", EvidenceType.NONE, ledger.today, "외상 판매")
            ledger.repo.postExpense(5_000, PaymentMethod.CASH, ExpenseBucket.PURCHASE, EvidenceType.NONE, ledger.today, "재료")
            ledgerNotices(ledger.repo.balances.first(), ledger.repo.sales.first() + ledger.repo.expenses.first(), ledger.repo.effectiveEvidenceRecords.first(), emptyList())
        }
        // Kept in snapshot state so the screen and the navigation local recompose when a notice is
        // read.
        var read by mutableStateOf(emptySet<String>())
        val opened = mutableListOf<LedgerNoticeCategory>()
        val host = LedgerHost {
            CompositionLocalProvider(LocalLedgerNoticeNavigation provides LedgerNoticeNavigation("scope", notices, read, { read = it }, {})) {
                LedgerNotificationsScreen(notices, read, {}, {}, { opened += it })
            }
        }
        assertTrue("김철수 외상 확인" in host.text() && "증빙 확인이 필요해요" in host.text())

        // The evidence filter hides the receivable notice.
        host.click("증빙")
        assertFalse("김철수 외상 확인" in host.text())
        // The evidence notice is the only one left with an open button, so its category is
        // reported and its id alone is marked read.
        host.click("열기")
        assertEquals(listOf(LedgerNoticeCategory.EVIDENCE), opened)
        assertEquals(1, read.size)
        // With that notice read, the filtered list has nothing new to show.
        host.await { "새로 확인할 알림이 없습니다." in host.text() }

        host.click("모두 읽음")
        // Mark-all records every notice id, not only the visible ones.
        assertEquals(notices.map { it.id }.toSet(), read)
        ledger.close()
    }

    @Test
    fun systemBackClosesTheNotificationsAndLeavesThePage() {
        val ledger = LedgerFixture()
        var open by mutableStateOf(true)
        var page = "HOME"
        // The screen is composed only while open is true, so the back callback removes it.
        val host = LedgerHost {
            if (open) LedgerNotificationsScreen(emptyList(), emptySet(), {}, { open = false }, {}, onSettings = { page = "SETTINGS" })
        }
        host.await { "확인할 알림" in host.text() }
        host.activity.onBackPressedDispatcher.onBackPressed()
        host.await { "확인할 알림" !in host.text() }
        // Back must go through onClose, never onSettings.
        assertEquals("HOME", page)
        ledger.close()
    }
}
