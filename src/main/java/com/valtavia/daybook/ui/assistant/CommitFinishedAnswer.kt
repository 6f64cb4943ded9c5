/*
 * Commits an assistant's proposed action to the ledger by handing it to commitVoiceRecord.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.network.AssistantProposedAction

internal suspend fun LedgerRepository.commitFinishedAnswer(action: AssistantProposedAction) {
    commitVoiceRecord(action)
}
