/*
 * Parses a polled link-flow status and cross-checks its fields. Any parsed result has linkedAt set
 * exactly when the status is LINKED, and has an error code only when FAILED or EXPIRED.
 */
package com.valtavia.daybook.network

import java.time.Instant

import org.json.JSONObject

data class OnelLinkStatus(
    val flowId: String,
    val status: OnelLinkStatusValue,
    val expiresAt: Instant,
    val linkedAt: Instant?,
    val errorCode: String?,
) {
    companion object {
        /**
         * The consistency checks run in also after construction, so failures from field parsing
         * throw before them.
         */
        fun parse(value: JSONObject): OnelLinkStatus = OnelLinkStatus(
            flowId = value.getString("flow_id").also { require(canonicalUuid(it)) { "ONEL flow id is invalid" } },
            status = OnelLinkStatusValue.valueOf(value.getString("status")),
            expiresAt = Instant.parse(value.getString("expires_at")),
            linkedAt = value.nullableString("linked_at")?.let(Instant::parse),
            errorCode = value.nullableString("error_code"),
        ).also { status ->
            require((status.status == OnelLinkStatusValue.LINKED) == (status.linkedAt != null)) {
                "ONEL linked timestamp is invalid"
            }
            // A null error code passes for every status. For example, PENDING with error_code
            // present throws.
            require(
                status.errorCode == null ||
                    status.status in setOf(OnelLinkStatusValue.FAILED, OnelLinkStatusValue.EXPIRED),
            ) { "ONEL link error is invalid" }
        }
    }
}
