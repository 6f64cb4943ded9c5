/*
 * Checks SyncCoordinator over a test ledger: a licence refusal during syncNow must be recorded in
 * the sync state and must stop ledger writes. The lease-renewal callback and revokeLocalLease are
 * wired to two local flags. The repository's write check reads one of those flags, so a single
 * refusal runs from the callback, through the coordinator's revoke, to a refused write. The
 * database is opened per test instance and closed after each test.
 */
package com.valtavia.daybook.sync

import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.SyncGeneration
import com.valtavia.daybook.data.SyncStatePolicy
import com.valtavia.daybook.data.TestLedger
import com.valtavia.daybook.data.reconcileSyncState
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.SecureSessionStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// syncNow in local-only mode confirms the lease; a refusal that stops writing makes the ledger read-only.
@RunWith(RobolectricTestRunner::class)
class SyncCoordinatorTest {
    private val context = RuntimeEnvironment.getApplication()
    // Built as ui/DaybookApp.kt builds it; nothing here reaches the network through it.
    private val api = DaybookApi(DeviceKeyStore(), SecureSessionStore(context), { "ab".repeat(32) })
    private val db = TestLedger.open(context)
    private val generation = SyncGeneration(TestLedger.DATASET, 1L, TestLedger.DATASET)

    @After fun tearDown() = db.close()

    @Test
    fun aRefusedLeaseRevokesWritesAndBlocksTheSyncState() = runBlocking<Unit> {
        // Seeds the sync state for this generation before the first sync, so currentSyncState has
        // a row to read back.
        db.reconcileSyncState(generation)
        // revokeLocalLease clears this flag, and the repository's write check reads it.
        var leased = true
        // While this is false the renewal callback returns normally, so the first sync succeeds.
        var refuse = false
        // The licence server stand-in refuses every renewal this way (403 DEVICE_NOT_ACTIVE).
        val sync = SyncCoordinator(
            db, api,
            { if (refuse) throw ApiException(403, "DEVICE_NOT_ACTIVE", null, "licence refused") },
            localOnly = true,
            onlineGeneration = { generation },
            revokeLocalLease = { leased = false },
        )
        // The lambda reads leased when it is called, so a later revoke takes effect without
        // rebuilding the repository.
        val repo = TestLedger.repository(db) { leased }
        sync.syncNow()
        assertEquals("IDLE", db.dao().currentSyncState()!!.status)
        // This write succeeds while the lease holds, which shows the write path works before the
        // refusal.
        repo.postSale(5_000, 5_000, PaymentMethod.CASH, null, EvidenceType.NONE, "2026-06-01", null)

        refuse = true
        // syncNow rethrows the ApiException with its code intact.
        assertEquals("DEVICE_NOT_ACTIVE", (runCatching { sync.syncNow() }.exceptionOrNull() as ApiException).code)
        val state = db.dao().currentSyncState()!!
        // The refusal code maps to the terminal blocked status, and lastError holds that code's
        // terminal message.
        assertEquals(SyncStatePolicy.TERMINAL_BLOCKED to SyncStatePolicy.terminalMessage("DEVICE_NOT_ACTIVE"), state.status to state.lastError)
        // The same sale as before now fails, because revokeLocalLease ran during the refused sync.
        val write = runCatching { repo.postSale(5_000, 5_000, PaymentMethod.CASH, null, EvidenceType.NONE, "2026-06-01", null) }
        assertEquals("기기 승인과 유효한 사용권이 있어야 새 기록을 입력할 수 있습니다.", write.exceptionOrNull()?.message)
    }
}
