/*
 * Builds a canonical https URL from a configured origin, a path and an optional query, so that
 * equivalent spellings give one string. The origin must be only an https scheme and host, with an
 * optional port. Path segments and query parts are percent-decoded to bytes and checked as UTF-8.
 * They are then re-encoded with uppercase escapes for every byte outside the unreserved set. Query
 * pairs are sorted by encoded name, port 443 is dropped and the host is lowercased.
 */
package com.valtavia.daybook.security

import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object CanonicalRequestUri {
    private val unreserved = ('A'..'Z').toSet() + ('a'..'z').toSet() + ('0'..'9').toSet() + "-._~".toSet()

    fun build(publicOrigin: String, path: String, query: String? = null): String {
        val uri = URI(publicOrigin)
        require(uri.scheme == "https" && uri.rawUserInfo == null && uri.rawQuery == null &&
            uri.rawFragment == null && uri.host != null &&
            uri.rawPath.isNullOrEmpty()) { "invalid configured origin" }

        require(path.startsWith('/') && !path.contains("//") && !path.contains('\\')) { "invalid request path" }
        // Example: "/a%2db/c d" splits into "", "a%2db" and "c d" and becomes "/a-b/c%20d"; the
        // leading empty segment keeps the path absolute.
        val encodedPath = path.split('/').joinToString("/") { part ->
            val decoded = percentDecode(part, rejectEncodedSeparator = true)
            // Checked after decoding, so "%2E" or "%2e%2E" cannot pass as a dot segment.
            require(decoded.toString(Charsets.UTF_8) !in setOf(".", "..")) { "dot path segments are forbidden" }
            encode(decoded)
        }
        val encodedQuery = query?.takeIf(String::isNotEmpty)?.let { raw ->
            val parsed = raw.split('&').map {
                val index = it.indexOf('=')
                val name = if (index < 0) it else it.substring(0, index)
                percentDecode(name, rejectEncodedSeparator = false) to
                    percentDecode(if (index < 0) "" else it.substring(index + 1), rejectEncodedSeparator = false)
            }
            // Names are compared after decoding, so "a" and "%61" count as duplicates.
            require(parsed.distinctBy { it.first.toString(Charsets.UTF_8) }.size == parsed.size) {
                "duplicate query names are forbidden"
            }
            "?" + parsed.sortedBy { encode(it.first) }.joinToString("&") { "${encode(it.first)}=${encode(it.second)}" }
        }.orEmpty()
        // uri.port is -1 when the origin gives no port; both that and 443 leave the port out.
        val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
        return "https://${uri.host.lowercase()}$port$encodedPath$encodedQuery"
    }

    private fun percentDecode(value: String, rejectEncodedSeparator: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        var index = 0
        while (index < value.length) {
            if (value[index] == '%') {
                // Two characters must follow '%', so a trailing "%4" fails with
                // IllegalArgumentException.
                require(index + 2 < value.length)
                val byte = value.substring(index + 1, index + 3).toIntOrNull(16)
                    ?: error("invalid percent encoding")
                // Path segments reject an encoded '/' or '\\' so that decoding cannot create new
                // separators.
                require(!rejectEncodedSeparator || byte != '/'.code && byte != '\\'.code)
                output.write(byte)
                index += 3
            } else {
                // Literal text is read by code point, so a surrogate pair becomes one UTF-8
                // sequence.
                val point = value.codePointAt(index)
                output.write(String(Character.toChars(point)).toByteArray(Charsets.UTF_8))
                index += Character.charCount(point)
            }
        }
        val bytes = output.toByteArray()
        // REPORT makes decoding throw on bytes that are not valid UTF-8, such as a lone "%FF"; the
        // decoded text is discarded and the raw bytes are returned.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
        return bytes
    }

    private fun encode(value: ByteArray) = value.joinToString("") { byte ->
        val char = byte.toInt() and 0xff
        // For example, byte 0x2F becomes "%2F"; bytes of 0x80 and above are never unreserved and
        // are always escaped.
        if (char.toChar() in unreserved) char.toChar().toString() else "%%%02X".format(char)
    }
}
