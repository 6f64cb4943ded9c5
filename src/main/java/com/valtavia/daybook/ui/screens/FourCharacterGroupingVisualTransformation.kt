/*
 * Displays text as four-character chunks joined by dashes, mapping cursor offsets across the
 * inserted dashes.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class FourCharacterGroupingVisualTransformation(private val groupCount: Int) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Four or fewer characters need no dash, so the text and offsets stay unchanged.
        if (text.length <= 4) return TransformedText(text, OffsetMapping.Identity)
        val grouped = text.text.chunked(4).take(groupCount).joinToString("-")
        // Each inserted "-" shifts the following offsets by one.
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Offset 4 stays 4, before the first dash; offset 5 becomes 6.
                val groups = (maxOf(0, offset - 1) / 4).coerceAtMost(groupCount - 1)
                return (offset + groups).coerceAtMost(grouped.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                // A chunk plus its dash spans five positions, so display offset 5 returns 4.
                val groups = (offset / 5).coerceAtMost(groupCount - 1)
                return offset - groups
            }
        }
        return TransformedText(AnnotatedString(grouped), mapping)
    }
}
