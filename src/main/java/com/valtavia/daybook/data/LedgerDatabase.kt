package com.valtavia.daybook.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Raising the version needs a matching entry in LedgerDatabaseFactory.migrations; exportSchema
 * keeps the schema JSON for migration checks.
 */
@Database(entities = [Customer::class, CategorySetting::class, SourceDocumentEntity::class, LedgerEntryEntity::class, PaymentEntity::class, ReceivableAllocationEntity::class, EvidenceAssetEntity::class, DuplicateCandidateEntity::class, BusinessDateCorrectionEntity::class, AuditEventEntity::class, OutboxMutationEntity::class, SyncCheckpointEntity::class, ShopLedgerStateEntity::class], views = [OpenReceivableView::class], version = 10, exportSchema = true)
@TypeConverters(LedgerConverters::class)
abstract class LedgerDatabase : RoomDatabase() { abstract fun dao(): LedgerDao; abstract fun privateDao(): LocalPrivateStateDao }
