package com.valtavia.daybook.ui.screens

/**
 * The notice left by the first move of an account's ledger to this device (LocalLedgerMigration),
 * listed before the other ledger notices; no notice without a message.
 */
internal fun recoveryLedgerNotice(message: String?): LedgerNotice? =
    message?.takeIf { it.isNotBlank() }?.let {
        LedgerNotice(
            id = "recovery:local-migration",
            category = LedgerNoticeCategory.SYNC,
            title = "기기 장부 이전 안내",
            message = it,
        )
    }
