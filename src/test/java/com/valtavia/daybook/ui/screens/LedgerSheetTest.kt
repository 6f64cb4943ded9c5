/*
 * Drives LedgerSheetContent through LedgerHost to record sales, expenses, customers, opening
 * balances, collections and a sale reversal. Each result is checked in the repository. sheet wraps
 * the form in a fresh host, and now reads repository flows synchronously. One test places the
 * sheet in LedgerWorkspaceFrame to show that a save's notice reaches the frame through the notice
 * navigation local.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.components.LedgerWorkspaceFrame
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h3000dp")
class LedgerSheetTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own fixture and closes
     * it at the end.
     */
    private val ledger = LedgerFixture()
    private val repo = ledger.repo

    private fun sheet(action: SheetAction) = LedgerHost {
        LedgerSheetContent(action, emptyList(), repo, emptyList(), {}, {}, LedgerSheetDismissState(), true, {}, {})
    }

    /**
     * Runs a suspend read on the test thread, for checks inside await conditions.
     */
    private fun <T> now(block: suspend () -> T): T = runBlocking { block() }

    @Test
    fun saleOnPartCreditAndExpenseAreRecordedThroughTheSheet() {
        val host = sheet(SheetAction.Sale)
        host.type("판매 총액", "50000")
        host.type("지금 받은 금액", "20000")
        host.type("거래처", "김철수")
        host.click("저장")
        host.await { host.text().contains("판매 50,000원 저장했어요.") }
        assertEquals(30_000L, now { repo.balances.first().single().balance })

        host.click("지출")
        host.type("쓴 금액", "12000")
        host.click("저장")
        host.await { host.text().contains("지출 12,000원 저장했어요.") }
        // Only the 12,000 expense exists, so the list holds exactly one amount.
        assertEquals(listOf(12_000L), now { repo.expenses.first().map { it.grossAmount } })
        ledger.close()
    }

    @Test
    fun aSaleSavedInTheSheetShowsTheSavedNoticeInTheFrame() {
        // Snapshot state, so a save that sets it recomposes the frame's notice.
        var saved by mutableStateOf<String?>(null)
        val host = LedgerHost {
            // The saved message is passed in through the notice navigation local, which is how the
            // frame learns of it.
            CompositionLocalProvider(LocalLedgerNoticeNavigation provides LedgerNoticeNavigation("scope", emptyList(), emptySet(), {}, {}, saved)) {
                LedgerWorkspaceFrame(Page.HOME, AssistantMode.MANUAL, true, {}, {}, {}, null, sheetContent = { wide ->
                    LedgerSheetContent(SheetAction.Sale, emptyList(), repo, emptyList(), {}, {}, LedgerSheetDismissState(), wide, {}) { saved = it }
                }, panel = {}) {}
            }
        }
        host.type("판매 총액", "30000")
        host.click("저장")
        // Once in the sheet's form, once in the frame's notice overlay.
        host.await { host.text().lines().count { it == "판매 30,000원 저장했어요." } == 2 }
        ledger.close()
    }

    @Test
    fun customerOpeningReceivableAndPartCollection() {
        // Each step uses its own host; the repository is shared, so later sheets see earlier
        // saves.
        val customer = sheet(SheetAction.Customer(null))
        customer.type("이름/별칭", "박영희")
        customer.type("연락처", "010-1234-5678")
        customer.click("저장")
        customer.await { now { repo.customers.first() }.any { it.name == "박영희" && it.phone == "010-1234-5678" } }

        val opening = sheet(SheetAction.Opening)
        opening.type("고객 이름", "박영희")
        // 50,000 carried over, then 20,000 collected below, leaves 30,000.
        opening.type("남은 외상", "50000")
        opening.type("확인 근거", "이월 장부")
        opening.click("저장")
        opening.await { now { repo.balances.first() }.singleOrNull()?.balance == 50_000L }

        // Collect needs the saved balance, so it is read only after the opening balance is in
        // place.
        val collect = sheet(SheetAction.Collect(now { repo.balances.first().single() }))
        collect.type("받은 금액", "20000")
        collect.click("저장")
        collect.await { now { repo.balances.first() }.single().balance == 30_000L }
        ledger.close()
    }

    @Test
    fun saleIsReversedFromItsDetail() {
        now { repo.postSale(10_000, 10_000, com.valtavia.daybook.data.PaymentMethod.CASH, null, com.valtavia.daybook.data.EvidenceType.NONE, ledger.today, "커피") }
        val sale = now { repo.sales.first().single() }
        var requested: SheetAction? = null
        // Uses the popup-aware host so the detail can be composed and clicked without the looper
        // staying busy.
        val detail = LedgerHost(popups = true) { LedgerActivityDetail(sale.asLedgerActivity(), sale, repo, true, {}) { requested = it } }
        detail.await { "커피" in detail.text() }
        detail.click("반품·환불")
        assertEquals(SheetAction.ReverseSale(sale), requested)

        // The reversal sheet opens with exactly the action the detail requested.
        val reversal = sheet(requested!!)
        reversal.type("실제 환급·취소 금액", "4000")
        reversal.type("취소 사유", "환불")
        // Reversal takes two steps: a review, then the final confirmation.
        reversal.click("취소·환급 확인")
        reversal.click("취소·환급 확정")
        // A 10,000 sale refunded by 4,000 leaves 6,000 in today's sales.
        reversal.await { now { repo.summaryFor(com.valtavia.daybook.data.currentBusinessDate()).first() }.sales == 6_000L }
        ledger.close()
    }
}
