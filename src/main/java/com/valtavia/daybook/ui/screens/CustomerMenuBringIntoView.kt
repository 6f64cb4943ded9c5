/*
 * Suspending helper that brings the customer menu area into view when run, and does nothing while
 * the menu is not visible.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester

private class CustomerMenuBringIntoView(
    private val customerMenuVisible: Boolean,
    private val customerMenuArea: BringIntoViewRequester,
) {
    suspend fun run() {
        if (customerMenuVisible) {
            customerMenuArea.bringIntoView()
        }
    }
}
