/*
 * Reports local enrollment as unavailable, and bootstrap always throws IllegalStateException
 * instead of enrolling.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.security.PublicJwk

class DebugEnrollment : LocalDevelopmentEnrollment {
    override val available: Boolean = false

    override suspend fun bootstrap(shopName: String, publicJwk: PublicJwk): String =
        error("local enrollment is not compiled into production")
}
