package com.valtavia.daybook.network

/**
 * Only these six ASCII whitespace characters are matched; Unicode spaces such as U+00A0 are not.
 */
internal fun Char.isAsciiWhitespace(): Boolean =
    this == ' ' || this == '\t' || this == '\n' || this == '\u000B' ||
        this == '\u000C' || this == '\r'
