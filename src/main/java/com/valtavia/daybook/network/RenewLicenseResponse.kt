package com.valtavia.daybook.network

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * The callback hands the response's Date header to httpDate, or null when the header is absent.
 */
internal suspend fun DaybookApi.renewLicenseResponse(
    request: Request, client: OkHttpClient, httpDate: (String?) -> Unit,
): JSONObject = execute(request, client) { response: Response -> httpDate(response.header("Date")) }
