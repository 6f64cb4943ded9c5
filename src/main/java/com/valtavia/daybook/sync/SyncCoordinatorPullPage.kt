package com.valtavia.daybook.sync

import com.valtavia.daybook.data.SyncStateEntity
import com.valtavia.daybook.network.PullResult

// pull 응답 페이지의 이벤트를 순차 apply 한 뒤 cursor + epoch 3종을
// sync state 에 저장한다 (페이지 단위 commit).
internal suspend fun SyncCoordinator.applyPullPage(
    page: PullResult,
    state: SyncStateEntity,
) {
    // Events apply in array order.
    for (i in 0 until page.events.length()) {
        pullEventApplier.apply(page.events.getJSONObject(i))
    }
    // Cursor and epochs are saved only after every event applies. If an apply throws, the cursor
    // stays put and the page is pulled again.
    dao.putSyncState(
        state.copy(
            cursor = page.nextCursor,
            datasetEpoch = page.datasetEpoch,
            writerEpoch = page.writerEpoch,
        )
    )
}
