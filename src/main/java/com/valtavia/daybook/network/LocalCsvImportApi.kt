/*
 * Turns a CSV written in a fixed seven-column template into local ledger records through two POST
 * endpoints: preview validates and summarizes, and confirm writes. Preview decodes the base64
 * body, checks the encoding, structure and every row, hashes the raw bytes with SHA-256, and saves
 * one token, digest and expiry under a single private-state key, so each new preview replaces the
 * last. Confirm must send the same bytes and that token before expiry. It validates again, then
 * inside one database transaction writes a document, payment or receivable, an outbox request and
 * a pending change per row, hands the outbox to the ledger committer, and archives the batch
 * result under the request id. Ids come from the request id, so a repeated confirm returns the
 * archived result marked DUPLICATE.
 */
package com.valtavia.daybook.network

import androidx.room.withTransaction
import com.valtavia.daybook.data.Deductibility
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentEvidenceEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.DocumentLineEntity
import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LocalLedgerCommitter
import com.valtavia.daybook.data.LocalPrivateStateEntity
import com.valtavia.daybook.data.OutboxEntity
import com.valtavia.daybook.data.PaymentEntity
import com.valtavia.daybook.data.PaymentKind
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.PendingChangeEntity
import com.valtavia.daybook.data.ReceivableEntity
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.sync.CanonicalJson
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Callers can inject mayWrite, epochs and now. mayWrite is checked inside the confirm transaction,
 * epochs is read once per batch and stamped on every outbox row, and now drives both the preview
 * expiry and the archived created_at.
 */
