/*
 * Holds one recognized receipt line; parse never creates one with both fields null.
 */
package com.valtavia.daybook.network

data class ReceiptRecognitionLine(val description: String?, val grossAmount: Long?)
