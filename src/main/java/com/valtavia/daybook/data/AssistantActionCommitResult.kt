/*
 * Holds a mutation id and whether that mutation was already committed.
 */
package com.valtavia.daybook.data

data class AssistantActionCommitResult(
  val mutationId: String,
  val alreadyCommitted: Boolean,
)
