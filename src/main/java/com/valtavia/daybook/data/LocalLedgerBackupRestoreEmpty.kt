/*
 * Restores a parsed backup into the version-10 ledger database. It clears the sync and private
 * tables, imports the logical JSON, and then puts back this device's own sync_state row instead of
 * the backed-up one. Each staged attachment is moved into root as "<id>.bin", unless an identical
 * file is already there. Its path is then written to local_attachments, and an integrity check
 * runs last. Files moved in are added to promoted.
 */
package com.valtavia.daybook.data

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.nio.file.Files
import org.json.JSONObject

internal fun restoreEmptyLocalBackup(
    db: LedgerDatabase,
    logical: JSONObject,
    parsed: LocalLedgerBackup.Parsed,
    root: File,
    promoted: MutableList<File>,
) {
    val database = db.openHelper.writableDatabase
    require(database.version == 10) { "지원하지 않는 장부 DB 버전입니다." }
    // The device's sync row must be captured before the DELETEs run, because it is re-inserted
    // after the import.
    val currentSync = LocalLedgerBackup.requireRestorable(database)
    database.execSQL("DELETE FROM sync_state")
    database.execSQL("DELETE FROM confirmed_origins")
    database.execSQL("DELETE FROM local_private_state")
    LocalLedgerBackup.importLogical(database, logical)
    // 기기 인증 상태는 백업의 값 대신 현재 기기의 값을 다시 넣는다.
    database.execSQL("DELETE FROM sync_state")
    require(database.insert("sync_state", SQLiteDatabase.CONFLICT_NONE, currentSync) != -1L) {
        "현재 기기 인증 상태를 보존하지 못했습니다."
    }
    LocalLedgerBackup.validateImportedAttachments(database, parsed.attachments, parsed.staged)
    parsed.attachments.forEach { attachment ->
        val source = parsed.staged[attachment.id] ?: throw IllegalArgumentException("복원 첨부 파일이 없습니다.")
        val destination = File(root, "${attachment.id}.bin")
        val destinationPath = destination.toPath()
        require(destination.canonicalFile.parentFile == root && !Files.isSymbolicLink(destinationPath)) {
            "기존 첨부 파일 경로가 안전하지 않습니다."
        }
        // An existing file is reused only if its size and SHA-256 both match. Any other existing
        // file aborts the restore instead of being overwritten.
        if (destination.exists()) {
            val sameFile = destination.isFile && destination.length() == attachment.byteSize &&
                destination.inputStream().use(LocalLedgerBackup::sha256) == attachment.sha256
            if (!sameFile) throw IllegalArgumentException("기존 첨부 파일과 충돌하여 복원하지 않았습니다.")
        } else {
            LocalLedgerBackup.move(source, destination)
            promoted += destination
        }
        database.execSQL(
            "UPDATE local_attachments SET localPath=? WHERE id=?",
            arrayOf(destination.absolutePath, attachment.id),
        )
    }
    LocalLedgerBackup.integrityCheck(database)
}
