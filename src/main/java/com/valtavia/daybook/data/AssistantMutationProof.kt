/*
 * Holds an action id together with its canonical and final payload hashes.
 */
package com.valtavia.daybook.data

internal data class AssistantMutationProof(
    val actionId: String,
    val canonicalPayloadHash: String,
    val finalPayloadHash: String,
)
