/*
 * Shows a hyphen after the fourth character for display only, while the edited text stays
 * unhyphenated.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Displays a short code as xxxx-yyyy without changing TextField state.
 */
object ShortCodeGroupingVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Four characters or fewer show unchanged, so no hyphen is left dangling at the end.
        if (text.length <= 4) {
            return TransformedText(text, OffsetMapping.Identity)
        }
        val formatted = AnnotatedString(
            text = text.text.take(4) + "-" + text.text.drop(4),
        )
        return TransformedText(
            text = formatted,
            offsetMapping = object : OffsetMapping {
                // Offsets past the fourth shift by one for the hyphen: offset 6 in abcdefg maps to
                // 7.
                override fun originalToTransformed(offset: Int): Int = if (offset <= 4) offset else offset + 1

                // A transformed offset of 5, just after the hyphen, maps back to 4.
                override fun transformedToOriginal(offset: Int): Int = if (offset <= 4) offset else offset - 1
            },
        )
    }
}
