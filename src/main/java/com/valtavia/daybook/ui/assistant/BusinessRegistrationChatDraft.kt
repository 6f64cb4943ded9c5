package com.valtavia.daybook.ui.assistant

/**
 * Round-trips through toJson and toBusinessDraft; conflictReview alone has a default, so stored
 * drafts lacking that key still load as false.
 */
data class BusinessRegistrationChatDraft(
    val documentType: String,
    val businessName: String?,
    val ownerName: String?,
    val businessRegistrationNumber: String?,
    val businessType: String,
    val recognizedBusinessType: String?,
    val warnings: List<String>,
    val sourceSha256: String,
    val attachmentId: String,
    val expectedShopVersion: Long,
    val baseBusinessName: String,
    val baseOwnerName: String?,
    val baseBusinessRegistrationNumber: String?,
    val baseBusinessType: String,
    val preservedFields: List<String>,
    val confirmationReady: Boolean,
    val conflictReview: Boolean = false,
)
