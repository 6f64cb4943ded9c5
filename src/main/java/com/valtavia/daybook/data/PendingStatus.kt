package com.valtavia.daybook.data

/**
 * Lifecycle states for PendingChangeEntity.status, where new rows default to QUEUED.
 */
enum class PendingStatus {
    QUEUED,
    PUSHING,
    ACKNOWLEDGED,
    CONFIRMED,
    BLOCKED,
    CONFLICT,
    REJECTED,
    CANCELLED,
}
