/*
 * Pairs a string id with a Boolean camera flag as one immutable value.
 */
package com.valtavia.daybook.data

data class ReceiptPhotoResultRegistration(
    val id: String,
    val camera: Boolean,
)
