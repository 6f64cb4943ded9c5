package com.valtavia.daybook.network

import com.valtavia.daybook.security.UserSessionSnapshot

/**
 * Pairs a restored session snapshot with a flag marking it offline.
 */
data class RestoredUser(
    val session: UserSessionSnapshot,
    val offline: Boolean,
)
