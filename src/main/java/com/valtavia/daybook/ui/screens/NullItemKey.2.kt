package com.valtavia.daybook.ui.screens

/** Default content type for list items: always null. */
fun nullItemKey(item: Any?): Nothing? = null
