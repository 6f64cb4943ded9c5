/*
 * Maps key events from the chat composer to actions. Each event is turned into flags and
 * classified by assistantComposerKeyDecision, and the event is then passed on, swallowed, turned
 * into a newline, or sent. Text is read from the syncedFieldValue snapshot, and edits are written
 * to fieldValue and onValueChange.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class AssistantChatComposerKeyHandler(
  private val syncedFieldValue: TextFieldValue,
  private val canSend: Boolean,
  private val enabled: Boolean,
  private val onValueChange: (String) -> Unit,
  private val guardedSend: () -> Unit,
  private val fieldValue: MutableState<TextFieldValue>,
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    val decision =
      assistantComposerKeyDecision(
        isEnter = event.key == Key.Enter || event.key == Key.NumPadEnter,
        isShiftPressed = event.isShiftPressed,
        isKeyDown = event.type == KeyEventType.KeyDown,
        repeatCount = event.nativeKeyEvent.repeatCount,
        hasComposition = syncedFieldValue.composition != null,
        canSend = canSend,
      )
    return when (decision) {
      AssistantComposerKeyDecision.PASS_THROUGH -> false
      AssistantComposerKeyDecision.CONSUME -> true
      AssistantComposerKeyDecision.INSERT_NEWLINE -> {
        // When disabled, Shift+Enter is still consumed but leaves the text unchanged.
        if (enabled) {
          val selectionStart = syncedFieldValue.selection.min
          val selectionEnd = syncedFieldValue.selection.max
          val newText =
            syncedFieldValue.text.replaceRange(selectionStart, selectionEnd, "\n").toString()
          // The newline replaces the selection and the caret goes after it: "ab" with 1..2
          // selected gives "a\n" with the caret at 2.
          fieldValue.value = TextFieldValue(newText, TextRange(selectionStart + 1))
          onValueChange(newText)
        }
        true
      }
      AssistantComposerKeyDecision.SEND -> {
        guardedSend()
        true
      }
    }
  }
}
