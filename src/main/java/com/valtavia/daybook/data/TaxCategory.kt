/*
 * Lists four tax categories, with UNKNOWN declared first.
 */
package com.valtavia.daybook.data

enum class TaxCategory {
    UNKNOWN,
    TAXABLE,
    EXEMPT,
    ZERO_RATED,
}
