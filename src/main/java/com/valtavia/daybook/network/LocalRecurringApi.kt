/*
 * Serves the recurring-expense API locally: it stores templates, their revision history and
 * recorded occurrences as JSON arrays in private key-value state, and turns a confirmed occurrence
 * into a posted expense. `handle` dispatches each request by route and method. Every template
 * create, update or deactivation rewrites the template row and appends a revision stamped with an
 * `effective_from_month`. Listing and confirmation use `revisionFor` to pick the revision in force
 * for a month. Confirmation inserts the expense rows, an outbox event and a pending change in one
 * Room transaction, then records the occurrence so that a repeat returns the earlier result
 * instead of posting again.
 */
package com.valtavia.daybook.network

import androidx.room.withTransaction
import com.valtavia.daybook.data.Deductibility
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentEvidenceEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.DocumentLineEntity
import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.EvidenceReviewMethod
import com.valtavia.daybook.data.EvidenceReviewStatus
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
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.data.TaxDetails
import com.valtavia.daybook.sync.CanonicalJson
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The dependencies are functions, so each call reads the current write permission, epoch snapshot,
 * Seoul-local date and instant rather than values fixed at construction.
 */
class LocalRecurringApi(
    private val db: LedgerDatabase,
    private val mayWrite: () -> Boolean = { true },
    private val epochs: () -> EpochSnapshot = { EpochSnapshot(1, "00000000-0000-4000-8000-000000000000") },
    private val today: () -> LocalDate = { LocalDate.now(SEOUL) },
    private val now: () -> Instant = { Instant.now() },
) {
    private val dao = db.dao()
    // Holds the three JSON archives under the `archive:` keys defined in the companion object.
    private val state = db.privateDao()

    // Returns null when the path or method is not one of these recurring routes, so a null result
    // means the request was not handled here. Malformed input surfaces as an exception from the
    // `require`/`parse` helpers rather than as a JSON error.
    suspend fun handle(path: String, method: String, body: String?): JSONObject? {
        // The query string is dropped only for matching; `listOccurrences` receives the full path
        // so it can read `from` and `to`.
        val route = path.substringBefore('?')
        if (!route.startsWith("/api/v1/recurring/")) return null
        if (route == "/api/v1/recurring/templates") {
            return when (method) {
                "GET" -> listTemplates()
                "POST" -> writeTemplate(null, requireBody(body), create = true)
                else -> null
            }
        }
        // `matchEntire` keeps this pattern from matching the longer `/deactivate` path, so a PUT
        // to the deactivate route falls through to the next pattern and ends as null.
        TEMPLATE_ROUTE.matchEntire(route)?.takeIf { method == "PUT" }?.let {
            return writeTemplate(it.groupValues[1], requireBody(body), create = false)
        }
        DEACTIVATE_ROUTE.matchEntire(route)?.takeIf { method == "POST" }?.let {
            return deactivate(it.groupValues[1], requireBody(body))
        }
        if (route == "/api/v1/recurring/occurrences") return if (method == "GET") listOccurrences(path) else null
        if (route == "/api/v1/recurring/occurrences/confirm" && method == "POST") return confirm(requireBody(body))
        return null
    }

    // Each template is reported with the `effective_from_month` of its highest-version revision.
    // If no revision exists, it falls back to the first day of the template's start month.
    private suspend fun listTemplates(): JSONObject {
        val templates = archive(TEMPLATES_KEY)
        val revisions = archive(REVISIONS_KEY)
        return JSONObject().put("templates", (0 until templates.length()).map { index ->
            val row = templates.getJSONObject(index)
            val current = revisionRows(revisions, row.getString("id")).maxByOrNull { it.getInt("version") }
            templateEntity(row, current?.getString("effective_from_month")
                ?: monthStart(row.getString("start_date").parseDate()).toString())
        }.jsonArray())
    }

    // Runs in one transaction so that the version check, the template rewrite and the revision
    // append either all persist or none do.
    private suspend fun writeTemplate(routeId: String?, body: JSONObject, create: Boolean): JSONObject =
        db.withTransaction {
            if (!mayWrite()) error("기기 사용권을 확인하세요.")
            // Without `allowMissing`, all nine keys must be present; nullable ones may carry JSON
            // null.
            body.requireKeys(TEMPLATE_WRITE_FIELDS)
            val templateId = body.optNullableString("template_id")?.canonicalUuid()
            // On create the id comes from the body; on update it comes from the route, and a body
            // id, if present, must equal it.
            val id = if (create) templateId ?: throw IllegalArgumentException(
                "template_id is required when creating a recurring template."
            ) else requireNotNull(routeId).canonicalUuid()
            require(create || templateId == null || templateId == id) { "The body template_id must match the route." }
            val name = body.getString("name").trim()
            require(name.length in 1..120)
            val amount = body.getString("amount").parseMoney()
            val bucket = ExpenseBucket.valueOf(body.getString("expense_bucket"))
            val categoryId = body.optNullableString("category_id")?.canonicalUuid()
            val monthlyDay = body.getInt("monthly_day")
            require(monthlyDay in 1..31)
            val startDate = body.getString("start_date").parseDate()
            val change = body.optNullableString("effective_from_month")?.parseDate()
            val expectedVersion = body.getInt("expected_version")
            require(expectedVersion >= 0)
            val templates = archive(TEMPLATES_KEY)
            val revisions = archive(REVISIONS_KEY)
            // Linear scan; `index` is null when no template has this id.
            val index = (0 until templates.length()).firstOrNull {
                templates.getJSONObject(it).getString("id") == id
            }
            // Update path: optimistic concurrency on `version`, plus a change month that must
            // start on or after the first day of next month.
            if (!create) {
                val current = index?.let(templates::getJSONObject)
                    ?: throw IllegalArgumentException("The recurring template does not exist in this shop.")
                require(current.getInt("version") == expectedVersion) { "The recurring template changed." }
                requireNotNull(change) { "Template changes must specify a future month." }
                require(change.dayOfMonth == 1 && change >= nextMonth(monthStart(today()))) {
                    "Template changes must start on the first day of a future month."
                }
                // `addExact` throws on int overflow instead of wrapping the version.
                val nextVersion = Math.addExact(current.getInt("version"), 1)
                // The row is mutated in place inside the `templates` array, so the later
                // `putArchive` persists it. The next due date is computed from whichever is later,
                // the start date or the change month.
                current.put("name", name).put("amount", amount.toString())
                    .put("expense_bucket", bucket.name).put("category_id", categoryId ?: JSONObject.NULL)
                    .put("monthly_day", monthlyDay).put("start_date", startDate.toString())
                    .put("next_due_date", nextDue(maxOf(startDate, change), monthlyDay).toString())
                    .put("active", true).put("version", nextVersion).put("updated_at", now().toString())
                // The revision snapshots the already-updated row, so it carries the new values and
                // version.
                revisions.put(revision(current, nextVersion, change, true, now().toString()))
                putArchive(TEMPLATES_KEY, templates)
                putArchive(REVISIONS_KEY, revisions)
                return@withTransaction templateEntity(current, change.toString())
            }
            // Create path: only version 0 is accepted, and the effective month is derived from
            // `start_date` rather than supplied.
            require(expectedVersion == 0) { "A new recurring template requires expected_version 0." }
            require(change == null) { "Creation takes effect from its start month." }
            // A retried create with identical fields returns the stored template unchanged; any
            // differing field is rejected as a conflict. `timezone` is not compared.
            if (index != null) {
                val current = templates.getJSONObject(index)
                val same = current.getString("name") == name && current.getString("amount") == amount.toString()
                    && current.getString("expense_bucket") == bucket.name
                    && current.optNullableString("category_id") == categoryId
                    && current.getInt("monthly_day") == monthlyDay
                    && current.getString("start_date") == startDate.toString()
                require(same) { "The recurring template already exists." }
                // A template created here always has at least one revision, so the `!!` relies on
                // the archives staying in step.
                val revision = revisionRows(revisions, id).maxByOrNull { it.getInt("version") }!!
                return@withTransaction templateEntity(current, revision.getString("effective_from_month"))
            }
            // For example, a start date on the 17th yields an effective month beginning on the 1st
            // of that month, so the first revision covers the whole start month.
            val effective = monthStart(startDate)
            val timestamp = now().toString()
            val created = JSONObject().put("id", id).put("name", name).put("amount", amount.toString())
                .put("expense_bucket", bucket.name).put("category_id", categoryId ?: JSONObject.NULL)
                .put("monthly_day", monthlyDay).put("timezone", "Asia/Seoul")
                .put("start_date", startDate.toString())
                .put("next_due_date", nextDue(startDate, monthlyDay).toString())
                .put("active", true).put("version", 1).put("created_at", timestamp)
                .put("updated_at", timestamp)
            templates.put(created)
            // Version 1 pairs the new template with its first active revision.
            revisions.put(revision(created, 1, effective, true, timestamp))
            putArchive(TEMPLATES_KEY, templates)
            putArchive(REVISIONS_KEY, revisions)
            templateEntity(created, effective.toString())
        }

    // Marks the template inactive immediately but appends an inactive revision effective from a
    // future month. Occurrence listing and confirmation read revisions, so months before that
    // still resolve to the earlier active revision.
    private suspend fun deactivate(routeId: String, body: JSONObject): JSONObject = db.withTransaction {
        if (!mayWrite()) error("기기 사용권을 확인하세요.")
        body.requireKeys(setOf("expected_version", "effective_from_month"))
        val id = routeId.canonicalUuid()
        val expectedVersion = body.getInt("expected_version")
        // A version above zero is required because a stored template starts at 1.
        require(expectedVersion > 0)
        val change = body.getString("effective_from_month").parseDate()
        require(change.dayOfMonth == 1 && change >= nextMonth(monthStart(today()))) {
            "Deactivation must start on the first day of a future month."
        }
        val templates = archive(TEMPLATES_KEY)
        val index = (0 until templates.length()).firstOrNull {
            templates.getJSONObject(it).getString("id") == id
        } ?: error("The recurring template does not exist in this shop.")
        val current = templates.getJSONObject(index)
        require(current.getInt("version") == expectedVersion) { "The recurring template changed." }
        val nextVersion = Math.addExact(expectedVersion, 1)
        // `next_due_date` becomes JSON null, which `templateEntity` passes through as null.
        current.put("active", false).put("version", nextVersion)
            .put("next_due_date", JSONObject.NULL).put("updated_at", now().toString())
        val revisions = archive(REVISIONS_KEY)
        revisions.put(revision(current, nextVersion, change, false, now().toString()))
        putArchive(TEMPLATES_KEY, templates)
        putArchive(REVISIONS_KEY, revisions)
        templateEntity(current, change.toString())
    }

    // Builds planned and recorded occurrences by walking every template month by month across the
    // range and asking which revision governs each month.
    private suspend fun listOccurrences(path: String): JSONObject {
        val query = query(path)
        val from = requireNotNull(query["from"]) { "from is required" }.parseDate()
        val to = requireNotNull(query["to"]) { "to is required" }.parseDate()
        // The span is at most 730 days, and `from` equal to `to` is allowed; this bounds the loop
        // to about 25 months per template.
        require(!from.isAfter(to) && ChronoUnit.DAYS.between(from, to) <= 730) {
            "The occurrence range must be ordered and at most 730 days."
        }
        val templates = archive(TEMPLATES_KEY)
        val revisions = archive(REVISIONS_KEY)
        val recorded = archive(OCCURRENCES_KEY)
        val rows = mutableListOf<JSONObject>()
        for (index in 0 until templates.length()) {
            val templateId = templates.getJSONObject(index).getString("id")
            val templateRevisions = revisionRows(revisions, templateId)
            // Starting at the first of `from`'s month ensures a due day later in that month is
            // still considered; dates outside `[from, to]` are filtered out below.
            var month = monthStart(from)
            while (!month.isAfter(to)) {
                val selected = revisionFor(templateRevisions, month)
                // Months with no revision yet, or governed by an inactive revision, yield no row.
                if (selected?.getBoolean("active") == true) {
                    // `due` clamps the day, so `monthly_day` 31 in a 30-day month plans the 30th.
                    // Occurrences before the revision's `start_date` are skipped.
                    val occurrence = due(month.year, month.monthValue, selected.getInt("monthly_day"))
                    if (occurrence.isBefore(selected.getString("start_date").parseDate()).not() &&
                        !occurrence.isBefore(from) && !occurrence.isAfter(to)
                    ) {
                        // Recorded state is found by template id and ISO date string; a match
                        // marks the row RECORDED and exposes the first expense document id.
                        val saved = (0 until recorded.length()).map(recorded::getJSONObject).firstOrNull {
                            it.getString("template_id") == templateId &&
                                it.getString("occurrence_date") == occurrence.toString()
                        }
                        rows += JSONObject().put("template_id", templateId)
                            .put("occurrence_date", occurrence.toString())
                            .put("template_version", selected.getInt("version"))
                            .put("name", selected.getString("name"))
                            .put("planned_amount", selected.getString("amount"))
                            .put("expense_bucket", selected.getString("expense_bucket"))
                            .put("state", if (saved == null) "PLANNED" else "RECORDED")
                            .put("expense_document_id", saved?.getString("first_expense_document_id") ?: JSONObject.NULL)
                    }
                }
                month = nextMonth(month)
            }
        }
        // Sorting by the ISO date string equals chronological order; the template id breaks ties
        // for a stable result.
        rows.sortWith(compareBy<JSONObject> { it.getString("occurrence_date") }
            .thenBy { it.getString("template_id") })
        return JSONObject().put("occurrences", rows.jsonArray())
    }

    // Confirms one planned occurrence by posting an expense. All checks and inserts share the
    // transaction, so a failure at any step leaves neither the ledger rows nor the occurrence
    // record behind.
    private suspend fun confirm(body: JSONObject): JSONObject = db.withTransaction {
        if (!mayWrite()) error("기기 사용권을 확인하세요.")
        body.requireKeys(CONFIRM_FIELDS, allowMissing = true)
        // Refuses to start when any pending local change exists, so at most one ledger change is
        // in flight.
        check(dao.pending(Int.MAX_VALUE).isEmpty()) { "이전 로컬 장부 변경을 먼저 복구해야 합니다." }
        val requestId = body.getString("request_id").canonicalUuid()
        val templateId = body.getString("template_id").canonicalUuid()
        val occurrence = body.getString("occurrence_date").parseDate()
        val expectedTemplateVersion = body.getInt("expected_template_version")
        require(expectedTemplateVersion > 0)
        val documentId = body.getString("document_id").canonicalUuid()
        val paymentId = body.getString("payment_event_id").canonicalUuid()
        val amount = body.getString("gross_amount").parseMoney()
        val method = PaymentMethod.valueOf(body.getString("payment_method"))
        val businessDate = body.getString("business_date").parseDate().toString()
        val memo = body.optNullableString("memo").orEmpty().trim()
        require(memo.length <= 2_000)
        val tax = body.taxDetails()
        // The validated tax details supply the category, split amounts, rule version and
        // evidence-review fields written to the line and evidence rows below.
        val details = tax.validated(amount, true)
        val templates = archive(TEMPLATES_KEY)
        require((0 until templates.length()).any { templates.getJSONObject(it).getString("id") == templateId }) {
            "The recurring template does not exist in this shop."
        }
        val revisions = archive(REVISIONS_KEY)
        val rows = revisionRows(revisions, templateId)
        // The revision is chosen by the occurrence's month, and the client must quote that
        // revision's version; a revision added after the client read the list causes a rejection.
        val revision = revisionFor(rows, monthStart(occurrence))
        require(revision != null && revision.getBoolean("active")) { "No active revision plans this occurrence." }
        require(revision.getInt("version") == expectedTemplateVersion) { "The recurring occurrence changed." }
        // The date must be exactly the clamped due day of that revision. For example, with
        // `monthly_day` 31, a 30-day month accepts only the 30th.
        require(occurrence == due(occurrence.year, occurrence.monthValue, revision.getInt("monthly_day")) &&
            !occurrence.isBefore(revision.getString("start_date").parseDate())
        ) { "The occurrence date does not match the template revision." }
        val recorded = archive(OCCURRENCES_KEY)
        val occurrences = (0 until recorded.length()).map(recorded::getJSONObject)
        // An occurrence already recorded under any request id returns ALREADY_RECORDED with the
        // stored version and document, before the request id is looked at.
        occurrences.firstOrNull {
            it.getString("template_id") == templateId && it.getString("occurrence_date") == occurrence.toString()
        }?.let {
            return@withTransaction confirmation("ALREADY_RECORDED", templateId, occurrence,
                it.getInt("template_version"), it.getString("first_expense_document_id"))
        }
        // A repeated request id must carry the same command it was first recorded with.
        occurrences.firstOrNull { it.optString("local_request_id") == requestId }?.let {
            // The fingerprint is recomputed from the current body; equal hashes mean the same
            // command was resent, so DUPLICATE returns the earlier document.
            val fingerprint = commandFingerprint(body, revision.getString("expense_bucket"))
            require(it.optString("local_command") == fingerprint) {
                "The request id was used for another command."
            }
            return@withTransaction confirmation("DUPLICATE", templateId, occurrence,
                revision.getInt("version"), it.getString("first_expense_document_id"))
        }
        // Both the document id and any expense payment under it must be unused before inserting.
        require(dao.documentById(documentId) == null && dao.expensePayment(documentId) == null) {
            "장부 식별자가 이미 사용되었습니다."
        }
        val bucket = ExpenseBucket.valueOf(revision.getString("expense_bucket"))
        // The bucket comes from the revision rather than from the body; evidence type defaults to
        // NONE when absent.
        val kind = EvidenceType.valueOf(body.optString("evidence_type", EvidenceType.NONE.name))
        dao.insertDocument(DocumentEntity(documentId, DocumentKind.EXPENSE, businessDate, amount, memo,
            null, null, bucket, kind, details.category.name, localMutationId = requestId))
        dao.insertPayment(PaymentEntity(paymentId, documentId, amount, method, PaymentKind.EXPENSE_PAYMENT,
            businessDate, localMutationId = requestId))
        dao.insertDocumentLine(DocumentLineEntity(documentId = documentId,
            grossAmount = amount, taxCategory = details.category,
            supplyAmount = details.supplyAmount, vatAmount = details.vatAmount, exemptAmount = details.exemptAmount,
            taxRuleVersion = details.ruleVersion, localMutationId = requestId))
        dao.insertDocumentEvidence(DocumentEvidenceEntity(documentId = documentId, evidenceType = kind,
            reviewStatus = details.reviewStatus, attachmentId = details.attachmentId,
            reviewedAt = details.reviewedAt, reviewedContentSha256 = details.reviewedContentSha256,
            reviewMethod = details.reviewMethod, deductibility = details.deductibility,
            localMutationId = requestId))
        // The epoch snapshot is read once, so the outbox row carries a consistent writer and
        // dataset epoch.
        val epoch = epochs()
        val event = OutboxEntity(requestId, 0, "POST_EXPENSE", expensePayload(body, bucket.name), "{}",
            null, epoch.writerEpoch, epoch.datasetEpoch)
        dao.insertOutbox(event)
        dao.insertPendingChange(PendingChangeEntity(requestId, "POST_EXPENSE",
            listOf(documentId, paymentId).jsonArray().toString()))
        // The committer runs inside this same transaction, after the outbox and pending-change
        // rows it receives exist.
        LocalLedgerCommitter(db).commit(listOf(event))
        // The occurrence record stores the request id and fingerprint that later requests are
        // checked against.
        recorded.put(JSONObject().put("id", UUID.randomUUID().toString()).put("template_id", templateId)
            .put("occurrence_date", occurrence.toString())
            .put("template_version", revision.getInt("version"))
            .put("first_expense_document_id", documentId).put("recorded_at", now().toString())
            .put("local_request_id", requestId)
            .put("local_command", commandFingerprint(body, bucket.name)))
        putArchive(OCCURRENCES_KEY, recorded)
        confirmation("APPLIED", templateId, occurrence, revision.getInt("version"), documentId)
    }

    // Builds the POST_EXPENSE payload from raw body strings plus the revision's bucket. An empty
    // or blank memo becomes null here, while absent optional fields become their enum defaults or
    // null. This output is also what `commandFingerprint` hashes, so changing a field or default
    // changes the fingerprints of new requests, and a retry of an earlier request id will then
    // fail the match.
    private fun expensePayload(body: JSONObject, bucket: String): String = CanonicalJson.obj(
        "document_id" to body.getString("document_id"),
        "payment_event_id" to body.getString("payment_event_id"),
        "gross_amount" to body.getString("gross_amount"),
        "payment_method" to body.getString("payment_method"),
        "business_date" to body.getString("business_date"),
        "expense_bucket" to bucket,
        "memo" to body.optNullableString("memo")?.trim()?.ifEmpty { null },
        "tax_category" to body.optString("tax_category", TaxCategory.UNKNOWN.name),
        "evidence_type" to body.optString("evidence_type", EvidenceType.NONE.name),
        "supply_amount" to body.optNullableString("supply_amount"),
        "vat_amount" to body.optNullableString("vat_amount"),
        "exempt_amount" to body.optNullableString("exempt_amount"),
        "tax_rule_version" to body.optNullableString("tax_rule_version"),
        "evidence_review_status" to body.optString("evidence_review_status",
            EvidenceReviewStatus.UNREVIEWED.name),
        "evidence_reviewed_at" to body.optNullableString("evidence_reviewed_at"),
        "evidence_content_sha256" to body.optNullableString("evidence_content_sha256"),
        "evidence_review_method" to body.optString("evidence_review_method", EvidenceReviewMethod.NONE.name),
        "evidence_attachment_id" to body.optNullableString("evidence_attachment_id"),
        "deductibility" to body.optString("deductibility", Deductibility.UNREVIEWED.name),
        "item_label" to null, "customer_id" to null,
    )

    // Missing enum fields fall back to their UNKNOWN/UNREVIEWED/NONE defaults; an unrecognised
    // name makes `valueOf` throw `IllegalArgumentException`.
    private fun JSONObject.taxDetails() = TaxDetails(
        category = TaxCategory.valueOf(optString("tax_category", TaxCategory.UNKNOWN.name)),
        supplyAmount = optNullableString("supply_amount")?.parseMoney(),
        vatAmount = optNullableString("vat_amount")?.parseMoney(),
        exemptAmount = optNullableString("exempt_amount")?.parseMoney(),
        ruleVersion = optNullableString("tax_rule_version"),
        reviewStatus = EvidenceReviewStatus.valueOf(optString("evidence_review_status",
            EvidenceReviewStatus.UNREVIEWED.name)),
        reviewedAt = optNullableString("evidence_reviewed_at"),
        reviewedContentSha256 = optNullableString("evidence_content_sha256"),
        reviewMethod = EvidenceReviewMethod.valueOf(optString("evidence_review_method",
            EvidenceReviewMethod.NONE.name)),
        deductibility = Deductibility.valueOf(optString("deductibility", Deductibility.UNREVIEWED.name)),
        attachmentId = optNullableString("evidence_attachment_id"),
    )

    // Copies the template's plan fields into a new revision row with a fresh random id, its own
    // version, its active flag and its effective month.
    private fun revision(row: JSONObject, version: Int, effectiveFrom: LocalDate, active: Boolean, createdAt: String) =
        JSONObject().put("id", UUID.randomUUID().toString()).put("template_id", row.getString("id"))
            .put("version", version).put("name", row.getString("name"))
            .put("amount", row.getString("amount")).put("expense_bucket", row.getString("expense_bucket"))
            .put("category_id", row.opt("category_id") ?: JSONObject.NULL).put("monthly_day", row.getInt("monthly_day"))
            .put("timezone", "Asia/Seoul").put("start_date", row.getString("start_date"))
            .put("active", active).put("effective_from_month", effectiveFrom.toString())
            .put("created_at", createdAt)

    // Shapes a stored template row into the response object; the effective month is passed in
    // because the template row itself does not store it.
    private fun templateEntity(row: JSONObject, effectiveFrom: String) = JSONObject().put("id", row.getString("id"))
        .put("name", row.getString("name")).put("amount", row.getString("amount"))
        .put("expense_bucket", row.getString("expense_bucket"))
        .put("category_id", row.opt("category_id") ?: JSONObject.NULL).put("monthly_day", row.getInt("monthly_day"))
        .put("timezone", row.optString("timezone", "Asia/Seoul"))
        .put("start_date", row.getString("start_date"))
        .put("next_due_date", row.opt("next_due_date") ?: JSONObject.NULL).put("active", row.getBoolean("active"))
        .put("version", row.getInt("version")).put("effective_from_month", effectiveFrom)

    // Returns every revision of one template in archive order, unsorted.
    private fun revisionRows(rows: JSONArray, templateId: String) = (0 until rows.length())
        .map(rows::getJSONObject).filter { it.getString("template_id") == templateId }

    // Latest revision already in effect for the given month.
    private fun revisionFor(rows: List<JSONObject>, month: LocalDate) = rows.filter {
        // Among revisions effective on or before the month, the latest effective month wins, and a
        // tie goes to the higher version. For example, with v1 from month 1 and v2 from month 3,
        // month 2 gets v1 and month 4 gets v2.
        !it.getString("effective_from_month").parseDate().isAfter(month)
    }.maxWithOrNull(compareBy<JSONObject> { it.getString("effective_from_month").parseDate() }
        .thenComparator { a, b -> a.getInt("version").compareTo(b.getInt("version")) })

    // `commit_cursor` is always JSON null in these responses.
    private fun confirmation(
        state: String,
        templateId: String,
        occurrence: LocalDate,
        version: Int,
        documentId: String,
    ) = JSONObject().put("status", state).put("template_id", templateId)
        .put("occurrence_date", occurrence.toString()).put("template_version", version)
        .put("document_id", documentId).put("commit_cursor", JSONObject.NULL)

    // A missing key reads as an empty array.
    private suspend fun archive(key: String): JSONArray =
        state.value(key)?.let { JSONArray(it.valueJson) } ?: JSONArray()

    // Stores the array and bumps the stored version.
    private suspend fun putArchive(key: String, value: JSONArray) {
        // The version starts at 1 for a new key and increments on each write; `addExact` throws
        // rather than wrapping.
        val existing = state.value(key)
        state.put(LocalPrivateStateEntity(key, value.toString(), Math.addExact(existing?.version ?: 0L, 1L)))
    }

    // Computes the SHA-256 of the canonical payload's bytes in the platform default charset and
    // renders it as lowercase hex, two digits per byte.
    private fun commandFingerprint(body: JSONObject, bucket: String): String = MessageDigest
        .getInstance("SHA-256")
        .digest(expensePayload(body, bucket).toByteArray()).joinToString("") { "%02x".format(it) }

    private fun requireBody(body: String?): JSONObject = JSONObject(requireNotNull(body) { "요청 본문이 필요합니다." })
    private fun String.parseMoney(): Long {
        // One to twelve digits with no leading zero, so zero and negative values are rejected and
        // the largest accepted value, 999999999999, fits in a Long.
        require(POSITIVE_MONEY.matches(this))
        return toLong()
    }
    // Any parse failure is rethrown as `IllegalArgumentException`, keeping the original as its
    // cause.
    private fun String.parseDate(): LocalDate = try {
        LocalDate.parse(this)
    } catch (error: Throwable) {
        throw IllegalArgumentException("날짜 형식이 올바르지 않습니다.", error)
    }
    private fun String.canonicalUuid(): String {
        // Accepts only lowercase hyphenated UUIDs with version 1–5 and an RFC 4122 variant nibble,
        // whose `UUID.fromString` round trip gives the same string back.
        require(UUID_PATTERN.matches(this) && UUID.fromString(this).toString() == this) {
            "식별자가 올바르지 않습니다."
        }
        return this
    }
    // Unknown keys are always rejected; unless `allowMissing` is set, the key set must equal
    // `allowed` exactly.
    private fun JSONObject.requireKeys(allowed: Set<String>, allowMissing: Boolean = false) {
        val keys = keys().asSequence().toSet()
        require(keys.all(allowed::contains)) { "지원하지 않는 입력 필드가 있습니다." }
        require(allowMissing || keys == allowed) { "필수 입력 필드가 없습니다." }
    }
    // Treats an absent key and an explicit JSON null alike as null.
    private fun JSONObject.optNullableString(key: String) = if (!has(key) || isNull(key)) null else getString(key)
    // Parts without `=` are dropped, names and values are URL-decoded, and for a repeated name the
    // last value wins.
    private fun query(path: String): Map<String, String> = path.substringAfter('?', "").split('&')
        .filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    private fun monthStart(date: LocalDate) = date.withDayOfMonth(1)
    private fun nextMonth(date: LocalDate) = date.plusMonths(1).withDayOfMonth(1)
    // Clamps the day to the month's length; for example, day 31 in a 28-day February gives the
    // 28th.
    private fun due(year: Int, month: Int, day: Int) =
        YearMonth.of(year, month).atDay(minOf(day, YearMonth.of(year, month).lengthOfMonth()))
    // Anchors on the later of the start date and today. With `monthly_day` 15 and an anchor on the
    // 20th, this month's 15th has passed, so the 15th of the following month is returned; with an
    // anchor on the 10th, this month's 15th is returned.
    private fun nextDue(start: LocalDate, day: Int): LocalDate {
        val anchor = maxOf(start, today())
        val current = due(anchor.year, anchor.monthValue, day)
        if (current >= anchor) return current
        val following = nextMonth(anchor)
        return due(following.year, following.monthValue, day)
    }
    private fun Iterable<Any?>.jsonArray() = JSONArray().apply { forEach { put(it) } }

    companion object {
        private val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")
        private const val TEMPLATES_KEY = "archive:recurring_templates"
        private const val REVISIONS_KEY = "archive:recurring_template_revisions"
        private const val OCCURRENCES_KEY = "archive:recurring_occurrences"
        /**
         * The capture group accepts any 36 characters of hex digits and hyphens; `canonicalUuid`
         * applies the strict check afterwards.
         */
        private val TEMPLATE_ROUTE = Regex("/api/v1/recurring/templates/([0-9a-f-]{36})")
        private val DEACTIVATE_ROUTE = Regex("/api/v1/recurring/templates/([0-9a-f-]{36})/deactivate")
        private val UUID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
        /**
         * Caps amounts at twelve digits.
         */
        private val POSITIVE_MONEY = Regex("[1-9][0-9]{0,11}")
        /**
         * Every one of these keys must be present on template create and update.
         */
        private val TEMPLATE_WRITE_FIELDS = setOf("template_id", "name", "amount", "expense_bucket",
            "category_id", "monthly_day", "start_date", "effective_from_month", "expected_version")
        /**
         * Confirm bodies may omit any of these keys; those that are required are enforced by
         * `getString` and `getInt` in `confirm`.
         */
        private val CONFIRM_FIELDS = setOf("request_id", "template_id", "occurrence_date",
            "expected_template_version", "document_id", "payment_event_id", "gross_amount",
            "payment_method", "business_date", "memo", "tax_category", "evidence_type",
            "supply_amount", "vat_amount", "exempt_amount", "tax_rule_version",
            "evidence_review_status", "evidence_reviewed_at", "evidence_content_sha256",
            "evidence_attachment_id", "evidence_review_method", "deductibility")
    }
}
