/*
 * Downloads a recognition result's attachment, writes it into a cleared cache folder and opens it
 * in an external viewer through a FileProvider Uri. The workspace keeps the unverified result
 * until the viewer has been launched, and only then gets the result from withVerifiedSource.
 */
package com.valtavia.daybook.ui.screens

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.valtavia.daybook.network.BusinessRegistrationRecognitionResult
import com.valtavia.daybook.network.DaybookApi
import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * 업체 등록증 원본 첨부를 캐시에만 내려받아 외부 뷰어로 열고,
 * 성공하면 원본 확인이 반영된 결과로 교체한다.
 */
internal suspend fun openBusinessReceiptPreview(
    workspace: BusinessRegistrationWorkspace,
    result: BusinessRegistrationRecognitionResult,
    api: DaybookApi,
    context: Context,
) {
    workspace.busy = true
    // Verified state is dropped up front, so a failure at any later step leaves the unverified
    // result.
    val untrustedResult = result.withoutSourceVerification()
    workspace.result = untrustedResult
    try {
        try {
            val bytes = api.downloadAttachmentContent(result.attachment.id)
            val verifiedResult = result.withVerifiedSource(bytes)
            val directory = File(context.cacheDir, "online-receipt-previews/business-profile")
            // Clearing the folder first leaves only this preview's file in it.
            directory.deleteRecursively()
            directory.mkdirs()
            // Any type other than application/pdf gets the img extension.
            val extension = if (result.attachment.mimeType == "application/pdf") "pdf" else "img"
            val file = File(directory, "${UUID.randomUUID()}.$extension")
            file.writeBytes(bytes)
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, result.attachment.mimeType)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
            workspace.result = verifiedResult
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancellation is not shown as a failure message.
            throw cancellation
        } catch (throwable: Throwable) {
            workspace.message = recognitionFailure(throwable)
        }
    } finally {
        workspace.busy = false
    }
}
