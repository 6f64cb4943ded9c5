/*
 * Bundles runtime context, a trusted clock reading, write permission and a sync generation, and
 * refuses construction unless the generation's three epochs match the runtime's.
 */
package com.valtavia.daybook.data

data class AssistantActionCommitSnapshot(
  val runtime: AssistantActionRuntimeContext,
  val trustedNowMillis: Long,
  val canWrite: Boolean,
  val syncGeneration: SyncGeneration,
) {
  init {
    require(syncGeneration.writerEpoch == runtime.writerEpoch)
    require(syncGeneration.datasetEpoch == runtime.datasetEpoch)
    require(syncGeneration.authEpoch == runtime.authEpoch)
  }

  val epochs: EpochSnapshot
    get() = EpochSnapshot(runtime.writerEpoch, runtime.datasetEpoch)
}
