/*
 * Opens the ledger database either on disk, named per user and shop, or in memory.
 */
package com.valtavia.daybook.data

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration

object LedgerDatabaseFactory {
    fun openLocal(context: Context, userId: String, shopId: String): LedgerDatabase =
        open(context, LocalAccountScope.databaseName(userId, shopId))
    /**
     * An in-memory database needs no migrations and loses its data once closed.
     */
    fun openOnline(context: Context): LedgerDatabase = Room.inMemoryDatabaseBuilder(context, LedgerDatabase::class.java).build()
    /**
     * The chain must step from each older version up to 10; if a needed step is missing, Room
     * fails when opening, since no destructive fallback is set.
     */
    val migrations: Array<Migration>
        get() = arrayOf(
            MIGRATION_1_2,
            MIGRATION_2_3,
            MIGRATION_3_4,
            MIGRATION_4_5,
            MIGRATION_5_6,
            MIGRATION_6_7,
            MIGRATION_7_8,
            MIGRATION_8_9,
            MIGRATION_9_10
        )

    fun open(context: Context, name: String = "daybook.db"): LedgerDatabase =
        Room.databaseBuilder(context, LedgerDatabase::class.java, name)
            .addMigrations(*migrations)
            .build()
}
