/*
 * Names the confirmation kinds and an execution policy as string constants, and pairs a map's
 * canonical JSON with that JSON's SHA-256 hash.
 */
package com.valtavia.daybook.data

const val ASSISTANT_CONFIRMATION_VOICE_COMMAND: String = "VOICE_COMMAND"

const val ASSISTANT_CONFIRMATION_TOUCH: String = "TOUCH"

const val ASSISTANT_EXECUTION_POLICY_VOICE_DIRECT_V1: String = "VOICE_DIRECT_V1"

fun assistantFinalPayloadHash(value: Map<String, Any?>): Pair<String, String> {
    val json = AssistantActionCanonical.json(value)
    return json to AssistantActionCanonical.sha256(json)
}
