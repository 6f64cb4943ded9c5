/*
 * Accepts a string only if parsing it as a UUID and printing it back gives the same text, so
 * uppercase or unpadded forms fail.
 */
@file:JvmName("BusinessRegistrationRecognitionRecoveryKt")

package com.valtavia.daybook.network

import java.util.UUID

internal fun canonicalUuid(value: String): Boolean =
    runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)
