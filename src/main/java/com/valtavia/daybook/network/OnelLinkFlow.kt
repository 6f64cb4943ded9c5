/*
 * Parses the server's reply when a new link flow starts. It rejects any reply that is not a
 * pending flow with a valid id and an authorization URL that passes requireSafeOnelBrowserUrl.
 */
package com.valtavia.daybook.network

import java.time.Instant

import org.json.JSONObject

data class OnelLinkFlow(
    val flowId: String,
    val status: OnelLinkStatusValue,
    val authorizationUrl: String,
    val expiresAt: Instant,
) {
    companion object {
        /**
         * A missing key makes getString throw JSONException. An unknown status name makes valueOf
         * throw, and a malformed timestamp makes Instant.parse throw.
         */
        fun parse(value: JSONObject): OnelLinkFlow = OnelLinkFlow(
            flowId = value.getString("flow_id").also { require(canonicalUuid(it)) { "ONEL flow id is invalid" } },
            status = OnelLinkStatusValue.valueOf(value.getString("status")).also { status ->
                require(status == OnelLinkStatusValue.PENDING) { "new ONEL link flow is not pending" }
            },
            authorizationUrl = value.getString("authorization_url").also(::requireSafeOnelBrowserUrl),
            expiresAt = Instant.parse(value.getString("expires_at")),
        )
    }
}
