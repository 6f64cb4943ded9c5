/*
 * Sends a payment request for a customer with an outstanding balance through the messaging flow of
 * a signed-in app. It also looks up a second request whose result was never known. The second
 * request is journaled and marked attempted before the page opens, as if the app had stopped
 * mid-send. The page must show a review-then-confirm path for the first request and an
 * unknown-result lookup that offers a resend for the second.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.network.MessagingRequestStatus
import com.valtavia.daybook.network.PendingMessagingRequest
import com.valtavia.daybook.ui.ComposeHost
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h4000dp")
class PaymentRequestPageTest {
    /**
     * A fresh signed-in app per test, closed in tearDown.
     */
    private val app = SignedInApp()

    @After fun tearDown() = app.close()

    @Test
    fun aRequestIsSentThroughTheMessagingServiceAndAnUnknownOneLookedUp() = runBlocking<Unit> {
        val today = currentBusinessDate().toString()
        app.repo.upsertCustomer(null, "김민수", "010-2222-3333", null, false)
        // 50,000 sold with 20,000 received leaves 30,000 for 김민수, the amount quoted in the drafted
        // message.
        app.repo.postSale(50_000, 20_000, PaymentMethod.CASH, "김민수", EvidenceType.NONE, today, "떡 도매")
        app.repo.upsertCustomer(null, "이영희", "010-4444-5555", null, false)
        val customers = app.repo.customers.first()
        val other = customers.single { it.name == "이영희" }.id
        // A request journaled and attempted before the app stopped: its result is unknown.
        app.api.markMessagingPostAttempted(
            PendingMessagingRequest(other, UUID.randomUUID().toString(), "01044445555", "확인 부탁드립니다.", Instant.now().toString())
                .also { app.api.prepareMessagingRequest(it) },
        )
        val balances = app.repo.balances.first()
        val host = ComposeHost { PaymentRequestPage(balances, customers, app.api, true, app.scopeKey, {}, {}) }
        host.await("남은 외상 30,000원 확인 부탁드립니다.")

        // Sending needs a review and then a confirmation.
        host.tap("번호와 내용 다시 확인")
        host.await("문자 한 건을 보낼까요?")
        host.tap("확인하고 전송")
        host.await("문자를 보냈습니다.")
        val sent = customers.single { it.name == "김민수" }.id
        // Exactly one event, ACCEPTED, is recorded locally for that customer.
        assertEquals(listOf(MessagingRequestStatus.ACCEPTED), app.api.localMessagingEvents(sent).map { it.status })

        host.await("이영희 문자 결과 확인 필요")
        host.tap("발송 결과 확인")
        // The lookup finds no such request, so the page offers to resend the same request.
        host.await("서버에 이 문자 요청이 없습니다. 같은 요청을 다시 보낼 수 있습니다.")
        host.await("같은 요청 다시 보내기")
    }
}
