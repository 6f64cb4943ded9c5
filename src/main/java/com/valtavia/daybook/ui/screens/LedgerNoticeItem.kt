package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/**
 * Passes readIds plus the tapped id, so the callback replaces the full read set, and tapping an
 * already-read notice changes nothing.
 */
internal fun LazyListScope.ledgerNoticeItems(
    notices: List<LedgerNotice>,
    readIds: Set<String>,
    onMarkRead: (Set<String>) -> Unit,
    onOpen: (LedgerNoticeCategory) -> Unit,
) {
    items(notices) { notice ->
        NoticeCard(
            notice = notice,
            onOpen = {
                // 알림을 읽음으로 표시한 뒤 해당 분류로 이동한다.
                onMarkRead(readIds + notice.id)
                onOpen(notice.category)
            },
        )
    }
}
