/*
 * Signs and sends the app's server calls, and layers the identity checks those calls need. Each
 * request built by protected or protectedBinary carries a proof that the device key signs over the
 * method, the canonical URI, the body, the device token and the trusted time. userProtected adds a
 * user access token on top of that proof. It first ensures a device session, then gets the user
 * session from UserSessionCoordinator, and retries once after refreshing either session. When a
 * local data store is bound for the current user and shop, userProtected and several helpers are
 * answered by that store instead of the network. Provisioning, card registration and account
 * sign-in set up the device key, the enrollment and the sessions that every other call relies on.
 */
package com.valtavia.daybook.network

import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import com.valtavia.daybook.data.OutboxEntity
import com.valtavia.daybook.security.AppContext
import com.valtavia.daybook.security.B64Url
import com.valtavia.daybook.security.CanonicalRequestUri
import com.valtavia.daybook.security.DeviceFirstIdentityGate
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.Es256
import com.valtavia.daybook.security.LeaseSnapshot
import com.valtavia.daybook.security.LicenseVerifier
import com.valtavia.daybook.security.PendingCardRegistration
import com.valtavia.daybook.security.ProofClaims
import com.valtavia.daybook.security.ProvisioningKeyPolicy
import com.valtavia.daybook.security.PublicJwk
import com.valtavia.daybook.security.SecureLogoutCoordinator
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.SessionSnapshot
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserDeviceBinding
import com.valtavia.daybook.security.UserIdentityPolicy
import com.valtavia.daybook.security.UserProfile
import com.valtavia.daybook.security.UserSessionCoordinator
import com.valtavia.daybook.security.UserSessionRejected
import com.valtavia.daybook.security.UserSessionSnapshot
import com.valtavia.daybook.security.WriteAccess
import com.valtavia.daybook.sync.CanonicalJson
import java.io.IOException
import java.net.URLEncoder
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Every client field is derived from the injected http, so they share its configuration. The
 * local-binding fields and the user coordinator are the only mutable state here. The stored device
 * session, user session, enrollment and pending registration all live in `sessions`, and most
 * methods re-read them on each call rather than caching them.
 */
