/*
 * Creates a recurring template so that a retried request cannot create it twice. The wire form of
 * the input is hashed, and a Room row keyed by that hash holds a client-chosen template id. The id
 * is handed to onPending, sent with the create call, and then checked against the server's reply.
 * On success the row is deleted and onConfirmed clears the stored id.
 */
package com.valtavia.daybook.data

import androidx.room.withTransaction
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RecurringTemplate
import com.valtavia.daybook.network.RecurringTemplateInput
import java.security.MessageDigest
import java.util.UUID

class RecurringTemplateCreateRepository internal constructor(
    private val db: LedgerDatabase,
    private val client: RecurringTemplateCreateClient,
    private val pendingIdFor: (String) -> String? = { null },
    private val onPending: (fingerprint: String, templateId: String) -> Unit = { _, _ -> },
    private val onConfirmed: (fingerprint: String) -> Unit = {},
) {
    private val dao: LedgerDao = db.dao()

    // The app keeps the pending template ids in its secure store: load, save and clear them.
    constructor(
        database: LedgerDatabase,
        api: DaybookApi,
        load: (String) -> String? = { null },
        save: (fingerprint: String, templateId: String) -> Unit = { _, _ -> },
        clear: (fingerprint: String) -> Unit = {},
    ) : this(
        db = database,
        client = DaybookRecurringTemplateCreateClient(api),
        pendingIdFor = load,
        onPending = save,
        onConfirmed = clear,
    )

    suspend fun create(input: RecurringTemplateInput): RecurringTemplate {
        require(input.templateId == null) { "새 고정비 예정은 서버 식별자를 미리 지정하지 않습니다." }
        val wire = input.toWire()
        // The lowercase hex SHA-256 of the wire text is always 64 characters, and identical input
        // gives the same fingerprint, so a retry finds the earlier row.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(wire.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
        // The lookup and insert share one transaction. A reused row must carry the same payload,
        // and a new row takes a stored pending id or a fresh UUID before being read back.
        val operation = db.withTransaction {
            dao.recurringTemplateCreateOperation(fingerprint)?.also { existing ->
                require(existing.payloadJson == wire) { "고정비 예정 재시도 자료가 일치하지 않습니다." }
            } ?: run {
                dao.insertRecurringTemplateCreateOperation(
                    RecurringTemplateCreateOperationEntity(
                        templateId = pendingIdFor(fingerprint) ?: UUID.randomUUID().toString(),
                        payloadHash = fingerprint,
                        payloadJson = wire,
                    ),
                )
                requireNotNull(dao.recurringTemplateCreateOperation(fingerprint))
            }
        }
        // The id is reported before any network call, so it is kept even if the request never
        // returns.
        onPending(fingerprint, operation.templateId)
        val confirmationInput = input.copy(templateId = operation.templateId)
        val saved = try {
            client.create(confirmationInput)
        } catch (error: ApiException) {
            // Only a VERSION_CONFLICT can be turned into success, and only when find returns a
            // template matching the input. Any other failure rethrows the original error.
            val isRetryWithoutKey = error.code == "VERSION_CONFLICT"
            val serverFound = if (isRetryWithoutKey) {
                client.find(operation.templateId)?.takeIf { matchesCreate(it, input) }
            } else {
                null
            }
            serverFound ?: throw error
        }
        require(saved.id == operation.templateId) { "서버가 다른 고정비 예정 식별자를 반환했습니다." }
        db.withTransaction { dao.deleteRecurringTemplateCreateOperation(operation.templateId) }
        onConfirmed(fingerprint)
        return saved
    }

    // The name is compared with the trimmed input, and the version must be at least 1.
    private fun matchesCreate(template: RecurringTemplate, input: RecurringTemplateInput): Boolean {
        // Checks that a server template carries the same fields as the requested creation.
        return template.name == input.name.trim() &&
            template.amount == input.amount &&
            template.bucket == input.bucket &&
            template.monthlyDay == input.monthlyDay &&
            template.startDate == input.startDate &&
            template.version >= 1
    }
}
