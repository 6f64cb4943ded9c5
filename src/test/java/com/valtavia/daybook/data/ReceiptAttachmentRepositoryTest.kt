/*
 * Imports picked files through ReceiptAttachmentRepository, built local-only for the test account,
 * and reads them back by id. Picked files are written to the cache folder and passed in as file
 * Uris. One test checks the stored MIME type, READY state and byte-for-byte content of a PNG and a
 * PDF. It then appends a byte to the stored PDF and expects contentBytes to refuse it. The other
 * imports plain text and expects the refusal to leave neither a database row nor a file under the
 * repository's root.
 */
package com.valtavia.daybook.data

import android.net.Uri
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.SecureSessionStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Evidence files kept per account by ReceiptAttachmentRepository, as ui/DaybookApp.kt builds it.
@RunWith(RobolectricTestRunner::class)
class ReceiptAttachmentRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    // Built as ui/DaybookApp.kt builds it; nothing here reaches the network through it.
    private val api = DaybookApi(DeviceKeyStore(), SecureSessionStore(context), { "ab".repeat(32) })
    /**
     * Opened per test instance and closed in tearDown.
     */
    private val db = TestLedger.open(context)
    private val attachments = ReceiptAttachmentRepository(
        context, db, api, localOnly = true, scopeKey = LocalAccountScope.key(TestLedger.USER, TestLedger.SHOP),
    )

    @After fun tearDown() = db.close()

    /**
     * Writes the bytes to a cache file with the given name and returns its file Uri, the form
     * import accepts.
     */
    private fun picked(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    @Test
    fun pngAndPdfReceiptsReadBackByIdAndAChangedFileIsRefused() = runBlocking<Unit> {
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + ByteArray(64) { it.toByte() }
        val pdf = "%PDF-1.4\n1 0 obj << >> endobj\ntrailer << >>\n%%EOF\n".toByteArray()
        val image = attachments.import(picked("receipt.png", png))
        val document = attachments.import(picked("receipt.pdf", pdf))

        // MIME types follow import order: the PNG's first, then the PDF's.
        assertEquals(listOf("image/png", "application/pdf"), listOf(image.id, document.id).map { attachments.get(it)!!.mimeType })
        assertEquals(LocalAttachmentState.READY, attachments.get(image.id)!!.state)
        assertArrayEquals(png, attachments.contentBytes(image.id))
        assertArrayEquals(pdf, attachments.contentBytes(document.id))

        // Appending one byte makes the stored file one byte longer than recorded, so contentBytes
        // throws instead of returning content.
        File(document.localPath).writeBytes(pdf + 0x20)
        assertEquals("첨부 원본이 없거나 크기가 다릅니다.", runCatching { attachments.contentBytes(document.id) }.exceptionOrNull()?.message)
    }

    @Test
    fun aFileThatIsNeitherImageNorPdfIsRefusedAndLeavesNothing() = runBlocking<Unit> {
        val refused = runCatching { attachments.import(picked("note.txt", "영수증 아님".toByteArray())) }
        assertEquals("JPEG, PNG, WebP 또는 PDF 영수증만 첨부할 수 있습니다.", refused.exceptionOrNull()?.message)
        // A refused import leaves no row in the attachment table and no file under the
        // repository's root folder.
        assertTrue(db.dao().attachmentSnapshot().isEmpty())
        assertTrue(attachments.root.listFiles().orEmpty().isEmpty())
    }
}
