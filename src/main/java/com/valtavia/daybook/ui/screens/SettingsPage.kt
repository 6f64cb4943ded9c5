/*
 * Lists the eight settings pages, from HUB through WELCOME.
 */
package com.valtavia.daybook.ui.screens

enum class SettingsPage {
    HUB,
    ACCOUNT,
    STORE_TAX,
    BANK,
    DISPLAY,
    SYNC,
    EXPORT,
    WELCOME,
}
