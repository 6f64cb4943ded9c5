/*
 * Picks one epoch-second timestamp for a renewal response from the body's server_time and the HTTP
 * Date header. When both are present, they must agree within five seconds.
 */
package com.valtavia.daybook.network

import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal object RenewalServerTimePolicy {
    private const val MAX_SOURCE_SKEW_SECONDS = 5L

    fun resolve(bodyServerTime: String?, httpDate: String?): Long {
        // A blank body time counts as absent, but a non-blank one that fails to parse throws. A
        // bad Date header is instead treated as absent.
        val server = bodyServerTime.takeIf { !it.isNullOrBlank() }?.let { raw ->
            runCatching { Instant.parse(raw).epochSecond }
                .getOrElse { throw IllegalArgumentException("renewal server_time is invalid") }
        }
        val date = httpDate.takeIf { !it.isNullOrBlank() }?.let { raw ->
            runCatching {
                ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant()
                    .epochSecond
            }.getOrNull()
        }
        require(
            server == null ||
                date == null ||
                runCatching {
                    if (server >= date) {
                        java.lang.Math.subtractExact(server, date)
                    } else {
                        java.lang.Math.subtractExact(date, server)
                    }
                }.getOrDefault(Long.MAX_VALUE) <= MAX_SOURCE_SKEW_SECONDS,
        ) { "renewal response time sources disagree" }
        return when {
            // The later source wins, so 1000 and 1004 yield 1004.
            server != null && date != null -> java.lang.Math.max(server, date)
            server != null -> server
            date != null -> date
            else -> throw IllegalArgumentException("renewal response time is unavailable")
        }
    }
}