class LocalCsvImportApi(
    private val db: LedgerDatabase,
    private val mayWrite: () -> Boolean = { true },
    private val epochs: () -> EpochSnapshot = { EpochSnapshot(1, "00000000-0000-4000-8000-000000000000") },
    private val now: () -> Instant = { Instant.now() },
) {
    // dao reaches the ledger tables, and state holds versioned key/value JSON entries for preview
    // tokens and the two archives.
    private val dao = db.dao()
    private val state = db.privateDao()

    // The query string is ignored when matching the path. Any other path or method gives null, so
    // the caller can try other handlers.
    suspend fun handle(path: String, method: String, body: String?): JSONObject? = when {
        path.substringBefore('?') == "/api/v1/imports/csv/preview" && method == "POST" -> preview(requireBody(body))
        path.substringBefore('?') == "/api/v1/imports/csv/confirm" && method == "POST" -> confirm(requireBody(body))
        else -> null
    }

    private suspend fun preview(body: JSONObject): JSONObject {
        // The body must hold exactly the csv_base64 key; an extra or missing key is rejected.
        requireKeys(body, setOf("csv_base64")); val bytes = decode(body.getString("csv_base64"))
        // The true flag makes preview report unknown customers as CUSTOMER_NOT_FOUND row errors
        // instead of failing the request.
        val digest = sha256(bytes); val rows = readRows(bytes); val evaluated = evaluate(rows, true)
        // The expiry is PREVIEW_SECONDS (900, so 15 minutes) after now, kept as epoch seconds. The
        // token is random, so it cannot be derived from the file.
        val expires = Math.addExact(now().epochSecond, PREVIEW_SECONDS); val token = java.util.UUID.randomUUID().toString()
        val previewState = JSONObject().put("token", token).put("digest", digest).put("expires_at_epoch", expires).toString()
        // The single PREVIEW_KEY slot is overwritten, and its version goes up by one, starting at
        // 1 when the slot is empty.
        state.put(LocalPrivateStateEntity(PREVIEW_KEY, previewState, (state.value(PREVIEW_KEY)?.let { Math.addExact(it.version, 1L) } ?: 1L)))
        // The totals count only rows with no errors. Amounts are sent as decimal strings so the
        // exact Long survives JSON.
        return JSONObject().put("template_version", 1).put("preview_digest", digest).put("preview_token", token)
            .put("expires_at", Instant.ofEpochSecond(expires).toString()).put("row_count", evaluated.size)
            .put("valid_row_count", evaluated.count { it.errors.isEmpty() }).put("error_row_count", evaluated.count { it.errors.isNotEmpty() })
            .put("total_expenses", exactTotal(evaluated, "EXPENSE").toString())
            .put("total_opening_receivables", exactTotal(evaluated, "OPENING_RECEIVABLE").toString())
            .put("rows", jsonArray(evaluated.map { it.preview() }))
    }

    private suspend fun confirm(body: JSONObject): JSONObject {
        requireKeys(body, setOf("request_id", "preview_token", "csv_base64"))
        // Only the lowercase, canonical UUID form is accepted, because the request id seeds every
        // derived record id through uuid5.
        val requestId = canonicalUuid(body.getString("request_id"))
        // Hashing the re-sent bytes and comparing them with the stored digest ties the confirm to
        // the exact file that was previewed. This check runs before the transaction, and the token
        // is checked again inside it.
        val bytes = decode(body.getString("csv_base64")); val digest = sha256(bytes); verifyPreview(body.getString("preview_token"), digest)
        // The false flag skips the customer lookup here; existence is checked at the rows loop
        // below, inside the transaction, so the result reflects the state at write time.
        val evaluated = evaluate(readRows(bytes), false)
        // A single invalid row rejects the whole file, so a batch is applied either entirely or
        // not at all.
        require(evaluated.all { it.normalized != null && it.errors.isEmpty() }) { "All CSV rows must be valid before confirmation." }
        val rows = evaluated.map { it.normalized ?: throw IllegalArgumentException("Required value was null.") }
        return db.withTransaction {
            check(mayWrite()) { "기기 사용권을 확인하세요." }
            // The import refuses to run while any earlier pending change exists.
            check(dao.pending(Int.MAX_VALUE).isEmpty()) { "이전 로컬 장부 변경을 먼저 복구해야 합니다." }
            val archives = archive(IMPORT_BATCHES_KEY)
            // A linear scan of all archived batches, matched on request_id.
            val duplicate = (0 until archives.length()).asSequence().map { archives.getJSONObject(it) }.firstOrNull { it.getString("request_id") == requestId }
            // This check comes before the consumed-token check, so a retry after a successful
            // confirm gets the archived answer instead of a token error. Reusing the id with a
            // different file is rejected.
            if (duplicate != null) {
                require(duplicate.getString("preview_digest") == digest) { "The request id was used for a different preview." }
                // The archived result is parsed again as a new object, so setting status does not
                // alter the stored entry. No rows are written on this path.
                return@withTransaction JSONObject(duplicate.getJSONObject("result").toString()).put("status", "DUPLICATE")
            }
            // A preview token can apply only one batch; it is marked consumed when that batch is stored.
            val previewEntry = state.value(PREVIEW_KEY) ?: throw IllegalStateException("The CSV preview token is invalid.")
            val storedPreview = JSONObject(previewEntry.valueJson)
            // The stored entry is re-read inside the transaction, so two overlapping confirms
            // cannot both pass the unconsumed test.
            require(storedPreview.getString("token") == body.getString("preview_token") && !storedPreview.optBoolean("consumed", false)) { "The CSV preview token is invalid." }
            rows.forEach { row ->
                if (row.recordType == "OPENING_RECEIVABLE") {
                    require(dao.customerById(row.customerId ?: throw IllegalArgumentException("Required value was null.")) != null) { "An opening-balance customer no longer exists." }
                }
            }

            // The batch id is random, unlike the row ids; a replay never reaches here because it
            // returns the archived batch id.
            val batchId = java.util.UUID.randomUUID().toString(); val snapshot = epochs(); val ids = mutableListOf<String>()
            val outbox = mutableListOf<OutboxEntity>(); val openingDetails = archive(OPENING_DETAILS_KEY)
            rows.forEachIndexed { index, row ->
                // Ids are derived from the request id so a replayed request yields the same records.
                val mutationId = uuid5(requestId, "mutation:$index"); val documentId = uuid5(requestId, "document:$index")
                // pendingIds collects every entity id created for the row: the document plus
                // either the payment or the receivable account.
                ids += documentId; val pendingIds = mutableListOf<String>(documentId)
                val type: String; val payload: String
                if (row.recordType == "EXPENSE") {
                    val paymentId = uuid5(requestId, "payment:$index"); pendingIds += paymentId
                    // valueOf cannot fail here, because evaluate already limited both values to
                    // PAYMENT_METHODS and EXPENSE_BUCKETS.
                    val purpose = ExpenseBucket.valueOf(row.expenseBucket ?: throw IllegalArgumentException("Required value was null.")); val method = PaymentMethod.valueOf(row.paymentMethod ?: throw IllegalArgumentException("Required value was null."))
                    // Imported expenses always start with no evidence, an UNKNOWN tax category and
                    // unreviewed deductibility, and the same values go into the outbox payload
                    // below.
                    dao.insertDocument(DocumentEntity(documentId, DocumentKind.EXPENSE, row.businessDate, row.amount, row.memo ?: "", expenseBucket = purpose, evidenceType = EvidenceType.NONE, taxCategory = "UNKNOWN", localMutationId = mutationId))
                    dao.insertPayment(PaymentEntity(paymentId, documentId, row.amount, method, PaymentKind.EXPENSE_PAYMENT, row.businessDate, localMutationId = mutationId))
                    dao.insertDocumentLine(DocumentLineEntity(documentId = documentId, grossAmount = row.amount, taxCategory = TaxCategory.UNKNOWN, localMutationId = mutationId))
                    dao.insertDocumentEvidence(DocumentEvidenceEntity(documentId = documentId, evidenceType = EvidenceType.NONE, deductibility = Deductibility.UNREVIEWED, localMutationId = mutationId))
                    type = "POST_EXPENSE"
                    // Each payload repeats the fields written locally, so the outbox request
                    // describes the same records; the amount is sent as a string.
                    payload = CanonicalJson.obj("document_id" to documentId, "payment_event_id" to paymentId, "gross_amount" to row.amount.toString(), "payment_method" to method.name, "business_date" to row.businessDate, "expense_bucket" to purpose.name, "memo" to row.memo, "tax_category" to "UNKNOWN", "evidence_type" to "NONE", "deductibility" to "UNREVIEWED")
                } else {
                    val accountId = uuid5(requestId, "account:$index"); pendingIds += accountId
                    // The customer was already confirmed to exist earlier in this transaction; its
                    // current name is copied onto the document and the receivable.
                    val customer = dao.customerById(row.customerId ?: throw IllegalArgumentException("Required value was null.")) ?: throw IllegalArgumentException("Required value was null.")
                    dao.insertDocument(DocumentEntity(documentId, DocumentKind.OPENING_RECEIVABLE, row.businessDate, row.amount, row.memo ?: "", customerId = customer.id, customerName = customer.name, localMutationId = mutationId))
                    dao.insertReceivable(ReceivableEntity(accountId, documentId, customer.id, customer.name, row.businessDate, 0, row.amount, 0, row.amount, localMutationId = mutationId))
                    // Opening details are kept in a separate private-state archive, one entry per
                    // receivable, and link each document to its batch and CSV row number.
                    openingDetails.put(JSONObject().put("document_id", documentId).put("opening_date", row.businessDate).put("origin", "CSV_IMPORT").put("origin_reference", "template-v1-row-${row.rowNumber}").put("import_batch_id", batchId).put("import_row_key", row.rowNumber.toString()))
                    type = "POST_OPENING_RECEIVABLE"
                    payload = CanonicalJson.obj("document_id" to documentId, "receivable_account_id" to accountId, "customer_id" to customer.id, "gross_amount" to row.amount.toString(), "opening_date" to row.businessDate, "origin" to "CSV_IMPORT", "origin_reference" to "template-v1-row-${row.rowNumber}", "import_batch_id" to batchId, "import_row_key" to row.rowNumber.toString(), "memo" to row.memo)
                }
                // One outbox request and one pending change per row share the mutation id, and
                // every row in the batch carries the same epoch snapshot.
                val request = OutboxEntity(mutationId, 0, type, payload, "{}", null, snapshot.writerEpoch, snapshot.datasetEpoch)
                dao.insertOutbox(request); dao.insertPendingChange(PendingChangeEntity(mutationId, type, jsonArray(pendingIds).toString()))
                outbox += request
            }
            // The committer receives the whole batch's outbox together, still inside the
            // transaction, so a thrown error rolls back every insert above.
            LocalLedgerCommitter(db).commit(outbox)
            // The opening-details archive is written only when the batch held at least one opening
            // receivable.
            if (openingDetails.length() > 0) putArchive(OPENING_DETAILS_KEY, openingDetails)
            val result = JSONObject().put("batch_id", batchId).put("request_id", requestId).put("preview_digest", digest).put("status", "APPLIED").put("row_count", rows.size).put("document_ids", jsonArray(ids))
            archives.put(JSONObject().put("id", batchId).put("request_id", requestId).put("preview_digest", digest).put("row_count", rows.size).put("result", JSONObject(result.toString())).put("created_at", now().toString()))
            // Marking the stored preview consumed stops the same token from applying a second
            // batch.
            state.put(LocalPrivateStateEntity(PREVIEW_KEY, storedPreview.put("consumed", true).toString(), Math.addExact(previewEntry.version, 1L)))
            // The batch archive is saved last, and the result becomes the transaction's return
            // value.
            putArchive(IMPORT_BATCHES_KEY, archives); result
        }
    }

    private suspend fun evaluate(rows: List<List<String>>, checkCustomers: Boolean): List<Evaluated> {
        // The keys span every stored document between the earliest and latest four-digit dates,
        // and an empty memo counts as no memo so it matches how rows are normalized.
        val duplicateKeys = dao.exportDocuments("0001-01-01", "9999-12-31").map { DuplicateKey(it.kind, it.businessDate, it.amount, it.memo?.takeIf(String::isNotEmpty)) }.toSet()
        return rows.mapIndexed { index, values ->
            val errors = mutableListOf<String>(); val type = values[0].trim().takeIf { it in RECORD_TYPES }
            if (type == null) errors += "UNSUPPORTED_RECORD_TYPE"
            // Parsing and printing the date again keeps only dates that LocalDate accepts, in its
            // standard printed form.
            val date = runCatching { LocalDate.parse(values[1].trim()).toString() }.getOrNull()
            if (date == null) errors += "INVALID_BUSINESS_DATE"
            // The pattern allows 1 to 12 digits with no leading zero, for example 1500 but not 0
            // or 01500. So the largest amount is 999999999999, and even 10000 such rows stay well
            // inside Long.
            val amount = values[2].trim().takeIf { POSITIVE_MONEY.matches(it) }?.toLongOrNull()
            if (amount == null) errors += "INVALID_GROSS_AMOUNT"
            val method = values[3].trim(); val bucket = values[4].trim(); val customerId = values[5].trim(); val memo = values[6].trim()
            if (memo.length > 2000) errors += "MEMO_TOO_LONG"
            if (type == "EXPENSE") {
                if (method !in PAYMENT_METHODS) errors += "INVALID_PAYMENT_METHOD"
                if (bucket !in EXPENSE_BUCKETS) errors += "INVALID_EXPENSE_BUCKET"
                if (customerId.isNotEmpty()) errors += "CUSTOMER_NOT_ALLOWED"
            } else if (type == "OPENING_RECEIVABLE") {
                // An opening receivable must leave both the payment method and the bucket empty,
                // and must name its customer as a lowercase UUID.
                if (method.isNotEmpty() || bucket.isNotEmpty()) errors += "OPENING_FIELDS_INVALID"
                if (!isLowerUuid(customerId)) errors += "INVALID_CUSTOMER_ID"
            }
            // Row numbers are 1-based and count the header line.
            val normalized = if (errors.isEmpty()) Normalized(index + 2, requireNotNull(type), requireNotNull(date), requireNotNull(amount), method.takeIf(String::isNotEmpty), bucket.takeIf(String::isNotEmpty), customerId.takeIf(String::isNotEmpty), memo.takeIf(String::isNotEmpty)) else null
            if (normalized?.recordType == "OPENING_RECEIVABLE" && checkCustomers) {
                val savedCustomerId = normalized.customerId ?: throw IllegalArgumentException("Required value was null.")
                if (dao.customerById(savedCustomerId) == null) errors += "CUSTOMER_NOT_FOUND"
            }
            // A duplicate match only flags the row in the preview; it never adds an error or
            // blocks the confirm.
            val candidate = normalized?.let { DuplicateKey(if (it.recordType == "EXPENSE") "EXPENSE" else "OPENING_RECEIVABLE", it.businessDate, it.amount, it.memo) in duplicateKeys } == true
            Evaluated(index + 2, normalized, type, normalized?.businessDate, normalized?.amount, candidate, errors)
        }
    }

    // Missing values are written as JSON null rather than being left out, so every preview row has
    // the same keys.
    private fun Evaluated.preview() = JSONObject().put("row_number", rowNumber).put("record_type", recordType ?: JSONObject.NULL)
        .put("business_date", businessDate ?: JSONObject.NULL).put("gross_amount", amount?.toString() ?: JSONObject.NULL)
        .put("duplicate_candidate", duplicate).put("errors", jsonArray(errors))

    // Math.addExact throws rather than wrapping if the sum ever overflows.
    private fun exactTotal(rows: List<Evaluated>, type: String): Long = rows.filter { it.errors.isEmpty() && it.normalized?.recordType == type }
        .fold(0L) { total, row -> Math.addExact(total, (row.normalized ?: throw IllegalArgumentException("Required value was null.")).amount) }

    private suspend fun verifyPreview(token: String, digest: String) {
        val stored = state.value(PREVIEW_KEY)?.valueJson?.let(::JSONObject) ?: throw IllegalStateException("The CSV preview token is invalid.")
        require(stored.getString("token") == token && stored.getString("digest") == digest) { "The CSV preview token is invalid." }
        // The check is inclusive: a confirm in the exact expiry second is still accepted.
        require(stored.getLong("expires_at_epoch") >= now().epochSecond) { "The validated CSV preview has expired." }
    }

    private fun decode(value: String): ByteArray {
        // The pattern accepts only the standard alphabet with correct padding, so URL-safe or
        // unpadded input is rejected before decoding.
        require(value.length % 4 == 0 && value.matches(BASE64)) { "csv_base64 must contain valid padded base64." }
        val bytes = try { Base64.getDecoder().decode(value) } catch (error: Throwable) {
            throw IllegalArgumentException("csv_base64 must contain valid padded base64.", error)
        }
        // The decoded size must be between 1 byte and MAX_BYTES (5 MiB, 5242880 bytes).
        require(bytes.size in 1..MAX_BYTES) { "The CSV is empty or exceeds the configured size limit." }
        return bytes
    }

    private fun readRows(raw: ByteArray): List<List<String>> {
        val text = try {
            // The decoder reports malformed input instead of replacing it, so any invalid UTF-8
            // fails, and a leading byte-order mark is removed.
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(raw)).toString().removePrefix("\uFEFF")
        } catch (error: Throwable) {
            throw IllegalArgumentException("The CSV must be UTF-8 encoded.", error)
        }
        require(!text.contains('\u0000')) { "The CSV contains invalid null bytes." }
        val parsed = parseCsv(text)
        // The header must match HEADERS exactly, with the same names in the same order and case.
        require(parsed.isNotEmpty() && parsed.first() == HEADERS) { "The CSV header does not match template version 1." }
        // Between 1 and MAX_ROWS data rows are allowed, so a file with only a header fails.
        val data = parsed.drop(1); require(data.size in 1..MAX_ROWS) { "The CSV must contain between 1 and 10000 data rows." }
        require(data.all { it.size == HEADERS.size }) { "Every CSV row must use exactly the template columns." }
        return data
    }

    // Quoted-field CSV reader; lines without any content are skipped.
    private fun parseCsv(text: String): List<List<String>> {
        // The parser keeps three states. In the quoted state, commas and line breaks are kept as
        // text. In afterQuote, only a comma or a line break may follow the closing quote.
        // Otherwise characters are ordinary field text.
        val rows = mutableListOf<List<String>>(); var row = mutableListOf<String>(); val field = StringBuilder()
        var quoted = false; var afterQuote = false; var index = 0; var anyToken = false
        fun commitField() { row.add(field.toString()); field.setLength(0); afterQuote = false }
        // anyToken records whether the line held a comma, a quote or any character. For example,
        // the line "," is kept as two empty fields, while an empty line is dropped.
        fun commitRow() { commitField(); if (anyToken) rows += row else if (row.any(String::isNotEmpty)) rows += row; row = mutableListOf<String>(); anyToken = false }
        while (index < text.length) {
            val character = text[index]
            when {
                quoted -> if (character == '"') {
                    // A doubled quote inside quotes becomes one literal quote. For example, "b""c"
                    // gives the field b"c.
                    if (index + 1 < text.length && text[index + 1] == '"') { field.append('"'); index += 1 } else { quoted = false; afterQuote = true }
                } else field.append(character)
                // A space or any other character after a closing quote makes the whole file
                // invalid; fields are trimmed later, in evaluate.
                afterQuote -> when (character) {
                    ',' -> { commitField(); anyToken = true }
                    '\n', '\r' -> { if (character == '\r' && index + 1 < text.length && text[index + 1] == '\n') index += 1; commitRow() }
                    else -> throw IllegalStateException("The CSV structure is invalid.")
                }
                else -> when (character) {
                    ',' -> { commitField(); anyToken = true }
                    '\n', '\r' -> { if (character == '\r' && index + 1 < text.length && text[index + 1] == '\n') index += 1; commitRow() }
                    '"' -> { anyToken = true; if (field.isEmpty()) quoted = true else field.append('"') }
                    else -> { anyToken = true; field.append(character) }
                }
            }
            index += 1
        }
        // An unclosed quote at the end of the text is rejected, and a last line with no trailing
        // newline is still committed.
        require(!quoted) { "The CSV structure is invalid." }; if (anyToken || field.isNotEmpty() || row.isNotEmpty()) commitRow()
        return rows
    }

    // Name-based (version 5, SHA-1) UUID within the given namespace.
    private fun uuid5(namespace: String, name: String): String {
        // The namespace UUID is written as 16 big-endian bytes, followed by the UTF-8 bytes of the
        // name, before hashing.
        val bytes = java.nio.ByteBuffer.allocate(16).putLong(java.util.UUID.fromString(namespace).mostSignificantBits)
            .putLong(java.util.UUID.fromString(namespace).leastSignificantBits).array()
        val hashed = MessageDigest.getInstance("SHA-1").digest(bytes + name.toByteArray()).copyOf(16)
        // The high nibble of byte 6 becomes 5 (the version), and the top two bits of byte 8 become
        // 10 (the variant).
        hashed[6] = ((hashed[6].toInt() and 0x0F) or 0x50).toByte(); hashed[8] = ((hashed[8].toInt() and 0x3F) or 0x80).toByte()
        val buffer = java.nio.ByteBuffer.wrap(hashed)
        // The same request id and name always give the same UUID. Names such as document:0 and
        // payment:0 keep the ids of one row distinct.
        return java.util.UUID(buffer.long, buffer.long).toString()
    }

    // A missing key reads as an empty array.
    private suspend fun archive(key: String) = state.value(key)?.valueJson?.let(::JSONArray) ?: JSONArray()
    // Each write raises the stored version by one, starting at 1.
    private suspend fun putArchive(key: String, value: JSONArray) = state.put(LocalPrivateStateEntity(key, value.toString(), Math.addExact(state.value(key)?.version ?: 0L, 1L)))
    private fun jsonArray(values: Iterable<Any?>): JSONArray = JSONArray().also { array -> values.forEach(array::put) }
    // A body that is not a JSON object makes the JSONObject constructor throw.
    private fun requireBody(body: String?) = JSONObject(body ?: throw IllegalArgumentException("요청 본문이 필요합니다."))
    // The key set must equal the expected set exactly, so both missing keys and unknown extra keys
    // fail.
    private fun requireKeys(value: JSONObject, expected: Set<String>) = require(value.keys().asSequence().toSet() == expected) { "요청 필드가 올바르지 않습니다." }
    private fun canonicalUuid(value: String) = value.takeIf(::isLowerUuid) ?: throw IllegalArgumentException("식별자가 올바르지 않습니다.")
    // The pattern needs lowercase hex, version 1 to 5 and variant 8 to b, and a round trip through
    // UUID must print the same text.
    private fun isLowerUuid(value: String) = UUID_PATTERN.matches(value) && runCatching { java.util.UUID.fromString(value).toString() == value }.getOrDefault(false)
    // The digest is written as 64 lowercase hex characters.
    private fun sha256(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }
    private data class DuplicateKey(val kind: String, val businessDate: String, val amount: Long, val memo: String?)
    private data class Normalized(val rowNumber: Int, val recordType: String, val businessDate: String, val amount: Long, val paymentMethod: String?, val expenseBucket: String?, val customerId: String?, val memo: String?)
    // recordType may be present on a row with errors, but businessDate and amount come only from a
    // valid Normalized value.
    private data class Evaluated(val rowNumber: Int, val normalized: Normalized?, val recordType: String?, val businessDate: String?, val amount: Long?, val duplicate: Boolean, val errors: List<String>)

    companion object {
        private const val PREVIEW_KEY = "local-csv-preview"; private const val IMPORT_BATCHES_KEY = "archive:import_batches"; private const val OPENING_DETAILS_KEY = "archive:opening_details"
        /**
         * PREVIEW_SECONDS of 900 gives each preview a 15-minute life.
         */
        private const val MAX_BYTES = 5 * 1024 * 1024; private const val MAX_ROWS = 10_000; private const val PREVIEW_SECONDS = 900L
        private val HEADERS = listOf("record_type", "business_date", "gross_amount", "payment_method", "expense_bucket", "customer_id", "memo")
        private val RECORD_TYPES = setOf("EXPENSE", "OPENING_RECEIVABLE"); private val PAYMENT_METHODS = setOf("CASH", "CARD", "TRANSFER")
        /**
         * POSITIVE_MONEY fixes both the format and the 12-digit upper bound for amounts.
         */
        private val EXPENSE_BUCKETS = setOf("PURCHASE", "OPERATING_EXPENSE"); private val POSITIVE_MONEY = Regex("[1-9][0-9]{0,11}")
        private val UUID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
        /**
         * The pattern describes groups of four characters with optional final padding; decode also
         * checks that the length is a multiple of 4.
         */
        private val BASE64 = Regex("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?")
    }
}
