/*
 * Builds the signed-in ledger screen for one user, shop and device. It opens that account's local
 * database, builds the repositories, sync coordinator and assistant chat controllers around it,
 * and passes them with the collected ledger flows to LedgerApp. Most collaborators get lambdas
 * that read the secure session store at call time, so epochs and write access are checked when
 * work runs rather than when objects are built. The screen moves through three stages in order: a
 * loading screen until reconciliation and migration finish, a one-time notice if an older shared
 * database exists, and then the main ledger under several composition locals. Disposing the sync
 * effect unbinds these services and closes the database.
 */
package com.valtavia.daybook.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.valtavia.daybook.data.AssistantActionCommitSnapshot
import com.valtavia.daybook.data.AssistantActionRuntimeContext
import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.LedgerDatabaseFactory
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LedgerSummary
import com.valtavia.daybook.data.LocalAccountScope
import com.valtavia.daybook.data.LocalLedgerMigration
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.data.RecurringTemplateCreateRepository
import com.valtavia.daybook.data.SyncGeneration
import com.valtavia.daybook.data.SyncStatePolicy
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.data.reconcileSyncState
import com.valtavia.daybook.network.BusinessRegistrationRecognitionCoordinator
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.LocalDataApi
import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.LicenseVerifier
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserSessionRejected
import com.valtavia.daybook.security.WriteAccess
import com.valtavia.daybook.sync.SyncCoordinator
import com.valtavia.daybook.sync.SyncRuntime
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.assistant.AssistantModePolicy
import com.valtavia.daybook.ui.assistant.BusinessRegistrationChatController
import com.valtavia.daybook.ui.assistant.LocalReceiptChatPhotoCoordinator
import com.valtavia.daybook.ui.assistant.ReceiptChatController
import com.valtavia.daybook.ui.assistant.ReceiptChatStore
import com.valtavia.daybook.ui.assistant.rememberAssistantSharedSession
import com.valtavia.daybook.ui.screens.BusinessRegistrationWorkspace
import com.valtavia.daybook.ui.screens.ExtraScreenNavigation
import com.valtavia.daybook.ui.screens.LedgerEntryState
import com.valtavia.daybook.ui.screens.LedgerNoticeNavigation
import com.valtavia.daybook.ui.screens.LedgerTaxDefaultsContext
import com.valtavia.daybook.ui.screens.LocalBusinessRegistrationPhotoCoordinator
import com.valtavia.daybook.ui.screens.LocalBusinessRegistrationWorkspace
import com.valtavia.daybook.ui.screens.LocalExtraScreenNavigation
import com.valtavia.daybook.ui.screens.LocalLedgerNoticeNavigation
import com.valtavia.daybook.ui.screens.LocalLedgerTaxDefaults
import com.valtavia.daybook.ui.screens.LocalSettingsChatRequest
import com.valtavia.daybook.ui.screens.SettingsChatRequest
import com.valtavia.daybook.ui.screens.ShopProfileDefaultsPolicy
import com.valtavia.daybook.ui.screens.identityFailureMessage
import com.valtavia.daybook.ui.screens.ledgerNotices
import com.valtavia.daybook.ui.screens.recoveryLedgerNotice
import com.valtavia.daybook.ui.screens.rememberIncomeTaxFormWorkspaceState
import com.valtavia.daybook.ui.screens.rememberJoytaxVatPreviewState
import com.valtavia.daybook.ui.screens.rememberNoticeReadState
import com.valtavia.daybook.ui.screens.rememberTaxFormWorkspaceState
import com.valtavia.daybook.ui.theme.rememberDisplayPreferencesStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Hoists almost all ledger state here and passes it down with change callbacks, so LedgerApp holds
 * little state of its own. The early returns below mean that state declared after them is only
 * created once the earlier stage has finished.
 */
