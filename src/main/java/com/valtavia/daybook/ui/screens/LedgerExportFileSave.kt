/*
 * Copies a prepared ledger export to a chosen destination on the IO dispatcher. Separately, it
 * deletes a prepared copy, but only when that copy sits under the app's own "exports" path on its
 * "files" provider, and ignores any delete failure.
 */
package com.valtavia.daybook.ui.screens

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun copyLedgerExport(
    context: Context,
    source: Uri,
    destination: Uri,
): Long = withContext(Dispatchers.IO) {
    require(source != destination) { "원본과 다른 저장 위치를 선택해 주세요." }
    val input = context.contentResolver.openInputStream(source)
        ?: throw IllegalArgumentException("준비한 장부 파일을 읽을 수 없습니다.")
    // Returns the byte count from copyTo. Mode "wt" truncates any existing content at the
    // destination, and a null output stream becomes an IllegalArgumentException.
    input.use { stream ->
        context.contentResolver.openOutputStream(destination, "wt")?.use { output ->
            stream.copyTo(output)
        } ?: throw IllegalArgumentException("선택한 위치에 파일을 저장할 수 없습니다.")
    }
}

fun discardLedgerExport(
    context: Context,
    uri: Uri,
) {
    if (uri.scheme != ContentResolver.SCHEME_CONTENT) return
    if (uri.authority != "${context.packageName}.files") return
    if (uri.pathSegments.firstOrNull() != "exports") return
    runCatching { context.contentResolver.delete(uri, null, null) }
}
