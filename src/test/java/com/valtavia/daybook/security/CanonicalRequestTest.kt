/*
 * Pins down how CanonicalDigest and CanonicalRequestUri behave. The digest is lowercase hex
 * SHA-256. The URI builder lowercases the host and drops the default 443 port while keeping
 * others. It percent-encodes path characters other than unreserved ones such as ~ and sorts query
 * pairs by name. It rejects dot segments, encoded slashes, repeated query names and http origins.
 */
package com.valtavia.daybook.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CanonicalRequestTest {
    @Test
    fun digestIsLowercaseHexOfSha256() {
        // The well-known SHA-256 test vector for the input abc.
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            CanonicalDigest.sha256("abc".toByteArray()),
        )
    }

    @Test
    fun requestUriEncodesPathAndSortsQuery() {
        // A + in the query is taken as a literal plus and becomes %2B, not a space, while the
        // space in the path becomes %20.
        assertEquals(
            "https://daybook-api.example/daybook/api/v1/files/%EC%98%81%EC%88%98%EC%A6%9D%20a~b" +
                "?month=2025-01&q=%EC%BB%A4%ED%94%BC%2B1",
            CanonicalRequestUri.build(
                "https://Daybook-API.example:443",
                "/daybook/api/v1/files/영수증 a~b",
                "q=%EC%BB%A4%ED%94%BC+1&month=2025-01",
            ),
        )
        assertEquals(
            "https://daybook-api.example:8443/daybook/api/v1/users/me",
            CanonicalRequestUri.build("https://daybook-api.example:8443", "/daybook/api/v1/users/me"),
        )
    }

    @Test
    fun requestUriRejectsDotSegmentsEncodedSlashesAndDuplicateNames() {
        val origin = "https://daybook-api.example"
        assertThrows(IllegalArgumentException::class.java) { CanonicalRequestUri.build(origin, "/daybook/../users") }
        assertThrows(IllegalArgumentException::class.java) { CanonicalRequestUri.build(origin, "/daybook/a%2Fb") }
        assertThrows(IllegalArgumentException::class.java) { CanonicalRequestUri.build(origin, "/x", "a=1&a=2") }
        assertThrows(IllegalArgumentException::class.java) { CanonicalRequestUri.build("http://daybook-api.example", "/x") }
    }
}
