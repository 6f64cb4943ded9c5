/*
 * Converts between org.json values and Kotlin string maps or lists, and remembers one workspace
 * state per api and scope key, restoring it when that state is first composed.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.valtavia.daybook.network.DaybookApi

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.incomeStringMap(): Map<String, String> =
    keys().asSequence().associateWith { optString(it) }

internal fun Map<String, String>.incomeJson(): JSONObject = JSONObject().apply {
    entries.forEach { (key, value) -> put(key, value) }
}

/**
 * Blank entries are dropped: ["a", "", " "] gives ["a"].
 */
internal fun JSONArray.stringList(): List<String> = (0 until length()).mapNotNull {
    optString(it).takeIf(String::isNotBlank)
}

/**
 * key(api, scopeKey) drops the remembered state and coroutine scope when either argument changes.
 */
@Composable
internal fun rememberIncomeTaxFormWorkspaceState(
    api: DaybookApi,
    scopeKey: String = "default",
): IncomeTaxFormWorkspaceState = key(api, scopeKey) {
    val scope = rememberCoroutineScope()
    // Because the effect is keyed on the state instance, restore runs once for each new state and
    // not on every recomposition.
    remember { IncomeTaxFormWorkspaceState(api, scope, scopeKey) }
        .also { LaunchedEffect(it) { it.restore() } }
}
