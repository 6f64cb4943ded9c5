package com.valtavia.daybook.ui.screens

import android.content.Context

internal class OpenBrowserReference2(
    private val context: Context,
) : (String) -> Boolean {
    override fun invoke(url: String): Boolean = openBrowser(context, url)
}
