package com.valtavia.daybook.ui.screens

import android.content.Context
import android.net.Uri

import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LocalBackupSummary
import com.valtavia.daybook.data.LocalLedgerBackup

import java.io.File

/**
 * The stream is closed once restoreEmpty returns or throws. A null stream raises an error instead
 * of returning.
 */
private suspend fun readBackupSummary(context: Context, uri: Uri, database: LedgerDatabase, attachmentsRoot: File, cs: CharArray, userId: String, shopId: String): LocalBackupSummary = context.contentResolver.openInputStream(uri)?.use { LocalLedgerBackup.restoreEmpty(database, attachmentsRoot, it, cs, userId, shopId) } ?: error("백업 파일을 열 수 없습니다.")
