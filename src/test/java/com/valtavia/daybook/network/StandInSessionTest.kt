/*
 * Runs the DaybookApi identity calls against a StandInServer started on a free port, with the same
 * signing digest given to both the server and the client. setUp starts the server, points the base
 * URL at it and registers an activation card, which each test relies on for an ACTIVE enrollment;
 * tearDown clears the property and stops the server. The tests cover signup, restore and logout, a
 * login with a wrong password, and a licence confirmation that fails and leaves write access not
 * ACTIVE.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.security.AppContext
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.LicenseVerifier
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.WriteAccess
import com.valtavia.daybook.stubs.FakeAndroidKeyStore
import com.valtavia.daybook.stubs.StandInServer
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The identity client against the running stand-in server: card, signup, users/me, logout, licence. */
@RunWith(RobolectricTestRunner::class)
class StandInSessionTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A signing-certificate digest of 64 hex characters, handed to both the server and DaybookApi.
     */
    private val digest = "ab".repeat(32)
    private lateinit var server: StandInServer
    private lateinit var keyStore: DeviceKeyStore
    private lateinit var sessions: SecureSessionStore
    private lateinit var api: DaybookApi

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        AppContext.setResolver(context.contentResolver)
        server = StandInServer.start(0, "http://127.0.0.1/daybook", StandInServer.DEFAULT_UPDATE_BASE_URL, digest, Path.of("target", "resources.apk"))
        // Port 0 lets the server pick a port, so the URL is built from the port it actually bound.
        System.setProperty(ServerEndpoint.API_BASE_URL_PROPERTY, "http://127.0.0.1:${server.port()}/daybook")
        keyStore = DeviceKeyStore()
        sessions = SecureSessionStore(context)
        api = DaybookApi(keyStore, sessions, signingCertificateSha256 = { digest })
        // Registration runs to completion in setUp, so each test starts with an enrollment in
        // place.
        runBlocking { api.registerActivationCard("7KQ2-M9XD-4HPA-8TRC-2VNE", "0.3.30", false) }
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerEndpoint.API_BASE_URL_PROPERTY)
        server.stop()
    }

    @Test
    fun cardSignupUsersMeAndLogout() = runBlocking {
        assertEquals("ACTIVE", sessions.enrollment()?.status)
        api.accountSignup("owner@example.com", "correct-horse-battery", "김사장", "correct-horse-battery")
        // restoreUser returns a session carrying the display name given at signup.
        assertEquals("김사장", api.restoreUser().session.displayName)
        assertTrue(api.logout())
        // After logout, restoring the user fails with UserAuthenticationRequired.
        assertTrue(runCatching { api.restoreUser() }.exceptionOrNull() is UserAuthenticationRequired)
    }

    @Test
    fun wrongPasswordIsRefused() = runBlocking {
        api.accountSignup("owner@example.com", "correct-horse-battery", "김사장", "correct-horse-battery")
        api.logout()
        val refused = runCatching { api.accountLogin("owner@example.com", "not-the-password") }.exceptionOrNull()
        // The refusal arrives as an ApiException whose code is ACCOUNT_AUTH_FAILED.
        assertEquals("ACCOUNT_AUTH_FAILED", (refused as ApiException).code)
    }

    @Test
    fun licenceRenewalIsRefusedAndWriteAccessStaysOff() = runBlocking {
        api.accountSignup("owner@example.com", "correct-horse-battery", "김사장", "correct-horse-battery")
        // The licence confirmation fails against this server.
        assertTrue(runCatching { api.confirmWriteAccess(LicenseVerifier(keyStore)) }.isFailure)
        // Write access for this device key's thumbprint stays out of the ACTIVE state.
        assertFalse(sessions.writeAccess(keyStore.publicJwk().thumbprint()) == WriteAccess.ACTIVE)
    }
}
