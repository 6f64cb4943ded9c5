/*
 * Shows dateInputIso's rendering of the raw input while the field keeps the raw text. The offset
 * mapping assumes one separator after the fourth raw character and one after the sixth, each
 * present only once the input runs past that point.
 */
package com.valtavia.daybook.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal object DateGroupingVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val out = dateInputIso(raw)
        val firstDash = raw.length > 4
        val secondDash = raw.length > 6
        val offsetMap =
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int): Int {
                    // With eight raw characters, offset 7 maps to 9, after both separators.
                    val clamped = offset.coerceIn(0, raw.length)
                    return clamped +
                        (if (firstDash && clamped >= 4) 1 else 0) +
                        (if (secondDash && clamped >= 6) 1 else 0)
                }

                override fun transformedToOriginal(offset: Int): Int {
                    val clamped = offset.coerceIn(0, out.length)
                    // A cursor just after a separator maps back to the raw position before it:
                    // transformed 5 becomes 4, and 8 becomes 6.
                    val removedSeparators =
                        (if (firstDash && clamped > 4) 1 else 0) +
                            (if (secondDash && clamped > 7) 1 else 0)
                    return (clamped - removedSeparators).coerceIn(0, raw.length)
                }
            }
        return TransformedText(AnnotatedString(out), offsetMap)
    }
}
