/*
 * Checks which paths LocalOnlyNetworkPolicy lets through: requireAllowed throws
 * LocalDataOnlyException for a ledger route, users/me passes but users/login does not, the privacy
 * export passes only while migrating, and sync push stays refused even then.
 */
package com.valtavia.daybook.network

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalOnlyNetworkPolicyTest {
    @Test
    fun aLedgerRouteIsRefusedAndTheExportLeavesOnlyWhileMigrating() {
        assertThrows(LocalDataOnlyException::class.java) {
            LocalOnlyNetworkPolicy.requireAllowed("/api/v1/customers?limit=100", "GET")
        }
        assertTrue(LocalOnlyNetworkPolicy.allowed("/api/v1/users/me", "GET"))
        assertFalse(LocalOnlyNetworkPolicy.allowed("/api/v1/users/login", "GET"))
        assertFalse(LocalOnlyNetworkPolicy.allowed("/api/v1/privacy/export", "GET"))
        assertTrue(LocalOnlyNetworkPolicy.allowed("/api/v1/privacy/export", "GET", migrating = true))
        assertFalse(LocalOnlyNetworkPolicy.allowed("/api/v1/sync/push", "POST", migrating = true))
    }
}
