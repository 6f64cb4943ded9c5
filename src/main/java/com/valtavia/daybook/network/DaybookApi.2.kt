package com.valtavia.daybook.network

import com.valtavia.daybook.security.CanonicalRequestUri
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.ProofClaims
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.SessionSnapshot
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class DaybookApi(
  private val keyStore: DeviceKeyStore,
  private val sessions: SecureSessionStore,
  private val http: OkHttpClient = OkHttpClient(),
  private val json: MediaType = "application/json; charset=utf-8".toMediaType(),
) {
  private suspend fun `protected`(
    path: String,
    method: String,
    body: String? = null,
    userAccessToken: String? = null,
    client: OkHttpClient = http,
    executor: (suspend (Request, OkHttpClient) -> JSONObject?)? = null,
  ): JSONObject {
    // The policy is checked before any session is read or signed.
    LocalOnlyNetworkPolicy.requireAllowed(path, method, migrating())
    val session = sessions.session() ?: throw SessionExpiredException()
    // A missing body is signed as zero bytes, and the same bytes are sent, so the proof matches
    // the wire.
    val bytes = body?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
    val now = trustedNow(session) ?: throw SessionExpiredException()
    // Expiry uses the trusted clock; a session is already expired at exactly expiresAtEpoch.
    if (now >= session.expiresAtEpoch) throw SessionExpiredException()
    val pathOnly = path.substringBefore('?')
    val query = path.substringAfter('?', "").takeIf(String::isNotEmpty)
    // The proof signs this canonical URI, built from the fixed origin, the "/daybook" prefix and
    // the split query, so "/x?" signs with no query.
    val target = CanonicalRequestUri.build(
      "https://daybook-api.example",
      "/daybook" + pathOnly,
      query,
    )
    val assertion = keyStore.sign(
      ProofClaims.request(method, target, bytes, session.accessToken, now),
    )
    val request = Request.Builder().url(url(path))
    ApiWire.protectedHeaders(session.accessToken, assertion, userAccessToken)
      .forEach { (name, value) -> request.header(name, value) }
    if (method == "GET") request.get() else request.method(method, bytes.toRequestBody(json))
    // A null executor result falls through to the normal execute.
    executor?.invoke(request.build(), client)?.let { return it }
    return execute(request.build(), client)
  }

  private suspend fun protectedBinary(
    path: String,
    method: String,
    body: ByteArray,
    userAccessToken: String?,
    client: OkHttpClient = http,
    executor: (suspend (Request, OkHttpClient) -> JSONObject?)? = null,
  ): JSONObject {
    LocalOnlyNetworkPolicy.requireAllowed(path, method, migrating())
    val session = sessions.session() ?: throw SessionExpiredException()
    val now = trustedNow(session) ?: throw SessionExpiredException()
    if (now >= session.expiresAtEpoch) throw SessionExpiredException()
    val pathOnly = path.substringBefore('?')
    val query = path.substringAfter('?', "").takeIf(String::isNotEmpty)
    val target = CanonicalRequestUri.build(
      "https://daybook-api.example",
      "/daybook" + pathOnly,
      query,
    )
    val assertion = keyStore.sign(
      ProofClaims.request(method, target, body, session.accessToken, now),
    )
    val request = Request.Builder().url(url(path))
    ApiWire.protectedHeaders(session.accessToken, assertion, userAccessToken)
      .forEach { (name, value) -> request.header(name, value) }
    request.method(method, body.toRequestBody("application/octet-stream".toMediaType()))
    executor?.invoke(request.build(), client)?.let { return it }
    return execute(request.build(), client)
  }

  private val deviceRefreshMutex = Mutex()

  private suspend fun refreshDeviceSession(staleToken: String?): SessionSnapshot =
    deviceRefreshMutex.withLock {
      val current = sessions.session()
      val currentNow = current?.let(::trustedNow)
      // Re-read under the lock: if another caller already swapped the stale token for one still
      // valid, reuse it rather than start a second session.
      if (current == null || current.accessToken == staleToken || currentNow == null || currentNow >= current.expiresAtEpoch) {
        // The session's device id wins; the enrollment is only a fallback, and with neither no
        // session can start.
        val deviceId = current?.deviceId ?: sessions.enrollment()?.deviceId
          ?: throw IllegalArgumentException("approved device id is unavailable")
        startSession(deviceId)
      } else current
    }

  private suspend fun ensureDeviceSession(): SessionSnapshot {
    val current = sessions.session()
    val now = current?.let(::trustedNow)
    return if (current != null && now != null && now < current.expiresAtEpoch) {
      current
    } else {
      // Passing the token seen here lets the refresh tell whether another caller has already
      // replaced it.
      refreshDeviceSession(current?.accessToken)
    }
  }
}
