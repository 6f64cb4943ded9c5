/*
 * Contract for a chat tool identified by key. handle may return null and may throw the declared
 * I/O, hashing or JSON exceptions.
 */
package com.valtavia.daybook.ui.assistant

import java.io.IOException
import java.security.NoSuchAlgorithmException

import org.json.JSONException

internal interface AppChatTool {
    val key: String

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    suspend fun handle(input: AppChatToolInput): AppChatToolResult?
}
