/*
 * Turns a per-account key function into an index lookup by applying key to items[i].
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.OpeningAccount

class OpeningAccountKey(
    private val key: (OpeningAccount) -> Any,
    private val items: List<OpeningAccount>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
