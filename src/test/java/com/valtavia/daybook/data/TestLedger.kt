package com.valtavia.daybook.data

import android.content.Context
import androidx.core.content.FileProvider

// A per-account ledger opened and wrapped as ui/DaybookApp.kt does (local-only), writes allowed.
internal object TestLedger {
    const val USER = "3c9e2a71-5b8d-4f0a-9e6c-2d4b7a1f8e30"
    const val SHOP = "8b1f4d2c-7a6e-4c3b-9d5a-0e2f6c8a4b17"
    const val DATASET = "00000000-0000-4000-8000-000000000005"

    fun open(context: Context, shop: String = SHOP): LedgerDatabase = LedgerDatabaseFactory.openLocal(context, USER, shop)

    fun repository(db: LedgerDatabase, mayWrite: () -> Boolean = { true }) = LedgerRepository(
        db,
        { EpochSnapshot(1L, DATASET) },
        mayWrite,
        { SyncGeneration(DATASET, 1L, DATASET) },
        { false },
        { null },
        localOnly = true,
    )

    suspend fun saleAndExpense(repo: LedgerRepository, date: String) {
        repo.postSale(12_000, 12_000, PaymentMethod.CARD, "김민수", EvidenceType.CARD_SLIP, date, "떡볶이")
        repo.postExpense(4_500, PaymentMethod.CASH, ExpenseBucket.PURCHASE, EvidenceType.NONE, date, "재료")
    }

    // FileProvider keeps each authority's roots in a static cache, but Robolectric gives every test
    // a new data folder: forget the roots so share files are placed under this test's cache.
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
