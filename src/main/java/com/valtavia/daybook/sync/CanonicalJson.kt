/*
 * Builds compact JSON text by hand with no whitespace and keys in the caller's order. obj renders
 * each value through value, while objRaw takes values that are already JSON text, so objects can
 * be nested.
 */
package com.valtavia.daybook.sync

object CanonicalJson {
    /**
     * Only null, String, Boolean, Int and Long are accepted; anything else, such as Double, throws
     * IllegalStateException.
     */
    fun value(value: Any?): String = when (value) {
        null -> "null"
        is String -> "\"${value.map(::escape).joinToString("")}\""
        is Boolean, is Int, is Long -> value.toString()
        else -> error("unsupported JSON value: ${value::class.java.simpleName}")
    }

    fun obj(vararg values: Pair<String, Any?>): String {
        return values.map { (key, item) -> value(key) to value(item) }.joinToString(
            prefix = "{",
            postfix = "}",
            separator = ",",
        ) { (key, item) -> "$key:$item" }
    }

    fun objRaw(vararg values: Pair<String, String>): String {
        return values.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, item) ->
            "${value(key)}:$item"
        }
    }

    /**
     * Escapes quotes, backslashes and every control character below 0x20; all other characters
     * pass through unchanged.
     */
    private fun escape(char: Char): String = when (char) {
        '"' -> "\\\""
        '\\' -> "\\\\"
        '\b' -> "\\b"
        '\u000C' -> "\\f"
        '\n' -> "\\n"
        '\r' -> "\\r"
        '\t' -> "\\t"
        else -> if (char.code < 0x20) "\\u%04x".format(char.code) else char.toString()
    }
}
