package com.valtavia.daybook.network

internal object ActivationCardInputPolicy {
    const val LENGTH = 20
    const val DISPLAY_GROUPING = "XXXX-XXXX-XXXX-XXXX-XXXX"
    private const val CROCKFORD_BASE32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private const val MAX_ENTRY_LENGTH = 256

    /**
     * Cleans input while typing but does not validate it, only capping length at 256.
     */
    fun updateEntry(value: String): String = value.compact().take(MAX_ENTRY_LENGTH)

    fun normalize(value: String): String {
        val compact = value.compact()
        require(compact.length == LENGTH && compact.all(CROCKFORD_BASE32::contains)) {
            "등록 카드는 영문·숫자 20자리($DISPLAY_GROUPING)로 입력하세요."
        }
        return compact
    }

    fun isValid(value: String): Boolean = runCatching { normalize(value) }.isSuccess

    private fun String.compact(): String = buildString(length) {
        for (ch in this@compact) {
            if (ch == ' ' || ch == '-') continue
            val upper = if (ch in 'a'..'z') ch.uppercaseChar() else ch
            append(when (upper) { 'I', 'L' -> '1'; 'O' -> '0'; else -> upper })
        }
    }
}
