package com.valtavia.daybook.network

import com.valtavia.daybook.security.B64Url

/** 정규화된 코드의 UTF-8 바이트로 SHA-256 지문을 만든다. */
object CardRegistrationRetryPolicy {
    /**
     * Any difference in the input bytes, such as case or whitespace, gives a different
     * fingerprint.
     */
    fun fingerprint(canonicalCode: String): String {
        return B64Url.sha256(canonicalCode.toByteArray(Charsets.UTF_8))
    }

    /** 서버가 REGISTRATION_PROOF_INVALID로 거부했을 때만 현재 키를 폐기해도 된다. */
    fun mayDiscardKey(error: ApiException): Boolean {
        return error.code == "REGISTRATION_PROOF_INVALID"
    }
}
