package com.valtavia.daybook.network

import android.os.SystemClock
import android.provider.Settings
import com.valtavia.daybook.security.AppContext
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.SessionSnapshot
import com.valtavia.daybook.security.UserSessionCoordinator
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class DaybookApi(
    private val keyStore: DeviceKeyStore,
    private val sessions: SecureSessionStore,
    private val signingCertificateSha256: () -> String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val json = "application/json; charset=utf-8".toMediaType()
    private val assistantHttp = http.newBuilder()
        .callTimeout(150, TimeUnit.SECONDS)
        .readTimeout(150, TimeUnit.SECONDS)
        .build()
    /**
     * No connection retries and no redirects, so a POST is never silently resent. It keeps the
     * 150-second call and read timeouts.
     */
    private val transientHttp = assistantHttp.newBuilder()
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private val messagingHttp = MessagingHttpTransport.readClient(http)
    private val messagingSendHttp = MessagingHttpTransport.sendClient(http)
    private val attachmentDownloadHttp = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private val voiceHttp = http.newBuilder()
        .callTimeout(75, TimeUnit.SECONDS)
        .readTimeout(70, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private val speechHttp = http.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private var localData: LocalDataApi? = null
    private var localScope: Pair<String, String>? = null
    private var migrationScope: Pair<String, String>? = null
    internal val onelCreditUpdates = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 32)
    private val deviceRefreshMutex = Mutex()
    private val userCoordinator = UserSessionCoordinator(
        sessions,
        { sessions.session()?.let { trustedNow(it) } },
        { refreshToken, requestId -> refreshUserOnServer(refreshToken, requestId) },
    )

    // 요청이 성공하든 실패하든, 요청 시작 시점의 사용자·상점에 대해 크레딧 갱신을 알린다.
    private suspend fun <T> creditRequest(block: suspend () -> T): T {
        // The user and shop are captured before the block runs, so the credit update goes to the
        // account that made the request, even if the session changes meanwhile.
        val scope = sessions.userSession()?.let { it.userId to it.shopId }
        try {
            return block()
        } finally {
            // tryEmit never suspends. With the 32-slot extra buffer full, the update is dropped
            // rather than delaying the caller.
            if (scope != null) onelCreditUpdates.tryEmit(scope)
        }
    }

    fun bindLocalData(data: LocalDataApi, userId: String, shopId: String) {
        val session = sessions.userSession()
        // Throws IllegalArgumentException when there is no session or it belongs to another user
        // or shop.
        require(session?.userId == userId && session.shopId == shopId)
        localScope = userId to shopId
        localData = data
    }

    fun unbindLocalData(data: LocalDataApi) {
        // The identity check stops a stale instance from clearing a newer binding.
        if (localData === data) {
            localData = null
            localScope = null
            // Unbinding also ends any migration for that scope.
            migrationScope = null
        }
    }

    private fun currentLocalData(): LocalDataApi? {
        val session = sessions.userSession() ?: return null
        // Returns null after an account switch, so local calls become no-ops instead of touching
        // another user's data.
        return localData.takeIf { localScope == (session.userId to session.shopId) }
    }

    suspend fun acknowledgeLocalChatUiRequest(id: String) {
        currentLocalData()?.markChatUiRequest(id, "COMPLETED")
    }

    suspend fun pauseLocalAssistantTools(chatId: String) {
        currentLocalData()?.pauseAssistantTools(chatId)
    }

    fun beginLocalMigration(userId: String, shopId: String) {
        val session = sessions.userSession()
        require(session?.userId == userId && session.shopId == shopId)
        migrationScope = userId to shopId
    }

    fun endLocalMigration() {
        migrationScope = null
    }

    private fun migrating(): Boolean {
        val session = sessions.userSession() ?: return false
        return migrationScope == (session.userId to session.shopId)
    }

    suspend fun exportForLocalMigration(): JSONObject =
        userProtected("/api/v1/privacy/export", "GET")

    // 바인딩된 로컬 스코프와 현재 세션이 모두 주어진 사용자·상점과 일치해야 한다.
    internal fun requireLocalScope(userId: String, shopId: String) {
        require(localScope == (userId to shopId) && sessions.userSession()?.let {
            it.userId == userId && it.shopId == shopId
        } == true) { "AI 처리 중 계정이 바뀌었습니다." }
    }

    suspend fun privateProcessingStatus(userId: String, shopId: String): JSONObject {
        requireLocalScope(userId, shopId)
        return userProtected("/api/v1/private-processing/status", "GET")
    }

    private suspend fun privateProcessing(path: String, body: JSONObject, userId: String, shopId: String): JSONObject {
        requireLocalScope(userId, shopId)
        return creditRequest {
            // The scope is checked again after the call returns. If the account changed while the
            // request was in flight, this throws and the response is discarded.
            userProtected(path, "POST", body.toString(), transientHttp) { request, client ->
                execute(request, client).also { requireLocalScope(userId, shopId) }
            }
        }
    }

    suspend fun privateProcessingQuery(body: JSONObject, userId: String, shopId: String): JSONObject =
        privateProcessing("/api/v1/private-processing/query", body, userId, shopId)

    suspend fun privateProcessingRecognition(body: JSONObject, userId: String, shopId: String): JSONObject =
        privateProcessing("/api/v1/private-processing/recognize", body, userId, shopId)

    internal suspend fun execute(
        request: Request,
        client: OkHttpClient = http,
        onSuccessfulResponse: (Response) -> Unit = {},
    ): JSONObject = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val result = JSONObject(response.body?.string().orEmpty())
            // The callback fires only for 2xx responses.
            if (response.isSuccessful) onSuccessfulResponse(response)
            result
        }
    }

    /**
     * Trimming the trailing slash keeps paths that start with "/" from producing "//".
     */
    private fun url(path: String) = "https://api.example/daybook".trimEnd('/') + path

    private suspend fun publicPost(path: String, body: String): JSONObject {
        LocalOnlyNetworkPolicy.requireAllowed(path, "POST")
        val request = Request.Builder().url(url(path)).post(body.toByteArray(Charsets.UTF_8).toRequestBody(json)).build()
        return execute(request)
    }

    /**
     * Returns -1 when the boot count is unavailable.
     */
    private fun bootCount() = Settings.Global.getInt(AppContext.resolver, Settings.Global.BOOT_COUNT, -1)

    private fun trustedNow(session: SessionSnapshot) =
        SessionRetryPolicy.trustedNow(session, SystemClock.elapsedRealtime(), bootCount())

    fun trustedNowMillisOrNull(): Long? = sessions.session()?.let(::trustedNowMillisOrNull)

    /**
     * Scales the trusted value by 1000, so 1_700 becomes 1_700_000. Null passes through when there
     * is no trusted time.
     */
    fun trustedNowMillisOrNull(session: SessionSnapshot) = trustedNow(session)?.times(1000)

}
