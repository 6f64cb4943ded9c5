package com.valtavia.daybook.data

import android.content.ContentValues
import android.database.Cursor
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local encrypted backup: a zip of manifest.json, logical-db.json (every table as JSON) and the
 * attachment files, encrypted with a key from the passphrase (PBKDF2-HMAC-SHA256) in AES-GCM
 * chunks. The file is a header (magic, iterations, salt, nonce prefix) followed by frames of
 * [last flag][length][ciphertext]; each chunk's nonce holds its index and last flag, and the header
 * is authenticated with every chunk, so a cut, reordered or edited file fails to open.
 */
object LocalLedgerBackup {
    private const val FORMAT_VERSION = 1
    private const val SCHEMA_VERSION = 10
    private val MAGIC = "DAYBOOK-BACKUP\u0001".toByteArray(Charsets.US_ASCII)
    private const val ITERATIONS = 310_000
    private const val CHUNK = 64 * 1024
    private const val MAX_MANIFEST = 1024 * 1024
    private const val MAX_LOGICAL = 8 * 1024 * 1024
    private const val MAX_ATTACHMENT = 20L * 1024 * 1024

    // The ledger's tables in schema order; the logical dump holds exactly these.
    private val TABLES = listOf(
        "documents", "customers", "payments", "receivables", "document_lines", "document_evidence",
        "evidence_review_events", "outbox", "pending_changes", "pending_receivable_effects",
        "pending_customer_edits", "sync_state", "confirmed_origins", "local_attachments",
        "recurring_template_create_operations", "assistant_action_executions", "local_private_state",
    )
    // Cleared and replaced by the restore itself, so rows there don't make a ledger non-empty.
    private val REPLACED = setOf("sync_state", "confirmed_origins", "local_private_state")

    data class Attachment(val id: String, val entry: String, val sha256: String, val byteSize: Long, val mimeType: String)

    class Parsed(
        val summary: LocalBackupSummary,
        val logical: ByteArray,
        val attachments: List<Attachment>,
        val staged: Map<String, File>,
    )

    fun export(db: LedgerDatabase, root: File, userId: String, shopId: String, passphrase: CharArray, output: OutputStream): LocalBackupSummary =
        exportLocalBackup(db, root, userId, shopId, passphrase, output)

    fun preview(input: InputStream, passphrase: CharArray, userId: String, shopId: String): LocalBackupPreview =
        LocalBackupPreview(parse(input, passphrase, userId, shopId, null).summary, FORMAT_VERSION, SCHEMA_VERSION)

    /**
     * Attachments are staged beside the scope folder's files and moved in only inside the restore
     * transaction; a failed restore deletes the files it moved, and staging is always removed.
     */
    suspend fun restoreEmpty(db: LedgerDatabase, root: File, input: InputStream, passphrase: CharArray, userId: String, shopId: String): LocalBackupSummary = withContext(Dispatchers.IO) {
        root.mkdirs()
        val base = root.canonicalFile
        require(base.isDirectory) { "첨부 보관 폴더를 만들 수 없습니다." }
        val staging = File(base, ".restore-${UUID.randomUUID()}")
        require(staging.mkdir()) { "복원 준비 폴더를 만들 수 없습니다." }
        val promoted = mutableListOf<File>()
        try {
            val parsed = parse(input, passphrase, userId, shopId, staging)
            val logical = JSONObject(parsed.logical.toString(Charsets.UTF_8))
            try {
                db.withTransaction { restoreEmptyLocalBackup(db, logical, parsed, base, promoted) }
            } catch (error: Throwable) {
                promoted.forEach(File::delete)
                throw error
            }
            parsed.summary
        } finally {
            staging.deleteRecursively()
        }
    }

    fun logicalBytes(database: SupportSQLiteDatabase): ByteArray {
        val tables = JSONObject()
        TABLES.forEach { table ->
            database.query("SELECT * FROM `$table` ORDER BY rowid").use { cursor ->
                val rows = JSONArray()
                while (cursor.moveToNext()) {
                    rows.put(JSONArray((0 until cursor.columnCount).map { cell(cursor, it) }))
                }
                tables.put(table, JSONObject().put("columns", JSONArray(cursor.columnNames.toList())).put("rows", rows))
            }
        }
        return JSONObject().put("schema_version", database.version).put("tables", tables).toString().toByteArray(Charsets.UTF_8)
    }

