/*
 * Copies a shop's ledger from the server source onto this device, once per user and shop.
 * ensureComplete opens a session with LocalMigrationSource, exports and validates the data, checks
 * that the device holds nothing that would be overwritten, and downloads each available
 * attachment. In one Room transaction it then replays the exported events, verifies the table
 * counts, and stores the profile, archives, manifest and a completion marker. Once that marker
 * exists, later calls return its stored notice without contacting the source. Every attempt that
 * reaches begin is closed by end in the finally block.
 */
package com.valtavia.daybook.data

import android.database.Cursor
import androidx.room.withTransaction
import com.valtavia.daybook.network.AttachmentInfo
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.sync.PullEventApplier
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class LocalLedgerMigration(
    private val db: LedgerDatabase,
    private val source: LocalMigrationSource,
    private val attachments: ReceiptAttachmentRepository,
) {
    /**
     * Adapts DaybookApi to LocalMigrationSource by forwarding each member to the matching api
     * call.
     */
    constructor(db: LedgerDatabase, api: DaybookApi, attachments: ReceiptAttachmentRepository) : this(
        db,
        object : LocalMigrationSource {
            override fun begin(userId: String, shopId: String) = api.beginLocalMigration(userId, shopId)
            override fun end() = api.endLocalMigration()
            override suspend fun export(): JSONObject = api.exportForLocalMigration()
            override suspend fun download(id: String): ByteArray = api.downloadAttachmentContent(id, true)
        },
        attachments,
    )

    /**
     * Returns the user-facing notice, or null when an existing marker has a missing or blank
     * notice. A marker stored for a different user or shop fails require with
     * IllegalArgumentException.
     */
    suspend fun ensureComplete(userId: String, shopId: String): String? {
        db.privateDao().value("local-migration-complete")?.let {
            val j = JSONObject(it.valueJson)
            require(j.getString("user_id") == userId && j.getString("shop_id") == shopId)
            return j.optString("notice").takeIf { value -> value.isNotBlank() }
        }
        source.begin(userId, shopId)
        try {
            val exported = source.export()
            LocalMigrationManifest.validate(exported, userId, shopId)
            val manifest = exported.getJSONObject("attachments").getJSONArray("manifest")
            // Running this before any download makes a non-empty device fail before attachment
            // content is fetched.
            destinationPreflight(manifest)
            var unavailable = 0
            for (index in 0 until manifest.length()) {
                val item = manifest.getJSONObject(index)
                // An UNAVAILABLE entry is only counted, and any value other than AVAILABLE or
                // UNAVAILABLE fails the require below. For example, a manifest with three entries,
                // one of them UNAVAILABLE, leaves unavailable at 1 and selects the first notice
                // with the count 1.
                if (item.getString("availability") == "UNAVAILABLE") {
                    unavailable++
                    continue
                }
                require(item.getString("availability") == "AVAILABLE")
                val info = AttachmentInfo.parse(item)
                // Imports happen before and outside the Room transaction, so a later failure rolls
                // back the ledger rows but not these calls.
                attachments.importServerCopy(info, source.download(info.id))
            }
            val notice = if (unavailable > 0) {
                "서버에서 이미 없어진 첨부 ${unavailable}건은 원본을 가져오지 못했습니다. 장부와 첨부 이력은 기기에 보관했습니다."
            } else {
                "장부와 고객 자료를 이 기기에 보관했습니다. 서버에 있던 이전 사본은 별도 정리가 필요합니다."
            }
            db.withTransaction {
                // The marker and preflight checks are repeated because state may have changed
                // during the downloads. Inside the transaction, a failure here or in any later
                // check rolls back everything written below.
                check(db.privateDao().value("local-migration-complete") == null)
                destinationPreflight(manifest)
                check(db.dao().allOutbox().isEmpty()) { "기존 로컬 원장에 이관 자료를 덮어쓸 수 없습니다." }
                LocalMigrationManifest.roomTables.values.forEach { table ->
                    db.openHelper.writableDatabase.query("SELECT COUNT(*) FROM $table").use {
                        check(it.moveToFirst() && it.getLong(0) == 0L) {
                            "기존 기기 장부에 이관 자료를 덮어쓸 수 없습니다."
                        }
                    }
                }
                val events = exported.getJSONArray("events")
                // Events are applied in export order, each through a new PullEventApplier.
                for (index in 0 until events.length()) PullEventApplier(db).apply(events.getJSONObject(index))
                // Lowercase hex SHA-256 of the serialized export, 64 characters, recorded in both
                // the snapshot receipt and the marker.
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest(exported.toString().toByteArray())
                    .joinToString("") { "%02x".format(it) }
                // Reading index 0 throws when the export has no events, which aborts the
                // transaction. The first event's mutation_id is treated as the migration's
                // identifier.
                val now = events.getJSONObject(0)
                val snapshot = JSONObject().put("migration_snapshot", true)
                    .put("export_sha256", digest)
                    .put("counts", exported.getJSONObject("counts"))
                    .put("changes", JSONObject().put("upserts", JSONObject()).put("tombstones", JSONObject()))
                // Replaces the receipt of the confirmed origin for that mutation with a snapshot
                // that carries the export counts and empty upserts and tombstones.
                db.openHelper.writableDatabase.execSQL(
                    "UPDATE confirmed_origins SET receiptJson=? WHERE mutationId=?",
                    arrayOf(snapshot.toString(), now.getString("mutation_id")),
                )
                // Each table's row count after replay must equal the export's count under the same
                // key; any mismatch throws and rolls back.
                LocalMigrationManifest.roomTables.forEach { (key, table) ->
                    db.openHelper.writableDatabase.query("SELECT COUNT(*) FROM $table").use {
                        check(it.moveToFirst() && it.getLong(0) == exported.getJSONObject("counts").getLong(key)) {
                            "기기에 저장한 ${key} 건수가 이관 자료와 다릅니다."
                        }
                    }
                }
                // The profile is stored under its own version number, while archives, manifest and
                // marker use version 1.
                val profile = exported.getJSONObject("profile")
                db.privateDao().put(
                    LocalPrivateStateEntity(
                        "shop-profile",
                        profile.toString(),
                        profile.getLong("version"),
                    )
                )
                val archives = exported.getJSONObject("archives")
                // Each archive is stored under "archive:" plus its key.
                val names = archives.keys()
                while (names.hasNext()) {
                    val name = names.next() as String
                    db.privateDao().put(
                        LocalPrivateStateEntity("archive:$name", archives.get(name).toString(), 1)
                    )
                }
                db.privateDao().put(
                    LocalPrivateStateEntity("migration-attachment-manifest", manifest.toString(), 1)
                )
                // The marker is the last write, so it is committed only together with everything
                // above it.
                db.privateDao().put(
                    LocalPrivateStateEntity(
                        "local-migration-complete",
                        JSONObject()
                            .put("user_id", userId)
                            .put("shop_id", shopId)
                            .put("export_sha256", digest)
                            .put("migration_mutation_id", events.getJSONObject(0).getString("mutation_id"))
                            .put("watermark", exported.getJSONObject("watermark"))
                            .put("counts", exported.getJSONObject("counts"))
                            .put("unavailable_attachments", unavailable)
                            .put("notice", notice)
                            .toString(),
                        1,
                    )
                )
            }
            return notice
        } finally {
            // Runs on success, on failure, and on the early return for an existing marker.
            source.end()
        }
    }

    /**
     * Fails unless the device is empty apart from attachments that match the manifest. Private
     * state may hold only the assistant-status key, which an empty key set also satisfies. Every
     * listed table must have zero rows.
     */
    private suspend fun destinationPreflight(manifest: JSONArray) {
        db.withTransaction {
            check(db.privateDao().keys().all { it == "assistant-status" }) {
                "기기의 대화·설정 기록에 이관 자료를 덮어쓸 수 없습니다."
            }
            LocalMigrationManifest.roomTables.values
                .plus(listOf("outbox", "confirmed_origins", "pending_changes",
                    "assistant_action_executions", "recurring_template_create_operations"))
                .forEach { table ->
                    db.openHelper.writableDatabase.query("SELECT COUNT(*) FROM $table").use {
                        check(it.moveToFirst() && it.getLong(0) == 0L) {
                            "기존 기기 기록에 이관 자료를 덮어쓸 수 없습니다."
                        }
                    }
                }
            // Indexes the AVAILABLE manifest entries by id; a repeated id keeps the last entry.
            val available = (0 until manifest.length()).map<Int, JSONObject> { index ->
                manifest.getJSONObject(index)
            }.filter {
                it.getString("availability") == "AVAILABLE"
            }.associateBy { it.getString("id") }
            val destination = db.dao().attachmentSnapshot()
            // Every local attachment must have a matching available entry with the same hash, byte
            // size, MIME type and purpose. A missing entry or any mismatch fails require.
            destination.forEach { local ->
                val remote = available[local.id]
                require(remote != null) { "기존 기기 첨부에 이관 자료를 덮어쓸 수 없습니다." }
                require(
                    local.sha256 == remote.getString("sha256") &&
                        local.byteSize == remote.getLong("byte_size") &&
                        local.mimeType == remote.getString("mime_type") &&
                        local.purpose == remote.getString("purpose")
                ) { "이전 이관 첨부와 현재 사본이 다릅니다." }
            }
        }
    }
}
