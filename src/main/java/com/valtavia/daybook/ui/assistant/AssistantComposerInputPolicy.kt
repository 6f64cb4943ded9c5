/*
 * Pure rules deciding whether the composer may send and what an Enter key event should do.
 */
package com.valtavia.daybook.ui.assistant

internal fun assistantComposerCanSend(
  text: String,
  enabled: Boolean,
  hasAttachment: Boolean,
): Boolean = enabled && (text.isNotBlank() || hasAttachment)

internal fun assistantComposerKeyDecision(
  isEnter: Boolean,
  isShiftPressed: Boolean,
  isKeyDown: Boolean,
  repeatCount: Int,
  hasComposition: Boolean,
  canSend: Boolean,
): AssistantComposerKeyDecision =
  when {
    !isEnter -> AssistantComposerKeyDecision.PASS_THROUGH
    // Leave Enter to the IME while it is still composing text.
    hasComposition && isKeyDown -> AssistantComposerKeyDecision.PASS_THROUGH
    // This is checked before canSend, so Shift+Enter adds a newline even when sending is not
    // allowed.
    isShiftPressed ->
      if (isKeyDown && repeatCount == 0) {
        AssistantComposerKeyDecision.INSERT_NEWLINE
      } else {
        AssistantComposerKeyDecision.CONSUME
      }
    // Plain Enter sends only on the first key-down; key-ups, repeats and unsendable text fall to
    // CONSUME.
    isKeyDown && repeatCount == 0 && canSend -> AssistantComposerKeyDecision.SEND
    else -> AssistantComposerKeyDecision.CONSUME
  }
