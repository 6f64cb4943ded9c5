/*
 * Builds a credit policy from server JSON and refuses anything unexpected. The maximum_credits
 * object must hold exactly four feature keys, and each value must be an integer from 1 to 5000.
 * The policy version must match one fixed value, so any other version fails and asks the user to
 * update the app. Failures surface as JSONException or IllegalArgumentException.
 */
package com.valtavia.daybook.network

import org.json.JSONException
import org.json.JSONObject

data class OnelCreditPolicy(
    val enabled: Boolean,
    val policyVersion: String,
    val consentRequired: Boolean,
    val maximumCredits: Map<String, Long>,
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(value: JSONObject): OnelCreditPolicy {
            val featureObject = value.getJSONObject("maximum_credits")
            val expectedFeatures = setOf("ASSISTANT", "OCR", "STT", "TTS")
            // A missing or extra feature key throws here, before any value is read.
            require(featureObject.keys().asSequence().toSet() == expectedFeatures)
            val maximumCredits = mutableMapOf<String, Long>()
            for (feature in expectedFeatures) {
                // Integer JSON numbers arrive as Int or Long, while a value like 5.0 or "5" is
                // rejected.
                val parsed = when (val raw = featureObject.get(feature)) {
                    is Int -> raw.toLong()
                    is Long -> raw
                    else -> throw IllegalArgumentException("Failed requirement.")
                }
                require(parsed in 1..5_000)
                maximumCredits[feature] = parsed
            }
            return OnelCreditPolicy(
                enabled = value.getBoolean("enabled"),
                policyVersion = value.getString("policy_version"),
                consentRequired = value.getBoolean("consent_required"),
                maximumCredits = maximumCredits,
            ).also {
                require(it.policyVersion == "onel-metered-2026-10-06.v1") {
                    "AI 요금 안내를 확인하려면 앱을 업데이트해 주세요."
                }
            }
        }
    }
}
