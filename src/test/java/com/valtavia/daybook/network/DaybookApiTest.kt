/*
 * Exercises DaybookApi against a MockWebServer, with a fake Android key store and the session
 * store on Robolectric storage. Each test seeds the stores, mostly through signedIn, and queues
 * replies in order or installs a dispatcher. It then calls one API method and inspects the
 * recorded requests and what the api saved. The cases cover card registration with a signed
 * key-ownership proof and login storing both sessions. They also cover telling a refused restore
 * that needs login from a connection failure, refusing licence renewals, and refreshing an invalid
 * device session once before retrying.
 */
package com.valtavia.daybook.network

import android.os.SystemClock
import android.provider.Settings
import com.valtavia.daybook.BuildConfig
import com.valtavia.daybook.security.AppContext
import com.valtavia.daybook.security.B64Url
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.Es256
import com.valtavia.daybook.security.LicenseVerifier
import com.valtavia.daybook.security.PublicJwk
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.SessionSnapshot
import com.valtavia.daybook.security.UserSessionSnapshot
import com.valtavia.daybook.security.WriteAccess
import com.valtavia.daybook.stubs.FakeAndroidKeyStore
import com.valtavia.daybook.ui.SessionRestorePolicy
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DaybookApiTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var keyStore: DeviceKeyStore
    private lateinit var sessions: SecureSessionStore
    private lateinit var api: DaybookApi
    private val now = Instant.now().epochSecond

    @Before
    fun setUp() {
        // Installed before the DeviceKeyStore is created later in this method.
        FakeAndroidKeyStore.install()
        AppContext.setResolver(context.contentResolver)
        server.start()
        // Points the API base URL at this server; cleared again in tearDown.
        System.setProperty(ServerEndpoint.API_BASE_URL_PROPERTY, server.url("/daybook").toString())
        keyStore = DeviceKeyStore()
        sessions = SecureSessionStore(context)
        api = DaybookApi(keyStore, sessions, signingCertificateSha256 = { "ab".repeat(32) })
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerEndpoint.API_BASE_URL_PROPERTY)
        server.shutdown()
    }

    private fun reply(body: String, status: Int = 200) = MockResponse().setResponseCode(status).setBody(body)

    private fun iso(epoch: Long) = Instant.ofEpochSecond(epoch).toString()

    // A registered device with a live device session and a validated user session.
    private fun signedIn(refreshExpiresAt: Long = now + 86_400) {
        keyStore.generate(ByteArray(32), softwareTest = false)
        // Enrollment, device session and user session all name device d-1 and shop s-1, and the
        // enrollment's thumbprint is that of the key generated above.
        sessions.saveEnrollment(EnrollmentSnapshot("r-1", "d-1", "s-1", keyStore.publicJwk().thumbprint(), "ACTIVE", "reg-1", "1"))
        val bootCount = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        // The device session expires 900 seconds from now and records the current elapsed realtime
        // and boot count.
        sessions.saveSession(SessionSnapshot("da-1", now + 900, "d-1", "s-1", 3L, "ds-1", "a-1", now, SystemClock.elapsedRealtime(), bootCount))
        // refreshExpiresAt defaults to one day ahead; the restore test passes a past value to
        // close the refresh window.
        sessions.saveUserSession(
            UserSessionSnapshot("ua-1", now + 900, "ur-1", refreshExpiresAt, "u-1", "s-1", "d-1", "m-1", "OWNER", validatedAtEpoch = now),
        )
    }

    private val me = """{"user_id":"u-1","email":"owner@example.com","display_name":"Owner","shop_id":"s-1","device_id":"d-1","membership_id":"m-1","role":"OWNER"}"""

    @Test
    fun cardRegistrationSignsAProofWithTheDeviceKeyAndStoresActiveEnrollment() = runBlocking {
        val nonce = B64Url.encode(ByteArray(32) { it.toByte() })
        // Answers the challenge path with a fixed nonce and any other path with an ACTIVE
        // registration whose thumbprint is computed from the public_jwk the client sent.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.endsWith("/challenges")) {
                    reply("""{"nonce":"$nonce","aud":"card-aud","challenge_id":"ch-1"}""")
                } else {
                    // clone reads the body without consuming it, so the recorded body can still be
                    // read after takeRequest.
                    val jwk = PublicJwk.parse(JSONObject(request.body.clone().readUtf8()).getJSONObject("public_jwk").toString())
                    reply("""{"registration_id":"reg-1","registration_epoch":"1","status":"ACTIVE","public_key_thumbprint":"${jwk.thumbprint()}"}""")
                }
        }
        api.registerActivationCard("ABCD-EFGH-JKMN-PQRS-TVWX", BuildConfig.VERSION_NAME, softwareTest = false)
        // The first recorded request is the challenge; the second carries the completion body.
        server.takeRequest()
        val complete = JSONObject(server.takeRequest().body.readUtf8())
        // verifyCompact checks the proof against the device key's public key and returns its
        // claims.
        val proof = Es256.verifyCompact(keyStore.keyPair().public, complete.getString("key_ownership_proof"))
        assertEquals("CARD_REGISTRATION", proof.getString("purpose"))
        assertEquals(nonce, proof.getString("nonce"))
        assertEquals(keyStore.publicJwk().thumbprint(), proof.getString("public_key_thumbprint"))
        val enrollment = sessions.enrollment()!!
        assertEquals("ACTIVE", enrollment.status)
        assertEquals("reg-1", enrollment.registrationId)
    }

    @Test
    fun accountLoginStoresTheDeviceAndUserSessions() = runBlocking {
        keyStore.generate(ByteArray(32), softwareTest = false)
        // Enrollment starts with empty device and shop ids, so the stored device id below can only
        // come from the login response.
        sessions.saveEnrollment(EnrollmentSnapshot("r-1", "", "", keyStore.publicJwk().thumbprint(), "ACTIVE", "reg-1", "1"))
        // The first reply is the registration challenge, whose challenge_id the login request must
        // echo.
        server.enqueue(reply("""{"registration_id":"reg-1","aud":"${BuildConfig.PUBLIC_ORIGIN}","registration_epoch":"1","challenge_id":"c-2","nonce":"n-2"}"""))
        server.enqueue(
            reply(
                """{"registration_id":"reg-1","registration_epoch":"1","device_access_token":"da-1","device_access_expires_at":"${iso(now + 900)}",
                "device_id":"d-1","shop_id":"s-1","writer_epoch":3,"dataset_epoch":"ds-1","auth_epoch":"a-1","server_time":"${iso(now)}",
                "user_access_token":"ua-1","user_access_expires_at":"${iso(now + 900)}","refresh_token":"ur-1","refresh_expires_at":"${iso(now + 86_400)}",
                "user_id":"u-1","membership_id":"m-1","role":"OWNER","email":"owner@example.com","display_name":"Owner"}""",
            ),
        )
        api.accountLogin("owner@example.com", "secret-password")
        server.takeRequest()
        val login = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("c-2", login.getString("registration_challenge_id"))
        assertEquals("da-1", sessions.session()!!.accessToken)
        assertEquals("d-1", sessions.enrollment()!!.deviceId)
        assertEquals("ua-1", sessions.userSession()!!.accessToken)
    }

    @Test
    fun restoreUserMapsAuthRequiredToLoginAndANetworkFailureToConnection() = runBlocking {
        signedIn()
        // users/me refuses the user token and so does the refresh it triggers.
        server.enqueue(reply("""{"code":"USER_AUTH_REQUIRED"}""", 401))
        server.enqueue(reply("""{"code":"USER_AUTH_REQUIRED"}""", 401))
        // The first 401 answers users/me and the second the refresh it triggers, so the failure
        // must count as needing login.
        val refused = runCatching { api.restoreUser() }.exceptionOrNull()!!
        assertTrue(SessionRestorePolicy.requiresLogin(refused))

        // With the server shut down, every later request fails to connect.
        server.shutdown()
        signedIn()
        // While its refresh window lasts, the stored session is restored offline.
        assertTrue(api.restoreUser().offline)
        // With the refresh window already past, offline restore is refused and the connection
        // failure surfaces as an IOException that requires neither login nor device review.
        signedIn(refreshExpiresAt = now - 1)
        val offline = runCatching { api.restoreUser() }.exceptionOrNull()!!
        assertTrue(offline is IOException)
        assertFalse(SessionRestorePolicy.requiresLogin(offline) || SessionRestorePolicy.requiresDeviceReview(offline))
    }

    @Test
    fun aRefusedLicenceRenewalLeavesWriteAccessOff() = runBlocking {
        signedIn()
        val verifier = LicenseVerifier(keyStore)
        server.enqueue(reply("""{"code":"DEVICE_NOT_ACTIVE"}""", 403))
        // A 403 with DEVICE_NOT_ACTIVE surfaces as ApiException carrying that code.
        val refused = assertThrows(ApiException::class.java) { runBlocking { api.renewAndStoreLicense(verifier) } }
        assertEquals("DEVICE_NOT_ACTIVE", refused.code)
        // A licence signed by another key is refused even when the response names that key.
        val forged = keyStore.sign("""{"v":1,"iss":"daybook-server"}""")
        server.enqueue(reply("""{"license":"$forged","server_time":"${iso(now)}","verification_jwk":${keyStore.publicJwk().json()}}"""))
        assertThrows(Exception::class.java) { runBlocking { api.renewAndStoreLicense(verifier) } }
        // After both refusals, write access for this device key is still PENDING.
        assertEquals(WriteAccess.PENDING, sessions.writeAccess(keyStore.publicJwk().thumbprint()))
    }

    @Test
    fun anInvalidDeviceSessionIsRefreshedOnceAndTheRequestRetried() = runBlocking {
        signedIn()
        // Replies in order: INVALID_SESSION for users/me, a device-auth challenge, a new session
        // with token da-2, then the profile for the retried users/me.
        server.enqueue(reply("""{"code":"INVALID_SESSION"}""", 401))
        server.enqueue(reply("""{"aud":"session-aud","challenge_id":"c-3","nonce":"n-3","auth_epoch":"a-1"}"""))
        server.enqueue(
            reply(
                """{"access_token":"da-2","expires_at":"${iso(now + 900)}","device_id":"d-1","shop_id":"s-1","writer_epoch":3,
                "dataset_epoch":"ds-1","auth_epoch":"a-1","server_time":"${iso(now)}"}""",
            ),
        )
        server.enqueue(reply(me))
        assertEquals("Owner", api.validateMe().displayName)
        // Exactly four requests are taken; the path check below fixes their order.
        val paths = List(4) { server.takeRequest() }
        assertEquals(
            listOf("/users/me", "/device-auth/challenges", "/device-auth/sessions", "/users/me"),
            paths.map { it.path!!.removePrefix("/daybook/api/v1") },
        )
        // The first call carried the old token and the retry the refreshed one, which the last
        // check shows is also stored.
        assertEquals("Bearer da-1", paths[0].getHeader("Authorization"))
        assertEquals("Bearer da-2", paths[3].getHeader("Authorization"))
        assertEquals("da-2", sessions.session()!!.accessToken)
    }
}
