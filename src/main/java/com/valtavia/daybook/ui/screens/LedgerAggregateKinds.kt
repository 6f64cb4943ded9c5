/*
 * Pairs two document kinds: an original kind and its matching reversal kind.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.DocumentKind

internal data class LedgerAggregateKinds(val original: DocumentKind, val reversal: DocumentKind)
