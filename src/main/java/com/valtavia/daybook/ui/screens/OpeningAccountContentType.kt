/*
 * Turns a per-account content-type function into an index lookup by applying contentType to
 * items[i].
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.OpeningAccount

class OpeningAccountContentType(
    private val contentType: (OpeningAccount) -> Any?,
    private val items: List<OpeningAccount>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
