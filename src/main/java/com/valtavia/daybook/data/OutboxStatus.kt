/*
 * Six states an outbox row can hold; new rows start as PENDING.
 */
package com.valtavia.daybook.data

enum class OutboxStatus {
    PENDING,
    PUSHING,
    ACKNOWLEDGED,
    BLOCKED,
    CONFLICT,
    REJECTED
}
