package com.valtavia.daybook.ui.screens

/** Resolves the key of the item at [index] through [key]. */
fun <T> itemKeyLambda(items: List<T>, key: (T) -> Any, index: Int): Any = key(items[index])
