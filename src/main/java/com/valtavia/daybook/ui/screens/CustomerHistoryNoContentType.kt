package com.valtavia.daybook.ui.screens

// Default content type of the history list items: none.
private object CustomerHistoryNoContentType :
    (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?) = null
}
