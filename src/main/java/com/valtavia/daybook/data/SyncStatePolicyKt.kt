/*
 * Reconciles and saves the sync row in one Room transaction, so no write can slip between the read
 * and the save.
 */
@file:JvmName("SyncStatePolicyKt")

package com.valtavia.daybook.data

import androidx.room.withTransaction

suspend fun LedgerDatabase.reconcileSyncState(online: SyncGeneration): SyncStateEntity =
    withTransaction {
        val reconciled = SyncStatePolicy.reconcile(dao().currentSyncState(), online)
        dao().putSyncState(reconciled)
        reconciled
    }
