/*
 * Turns nulls, strings, booleans, integral numbers, string-keyed maps and iterables into JSON text
 * with map keys sorted, recursing through nested values; sha256 hashes such text to lowercase hex.
 */
package com.valtavia.daybook.data

import com.valtavia.daybook.sync.CanonicalJson
import java.security.MessageDigest

internal object AssistantActionCanonical {
  fun json(value: Any?): String =
    when {
      value == null -> "null"
      value is String -> CanonicalJson.value(value)
      // Floats, doubles and chars fall through to the exception.
      value is Boolean || value is Byte || value is Short || value is Int || value is Long -> value.toString()
      // Keys are sorted, so maps holding the same entries in any order give identical text.
      value is Map<*, *> -> value.map { (key, nested) ->
        require(key is String) { "canonical JSON object keys must be strings" }
        key to nested
      }.sortedBy { it.first }.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, nested) ->
        "${CanonicalJson.value(key)}:${json(nested)}"
      }
      value is Iterable<*> -> value.joinToString(prefix = "[", postfix = "]", separator = ",") { json(it) }
      else -> throw IllegalArgumentException("unsupported canonical JSON value: ${value::class.java.simpleName}")
    }

  fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest(value.toByteArray(Charsets.UTF_8))
      .joinToString("") { byte -> "%02x".format(byte) }
}