class DaybookApi(
    private val keyStore: DeviceKeyStore,
    private val sessions: SecureSessionStore,
    private val signingCertificateSha256: () -> String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    /**
     * Media type for every JSON body, including signed protected requests; protectedBinary uses
     * application/octet-stream instead.
     */
    private val json = "application/json; charset=utf-8".toMediaType()
    private val endpoint = ServerEndpoint.api()
    /**
     * Long 150-second call and read timeouts for assistant calls. Building from http via
     * newBuilder keeps the base client's other settings.
     */
    private val assistantHttp = http.newBuilder()
        .callTimeout(150, TimeUnit.SECONDS)
        .readTimeout(150, TimeUnit.SECONDS)
        .build()
    /**
     * Built from assistantHttp, so it keeps the 150-second timeouts and adds no retry on
     * connection failure and no redirects. OkHttp therefore never silently resends a signed POST,
     * and a dropped connection surfaces to the caller as an error.
     */
    private val transientHttp = assistantHttp.newBuilder()
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Messaging uses separate read and send clients built from the base client. Only messaging
     * calls pass them, and always through userProtectedNetwork.
     */
    private val messagingHttp = MessagingHttpTransport.readClient(http)
    private val messagingSendHttp = MessagingHttpTransport.sendClient(http)
    /**
     * With redirects off, the download executor only ever sees the response to the signed URL
     * itself.
     */
    private val attachmentDownloadHttp = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Voice transcription: the 70-second read timeout sits just under the 75-second overall call
     * limit, and a failed connection is not retried.
     */
    private val voiceHttp = http.newBuilder()
        .callTimeout(75, TimeUnit.SECONDS)
        .readTimeout(70, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Speech streaming allows a whole call of up to 150 seconds. The 15-second read timeout
     * applies between reads, so a stream that keeps sending PCM survives, but a 15-second silence
     * fails the call.
     */
    private val speechHttp = http.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Local store the app is bound to. It is only consulted when localScope equals the current
     * user session's user and shop.
     */
    private var localData: LocalDataApi? = null
    /**
     * (userId, shopId) pair recorded by bindLocalData. It is compared as a Pair, so both fields
     * must match.
     */
    private var localScope: Pair<String, String>? = null
    /**
     * Set by beginLocalMigration. While it matches the current session, every network policy check
     * is told a migration is in progress.
     */
    private var migrationScope: Pair<String, String>? = null
    /**
     * Receives (userId, shopId) after credit-consuming requests. tryEmit never suspends. With no
     * replay and 32 extra slots, a lagging collector can fall behind by 32 updates before further
     * emissions return false and are lost.
     */
    internal val onelCreditUpdates = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 32)
    /**
     * Makes concurrent device-session refreshes queue, so callers that failed with the same stale
     * token start only one new session between them.
     */
    private val deviceRefreshMutex = Mutex()
    /**
     * The coordinator is given the store, a trusted-now supplier that yields null when there is no
     * device session, and a refresh callback that takes a refresh token and a request id.
     */
    private val userCoordinator = UserSessionCoordinator(
        sessions,
        { sessions.session()?.let { trustedNow(it) } },
        { refreshToken, requestId -> refreshUserForCoordinator(refreshToken, requestId) },
    )

    // 요청이 성공하든 실패하든, 요청 시작 시점의 사용자·상점에 대해 크레딧 갱신을 알린다.
    private suspend fun <T> creditRequest(block: suspend () -> T): T {
        // Read before the block runs, so a session switch during the request still reports the
        // scope that started it. With no user session, nothing is emitted.
        val scope = sessions.userSession()?.let { it.userId to it.shopId }
        try {
            return block()
        } finally {
            // Runs in finally, so failed and cancelled requests also announce a possible credit
            // change.
            if (scope != null) onelCreditUpdates.tryEmit(scope)
        }
    }

    /**
     * Throws IllegalArgumentException unless the current user session is exactly this user and
     * shop. A new binding replaces any earlier one, and the migration scope is left unchanged.
     */
    fun bindLocalData(data: LocalDataApi, userId: String, shopId: String) {
        val session = sessions.userSession()
        require(session?.userId == userId && session.shopId == shopId)
        localScope = userId to shopId
        localData = data
    }

    /**
     * Uses identity comparison, so a late unbind from a replaced store cannot clear the newer
     * binding. A matching unbind also ends any migration.
     */
    fun unbindLocalData(data: LocalDataApi) {
        if (localData === data) {
            localData = null
            localScope = null
            migrationScope = null
        }
    }

    /**
     * Returns null when there is no user session or the binding belongs to another scope. For
     * example, data bound for (u1, s1) while the session is (u2, s1) gives null, and callers fall
     * back to the network.
     */
    private fun currentLocalData(): LocalDataApi? {
        val session = sessions.userSession() ?: return null
        return localData.takeIf { localScope == (session.userId to session.shopId) }
    }

    /**
     * Silently does nothing when no local store matches the current session.
     */
    suspend fun acknowledgeLocalChatUiRequest(id: String) {
        currentLocalData()?.markChatUiRequest(id, "COMPLETED")
    }

    suspend fun pauseLocalAssistantTools(chatId: String) {
        currentLocalData()?.pauseAssistantTools(chatId)
    }

    /**
     * Uses the same session check as bindLocalData. Migration counts only while this pair still
     * matches the live session, so an account switch ends it implicitly.
     */
    fun beginLocalMigration(userId: String, shopId: String) {
        val session = sessions.userSession()
        require(session?.userId == userId && session.shopId == shopId)
        migrationScope = userId to shopId
    }

    fun endLocalMigration() {
        migrationScope = null
    }

    /**
     * Returns false with no user session. The result is passed to LocalOnlyNetworkPolicy on every
     * protected and userProtected call.
     */
    private fun migrating(): Boolean {
        val session = sessions.userSession() ?: return false
        return migrationScope == (session.userId to session.shopId)
    }

    /**
     * Goes through userProtected, so a bound local store gets the first chance to answer the
     * export path before the network does.
     */
    suspend fun exportForLocalMigration(): JSONObject =
        userProtected("/api/v1/privacy/export", "GET")

    // 바인딩된 로컬 스코프와 현재 세션이 모두 주어진 사용자·상점과 일치해야 한다.
    internal fun requireLocalScope(userId: String, shopId: String) {
        // Both the stored binding and the live session are checked, so the call fails if either
        // one changed since the caller read them.
        require(localScope == (userId to shopId) && sessions.userSession()?.let {
            it.userId == userId && it.shopId == shopId
        } == true) { "AI 처리 중 계정이 바뀌었습니다." }
    }

    /**
     * Checks the scope before any network or local routing.
     */
    suspend fun privateProcessingStatus(userId: String, shopId: String): JSONObject {
        requireLocalScope(userId, shopId)
        return userProtected("/api/v1/private-processing/status", "GET")
    }

    /**
     * Scope is checked before credit accounting starts. The signed request is then handed to
     * privateProcessingRequest on transientHttp, so no automatic retry or redirect happens.
     */
    private suspend fun privateProcessing(path: String, body: JSONObject, userId: String, shopId: String): JSONObject {
        requireLocalScope(userId, shopId)
        return creditRequest {
            // The executor receives the already signed request and client and returns the response
            // JSON in place of the default execute.
            userProtected(path, "POST", body.toString(), transientHttp) { request, client ->
                privateProcessingRequest(this, userId, shopId, request, client)
            }
        }
    }

    suspend fun privateProcessingQuery(body: JSONObject, userId: String, shopId: String): JSONObject =
        privateProcessing("/api/v1/private-processing/query", body, userId, shopId)

    suspend fun privateProcessingRecognition(body: JSONObject, userId: String, shopId: String): JSONObject =
        privateProcessing("/api/v1/private-processing/recognize", body, userId, shopId)

    /**
     * Moves the blocking executeRequest onto Dispatchers.IO, so suspend callers never block their
     * own dispatcher. The default client is the base http.
     */
    internal suspend fun execute(
        request: Request,
        client: OkHttpClient = http,
        onSuccessfulResponse: (Response) -> Unit = {},
    ): JSONObject = withContext(Dispatchers.IO) {
        // A non-2xx status throws ApiException with the server's code; the callback fires only
        // for 2xx responses.
        executeRequest(client, request, onSuccessfulResponse)
    }

    /**
     * Trailing slashes on the base are stripped, so "base/" joined with "/api/v1/x" gives
     * "base/api/v1/x" and never a double slash.
     */
    private fun url(path: String) = endpoint.baseUrl.trimEnd('/') + path

    /**
     * Unauthenticated POST used for challenges, provisioning, registration, account and session
     * creation, which run before any device session exists. The network policy check still runs
     * first.
     */
    private suspend fun publicPost(path: String, body: String): JSONObject {
        LocalOnlyNetworkPolicy.requireAllowed(path, "POST")
        val request = Request.Builder().url(url(path)).post(body.toByteArray(Charsets.UTF_8).toRequestBody(json)).build()
        return execute(request)
    }

    /**
     * Falls back to -1 when the global boot count cannot be read.
     */
    private fun bootCount() = Settings.Global.getInt(AppContext.resolver, Settings.Global.BOOT_COUNT, -1)

    /**
     * Returns epoch seconds derived from the server time stored in the session, the elapsed
     * realtime and boot count stored with it, and the current readings. Null means no trustworthy
     * time is available, and every caller treats that as an expired session.
     */
    private fun trustedNow(session: SessionSnapshot) =
        SessionRetryPolicy.trustedNow(session, SystemClock.elapsedRealtime(), bootCount())

    /**
     * Null when there is no device session or trusted time.
     */
    fun trustedNowMillisOrNull(): Long? = sessions.session()?.let(::trustedNowMillisOrNull)

    /**
     * Converts trusted seconds to milliseconds, for example 120 becomes 120_000.
     */
    fun trustedNowMillisOrNull(session: SessionSnapshot) = trustedNow(session)?.times(1000)

    /**
     * Signs one request with the device key and sends it. Session expiry is checked locally first,
     * so an expired token fails with SessionExpiredException before any network traffic.
     * deviceAuthenticated relies on that exception to refresh and retry.
     */
    private suspend fun `protected`(
        path: String,
        method: String,
        body: String? = null,
        userAccessToken: String? = null,
        client: OkHttpClient = http,
        executor: (suspend (Request, OkHttpClient) -> JSONObject?)? = null,
    ): JSONObject {
        // The policy check runs first and is told whether a local migration is active for this
        // session.
        LocalOnlyNetworkPolicy.requireAllowed(path, method, migrating())
        val session = sessions.session() ?: throw SessionExpiredException()
        // A null body is signed as zero bytes. A GET and a bodyless request therefore hash the
        // same empty input.
        val bytes = body?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val now = trustedNow(session) ?: throw SessionExpiredException()
        // The comparison is inclusive: trusted time 1000 against expiry 1000 counts as expired.
        if (now >= session.expiresAtEpoch) throw SessionExpiredException()
        // For "/a?b=1" this gives path "/a" and query "b=1". For "/a" the query becomes null.
        val pathOnly = path.substringBefore('?')
        val query = path.substringAfter('?', "").takeIf(String::isNotEmpty)
        // The proof signs this canonical URI, built from the public origin, the path prefix and
        // the split query, so "/x?" signs with no query.
        val target = CanonicalRequestUri.build(
            endpoint.publicOrigin,
            endpoint.pathPrefix + pathOnly,
            query,
        )
        // The signed claims bind the method, the canonical target, the body bytes, the device
        // access token and the trusted time. A change to any of them after signing invalidates the
        // proof.
        val assertion = keyStore.sign(
            ProofClaims.request(method, target, bytes, session.accessToken, now),
        )
        val request = Request.Builder().url(url(path))
        // Headers carry the device token, the signed assertion and, for user calls, the user
        // token.
        ApiWire.protectedHeaders(session.accessToken, assertion, userAccessToken)
            .forEach { (name, value) -> request.header(name, value) }
        // GET sends no body. Every other method sends the bytes, even when empty, as JSON.
        if (method == "GET") request.get() else request.method(method, bytes.toRequestBody(json))
        // A custom executor gets the built request first. A null result falls back to the standard
        // execute with a freshly built copy of the same signed request.
        executor?.invoke(request.build(), client)?.let { return it }
        return execute(request.build(), client)
    }

    /**
     * Same signing as protected, but the raw bytes are signed and sent as
     * application/octet-stream. The method is always given a body, so callers must pass a method
     * that allows one; OkHttp rejects GET with a body.
     */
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
            endpoint.publicOrigin,
            endpoint.pathPrefix + pathOnly,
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

    /**
     * Under the mutex, the stored session is re-read. A new session starts only when there is
     * none, it still holds the token that failed, trusted time is missing, or it has expired.
     * Otherwise the session another caller just installed is returned: two calls failing with
     * token A produce one new session B, and the second call reuses B.
     */
    private suspend fun refreshDeviceSession(staleToken: String?): SessionSnapshot =
        deviceRefreshMutex.withLock {
            val current = sessions.session()
            val currentNow = current?.let(::trustedNow)
            if (current == null || current.accessToken == staleToken || currentNow == null || currentNow >= current.expiresAtEpoch) {
                // The device id comes from the current session, then from the enrollment. With
                // neither, the refresh fails with IllegalArgumentException.
                val deviceId = current?.deviceId ?: sessions.enrollment()?.deviceId
                    ?: throw IllegalArgumentException("approved device id is unavailable")
                startSession(deviceId)
            } else current
        }

    /**
     * Takes a lock-free fast path when the stored session is still valid by trusted time.
     * Otherwise it passes the current token as stale, so the locked recheck can skip a refresh
     * someone else just finished.
     */
    private suspend fun ensureDeviceSession(): SessionSnapshot {
        val current = sessions.session()
        val now = current?.let(::trustedNow)
        return if (current != null && now != null && now < current.expiresAtEpoch) {
            current
        } else {
            refreshDeviceSession(current?.accessToken)
        }
    }

    // Runs the request with a device session, refreshing the session and retrying once
    // when the server reports it as expired or rejected.
    private suspend fun deviceAuthenticated(request: suspend () -> JSONObject): JSONObject {
        // The token is captured before the first attempt so that the refresh compares against the
        // token that actually failed.
        val session = ensureDeviceSession()
        val staleToken = session.accessToken
        return try {
            // The block re-reads the stored session itself, so the retry picks up the refreshed
            // token. The retry runs once only, and its failure propagates unchanged.
            request()
        } catch (_: SessionExpiredException) {
            refreshDeviceSession(staleToken)
            request()
        } catch (error: ApiException) {
            // Only statuses and codes that SessionRetryPolicy accepts trigger a refresh; every
            // other ApiException is rethrown as is.
            if (SessionRetryPolicy.shouldRefresh(error.status, error.code)) {
                refreshDeviceSession(staleToken)
                request()
            } else {
                throw error
            }
        }
    }

    /**
     * Requires an enrollment. When a device session exists, its device and shop must equal the
     * enrollment's; on a mismatch the user session is cleared and the call is rejected. Without a
     * device session, the binding is taken from the enrollment alone.
     */
    private fun userBinding(): UserDeviceBinding {
        val enrollment = sessions.enrollment() ?: throw UserAuthenticationRequired("approved device unavailable")
        sessions.session()?.let { session ->
            if (session.deviceId != enrollment.deviceId || session.shopId != enrollment.shopId) {
                userCoordinator.clear()
                throw UserSessionRejected("device session binding changed")
            }
        }
        return UserDeviceBinding(enrollment.deviceId, enrollment.shopId)
    }
    /**
     * A bound local store handles the call when it returns non-null. A null result from handle
     * sends the request to the network instead.
     */
    private suspend fun userProtected(
        path: String,
        method: String,
        body: String? = null,
        client: OkHttpClient = this.http,
        executor: (suspend (Request, OkHttpClient) -> JSONObject)? = null,
    ): JSONObject {
        currentLocalData()?.handle(path = path, method = method, body = body)?.let { return it }
        return userProtectedNetwork(path, method, body, client, executor)
    }

    /**
     * Sends a user call over the network with two nested retry layers. The inner
     * deviceAuthenticated retries once for device-session problems, and this method rotates the
     * user token once for user-session problems. An ApiException the device layer rethrew is the
     * one examined here.
     */
    private suspend fun userProtectedNetwork(
        path: String,
        method: String,
        body: String? = null,
        client: OkHttpClient = http,
        executor: (suspend (Request, OkHttpClient) -> JSONObject)? = null,
    ): JSONObject {
        LocalOnlyNetworkPolicy.requireAllowed(path, method, migrating = migrating())
        // Device session first, then user binding and access. The user token in the snapshot is
        // only used after the device session is in place.
        val (binding, snapshot) = DeviceFirstIdentityGate.run(
            ensureDevice = { ensureDeviceSession() },
            accessUser = {
                val binding = userBinding()
                binding to userCoordinator.access(binding)
            },
        )
        return try {
            deviceAuthenticated { protected(path, method, body, snapshot.accessToken, client, executor) }
        } catch (error: ApiException) {
            // Errors that do not call for a token refresh are rethrown, after clearing the user
            // session when the policy says it is dead.
            if (!UserSessionRetryPolicy.shouldRefresh(error.status, error.code)) {
                if (UserSessionRetryPolicy.shouldClear(error.status, error.code)) userCoordinator.clear()
                throw error
            }
            // Rotation is keyed on the token that failed. A coordinator rejection becomes
            // UserAuthenticationRequired, which asks for a fresh sign-in.
            val replacement = try {
                userCoordinator.rotateAfterUnauthorized(snapshot.accessToken, binding)
            } catch (rejected: UserSessionRejected) {
                throw UserAuthenticationRequired(rejected.message ?: "user session rejected")
            }
            // A single retry with the rotated token. If it fails with a clearing status, the user
            // session is dropped before the error propagates.
            try {
                deviceAuthenticated { protected(path, method, body, replacement.accessToken, client, executor) }
            } catch (retryError: ApiException) {
                if (UserSessionRetryPolicy.shouldClear(retryError.status, retryError.code)) {
                    userCoordinator.clear()
                }
                throw retryError
            }
        }
    }

    /**
     * Binary counterpart of userProtectedNetwork with the same device-then-user ordering and
     * single-rotation retry. It never consults the local store.
     */
    private suspend fun userProtectedBinary(
        path: String,
        method: String,
        body: ByteArray,
        client: OkHttpClient = http,
        executor: (suspend (Request, OkHttpClient) -> JSONObject)? = null,
    ): JSONObject {
        LocalOnlyNetworkPolicy.requireAllowed(path, method, migrating())
        // The device session must be in place before the user session is looked up.
        val (binding, user) = DeviceFirstIdentityGate.run(
            { ensureDeviceSession() },
            {
                val binding = userBinding()
                binding to userCoordinator.access(binding)
            },
        )
        // The user token captured from the gate is the one passed to rotateAfterUnauthorized when
        // the server refuses it.
        return try {
            deviceAuthenticated {
                protectedBinary(path, method, body, user.accessToken, client, executor)
            }
        } catch (error: ApiException) {
            if (!UserSessionRetryPolicy.shouldRefresh(error.status, error.code)) {
                if (UserSessionRetryPolicy.shouldClear(error.status, error.code)) {
                    userCoordinator.clear()
                }
                throw error
            }
            val replacement = try {
                userCoordinator.rotateAfterUnauthorized(user.accessToken, binding)
            } catch (rejected: UserSessionRejected) {
                throw UserAuthenticationRequired(rejected.message ?: "user session rejected")
            }
            try {
                deviceAuthenticated {
                    protectedBinary(path, method, body, replacement.accessToken, client, executor)
                }
            } catch (retryError: ApiException) {
                if (UserSessionRetryPolicy.shouldClear(retryError.status, retryError.code)) {
                    userCoordinator.clear()
                }
                throw retryError
            }
        }
    }

    /**
     * Provisions a new device key against a ticket. The steps are: fetch a challenge, generate a
     * key bound to its nonce, sign a self-proof, attach the attestation chain, and submit. The key
     * is deleted whenever local building fails, and on server rejections that the policy marks as
     * final.
     */
    suspend fun provision(
        ticket: String,
        assetReference: String,
        appVersion: String,
        softwareTest: Boolean,
    ): ProvisioningResult {
        // Software-backed enrollment is refused unless this build allows it.
        require(!softwareTest || BuildAttestation.softwareEnrollmentAvailable) {
            "software enrollment is debug-only"
        }
        val validated = ApiWire.validateProvisioningInput(ticket, assetReference, appVersion)
        val challengeBody = CanonicalJson.obj("ticket" to validated.ticket)
        val challenge = publicPost("/api/v1/provisioning/challenges", challengeBody)
        val nonce = challenge.getString("nonce")
        // The asset reference is resolved from both the validated input and the challenge
        // response.
        val resolvedAssetReference = ProvisioningInputPolicy.resolveAssetReference(validated, challenge)
        val packageCertificateDigest = signingCertificateSha256()
        // The digest must be exactly 64 lowercase hex characters, so an uppercase digest is
        // rejected too.
        require(packageCertificateDigest.matches(Regex("[0-9a-f]{64}"))) {
            "installed signing certificate digest must be canonical SHA-256"
        }
        // Any failure while building the key, proof and attestation discards the new key.
        val provisioningSubject =
            try {
                // The challenge nonce is decoded from base64url and given to key generation.
                val generated = keyStore.generate(B64Url.decode(nonce), softwareTest = softwareTest)
                val publicJwk = PublicJwk.from(generated.public)
                // Signed with the freshly generated private key directly, binding audience,
                // challenge id, nonce and the key's thumbprint under purpose PROVISIONING.
                val assertion =
                    Es256.signCompact(
                        generated.private,
                        CanonicalJson.obj(
                            "v" to 1,
                            "aud" to challenge.getString("aud"),
                            "purpose" to "PROVISIONING",
                            "challenge_id" to challenge.getString("challenge_id"),
                            "nonce" to nonce,
                            "public_key_thumbprint" to publicJwk.thumbprint(),
                        ),
                    )
                // Each certificate is cast to X509Certificate. A failed cast lands in the catch
                // below and deletes the new key.
                val attestationChain =
                    keyStore.certificateChain(!softwareTest).map { it as X509Certificate }.map { it.encoded }
                Triple(
                    publicJwk,
                    assertion,
                    CanonicalJson.objRaw(
                        "kind" to CanonicalJson.value(BuildAttestation.kind(softwareTest)),
                        "certificate_chain" to
                            ApiWire.attestationCertificateChain(attestationChain, !softwareTest),
                        "claimed_security_level" to
                            CanonicalJson.value(BuildAttestation.securityLevel(softwareTest)),
                        "claimed_verified_boot_state" to CanonicalJson.value("UNKNOWN"),
                        "package_name" to CanonicalJson.value("com.valtavia.daybook"),
                        "app_signing_certificate_sha256" to CanonicalJson.value(packageCertificateDigest),
                    ),
                )
            } catch (error: Throwable) {
                // Any throwable, including a cast or encoding failure, removes the half-built key
                // before rethrowing.
                keyStore.deleteProvisioningKey()
                throw error
            }
        val (publicKey, assertion, attestation) = provisioningSubject
        // Only ApiException is caught here, so network failures keep the key for a later attempt.
        // Server rejections delete it only when ProvisioningKeyPolicy says so.
        val response =
            try {
                val provisioningRequest =
                    ApiWire.provisioningRequest(
                        ticket = validated.ticket,
                        challengeId = challenge.getString("challenge_id"),
                        publicJwkJson = publicKey.json(),
                        keyProof = assertion,
                        attestationJson = attestation,
                        appVersion = appVersion,
                        assetReference = resolvedAssetReference,
                    )
                publicPost("/api/v1/provisioning/requests", provisioningRequest)
            } catch (error: ApiException) {
                if (ProvisioningKeyPolicy.discardAfterServerRejection(error.code)) {
                    keyStore.deleteProvisioningKey()
                }
                throw error
            }
        // A missing or blank device_id is kept as null; every other field is required, and a
        // missing one throws JSONException.
        val result =
            ProvisioningResult(
                requestId = response.getString("request_id"),
                deviceId = response.optString("device_id").ifBlank { null },
                shopId = response.getString("shop_id"),
                status = response.getString("status"),
                thumbprint = response.getString("public_key_thumbprint"),
                reviewStatus = response.getString("attestation_review_status"),
            )
        // The result is checked against the thumbprint of the key generated in this call before it
        // is returned.
        return ProvisioningResponsePolicy.requireLiveKey(result, publicKey.thumbprint())
    }

    /**
     * Registers the device with an activation card. The built request is stored as a pending
     * record before it is sent, so a retry after a lost response resends the same request id,
     * proof and attestation instead of generating a new key.
     */
    suspend fun registerActivationCard(
        cardCode: String,
        appVersion: String,
        softwareTest: Boolean,
    ): DeviceRegistrationResult {
        // Both the fingerprint check and the request body use the normalized card code.
        val normalized = ActivationCardInputPolicy.normalize(cardCode)
        val pending = sessions.pendingCardRegistration()
        // A stored pending registration is retried only with the same card and the same device key.
        val record = if (pending != null) {
            // A pending record only accepts the card that created it; another card throws until
            // the record is cleared.
            if (pending.codeFingerprint != CardRegistrationRetryPolicy.fingerprint(normalized))
                throw IllegalArgumentException("진행 중인 등록과 같은 등록 카드를 다시 입력하세요.")
            // The stored key must still be the one the pending record was built for.
            if (keyStore.publicJwk().thumbprint() != pending.thumbprint)
                throw IllegalArgumentException("등록 재시도에 필요한 기기 보안키를 찾을 수 없습니다.")
            pending
        } else {
            // Without a pending record, a fresh challenge is fetched and a new key is generated
            // from its nonce.
            val challenge = ApiWire.cardRegistrationChallenge(normalized)
            val response = publicPost("/api/v1/device-registrations/challenges", challenge)
            val nonce = response.getString("nonce")
            val key = try {
                keyStore.generate(B64Url.decode(nonce), softwareTest)
            } catch (error: Throwable) {
                // A failed key generation deletes whatever partial key exists before rethrowing.
                keyStore.deleteProvisioningKey(); throw error
            }
            val jwk = PublicJwk.from(key.public)
            // A random request id is generated once and persisted with the record, so retries
            // reuse it.
            val requestId = UUID.randomUUID().toString()
            // Signed through the key store with the new key, under purpose CARD_REGISTRATION,
            // including the request id.
            val ownershipProof = keyStore.sign(
                CanonicalJson.obj(
                    "v" to 1, "aud" to response.getString("aud"), "purpose" to
                        "CARD_REGISTRATION", "challenge_id" to response.getString("challenge_id"),
                    "nonce" to nonce, "public_key_thumbprint" to jwk.thumbprint(),
                    "request_id" to requestId,
                ),
            )
            val chain = keyStore.certificateChain(!softwareTest)
                .map { it as X509Certificate }
            val signingDigest = signingCertificateSha256()
            require(signingDigest.matches(Regex("[0-9a-f]{64}"))) {
                "installed signing certificate digest must be canonical SHA-256"
            }
            val rawAttestation = CanonicalJson.objRaw(
                "kind" to CanonicalJson.value(BuildAttestation.kind(softwareTest)),
                "certificate_chain" to ApiWire.attestationCertificateChain(
                    chain.map(X509Certificate::getEncoded), !softwareTest,
                ),
                "claimed_security_level" to
                    CanonicalJson.value(BuildAttestation.securityLevel(softwareTest)),
                "claimed_verified_boot_state" to CanonicalJson.value("UNKNOWN"),
                "package_name" to CanonicalJson.value("com.valtavia.daybook"),
                "app_signing_certificate_sha256" to CanonicalJson.value(signingDigest),
            )
            // Saved before the network call, so a crash or connection failure during completion
            // still leaves a retryable record.
            PendingCardRegistration(
                requestId = requestId,
                thumbprint = jwk.thumbprint(),
                codeFingerprint = CardRegistrationRetryPolicy.fingerprint(normalized),
                challengeId = response.getString("challenge_id"),
                publicJwkJson = jwk.json(),
                keyOwnershipProof = ownershipProof,
                attestationJson = rawAttestation,
                appVersion = appVersion,
            ).also(sessions::savePendingCardRegistration)
        }
        val response = try {
            val completeBody = ApiWire.cardRegistrationComplete(
                requestId = record.requestId,
                cardCode = normalized,
                challengeId = record.challengeId,
                publicJwkJson = record.publicJwkJson,
                keyProof = record.keyOwnershipProof,
                attestationJson = record.attestationJson, appVersion = record.appVersion,
            )
            publicPost(
                "/api/v1/device-registrations/complete",
                completeBody,
            )
        } catch (error: Throwable) {
            // Only server errors the retry policy marks as final discard the record and the key.
            // Network failures and other errors keep both for a retry with the same card.
            if (error is ApiException && CardRegistrationRetryPolicy.mayDiscardKey(error)) {
                sessions.clearPendingCardRegistration()
                keyStore.deleteProvisioningKey()
            }
            throw error
        }
        val result = DeviceRegistrationResult(
            response.getString("registration_id"),
            response.getString("registration_epoch"),
            response.getString("status"),
            response.getString("public_key_thumbprint"),
        )
        // The server must report ACTIVE for the same key. A mismatch throws before anything is
        // stored, and the pending record stays.
        require(result.status == "ACTIVE" && result.thumbprint == record.thumbprint) {
            "등록 응답의 기기 키가 일치하지 않습니다."
        }
        // Device and shop ids are left empty here; acceptAccountDeviceSession later copies the
        // real ones into this enrollment.
        sessions.saveEnrollment(
            EnrollmentSnapshot(
                requestId = record.requestId, deviceId = "", shopId = "",
                thumbprint = result.thumbprint, status = "ACTIVE",
                registrationId = result.registrationId,
                registrationEpoch = result.registrationEpoch,
            ),
        )
        sessions.clearPendingCardRegistration()
        return result
    }

    /**
     * Opens a device session. It requests a challenge for the device, signs a SESSION proof over
     * the challenge id, nonce, device id and auth_epoch, then exchanges the proof for a token.
     * This is the only path that creates sessions for an already-known device id.
     */
    suspend fun startSession(deviceId: String): SessionSnapshot {
        val challengeRequest = CanonicalJson.obj(
            "device_id" to deviceId, "purpose" to "SESSION",
        )
        val challenge = publicPost(
            "/api/v1/device-auth/challenges",
            challengeRequest,
        )
        val proof = keyStore.sign(
            CanonicalJson.obj(
                "v" to 1, "aud" to challenge.getString("aud"), "purpose" to "SESSION",
                "challenge_id" to challenge.getString("challenge_id"),
                "nonce" to challenge.getString("nonce"), "device_id" to deviceId,
                "auth_epoch" to challenge.getString("auth_epoch"),
            ),
        )
        val sessionRequest = CanonicalJson.obj(
            "challenge_id" to challenge.getString("challenge_id"), "proof" to proof,
        )
        val response = publicPost(
            "/api/v1/device-auth/sessions",
            sessionRequest,
        )
        // Server time is stored with the local elapsed realtime and boot count read now. That
        // anchor is what trustedNow later advances.
        val snapshot = SessionSnapshot(
            response.getString("access_token"),
            Instant.parse(response.getString("expires_at")).epochSecond,
            response.getString("device_id"), response.getString("shop_id"),
            response.getLong("writer_epoch"), response.getString("dataset_epoch"),
            response.getString("auth_epoch"), Instant.parse(response.getString("server_time")).epochSecond,
            SystemClock.elapsedRealtime(), bootCount(),
        )
        val enrollment = sessions.enrollment()
        // When an enrollment exists and disagrees on device or shop, the user session is cleared
        // and the new device session is not saved.
        if (enrollment != null && (enrollment.deviceId != snapshot.deviceId || enrollment.shopId != snapshot.shopId)) {
            userCoordinator.clear()
            throw UserSessionRejected("approved device binding changed")
        }
        sessions.saveSession(snapshot)
        return snapshot
    }

    /**
     * The executor captures the HTTP Date header through its callback, and RenewalServerTimePolicy
     * chooses between it and the body's server_time. A blank server_time is passed as null.
     */
    private suspend fun renewLicense(): Pair<JSONObject, Long> {
        var httpDate: String? = null
        val response =
            deviceAuthenticated {
                protected(
                    "/api/v1/licenses/renew",
                    "POST",
                    "{}",
                ) { request, client ->
                    renewLicenseResponse(request, client) { httpDate = it }
                }
            }
        val serverTime = response.optString("server_time").takeIf(String::isNotBlank)
        return response to RenewalServerTimePolicy.resolve(serverTime, httpDate)
    }

    /**
     * A device session must exist before renewal starts. The license is then verified against the
     * device, shop, writer epoch and auth epoch of the session stored after renewal, or the
     * earlier one if none is stored.
     */
    suspend fun renewAndStoreLicense(verifier: LicenseVerifier): LeaseSnapshot {
        val session = sessions.session() ?: throw SessionExpiredException()
        val (response, serverEpoch) = renewLicense()
        // Prefer the session stored after renewal, falling back to the one seen before it.
        val owner = sessions.session() ?: session
        val lease =
            verifier.verify(
                compact = response.getString("license"),
                serverEpoch = serverEpoch,
                expectedDeviceId = owner.deviceId,
                expectedShopId = owner.shopId,
                expectedWriterEpoch = owner.writerEpoch,
                expectedAuthEpoch = owner.authEpoch,
                debugResponseJwk = response.optJSONObject("verification_jwk")?.toString(),
            )
        // Only a verified lease is stored, since verify runs before this save.
        sessions.saveLease(lease)
        return lease
    }

    /**
     * Starts the session first, because renewal requires a device session.
     */
    suspend fun activateApproved(
        deviceId: String,
        verifier: LicenseVerifier,
    ): LeaseSnapshot {
        startSession(deviceId)
        return renewAndStoreLicense(verifier)
    }

    /**
     * Renews and stores the license. When the server reports that a new device session is
     * needed, starts one for the known device and renews again.
     */
    suspend fun confirmWriteAccess(verifier: LicenseVerifier): LeaseSnapshot =
        try {
            renewAndStoreLicense(verifier)
        } catch (error: ApiException) {
            if (!OperatorAccessPolicy.needsNewDeviceSession(error.status, error.code)) throw error
            // The device id comes from the live session, then the enrollment. With neither, the
            // call fails instead of retrying.
            val enrolledDevice = sessions.session()?.deviceId ?: sessions.enrollment()?.deviceId
                ?: throw IllegalArgumentException("approved device id is unavailable")
            startSession(enrolledDevice)
            renewAndStoreLicense(verifier)
        }

    /**
     * Proves the registered device key to the server for account sign-in. The registration_id and
     * audience of the challenge are checked before signing, and the registration epoch is returned
     * so the account response can be matched against it.
     */
    private suspend fun registrationAuthentication(): RegistrationAuthentication {
        val enrollment = sessions.enrollment() ?: throw UserAuthenticationRequired("registered device unavailable")
        val registrationId = enrollment.registrationId
            ?: throw UserAuthenticationRequired("card registration unavailable")
        val challenge = publicPost(
            "/api/v1/device-registrations/auth/challenges",
            ApiWire.registrationAuthChallenge(registrationId),
        )
        require(challenge.getString("registration_id") == registrationId) {
            "registration authentication challenge mismatch"
        }
        // The audience must equal the endpoint's public origin, so a challenge issued for another
        // origin is never signed.
        require(challenge.getString("aud") == endpoint.publicOrigin) {
            "registration authentication audience mismatch"
        }
        val registrationEpoch = challenge.getString("registration_epoch")
        val signature = keyStore.sign(
            CanonicalJson.obj(
                "v" to 1,
                "aud" to challenge.getString("aud"),
                "purpose" to "ACCOUNT_SESSION",
                "challenge_id" to challenge.getString("challenge_id"),
                "nonce" to challenge.getString("nonce"),
                "registration_id" to registrationId,
                "registration_epoch" to registrationEpoch,
            ),
        )
        return RegistrationAuthentication(
            challengeId = challenge.getString("challenge_id"),
            proof = signature,
            registrationEpoch = registrationEpoch,
        )
    }

    /**
     * Validates input, proves the registered device, then signs up. A shop name is trimmed, and a
     * blank name is sent as null.
     */
    suspend fun accountSignup(email: String, password: String, displayName: String, confirmation: String, shopName: String? = null): UserSessionSnapshot {
        val (validatedEmail, validatedName) = UserIdentityPolicy.validateAccountSignup(email, displayName, password, confirmation)
        val authentication = registrationAuthentication()
        val body = ApiWire.accountSignupRequest(validatedEmail, password, validatedName, shopName?.trim()?.takeIf { it.isNotEmpty() }, authentication.challengeId, authentication.proof)
        // The response installs both the device session and the user session.
        return acceptAccountDeviceSession(publicPost("/api/v1/accounts/signup", body), authentication.registrationEpoch)
    }
    /**
     * Same device proof as signup; only the validated login email and password go in the body.
     */
    suspend fun accountLogin(email: String, password: String): UserSessionSnapshot {
        val loginEmail = UserIdentityPolicy.validateAccountLogin(email, password)
        val authentication = registrationAuthentication()
        val body = ApiWire.accountLoginRequest(loginEmail, password, authentication.challengeId, authentication.proof)
        return acceptAccountDeviceSession(publicPost("/api/v1/accounts/login", body), authentication.registrationEpoch)
    }
    /**
     * Invite signup over the device session. Unlike accountSignup, it uses no registration proof.
     */
    suspend fun signup(inviteToken: String, email: String, displayName: String, password: String, confirmation: String): UserSessionSnapshot {
        val (validatedEmail, validatedName) = UserIdentityPolicy.validateSignup(inviteToken, email, displayName, password, confirmation)
        val response = deviceAuthenticated { `protected`("/api/v1/users/signup", "POST", ApiWire.signupRequest(inviteToken, validatedEmail, validatedName, password)) }
        // Adds the email and display name to the accepted snapshot, then stores the result.
        val snapshot = acceptUserToken(response).copy(email = validatedEmail, displayName = validatedName)
        sessions.saveUserSession(snapshot)
        // A network failure while confirming the new session keeps the locally saved snapshot.
        return runCatching { validateMe() }.getOrElse { error ->
            if (error !is IOException) throw error
            snapshot
        }
    }

    /**
     * Normalizes the email, signs in over the device session, and stores the session before
     * confirming it with validateMe.
     */
    suspend fun login(email: String, password: String): UserSessionSnapshot {
        val normalized = UserIdentityPolicy.validateLogin(email, password)
        val response = deviceAuthenticated {
            protected("/api/v1/users/login", "POST", ApiWire.loginRequest(normalized, password))
        }
        val accepted = acceptUserToken(response).copy(email = normalized)
        sessions.saveUserSession(accepted)
        // 네트워크 실패 시에는 검증 전 세션을 그대로 돌려준다.
        return try {
            // Only IOException falls back to the unconfirmed session. Any other failure, including
            // a profile mismatch, propagates.
            validateMe()
        } catch (error: Throwable) {
            if (error !is IOException) throw error
            accepted
        }
    }

    /**
     * Installs the device and user sessions from one account response after checking that its
     * registration id and epoch match the enrollment and the challenge.
     */
    private fun acceptAccountDeviceSession(
        json: JSONObject,
        expectedRegistrationEpoch: String?,
    ): UserSessionSnapshot {
        val enrollment = sessions.enrollment()
            ?: throw UserAuthenticationRequired("registered device unavailable")
        val registrationId = enrollment.registrationId
            ?: throw UserAuthenticationRequired("card registration unavailable")
        require(json.getString("registration_id") == registrationId) {
            "account session registration mismatch"
        }
        require(json.getString("registration_epoch") == expectedRegistrationEpoch) {
            "account session registration epoch mismatch"
        }
        val session = SessionSnapshot(
            accessToken = json.getString("device_access_token"),
            expiresAtEpoch =
                Instant.parse(json.getString("device_access_expires_at")).epochSecond,
            deviceId = json.getString("device_id"),
            shopId = json.getString("shop_id"),
            writerEpoch = json.getLong("writer_epoch"),
            datasetEpoch = json.getString("dataset_epoch"),
            authEpoch = json.getString("auth_epoch"),
            serverEpoch = Instant.parse(json.getString("server_time")).epochSecond,
            elapsedRealtimeAtServer = SystemClock.elapsedRealtime(),
            bootCount = bootCount(),
        )
        // The device session and the updated enrollment are saved before the user snapshot is
        // built. A failure after this point leaves them stored.
        sessions.saveSession(session)
        // The empty ids left by card registration are replaced here with the server's device and
        // shop ids.
        sessions.saveEnrollment(
            enrollment.copy(
                deviceId = session.deviceId,
                shopId = session.shopId,
                registrationEpoch = expectedRegistrationEpoch,
            ),
        )
        // validatedAtEpoch comes from the device session built just above. Optional fields map
        // JSON null to Kotlin null.
        return userCoordinator.accept(
            UserSessionSnapshot(
                accessToken = json.getString("user_access_token"),
                accessExpiresAtEpoch =
                    Instant.parse(json.getString("user_access_expires_at")).epochSecond,
                refreshToken = json.getString("refresh_token"),
                refreshExpiresAtEpoch =
                    Instant.parse(json.getString("refresh_expires_at")).epochSecond,
                userId = json.getString("user_id"),
                shopId = session.shopId,
                deviceId = session.deviceId,
                membershipId = json.getString("membership_id"),
                role = json.getString("role"),
                email =
                    if (json.isNull("email")) null else json.getString("email"),
                displayName =
                    if (json.isNull("display_name")) null else json.getString("display_name"),
                validatedAtEpoch = trustedNow(session) ?: throw UserAuthenticationRequired(
                    "trusted online time unavailable"
                ),
                username =
                    if (json.isNull("username")) null else json.getString("username"),
                accountEpoch =
                    if (json.isNull("account_epoch")) null else json.getString("account_epoch"),
            ),
            UserDeviceBinding(session.deviceId, session.shopId),
        )
    }

    /**
     * Fetches the server profile with the current user token and checks it against the stored
     * session. It returns and saves a copy with refreshed profile fields and validation time.
     */
    suspend fun validateMe(): UserSessionSnapshot {
        val json = userProtected("/api/v1/users/me", "GET")
        val profile = UserProfile(
            json.getString("user_id"),
            if (json.isNull("email")) null else json.getString("email"),
            json.getString("display_name"),
            if (json.isNull("username")) null else json.getString("username"),
            if (json.isNull("account_epoch")) null else json.getString("account_epoch"),
            json.getString("shop_id"),
            json.getString("device_id"),
            json.getString("membership_id"),
            json.getString("role"),
        )
        // A stored accountEpoch of null accepts any epoch from the server; a non-null one must
        // match exactly. The role must be OWNER.
        val accepted = userCoordinator.current() ?: throw UserAuthenticationRequired()
        // 서버 프로필이 저장된 세션의 바인딩과 다르면 세션을 폐기한다.
        if (
            profile.userId != accepted.userId ||
            profile.membershipId != accepted.membershipId ||
            profile.shopId != accepted.shopId ||
            profile.deviceId != accepted.deviceId ||
            profile.role != "OWNER" ||
            (accepted.accountEpoch != null && profile.accountEpoch != accepted.accountEpoch)
        ) {
            userCoordinator.clear()
            throw UserSessionRejected("profile binding mismatch")
        }
        // requireNotNull throws IllegalArgumentException if the device session or trusted time
        // disappeared during the call. The copy is saved directly, not through coordinator.accept.
        return accepted.copy(
            email = profile.email,
            displayName = profile.displayName,
            username = profile.username,
            accountEpoch = profile.accountEpoch,
            validatedAtEpoch = requireNotNull(sessions.session()?.let(::trustedNow)),
        ).also { sessions.saveUserSession(it) }
    }

    /**
     * Tries an online check first and falls back to the stored session offline when the policies
     * allow it. The returned flag is true only for the offline result.
     */
    suspend fun restoreUser(): RestoredUser {
        val snapshot = userCoordinator.current() ?: throw UserAuthenticationRequired()
        val binding = userBinding()
        // Wall-clock seconds are used for the offline check, because trusted time may be
        // unavailable without a network.
        val nowEpoch = System.currentTimeMillis() / 1_000
        // A stored session that cannot match this device's binding is cleared before any network
        // attempt.
        if (!UserIdentityPolicy.canAttemptOnlineRestore(snapshot, binding)) {
            userCoordinator.clear()
            throw UserAuthenticationRequired("stored user session does not match this device")
        }
        return try {
            RestoredUser(validateMe(), false)
        } catch (error: Exception) {
            // Without a network (or on a server error while a lease is active) the stored session
            // is restored offline, as long as it may still be.
            val activeLease = sessions.writeAccess(keyStore.publicJwk().thumbprint()) == WriteAccess.ACTIVE
            val eligible = UserIdentityPolicy.canRestoreOffline(snapshot, binding, nowEpoch)
            if (!OfflineUserRestorePolicy.allows(error, eligible, activeLease)) throw error
            RestoredUser(snapshot, true)
        }
    }

    /**
     * ONEL calls always use userProtectedNetwork, so a bound local store never answers them.
     */
    suspend fun startOnelLink(): OnelLinkFlow =
        OnelLinkFlow.parse(userProtectedNetwork("/api/v1/onel/link/start", "POST"))

    suspend fun onelLinkStatus(flowId: String): OnelLinkStatus {
        // UUID.fromString accepts non-canonical forms such as uppercase hex, and toString
        // lowercases them. The round-trip equality therefore rejects anything except the canonical
        // lowercase form.
        val normalized = UUID.fromString(flowId).toString()
        require(normalized == flowId) { "ONEL 연결 식별자가 올바르지 않습니다." }
        val response = userProtectedNetwork("/api/v1/onel/link/status/$normalized", "GET")
        val status = OnelLinkStatus.parse(response)
        // The status must name the same flow id that was requested.
        require(status.flowId == normalized) { "ONEL 연결 상태가 다른 요청을 가리킵니다." }
        return status
    }

    suspend fun onelWallet(): OnelWallet =
        OnelWallet.parse(userProtectedNetwork("/api/v1/onel/wallet", "GET"))

    suspend fun consentOnelCredits(policyVersion: String) {
        val data = userProtectedNetwork(
            "/api/v1/onel/credits/consent",
            "POST",
            CanonicalJson.obj("policy_version" to policyVersion),
        )
        // The server must confirm acceptance and echo the same policy version; otherwise
        // IllegalArgumentException is thrown.
        require(
            data.getBoolean("accepted") &&
                data.getString("policy_version") == policyVersion,
        )
    }

    suspend fun unlinkOnelAccount(): OnelUnlinkResult = OnelUnlinkResult.parse(
        userProtectedNetwork("/api/v1/onel/link", "DELETE"),
    )

    /**
     * The coordinator revokes on the server and then clears local storage. A missing revoked field
     * counts as false.
     */
    suspend fun logout(): Boolean {
        return try {
            SecureLogoutCoordinator(
                storage = sessions,
                revoke = {
                    val data = userProtected(
                        "/api/v1/users/logout",
                        "POST",
                        "{}",
                    )
                    data.optBoolean("revoked", false)
                },
            ).logout()
        } catch (error: ApiException) {
            // Sessions the server has definitively rejected are dropped locally.
            if (!UserSessionRetryPolicy.shouldClear(error.status, error.code)) throw error
            // A server rejection that the policy marks as final still clears the local user
            // session and reports the token as not revoked.
            userCoordinator.clear()
            false
        }
    }

    /**
     * The binding is checked before anything is parsed, and trusted time is required so the
     * snapshot's validation time is never invented.
     */
    private fun acceptUserToken(data: JSONObject): UserSessionSnapshot {
        val binding = userBinding()
        val trustedEpoch = sessions.session()?.let { trustedNow(it) }
            ?: throw IllegalArgumentException("trusted online time unavailable")
        val saved = userCoordinator.accept(
            UserSessionSnapshot(
                accessToken = data.getString("access_token"),
                accessExpiresAtEpoch = Instant.parse(data.getString("access_expires_at")).epochSecond,
                refreshToken = data.getString("refresh_token"),
                refreshExpiresAtEpoch = Instant.parse(data.getString("refresh_expires_at")).epochSecond,
                userId = data.getString("user_id"),
                shopId = data.getString("shop_id"),
                deviceId = data.getString("device_id"),
                membershipId = data.getString("membership_id"),
                role = data.getString("role"),
                validatedAtEpoch = trustedEpoch,
            ),
            binding,
        )
        return saved
    }

    /**
     * Refreshes the user token over the device session. The refresh token in the body is the
     * credential; no user access token is sent.
     */
    internal suspend fun refreshUserOnServer(
        refreshToken: String,
        requestId: String,
    ): UserSessionSnapshot {
        try {
            val data = deviceAuthenticated {
                protected(
                    "/api/v1/users/refresh",
                    "POST",
                    ApiWire.refreshRequest(refreshToken, requestId),
                )
            }
            val binding = userBinding()
            // Trusted time is taken after the refresh, so the new snapshot's validation time
            // reflects the refreshed session.
            val trustedEpoch = sessions.session()?.let { trustedNow(it) }
                ?: throw IllegalArgumentException("Required value was null.")
            // The refresh response carries no email or display name, so they are copied from the
            // current snapshot when there is one.
            val current = userCoordinator.current()
            val rotated = UserSessionSnapshot(
                accessToken = data.getString("access_token"),
                accessExpiresAtEpoch = Instant.parse(data.getString("access_expires_at")).epochSecond,
                refreshToken = data.getString("refresh_token"),
                refreshExpiresAtEpoch = Instant.parse(data.getString("refresh_expires_at")).epochSecond,
                userId = data.getString("user_id"),
                shopId = data.getString("shop_id"),
                deviceId = data.getString("device_id"),
                membershipId = data.getString("membership_id"),
                role = data.getString("role"),
                validatedAtEpoch = trustedEpoch,
                email = current?.email,
                displayName = current?.displayName,
            )
            // A rotated session for another device or shop is rejected instead of being returned.
            if (!UserIdentityPolicy.isBound(rotated, binding)) {
                throw UserSessionRejected("rotated session binding mismatch")
            }
            return rotated
        } catch (error: ApiException) {
            // Refresh failures that invalidate the session surface as a rejection.
            if (UserSessionRetryPolicy.refreshFailureInvalidates(error.status) ||
                UserSessionRetryPolicy.shouldClear(error.status, error.code)
            ) {
                // Errors the policy treats as invalidating the refresh become UserSessionRejected;
                // others, such as transient failures, are rethrown.
                throw UserSessionRejected("refresh session rejected")
            }
            throw error
        }
    }

    /**
     * Results are parsed in server order, one per array entry. Matching them to outbox rows is
     * left to ApiResponseParser and the caller.
     */
    suspend fun push(rows: List<OutboxEntity>): PushBatchResult {
        val body = ApiWire.pushRequest(rows)
        val response = userProtected("/api/v1/sync/push", method = "POST", body = body) as JSONObject
        val results = response.getJSONArray("results")
        return PushBatchResult(
            writerEpoch = response.getLong("writer_epoch"),
            datasetEpoch = response.getString("dataset_epoch"),
            results = List(results.length()) { index ->
                ApiResponseParser.pushResult(results.getJSONObject(index))
            },
        )
    }

    // receipt를 id 배열로 조회한다.
    suspend fun lookupMutationReceipts(ids: List<String>): MutationReceiptLookup {
        val body = ApiWire.mutationReceiptLookup(ids)
        val response = userProtected("/api/v1/sync/receipts", method = "POST", body = body) as JSONObject
        // Parsing gets the requested ids as well as the response.
        return ApiResponseParser.mutationReceipts(response, ids)
    }

    /**
     * Pulls at most 500 events per page. A cursor is added only when normalization leaves one.
     */
    suspend fun pull(cursor: String?): PullResult {
        val normalizedCursor = ApiResponseParser.normalizeCursor(cursor)
        // URLEncoder produces form encoding, so "+" is replaced with "%20". For example, "a b"
        // becomes "a%20b" and not "a+b".
        val query = if (normalizedCursor == null) {
            "limit=500"
        } else {
            "cursor=${
                URLEncoder.encode(normalizedCursor, "UTF-8").replace("+", "%20")
            }&limit=500"
        }
        val response = userProtected("/api/v1/sync/pull?$query", method = "GET") as JSONObject
        return PullResult(
            writerEpoch = response.getLong("writer_epoch"),
            datasetEpoch = response.getString("dataset_epoch"),
            nextCursor = ApiResponseParser.nullableString(response, "next_cursor"),
            events = response.getJSONArray("events"),
        )
    }

    /**
     * from and to are inserted without encoding, so callers must pass values that are already safe
     * in a query.
     */
    suspend fun reportSummary(from: String, to: String): JSONObject =
        userProtected("/api/v1/reports/summary?from=$from&to=$to", method = "GET") as JSONObject

    suspend fun shopProfile(): JSONObject =
        userProtected("/api/v1/shop/profile", method = "GET") as JSONObject

    suspend fun customers(): JSONObject = userProtected("/api/v1/customers", method = "GET") as JSONObject

    /**
     * Only a canonical UUID goes into the path; at most 100 events are requested.
     */
    suspend fun paymentRequestEvents(customerId: String): List<PaymentRequestEventInfo> {
        require(java.util.UUID.fromString(customerId).toString() == customerId) {
            "고객 식별자가 올바르지 않습니다."
        }
        val response = userProtected(
            "/api/v1/customers/$customerId/payment-request-events?limit=100",
            method = "GET",
        ) as JSONObject
        val events = response.getJSONArray("events")
        return List(events.length()) { index ->
            PaymentRequestEventInfo.parse(events.getJSONObject(index))
        }
    }

    suspend fun recordPaymentRequestComposerOpened(
        customerId: String,
        requestId: String,
        message: String,
    ): PaymentRequestEventInfo {
        require(java.util.UUID.fromString(customerId).toString() == customerId) {
            "고객 식별자가 올바르지 않습니다."
        }
        require(java.util.UUID.fromString(requestId).toString() == requestId) {
            "요청 식별자가 올바르지 않습니다."
        }
        // The message is trimmed before its length is checked: "  hi  " becomes "hi", 2
        // characters, within 1 to 2000.
        val normalizedMessage = message.trim()
        require(normalizedMessage.isNotEmpty() && normalizedMessage.length <= 2000) {
            "입금 요청 문구는 1~2,000자로 입력하세요."
        }
        // The caller's request id goes in the body so the server can recognize a repeated record
        // of the same opening.
        val body = CanonicalJson.obj(
            "request_id" to requestId,
            "message" to normalizedMessage,
        )
        val response = userProtected(
            "/api/v1/customers/$customerId/payment-request-events",
            method = "POST",
            body = body,
        ) as JSONObject
        return PaymentRequestEventInfo.parse(response)
    }

    /**
     * Network-only messaging read over its dedicated read client.
     */
    suspend fun messagingStatus(): MessagingServiceStatus =
        userProtectedNetwork(
            "/api/v1/messaging/status",
            method = "GET",
            client = messagingHttp,
        )
            .let { response -> MessagingServiceStatus.parse(response) }

    suspend fun sendMessage(
        requestId: String,
        to: String,
        text: String,
    ): MessagingSendResult {
        val body = MessagingWire.sendRequest(requestId, to, text)
        // The send goes through the send client and the network path only. The parsed result is
        // checked against the caller's request id.
        return userProtectedNetwork(
            path = "/api/v1/messaging/send",
            method = "POST",
            body = body,
            client = messagingSendHttp,
        )
            .let { response -> MessagingSendResult.parse(response, requestId) }
    }

    suspend fun messagingRequest(requestId: String): MessagingSendResult {
        // Canonical UUID round-trip check before the id goes into the path.
        require(java.util.UUID.fromString(requestId).toString() == requestId) {
            "요청 식별자가 올바르지 않습니다."
        }
        return userProtectedNetwork(
            path = "/api/v1/messaging/requests/$requestId",
            method = "GET",
            client = messagingHttp,
        )
            .let { response -> MessagingSendResult.parse(response, requestId) }
    }

    /**
     * Local-only messaging helpers: requireNotNull throws IllegalArgumentException when no store
     * is bound for the current session, and no network call is made.
     */
    suspend fun localMessagingEvents(customerId: String): List<LocalMessagingEvent> =
        requireNotNull(currentLocalData()) { "기기 장부가 연결되지 않았습니다." }.messagingEvents(customerId)

    suspend fun pendingMessagingRequests(): List<PendingMessagingRequest> =
        requireNotNull(currentLocalData()) { "기기 장부가 연결되지 않았습니다." }.pendingMessagingRequests()

    suspend fun prepareMessagingRequest(request: PendingMessagingRequest) {
        requireNotNull(currentLocalData()) { "기기 장부가 연결되지 않았습니다." }
            .prepareMessagingRequest(request)
    }

    /**
     * Returns the store's updated copy of the request; the caller should continue with that copy.
     */
    suspend fun markMessagingPostAttempted(request: PendingMessagingRequest): PendingMessagingRequest =
        requireNotNull(currentLocalData()) { "기기 장부가 연결되지 않았습니다." }
            .markMessagingPostAttempted(request)

    suspend fun recordMessagingResult(
        request: PendingMessagingRequest,
        result: MessagingSendResult,
    ): LocalMessagingEvent =
        requireNotNull(currentLocalData()) { "기기 장부가 연결되지 않았습니다." }
            .recordMessagingResult(request, result)

    suspend fun vatPreview(periodStart: String, periodEnd: String): VatPreview {
        // The period bounds are sent as given, inside canonical JSON.
        val payload = CanonicalJson.obj("period_start" to periodStart, "period_end" to periodEnd)
        return VatPreview.parse(userProtected("/api/v1/tax/vat/preview", "POST", payload))
    }

    /**
     * The input JSON string is sent verbatim, without re-canonicalizing.
     */
    suspend fun calculateJoytaxVatPreview(inputJson: String): JSONObject =
        userProtected("/api/v1/tax/vat/joytax-preview", "POST", inputJson)

    /**
     * optJSONObject yields null both when the draft field is missing and when it is not an object.
     */
    suspend fun vatPreviewDraft(): JSONObject? =
        userProtected("/api/v1/tax/vat/preview/draft", "GET").optJSONObject("draft")

    /**
     * A null draft is sent as an explicit JSON null, not omitted.
     */
    suspend fun saveVatPreviewDraft(draft: JSONObject?) {
        userProtected(
            "/api/v1/tax/vat/preview/draft",
            "PUT",
            JSONObject().put("draft", draft ?: JSONObject.NULL).toString(),
        )
    }

    /**
     * The tax year is fixed, the base is sent as a decimal string, and it is always marked
     * confirmed.
     */
    suspend fun incomeEstimate(taxableBase: Long): IncomeEstimate {
        val payload = CanonicalJson.obj(
            "tax_year" to 2026,
            "taxable_base" to taxableBase.toString(),
            "taxable_base_confirmed" to true,
        )
        return IncomeEstimate.parse(userProtected("/api/v1/tax/income/estimate", "POST", payload))
    }

    suspend fun incomeLedgerInput(taxYear: Int = 2026): IncomeLedgerInput =
        IncomeLedgerInput.parse(
            userProtected("/api/v1/tax/income/ledger-input?tax_year=$taxYear", "GET"),
        )

    /**
     * Only the two kinds in the set are allowed. Each call generates a fresh request id, so
     * calling twice submits two snapshots.
     */
    suspend fun saveTaxSnapshot(
        kind: String,
        inputJson: String,
        parentSnapshotId: String? = null,
    ): TaxSnapshotSummary {
        require(kind in setOf("VAT_PREVIEW", "INCOME_ESTIMATE"))
        // objRaw embeds inputJson unchanged as the input value, while the other fields are encoded
        // by CanonicalJson.value.
        val payload = CanonicalJson.objRaw(
            "request_id" to CanonicalJson.value(UUID.randomUUID().toString()),
            "calculation_kind" to CanonicalJson.value(kind),
            "input" to inputJson,
            "parent_snapshot_id" to CanonicalJson.value(parentSnapshotId),
        )
        val body = userProtected(
            "/api/v1/tax/snapshots",
            "POST",
            payload,
        )
        return TaxSnapshotSummary(
            id = body.getString("id"),
            kind = body.getString("calculation_kind"),
            revision = body.getInt("revision"),
            ruleset = body.getString("ruleset"),
            createdAt = body.getString("created_at"),
            result = body.getJSONObject("result"),
        )
    }

    suspend fun taxSnapshots(): List<TaxSnapshotSummary> =
        parseTaxSnapshots(userProtected("/api/v1/tax/snapshots", "GET"))

    suspend fun calculateVatForm(inputJson: String): JSONObject =
        userProtected("/api/v1/tax/vat/form", "POST", inputJson)

    /**
     * Callers that need a repeat save to count as one request pass the same requestId; the default
     * is a new random id.
     */
    suspend fun saveVatFormSnapshot(
        inputJson: String,
        expectedFingerprint: String,
        parentSnapshotId: String? = null,
        requestId: String = UUID.randomUUID().toString(),
    ): JSONObject = userProtected(
        "/api/v1/tax/snapshots",
        "POST",
        CanonicalJson.objRaw(
            "request_id" to CanonicalJson.value(requestId),
            "calculation_kind" to CanonicalJson.value("VAT_FORM"),
            "input" to inputJson,
            "expected_calculation_fingerprint" to CanonicalJson.value(expectedFingerprint),
            "parent_snapshot_id" to CanonicalJson.value(parentSnapshotId),
        ),
    )

    suspend fun taxSnapshot(id: String): JSONObject {
        // Only a canonical UUID may be placed into the request path.
        require(java.util.UUID.fromString(id).toString() == id)
        return userProtected("/api/v1/tax/snapshots/$id", "GET")
    }

    suspend fun taxFormDraft(): JSONObject? =
        userProtected("/api/v1/tax/form/draft", "GET").optJSONObject("draft")

    suspend fun saveTaxFormDraft(draft: JSONObject?) {
        userProtected(
            "/api/v1/tax/form/draft",
            "PUT",
            JSONObject().put("draft", draft ?: JSONObject.NULL).toString(),
        )
    }

    suspend fun calculateIncomeForm(inputJson: String): JSONObject =
        userProtected("/api/v1/tax/income/form", "POST", inputJson)

    /**
     * Same shape as the VAT form snapshot, but the caller must always supply the request id and
     * the parent.
     */
    suspend fun saveIncomeFormSnapshot(
        inputJson: String,
        expectedFingerprint: String,
        parentSnapshotId: String?,
        requestId: String,
    ): JSONObject = userProtected(
        "/api/v1/tax/snapshots",
        "POST",
        CanonicalJson.objRaw(
            "request_id" to CanonicalJson.value(requestId),
            "calculation_kind" to CanonicalJson.value("INCOME_FORM"),
            "input" to inputJson,
            "expected_calculation_fingerprint" to CanonicalJson.value(expectedFingerprint),
            "parent_snapshot_id" to CanonicalJson.value(parentSnapshotId),
        ),
    )

    suspend fun incomeFormDraft(): JSONObject? = userProtected("/api/v1/tax/income/form/draft", "GET")
        .optJSONObject("draft")

    suspend fun saveIncomeFormDraft(draft: JSONObject?) {
        userProtected(
            "/api/v1/tax/income/form/draft",
            "PUT",
            JSONObject().put("draft", draft ?: JSONObject.NULL).toString(),
        )
    }

    /**
     * Assistant reads use the long-timeout client.
     */
    suspend fun assistantStatus(): AssistantStatus =
        AssistantStatus.parse(userProtected("/api/v1/assistant/status", "GET", client = assistantHttp))

    suspend fun assistantPreferences(): AssistantPreferences =
        AssistantPreferences.parse(userProtected("/api/v1/assistant/preferences", "GET", client = assistantHttp))

    /**
     * The status read runs through VoiceTranscriptionCall.read on the voice client.
     */
    suspend fun voiceTranscriptionStatus(): VoiceTranscriptionStatus = VoiceTranscriptionStatus.parse(
        userProtected(
            "/api/v1/assistant/transcriptions/status",
            "GET",
            client = voiceHttp,
            executor = VoiceTranscriptionCall::read,
        ),
    )

    suspend fun transcribeVoice(
        requestId: String,
        audio: ByteArray,
    ): VoiceTranscription {
        // The audio must be between 44 and 1,920,044 bytes inclusive, and it is sent raw through
        // userProtectedBinary.
        require(UUID.fromString(requestId).toString() == requestId)
        require(audio.size in 44..1_920_044)
        // Wrapped so that a credit update is emitted whether transcription succeeds or fails.
        return creditRequest {
            VoiceTranscription.parse(
                userProtectedBinary(
                    "/api/v1/assistant/transcriptions/$requestId",
                    "POST",
                    audio,
                    voiceHttp,
                    VoiceTranscriptionCall::read,
                ),
                requestId,
            )
        }
    }

    suspend fun streamVoiceSpeech(
        requestId: String,
        text: String,
        onPcm: suspend (ByteArray) -> Unit,
    ) {
        require(UUID.fromString(requestId).toString() == requestId)
        // Text must contain non-whitespace and be at most 3,500 characters.
        require(text.isNotBlank() && text.length <= 3_500)
        creditRequest {
            userProtected(
                "/api/v1/assistant/speech/$requestId",
                "POST",
                CanonicalJson.obj("text" to text),
                speechHttp,
            ) { request, client ->
                // Streams the raw PCM response body to the caller chunk by chunk; the body is raw
                // PCM rather than JSON, so an empty object is returned as the result.
                VoiceSpeechCall.read(request, client, onPcm)
            }
        }
    }

    /**
     * The server must echo the requested chat id. The configuration version must be zero or more.
     */
    suspend fun createAssistantChat(chatId: String, configurationVersion: Int): AssistantChatSummary {
        require(UUID.fromString(chatId).toString() == chatId)
        require(configurationVersion >= 0)
        val chat = AssistantChatSummary.parse(
            userProtected(
                "/api/v1/assistant/chats",
                "POST",
                CanonicalJson.obj("chat_id" to chatId, "configuration_version" to configurationVersion),
                assistantHttp,
            ),
        )
        require(chat.id == chatId) { "assistant chat id mismatch" }
        return chat
    }

    suspend fun assistantChats(cursor: String? = null): AssistantChatList {
        // A cursor is appended after the fixed limit of 30, with "+" encoded as "%20" as in pull.
        val query = cursor?.let { "&cursor=${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}" }.orEmpty()
        return parseAssistantChatList(userProtected("/api/v1/assistant/chats?limit=30$query", "GET", client = assistantHttp))
    }

    suspend fun assistantChat(chatId: String, before: String? = null): AssistantChatDetail {
        require(UUID.fromString(chatId).toString() == chatId)
        val beforeQuery = before?.let {
            "&before=${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}"
        }.orEmpty()
        // Messages are paged 20 at a time, older than an optional encoded before token.
        return parseAssistantChatDetail(userProtected("/api/v1/assistant/chats/$chatId?limit=20$beforeQuery", "GET", client = assistantHttp), chatId)
    }

    suspend fun assistantAction(actionId: String): AssistantProposedAction {
        require(UUID.fromString(actionId).toString() == actionId)
        return AssistantProposedAction.parse(userProtected("/api/v1/assistant/actions/$actionId", "GET", client = assistantHttp))
    }

    suspend fun cancelAssistantAction(action: AssistantProposedAction): AssistantProposedAction {
        val actionId = action.actionId
        require(UUID.fromString(actionId).toString() == actionId)
        // Sends the payload hash the action was authorized with, tying the cancellation to that
        // exact proposal.
        val body = CanonicalJson.obj("canonical_payload_hash" to action.authorization.canonicalPayloadHash)
        return AssistantProposedAction.parse(userProtected("/api/v1/assistant/actions/$actionId/cancel", "POST", body, assistantHttp))
    }

    suspend fun assistantQuery(request: AssistantQueryRequest): AssistantReply {
        val reply = AssistantReply.parse(userProtected("/api/v1/assistant/query", "POST", request.toWire(), assistantHttp))
        // A reply without a request id is accepted; one with an id must match. The chat id must
        // always match.
        require(reply.requestId == null || reply.requestId == request.requestId) { "assistant response request id mismatch" }
        require(reply.chatId == request.chatId) { "assistant response chat id mismatch" }
        return reply
    }

    /**
     * Streams events to onEvent through assistantQueryStreamCall and parses the final reply. An
     * AssistantStreamInterrupted is unwrapped into its underlying failure, and the user session is
     * cleared first when the policy says that failure is final.
     */
    suspend fun assistantQueryStream(
        request: AssistantQueryRequest,
        onEvent: suspend (AssistantStreamEvent) -> Unit,
    ): AssistantReply = try {
        val reply = userProtected(
            "/api/v1/assistant/query/stream",
            "POST",
            request.toWire(),
            assistantHttp,
            { signed, client -> assistantQueryStreamCall(signed, client, request, onEvent) },
        )
            .let { AssistantReply.parse(it) }
        require(reply.chatId == request.chatId) { "assistant stream chat id mismatch" }
        reply
    } catch (thrown: AssistantStreamInterrupted) {
        if (UserSessionRetryPolicy.shouldClear(thrown.failure.status, thrown.failure.code)) userCoordinator.clear()
        throw thrown.failure
    }

    /**
     * The size limit 20,971,520 is 20 × 1024 × 1024 bytes. The hash must be lowercase hex of
     * length 64, and purpose is one of two values.
     */
    suspend fun createAttachmentUpload(requestId: String, mimeType: String, byteSize: Long, sha256: String, purpose: String = "LEDGER_EVIDENCE"): AttachmentInfo {
        require(UUID.fromString(requestId).toString() == requestId)
        require(mimeType in AttachmentInfo.ALLOWED_MIME_TYPES)
        require(byteSize in 1..20_971_520L)
        require(sha256.matches(Regex("[0-9a-f]{64}")))
        require(purpose in setOf("LEDGER_EVIDENCE", "BUSINESS_PROFILE_SOURCE"))
        return AttachmentInfo.parse(userProtected("/api/v1/attachments/uploads", "POST", CanonicalJson.obj(
            "request_id" to requestId,
            "mime_type" to mimeType,
            "byte_size" to byteSize,
            "sha256" to sha256,
            "purpose" to purpose,
        )))
    }

    /**
     * The content limit is the same as the one declared at upload creation; the bytes go through
     * the binary signed path.
     */
    suspend fun putAttachmentContent(uploadId: String, bytes: ByteArray): AttachmentInfo {
        require(UUID.fromString(uploadId).toString() == uploadId)
        require(bytes.isNotEmpty() && bytes.size <= 20_971_520)
        return AttachmentInfo.parse(userProtectedBinary("/api/v1/attachments/uploads/$uploadId/content", "PUT", bytes))
    }

    suspend fun completeAttachmentUpload(uploadId: String): AttachmentInfo {
        require(UUID.fromString(uploadId).toString() == uploadId)
        return AttachmentInfo.parse(userProtected("/api/v1/attachments/uploads/$uploadId/complete", "POST", "{}"))
    }

    suspend fun listAttachments(): List<AttachmentInfo> {
        val array = userProtected("/api/v1/attachments", "GET").getJSONArray("attachments")
        // Each entry of the attachments array is parsed in order.
        return (0 until array.length()).map { AttachmentInfo.parse(array.getJSONObject(it)) }
    }

    suspend fun downloadAttachmentContent(id: String, migration: Boolean = false): ByteArray {
        require(UUID.fromString(id).toString() == id)
        // Outside a migration, attachments are read from local data when it is available.
        if (!migration) {
            currentLocalData()?.let { return it.attachmentContentBytes(id) }
        }
        // Set through the executor callback. requireNotNull throws if the executor finished
        // without delivering content.
        var content: ByteArray? = null
        // During a migration, the privacy export path is used instead of the ordinary attachment
        // path.
        val path = (if (migration) "/api/v1/privacy/attachments/" else "/api/v1/attachments/") + id + "/content"
        userProtected(path, "GET", client = attachmentDownloadHttp) { request, client ->
            downloadAttachmentContent(request, client) { content = it }
        }
        return requireNotNull(content)
    }

    /**
     * With a bound local store, the attachment is imported locally. Otherwise the upload is
     * created, the content is PUT, and the upload is completed, in that order.
     */
    suspend fun uploadAttachment(
        requestId: String,
        bytes: ByteArray,
        mimeType: String,
        sha256: String,
        purpose: String = "LEDGER_EVIDENCE",
    ): AttachmentInfo {
        currentLocalData()?.let { return it.importAttachment(requestId, bytes, mimeType, sha256, purpose) }
        val upload = createAttachmentUpload(requestId, mimeType, bytes.size.toLong(), sha256, purpose)
        // The server already holds content with this hash.
        if (upload.state == "READY") return upload
        // The content must be in place before completion is requested.
        putAttachmentContent(upload.id, bytes)
        return completeAttachmentUpload(upload.id)
    }

    suspend fun attachmentInfo(attachmentId: String): AttachmentInfo {
        require(UUID.fromString(attachmentId).toString() == attachmentId) { "첨부 식별자가 올바르지 않습니다." }
        return AttachmentInfo.parse(userProtected("/api/v1/attachments/$attachmentId", "GET"))
    }

    suspend fun previewCsv(bytes: ByteArray): CsvImportPreview {
        // The 5 × 1024 × 1024 = 5,242,880-byte limit applies to the raw CSV. Base64 grows it by
        // 4/3; for example, 3 bytes become 4 characters.
        require(bytes.isNotEmpty() && bytes.size <= 5 * 1024 * 1024)
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return CsvImportPreview.parse(
            userProtected(
                "/api/v1/imports/csv/preview",
                "POST",
                CanonicalJson.obj("csv_base64" to encoded),
            ),
        )
    }

    /**
     * Confirmation resends the same CSV with the preview token and a canonical request id.
     */
    suspend fun confirmCsv(bytes: ByteArray, previewToken: String, requestId: String): CsvImportConfirmResult {
        require(bytes.isNotEmpty() && bytes.size <= 5 * 1024 * 1024)
        require(previewToken.isNotBlank())
        require(UUID.fromString(requestId).toString() == requestId)
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return CsvImportConfirmResult.parse(
            userProtected(
                "/api/v1/imports/csv/confirm",
                "POST",
                CanonicalJson.obj(
                    "request_id" to requestId,
                    "preview_token" to previewToken,
                    "csv_base64" to encoded,
                ),
            ),
        )
    }

    suspend fun createRecurringTemplate(input: RecurringTemplateInput): RecurringTemplate {
        val body = input.toWire()
        return RecurringTemplate.parse(
            userProtected("/api/v1/recurring/templates", "POST", body),
        )
    }

    suspend fun recurringTemplates(): List<RecurringTemplate> {
        val response = userProtected("/api/v1/recurring/templates", "GET")
        val items = response.getJSONArray("templates")
        // Each template is parsed in array order.
        return (0 until items.length()).map { index ->
            RecurringTemplate.parse(items.getJSONObject(index))
        }
    }

    /**
     * The template id goes into the path as given.
     */
    suspend fun updateRecurringTemplate(
        templateId: String,
        input: RecurringTemplateInput,
    ): RecurringTemplate = RecurringTemplate.parse(
        userProtected("/api/v1/recurring/templates/$templateId", "PUT", input.toWire()),
    )

    suspend fun deactivateRecurringTemplate(
        templateId: String,
        expectedVersion: Int,
        effectiveFromMonth: String,
    ): RecurringTemplate {
        // expected_version lets the server refuse a deactivation based on an outdated version.
        val body = CanonicalJson.obj(
            "expected_version" to expectedVersion,
            "effective_from_month" to effectiveFromMonth,
        )
        return RecurringTemplate.parse(
            userProtected("/api/v1/recurring/templates/$templateId/deactivate", "POST", body),
        )
    }

    suspend fun recurringOccurrences(
        from: String,
        to: String,
    ): List<RecurringOccurrence> {
        // URLEncoder produces form encoding; spaces must be %20 in the query string.
        val encodedFrom = URLEncoder.encode(from, "UTF-8").replace("+", "%20")
        val encodedTo = URLEncoder.encode(to, "UTF-8").replace("+", "%20")
        // Both encoded bounds are joined into the query before signing, so the signed URI carries
        // the encoded form.
        val query = "?from=$encodedFrom&to=$encodedTo"
        return RecurringOccurrence.parseList(
            userProtected("/api/v1/recurring/occurrences$query", "GET"),
        )
    }

    suspend fun confirmRecurringOccurrence(
        input: RecurringOccurrenceConfirmation,
    ): RecurringConfirmationResult = RecurringConfirmationResult.parse(
        userProtected("/api/v1/recurring/occurrences/confirm", "POST", input.toWire()),
    )

    suspend fun createRecognitionJob(
        kind: String,
        attachmentId: String,
        requestId: String = UUID.randomUUID().toString(),
    ): RecognitionJob {
        // Only the three listed kinds are accepted. The default request id is fresh for each call.
        require(kind in setOf("OCR_RECEIPT", "OCR_BUSINESS_REGISTRATION", "VOICE_EXPENSE"))
        val body = CanonicalJson.obj(
            "request_id" to requestId,
            "kind" to kind,
            "attachment_id" to attachmentId,
        )
        return RecognitionJob.parse(userProtected("/api/v1/recognition/jobs", "POST", body))
    }

    /**
     * The job id is placed in the path unchecked.
     */
    suspend fun recognitionJob(jobId: String): RecognitionJob =
        RecognitionJob.parse(userProtected("/api/v1/jobs/$jobId", "GET"))

    suspend fun cancelRecognitionJob(jobId: String): RecognitionJob =
        RecognitionJob.parse(
            userProtected("/api/v1/jobs/$jobId/cancel", "POST", "{}"),
        )
}

