/*
 * Shows a compact card code in groups of four joined by dashes inside a Compose text field, and
 * maps cursor offsets both ways so the caret and selection stay on the same characters.
 */
package com.valtavia.daybook.network

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal object ActivationCardGroupingVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val original = text.text
        val formatted = original.chunked(4).joinToString("-")
        // Number of dashes in the formatted text: 20 characters give (20 - 1) / 4 = 4, and an
        // empty code gives none.
        val maxOffset = if (original.isEmpty()) 0 else (original.length - 1) / 4
        return TransformedText(
            text = AnnotatedString(formatted),
            offsetMapping = object : OffsetMapping {
                override fun originalToTransformed(offset: Int): Int {
                    val safeOffset = offset.coerceIn(0, original.length)
                    val separatorsBefore = if (safeOffset == 0) 0 else (safeOffset - 1) / 4
                    return safeOffset + separatorsBefore.coerceAtMost(maxOffset)
                }

                override fun transformedToOriginal(offset: Int): Int {
                    val safeOffset = offset.coerceIn(0, formatted.length)
                    // Every five shown characters hold one dash, so shown offset 5, just after the
                    // first dash, maps back to original offset 4.
                    val separatorsBefore = (safeOffset / 5).coerceAtMost(maxOffset)
                    return (safeOffset - separatorsBefore).coerceIn(0, original.length)
                }
            },
        )
    }
}
