/*
 * Runs AppUpdateClient against a MockWebServer that serves HTTPS with a generated certificate,
 * which the test's OkHttp client trusts. The update base URL reaches the client through a system
 * property that is set in setUp and cleared in tearDown. metadata builds a schema 2 response whose
 * certificate_sha256 is the signer digest. One test passes a different expected digest, expects
 * InvalidAppUpdateMetadata and checks the request path. The other fetches a newer and then the
 * running version code and checks AppUpdatePolicy's decision for each.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.BuildConfig
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateClientTest {
    // Release builds fetch update metadata over HTTPS only, so the update host here serves HTTPS.
    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
    private val server = MockWebServer()
    /**
     * Trusts only the test certificate, so the client accepts this server's certificate.
     */
    private val trusting = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
    private val http = OkHttpClient.Builder().sslSocketFactory(trusting.sslSocketFactory(), trusting.trustManager).build()
    private val signer = "ab".repeat(32)

    @Before
    fun setUp() {
        // The server presents the held certificate; the false argument turns off proxy tunnelling.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.start()
        // Set after start so server.url carries the bound port.
        System.setProperty(ServerEndpoint.UPDATE_BASE_URL_PROPERTY, server.url("/daybook").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerEndpoint.UPDATE_BASE_URL_PROPERTY)
        server.shutdown()
    }

    private fun metadata(versionCode: Int): MockResponse {
        // URLs in the body share this base, so they point at this server.
        val base = server.url("/daybook").toString()
        return MockResponse().setBody(
            """{"schema_version":2,"package_name":"com.valtavia.daybook","version_code":$versionCode,"version_name":"0.3.31",
            "min_sdk":31,"target_sdk":36,"download_page_url":"$base/download",
            "apk_url":"$base/downloads/daybook-0.3.31-production-release.apk","size_bytes":1024,
            "sha256":"${"0f".repeat(32)}","certificate_sha256":"$signer","release_notes":"fixes"}""",
        )
    }

    @Test
    fun metadataSignedByAnotherCertificateIsRejected() {
        server.enqueue(metadata(BuildConfig.VERSION_CODE + 1))
        assertThrows(InvalidAppUpdateMetadata::class.java) {
            // The expected signer digest differs from the body's certificate_sha256, so latest
            // must throw.
            runBlocking { AppUpdateClient(http = http).latest("cd".repeat(32)) }
        }
        // The request still goes to the latest endpoint under the base path with schema=2 before
        // the answer is rejected.
        assertEquals("/daybook/updates/latest?schema=2", server.takeRequest().path)
    }

    @Test
    fun aNewerVersionIsOfferedAndTheRunningOneIsCurrent() = runBlocking {
        server.enqueue(metadata(BuildConfig.VERSION_CODE + 1))
        // Replies are served in enqueue order: the first latest call gets the version code plus 1,
        // the second the running code.
        server.enqueue(metadata(BuildConfig.VERSION_CODE))
        val newer = AppUpdateClient(http = http).latest(signer)
        // A higher version code than the running one is offered as Available, carrying the fetched
        // metadata.
        assertEquals(AppUpdateDecision.Available(newer), AppUpdatePolicy.decide(BuildConfig.VERSION_CODE, 35, newer))
        val same = AppUpdateClient(http = http).latest(signer)
        assertEquals(AppUpdateDecision.Current, AppUpdatePolicy.decide(BuildConfig.VERSION_CODE, 35, same))
    }
}
