/*
 * Checks that SecureSessionStore keeps its state where a new instance on the same context can read
 * it. It also checks the clearing rules: write access is ACTIVE only for the thumbprint the saved
 * lease names, a pending refresh is cleared only by its own request id, and pending template ids
 * are cleared per scope key.
 */
package com.valtavia.daybook.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureSessionStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = SecureSessionStore(context)
    private val user = UserSessionSnapshot(
        accessToken = "ua", accessExpiresAtEpoch = 1_700_000_900L, refreshToken = "ur",
        refreshExpiresAtEpoch = 1_702_000_000L, userId = "u-1", shopId = "s-1", deviceId = "d-1",
        membershipId = "m-1", role = "OWNER", email = "owner@example.com", validatedAtEpoch = 1_700_000_000L,
    )

    @Test
    fun enrollmentAndSessionsSurviveANewStore() {
        val enrollment = EnrollmentSnapshot("r-1", "d-1", "s-1", "thumb", "ACTIVE", registrationId = "reg-1")
        val session = SessionSnapshot("da", 1_700_000_900L, "d-1", "s-1", 3L, "ds-1", "a-1", 1_700_000_000L, 42L, 7)
        store.saveEnrollment(enrollment)
        store.saveSession(session)
        store.saveUserSession(user)
        // A second store over the same context reads back everything the first one saved, so the
        // state does not live in the instance.
        val reopened = SecureSessionStore(context)
        assertEquals(enrollment, reopened.enrollment())
        assertEquals(session, reopened.session())
        assertEquals(user, reopened.userSession())
        reopened.clearUserSession()
        // A clear made through one instance is seen by the other.
        assertNull(store.userSession())
    }

    @Test
    fun writeAccessIsActiveOnlyForTheLeasedKey() {
        // With no lease saved, any key reads as PENDING.
        assertEquals(WriteAccess.PENDING, store.writeAccess("thumb-a"))
        store.saveLease(
            LeaseSnapshot("jws", 1_700_086_400L, 1_700_000_000L, "d-1", "s-1", 3L, "a-1", "thumb-a", 1_700_000_000L, 1_700_000_000L, 42L, 7),
        )
        assertEquals(WriteAccess.ACTIVE, store.writeAccess("thumb-a"))
        // A lease naming thumb-a grants nothing to thumb-b.
        assertEquals(WriteAccess.PENDING, store.writeAccess("thumb-b"))
        store.clearLease()
        assertEquals(WriteAccess.PENDING, store.writeAccess("thumb-a"))
    }

    @Test
    fun pendingRefreshIsClearedOnlyByItsOwnRequestId() {
        store.savePendingRefreshRequest(PendingRefreshRequest("req-2", "binding"))
        // A different request id leaves the pending refresh in place.
        store.clearPendingRefreshRequest("req-1")
        assertEquals("req-2", store.pendingRefreshRequest()?.requestId)
        store.clearPendingRefreshRequest("req-2")
        assertNull(store.pendingRefreshRequest())
    }

    @Test
    fun pendingMutationIdsAreClearedPerScope() {
        val id = "3f2b8c9e-1d4a-4c6b-9e7f-0a1b2c3d4e5f"
        // The same id is stored under two scopes with the same key h, so clearing one scope must
        // leave the other intact.
        store.savePendingTemplateId("u|s|d1", "h", id)
        store.savePendingTemplateId("u|s|d2", "h", id)
        store.clearPendingMutationIds("u|s|d1")
        assertNull(store.pendingTemplateId("u|s|d1", "h"))
        assertEquals(id, store.pendingTemplateId("u|s|d2", "h"))
    }
}
