/*
 * Wraps an InputConnection so that each listed editing call from the input method first runs
 * onInteraction, then forwards its arguments unchanged and returns the wrapped connection's
 * result. The callback runs before delegation, even when the wrapped call then returns false.
 */
package com.valtavia.daybook.ui

import android.view.KeyEvent
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.TextAttribute

/**
 * Passing false as the mutable flag means the wrapped target is not expected to be swapped later
 * through setTarget.
 */
class EntryInputConnection(
    target: InputConnection,
    private val onInteraction: () -> Unit,
) : InputConnectionWrapper(target, false) {
    /**
     * run on the Unit from onInteraction only puts the callback before the super call, and the
     * super call gives the Boolean result.
     */
    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean = onInteraction().run { super.commitText(text, newCursorPosition) }

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean = onInteraction().run { super.setComposingText(text, newCursorPosition) }

    /**
     * The TextAttribute overloads are overridden separately, so input methods that use these
     * variants also count as interaction.
     */
    override fun commitText(text: CharSequence, newCursorPosition: Int, textAttribute: TextAttribute?): Boolean = onInteraction().run {
        super.commitText(text, newCursorPosition, textAttribute)
    }

    override fun setComposingText(text: CharSequence, newCursorPosition: Int, textAttribute: TextAttribute?): Boolean = onInteraction().run {
        super.setComposingText(text, newCursorPosition, textAttribute)
    }

    override fun replaceText(start: Int, end: Int, text: CharSequence, newCursorPosition: Int, textAttribute: TextAttribute?): Boolean =
        onInteraction().run {
            super.replaceText(start, end, text, newCursorPosition, textAttribute)
        }

    /**
     * Deletions counted in UTF-16 units here and in code points below are both reported.
     */
    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean = onInteraction().run {
        super.deleteSurroundingText(beforeLength, afterLength)
    }

    override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean = onInteraction().run {
        super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
    }

    /**
     * Selection moves, raw key events and editor actions count as interaction as well as text
     * edits.
     */
    override fun setSelection(start: Int, end: Int): Boolean = onInteraction().run { super.setSelection(start, end) }

    override fun sendKeyEvent(event: KeyEvent): Boolean = onInteraction().run { super.sendKeyEvent(event) }

    override fun performEditorAction(editorAction: Int): Boolean = onInteraction().run { super.performEditorAction(editorAction) }
}
