/*
 * Content-type function that returns null for every CustomerBalance it receives.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.CustomerBalance

object CustomerBalanceNoKey : (CustomerBalance) -> Any? {
    override fun invoke(it: CustomerBalance): Any? = null
}
