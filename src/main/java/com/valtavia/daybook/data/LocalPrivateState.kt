package com.valtavia.daybook.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Hashes the UTF-8 bytes with SHA-256 into 64 lowercase hex characters.
 */
private fun privateStateHash(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

/**
 * Splits text into pieces of at most size characters, never between the two halves of a surrogate pair.
 */
private fun chunkedWhole(text: String, size: Int): List<String> {
    val chunks = mutableListOf<String>()
    var start = 0
    while (start < text.length) {
        var end = minOf(start + size, text.length)
        if (end < text.length && end - 1 > start && Character.isHighSurrogate(text[end - 1])) end--
        chunks.add(text.substring(start, end))
        start = end
    }
    return chunks
}

/**
 * Private device state as key/value JSON rows, implemented by LocalPrivateStateDao_Impl. A value
 * longer than one chunk is stored as a manifest row under its key (count and SHA-256 of the whole
 * text) plus chunk rows under "key\u001f0", "key\u001f1" …; readers that list keys skip keys with
 * the unit separator.
 */
@Dao
interface LocalPrivateStateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun rawPut(value: LocalPrivateStateEntity)

    @Query("SELECT * FROM local_private_state WHERE `key`=:key LIMIT 1")
    suspend fun rawValue(key: String): LocalPrivateStateEntity?

    @Query("SELECT `key` FROM local_private_state ORDER BY `key`")
    suspend fun keys(): List<String>

    @Query("DELETE FROM local_private_state WHERE substr(`key`,1,length(:prefix))=:prefix")
    suspend fun deleteChunks(prefix: String)

    /** The stored value under key, with a chunked value joined back and its hash checked. */
    @Transaction
    suspend fun value(key: String): LocalPrivateStateEntity? {
        val row = rawValue(key) ?: return null
        val manifest = runCatching { JSONObject(row.valueJson) }.getOrNull()
            ?.takeIf { it.length() == 2 && it.has(CHUNKS) && it.has(SHA256) } ?: return row
        val text = StringBuilder()
        for (index in 0 until manifest.getInt(CHUNKS)) {
            text.append(requireNotNull(rawValue(chunkKey(key, index))) { "저장된 기기 정보 일부를 찾을 수 없습니다." }.valueJson)
        }
        require(privateStateHash(text.toString()) == manifest.getString(SHA256)) { "저장된 기기 정보가 손상되었습니다." }
        return row.copy(valueJson = text.toString())
    }

    /** Stores value whole, or as a manifest and chunks when it is longer than one chunk. */
    @Transaction
    suspend fun put(value: LocalPrivateStateEntity) {
        deleteChunks(chunkKey(value.key, null))
        if (value.valueJson.length <= CHUNK_CHARS) return rawPut(value)
        val chunks = chunkedWhole(value.valueJson, CHUNK_CHARS)
        chunks.forEachIndexed { index, text -> rawPut(value.copy(key = chunkKey(value.key, index), valueJson = text)) }
        val manifest = JSONObject().put(CHUNKS, chunks.size).put(SHA256, privateStateHash(value.valueJson))
        rawPut(value.copy(valueJson = manifest.toString()))
    }

    /** Every stored value, chunks joined, in key order. */
    @Transaction
    suspend fun all(): List<LocalPrivateStateEntity> =
        keys().filter { '\u001f' !in it }.mapNotNull { value(it) }
}

// Well under the 2 MB cursor window even when every character takes three UTF-8 bytes.
private const val CHUNK_CHARS = 256 * 1024
private const val CHUNKS = "\u001fchunks"
private const val SHA256 = "sha256"

/** The key of chunk index of key; a null index gives the prefix shared by all its chunks. */
private fun chunkKey(key: String, index: Int?): String = "$key\u001f${index ?: ""}"
