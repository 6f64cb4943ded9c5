/*
 * Turns the JSON reply to an ONEL unlink into a typed result. It passes the manage URL through
 * requireSafeOnelBrowserUrl before building the object.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class OnelUnlinkResult(
    val unlinked: Boolean,
    val manageUrl: String,
    val centralConsentRetained: Boolean
) {
    companion object {
        fun parse(value: JSONObject): OnelUnlinkResult {
            val unlinked = value.getBoolean("unlinked")
            val manageUrl = value.getString("manage_url")
            requireSafeOnelBrowserUrl(manageUrl)
            val centralConsentRetained = value.getBoolean("central_consent_retained")
            val result = OnelUnlinkResult(unlinked, manageUrl, centralConsentRetained)
            // A reply whose unlinked flag is false throws IllegalArgumentException, so callers
            // only receive results where unlinked is true.
            require(result.unlinked) { "ONEL unlink was not confirmed" }
            return result
        }
    }
}
