/*
 * Manages temporary camera files in the cache's receipt-camera folder. create prunes old files and
 * makes a fresh empty JPEG, uri shares it through FileProvider, and pending accepts a saved path
 * only if it still points inside that folder.
 */
package com.valtavia.daybook.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

object ReceiptCameraCapture {
    fun create(context: Context): File {
        val directory = File(context.cacheDir, "receipt-camera").apply { check(mkdirs() || isDirectory) }
        // Files older than 86,400,000 ms (24 hours) are deleted.
        directory.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000 }?.forEach(File::delete)
        return File(directory, "${UUID.randomUUID()}.jpg").apply { check(createNewFile()) }
    }
    fun uri(context: Context, file: File): Uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    fun pending(context: Context, path: String?): File? {
        val file = path?.let(::File) ?: return null
        val root = File(context.cacheDir, "receipt-camera").canonicalFile
        // The canonical comparison rejects paths that resolve elsewhere.
        return file.takeIf { it.canonicalFile.parentFile == root && it.name.matches(Regex("[0-9a-f-]{36}\\.jpg")) }
    }
}
