package com.valtavia.daybook.data

suspend fun LedgerRepository.rememberConfirmedActions(
        prepared: LedgerRepository.PreparedWrite
    ) {
        prepared.actions.forEach { action ->
            if (dao.assistantActionExecution(action.actionId) == null) {
                dao.insertAssistantActionExecution(action)
            }
        }
    }
