package com.valtavia.daybook.ui.screens

import android.content.Context
import android.net.Uri

/**
 * Yields the deleted-row count; exceptions from the provider become a failed Result.
 */
private fun deleteBackupUri(context: Context, uri: Uri): Result<Int> =
    runCatching { context.contentResolver.delete(uri, null, null) }
