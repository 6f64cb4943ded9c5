/*
 * Checks a local-migration export before it is imported, and throws on the first check that fails.
 * It checks the header, the frozen flag, the account and the shop, then requires the counts and
 * coverage objects to list exactly the core, archive, attachment and chat-turn kinds. Chats and
 * their turns must have canonical unique UUIDs, consistent links and parseable fields. Each kind's
 * actual size must then equal its declared count, stored and exported figures. Core kinds come
 * from the single event's upserts, and archive kinds come from the archives object.
 */
package com.valtavia.daybook.data

import com.valtavia.daybook.network.AssistantReply
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object LocalMigrationManifest {
    /**
     * Kinds carried as upsert rows in the one event; ids in each must be unique.
     */
    val coreTables = setOf(
        "customers", "documents", "document_lines", "document_evidence",
        "evidence_review_events", "receivable_accounts", "payment_events"
    )
    /**
     * Only two names differ here: receivable_accounts maps to receivables and payment_events to
     * payments.
     */
    val roomTables = mapOf(
        "customers" to "customers",
        "documents" to "documents",
        "document_lines" to "document_lines",
        "document_evidence" to "document_evidence",
        "evidence_review_events" to "evidence_review_events",
        "receivable_accounts" to "receivables",
        "payment_events" to "payments"
    )
    /**
     * The archives object must have exactly these keys.
     */
    val archiveTables = setOf(
        "opening_details", "collection_groups", "recurring_templates",
        "recurring_template_revisions", "recurring_occurrences", "tax_snapshots",
        "payment_request_events", "recognition_jobs", "import_batches",
        "ledger_audit_events", "assistant_preferences", "assistant_chats", "assistant_actions"
    )

    /**
     * On success it returns nothing; a failed require throws IllegalArgumentException, and a
     * missing or mistyped field throws from the JSON getter or the parser.
     */
    fun validate(value: JSONObject, userId: String, shopId: String) {
        require(value.getInt("schema_version") == 1 && value.getString("export_kind") == "LOCAL_MIGRATION")
        require(value.getString("storage_mode") == "LOCAL_ONLY") {
            "서버의 장부 저장을 중단한 뒤 이관할 수 있습니다."
        }
        require(value.getBoolean("frozen"))
        require(value.getString("user_id") == userId && value.getString("shop_id") == shopId) {
            "이관 자료의 계정 또는 매장이 다릅니다."
        }
        require(value.getJSONObject("profile").getString("id") == shopId)
        val events = value.getJSONArray("events")
        // The export must carry exactly one event.
        require(events.length() == 1)
        val changes = events.getJSONObject(0).getJSONObject("changes").getJSONObject("upserts")
        val counts = value.getJSONObject("counts")
        val coverage = value.getJSONObject("coverage")
        // 7 core, 13 archive and 2 extra kinds make 22; counts and coverage must have exactly
        // these keys, no more or fewer.
        val requiredCoverage = coreTables + archiveTables + setOf("attachments", "assistant_chat_turns")
        require(counts.keys().asSequence().toSet() == requiredCoverage) {
            "이관 자료의 종류가 완전하지 않습니다."
        }
        require(coverage.keys().asSequence().toSet() == requiredCoverage) {
            "이관 자료의 종류가 완전하지 않습니다."
        }
        val archives = value.getJSONObject("archives")
        require(archives.keys().asSequence().toSet() == archiveTables)
        val chatIds = mutableSetOf<String>()
        val requestIds = mutableSetOf<String>()
        archives.getJSONArray("assistant_chats").let { chats ->
            for (index in 0 until chats.length()) {
                val item = chats.getJSONObject(index)
                val chat = item.getJSONObject("chat")
                val turns = item.getJSONArray("turns")
                val chatId = chat.getString("id")
                // The round trip accepts only the canonical lowercase form; add returns false on a
                // repeat, so duplicate chat ids fail.
                require(UUID.fromString(chatId).toString() == chatId && chatIds.add(chatId))
                require(chat.getInt("turn_count") == turns.length())
                require(chat.getInt("configuration_version") >= 0)
                // Results are dropped: these calls only require the field to exist with the right
                // type or to parse.
                chat.getString("title")
                Instant.parse(chat.getString("created_at"))
                Instant.parse(chat.getString("updated_at"))
                for (turn in 0 until turns.length()) {
                    val item = turns.getJSONObject(turn)
                    val requestId = item.getString("request_id")
                    val reply = item.getJSONObject("reply")
                    // Request ids must be unique across all chats, not only within one.
                    require(UUID.fromString(requestId).toString() == requestId && requestIds.add(requestId))
                    require(reply.getString("chat_id") == chatId && reply.getString("request_id") == requestId)
                    item.getString("question")
                    Instant.parse(item.getString("created_at"))
                    AssistantReply.parse(reply)
                }
            }
        }
        val attachments = value.getJSONObject("attachments").getJSONArray("manifest")
        val attachmentIds = attachments.let { array ->
            (0 until array.length()).map { index -> array.getJSONObject(index).getString("id") }
        }
        require(attachmentIds.size == attachmentIds.toSet().size)
        // runCatching turns a malformed id into false, so it fails this require instead of
        // throwing from UUID.
        require(attachmentIds.all {
            runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false)
        })
        // Each listed table must match its declared count and be fully exported.
        for (table in requiredCoverage) {
            // Chat turns are summed over all chats: chats with 2 and 3 turns give 5.
            val actual = when (table) {
                in coreTables -> changes.getJSONArray(table).length()
                "attachments" -> attachments.length()
                "assistant_chat_turns" -> archives.getJSONArray("assistant_chats").let { array ->
                    (0 until array.length()).sumOf { array.getJSONObject(it).getJSONArray("turns").length() }
                }
                else -> archives.getJSONArray(table).length()
            }
            val coverage = coverage.getJSONObject(table)
            require(actual == counts.getInt(table) && actual == coverage.getInt("stored") &&
                actual == coverage.getInt("exported") && coverage.getString("status") == "COMPLETE") {
                "이관 자료의 $table 건수가 일치하지 않습니다."
            }
        }
        val watermark = value.getJSONObject("watermark")
        // Seq must equal committed_seq, but at least 1: committed_seq 0 needs seq 1, and 7 needs
        // 7.
        require(events.getJSONObject(0).getLong("seq") == maxOf(1L, watermark.getLong("committed_seq")))
        require(value.getJSONObject("profile").getLong("version") == watermark.getLong("shop_version"))
        // Repeats the core count check, then rejects a repeated id within a table.
        coreTables.forEach { table ->
            val rows = changes.getJSONArray(table)
            val coverage = coverage.getJSONObject(table)
            require(rows.length() == counts.getInt(table) && rows.length() == coverage.getInt("stored") &&
                rows.length() == coverage.getInt("exported") && coverage.getString("status") == "COMPLETE") {
                "이관 자료의 $table 건수가 일치하지 않습니다."
            }
            val ids = (0 until rows.length()).map { rows.getJSONObject(it).getString("id") }
            require(ids.size == ids.toSet().size) { "이관 자료에 중복 식별자가 있습니다." }
        }
    }
}
