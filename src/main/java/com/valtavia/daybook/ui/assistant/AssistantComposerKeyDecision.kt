/*
 * Outcomes of Enter handling; only PASS_THROUGH lets the event propagate.
 */
package com.valtavia.daybook.ui.assistant

internal enum class AssistantComposerKeyDecision {
  PASS_THROUGH,
  CONSUME,
  INSERT_NEWLINE,
  SEND,
}