/**
 * Parsed only through parse, since the constructor is private. A missing field throws
 * JSONException, and expires_at must be an ISO-8601 instant for Instant.parse.
 */
data class DevicePairingStart(
    val pairingId: String,
    val pairingCode: String,
    val expiresAt: Instant,
) {
    private constructor(data: JSONObject) : this(
        pairingId = data.getString("pairing_id"),
        pairingCode = data.getString("pairing_code"),
        expiresAt = Instant.parse(data.getString("expires_at")),
    )

    companion object {
        fun parse(data: JSONObject): DevicePairingStart = DevicePairingStart(data)
    }
}

/**
 * Optional ids that are missing or blank become null; paired is required.
 */
data class DevicePairingResult(
    val paired: Boolean,
    val userId: String?,
    val shopId: String?,
    val deviceId: String?,
) {
    private constructor(data: JSONObject) : this(
        paired = data.getBoolean("paired"),
        userId = data.optString("user_id").takeIf { it.isNotBlank() },
        shopId = data.optString("shop_id").takeIf { it.isNotBlank() },
        deviceId = data.optString("device_id").takeIf { it.isNotBlank() },
    )

    companion object {
        fun parse(data: JSONObject): DevicePairingResult = DevicePairingResult(data)
    }
}

/**
 * Compares the events acknowledged with what the server accepted or flagged as duplicate.
 */
