/*
 * Room database holding the ledger tables, with enum columns converted by LedgerConverters and two
 * DAOs, one for the ledger and one for local private state.
 */
package com.valtavia.daybook.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Raising version requires adding the matching step to LedgerDatabaseFactory.migrations.
 */
@Database(entities = [DocumentEntity::class, CustomerEntity::class, PaymentEntity::class, ReceivableEntity::class, DocumentLineEntity::class, DocumentEvidenceEntity::class, EvidenceReviewEventEntity::class, OutboxEntity::class, PendingChangeEntity::class, PendingReceivableEffectEntity::class, PendingCustomerEditEntity::class, SyncStateEntity::class, ConfirmedOriginEntity::class, LocalAttachmentEntity::class, RecurringTemplateCreateOperationEntity::class, AssistantActionExecutionEntity::class, LocalPrivateStateEntity::class], version = 10, exportSchema = true)
@TypeConverters(LedgerConverters::class)
abstract class LedgerDatabase : RoomDatabase() { abstract fun dao(): LedgerDao; abstract fun privateDao(): LocalPrivateStateDao }
