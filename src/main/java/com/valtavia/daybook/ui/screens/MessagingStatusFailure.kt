/*
 * Immutable value pairing a title string with a message string, compared by data-class equality.
 */
package com.valtavia.daybook.ui.screens

data class MessagingStatusFailure(
    val title: String,
    val message: String
)
