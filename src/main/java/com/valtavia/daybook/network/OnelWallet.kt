/*
 * Builds a wallet snapshot from a server JSON object, accepting only a LINKED connection and
 * non-negative amounts. A missing required key or a wrong type throws JSONException, and a failed
 * check throws IllegalArgumentException. Timestamps are parsed as ISO-8601 instants.
 */
package com.valtavia.daybook.network

import java.time.Instant
import org.json.JSONObject

data class OnelWallet(
    val balance: OnelCreditBalance,
    val betaProgram: OnelBetaProgram,
    val refreshedAt: Instant,
    val billing: OnelCreditPolicy? = null
) {
    companion object {
        fun parse(value: JSONObject): OnelWallet {
            require(value.getString("connection") == "LINKED") { "ONEL wallet connection is invalid" }
            val balance = value.getJSONObject("balance")
            val betaProgram = value.getJSONObject("beta_program")
            val credits = betaProgram.getLong("credits")
            require(credits >= 0) { "ONEL beta credits are invalid" }
            // A missing key and an explicit JSON null both give null. Any present value must be a
            // non-negative integer, so 0 is accepted.
            val expiresAfterDays = if (!betaProgram.has("expires_after_days") || betaProgram.isNull("expires_after_days")) {
                null
            } else {
                betaProgram.getInt("expires_after_days").also { require(it >= 0) { "ONEL beta expiry is invalid" } }
            }
            // All seven balance fields use this local helper, so each fails the same way: a held
            // of -5 aborts the whole parse.
            fun amount(name: String): Long = balance.getLong(name).also { require(it >= 0) { "ONEL wallet amount is invalid" } }
            // optJSONObject yields null for a missing or non-object billing value, which leaves
            // billing at its null default.
            return OnelWallet(
                balance = OnelCreditBalance(
                    available = amount("available"),
                    total = amount("total"),
                    paid = amount("paid"),
                    promo = amount("promo"),
                    beta = amount("beta"),
                    subscription = amount("subscription"),
                    held = amount("held")
                ),
                betaProgram = OnelBetaProgram(
                    enabled = betaProgram.getBoolean("enabled"),
                    campaign = betaProgram.nullableString("campaign"),
                    credits = credits,
                    expiresAfterDays = expiresAfterDays,
                    endsAt = betaProgram.nullableString("ends_at")?.let(Instant::parse)
                ),
                refreshedAt = Instant.parse(value.getString("refreshed_at")),
                billing = value.optJSONObject("billing")?.let(OnelCreditPolicy.Companion::parse)
            )
        }
    }
}
