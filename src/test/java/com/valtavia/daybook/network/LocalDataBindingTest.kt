/*
 * Checks DaybookApi once a LocalDataApi is bound to it for one user and shop. A route the
 * local-only policy refuses throws before anything reaches the server, while a payment-request SMS
 * still goes to the MockWebServer and is also journaled locally. setUp installs the key store,
 * points the API base URL at the server, and saves an active enrollment, a device session and a
 * user session before binding local data; tearDown closes the database, clears the property and
 * stops the server.
 */
package com.valtavia.daybook.network

import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerDatabaseFactory
import com.valtavia.daybook.security.AppContext
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.SessionSnapshot
import com.valtavia.daybook.security.UserSessionSnapshot
import com.valtavia.daybook.stubs.FakeAndroidKeyStore
import com.valtavia.daybook.ui.screens.PaymentRequestBackGate
import com.valtavia.daybook.ui.screens.lookup
import com.valtavia.daybook.ui.screens.send
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// LocalDataApi bound to DaybookApi as ui/DaybookApp.kt binds it, for a signed-in user; the server
// is a MockWebServer that records SMS sends and answers their status.
@RunWith(RobolectricTestRunner::class)
class LocalDataBindingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var db: LedgerDatabase
    private lateinit var api: DaybookApi
    /**
     * The sessions saved in setUp expire 900 seconds after this, and the user refresh token 86_400
     * seconds after it.
     */
    private val now = Instant.now().epochSecond

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        AppContext.setResolver(context.contentResolver)
        server.start()
        // DaybookApi takes its base URL from this system property, so it is set before the API is
        // built and cleared in tearDown, which keeps it from reaching other tests.
        System.setProperty(ServerEndpoint.API_BASE_URL_PROPERTY, server.url("/daybook").toString())
        // Generates a device key from a 32-byte challenge; the enrollment below records this key's
        // JWK thumbprint.
        val keyStore = DeviceKeyStore().apply { generate(ByteArray(32), softwareTest = false) }
        val sessions = SecureSessionStore(context)
        sessions.saveEnrollment(EnrollmentSnapshot("r-1", DEVICE, SHOP, keyStore.publicJwk().thumbprint(), "ACTIVE", "reg-1", "1"))
        // The device boot count, or -1 when the setting is absent, saved with elapsedRealtime in
        // the device session.
        val bootCount = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        sessions.saveSession(SessionSnapshot("da-1", now + 900, DEVICE, SHOP, 1L, DATASET, "a-1", now, SystemClock.elapsedRealtime(), bootCount))
        sessions.saveUserSession(UserSessionSnapshot("ua-1", now + 900, "ur-1", now + 86_400, USER, SHOP, DEVICE, "m-1", "OWNER", validatedAtEpoch = now))
        api = DaybookApi(keyStore, sessions, signingCertificateSha256 = { "ab".repeat(32) })
        db = LedgerDatabaseFactory.openLocal(context, USER, SHOP)
        // From here on, DaybookApi holds local data for USER and SHOP.
        api.bindLocalData(LocalDataApi(db, { true }, epochs = { EpochSnapshot(1L, DATASET) }, actorUserId = { USER }), USER, SHOP)
    }

    @After
    fun tearDown() {
        db.close()
        System.clearProperty(ServerEndpoint.API_BASE_URL_PROPERTY)
        server.shutdown()
    }

    @Test
    fun aRouteThePolicyRefusesThrowsLocalDataOnlyException() {
        // reportSummary throws LocalDataOnlyException, and a request count of 0 shows that no
        // request was sent.
        assertThrows(LocalDataOnlyException::class.java) { runBlocking { api.reportSummary("2026-03-01", "2026-03-31") } }
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aPaymentRequestSendIsJournaledAndItsStatusLookedUp() = runBlocking<Unit> {
        val sent = mutableListOf<JSONObject>()
        // Answers a send with PENDING, and answers a later status lookup for the last request_id
        // with ACCEPTED and a provider message id; any other request gets a 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Requests arrive with the /daybook base path, which is stripped before matching.
                val path = request.path!!.removePrefix("/daybook")
                val reply = if (request.method == "POST" && path == "/api/v1/messaging/send") {
                    // The provider has not answered yet when the send returns.
                    JSONObject(request.body.readUtf8()).also(sent::add).put("status", "PENDING")
                } else if (request.method == "GET" && path == "/api/v1/messaging/requests/${sent.lastOrNull()?.getString("request_id")}") {
                    JSONObject(sent.last().toString()).put("status", "ACCEPTED").put("provider_message_id", "p-1")
                } else return MockResponse().setResponseCode(404).setBody("""{"code":"NOT_FOUND"}""")
                // Both replies are tagged as SMS before they are sent back.
                return MockResponse().setBody(reply.put("message_type", "SMS").toString())
            }
        }
        // Screen state handed to send and lookup, which read and update these values in place.
        val recoveries = mutableStateOf(emptyList<PendingMessagingRequest>())
        val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val results = mutableStateOf(emptyMap<String, String?>())
        val resubmit = mutableStateOf(emptySet<String>())
        val ready = mutableStateOf(true)
        val status = mutableStateOf<MessagingServiceStatus?>(MessagingServiceStatus(true, true, null, null, "SOLAPI"))
        runBlocking {
            send(recoveries, true, PaymentRequestBackGate {}, this, status, ready, ready, busy, error, api, results, resubmit,
                CUSTOMER, "010-2222-3333", "남은 외상 확인 부탁드립니다.")
        }
        // The phone number goes out with its hyphens removed, and the text is sent unchanged.
        assertEquals(listOf("01022223333" to "남은 외상 확인 부탁드립니다."), sent.map { it.getString("to") to it.getString("text") })
        // A PENDING reply leaves one recovery entry at POST_ATTEMPTED and one PENDING event in the
        // local journal.
        val pending = recoveries.value.single()
        assertEquals(PendingMessagingStage.POST_ATTEMPTED, pending.stage)
        assertEquals(listOf(MessagingRequestStatus.PENDING), api.localMessagingEvents(CUSTOMER).map { it.status })

        // lookup asks for the status by request id. The ACCEPTED answer clears the recovery entry,
        // adds a second journal event and sets the customer's result message, and sent.size
        // staying 1 shows no second send.
        runBlocking { lookup(true, this, busy, error, api, recoveries, ready, results, resubmit, pending) }
        assertEquals(emptyList<PendingMessagingRequest>(), recoveries.value)
        assertEquals(setOf(MessagingRequestStatus.PENDING, MessagingRequestStatus.ACCEPTED), api.localMessagingEvents(CUSTOMER).map { it.status }.toSet())
        assertEquals("문자를 보냈습니다.", results.value[CUSTOMER])
        assertEquals(1, sent.size)
    }

    private companion object {
        const val USER = "11111111-1111-4111-8111-111111111111"
        const val SHOP = "22222222-2222-4222-8222-222222222222"
        const val DATASET = "33333333-3333-4333-8333-333333333333"
        const val DEVICE = "44444444-4444-4444-8444-444444444444"
        const val CUSTOMER = "55555555-5555-4555-8555-555555555555"
    }
}
