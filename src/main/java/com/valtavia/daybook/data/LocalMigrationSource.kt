/*
 * Source that exports a shop's migration data and downloads attachments by id.
 */
package com.valtavia.daybook.data

import org.json.JSONObject

interface LocalMigrationSource {
    fun begin(userId: String, shopId: String)
    fun end()
    suspend fun export(): JSONObject
    suspend fun download(id: String): ByteArray
}
