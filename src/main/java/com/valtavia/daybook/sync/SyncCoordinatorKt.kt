/*
 * Turns a server response body into the exception for a rejected online write, using a fixed
 * message when no message can be read.
 */
package com.valtavia.daybook.sync

import org.json.JSONObject

fun onlineWriteRejection(responseJson: String): OnlineWriteRejectedException {
    val parsed = runCatching { JSONObject(responseJson) }.getOrNull()
    val message = parsed
        ?.optString("message")
        ?.takeUnless(String::isBlank)
        ?: "서버에서 저장을 확인하지 못했습니다. 최신 장부를 확인하고 입력을 수정하세요."
    return OnlineWriteRejectedException(message, parsed?.optString("code")?.takeUnless(String::isBlank))
}
