/*
 * Describes one queued mutation; only its id, operation, expected versions, payload and dependency
 * reach the wire form.
 */
package com.valtavia.daybook.sync

data class MutationEnvelope(
    val mutationId: String,
    val operation: String,
    val writerEpoch: Long,
    val datasetEpoch: String,
    val payloadJson: String,
    val expectedVersionsJson: String,
    val dependsOn: String?,
) {
    /**
     * expectedVersionsJson and payloadJson are inserted verbatim and must already be valid JSON; a
     * null dependsOn becomes null.
     */
    fun wireJson(): String = CanonicalJson.objRaw(
        "mutation_id" to CanonicalJson.value(mutationId),
        "operation" to CanonicalJson.value(operation),
        "expected_versions" to expectedVersionsJson,
        "payload" to payloadJson,
        "depends_on" to CanonicalJson.value(dependsOn),
    )
}
