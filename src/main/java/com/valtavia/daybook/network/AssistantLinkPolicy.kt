/*
 * Accepts only absolute http or https URLs with a non-blank host and no user info. Null or
 * unparsable input yields false.
 */
package com.valtavia.daybook.network

import java.net.URI

object AssistantLinkPolicy {
    fun isSafeExternalHttpsUrl(value: String?): Boolean {
        return isSafeExternalHttpUrl(value) && requireNotNull(value).let { URI(it).scheme == "https" }
    }

    fun isSafeExternalHttpUrl(value: String?): Boolean =
        runCatching {
            val uri = URI(value ?: return false)
            (uri.scheme == "https" || uri.scheme == "http") &&
                !uri.isOpaque &&
                uri.host?.isNotBlank() == true &&
                uri.userInfo == null
        }.getOrDefault(false)
}
