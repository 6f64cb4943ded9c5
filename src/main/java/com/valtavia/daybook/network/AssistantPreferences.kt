/*
 * Strictly parses assistant preferences JSON: extra or missing keys, an unknown payment method or
 * mismatched nulls make it throw.
 */
package com.valtavia.daybook.network

import java.time.Instant
import org.json.JSONObject

data class AssistantPreferences(val paymentMethod: String?, val updatedAt: String?) {
    companion object {
        fun parse(value: JSONObject): AssistantPreferences {
            // Exactly these two keys must be present, no more and no fewer
            require(value.keys().asSequence().toSet() == setOf("payment_method", "updated_at"))
            val payment = if (value.isNull("payment_method")) null else value.getString("payment_method")
            val updatedAt = if (value.isNull("updated_at")) null else value.getString("updated_at")
            require(payment == null || payment in setOf("CASH", "CARD", "TRANSFER"))
            // Payment method and timestamp must both be set or both be null.
            require((payment == null) == (updatedAt == null))
            // The timestamp is parsed only to check it; a bad value throws, and the raw string is
            // stored.
            updatedAt?.let(Instant::parse)
            return AssistantPreferences(payment, updatedAt)
        }
    }
}
