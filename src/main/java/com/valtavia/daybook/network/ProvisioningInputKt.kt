/*
 * Shared limits and character rules for provisioning tickets. The alphabet lacks I, L, O and U, so
 * short codes fold look-alike letters before they are checked.
 */
@file:JvmName("ProvisioningInputKt")

package com.valtavia.daybook.network

internal const val LEGACY_PROVISIONING_TICKET_MIN_LENGTH = 32

internal const val SHORT_PROVISIONING_CODE_LENGTH = 8

internal const val MAX_PROVISIONING_TICKET_LENGTH = 256

internal const val MAX_ASSET_REFERENCE_LENGTH = 120

internal const val CROCKFORD_BASE32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

internal fun Char.isAsciiWhitespace(): Boolean =
    this == ' ' || this == '\t' || this == '\n' || this == '\u000B' || this == '\u000C' || this == '\r'
