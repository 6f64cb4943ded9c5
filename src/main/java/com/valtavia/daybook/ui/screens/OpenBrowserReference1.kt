package com.valtavia.daybook.ui.screens

import android.content.Context

internal class OpenBrowserReference1(private val context: Context) : (String) -> Boolean {
    override fun invoke(url: String): Boolean = openBrowser(context, url)
}
