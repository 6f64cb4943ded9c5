/*
 * Executes a request through DaybookApi with requireLocalScope called for the same user and shop
 * before and after, returning data only after both checks.
 */
package com.valtavia.daybook.network

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun privateProcessingRequest(
    api: DaybookApi,
    userId: String,
    shopId: String,
    request: Request,
    client: OkHttpClient,
): JSONObject {
    api.requireLocalScope(userId, shopId)
    val data = api.execute(request, client)
    api.requireLocalScope(userId, shopId)
    return data
}
