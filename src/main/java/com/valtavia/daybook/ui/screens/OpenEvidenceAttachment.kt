/*
 * Opens a stored evidence attachment in another app and reports the outcome through Compose state.
 * The busy flag is raised for the attempt and cleared on every exit. Success records which
 * attachment was viewed, and any failure shows one fixed message.
 */
package com.valtavia.daybook.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.valtavia.daybook.data.LocalAttachmentEntity
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import java.util.concurrent.CancellationException

internal suspend fun openEvidenceAttachment(
    attached: LocalAttachmentEntity?,
    attachments: ReceiptAttachmentRepository,
    context: Context,
    busy: MutableState<Boolean>,
    viewedAttachment: MutableState<String>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        // A null attachment throws here, so it ends in the same message as a file that cannot be
        // opened.
        val validAttachment = requireNotNull(attached)
        val uri = attachments.contentUri(validAttachment)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, validAttachment.mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        // The server id is preferred, falling back to the local id.
        viewedAttachment.value = validAttachment.serverId ?: validAttachment.id
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        message.value = "원본을 열지 못했습니다. 보관 기간과 파일을 열 앱을 확인해 주세요."
    } finally {
        busy.value = false
    }
}
