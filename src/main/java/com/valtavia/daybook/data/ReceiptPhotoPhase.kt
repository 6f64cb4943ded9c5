/*
 * Lists the states a receipt photo can be in.
 */
package com.valtavia.daybook.data

enum class ReceiptPhotoPhase { WAITING, READY, RECOVERABLE, UNAVAILABLE }
