package com.valtavia.daybook.sync

/**
 * Thrown when sync cannot continue until an administrator recovers it.
 */
class SyncPermanentlyBlockedException : IllegalStateException(
    "sync is blocked pending administrator recovery",
)
