/*
 * In-memory record that ties a receipt photo's Uri to a scope, an optional chat and a phase.
 */
package com.valtavia.daybook.data

import android.net.Uri

data class PendingReceiptPhoto(
    val id: String,
    val scope: String,
    val chatId: String?,
    val uri: Uri,
    val phase: ReceiptPhotoPhase,
)
