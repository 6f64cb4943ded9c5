/*
 * Bundles one scope's notices, read ids and callbacks for marking read and opening notifications.
 */
package com.valtavia.daybook.ui.screens

internal data class LedgerNoticeNavigation(
    val scopeKey: String,
    val notices: List<LedgerNotice>,
    val readIds: Set<String>,
    val onMarkRead: (Set<String>) -> Unit,
    val onOpenNotifications: () -> Unit,
    val savedMessage: String? = null,
)
