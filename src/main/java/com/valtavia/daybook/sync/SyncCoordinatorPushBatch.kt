package com.valtavia.daybook.sync

import com.valtavia.daybook.data.OutboxEntity
import com.valtavia.daybook.data.OutboxStatus
import com.valtavia.daybook.data.PendingStatus

// batch 의 각 outbox 항목을 PUSHING 으로 표시하고, 같은 mutationId 의
// pending_change 도 PUSHING 으로 갱신한다.
internal suspend fun SyncCoordinator.pushBatch(batch: List<OutboxEntity>) {
    // If a call throws partway through, earlier items stay PUSHING and later items are left
    // unchanged.
    for (entity in batch) {
        dao.updateOutbox(entity.mutationId, OutboxStatus.PUSHING, null)
        // The same mutationId keys both updates, so the pending row follows its outbox status.
        dao.updatePendingChange(
            id = entity.mutationId,
            status = PendingStatus.PUSHING,
            reason = null,
            action = null,
            response = null,
            now = System.currentTimeMillis(),
        )
    }
}
