/*
 * Builds an encrypted zip backup of the version-10 ledger database, containing a manifest, the
 * logical JSON dump and every attachment file. The dump is hashed and counted before the manifest
 * is built, and each attachment is re-verified under root as it is copied. The result is a summary
 * with row counts and total attachment bytes.
 */
package com.valtavia.daybook.data

import java.io.File
import java.io.OutputStream
import java.time.Instant

internal fun exportLocalBackup(
    db: LedgerDatabase,
    root: File,
    userId: String,
    shopId: String,
    passphrase: CharArray,
    output: OutputStream,
): LocalBackupSummary {
    val database = db.openHelper.readableDatabase
    require(database.version == 10) { "지원하지 않는 장부 DB 버전입니다." }
    val logical = LocalLedgerBackup.logicalBytes(database)
    // The dump is capped at 8 MiB (8388608 bytes) before it is hashed or zipped.
    require(logical.size.toLong() <= 8388608L) { "장부 백업 데이터가 허용 크기를 초과했습니다." }
    val logicalHash = LocalLedgerBackup.sha256(logical)
    val counts = LocalLedgerBackup.tableCounts(logical)
    val attachments = LocalLedgerBackup.attachmentMetadata(database, root)
    // One timestamp is shared by the manifest and the returned summary, so the two always agree.
    val exportedAt = Instant.now().toString()
    val manifest = LocalLedgerBackup.manifest(
        userId, shopId, exportedAt, counts, logicalHash, logical.size, attachments,
    )
    LocalLedgerBackup.encryptedZip(passphrase, output) { zip ->
        zip.put("manifest.json", manifest.toString().toByteArray(Charsets.UTF_8))
        zip.put("logical-db.json", logical)
        attachments.forEach {
            val source = LocalLedgerBackup.verifiedAttachment(root, it)
            zip.putFile(it.entry, source, it.sha256, it.byteSize)
        }
    }
    return LocalBackupSummary(
        userId, shopId, exportedAt, counts, attachments.size, attachments.sumOf { it.byteSize }
    )
}