    private fun cell(cursor: Cursor, index: Int): Any = when (cursor.getType(index)) {
        Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
        Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
        else -> throw IllegalStateException("장부 백업에 지원하지 않는 값이 있습니다.")
    }

    fun sha256(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun sha256(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(CHUNK)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return hex(digest.digest())
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    fun tableCounts(logical: ByteArray): Map<String, Long> {
        val tables = JSONObject(logical.toString(Charsets.UTF_8)).getJSONObject("tables")
        return TABLES.associateWith { tables.getJSONObject(it).getJSONArray("rows").length().toLong() }
    }

    fun attachmentMetadata(database: SupportSQLiteDatabase, root: File): List<Attachment> =
        database.query("SELECT id, sha256, byteSize, mimeType, localPath FROM local_attachments ORDER BY id").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                val id = it.getString(0)
                require(UUID.fromString(id).toString() == id) { "첨부 식별자가 올바르지 않습니다." }
                // Only files kept in this account's scope folder under their own id are backed up.
                require(File(it.getString(4)).canonicalFile == File(root, "$id.bin").canonicalFile) { "첨부 원본 경로가 보관 폴더 밖에 있습니다." }
                Attachment(id, "attachments/$id.bin", it.getString(1), it.getLong(2), it.getString(3))
            }.toList()
        }

    fun manifest(
        userId: String,
        shopId: String,
        exportedAt: String,
        counts: Map<String, Long>,
        logicalHash: String,
        logicalSize: Int,
        attachments: List<Attachment>,
    ): JSONObject = JSONObject()
        .put("format_version", FORMAT_VERSION)
        .put("database_schema_version", SCHEMA_VERSION)
        .put("user_id", userId)
        .put("shop_id", shopId)
        .put("created_at", exportedAt)
        .put("table_counts", JSONObject(counts))
        .put("logical_sha256", logicalHash)
        .put("logical_bytes", logicalSize)
        .put("attachments", JSONArray(attachments.map {
            JSONObject().put("id", it.id).put("entry", it.entry).put("sha256", it.sha256)
                .put("byte_size", it.byteSize).put("mime_type", it.mimeType)
        }))

    private object Discard : OutputStream() {
        override fun write(b: Int) = Unit
        override fun write(b: ByteArray, off: Int, len: Int) = Unit
    }

    /** The stored file of a row, only inside the scope folder and only with its recorded size and hash. */
    fun verifiedAttachment(root: File, attachment: Attachment): File {
        val file = File(root, "${attachment.id}.bin").canonicalFile
        require(file.parentFile == root.canonicalFile && file.isFile && file.length() == attachment.byteSize) {
            "첨부 원본이 없거나 크기가 다릅니다."
        }
        require(file.inputStream().use(::sha256) == attachment.sha256) { "첨부 원본이 변경되었습니다." }
        return file
    }

    class EncryptedZip internal constructor(private val zip: ZipOutputStream) {
        fun put(name: String, bytes: ByteArray) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
        }

