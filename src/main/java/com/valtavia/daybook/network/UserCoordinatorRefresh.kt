/*
 * Gives the coordinator a server user refresh by passing both arguments straight to
 * refreshUserOnServer and returning its snapshot.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.security.UserSessionSnapshot

internal suspend fun DaybookApi.refreshUserForCoordinator(
    userRegistrationId: String,
    userLeafEncryptionPublicJwkJson: String,
): UserSessionSnapshot = refreshUserOnServer(userRegistrationId, userLeafEncryptionPublicJwkJson)
