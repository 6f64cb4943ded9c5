/*
 * Builds canonical JSON proof claims that bind one request to its method, URL, body hash and
 * access-token hash.
 */
package com.valtavia.daybook.security

import com.valtavia.daybook.sync.CanonicalJson
import java.util.Locale
import java.util.UUID

object ProofClaims {
    /**
     * exp is always iat plus 60 (iat 1000 gives 1060), and jti is a fresh random UUID unless the
     * caller passes one.
     */
    fun request(
        method: String,
        htu: String,
        body: ByteArray,
        accessToken: String,
        nowEpochSeconds: Long,
        jti: String = UUID.randomUUID().toString(),
    ): String =
        CanonicalJson.obj(
            "v" to 1,
            "jti" to jti,
            "iat" to nowEpochSeconds,
            "exp" to nowEpochSeconds + 60,
            "htm" to method.uppercase(Locale.ROOT),
            "htu" to htu,
            "bht" to B64Url.sha256(body),
            "ath" to B64Url.sha256(accessToken.toByteArray(Charsets.UTF_8)),
        )
}
