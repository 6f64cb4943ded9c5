package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerDatabaseFactory
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.SyncGeneration
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.ui.ComposeHost
import org.robolectric.RuntimeEnvironment

/** A local-only ledger as the app opens it (openLocal), its repository behind the write check. */
class LedgerFixture(mayWrite: () -> Boolean = { true }) {
    val db: LedgerDatabase = LedgerDatabaseFactory.openLocal(RuntimeEnvironment.getApplication(), USER, SHOP)
    val repo = LedgerRepository(db, { EpochSnapshot(1L, DATASET) }, mayWrite, { SyncGeneration(DATASET, 1L, DATASET) }, { false }, { null }, localOnly = true)
    val today: String = currentBusinessDate().toString()

    private companion object {
        const val USER = "6f1c2a8e-3b4d-4e5f-8a9b-0c1d2e3f4a5b"
        const val SHOP = "1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d"
        const val DATASET = "00000000-0000-4000-8000-000000000001"
    }
}

fun ComposeHost.text(): String = texts().joinToString("\n") { it.text }
