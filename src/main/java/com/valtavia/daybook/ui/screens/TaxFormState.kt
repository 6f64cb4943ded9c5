package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valtavia.daybook.network.DaybookApi
import org.json.JSONObject

/**
 * Every value is read as a string, so numbers and nested objects become text.
 */
private fun JSONObject.stringMap(): Map<String, String> =
    keys().asSequence().associateWith { key -> optString(key) }

private fun Map<String, String>.json(): JSONObject = JSONObject().also { output ->
    forEach { (key, value) -> output.put(key, value) }
}

@Composable
fun rememberTaxFormWorkspaceState(
    api: DaybookApi,
    scopeKey: String = "default",
): com.valtavia.daybook.ui.screens.TaxFormWorkspaceState {
    val scope = rememberCoroutineScope()
    // Changing api or scopeKey builds a fresh state.
    val state = remember(api, scopeKey) {
        com.valtavia.daybook.ui.screens.TaxFormWorkspaceState(api, scope, scopeKey)
    }
    // Runs once per state instance and is cancelled when this leaves composition.
    LaunchedEffect(state) { state.restore() }
    return state
}
