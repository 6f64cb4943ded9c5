/*
 * Tears down an authenticated ledger session when its Compose effect leaves composition. It clears
 * the shared sync coordinator, unbinds local data from the API, then closes the attachment
 * repository and the database.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.DisposableEffectResult
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.LocalDataApi
import com.valtavia.daybook.sync.SyncCoordinator
import com.valtavia.daybook.sync.SyncRuntime

internal class AuthenticatedLedgerDisposable(
    private val sync: SyncCoordinator,
    private val api: DaybookApi,
    private val localData: LocalDataApi,
    private val attachmentRepository: ReceiptAttachmentRepository,
    private val database: LedgerDatabase,
) : DisposableEffectResult {
    override fun dispose() {
        // Clears the shared slot only while it still holds this session's coordinator, so a
        // coordinator installed by another session stays in place.
        if (SyncRuntime.coordinator === sync) SyncRuntime.coordinator = null
        api.unbindLocalData(localData)
        attachmentRepository.close()
        database.close()
    }
}
