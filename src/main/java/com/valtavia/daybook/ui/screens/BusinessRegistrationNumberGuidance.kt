package com.valtavia.daybook.ui.screens

/**
 * suggestedBusinessType defaults to null, so callers may omit it.
 */
data class BusinessRegistrationNumberGuidance(
    val digits: String,
    val formatted: String,
    val structure: BusinessRegistrationNumberStructure,
    val title: String,
    val detail: String,
    val complete: Boolean,
    val suggestedBusinessType: String? = null,
)