        /** Hashes while copying, so a file changed after its check fails the export. */
        fun putFile(name: String, source: File, sha256: String, byteSize: Long) {
            zip.putNextEntry(ZipEntry(name))
            val digest = MessageDigest.getInstance("SHA-256")
            var size = 0L
            source.inputStream().use { input ->
                val buffer = ByteArray(CHUNK)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    size += read
                    zip.write(buffer, 0, read)
                }
            }
            require(size == byteSize && hex(digest.digest()) == sha256) { "첨부 원본이 백업 중에 변경되었습니다." }
            zip.closeEntry()
        }
    }

    fun encryptedZip(passphrase: CharArray, output: OutputStream, block: (EncryptedZip) -> Unit) {
        val salt = random(16)
        val prefix = random(7)
        val header = header(ITERATIONS, salt, prefix)
        output.write(header)
        val sealed = SealingStream(output, key(passphrase, salt, ITERATIONS), prefix, header)
        val zip = ZipOutputStream(sealed)
        block(EncryptedZip(zip))
        zip.close()
        sealed.finish()
        output.flush()
    }

    private fun random(size: Int) = ByteArray(size).also(SecureRandom()::nextBytes)

    private fun header(iterations: Int, salt: ByteArray, prefix: ByteArray): ByteArray =
        ByteBuffer.allocate(MAGIC.size + 4 + salt.size + prefix.size).put(MAGIC).putInt(iterations).put(salt).put(prefix).array()

    private fun key(passphrase: CharArray, salt: ByteArray, iterations: Int): SecretKeySpec {
        val spec = PBEKeySpec(passphrase, salt, iterations, 256)
        try {
            return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    private fun cipher(mode: Int, key: SecretKeySpec, prefix: ByteArray, index: Int, last: Boolean, header: ByteArray): Cipher {
        val nonce = ByteBuffer.allocate(12).put(prefix).putInt(index).put(if (last) 1 else 0).array()
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(128, nonce))
            updateAAD(header)
        }
    }

    /** Holds back one chunk, so the chunk written at finish is the one marked last. */
    private class SealingStream(
        out: OutputStream,
        private val key: SecretKeySpec,
        private val prefix: ByteArray,
        private val header: ByteArray,
    ) : FilterOutputStream(out) {
        private val buffer = ByteArrayOutputStream(CHUNK)
        private var index = 0

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            var offset = off
            var left = len
            while (left > 0) {
                if (buffer.size() == CHUNK) seal(false)
                val take = minOf(left, CHUNK - buffer.size())
                buffer.write(b, offset, take)
                offset += take
                left -= take
            }
        }

        private fun seal(last: Boolean) {
            val sealed = cipher(Cipher.ENCRYPT_MODE, key, prefix, index++, last, header).doFinal(buffer.toByteArray())
            out.write(if (last) 1 else 0)
            out.write(ByteBuffer.allocate(4).putInt(sealed.size).array())
            out.write(sealed)
            buffer.reset()
        }

        fun finish() = seal(true)

        override fun close() = Unit
    }

    private class OpeningStream(input: InputStream, passphrase: CharArray) : InputStream() {
        private val data = DataInputStream(input)
        private val header: ByteArray
        private val prefix: ByteArray
        private val key: SecretKeySpec
        private var chunk = ByteArray(0)
        private var position = 0
        private var index = 0
        private var ended = false

        init {
            val magic = ByteArray(MAGIC.size).also(::readFully)
            require(magic.contentEquals(MAGIC)) { "오늘장사 백업 파일이 아닙니다." }
            val iterations = data.readInt()
            require(iterations in 100_000..10_000_000) { "백업 파일 형식이 올바르지 않습니다." }
            val salt = ByteArray(16).also(::readFully)
            prefix = ByteArray(7).also(::readFully)
            header = header(iterations, salt, prefix)
            key = key(passphrase, salt, iterations)
        }

        private fun readFully(target: ByteArray) = try {
            data.readFully(target)
        } catch (e: EOFException) {
            throw IllegalArgumentException("백업 파일이 잘렸습니다.")
        }

        private fun next(): Boolean {
            if (ended) return false
            val flag = data.read()
            require(flag == 0 || flag == 1) { "백업 파일이 잘렸거나 손상되었습니다." }
            val size = try { data.readInt() } catch (e: EOFException) { throw IllegalArgumentException("백업 파일이 잘렸습니다.") }
            require(size in 16..CHUNK + 16) { "백업 파일이 손상되었습니다." }
            val sealed = ByteArray(size).also(::readFully)
            chunk = try {
                cipher(Cipher.DECRYPT_MODE, key, prefix, index++, flag == 1, header).doFinal(sealed)
            } catch (e: GeneralSecurityException) {
                throw IllegalArgumentException("백업 암호가 맞지 않거나 파일이 손상되었습니다.")
            }
            position = 0
            if (flag == 1) {
                ended = true
                require(data.read() < 0) { "백업 파일 끝에 알 수 없는 자료가 있습니다." }
            }
            return true
        }

        override fun read(): Int {
            while (position == chunk.size) if (!next()) return -1
            return chunk[position++].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (position == chunk.size) if (!next()) return -1
            val take = minOf(len, chunk.size - position)
            chunk.copyInto(b, off, position, position + take)
            position += take
            return take
        }
    }

    /**
     * Reads the whole file: manifest first, then the logical dump, then each listed attachment in
     * order, each checked against the manifest; with a staging folder the attachments are kept there.
     */
    private fun parse(input: InputStream, passphrase: CharArray, userId: String, shopId: String, staging: File?): Parsed {
        val opened = OpeningStream(input, passphrase)
        val zip = ZipInputStream(opened)
        val manifest = JSONObject(entry(zip, "manifest.json", MAX_MANIFEST.toLong()).toString(Charsets.UTF_8))
        require(manifest.getInt("format_version") == FORMAT_VERSION) { "지원하지 않는 백업 형식입니다." }
        require(manifest.getInt("database_schema_version") == SCHEMA_VERSION) { "지원하지 않는 장부 DB 버전의 백업입니다." }
        require(manifest.getString("user_id") == userId && manifest.getString("shop_id") == shopId) {
            "다른 계정 또는 매장의 백업은 복원할 수 없습니다."
        }
        val logical = entry(zip, "logical-db.json", MAX_LOGICAL.toLong())
        require(logical.size == manifest.getInt("logical_bytes") && sha256(logical) == manifest.getString("logical_sha256")) {
            "백업 장부 자료의 무결성을 확인하지 못했습니다."
        }
        val counts = tableCounts(logical)
        val declared = manifest.getJSONObject("table_counts")
        require(declared.keys().asSequence().toSet() == counts.keys && counts.all { (k, v) -> declared.getLong(k) == v }) {
            "백업 장부 건수가 목록과 다릅니다."
        }
        val list = manifest.getJSONArray("attachments")
        val attachments = (0 until list.length()).map { i ->
            val item = list.getJSONObject(i)
            val id = item.getString("id")
            require(UUID.fromString(id).toString() == id && item.getString("entry") == "attachments/$id.bin") { "백업 첨부 목록이 올바르지 않습니다." }
            Attachment(id, item.getString("entry"), item.getString("sha256"), item.getLong("byte_size"), item.getString("mime_type"))
        }
        require(attachments.map { it.id }.toSet().size == attachments.size) { "백업 첨부 목록에 중복이 있습니다." }
        val staged = linkedMapOf<String, File>()
        attachments.forEach { attachment ->
            val next = zip.nextEntry
            require(next != null && next.name == attachment.entry && attachment.byteSize in 1..MAX_ATTACHMENT) { "백업 첨부가 목록과 다릅니다." }
            val target = staging?.let { File(it, "${attachment.id}.bin") }
            val digest = MessageDigest.getInstance("SHA-256")
            var size = 0L
            (target?.outputStream() ?: Discard).use { out ->
                val buffer = ByteArray(CHUNK)
                while (true) {
                    val read = zip.read(buffer)
                    if (read < 0) break
                    size += read
                    require(size <= attachment.byteSize) { "백업 첨부 크기가 목록과 다릅니다." }
                    digest.update(buffer, 0, read)
                    out.write(buffer, 0, read)
                }
            }
            require(size == attachment.byteSize && hex(digest.digest()) == attachment.sha256) { "백업 첨부의 무결성을 확인하지 못했습니다." }
            target?.let { staged[attachment.id] = it }
        }
        require(zip.nextEntry == null) { "백업에 목록에 없는 항목이 있습니다." }
        // Reading to the end checks the last chunk, so a cut-off file is refused.
        while (opened.read() >= 0) Unit
        val summary = LocalBackupSummary(
            userId, shopId, manifest.getString("created_at"), counts, attachments.size, attachments.sumOf { it.byteSize },
        )
        return Parsed(summary, logical, attachments, staged)
    }

    private fun entry(zip: ZipInputStream, name: String, limit: Long): ByteArray {
        val next = zip.nextEntry
        require(next != null && next.name == name) { "백업 파일 구성이 올바르지 않습니다." }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(CHUNK)
        while (true) {
            val read = zip.read(buffer)
            if (read < 0) break
            require(out.size() + read <= limit) { "백업 항목이 허용 크기를 초과했습니다." }
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /**
     * The current device's sync state, after checking that the ledger holds no records, changes or
     * attachments.
     */
    fun requireRestorable(database: SupportSQLiteDatabase): ContentValues {
        TABLES.filter { it !in REPLACED }.forEach { table ->
            database.query("SELECT COUNT(*) FROM `$table`").use {
                require(it.moveToFirst() && it.getLong(0) == 0L) { "비어 있는 장부에만 백업을 복원할 수 있습니다." }
            }
        }
        return database.query("SELECT * FROM sync_state WHERE id=1").use { cursor ->
            require(cursor.moveToFirst()) { "현재 기기 인증 상태를 확인할 수 없습니다." }
            ContentValues().apply {
                (0 until cursor.columnCount).forEach { i ->
                    val column = cursor.getColumnName(i)
                    when (cursor.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> putNull(column)
                        Cursor.FIELD_TYPE_INTEGER -> put(column, cursor.getLong(i))
                        else -> put(column, cursor.getString(i))
                    }
                }
            }
        }
    }

    /** Inserts every row of the dump; only the ledger's own tables and their own columns are accepted. */
    fun importLogical(database: SupportSQLiteDatabase, logical: JSONObject) {
        require(logical.getInt("schema_version") == SCHEMA_VERSION) { "지원하지 않는 장부 DB 버전의 백업입니다." }
        val tables = logical.getJSONObject("tables")
        require(tables.keys().asSequence().toSet() == TABLES.toSet()) { "백업 장부의 표 구성이 다릅니다." }
        TABLES.forEach { table ->
            val known = database.query("PRAGMA table_info(`$table`)").use { c ->
                generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("name")) else null }.toSet()
            }
            val dump = tables.getJSONObject(table)
            val columns = dump.getJSONArray("columns").let { a -> (0 until a.length()).map(a::getString) }
            require(columns.toSet() == known && columns.size == known.size) { "백업 장부의 열 구성이 다릅니다: $table" }
            val rows = dump.getJSONArray("rows")
            for (r in 0 until rows.length()) {
                val row = rows.getJSONArray(r)
                require(row.length() == columns.size) { "백업 장부의 행이 올바르지 않습니다: $table" }
                val values = ContentValues()
                columns.forEachIndexed { i, column ->
                    when (val value = row.get(i)) {
                        JSONObject.NULL -> values.putNull(column)
                        is Int, is Long -> values.put(column, (value as Number).toLong())
                        is Number -> values.put(column, value.toDouble())
                        is String -> values.put(column, value)
                        else -> throw IllegalArgumentException("백업 장부의 값이 올바르지 않습니다: $table")
                    }
                }
                require(database.insert(table, android.database.sqlite.SQLiteDatabase.CONFLICT_ABORT, values) != -1L) {
                    "백업 장부 행을 넣지 못했습니다: $table"
                }
            }
        }
    }

    /** The attachment rows the dump brought must be exactly the files the backup carried. */
    fun validateImportedAttachments(database: SupportSQLiteDatabase, attachments: List<Attachment>, staged: Map<String, File>) {
        val rows = database.query("SELECT id, sha256, byteSize FROM local_attachments").use { c ->
            generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getString(1), c.getLong(2)) else null }.toList()
        }
        val expected = attachments.map { Triple(it.id, it.sha256, it.byteSize) }
        require(rows.toSet() == expected.toSet() && rows.size == expected.size) { "백업 첨부 목록과 장부 첨부가 다릅니다." }
        require(attachments.all { staged[it.id]?.isFile == true }) { "복원 첨부 파일이 없습니다." }
    }

    fun move(source: File, destination: File) {
        try {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), destination.toPath())
        }
    }

    fun integrityCheck(database: SupportSQLiteDatabase) {
        database.query("PRAGMA integrity_check").use {
            require(it.moveToFirst() && it.getString(0) == "ok") { "복원한 장부의 무결성 검사에 실패했습니다." }
        }
        database.query("PRAGMA foreign_key_check").use {
            require(!it.moveToFirst()) { "복원한 장부의 참조 무결성 검사에 실패했습니다." }
        }
    }
}
