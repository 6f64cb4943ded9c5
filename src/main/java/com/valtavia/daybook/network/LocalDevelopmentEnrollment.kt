/*
 * Contract for an enrollment step that, when available, bootstraps a shop with a public key and
 * returns a string.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.security.PublicJwk

interface LocalDevelopmentEnrollment {
    val available: Boolean

    suspend fun bootstrap(shopName: String, publicJwk: PublicJwk): String
}
