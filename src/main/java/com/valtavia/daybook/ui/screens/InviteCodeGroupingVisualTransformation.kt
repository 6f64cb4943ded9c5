/*
 * Formats invite code input by passing each filter call straight to a shared
 * FourCharacterGroupingVisualTransformation built with argument 3.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

object InviteCodeGroupingVisualTransformation : VisualTransformation {
    private val delegate = FourCharacterGroupingVisualTransformation(3)
    override fun filter(text: AnnotatedString): TransformedText = delegate.filter(text)
}
