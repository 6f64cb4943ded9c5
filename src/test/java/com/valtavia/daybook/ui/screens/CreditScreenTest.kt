/*
 * Posts a part-credit sale and renders the credit screen from snapshots of balances and customers.
 * The test checks the remaining balance, that the settle button only reports a Collect request for
 * that balance, and that the customer's history opens from their name.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.stubs.FakeAndroidKeyStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h3000dp")
class CreditScreenTest {
    @Test
    fun creditSaleShowsTheCustomersBalanceWithCollectAndHistory() {
        // The fake keystore must be installed before DeviceKeyStore is constructed below.
        FakeAndroidKeyStore.install()
        val ledger = LedgerFixture()
        val repo = ledger.repo
        val api = DaybookApi(DeviceKeyStore(), SecureSessionStore(RuntimeEnvironment.getApplication()), { "ab".repeat(32) })
        val (balances, customers) = runBlocking {
            // A 50,000 sale with 20,000 received leaves 30,000 owed by 김철수, the figure checked
            // below.
            repo.postSale(50_000, 20_000, PaymentMethod.CASH, "김철수", EvidenceType.NONE, ledger.today, "떡 도매")
            repo.balances.first() to repo.customers.first()
        }
        var requested: SheetAction? = null
        val host = LedgerHost {
            RedesignedCreditScreen(balances, emptyList(), emptyList(), customers, repo, api, true, "scope") { requested = it }
        }
        assertTrue(host.text(), "남은 외상 30,000원" in host.text())

        host.click("정산")
        // The screen only hands the request up; no collection is written here.
        assertEquals(SheetAction.Collect(balances.single()), requested)

        host.click("김철수")
        // The history is loaded after the click, so the test waits rather than reading the text at
        // once.
        host.await { "주고받은 기록" in host.text() && "판매 · 떡 도매" in host.text() }
        ledger.close()
    }
}
