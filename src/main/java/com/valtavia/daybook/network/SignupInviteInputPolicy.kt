/*
 * Turns a typed signup invite code into its 12-character Crockford base32 form. It drops hyphens
 * and ASCII whitespace and maps I, L and O to digits.
 */
package com.valtavia.daybook.network

internal object SignupInviteInputPolicy {
    const val LENGTH = 12
    private const val CROCKFORD_BASE32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /**
     * Used while typing: it cleans the text and cuts it to 12 characters but never rejects it, so
     * a letter such as U stays until normalize.
     */
    fun updateEntry(value: String): String = compact(value).take(LENGTH)

    fun normalize(value: String): String {
        val compact = compact(value)
        // Example: "abcd-efgh-ijkl" compacts to "ABCDEFGH1JK1", which passes.
        require(compact.length == LENGTH && compact.all { it in CROCKFORD_BASE32 }) {
            "점주 초대 코드는 영문·숫자 ${LENGTH}자리(XXXX-XXXX-XXXX)로 입력하세요."
        }
        return compact
    }

    fun isValid(value: String): Boolean = runCatching { normalize(value) }.isSuccess

    private fun compact(input: String): String = buildString(input.length) {
        input.forEach { char ->
            if (char == '-' || char.isAsciiWhitespace()) return@forEach
            val uppercase = if (char in 'a'..'z') char.uppercaseChar() else char
            // Crockford base32: ambiguous letters are read as their look-alike digits.
            append(
                when (uppercase) {
                    'I', 'L' -> '1'
                    'O' -> '0'
                    else -> uppercase
                },
            )
        }
    }
}
