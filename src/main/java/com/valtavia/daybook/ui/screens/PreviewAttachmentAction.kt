/*
 * Bundles a previewAttachment call and its scope, repository, row, context and message state into
 * one object that can be passed wherever a no-argument () -> Unit callback is expected.
 */
package com.valtavia.daybook.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.data.LocalAttachmentEntity
import com.valtavia.daybook.data.ReceiptAttachmentRepository

import kotlinx.coroutines.CoroutineScope

internal class PreviewAttachmentAction(
    private val scope: CoroutineScope,
    private val attachments: ReceiptAttachmentRepository,
    private val row: LocalAttachmentEntity,
    private val context: Context,
    private val message: MutableState<String?>,
) : () -> Unit {
    /**
     * Every call forwards the same values captured at construction, so repeated invocations act on
     * the same row.
     */
    override fun invoke() {
        previewAttachment(
            scope = scope,
            attachments = attachments,
            row = row,
            context = context,
            message = message,
        )
    }
}
