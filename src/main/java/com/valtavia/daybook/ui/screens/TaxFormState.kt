/*
 * Converts between JSON objects and string maps, and creates a tax form workspace state held
 * across recomposition that restores itself.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valtavia.daybook.network.DaybookApi
import org.json.JSONObject

/**
 * Each value is read with optString, so non-string values come back as their text form.
 */
internal fun stringMap(value: JSONObject): Map<String, String> =
    value.keys().asSequence().associateWith { key -> value.optString(key) }

internal fun json(value: Map<String, String>): JSONObject = JSONObject().also { output ->
    value.forEach { (key, item) -> output.put(key, item) }
}

@Composable
fun rememberTaxFormWorkspaceState(
    api: DaybookApi,
    scopeKey: String = "default",
): com.valtavia.daybook.ui.screens.TaxFormWorkspaceState {
    val scope = rememberCoroutineScope()
    val state = remember(api, scopeKey) {
        com.valtavia.daybook.ui.screens.TaxFormWorkspaceState(api, scope, scopeKey)
    }
    // The effect is keyed on the state, so restore runs again only when a new api or scopeKey
    // creates a new instance.
    LaunchedEffect(state) { state.restore() }
    return state
}
