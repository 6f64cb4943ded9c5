package com.valtavia.daybook.ui.screens

/**
 * Index-to-contentType adapter, mirroring SavedTaxFormsKeyAt over the same items list.
 */
private class SavedTaxFormsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
