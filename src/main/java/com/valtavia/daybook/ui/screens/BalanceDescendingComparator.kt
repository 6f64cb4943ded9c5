package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.CustomerBalance

/** Orders customer balances from highest to lowest balance. */
fun balanceDescendingComparator(a: CustomerBalance, b: CustomerBalance): Int = b.balance.compareTo(a.balance)
