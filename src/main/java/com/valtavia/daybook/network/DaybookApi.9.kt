package com.valtavia.daybook.network

import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.UserIdentityPolicy
import com.valtavia.daybook.security.UserSessionSnapshot
import java.io.IOException

class DaybookApi(private val sessions: SecureSessionStore) {
  suspend fun accountSignup(email: String, password: String, displayName: String, confirmation: String, shopName: String?): UserSessionSnapshot {
    // Validation runs first, so bad input fails before registrationAuthentication is called.
    val (validatedEmail, validatedName) = UserIdentityPolicy.validateAccountSignup(email, displayName, password, confirmation)
    val authentication = registrationAuthentication()
    // A blank or whitespace-only shop name is sent as null.
    val body = ApiWire.accountSignupRequest(validatedEmail, password, validatedName, shopName?.trim()?.takeIf { it.isNotEmpty() }, authentication.challengeId, authentication.proof)
    // The epoch comes from the same authentication whose challenge and proof went into the body.
    return acceptAccountDeviceSession(publicPost("/api/v1/accounts/signup", body), authentication.registrationEpoch)
  }
  suspend fun accountLogin(email: String, password: String): UserSessionSnapshot {
    val loginEmail = UserIdentityPolicy.validateAccountLogin(email, password)
    val authentication = registrationAuthentication()
    val body = ApiWire.accountLoginRequest(loginEmail, password, authentication.challengeId, authentication.proof)
    return acceptAccountDeviceSession(publicPost("/api/v1/accounts/login", body), authentication.registrationEpoch)
  }
  suspend fun signup(inviteToken: String, email: String, displayName: String, password: String, confirmation: String): UserSessionSnapshot {
    val (validatedEmail, validatedName) = UserIdentityPolicy.validateSignup(inviteToken, email, displayName, password, confirmation)
    val response = deviceAuthenticated { `protected`("/api/v1/users/signup", "POST", ApiWire.signupRequest(inviteToken, validatedEmail, validatedName, password)) }
    // The snapshot keeps the validated email and name, not those from the token response.
    val snapshot = acceptUserToken(response).copy(email = validatedEmail, displayName = validatedName)
    // Saved before validateMe so that a network failure there still leaves the new session stored.
    sessions.saveUserSession(snapshot)
    // A network failure while confirming the new session keeps the locally saved snapshot.
    return runCatching { validateMe() }.getOrElse { error ->
      if (error !is IOException) throw error
      snapshot
    }
  }
}
