/*
 * Holds update limits and a pattern matching 64-hex-digit SHA-256 digests.
 */
package com.valtavia.daybook.network

private const val MINIMUM_UPDATE_TARGET_SDK = 36

private const val UPDATE_METADATA_LIMIT_BYTES = 32 * 1024

internal val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")
