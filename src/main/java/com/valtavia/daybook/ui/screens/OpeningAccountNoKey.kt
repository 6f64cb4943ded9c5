/*
 * Content-type function that returns null for every OpeningAccount it receives.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.OpeningAccount

object OpeningAccountNoKey : (OpeningAccount) -> Any? {
    override fun invoke(it: OpeningAccount): Any? = null
}