internal data class QuarantinePushOutcome(
    val accepted: Int,
    val duplicate: Int,
) {
    fun anomalies(acknowledged: Int): Int =
        QuarantineRemediationPolicy.acknowledgementAnomalies(
            eventCount = acknowledged,
            accepted = accepted,
            duplicate = duplicate,
        )
}

/**
 * Holds the counts and flags describing one quarantine deletion step.
 */
internal data class QuarantineDeleteOutcome(
    val deletedCount: Int,
    val storedCount: Int?,
    val cursorAdvanced: Boolean,
    val compactCursorRequired: Boolean,
    val countMismatch: Boolean,
)

internal data class QuarantineBridgeOutcome(
    val pushedCount: Int,
    val pushRetryAdvised: Boolean,
    val remaining: Int,
    val remainingUnknownLowerBound: Int = 0,
)

/**
 * Counts acknowledged events that were neither accepted nor duplicate. Inputs are clamped to zero,
 * and duplicates are capped at what acceptance left over.
 */
internal object QuarantineRemediationPolicy {
    /**
     * Example with 10 events and 6 accepted: 7 duplicates are capped at 4, giving 0 anomalies; 1
     * duplicate gives 3. With 5 events and 8 accepted, the result clamps to 0.
     */
    fun acknowledgementAnomalies(eventCount: Int, accepted: Int, duplicate: Int): Int =
        (
            eventCount.coerceAtLeast(0) -
                accepted.coerceAtLeast(0) -
                duplicate.coerceAtLeast(0).coerceAtMost((eventCount.coerceAtLeast(0) - accepted.coerceAtLeast(0)).coerceAtLeast(0))
            ).coerceAtLeast(0)

    /**
     * Bridging is needed when either compaction flag is set.
     */
    fun shouldBridge(compactCursorRequired: Boolean, pageCompactionRequired: Boolean): Boolean =
        compactCursorRequired || pageCompactionRequired
}
