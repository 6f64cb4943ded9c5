/*
 * Content-type function that returns null for every CustomerListItem it receives.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.CustomerListItem

object CustomerListNoKey : (CustomerListItem) -> Any? {
    override fun invoke(it: CustomerListItem): Any? = null
}
