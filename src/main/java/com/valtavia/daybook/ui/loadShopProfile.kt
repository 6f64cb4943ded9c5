/*
 * Loads the stored shop profile as JSON, throwing when the row is absent or its JSON is malformed.
 */
package com.valtavia.daybook.ui

import com.valtavia.daybook.data.LedgerDatabase

import org.json.JSONObject

suspend fun loadShopProfile(database: LedgerDatabase): JSONObject =
    JSONObject(requireNotNull(database.privateDao().value("shop-profile")).valueJson)
