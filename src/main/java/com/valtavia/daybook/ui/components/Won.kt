package com.valtavia.daybook.ui.components

import java.text.NumberFormat
import java.util.Locale

/** Korean digit grouping followed by 원: 1234567 gives "1,234,567원". */
fun won(value: Long): String = NumberFormat.getIntegerInstance(Locale.KOREA).format(value) + "원"

/**
 * Like won, but a negative amount leads with the minus sign "−" (U+2212) instead of a hyphen, so
 * -12000 gives "−12,000원". Callers that carry the direction in words strip that character.
 */
fun readableWon(value: Long): String = if (value < 0) "−" + won(-value) else won(value)
