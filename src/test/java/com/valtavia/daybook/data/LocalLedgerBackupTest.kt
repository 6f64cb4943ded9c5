/*
 * Builds a small ledger with a card sale, a cash expense, a second sale and one kept evidence
 * file, then exports it to an in-memory encrypted backup. It checks that preview with the same
 * secret reports the summary export returned, and that a different secret raises
 * IllegalArgumentException. It then deletes the account's database and attachment folder, opens a
 * fresh ledger and restores into it. The restored ledger must match the summary, balances and
 * evidence bytes taken before export. A second restore into the now non-empty ledger must fail and
 * leave that state as it was.
 */
package com.valtavia.daybook.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Encrypted backup of a ledger, preview, and restore into the empty ledger of a new device.
@RunWith(RobolectricTestRunner::class)
class LocalLedgerBackupTest {
    private val context = RuntimeEnvironment.getApplication()
    private val day = LocalDate.of(2026, 5, 7)
    private val root = File(context.filesDir, "attachments-test")
    private val secret = "장부-백업-암호-2026"

    /**
     * Source and restore target are both opened through this, so each starts with the same
     * reconciled sync generation for the test dataset.
     */
    private suspend fun openEmpty(): LedgerDatabase = TestLedger.open(context).also {
        it.reconcileSyncState(SyncGeneration(TestLedger.DATASET, 1L, TestLedger.DATASET))
    }

    /**
     * Pairs the day's summary with each customer's name and balance, so one equality check
     * compares totals and balances before export and after restore.
     */
    private suspend fun LedgerRepository.state() = summaryFor(day).first() to balances.first().map { it.customerName to it.balance }

    @Test
    fun exportPreviewAndRestoreIntoAnEmptyLedger() = runBlocking<Unit> {
        val source = openEmpty()
        val repo = TestLedger.repository(source)
        TestLedger.saleAndExpense(repo, day.toString())
        repo.postSale(30_000, 10_000, PaymentMethod.CASH, "이영희", EvidenceType.NONE, day.toString(), null)
        // One kept evidence file, stored as ReceiptAttachmentRepository stores it: <id>.bin in the account's folder.
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + ByteArray(32) { it.toByte() }
        val evidence = File(root.apply { mkdirs() }, "${UUID.randomUUID()}.bin").apply { writeBytes(png) }
        source.dao().putLocalAttachment(LocalAttachmentEntity(
            id = evidence.nameWithoutExtension, localPath = evidence.path, displayName = "영수증", mimeType = "image/png",
            byteSize = png.size.toLong(), sha256 = LocalLedgerBackup.sha256(png), state = LocalAttachmentState.READY,
        ))
        val before = repo.state()
        val backup = ByteArrayOutputStream()
        // export gets the attachment root and the account's user and shop ids; its return value is
        // the summary that preview and restoreEmpty are both expected to report.
        val exported = LocalLedgerBackup.export(source, root, TestLedger.USER, TestLedger.SHOP, secret.toCharArray(), backup)
        // The source is closed before its database file is deleted below.
        source.close()
        val bytes = backup.toByteArray()

        assertEquals(exported, LocalLedgerBackup.preview(bytes.inputStream(), secret.toCharArray(), TestLedger.USER, TestLedger.SHOP).summary)
        assertThrows(IllegalArgumentException::class.java) {
            LocalLedgerBackup.preview(bytes.inputStream(), "다른-암호-입니다".toCharArray(), TestLedger.USER, TestLedger.SHOP)
        }

        // Removing the database file and the attachment folder means openEmpty yields a ledger
        // with no records and no files, as a new device would have.
        context.deleteDatabase(LocalAccountScope.databaseName(TestLedger.USER, TestLedger.SHOP))
        root.deleteRecursively()
        val target = openEmpty()
        try {
            val restored = LocalLedgerBackup.restoreEmpty(target, root, bytes.inputStream(), secret.toCharArray(), TestLedger.USER, TestLedger.SHOP)
            assertEquals(exported, restored)
            assertEquals(before, TestLedger.repository(target).state())
            // The restored attachment row keeps the original id, and the file its localPath points
            // to must hold exactly the original bytes.
            assertArrayEquals(png, File(target.dao().localAttachment(evidence.nameWithoutExtension)!!.localPath).readBytes())
            // The ledger now holds records, so a second restore is refused and changes nothing.
            val refused = runCatching {
                LocalLedgerBackup.restoreEmpty(target, root, bytes.inputStream(), secret.toCharArray(), TestLedger.USER, TestLedger.SHOP)
            }
            assertEquals("비어 있는 장부에만 백업을 복원할 수 있습니다.", refused.exceptionOrNull()?.message)
            assertEquals(before, TestLedger.repository(target).state())
        } finally {
            target.close()
        }
    }
}
