/*
 * Tells a string field left unchanged apart from one explicitly set, even to null.
 */
package com.valtavia.daybook.data

sealed interface OptionalStringUpdate {
    data object Omitted : OptionalStringUpdate
    data class Set(val value: String?) : OptionalStringUpdate
}
