package com.valtavia.daybook.ui.screens

/** Resolves the content type of the item at [index] through [contentType]. */
fun <T> itemContentTypeLambda(items: List<T>, contentType: (T) -> Any?, index: Int): Any? = contentType(items[index])
