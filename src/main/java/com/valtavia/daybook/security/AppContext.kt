/*
 * Holds a process-wide ContentResolver; reading it before setResolver throws
 * UninitializedPropertyAccessException.
 */
package com.valtavia.daybook.security

import android.content.ContentResolver

internal object AppContext {
    lateinit var resolver: ContentResolver
        private set

    fun setResolver(value: ContentResolver) { resolver = value }
}