@Composable
private fun AuthenticatedLedger(
    api: DaybookApi,
    secureStore: SecureSessionStore,
    keyStore: DeviceKeyStore,
    verifier: LicenseVerifier,
    restored: RestoredUser,
    requireLogin: (String) -> Unit,
    loggedOut: () -> Unit,
    startupEntryPending: Boolean,
    onStartupEntryComplete: () -> Unit,
    idleEntryPending: Boolean,
    onIdleEntryComplete: () -> Unit,
) {
    val context = LocalContext.current
    val displayPreferencesStore = rememberDisplayPreferencesStore()
    // Keyed on user and shop so the legacy display import runs again when the account changes, but
    // not on every recomposition.
    LaunchedEffect(restored.session.userId, restored.session.shopId) {
        displayPreferencesStore.importLegacyUi06IfUnset(restored.session.userId, restored.session.shopId)
    }
    val assistantSharedSession = rememberAssistantSharedSession(
        restored.session.userId,
        restored.session.shopId,
        restored.session.deviceId,
    )
    // Remembered per context so the preferences file is looked up once rather than on every
    // recomposition.
    val assistantPreferences = remember(context) {
        context.getSharedPreferences("assistant_mode", Context.MODE_PRIVATE)
    }
    // Keyed on userId so each user gets their own stored mode. Without a stored value it falls
    // back to the manual mode name, and fromStoredName turns whatever text is stored into a mode.
    var assistantModeName by remember(restored.session.userId) {
        mutableStateOf(
            assistantPreferences.getString(
                AssistantModePolicy.preferenceKey(restored.session.userId),
                null,
            ) ?: "MANUAL",
        )
    }
    val assistantMode = AssistantModePolicy.fromStoredName(assistantModeName)

    // Persists the chosen assistant mode for this user and switches the current screen to it.
    fun selectAssistantMode(next: AssistantMode) {
        // Returning early skips the preference write and the state change when the mode would not
        // change.
        if (next == assistantMode) return
        // apply() writes in the background, and the state is set right after so the screen
        // switches without waiting for the write.
        assistantPreferences.edit()
            .putString(AssistantModePolicy.preferenceKey(restored.session.userId), next.name)
            .apply()
        assistantModeName = next.name
    }

    // Builds a commit snapshot for assistant actions from the current session, or null when
    // the session, the active chat or a trusted clock is not available.
    val assistantActionSnapshotFor: () -> AssistantActionCommitSnapshot? =
        remember(secureStore, assistantSharedSession, api, keyStore) {
            {
                val session = secureStore.session()
                val userSession = secureStore.userSession()
                val chat = assistantSharedSession.activeChat
                // Both session records must agree on shop and device. A stale user session left
                // from another shop or device therefore gives no snapshot instead of one that
                // mixes contexts.
                if (session == null || userSession == null || chat == null ||
                    userSession.shopId != session.shopId || userSession.deviceId != session.deviceId
                ) {
                    null
                } else {
                    // The runtime context takes the epochs in writer, dataset, auth order, while
                    // SyncGeneration takes dataset, writer, auth. The write flag is true only when
                    // access for this device key's thumbprint is ACTIVE.
                    api.trustedNowMillisOrNull(session)?.let { nowMillis ->
                        AssistantActionCommitSnapshot(
                            AssistantActionRuntimeContext(
                                session.shopId,
                                userSession.userId,
                                session.deviceId,
                                chat.id,
                                session.writerEpoch,
                                session.datasetEpoch,
                                session.authEpoch,
                                chat.configurationVersion,
                            ),
                            nowMillis,
                            secureStore.writeAccess(keyStore.publicJwk().thumbprint()) == WriteAccess.ACTIVE,
                            SyncGeneration(session.datasetEpoch, session.writerEpoch, session.authEpoch),
                        )
                    }
                }
            }
        }
    // Identifies the signed-in user, shop and device for per-account state.
    val scopeKey = "${restored.session.userId}|${restored.session.shopId}|${restored.session.deviceId}"
    // The coordinator may be absent. Each use goes through safe calls, so photo state, the
    // returned camera reply and the pending photo all become null rather than failing.
    val photoCoordinator = LocalReceiptChatPhotoCoordinator.current
    val receiptPhotoState = photoCoordinator?.photos
    val incomingCameraReply = photoCoordinator?.returnedPhoto?.collectAsState()?.value
    // A pending photo is only used when its scope matches this account, so a photo taken under
    // another login is ignored here.
    val pendingPhoto = receiptPhotoState?.pending?.collectAsState()?.value
        ?.takeIf { it.scope == scopeKey }
    // Runs again whenever the photo state object or the account scope changes, and always calls
    // pendingFor before recoverInterrupted.
    LaunchedEffect(receiptPhotoState, scopeKey) {
        receiptPhotoState?.pendingFor(scopeKey)
        receiptPhotoState?.recoverInterrupted(scopeKey)
    }
    // Wrapping in key(scopeKey) discards the old group when the account changes. Its coroutine
    // scope is then cancelled and a new one is made, so photo work started for one account does
    // not keep running under another.
    val managePhotoScope = key(scopeKey) { rememberCoroutineScope() }
    val businessRegistrationPhotoCoordinator = LocalBusinessRegistrationPhotoCoordinator.current
    val returnedBusinessSource = businessRegistrationPhotoCoordinator?.returnedSource?.collectAsState()?.value
    // Rebuilt when the api, scope key or coroutine scope changes. Recognition is bound to the
    // session that was restored for this screen.
    val businessRegistrationWorkspace = remember(api, scopeKey, managePhotoScope) {
        BusinessRegistrationWorkspace(
            appContext = context.applicationContext,
            shopScopeKey = scopeKey,
            recognition = BusinessRegistrationRecognitionCoordinator(api, secureStore, scopeKey, restored.session),
            scope = managePhotoScope,
        )
    }
    // The database is chosen by user and shop only, so two devices of the same account share one
    // file name on a device.
    val dbFile = remember(restored.session.userId, restored.session.shopId) {
        LedgerDatabaseFactory.openLocal(
            context = context,
            userId = restored.session.userId,
            shopId = restored.session.shopId,
        )
    }
    // Each lambda here reads the store when called. The write check needs both a user session and
    // ACTIVE access for this device key. The epoch lambda throws when no session exists instead of
    // returning a default.
    val localDataApi = remember(dbFile) {
        LocalDataApi(
            dbFile,
            {
                secureStore.userSession() != null &&
                    secureStore.writeAccess(keyStore.publicJwk().thumbprint()) == WriteAccess.ACTIVE
            },
            { query -> api.privateProcessingQuery(query, restored.session.userId, restored.session.shopId) },
            { api.privateProcessingStatus(restored.session.userId, restored.session.shopId) },
            { request -> api.privateProcessingRecognition(request, restored.session.userId, restored.session.shopId) },
            {
                val session = secureStore.session()
                    ?: throw IllegalStateException("기기 사용권을 확인하세요.")
                EpochSnapshot(session.writerEpoch, session.datasetEpoch)
            },
            { secureStore.userSession()?.userId },
        )
    }
    // remember is used here as a one-time side effect for each database and LocalDataApi pair; the
    // true value is not used. The matching unbind happens in the dispose block further down.
    remember(dbFile, localDataApi) {
        api.bindLocalData(localDataApi, restored.session.userId, restored.session.shopId)
        true
    }
    // The profile state and refresh counter are recreated per user and shop, so defaults from one
    // shop never show under another.
    var shopProfileState by remember(restored.session.userId, restored.session.shopId) {
        mutableStateOf(ShopProfileDefaultsPolicy.initial(restored.session.shopId))
    }
    var shopProfileRefreshAttempt by remember(restored.session.userId, restored.session.shopId) {
        mutableIntStateOf(0)
    }
    // Each increment of the refresh counter restarts this effect and cancels any request still
    // running. The generation taken from the loading state is passed to loaded and failed, so the
    // policy can tie the result to this request.
    LaunchedEffect(restored.session.userId, restored.session.shopId, shopProfileRefreshAttempt) {
        val shopId = restored.session.shopId
        val loading = ShopProfileDefaultsPolicy.loading(shopProfileState, shopId)
        shopProfileState = loading
        val requestGeneration = loading.requestGeneration
        try {
            val profile = api.shopProfile()
            shopProfileState = ShopProfileDefaultsPolicy.loaded(shopProfileState, shopId, profile, requestGeneration)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Identity errors send the user to login, but the state is still marked failed so the
            // loading state does not stay set.
            if (e is UserAuthenticationRequired || e is UserSessionRejected) {
                requireLogin(identityFailureMessage(e))
            }
            shopProfileState = ShopProfileDefaultsPolicy.failed(shopProfileState, shopId, requestGeneration)
        }
    }
    // Rebuilt on every recomposition. onLoaded wraps the policy in runCatching, so a profile the
    // policy rejects becomes a failed state instead of an exception inside a callback.
    val taxDefaultsContext = LedgerTaxDefaultsContext(
        shopProfile = shopProfileState,
        onRequestRefresh = { shopProfileRefreshAttempt += 1 },
        onLoaded = { profile: JSONObject ->
            val shopId = restored.session.shopId
            shopProfileState = runCatching {
                ShopProfileDefaultsPolicy.loaded(shopProfileState, shopId, profile)
            }.getOrElse { ShopProfileDefaultsPolicy.failed(shopProfileState, shopId) }
        },
        onLoading = {
            shopProfileState = ShopProfileDefaultsPolicy.loading(shopProfileState, restored.session.shopId)
        },
        onFailed = {
            shopProfileState = ShopProfileDefaultsPolicy.failed(shopProfileState, restored.session.shopId)
        },
    )
    // Rebuilt per database and scope. Write access is confirmed through the verifier, the
    // generation comes from the live session, and clearLease is handed over as the way to drop a
    // lease.
    val syncCoordinator = remember(dbFile, scopeKey) {
        SyncCoordinator(
            dbFile,
            api,
            { api.confirmWriteAccess(verifier) },
            localOnly = true,
            onlineGeneration = {
                secureStore.session()?.let { session ->
                    SyncGeneration(session.datasetEpoch, session.writerEpoch, session.authEpoch)
                }
            },
            revokeLocalLease = secureStore::clearLease,
        )
    }
    // The constant false lambda and the assistant snapshot builder are passed as they are. The
    // epoch lambda throws without a session, so repository writes fail rather than use unknown
    // epochs.
    val repository = remember(dbFile) {
        LedgerRepository(
            dbFile,
            {
                val session = secureStore.session()
                    ?: throw IllegalStateException("로그인·기기 세대를 확인할 수 없습니다.")
                EpochSnapshot(session.writerEpoch, session.datasetEpoch)
            },
            {
                secureStore.userSession() != null &&
                    secureStore.writeAccess(keyStore.publicJwk().thumbprint()) == WriteAccess.ACTIVE
            },
            {
                secureStore.session()?.let { session ->
                    SyncGeneration(session.datasetEpoch, session.writerEpoch, session.authEpoch)
                }
            },
            { false },
            assistantActionSnapshotFor,
            localOnly = true,
        )
    }
    // The attachment scope uses LocalAccountScope.key over user and shop, not the three-part
    // scopeKey, so attachments are shared across devices of one account.
    val receiptAttachmentRepository = remember(dbFile) {
        ReceiptAttachmentRepository(
            context,
            dbFile,
            api,
            localOnly = true,
            scopeKey = LocalAccountScope.key(restored.session.userId, restored.session.shopId),
        )
    }
    // Same one-time side-effect pattern as the binding above; detach happens on dispose.
    remember(localDataApi, receiptAttachmentRepository) {
        localDataApi.attach(receiptAttachmentRepository)
        true
    }
    // Rebuilt whenever the database, attachments, scope, coroutine scope or photo state changes,
    // so a controller never outlives the objects it was built with.
    val receiptChatController = remember(
        dbFile,
        receiptAttachmentRepository,
        scopeKey,
        managePhotoScope,
        receiptPhotoState,
    ) {
        // Rejects work once the stored session no longer belongs to this user, shop and device.
        val ensureSameUser: () -> Unit = {
            val session = secureStore.userSession()
            if (session?.userId != restored.session.userId || session.shopId != restored.session.shopId || session.deviceId != restored.session.deviceId) {
                // Every check compares all three ids against the restored session, and any
                // difference stops the chat action with an authentication error.
                throw UserAuthenticationRequired("로그인 상태가 바뀌었습니다.")
            }
        }
        // The chat store and both controllers share the same repository and identity check. After
        // a business registration, the controller bumps the profile refresh counter so tax
        // defaults reload.
        val chatStore = ReceiptChatStore(dbFile, repository, ensureSameUser)
        val attachmentScopeKey = LocalAccountScope.key(restored.session.userId, restored.session.shopId)
        val businessRegistration = BusinessRegistrationChatController(
            dbFile,
            repository,
            receiptAttachmentRepository,
            { request -> api.privateProcessingRecognition(request, restored.session.userId, restored.session.shopId) },
            ensureSameUser,
            restored.session.userId,
            restored.session.shopId,
            restored.session.deviceId,
            { shopProfileRefreshAttempt += 1 },
        )
        ReceiptChatController(
            chatStore,
            attachmentScopeKey,
            receiptAttachmentRepository,
            { request -> api.privateProcessingRecognition(request, restored.session.userId, restored.session.shopId) },
            ensureSameUser,
            managePhotoScope,
            receiptPhotoState,
            scopeKey,
            businessRegistration,
        )
    }
    // Pending template ids are kept in the secure store by scope and hash, so a create that was
    // interrupted can be found again for the same account.
    val recurringTemplateCreateRepository = remember(dbFile, scopeKey) {
        RecurringTemplateCreateRepository(
            database = dbFile,
            api = api,
            load = { hash -> secureStore.pendingTemplateId(scopeKey, hash) },
            save = { hash, id -> secureStore.savePendingTemplateId(scopeKey, hash, id) },
            clear = { hash -> secureStore.clearPendingTemplateId(scopeKey, hash) },
        )
    }
    // Keyed only on the sync coordinator, which changes together with the database. On dispose the
    // coordinator is cleared first, then the data API is unbound and attachments detached, and the
    // database is closed last because the others still use it.
    DisposableEffect(syncCoordinator) {
        SyncRuntime.setCoordinator(syncCoordinator)
        onDispose {
            SyncRuntime.clearCoordinator(syncCoordinator)
            api.unbindLocalData(localDataApi)
            receiptAttachmentRepository.close()
            dbFile.close()
        }
    }
    // Keeps the business date current while the screen stays open.
    var currentDate by remember { mutableStateOf(currentBusinessDate()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            currentDate = currentBusinessDate()
        }
    }
    // The summary flow is remembered per date, so when the business date rolls over a new flow for
    // the new day is collected. Until it emits, every summary field is null.
    val summary by remember(repository, currentDate) { repository.summaryFor(currentDate) }.collectAsState(initial = LedgerSummary(null, null, null, null))
    val balances by repository.balances.collectAsState(initial = emptyList())
    val recent by repository.recent.collectAsState(initial = emptyList())
    val recentSales by repository.sales.collectAsState(initial = emptyList())
    val recentExpenses by repository.expenses.collectAsState(initial = emptyList())
    val customers by repository.customers.collectAsState(initial = emptyList())
    val openingAccounts by repository.openingAccounts.collectAsState(initial = emptyList())
    val reversibleCollections by repository.reversibleCollections.collectAsState(initial = emptyList())
    val failedChanges by repository.failedChanges.collectAsState(initial = emptyList())
    val pendingSyncCount by repository.pendingCount.collectAsState(initial = 0)
    val syncStateAsState by repository.syncState.collectAsState(initial = null)
    var syncError by remember { mutableStateOf<String?>(null) }
    var pendingMessage by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // Read from the store on each recomposition. canWrite needs a user session, ACTIVE write
    // access for this device key, and a sync state that the policy accepts for the current
    // generation.
    val generation = secureStore.session()?.let {
        SyncGeneration(it.datasetEpoch, it.writerEpoch, it.authEpoch)
    }
    val canWrite = secureStore.userSession() != null &&
        secureStore.writeAccess(keyStore.publicJwk().thumbprint()) == WriteAccess.ACTIVE &&
        SyncStatePolicy.allowsNewWrites(syncStateAsState, generation)
    // These flags reset when user, shop or device changes, so a new account always goes through
    // the loading stage again.
    var initialSyncComplete by remember(
        restored.session.userId,
        restored.session.shopId,
        restored.session.deviceId,
    ) { mutableStateOf(false) }
    // Only increased by the retry button; the change restarts the setup effect below.
    var mutationIdsRevision by remember(
        restored.session.userId,
        restored.session.shopId,
        restored.session.deviceId,
    ) { mutableIntStateOf(0) }
    var recoveryNotice by remember(
        restored.session.userId,
        restored.session.shopId,
        restored.session.deviceId,
    ) { mutableStateOf<String?>(null) }
    // A ledger database from before per-account storage must be acknowledged once.
    val legacyDatabasePresent = remember { context.getDatabasePath("daybook.db").isFile }
    // Starts dismissed when no legacy file exists, so the notice only appears when the old
    // database is present.
    var databaseNoticeDismissed by remember(
        restored.session.userId,
        restored.session.shopId,
        restored.session.deviceId,
    ) { mutableStateOf(!legacyDatabasePresent) }
    // Runs in a fixed order: reconcile sync state for the current generation, finish the local
    // migration, clear pending mutation ids, request a profile refresh, then mark setup complete.
    // Any exception stops the rest, so initialSyncComplete stays false and the error text is
    // shown.
    LaunchedEffect(
        restored.session.userId,
        restored.session.shopId,
        restored.session.deviceId,
        mutationIdsRevision,
    ) {
        runCatching {
            val session = secureStore.session()
            if (session != null) {
                dbFile.reconcileSyncState(
                    SyncGeneration(session.datasetEpoch, session.writerEpoch, session.authEpoch),
                )
            }
            val migration = LocalLedgerMigration(dbFile, api, receiptAttachmentRepository)
            // The migration's result becomes the recovery notice, which is listed first among the
            // ledger notices.
            recoveryNotice = migration.ensureComplete(restored.session.userId, restored.session.shopId)
            secureStore.clearPendingMutationIds(scopeKey)
            shopProfileRefreshAttempt += 1
            initialSyncComplete = true
        }.onFailure {
            // A fixed message is used when the exception has no message, so the loading screen
            // always shows some text.
            syncError = it.message ?: "장부를 기기로 옮기지 못했습니다. 서버 자료는 그대로 보존됩니다."
        }
    }
    val writeAccessLifecycle = LocalLifecycleOwner.current
    // Does nothing until setup completes. repeatOnLifecycle runs the sync only while the screen is
    // resumed, cancels it on pause and starts it again on resume.
    LaunchedEffect(syncCoordinator, initialSyncComplete, writeAccessLifecycle) {
        if (!initialSyncComplete) return@LaunchedEffect
        var lastFailure: Throwable? = null
        var reportedError: String? = null
        writeAccessLifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            try {
                syncCoordinator.runWhileActive()
                // Clears the error only if it is still the one this loop reported. For example, if
                // the loop reported "offline" and another screen then set "quota", a later success
                // leaves "quota" in place.
                if (syncError == reportedError) syncError = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Only a new message is shown. The same failure repeated on every resume does not
                // reset the error text.
                if (e.message != lastFailure?.message) {
                    reportedError = e.message
                    syncError = reportedError
                }
                lastFailure = e
            }
        }
    }
    // Remembers the last photo handed to chat for this scope, so the same photo does not reopen
    // the chat on every restart of the effect below.
    var requestedPhotoId by remember(scopeKey) { mutableStateOf<String?>(null) }
    LaunchedEffect(
        initialSyncComplete,
        pendingPhoto?.id,
        pendingPhoto?.phase,
        incomingCameraReply?.requestId,
        scopeKey,
    ) {
        val photoState = receiptPhotoState
        if (!initialSyncComplete || photoState == null) return@LaunchedEffect
        val photo = pendingPhoto
        val hasSelection = photoState.hasSelection(scopeKey)
        // A pending photo takes precedence. Without one, the last selected chat and its selection
        // are used.
        val chatId = if (photo != null) photo.chatId else photoState.lastSelectionChatId(scopeKey)
        val photoId = photo?.id ?: if (hasSelection) photoState.selection(scopeKey, chatId) else null
        val shouldResume = photoCoordinator?.shouldResumePhoto(scopeKey, chatId) == true
        // && binds before ||, so this stops when there is no photo, or when the photo was already
        // requested and no resume is due. For example, photo p1 already requested with
        // shouldResume false stops here; with shouldResume true it goes on.
        if (photoId == null || photoId == requestedPhotoId && !shouldResume) return@LaunchedEffect
        try {
            // The chat is only fetched when a different one is active. A null chatId clears the
            // active chat and its transient state.
            if (assistantSharedSession.activeChat?.id != chatId) {
                val detail = if (chatId == null) null else api.assistantChat(chatId)
                assistantSharedSession.clearTransient()
                assistantSharedSession.activeChat = detail?.chat
                if (detail != null) {
                    assistantSharedSession.replaceConversation(detail.chat.id, detail.turns)
                }
            }
            requestedPhotoId = photoId
            selectAssistantMode(AssistantMode.CHAT)
            // Startup entry is only marked complete when a resume was due and the coordinator
            // accepts the return.
            if (shouldResume && photoCoordinator?.consumePhotoReturn(scopeKey, chatId) == true) {
                onStartupEntryComplete()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Failures other than cancellation show a message in the receipt chat and do not go
            // further.
            receiptChatController.reportError("촬영한 사진은 보관되어 있어요. 원래 대화를 다시 열어 주세요.")
        }
    }
    // Loading stage. The spinner is hidden once an error exists. Retry clears the error and
    // increases the revision, which restarts the setup effect; the logout button goes to login.
    if (!initialSyncComplete) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (syncError == null) {
                    CircularProgressIndicator()
                }
                Text(
                    syncError ?: "장부를 기기에 보관하는 중…",
                    Modifier.padding(top = 12.dp),
                )
                if (syncError != null) {
                    Button(
                        onClick = { syncError = null; mutationIdsRevision++ },
                        modifier = Modifier.padding(top = 12.dp),
                    ) { Text("다시 시도") }
                    TextButton(onClick = { requireLogin("로그인 화면으로 돌아갔습니다.") }) { Text("로그아웃") }
                }
            }
        }
        // Returning here keeps the dialog and the main screen from composing until setup succeeds.
        return
    }
    // onDismissRequest does nothing, so tapping outside cannot close the notice; only the confirm
    // button sets it dismissed.
    if (!databaseNoticeDismissed) {
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = { databaseNoticeDismissed = true }) { Text("확인") }
            },
            title = { Text("이전 장부 안내") },
            text = {
                Text("이 기기에 이전 방식으로 보관된 장부가 있어요. 로그인한 계정의 장부는 따로 보관돼요.")
            },
        )
        // Holds the main screen back until the legacy notice is acknowledged.
        return
    }
    var savedNotice by remember(scopeKey) { mutableStateOf(false) }
    var savedNoticeMessage by remember(scopeKey) { mutableStateOf("저장했어요. 장부에서 확인해 보세요.") }
    val taxFormState = rememberTaxFormWorkspaceState(api, scopeKey)
    val incomeTaxFormState = rememberIncomeTaxFormWorkspaceState(api, scopeKey)
    val vatPreviewState = rememberJoytaxVatPreviewState(api, scopeKey)
    // The token changes on every save, so the timer below restarts even when the notice is already
    // showing.
    var savedNoticeToken by remember(scopeKey) { mutableLongStateOf(0L) }
    var extraScreen by remember(scopeKey) { mutableStateOf<String?>(null) }
    var settingsChatTarget by remember(scopeKey) { mutableStateOf<String?>(null) }
    var moreMenuOpen by remember(scopeKey) { mutableStateOf(false) }
    var pendingEntryNotice by remember(scopeKey) { mutableStateOf<String?>(null) }
    // A buffered channel lets entry requests be sent without waiting for LedgerApp to collect
    // them.
    val entryRequester = remember(scopeKey) { Channel<Unit>(Channel.BUFFERED) }
    val effectiveEvidenceRecords by repository.effectiveEvidenceRecords.collectAsState(initial = emptyList())
    // The recovery notice, if any, comes first, followed by notices built from balances, sales and
    // expenses, evidence records and failed changes.
    val notices = listOfNotNull(recoveryLedgerNotice(recoveryNotice)) +
        ledgerNotices(balances, recentSales + recentExpenses, effectiveEvidenceRecords, failedChanges)
    val (readNoticeIds, setReadNoticeIds) = rememberNoticeReadState(scopeKey)
    val entryState = remember(scopeKey) { LedgerEntryState() }
    // The first two callbacks open notifications or settings. Each clears the entry form and
    // switches the assistant to manual first.
    val navigation = ExtraScreenNavigation(
        {
            entryState.reset()
            selectAssistantMode(AssistantMode.MANUAL)
            extraScreen = "notifications"
        },
        {
            entryState.reset()
            selectAssistantMode(AssistantMode.MANUAL)
            extraScreen = "settings"
        },
        {
            // Back only acts when an extra screen is open, so it does not reset the entry form or
            // the mode from the main ledger.
            if (extraScreen != null) {
                extraScreen = null
                entryState.reset()
                selectAssistantMode(AssistantMode.MANUAL)
            }
        },
    )
    // Asks accessibility settings for a longer timeout when needed, and falls back to 4000 ms when
    // no accessibility manager is available.
    val saveFeedbackTimeout = LocalAccessibilityManager.current
        ?.calculateRecommendedTimeoutMillis(4_000L, containsIcons = false, containsText = true, containsControls = false)
        ?: 4_000L
    // For example, two saves one second apart bump the token, so the message stays for a full
    // timeout after the second save instead of hiding three seconds after it.
    LaunchedEffect(savedNotice, savedNoticeToken, saveFeedbackTimeout) {
        if (savedNotice) {
            delay(saveFeedbackTimeout)
            savedNotice = false
        }
    }
    // The saved message is given only while the notice is active; otherwise null is passed and
    // nothing is shown. The settings chat request clears its target once it is handled.
    CompositionLocalProvider(
        LocalSettingsChatRequest provides SettingsChatRequest(settingsChatTarget) { settingsChatTarget = null },
        LocalLedgerTaxDefaults provides taxDefaultsContext,
        LocalExtraScreenNavigation provides navigation,
        LocalBusinessRegistrationWorkspace provides businessRegistrationWorkspace,
        LocalLedgerNoticeNavigation provides LedgerNoticeNavigation(
            scopeKey,
            notices,
            readNoticeIds,
            setReadNoticeIds,
            navigation.onNotifications,
            if (savedNotice) savedNoticeMessage else null,
        ),
    ) {
        // Every service, flow value and hoisted state is passed here, each with its change
        // callback, so state changes made in LedgerApp come back to the variables above.
        LedgerApp(
            api = api,
            restored = restored,
            requireLogin = requireLogin,
            loggedOut = loggedOut,
            scopeKey = scopeKey,
            secureStore = secureStore,
            keyStore = keyStore,
            database = dbFile,
            context = context,
            repository = repository,
            localDataApi = localDataApi,
            attachmentRepository = receiptAttachmentRepository,
            recurringTemplateRepository = recurringTemplateCreateRepository,
            sync = syncCoordinator,
            coroutineScope = coroutineScope,
            displayPreferencesStore = displayPreferencesStore,
            assistantSharedSession = assistantSharedSession,
            assistantMode = assistantMode,
            onSelectAssistantMode = { selectAssistantMode(it) },
            assistantActionSnapshot = assistantActionSnapshotFor,
            receiptChat = receiptChatController,
            businessRegistrationWorkspace = businessRegistrationWorkspace,
            businessRegistrationPhotoCoordinator = businessRegistrationPhotoCoordinator,
            returnedBusinessSource = returnedBusinessSource,
            entryState = entryState,
            entryRequests = entryRequester,
            navigation = navigation,
            extraScreen = extraScreen,
            onExtraScreenChange = { extraScreen = it },
            onOpenSettingsChat = { settingsChatTarget = it },
            notices = notices,
            readNoticeIds = readNoticeIds,
            onReadNoticeIdsChange = setReadNoticeIds,
            onSaved = { message ->
                savedNoticeMessage = message
                savedNoticeToken += 1
                savedNotice = true
            },
            startupEntryPending = startupEntryPending,
            onStartupEntryComplete = onStartupEntryComplete,
            idleEntryPending = idleEntryPending,
            onIdleEntryComplete = onIdleEntryComplete,
            canWrite = canWrite,
            moreMenuOpen = moreMenuOpen,
            onMoreMenuOpenChange = { moreMenuOpen = it },
            pendingEntryNotice = pendingEntryNotice,
            onPendingEntryNoticeChange = { pendingEntryNotice = it },
            pendingMessage = pendingMessage,
            onPendingMessageChange = { pendingMessage = it },
            syncError = syncError,
            onSyncErrorChange = { syncError = it },
            onRefreshTaxDefaults = { shopProfileRefreshAttempt += 1 },
            businessDate = currentDate,
            summary = summary,
            balances = balances,
            recent = recent,
            recentSales = recentSales,
            recentExpenses = recentExpenses,
            customers = customers,
            openingAccounts = openingAccounts,
            reversibleCollections = reversibleCollections,
            failedChanges = failedChanges,
            pendingSyncCount = pendingSyncCount,
            syncState = syncStateAsState,
            taxFormState = taxFormState,
            incomeTaxFormState = incomeTaxFormState,
            vatPreviewState = vatPreviewState,
        )
    }
}
