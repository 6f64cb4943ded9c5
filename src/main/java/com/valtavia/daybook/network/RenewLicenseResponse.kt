package com.valtavia.daybook.network

import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * The callback stores the response's Date header in httpDate, or null when the header is absent.
 */
internal suspend fun DaybookApi.renewLicenseResponse(
    request: Request, client: OkHttpClient, httpDate: Ref.ObjectRef<String?>,
): JSONObject = execute(request, client) { response: Response -> httpDate.element = response.header("Date") }
