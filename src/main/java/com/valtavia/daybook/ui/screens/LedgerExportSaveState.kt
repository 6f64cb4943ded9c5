/*
 * Keeps a pending ledger export through rememberSaveable by encoding it as a three-string list of
 * scope, URI and label. On restore, a saved value is dropped if it is malformed, has a blank field
 * or belongs to another scope.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable

fun encodePendingLedgerExport(value: PendingLedgerExport?): List<String>? {
    return value?.let { listOf(it.scope, it.uri, it.label) }
}

fun decodePendingLedgerExport(
    saved: List<String>?,
    currentScope: String,
): PendingLedgerExport? {
    if (saved == null || saved.size != 3) return null
    val (scope, uri, label) = saved
    if (scope.isBlank() || uri.isBlank() || label.isBlank()) return null
    return if (scope == currentScope) PendingLedgerExport(scope, uri, label) else null
}

private fun pendingLedgerExportSaver(
    scope: String,
) = Saver<PendingLedgerExport?, List<String>>(
    save = { value -> encodePendingLedgerExport(value) },
    restore = { saved -> decodePendingLedgerExport(saved, scope) },
)

@Composable
fun rememberPendingLedgerExportState(scope: String): MutableState<PendingLedgerExport?> {
    // Because scope is passed as an input key, a change of scope resets the state to null.
    return rememberSaveable(scope, stateSaver = pendingLedgerExportSaver(scope)) {
        mutableStateOf(null)
    }
}
