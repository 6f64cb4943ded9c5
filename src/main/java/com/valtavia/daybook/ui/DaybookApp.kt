/*
 * Hosts the Daybook app's root state and decides which access gate the user sees at launch and
 * after changes. It builds the device key store, session store, API client and license verifier
 * once and shares them with the content tree. The stored enrollment fixes the first gate: ACTIVE
 * starts a user check, anything else asks for device setup. An effect then restores the signed-in
 * user, mapping network and identity failures to specific gates. It also derives an
 * assisted-activation pairing code while enrollment is pending.
 */
package com.valtavia.daybook.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.valtavia.daybook.BuildConfig
import com.valtavia.daybook.data.AssistantActionCommitSnapshot
import com.valtavia.daybook.data.AssistantActionRuntimeContext
import com.valtavia.daybook.data.CollectionRecord
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.EffectiveDocumentEvidence
import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerDatabaseFactory
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LedgerSummary
import com.valtavia.daybook.data.LocalAccountScope
import com.valtavia.daybook.data.LocalLedgerMigration
import com.valtavia.daybook.data.OpeningAccount
import com.valtavia.daybook.data.PendingChangeEntity
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.data.RecurringTemplateCreateRepository
import com.valtavia.daybook.data.SyncGeneration
import com.valtavia.daybook.data.SyncStateEntity
import com.valtavia.daybook.data.SyncStatePolicy
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.data.reconcileSyncState
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.BusinessRegistrationRecognitionCoordinator
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.DeviceTerminalPolicy
import com.valtavia.daybook.network.LocalDataApi
import com.valtavia.daybook.network.LocalRecurringApi
import com.valtavia.daybook.network.LocalTaxApi
import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.security.AppContext
import com.valtavia.daybook.security.AppSigningCertificate
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.LicenseVerifier
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserSessionRejected
import com.valtavia.daybook.security.UserSessionSnapshot
import com.valtavia.daybook.security.WriteAccess
import com.valtavia.daybook.sync.SyncCoordinator
import com.valtavia.daybook.sync.SyncRuntime
import com.valtavia.daybook.sync.cancelPeriodicSync
import com.valtavia.daybook.sync.schedulePeriodicSync
import com.valtavia.daybook.ui.assistant.AppChatTool
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.assistant.AssistantModePolicy
import com.valtavia.daybook.ui.assistant.AssistantModeShell
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.BusinessRegistrationChatController
import com.valtavia.daybook.ui.assistant.CalculatorAppChatTool
import com.valtavia.daybook.ui.assistant.LedgerAppChatTool
import com.valtavia.daybook.ui.assistant.LocalReceiptChatPhotoCoordinator
import com.valtavia.daybook.ui.assistant.ReadAppChatTool
import com.valtavia.daybook.ui.assistant.ReceiptChatController
import com.valtavia.daybook.ui.assistant.ReceiptChatStore
import com.valtavia.daybook.ui.assistant.RecurringAppChatTool
import com.valtavia.daybook.ui.assistant.SettingsAppChatTool
import com.valtavia.daybook.ui.assistant.TaxAppChatTool
import com.valtavia.daybook.ui.assistant.UnsupportedAppChatTool
import com.valtavia.daybook.ui.assistant.UtilityAppChatTool
import com.valtavia.daybook.ui.assistant.rememberAssistantSharedSession
import com.valtavia.daybook.ui.components.LedgerWorkspaceFrame
import com.valtavia.daybook.ui.components.SecondaryScreenFrame
import com.valtavia.daybook.ui.components.UserFacingFlow
import com.valtavia.daybook.ui.components.userFacingFailure
import com.valtavia.daybook.ui.screens.AccountIdentityScreen
import com.valtavia.daybook.ui.screens.ActivationCardScreen
import com.valtavia.daybook.ui.screens.AssistantScreen
import com.valtavia.daybook.ui.screens.AssistedActivationHandoff
import com.valtavia.daybook.ui.screens.BusinessRegistrationPhotoCoordinator
import com.valtavia.daybook.ui.screens.BusinessRegistrationWorkspace
import com.valtavia.daybook.ui.screens.DeviceActivationScreen
import com.valtavia.daybook.ui.screens.EvidenceReviewScreen
import com.valtavia.daybook.ui.screens.ExtraScreenNavigation
import com.valtavia.daybook.ui.screens.IdleStartupEntryDialog
import com.valtavia.daybook.ui.screens.IncomeTaxFormWorkspace
import com.valtavia.daybook.ui.screens.IncomeTaxFormWorkspaceState
import com.valtavia.daybook.ui.screens.JoytaxVatPreviewState
import com.valtavia.daybook.ui.screens.JoytaxVatPreviewWorkspace
import com.valtavia.daybook.ui.screens.LedgerEntryState
import com.valtavia.daybook.ui.screens.LedgerNotice
import com.valtavia.daybook.ui.screens.LedgerNoticeCategory
import com.valtavia.daybook.ui.screens.LedgerNoticeNavigation
import com.valtavia.daybook.ui.screens.LedgerNotificationsScreen
import com.valtavia.daybook.ui.screens.LedgerSheet
import com.valtavia.daybook.ui.screens.LedgerTaxDefaultsContext
import com.valtavia.daybook.ui.screens.LocalBusinessRegistrationPhotoCoordinator
import com.valtavia.daybook.ui.screens.LocalBusinessRegistrationWorkspace
import com.valtavia.daybook.ui.screens.LocalExtraScreenNavigation
import com.valtavia.daybook.ui.screens.LocalLedgerNoticeNavigation
import com.valtavia.daybook.ui.screens.LocalLedgerTaxDefaults
import com.valtavia.daybook.ui.screens.LocalOnelCreditsController
import com.valtavia.daybook.ui.screens.LocalSettingsChatRequest
import com.valtavia.daybook.ui.screens.OnelCreditsDetailsHost
import com.valtavia.daybook.ui.screens.OnelCreditsProvider
import com.valtavia.daybook.ui.screens.OnelCreditsUiState
import com.valtavia.daybook.ui.screens.ProductToolsScreen
import com.valtavia.daybook.ui.screens.RedesignedCreditScreen
import com.valtavia.daybook.ui.screens.RedesignedExpensesScreen
import com.valtavia.daybook.ui.screens.RedesignedHomeScreen
import com.valtavia.daybook.ui.screens.RedesignedSettingsScreen
import com.valtavia.daybook.ui.screens.ReturnedBusinessSource
import com.valtavia.daybook.ui.screens.SalesScreen
import com.valtavia.daybook.ui.screens.SettingsChatRequest
import com.valtavia.daybook.ui.screens.SheetAction
import com.valtavia.daybook.ui.screens.ShopProfileDefaultsPolicy
import com.valtavia.daybook.ui.screens.ShopProfileDefaultsState
import com.valtavia.daybook.ui.screens.StartupEntryScreen
import com.valtavia.daybook.ui.screens.TaxFormScreen
import com.valtavia.daybook.ui.screens.TaxFormWorkspaceState
import com.valtavia.daybook.ui.screens.UserIdentityScreen
import com.valtavia.daybook.ui.screens.checkedNetSales
import com.valtavia.daybook.ui.screens.identityFailureMessage
import com.valtavia.daybook.ui.screens.ledgerNotices
import com.valtavia.daybook.ui.screens.recoveryLedgerNotice
import com.valtavia.daybook.ui.screens.rememberIncomeTaxFormWorkspaceState
import com.valtavia.daybook.ui.screens.rememberJoytaxVatPreviewState
import com.valtavia.daybook.ui.screens.rememberNoticeReadState
import com.valtavia.daybook.ui.screens.rememberTaxFormWorkspaceState
import com.valtavia.daybook.ui.theme.DaybookTheme
import com.valtavia.daybook.ui.theme.DisplayPreferencesStore
import com.valtavia.daybook.ui.theme.rememberDisplayPreferencesStore
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The pending and completion callbacks are passed unchanged to the content, which owns when entry
 * counts as complete.
 */
@Composable
@Suppress("LongParameterList", "LongMethod", "CognitiveComplexMethod", "CyclomaticComplexMethod")
fun DaybookApp(
    startupEntryPending: Boolean = true,
    onStartupEntryComplete: () -> Unit = {},
    idleEntryPending: Boolean = false,
    onIdleEntryComplete: () -> Unit = {},
) {
    val context = LocalContext.current
    val resolver = context.contentResolver
    // Runs on every recomposition, so the shared resolver is set again each time this function
    // recomposes.
    AppContext.setResolver(resolver)
    // Each remember block builds its object once per composition, so the API and verifier keep the
    // same key store and session store.
    val deviceKeyStore = remember { DeviceKeyStore() }
    val sessionStore = remember { SecureSessionStore(context) }
    val api = remember {
        DaybookApi(
            deviceKeyStore,
            sessionStore,
            signingCertificateSha256 = { AppSigningCertificate.installedSha256(context) },
        )
    }
    val licenseVerifier = remember { LicenseVerifier(deviceKeyStore) }
    // The session store is read once; later enrollment changes reach this function only through
    // writes to this state from the content.
    val enrollmentSnapshot = remember { mutableStateOf(sessionStore.enrollment()) }
    // Only the starting value depends on enrollment; after that the effect and the content replace
    // the gate.
    val gateState = remember {
        mutableStateOf<AccessGate>(
            if (enrollmentSnapshot.value?.status == "ACTIVE") AccessGate.CheckingUser else AccessGate.DeviceRequired,
        )
    }
    val gateMessage = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val approvalPolling = remember { mutableStateOf(false) }
    val approvalPollingJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    // Is a key of the restore effect, so changing it runs the restore again.
    val pendingSyncCount = remember { mutableIntStateOf(0) }

    val enrollment = enrollmentSnapshot.value
    // A pairing code is made only for PENDING enrollment; any exception from the handoff or the
    // key lookup gives null instead of failing composition.
    val assistedActivationCode =
        enrollment
            ?.takeIf { it.status == "PENDING" }
            ?.let { pending ->
                runCatching {
                    AssistedActivationHandoff.pairingCodeForLiveKey(
                        requestId = pending.requestId,
                        enrollmentThumbprint = pending.thumbprint,
                        liveThumbprint = deviceKeyStore.publicJwk().thumbprint(),
                    )
                }.getOrNull()
            }
    val enrollmentStatus = enrollment?.status
    // Restores the signed-in user whenever the enrollment status or the retry counter changes.
    LaunchedEffect(enrollmentStatus, pendingSyncCount.intValue) {
        // Only ACTIVE enrollment has a user to restore.
        if (enrollmentSnapshot.value?.status != "ACTIVE") return@LaunchedEffect
        // Once authenticated, a change of either key does not call the server again.
        if (gateState.value is AccessGate.Authenticated) return@LaunchedEffect
        gateState.value = AccessGate.CheckingUser
        try {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val network = connectivity?.activeNetwork
            val capabilities = network?.let { connectivity?.getNetworkCapabilities(it) }
            // False when there is no active network or its capabilities are unavailable, so no
            // request is made.
            val hasInternet =
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            if (!hasInternet) {
                gateState.value = AccessGate.ConnectionRequired("인터넷 연결 후 다시 시도해 주세요.")
            } else {
                gateState.value = AccessGate.Authenticated(api.restoreUser())
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            val registrationId = enrollmentSnapshot.value?.registrationId
            gateState.value =
                when {
                    // Checked before the login rule, so an error matching both leads to device
                    // review.
                    SessionRestorePolicy.requiresDeviceReview(throwable) -> {
                        AccessGate.DeviceReviewRequired(
                            message =
                                if (SessionRestorePolicy.mayMoveRegisteredDevice(throwable)) {
                                    "이 계정의 사용 기기가 변경되었습니다. 등록된 이 기기에서 다시 로그인하면 사용 권한을 옮길 수 있습니다."
                                } else {
                                    identityFailureMessage(throwable)
                                },
                            canLogin =
                                registrationId != null &&
                                    SessionRestorePolicy.mayMoveRegisteredDevice(throwable),
                        )
                    }
                    SessionRestorePolicy.requiresLogin(throwable) -> {
                        AccessGate.LoginRequired(
                            message =
                                if (throwable is UserAuthenticationRequired) null else identityFailureMessage(throwable),
                        )
                    }
                    else -> AccessGate.ConnectionRequired("서버에 연결하지 못했습니다. 인터넷 연결 후 다시 시도해 주세요.")
                }
        }
    }

    DaybookTheme {
        // The content gets the mutable states themselves, so its writes to the enrollment or the
        // counter run the restore effect again.
        DaybookAppContent(
            api = api,
            sessionStore = sessionStore,
            deviceKeyStore = deviceKeyStore,
            licenseVerifier = licenseVerifier,
            context = context,
            startupEntryPending = startupEntryPending,
            onStartupEntryComplete = onStartupEntryComplete,
            idleEntryPending = idleEntryPending,
            onIdleEntryComplete = onIdleEntryComplete,
            gateState = gateState,
            enrollmentSnapshot = enrollmentSnapshot,
            approvalPollingJob = approvalPollingJob,
            gateMessage = gateMessage,
            busy = busy,
            scope = scope,
            assistedActivationCode = assistedActivationCode,
            approvalPolling = approvalPolling,
            pendingSyncCount = pendingSyncCount,
        )
    }
}

/**
 * Shows one screen per access gate. The identity helpers write the gate, the message and the busy
 * flag; the restore effect in [DaybookApp] runs again when the enrollment or the retry counter
 * changes.
 */
@Composable
@Suppress("LongParameterList", "LongMethod")
private fun DaybookAppContent(
    api: DaybookApi,
    sessionStore: SecureSessionStore,
    deviceKeyStore: DeviceKeyStore,
    licenseVerifier: LicenseVerifier,
    context: Context,
    startupEntryPending: Boolean,
    onStartupEntryComplete: () -> Unit,
    idleEntryPending: Boolean,
    onIdleEntryComplete: () -> Unit,
    gateState: MutableState<AccessGate>,
    enrollmentSnapshot: MutableState<EnrollmentSnapshot?>,
    approvalPollingJob: MutableState<Job?>,
    gateMessage: MutableState<String?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    assistedActivationCode: String?,
    approvalPolling: MutableState<Boolean>,
    pendingSyncCount: MutableIntState,
) {
    Column(Modifier.fillMaxSize()) {
        if (BuildConfig.DEBUG) {
            Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.error, content = lambda_855284792)
        }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            when (val gate = gateState.value) {
                AccessGate.CheckingUser -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                AccessGate.DeviceRequired -> {
                    val enrollment = enrollmentSnapshot.value
                    // A legacy provisioning request waits for staff approval; every other device
                    // registers with an activation card.
                    if (enrollment?.status == "PENDING") {
                        DeviceActivationScreen(
                            enrollment = enrollment,
                            message = gateMessage.value,
                            busy = busy.value,
                            pairingCode = assistedActivationCode,
                            provision = { ticket, assetReference ->
                                scope.launch {
                                    submitDeviceProvisioning(
                                        approvalPollingJob, approvalPolling, busy, gateMessage, api, ticket,
                                        assetReference ?: "", sessionStore, enrollmentSnapshot,
                                    )
                                }
                            },
                            checkApproval = {
                                scope.launch {
                                    activateApprovedLease(
                                        busy, gateMessage, api, enrollment, licenseVerifier, enrollmentSnapshot,
                                        sessionStore, gateState,
                                    )
                                }
                            },
                            startApprovalPolling = { requestId ->
                                // One poll at a time, and only for the request still on screen.
                                if (!approvalPolling.value && enrollmentSnapshot.value?.requestId == requestId) {
                                    approvalPolling.value = true
                                    approvalPollingJob.value = scope.launch {
                                        approvalPollingLoop(
                                            enrollmentSnapshot, api, licenseVerifier, sessionStore, gateMessage,
                                            gateState, approvalPolling, approvalPollingJob,
                                        )
                                    }
                                }
                            },
                        )
                    } else {
                        ActivationCardScreen(gateMessage.value, busy.value) { card ->
                            scope.launch {
                                registerActivationCard(busy, gateMessage, api, card, sessionStore, enrollmentSnapshot, gateState)
                            }
                        }
                    }
                }
                is AccessGate.LoginRequired -> {
                    val message = gate.message ?: gateMessage.value
                    // A card-registered tablet uses account login and free signup; a legacy
                    // provisioned device signs in or signs up with a shop invite.
                    if (enrollmentSnapshot.value?.registrationId != null) {
                        AccountIdentityScreen(
                            message = message,
                            busy = busy.value,
                            login = { login, password ->
                                scope.launch { submitLogin(busy, gateMessage, api, login, password, gateState) }
                            },
                            signup = { name, email, password, confirmation ->
                                scope.launch {
                                    submitSignup(busy, gateMessage, api, email, password, name, confirmation, gateState)
                                }
                            },
                        )
                    } else {
                        UserIdentityScreen(
                            modifier = Modifier.fillMaxSize(),
                            isVerifying = busy.value,
                            errorMessage = message,
                            onLogin = { email, password ->
                                scope.launch { loginUser(busy, gateMessage, api, email, password, gateState) }
                            },
                            onSignup = { invite, displayName, email, password, confirmation ->
                                scope.launch {
                                    signUp(busy, gateMessage, api, invite, email, displayName, password, confirmation, gateState)
                                }
                            },
                        )
                    }
                }
                is AccessGate.ConnectionRequired -> GateNotice(gate.message) {
                    Button(onClick = { pendingSyncCount.intValue += 1 }, content = lambda1503255870)
                    OutlinedButton(
                        onClick = {
                            runCatching {
                                context.startActivity(
                                    Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }
                        },
                        content = lambda_1990507072,
                    )
                }
                is AccessGate.DeviceReviewRequired -> GateNotice(gate.message) {
                    if (gate.canLogin) {
                        Button(onClick = { gateState.value = AccessGate.LoginRequired() }, content = lambda_416512264)
                    }
                    OutlinedButton(onClick = { pendingSyncCount.intValue += 1 }, content = lambda1870496543)
                }
                is AccessGate.Authenticated -> AuthenticatedLedger(
                    api = api,
                    secureStore = sessionStore,
                    keyStore = deviceKeyStore,
                    verifier = licenseVerifier,
                    restored = gate.restored,
                    requireLogin = { message -> gateState.value = AccessGate.LoginRequired(message) },
                    loggedOut = {
                        cancelPeriodicSync(context)
                        gateState.value = AccessGate.LoginRequired()
                    },
                    startupEntryPending = startupEntryPending,
                    onStartupEntryComplete = onStartupEntryComplete,
                    idleEntryPending = idleEntryPending,
                    onIdleEntryComplete = onIdleEntryComplete,
                )
            }
        }
    }
}

// A gate's message with its buttons below it.
@Composable
private fun GateNotice(message: String, buttons: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message)
        buttons()
    }
}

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
    val assistantModeState = remember(restored.session.userId) {
        mutableStateOf(
            assistantPreferences.getString(
                AssistantModePolicy.preferenceKey(restored.session.userId),
                null,
            ) ?: "MANUAL",
        )
    }
    var assistantModeName by assistantModeState
    val assistantMode = AssistantModePolicy.fromStoredName(assistantModeName)
    // Voice mode listens through the microphone: entering it asks for RECORD_AUDIO while the app
    // does not hold it.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(assistantMode) {
        if (assistantMode == AssistantMode.VOICE &&
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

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
            context = context.applicationContext,
            scopeKey = scopeKey,
            coordinator = BusinessRegistrationRecognitionCoordinator(api, secureStore, scopeKey, restored.session),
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
        state = shopProfileState,
        refresh = { shopProfileRefreshAttempt += 1 },
        onProfileSaved = { profile: JSONObject ->
            val shopId = restored.session.shopId
            shopProfileState = runCatching {
                ShopProfileDefaultsPolicy.loaded(shopProfileState, shopId, profile)
            }.getOrElse { ShopProfileDefaultsPolicy.failed(shopProfileState, shopId) }
        },
        onProfileChangeStarted = {
            shopProfileState = ShopProfileDefaultsPolicy.loading(shopProfileState, restored.session.shopId)
        },
        onProfileChangeFailed = {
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
    val syncErrorState = remember { mutableStateOf<String?>(null) }
    var syncError by syncErrorState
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
            // The periodic sync work runs while an account is signed in; logout cancels it.
            schedulePeriodicSync(context)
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
        // The last check time outlives a pause, so a resume does not force a new check.
        val lastCheck = Ref.ObjectRef<Long?>()
        val shownStop = Ref.ObjectRef<String?>()
        writeAccessLifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            try {
                watchWriteAccess(syncCoordinator, lastCheck, shownStop, syncErrorState)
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
    val savedNoticeState = remember(scopeKey) { mutableStateOf(false) }
    var savedNotice by savedNoticeState
    val savedNoticeMessageState = remember(scopeKey) { mutableStateOf("저장했어요. 장부에서 확인해 보세요.") }
    var savedNoticeMessage by savedNoticeMessageState
    val taxFormState = rememberTaxFormWorkspaceState(api, scopeKey)
    val incomeTaxFormState = rememberIncomeTaxFormWorkspaceState(api, scopeKey)
    val vatPreviewState = rememberJoytaxVatPreviewState(api, scopeKey)
    // The token changes on every save, so the timer below restarts even when the notice is already
    // showing.
    var savedNoticeToken by remember(scopeKey) { mutableLongStateOf(0L) }
    val extraScreenState = remember(scopeKey) { mutableStateOf<String?>(null) }
    var extraScreen by extraScreenState
    val settingsChatTargetState = remember(scopeKey) { mutableStateOf<String?>(null) }
    var settingsChatTarget by settingsChatTargetState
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
    // Opening a sheet clears the notice of an earlier save.
    LaunchedEffect(entryState.action) { showSavedNotice(entryState.action, savedNoticeState, savedNoticeMessageState) }
    // Notifications and evidence open as extra screens in manual mode; voice closes any extra
    // screen. Each asks an open entry sheet to leave first.
    val navigation = ExtraScreenNavigation(
        { authenticatedLedgerLambda101_0(entryState, assistantMode, assistantPreferences, restored, assistantModeState, extraScreenState) },
        { authenticatedLedgerLambda102_0(entryState, assistantMode, assistantPreferences, restored, assistantModeState, extraScreenState) },
        { authenticatedLedgerLambda103_0(entryState, extraScreenState, assistantMode, assistantPreferences, restored, assistantModeState) },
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
            assistantModeState = assistantModeState,
            assistantPreferences = assistantPreferences,
            onSelectAssistantMode = { selectAssistantMode(it) },
            assistantActionSnapshot = assistantActionSnapshotFor,
            receiptChat = receiptChatController,
            businessRegistrationWorkspace = businessRegistrationWorkspace,
            businessRegistrationPhotoCoordinator = businessRegistrationPhotoCoordinator,
            returnedBusinessSource = returnedBusinessSource,
            entryState = entryState,
            entryRequests = entryRequester,
            navigation = navigation,
            extraScreen = extraScreenState,
            settingsChatRequest = settingsChatTargetState,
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
            syncError = syncErrorState,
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

/*
 * Renders the signed-in ledger UI. It first starts effects tied to the business workspace, the
 * returned photo source and the entry action. It then picks exactly one layout: the startup entry
 * screen, a secondary extra screen, or the main workspace frame with its sheet, assistant panel
 * and chat tools. The first two branches return early, so the chat tools, request collection,
 * credits host and pending-auth dialog exist only in the workspace branch. Shared MutableState
 * parameters such as extraScreenState, entryState and assistantModeState are written by the helper
 * calls. Each recomposition reads those writes back to switch layouts.
 */
// Content of the authenticated ledger: startup entry, extra screens, the app chat tools
// and the main workspace frame.
@Composable
private fun AuthenticatedLedgerContent(
    scopeKey: String,
    businessWorkspace: BusinessRegistrationWorkspace,
    photoCoordinator: BusinessRegistrationPhotoCoordinator?,
    returnedSource: ReturnedBusinessSource?,
    extraScreenState: MutableState<String?>,
    mode: AssistantMode,
    assistantModeState: MutableState<String>,
    preferences: SharedPreferences,
    user: RestoredUser,
    onLeaveScreen: () -> Unit,
    onDismissIdleStartup: () -> Unit,
    entryState: LedgerEntryState,
    customerSearchPending: MutableState<Boolean>,
    customerSearch: MutableState<String>,
    showIdleStartup: Boolean,
    showStartupEntry: Boolean,
    notices: List<LedgerNotice>,
    canEnterStore: Boolean,
    scope: CoroutineScope,
    syncCoordinator: SyncCoordinator,
    store: SecureSessionStore,
    requireLogin: (String) -> Unit,
    api: DaybookApi,
    loggedOut: () -> Unit,
    readNoticeIds: Set<String>,
    onReadNoticeIdsChange: (Set<String>) -> Unit,
    creditsDetailsState: MutableState<Boolean>,
    localDataApi: LocalDataApi,
    repository: LedgerRepository,
    displayPreferencesStore: DisplayPreferencesStore,
    chatRequests: Channel<JSONObject>,
    pendingAuthState: MutableState<JSONObject?>,
    sharedSessionState: AssistantSharedSessionState,
    extraNavigation: ExtraScreenNavigation,
    settingsChatRequest: MutableState<String?>,
    database: LedgerDatabase,
    context: Context,
    receiptController: ReceiptChatController,
    businessDateState: State<LocalDate>,
    overviewState: State<LedgerSummary>,
    salesState: State<List<DocumentEntity>>,
    receiptRepository: ReceiptAttachmentRepository,
    expensesState: State<List<DocumentEntity>>,
    syncErrorState: MutableState<String?>,
    logoutMessageState: MutableState<String?>,
    keyStore: DeviceKeyStore,
    settingsChangeCount: MutableIntState,
    customerSearchFocusRequest: MutableLongState,
    balancesState: State<List<CustomerBalance>>,
    receiptDashboardIsActive: () -> Boolean,
    taxFormState: TaxFormWorkspaceState,
    incomeTaxFormState: IncomeTaxFormWorkspaceState,
    vatPreviewState: JoytaxVatPreviewState,
    recurringRepository: RecurringTemplateCreateRepository,
    recentState: State<List<LedgerActivity>>,
    customersState: State<List<CustomerListItem>>,
    openingsState: State<List<OpeningAccount>>,
    collectionsState: State<List<CollectionRecord>>,
    failedChangesState: State<List<PendingChangeEntity>>,
    pendingCountState: State<Int>,
    syncStateState: State<SyncStateEntity?>,
    onSaved: (String) -> Unit,
) {
    // Every navigation helper below shares this object, and its page chooses the workspace page
    // and whether a close button is offered.
    val navigation = rememberDaybookNavigationState(scopeKey)
    // Keyed only on the workspace instance, so the call runs once per instance; it is cancelled
    // and relaunched if a different workspace is passed in.
    LaunchedEffect(businessWorkspace) {
        RecoverWorkspaceAction(businessWorkspace)()
    }
    // Relaunches whenever the coordinator, the returned source or the user changes, and cancels
    // the run already in flight. All the navigation and mode state is passed along because the
    // helper may move the user to another page.
    LaunchedEffect(photoCoordinator, returnedSource, scopeKey) {
        BusinessPhotoReturnHandler(
            photoCoordinator, scopeKey, navigation, businessWorkspace, onLeaveScreen, onDismissIdleStartup,
            extraScreenState, mode, preferences, user, assistantModeState,
        ).run()
    }
    // Read once per composition and used by both the extra screen frame and the workspace frame.
    val page = navigation.page
    val action = entryState.action
    // Restarts on every change of the entry action, including a change to null, so the draft and
    // result states are handed over again for each opened or closed sheet.
    LaunchedEffect(action) {
        authenticatedLedgerSyncSheet(action, customerSearchPending, customerSearch)
    }
    // The idle dialog is drawn independently of the branches below and does not return, so one of
    // those layouts still composes under it.
    if (showIdleStartup) {
        IdleStartupEntryDialog(onDismissIdleStartup) {
            AuthenticatedStartupContent(
                user, notices, onDismissIdleStartup, canEnterStore, entryState, extraScreenState, navigation, mode,
                assistantModeState, preferences, extraNavigation, businessDateState, overviewState, salesState,
                readNoticeIds,
            )
        }
    }
    // An open extra screen takes priority over the startup screen even while showStartupEntry is
    // true.
    if (showStartupEntry && extraScreenState.value == null) {
        val displayName = user.session.displayName
        val businessDate = businessDateState.value
        // Net sales of the previous business day, only when the overview has sales at all.
        val previousDaySales = if (overviewState.value.sales != null) {
            // Matching compares strings, and LocalDate.toString gives ISO yyyy-MM-dd text, so only
            // documents whose businessDate is stored in that same form count toward the previous
            // day.
            checkedNetSales(
                salesState.value.filter { document ->
                    document.businessDate == businessDateState.value.minusDays(1L).toString()
                },
            )
        } else {
            null
        }
        // Counts only notices whose id is not dismissed: five notices with two of their ids
        // dismissed give three. A dismissed id that matches no notice does not lower the count.
        val unreadNoticeCount = notices.count { !readNoticeIds.contains(it.id) }
        // The six callbacks are positional, so their order must match the screen's parameters:
        // primary entry, home, VAT, voice, settings, notifications.
        StartupEntryScreen(
            displayName,
            businessDate,
            previousDaySales,
            unreadNoticeCount,
            {
                // With store access the sale sheet is opened before navigating home. Without it no
                // sheet is opened and the user is sent to settings instead.
                if (canEnterStore) {
                    entryState.open(SheetAction.Sale)
                    enter(navigation, onLeaveScreen, mode, preferences, user, assistantModeState, Page.HOME)
                } else {
                    enter(navigation, onLeaveScreen, mode, preferences, user, assistantModeState, Page.SETTINGS)
                }
            },
            { enter(navigation, onLeaveScreen, mode, preferences, user, assistantModeState, Page.HOME) },
            { enter(navigation, onLeaveScreen, mode, preferences, user, assistantModeState, Page.VAT) },
            {
                // Only this callback passes an explicit AssistantMode.VOICE; the others leave the
                // mode argument at its default.
                enter(
                    navigation, onLeaveScreen, mode, preferences, user, assistantModeState, Page.HOME, AssistantMode.VOICE,
                )
            },
            { enter(navigation, onLeaveScreen, mode, preferences, user, assistantModeState, Page.SETTINGS) },
            { extraScreenState.value = "NOTIFICATIONS" },
        )
        // Returning here skips the chat tool registration and request collection below, so chat
        // requests are not collected while the startup screen is shown.
        return
    }
    if (extraScreenState.value != null) {
        // Back is intercepted only when no sheet action is open. Clearing the key lands on the
        // startup screen or the workspace on the next composition.
        BackHandler(action == null) { extraScreenState.value = null }
        // Extra screens always get AssistantMode.MANUAL, whatever the current mode is.
        SecondaryScreenFrame(
            page,
            AssistantMode.MANUAL,
            canEnterStore,
            { authenticatedLedgerCloseExtraScreen(onLeaveScreen, entryState, extraScreenState) },
            { selected: Page ->
                onPageSelected(
                    onLeaveScreen, extraScreenState, entryState, navigation, mode, preferences, user,
                    assistantModeState, selected,
                )
            },
            { selected: AssistantMode ->
                onModeSelected(
                    onLeaveScreen, extraScreenState, mode, entryState, preferences, user, assistantModeState, selected,
                )
            },
        ) {
            PanelContent(
                notices, readNoticeIds, { notice -> onReadNoticeIdsChange(readNoticeIds + notice.id) }, extraScreenState, onLeaveScreen, entryState, mode,
                assistantModeState, preferences, user, navigation, repository, receiptRepository, canEnterStore,
                expensesState,
            )
        }
        // Like the startup branch, this return leaves the workspace effects, tools and dialogs
        // uncomposed.
        return
    }
    // The handler learns whether a sheet is open, and mode changes made through it go through
    // selectAssistantMode.
    DaybookNavigationBackHandler(navigation, mode, action != null) { selected: AssistantMode ->
        selectAssistantMode(mode, preferences, user, assistantModeState, selected)
    }
    // Both callbacks are rebuilt on each composition and hand their busy flag to the helper
    // together with the scope that launches the work.
    val onSync: () -> Unit = { scope.launch { syncNowAndReport(syncCoordinator, store, syncErrorState, requireLogin) } }
    val onLogout: () -> Unit = { scope.launch { logoutAndReport(api, logoutMessageState, loggedOut) } }
    // Every sheet request from the workspace passes through this gate. Without store access it
    // navigates to settings instead of opening the sheet.
    val openSheet = { sheet: SheetAction ->
        if (canEnterStore) {
            entryState.open(sheet)
        } else {
            navigateTo(
                entryState, navigation, extraScreenState, mode, preferences, user, assistantModeState, Page.SETTINGS,
            )
        }
    }
    // The chat tools are remembered without notices as a key, so they read these holders to see
    // the latest notices, dismissed ids and dismiss callback without being rebuilt.
    val currentNotices = rememberUpdatedState(notices)
    val currentDismissedIds = rememberUpdatedState(readNoticeIds)
    val currentDismissNotice = rememberUpdatedState(onReadNoticeIdsChange)
    // Without a controller, a remembered Unavailable state is used, so creditsState is never null.
    val creditsController = LocalOnelCreditsController.current
    val creditsState: State<OnelCreditsUiState> = creditsController?.state?.collectAsState()
        ?: remember { mutableStateOf<OnelCreditsUiState>(OnelCreditsUiState.Unavailable("크레딧 상태를 확인해 주세요.")) }
    // The details host appears only while the flag is set and a controller exists. Closing it
    // clears the flag.
    if (creditsDetailsState.value && creditsController != null) {
        OnelCreditsDetailsHost(creditsState.value, creditsController) { creditsDetailsState.value = false }
    }
    // Rebuilt only when one of the four keys changes. Other captured values such as store,
    // keyStore, user, database and settingsChangeCount are kept from the composition that built
    // the list.
    val chatTools = remember(localDataApi, repository, displayPreferencesStore, scopeKey) {
        // This is one lambda shared by the settings, recurring, tax and ledger tools, and it
        // computes the key on each call rather than once when the tools are built.
        val deviceKey = { store.currentMatches(keyStore, user) }
        listOf<AppChatTool>(
            UtilityAppChatTool(
                { currentNotices.value.map { notice -> notice.id to "${notice.title} · ${notice.message}" } },
                { currentDismissedIds.value },
                { currentDismissNotice.value(it) },
            ),
            SettingsAppChatTool(
                { loadShopProfile(database) },
                { request -> applyShopProfileUpdate(repository, request) },
                { displayPreferencesStore.state.value },
                FontSizeSetter(displayPreferencesStore),
                ThemeSetter(displayPreferencesStore),
                deviceKey,
                { settingsChangeCount.intValue += 1 },
            ),
            RecurringAppChatTool(
                LocalRecurringApi(database, deviceKey, {
                    // If there is no session, checkNotNull throws IllegalStateException with this
                    // message. The epochs are read fresh on every call.
                    val snapshot = checkNotNull(store.session()) { "기기 세대를 확인해 주세요." }
                    EpochSnapshot(snapshot.writerEpoch, snapshot.datasetEpoch)
                }),
            ),
            TaxAppChatTool(LocalTaxApi(database, deviceKey, actorUserId = { user.session.userId }), deviceKey),
            LedgerAppChatTool(repository, database, deviceKey),
            CalculatorAppChatTool(),
            ReadAppChatTool(database),
            UnsupportedAppChatTool(),
        )
    }
    // Runs after every successful composition that reaches this point, so the same tool list is
    // handed to localDataApi again on each recomposition.
    SideEffect { localDataApi.attachToolHandler(chatTools, chatRequests) }
    // Keyed only on the channel, so the other arguments are the values from launch. The notice
    // callback and dismissed ids are passed as State holders so the collector still reads current
    // values.
    LaunchedEffect(chatRequests) {
        runChatUiRequests(
            chatRequests, localDataApi, sharedSessionState, api, loggedOut, creditsController, extraNavigation,
            context, receiptController, pendingAuthState, mode, preferences, user, assistantModeState,
            creditsDetailsState, currentDismissNotice, currentDismissedIds, settingsChatRequest, entryState, database,
            repository, navigation, extraScreenState,
        )
    }
    // The dialog stays up while a pending request is stored. onDismissRequest does nothing, so it
    // closes only through the approve or defer button, and each button receives pendingAuthState.
    pendingAuthState.value?.let { pendingAuth ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { ChatRequestRecovery(localDataApi, pendingAuth, chatRequests, pendingAuthState).run() }
                }) {
                    // Both buttons take their labels and texts from composables rather than
                    // literal strings.
                    PendingAuthApproveLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    scope.launch { cancelChatUiRequest(localDataApi, pendingAuth, chatRequests, pendingAuthState) }
                }) {
                    PendingAuthDeferLabel()
                }
            },
            title = { PendingAuthTitle() },
            text = { PendingAuthMessage() },
        )
    }
    // A null sheetContent tells the frame that no sheet is open. Otherwise the lambda captures the
    // current non-null action.
    val sheetContent: (@Composable (Boolean) -> Unit)? = if (action == null) {
        null
    } else {
        @Composable { expanded: Boolean ->
            ledgerSheetContent(
                action, repository, customerSearchFocusRequest, customerSearchPending, customerSearch, entryState, balancesState,
                salesState, expensesState, expanded, onSaved,
            )
        }
    }
    // The frame needs its own fill-size box so the sheet, panel and content share the whole
    // screen.
    Box(Modifier.fillMaxSize()) {
        // Without an open sheet the home page has nothing to close.
        val onCloseSheet: (() -> Unit)? = if (page == Page.HOME && action == null) {
            null
        } else {
            { goBack(action, entryState, navigation, mode, preferences, user, assistantModeState) }
        }
        // The arguments are positional, in this order: page, mode, store access, default entry,
        // page selection, mode selection, close, modifier and sheet content.
        LedgerWorkspaceFrame(
            page,
            mode,
            canEnterStore,
            { selectSummary(openSheet, mode, preferences, user, assistantModeState) },
            { selected: Page ->
                navigateTo(
                    entryState, navigation, extraScreenState, mode, preferences, user, assistantModeState, selected,
                )
            },
            { selected: AssistantMode ->
                changeMode(
                    mode, entryState, extraScreenState, preferences, user, assistantModeState, selected,
                )
            },
            onCloseSheet,
            Modifier.fillMaxSize(),
            sheetContent,
            panel = {
                assistantModeContent(
                    api, entryState, extraScreenState, mode, assistantModeState, preferences, user, navigation,
                    openSheet, sharedSessionState, repository, canEnterStore, receiptDashboardIsActive, receiptController,
                )
            },
        ) {
            // The page content gets the sync and logout callbacks built above, together with the
            // sync error and logout message they report into.
            authenticatedPage(
                api, page, taxFormState, incomeTaxFormState, vatPreviewState, repository, receiptRepository,
                recurringRepository, store, scopeKey, canEnterStore, user, requireLogin, onLogout, onSync,
                openSheet, entryState, extraScreenState, mode, assistantModeState, preferences, navigation,
                overviewState, balancesState, recentState, salesState, expensesState, customersState,
                openingsState, collectionsState, failedChangesState, pendingCountState, syncStateState, syncErrorState,
                logoutMessageState,
            )
        }
    }
}

/*
 * Wires the signed-in startup screen and the side panel to shared navigation, sheet and
 * assistant-mode state. Every route that changes page or assistant mode runs through
 * LedgerEntryState.requestLeave and makes its changes in the callback. In that callback an open
 * entry sheet is asked to leave before the panel is cleared, the page changes and
 * selectAssistantMode records the new mode. The panel is a nullable string state that these
 * helpers set to null when moving away, and PanelContent reads it to choose what to show. The
 * composables pass remembered lambdas built from these helpers to the screens.
 */
// A newly opened or closed sheet starts without a pending customer search.
private fun authenticatedLedgerSyncSheet(
    action: SheetAction?,
    customerSearchPending: MutableState<Boolean>,
    customerSearch: MutableState<String>,
) {
    customerSearchPending.value = false
    customerSearch.value = ""
}

// Closes the extra screen once an open sheet has left, and completes the startup entry, so the
// workspace shows next.
private fun authenticatedLedgerCloseExtraScreen(
    onLeaveScreen: () -> Unit,
    entryState: LedgerEntryState,
    extraScreenState: MutableState<String?>,
) = entryState.requestLeave {
    extraScreenState.value = null
    onLeaveScreen()
}

// Leaves the current sheet first; the AI page only switches the assistant to chat.
internal fun navigateTo(
    entryState: LedgerEntryState,
    navigationState: DaybookNavigationState,
    panelState: MutableState<String?>,
    assistantMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    assistantModeState: MutableState<String>,
    target: Page
) = entryState.requestLeave {
    // The panel is cleared inside the callback, so it closes only when requestLeave runs this
    // block.
    panelState.value = null
    if (target == Page.AI) selectAssistantMode(assistantMode, preferences, user, assistantModeState, AssistantMode.CHAT)
    else {
        // Navigation happens before the mode switch, and every page other than AI resets the
        // assistant to manual.
        navigationState.navigateTo(target)
        selectAssistantMode(assistantMode, preferences, user, assistantModeState, AssistantMode.MANUAL)
    }
}

/**
 * Asks to leave the current sheet and then switches the assistant to target. Choosing the mode
 * that is already current does nothing at all, not even the leave request.
 */
internal fun changeMode(
    currentMode: AssistantMode,
    entryState: LedgerEntryState,
    panelState: MutableState<String?>,
    preferences: SharedPreferences,
    user: RestoredUser,
    assistantModeState: MutableState<String>,
    target: AssistantMode
) {
    if (target != currentMode) entryState.requestLeave {
        panelState.value = null
        selectAssistantMode(currentMode, preferences, user, assistantModeState, target)
    }
}

/**
 * With a sheet open (action non-null), back only asks the sheet to leave, with no callback, and
 * the page stays. Otherwise navigationState.goBack gets the current mode and a callback that
 * applies whatever mode it hands back through selectAssistantMode.
 */
internal fun goBack(
    action: SheetAction?,
    entryState: LedgerEntryState,
    navigationState: DaybookNavigationState,
    assistantMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    assistantModeState: MutableState<String>
) {
    if (action != null) entryState.requestLeave()
    else navigationState.goBack(assistantMode) { selectAssistantMode(assistantMode, preferences, user, assistantModeState, it) }
}

/**
 * Switches page and mode directly, without asking an open sheet to leave, then hides the keyboard.
 * The mode defaults to manual.
 */
private fun enter(
    navigationState: DaybookNavigationState,
    dismissKeyboard: () -> Unit,
    currentMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    assistantModeState: MutableState<String>,
    page: Page,
    mode: AssistantMode = AssistantMode.MANUAL
) {
    navigationState.navigateTo(page)
    selectAssistantMode(currentMode, preferences, user, assistantModeState, mode)
    dismissKeyboard()
}

/**
 * Opens the sale sheet at once, with no leave request, after closing the panel and hiding the
 * keyboard.
 */
private fun openSaleSheet(
    dismissKeyboard: () -> Unit,
    entryState: LedgerEntryState,
    panelState: MutableState<String?>
) {
    panelState.value = null
    dismissKeyboard()
    entryState.open(SheetAction.Sale)
}

private fun onPageSelected(
    dismissKeyboard: () -> Unit,
    panelState: MutableState<String?>,
    entryState: LedgerEntryState,
    navigationState: DaybookNavigationState,
    assistantMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    assistantModeState: MutableState<String>,
    page: Page
) {
    // The panel is closed and the keyboard hidden before the leave request, so both happen even if
    // requestLeave never runs its callback. navigateTo clears the panel a second time inside that
    // callback.
    panelState.value = null
    dismissKeyboard()
    navigateTo(
        entryState,
        navigationState,
        panelState,
        assistantMode,
        preferences,
        user,
        assistantModeState,
        page
    )
}

private fun onModeSelected(
    dismissKeyboard: () -> Unit,
    panelState: MutableState<String?>,
    assistantMode: AssistantMode,
    entryState: LedgerEntryState,
    preferences: SharedPreferences,
    user: RestoredUser,
    assistantModeState: MutableState<String>,
    mode: AssistantMode
) {
    // Same order as onPageSelected: the panel and keyboard go first, then changeMode, which skips
    // everything else when mode is already the current one.
    panelState.value = null
    dismissKeyboard()
    changeMode(
        assistantMode, entryState, panelState, preferences, user, assistantModeState, mode
    )
}

/**
 * Builds the startup entry screen for a signed-in user. It derives the header figures from state
 * and gives each button a remembered handler.
 */
@Composable
private fun AuthenticatedStartupContent(
    user: RestoredUser,
    notifications: List<LedgerNotice>,
    dismissKeyboard: () -> Unit,
    hasCurrentActiveSheet: Boolean,
    entryState: LedgerEntryState,
    panelState: MutableState<String?>,
    navigationState: DaybookNavigationState,
    assistantMode: AssistantMode,
    assistantModeState: MutableState<String>,
    preferences: SharedPreferences,
    navigation: ExtraScreenNavigation,
    selectedDateState: State<LocalDate>,
    summaryState: State<LedgerSummary>,
    documentsState: State<List<DocumentEntity>>,
    dismissedNotifications: Set<String>
) {
    val ownerName = user.session.displayName
    val date = selectedDateState.value
    // Net sales of the previous day, only when the summary has sales.
    val netSales = summaryState.value.sales?.let { _ ->
        documentsState.value.filter {
            // LocalDate.toString gives the ISO year-month-day form, so only documents whose
            // businessDate is stored in that same form for the day before the selected date are
            // summed. A null sales value in the summary leaves netSales null without filtering at
            // all.
            it.businessDate == selectedDateState.value.minusDays(1).toString()
        }.checkedNetSales()
    }
    // Counts notices whose id is not in the dismissed set. For example, five notices with two of
    // their ids dismissed give three, and an empty list gives zero.
    val notificationCount = notifications.count { it.id !in dismissedNotifications }
    // Keyed on every captured value, so the handler is rebuilt whenever one of them changes and
    // otherwise stays the same instance across recompositions.
    val openSettings = remember(
        dismissKeyboard,
        hasCurrentActiveSheet,
        entryState,
        panelState,
        navigationState,
        assistantMode,
        assistantModeState,
        preferences,
        user
    ) {
        { dismissKeyboard()
            // An open sale sheet is left as it is.
            if (!hasCurrentActiveSheet || entryState.action != SheetAction.Sale) {
                if (hasCurrentActiveSheet) entryState.requestLeave {
                    panelState.value = null
                    navigationState.navigateTo(Page.HOME)
                    selectAssistantMode(
                        assistantMode, preferences, user, assistantModeState, AssistantMode.MANUAL
                    )
                    entryState.open(SheetAction.Sale)
                }
                else navigateTo(
                    entryState,
                    navigationState,
                    panelState,
                    assistantMode,
                    preferences,
                    user,
                    assistantModeState,
                    Page.SETTINGS
                )
            } }
    }
    // onGallery, onVat and onSettingsNav all go through navigateTo, so each asks an open sheet to
    // leave first. Unlike onSettings, onSettingsNav does not check for an open sale sheet.
    StartupEntryScreen(
        ownerDisplayName = ownerName,
        date = date,
        yesterdaySales = netSales,
        notificationCount = notificationCount,
        onLedgerEntry = openSettings,
        onBusinessOverview = remember(
            dismissKeyboard,
            entryState,
            panelState,
            assistantMode,
            assistantModeState,
            preferences,
            user,
            navigationState
        ) {
            { dismissKeyboard()
                // Targets the home page, through the same leave-then-navigate path as the other
                // buttons.
                navigateTo(
                    entryState,
                    navigationState,
                    panelState,
                    assistantMode,
                    preferences,
                    user,
                    assistantModeState,
                    Page.HOME
                ) }
        },
        onTaxOverview = remember(
            dismissKeyboard,
            entryState,
            panelState,
            assistantMode,
            assistantModeState,
            preferences,
            user,
            navigationState
        ) {
            { dismissKeyboard()
                navigateTo(
                    entryState,
                    navigationState,
                    panelState,
                    assistantMode,
                    preferences,
                    user,
                    assistantModeState,
                    Page.VAT
                ) }
        },
        onVoiceAssistant = remember(
            dismissKeyboard,
            entryState,
            panelState,
            navigationState,
            assistantMode,
            assistantModeState,
            preferences,
            user
        ) {
            { dismissKeyboard()
                // Voice is reached on the home page. After the leave request the page goes to home
                // and the assistant switches to voice instead of manual, which navigateTo would
                // force.
                entryState.requestLeave {
                    panelState.value = null
                    navigationState.navigateTo(Page.HOME)
                    selectAssistantMode(assistantMode, preferences, user, assistantModeState, AssistantMode.VOICE)
                } }
        },
        onSettings = remember(
            dismissKeyboard,
            entryState,
            panelState,
            assistantMode,
            assistantModeState,
            preferences,
            user,
            navigationState
        ) {
            { dismissKeyboard()
                navigateTo(
                    entryState,
                    navigationState,
                    panelState,
                    assistantMode,
                    preferences,
                    user,
                    assistantModeState,
                    Page.SETTINGS
                ) }
        },
        onNotifications = remember(dismissKeyboard, navigation) {
            { dismissKeyboard(); navigation.onNotifications() }
        }
    )
}

/**
 * Fills the side panel. The string in panelState selects the notifications screen when it equals
 * NOTIFICATIONS and the evidence review for any other value, null included.
 */
@Composable
private fun PanelContent(
    notifications: List<LedgerNotice>,
    dismissedNotifications: Set<String>,
    onNoticeAction: (LedgerNotice) -> Unit,
    panelState: MutableState<String?>,
    dismissKeyboard: () -> Unit,
    entryState: LedgerEntryState,
    assistantMode: AssistantMode,
    assistantModeState: MutableState<String>,
    preferences: SharedPreferences,
    user: RestoredUser,
    navigationState: DaybookNavigationState,
    repository: LedgerRepository,
    receiptAttachmentRepository: ReceiptAttachmentRepository,
    canEditEvidence: Boolean,
    documentsState: State<List<DocumentEntity>>
) {
    // In both branches the back handler only sets the panel to null and leaves the page and
    // assistant mode untouched. The category and settings handlers hand the same shared state
    // objects to selectCategory and dismissNotifications.
    if ((panelState.value == "NOTIFICATIONS")) {
        LedgerNotificationsScreen(
            notifications = notifications,
            dismissedNotifications = dismissedNotifications,
            onNotice = onNoticeAction,
            onBack = remember(panelState) {
                { panelState.value = null }
            },
            onOpenCategory = remember(
                dismissKeyboard,
                panelState,
                entryState,
                navigationState,
                assistantMode,
                preferences,
                user,
                assistantModeState
            ) {
                { category ->
                    selectCategory(
                        dismissKeyboard,
                        panelState,
                        entryState,
                        navigationState,
                        assistantMode,
                        preferences,
                        user,
                        assistantModeState,
                        category
                    )
                }
            },
            onSettings = remember(
                dismissKeyboard,
                panelState,
                entryState,
                navigationState,
                assistantMode,
                preferences,
                user,
                assistantModeState
            ) {
                {
                    dismissNotifications(
                        dismissKeyboard,
                        panelState,
                        entryState,
                        navigationState,
                        assistantMode,
                        preferences,
                        user,
                        assistantModeState
                    )
                }
            }
        )
    } else {
        // Reading documentsState here ties this branch to document updates, so the review screen
        // recomposes with the new list. canEditEvidence is passed through unchanged.
        val documents = documentsState.value
        EvidenceReviewScreen(
            documents = documents,
            repository = repository,
            receiptAttachmentRepository = receiptAttachmentRepository,
            canEdit = canEditEvidence,
            onBack = remember(panelState) {
                { panelState.value = null }
            }
        )
    }
}

/*
 * Picks one screen composable for the current Page and hands it only the slice of ledger data,
 * repositories, sync status and session details that screen uses. Screens never switch pages
 * themselves: they call navigate with a target Page, or open with a SheetAction, and the caller
 * reacts to those. The evidence callback for the VAT, FORM and INCOME branches comes from
 * LocalExtraScreenNavigation.current, so it follows the nearest provider above this call.
 */
// Routes the selected page to its screen.
@Composable
private fun PageContent(
  api: DaybookApi,
  page: Page,
  taxFormState: TaxFormWorkspaceState,
  incomeTaxFormState: IncomeTaxFormWorkspaceState,
  vatPreviewState: JoytaxVatPreviewState,
  summary: LedgerSummary,
  balances: List<CustomerBalance>,
  recent: List<LedgerActivity>,
  sales: List<DocumentEntity>,
  expenses: List<DocumentEntity>,
  customers: List<CustomerListItem>,
  openings: List<OpeningAccount>,
  collections: List<CollectionRecord>,
  failed: List<PendingChangeEntity>,
  repo: LedgerRepository,
  attachmentRepo: ReceiptAttachmentRepository,
  recurringTemplateRepo: RecurringTemplateCreateRepository,
  secureStore: SecureSessionStore,
  recoveryScopeKey: String,
  canWrite: Boolean,
  pending: Int,
  syncState: SyncStateEntity?,
  syncError: String?,
  enrollment: EnrollmentSnapshot?,
  identity: UserSessionSnapshot?,
  identityOffline: Boolean,
  logoutMessage: String?,
  requireLogin: (String) -> Unit,
  logout: () -> Unit,
  syncNow: () -> Unit,
  open: (SheetAction) -> Unit,
  navigate: (Page) -> Unit,
) {
  // The VAT, FORM and INCOME workspace state objects are parameters, so the caller owns them and
  // their contents do not depend on which branch is composed.
  when (page) {
    // Home receives one combined list with sales first, then expenses; for example, 3 sales and 2
    // expenses give a 5-item list. The list is rebuilt on every recomposition.
    Page.HOME ->
      RedesignedHomeScreen(summary, recent, repo, canWrite, sales + expenses, navigate, open)
    // Sales is the only page apart from Home that also reads the ledger summary.
    Page.SALES -> SalesScreen(summary, sales, repo, canWrite, open)
    // The receipt OCR action goes to the TOOLS page, where ProductToolsScreen gets the attachment
    // repository.
    Page.EXPENSES ->
      RedesignedExpensesScreen(expenses, repo, canWrite, onReceiptOcr = { navigate(Page.TOOLS) }, open)
    // Credit is the only ledger page that gets the api and recoveryScopeKey along with the
    // repository.
    Page.CREDIT ->
      RedesignedCreditScreen(balances, openings, collections, customers, repo, api, canWrite, recoveryScopeKey, open)
    // From VAT, the filing-drafts link goes to FORM and the ledger link goes to INCOME.
    Page.VAT ->
      JoytaxVatPreviewWorkspace(
        api = api,
        onEvidence = LocalExtraScreenNavigation.current.onEvidence,
        onOpenFilingDrafts = { navigate(Page.FORM) },
        onOpenLedger = { navigate(Page.INCOME) },
        state = vatPreviewState,
      )
    // The FORM ledger link goes to SALES, not to INCOME as it does on the VAT page.
    Page.FORM ->
      TaxFormScreen(
        api = api,
        state = taxFormState,
        onEvidence = LocalExtraScreenNavigation.current.onEvidence,
        onOpenLedger = { navigate(Page.SALES) },
      )
    // INCOME gets no navigation callback, so it can only leave through onEvidence or the caller.
    Page.INCOME ->
      IncomeTaxFormWorkspace(
        api = api,
        onEvidence = LocalExtraScreenNavigation.current.onEvidence,
        state = incomeTaxFormState,
      )
    // The assistant gets navigate directly, plus requireLogin, which takes a String.
    Page.AI -> AssistantScreen(api, navigate, requireLogin)
    // Tools shares the same syncNow as Settings. canWrite is passed on here as canWriteLedger, and
    // sheet requests are forwarded to open.
    Page.TOOLS ->
      ProductToolsScreen(
        api = api,
        attachmentRepo = attachmentRepo,
        recurringTemplateRepo = recurringTemplateRepo,
        canWriteLedger = canWrite,
        secureStore = secureStore,
        recoveryScopeKey = recoveryScopeKey,
        onSyncNow = syncNow,
        openAddSheet = { open(it) },
      )
    // Settings shows the pending change count and the failed pending changes, the last sync state
    // and error, and the enrollment and identity snapshots. Logout and manual sync go back to the
    // caller.
    Page.SETTINGS ->
      RedesignedSettingsScreen(
        pending = pending,
        failed = failed,
        syncState = syncState,
        syncError = syncError,
        enrollment = enrollment ?: return,
        pendingPermission = null,
        repo = repo,
        api = api,
        customers = customers,
        canWriteLedger = canWrite,
        identity = identity,
        identityOffline = identityOffline,
        logoutMessage = logoutMessage,
        logout = logout,
        onProductPermissionSkip = { _, _ -> },
        onProductPermissionRetry = {},
        onSync = syncNow,
        onOpenSheet = open,
      )
  }
}

/*
 * Provides the helpers behind the signed-in ledger screen. A mode change goes through
 * authenticatedLedgerSelectAssistantMode, which updates the in-memory mode string and the per-user
 * preference together. The three route helpers at the end give LedgerEntryState.requestLeave a
 * callback, so the mode switch and the route change happen only if and when that callback runs.
 * Online errors are sorted in a fixed order into an identity redirect, a terminal sync message or
 * a flow-specific message. The composable scopes the ledger content to the session's user and shop
 * through OnelCreditsProvider.
 */
// File-level functions behind the authenticated ledger screen: small state readers and writers,
// the assistant mode selection, the online failure handling, and the composable that wraps the
// ledger content in its credits provider.
internal fun selectAssistantMode(
    mode: AssistantMode,
    preferences: SharedPreferences,
    session: RestoredUser,
    assistantModeValue: MutableState<String>,
    requestedMode: AssistantMode
) {
    // Compares against the mode the caller passes in, not the string held in assistantModeValue.
    // Asking for MANUAL while mode is MANUAL returns here and writes neither the state nor the
    // preference.
    if (requestedMode == mode) return
    // Stores the enum's name rather than the enum itself, so anything reading this state must map
    // the string back by name.
    assistantModeValue.value = requestedMode.name
    // The preference key comes from the session's user id, so each account on the device keeps its
    // own mode. apply() commits asynchronously, and the state set on the line above already
    // reflects the change before the disk write finishes.
    preferences.edit().putString(AssistantModePolicy.preferenceKey(session.session.userId), requestedMode.name).apply()
}

// Session-level failures go back to the identity flow; everything else becomes a ledger error message.
internal fun handleOnlineFailure(
    sessionStore: SecureSessionStore,
    onRouteToIdentityFailure: (String) -> Unit,
    errorMessage: MutableState<String?>,
    error: Throwable,
    flow: UserFacingFlow
) {
    // A missing stored session wins over every error type. Even an ApiException that
    // DeviceTerminalPolicy would treat as terminal sends the user back to the identity flow when
    // userSession() returns null.
    if (sessionStore.userSession() == null || error is UserAuthenticationRequired || error is UserSessionRejected) {
        onRouteToIdentityFailure(identityFailureMessage(error))
    } else if (error is ApiException && DeviceTerminalPolicy.isTerminal(error.status, error.code)) {
        // The message is chosen by the error code alone, so two terminal errors with the same code
        // but different statuses show the same text.
        errorMessage.value = SyncStatePolicy.terminalMessage(error.code)
    } else {
        // This is the fallback for everything else, including non-API exceptions, worded according
        // to the flow the failure happened in.
        errorMessage.value = userFacingFailure(flow, error)
    }
}

/**
 * Wraps the ledger content so everything inside runs under a credits provider bound to one user id
 * and shop id. A session with a different user or shop therefore gets a provider built for those
 * ids. The content's own UI state (chat request signals, the pending request dialog, the credits
 * details, the logout message and the sheet's customer search) lives here, per account scope.
 */
@Composable
@Suppress("LongParameterList", "UNUSED_PARAMETER")
private fun LedgerApp(
    api: DaybookApi,
    restored: RestoredUser,
    requireLogin: (String) -> Unit,
    loggedOut: () -> Unit,
    scopeKey: String,
    secureStore: SecureSessionStore,
    keyStore: DeviceKeyStore,
    database: LedgerDatabase,
    context: Context,
    repository: LedgerRepository,
    localDataApi: LocalDataApi,
    attachmentRepository: ReceiptAttachmentRepository,
    recurringTemplateRepository: RecurringTemplateCreateRepository,
    sync: SyncCoordinator,
    coroutineScope: CoroutineScope,
    displayPreferencesStore: DisplayPreferencesStore,
    assistantSharedSession: AssistantSharedSessionState,
    assistantMode: AssistantMode,
    assistantModeState: MutableState<String>,
    assistantPreferences: SharedPreferences,
    onSelectAssistantMode: (AssistantMode) -> Unit,
    assistantActionSnapshot: () -> AssistantActionCommitSnapshot?,
    receiptChat: ReceiptChatController,
    businessRegistrationWorkspace: BusinessRegistrationWorkspace,
    businessRegistrationPhotoCoordinator: BusinessRegistrationPhotoCoordinator?,
    returnedBusinessSource: ReturnedBusinessSource?,
    entryState: LedgerEntryState,
    entryRequests: Channel<Unit>,
    navigation: ExtraScreenNavigation,
    extraScreen: MutableState<String?>,
    settingsChatRequest: MutableState<String?>,
    notices: List<LedgerNotice>,
    readNoticeIds: Set<String>,
    onReadNoticeIdsChange: (Set<String>) -> Unit,
    onSaved: (String) -> Unit,
    startupEntryPending: Boolean,
    onStartupEntryComplete: () -> Unit,
    idleEntryPending: Boolean,
    onIdleEntryComplete: () -> Unit,
    canWrite: Boolean,
    moreMenuOpen: Boolean,
    onMoreMenuOpenChange: (Boolean) -> Unit,
    pendingEntryNotice: String?,
    onPendingEntryNoticeChange: (String?) -> Unit,
    pendingMessage: String?,
    onPendingMessageChange: (String?) -> Unit,
    syncError: MutableState<String?>,
    onRefreshTaxDefaults: () -> Unit,
    businessDate: LocalDate,
    summary: LedgerSummary,
    balances: List<CustomerBalance>,
    recent: List<LedgerActivity>,
    recentSales: List<DocumentEntity>,
    recentExpenses: List<DocumentEntity>,
    customers: List<CustomerListItem>,
    openingAccounts: List<OpeningAccount>,
    reversibleCollections: List<CollectionRecord>,
    failedChanges: List<PendingChangeEntity>,
    pendingSyncCount: Int,
    syncState: SyncStateEntity?,
    taxFormState: TaxFormWorkspaceState,
    incomeTaxFormState: IncomeTaxFormWorkspaceState,
    vatPreviewState: JoytaxVatPreviewState,
) {
    // requireLogin is handed to the provider, so a credits call that loses the session goes back
    // to login like every other identity failure.
    OnelCreditsProvider(api, restored.session.userId, restored.session.shopId, requireLogin) {
        // Each item only wakes the chat UI request loop; a conflated channel keeps one wake-up.
        val chatRequests = remember(scopeKey) { Channel<JSONObject>(Channel.CONFLATED) }
        val pendingAuth = remember(scopeKey) { mutableStateOf<JSONObject?>(null) }
        val creditsDetails = remember(scopeKey) { mutableStateOf(false) }
        val logoutMessage = remember(scopeKey) { mutableStateOf<String?>(null) }
        val customerSearchFocusRequest = remember(scopeKey) { mutableLongStateOf(0L) }
        val customerSearchPending = remember(scopeKey) { mutableStateOf(false) }
        val customerSearch = remember(scopeKey) { mutableStateOf("") }
        val settingsChangeCount = remember(scopeKey) { mutableIntStateOf(0) }
        AuthenticatedLedgerContent(
            scopeKey = scopeKey,
            businessWorkspace = businessRegistrationWorkspace,
            photoCoordinator = businessRegistrationPhotoCoordinator,
            returnedSource = returnedBusinessSource,
            extraScreenState = extraScreen,
            mode = assistantMode,
            assistantModeState = assistantModeState,
            preferences = assistantPreferences,
            user = restored,
            onLeaveScreen = onStartupEntryComplete,
            onDismissIdleStartup = onIdleEntryComplete,
            entryState = entryState,
            customerSearchPending = customerSearchPending,
            customerSearch = customerSearch,
            showIdleStartup = idleEntryPending,
            showStartupEntry = startupEntryPending,
            notices = notices,
            canEnterStore = canWrite,
            scope = coroutineScope,
            syncCoordinator = sync,
            store = secureStore,
            requireLogin = requireLogin,
            api = api,
            loggedOut = loggedOut,
            readNoticeIds = readNoticeIds,
            onReadNoticeIdsChange = onReadNoticeIdsChange,
            creditsDetailsState = creditsDetails,
            localDataApi = localDataApi,
            repository = repository,
            displayPreferencesStore = displayPreferencesStore,
            chatRequests = chatRequests,
            pendingAuthState = pendingAuth,
            sharedSessionState = assistantSharedSession,
            extraNavigation = navigation,
            settingsChatRequest = settingsChatRequest,
            database = database,
            context = context,
            receiptController = receiptChat,
            businessDateState = rememberUpdatedState(businessDate),
            overviewState = rememberUpdatedState(summary),
            salesState = rememberUpdatedState(recentSales),
            receiptRepository = attachmentRepository,
            expensesState = rememberUpdatedState(recentExpenses),
            syncErrorState = syncError,
            logoutMessageState = logoutMessage,
            keyStore = keyStore,
            settingsChangeCount = settingsChangeCount,
            customerSearchFocusRequest = customerSearchFocusRequest,
            balancesState = rememberUpdatedState(balances),
            // The chat panel is the active surface unless an entry sheet lies over it.
            receiptDashboardIsActive = { entryState.action != null },
            taxFormState = taxFormState,
            incomeTaxFormState = incomeTaxFormState,
            vatPreviewState = vatPreviewState,
            recurringRepository = recurringTemplateRepository,
            recentState = rememberUpdatedState(recent),
            customersState = rememberUpdatedState(customers),
            openingsState = rememberUpdatedState(openingAccounts),
            collectionsState = rememberUpdatedState(reversibleCollections),
            failedChangesState = rememberUpdatedState(failedChanges),
            pendingCountState = rememberUpdatedState(pendingSyncCount),
            syncStateState = rememberUpdatedState(syncState),
            onSaved = onSaved,
        )
    }
}

/**
 * Each of these readers returns the current value of a single state holder at the moment it is
 * called, not a value captured earlier.
 */
private fun authenticatedLedgerLambda3(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda13(state: MutableState<ShopProfileDefaultsState>): ShopProfileDefaultsState = state.value

/**
 * intValue reads the primitive int directly, with no boxing.
 */
private fun authenticatedLedgerLambda16(state: MutableIntState): Int = state.intValue

private fun authenticatedLedgerLambda31(state: MutableState<LocalDate>): LocalDate = state.value

internal fun authenticatedLedgerLambda47(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda50(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda54(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the given Boolean into the holder. Any readers of that state then see the new value on
 * their next read.
 */
private fun authenticatedLedgerLambda55(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun authenticatedLedgerLambda57(state: MutableIntState): Int = state.intValue

private fun authenticatedLedgerLambda60(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda64(state: MutableState<Boolean>): Boolean = state.value

private fun authenticatedLedgerLambda65(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun authenticatedLedgerLambda69(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda78(state: MutableState<Boolean>): Boolean = state.value

/**
 * Unlike most neighbouring setters this one is internal, so code elsewhere in the module can call
 * it.
 */
internal fun authenticatedLedgerLambda79(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun authenticatedLedgerLambda81(state: MutableState<String>): String = state.value

/**
 * longValue returns the primitive long held by the MutableLongState.
 */
private fun authenticatedLedgerLambda84(state: MutableLongState): Long = state.longValue

private fun authenticatedLedgerLambda87(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda90(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda93(state: MutableState<Boolean>): Boolean = state.value

internal fun authenticatedLedgerLambda94(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A null JSONObject is returned as is, so callers must handle the empty case themselves.
 */
private fun authenticatedLedgerLambda96(state: MutableState<JSONObject?>): JSONObject? = state.value

/**
 * Leaves the current entry for the notifications route and forces MANUAL mode on the way.
 */
private fun authenticatedLedgerLambda101_0(
    entryState: LedgerEntryState,
    currentMode: AssistantMode,
    assistantModePreferences: SharedPreferences,
    session: RestoredUser,
    assistantModeValue: MutableState<String>,
    selectedRoute: MutableState<String?>
) {
    // Nothing changes until requestLeave runs the callback. If it never runs, both the mode and
    // the route stay as they were.
    entryState.requestLeave {
        // The mode is switched before the route. If the mode is already MANUAL, the early return
        // in the selector skips the preference write and only the route changes.
        selectAssistantMode(currentMode, assistantModePreferences, session, assistantModeValue, AssistantMode.MANUAL)
        selectedRoute.value = "NOTIFICATIONS"
    }
}

/**
 * Follows the same leave-then-switch pattern as the notifications helper, but targets the evidence
 * route.
 */
private fun authenticatedLedgerLambda102_0(
    entryState: LedgerEntryState,
    currentMode: AssistantMode,
    assistantModePreferences: SharedPreferences,
    session: RestoredUser,
    assistantModeValue: MutableState<String>,
    selectedRoute: MutableState<String?>
) {
    entryState.requestLeave {
        selectAssistantMode(currentMode, assistantModePreferences, session, assistantModeValue, AssistantMode.MANUAL)
        // This route value is a plain string, so it must match exactly what the route reader
        // compares against.
        selectedRoute.value = "EVIDENCE"
    }
}

/**
 * Takes the opposite path to the two helpers above it: it clears the route and selects VOICE
 * instead of MANUAL. Its parameter order also differs from theirs.
 */
private fun authenticatedLedgerLambda103_0(
    entryState: LedgerEntryState,
    selectedRoute: MutableState<String?>,
    currentMode: AssistantMode,
    assistantModePreferences: SharedPreferences,
    session: RestoredUser,
    assistantModeValue: MutableState<String>
) {
    entryState.requestLeave {
        // The route is cleared before the mode changes, which reverses the order used by the two
        // helpers above.
        selectedRoute.value = null
        // VOICE is saved to this user's preference only when it differs from currentMode.
        // Otherwise only the route reset takes effect.
        selectAssistantMode(currentMode, assistantModePreferences, session, assistantModeValue, AssistantMode.VOICE)
    }
}

/*
 * Glue code for the signed-in daybook screen. Assistant tool edits run as coroutines: a busy flag
 * blocks overlapping calls, and each result goes out on a shared feedback channel as a
 * ToolEditOutcome. Notice and settings handlers clear the notice, dismiss the open dialog and then
 * call navigateTo, so the dialog is gone before the page changes. The composable adapters read
 * each State's value, wrap MutableStates in remembered lambdas, and hand plain values and stable
 * callbacks to LedgerSheet, AssistantModeShell and PageContent. The same busy flag, notice and
 * modeState objects are passed down through these helpers rather than copied.
 */
// Evidence notices stay on the current page; every other notice closes the dialog and opens its page.
private fun selectCategory(
    dismiss: () -> Unit,
    notice: MutableState<String?>,
    draft: LedgerEntryState,
    navigation: DaybookNavigationState,
    assistantMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    modeState: MutableState<String>,
    category: LedgerNoticeCategory,
) {
    // Returning early leaves the dialog open and navigation untouched. Only the notice value
    // changes.
    if (category == LedgerNoticeCategory.EVIDENCE) {
        notice.value = "EVIDENCE"
        return
    }
    notice.value = null
    dismiss()
    // For example, CREDIT opens Page.CREDIT and TAX opens Page.VAT. Every other non-evidence
    // category falls through to Page.SETTINGS.
    val target =
        when (category) {
            LedgerNoticeCategory.CREDIT -> Page.CREDIT
            LedgerNoticeCategory.TAX -> Page.VAT
            else -> Page.SETTINGS
        }
    navigateTo(draft, navigation, notice, assistantMode, preferences, user, modeState, target)
}

/**
 * Does the same steps as a non-evidence notice, always targeting Page.SETTINGS: clear the notice,
 * dismiss, then navigate.
 */
private fun dismissNotifications(
    dismiss: () -> Unit,
    notice: MutableState<String?>,
    draft: LedgerEntryState,
    navigation: DaybookNavigationState,
    assistantMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    modeState: MutableState<String>,
) {
    notice.value = null
    dismiss()
    navigateTo(draft, navigation, notice, assistantMode, preferences, user, modeState, Page.SETTINGS)
}

// True when the stored session belongs to the restored user and this device key may write.
private fun SecureSessionStore.currentMatches(
    deviceKeyStore: DeviceKeyStore,
    user: RestoredUser,
): Boolean {
    val session = userSession()
    // The && chain short-circuits, so the key thumbprint and writeAccess lookup run only when a
    // session exists and all three ids match.
    return session != null &&
        session.userId == user.session.userId &&
        session.shopId == user.session.shopId &&
        session.deviceId == user.session.deviceId &&
        writeAccess(deviceKeyStore.publicJwk().thumbprint()) == WriteAccess.ACTIVE
}

private fun LocalDataApi.attachToolHandler(
    accessSnapshots: List<AppChatTool>,
    editedFeedback: Channel<JSONObject>,
) {
    // trySend never suspends the tool callback. If the channel is full or closed the result is
    // simply not delivered, because the returned ChannelResult is ignored.
    attachAssistantTools(accessSnapshots) { editedFeedback.trySend(it) }
}

@Composable
private fun ledgerSheetContent(
    action: SheetAction,
    api: LedgerRepository,
    customerSearchFocusRequest: MutableLongState,
    customerSearchPending: MutableState<Boolean>,
    customerSearch: MutableState<String>,
    draft: LedgerEntryState,
    customerBalances: State<List<CustomerBalance>>,
    pendingReceipts: State<List<DocumentEntity>>,
    receipts: State<List<DocumentEntity>>,
    wideLayout: Boolean,
    onSaved: (String) -> Unit,
) {
    val customers = customerBalances.value
    // Pending receipts come first in the combined list, followed by the stored receipts.
    val closeDocuments = pendingReceipts.value + receipts.value
    val requestCustomerSearch =
        remember(customerSearchFocusRequest, customerSearchPending) {
            {
                // A counter is used instead of a boolean so that every request changes the value.
                // Going from 3 to 4 signals a new focus request even when pending is already true.
                customerSearchFocusRequest.longValue = customerSearchFocusRequest.longValue + 1L
                customerSearchPending.value = true
            }
        }
    val updateCustomerSearch =
        remember(customerSearch) {
            { search: String -> customerSearch.value = search }
        }
    // The bound reference is fixed to the draft instance it was remembered with. It is recreated
    // only when a different draft arrives.
    val closeEntry = remember(draft) { draft::dismiss }
    LedgerSheet(
        action,
        customers,
        api,
        closeDocuments,
        requestCustomerSearch,
        updateCustomerSearch,
        draft.dismissState,
        wideLayout,
        closeEntry,
        onSaved,
    )
}

/**
 * The mode switches to MANUAL before the sale sheet is requested, so the sheet opens under manual
 * mode.
 */
private fun selectSummary(
    onAction: (SheetAction) -> Unit,
    assistantMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    modeState: MutableState<String>,
) {
    selectAssistantMode(assistantMode, preferences, user, modeState, AssistantMode.MANUAL)
    onAction(SheetAction.Sale)
}

@Composable
private fun assistantModeContent(
    assistantApi: DaybookApi,
    draft: LedgerEntryState,
    notice: MutableState<String?>,
    assistantMode: AssistantMode,
    modeState: MutableState<String>,
    preferences: SharedPreferences,
    user: RestoredUser,
    navigation: DaybookNavigationState,
    manualAction: (SheetAction) -> Unit,
    sharedSession: AssistantSharedSessionState,
    reportClient: LedgerRepository,
    documentEntryAvailable: Boolean,
    receiptDashboardIsActive: () -> Boolean,
    receiptChat: ReceiptChatController,
) {
    // The remember keys list every value the lambda captures. Leaving one out would let the lambda
    // keep calling navigateTo with a stale object.
    val navigate =
        remember(draft, notice, assistantMode, modeState, preferences, user, navigation) {
            { page: Page -> navigateTo(draft, navigation, notice, assistantMode, preferences, user, modeState, page) }
        }
    // Only the user id is passed down; the rest of the session stays here.
    val userId = user.session.userId
    val selectMode =
        remember(assistantMode, modeState, preferences, user) {
            { selected: AssistantMode -> selectAssistantMode(assistantMode, preferences, user, modeState, selected) }
        }
    AssistantModeShell(
        assistantApi,
        navigate,
        manualAction,
        assistantMode,
        sharedSession,
        reportClient,
        documentEntryAvailable,
        userId,
        receiptDashboardIsActive,
        selectMode,
        receiptChat,
        chatSurface = { api, go, onAuth, session, presentation, active, onVoice, chat ->
            AssistantScreen(api, go, onAuth, session, presentation, active, onVoice, chat)
        },
    )
}

@Composable
private fun authenticatedPage(
    assistantApi: DaybookApi,
    selectedPage: Page,
    vatWorkspace: TaxFormWorkspaceState,
    incomeWorkspace: IncomeTaxFormWorkspaceState,
    joytaxVatPreview: JoytaxVatPreviewState,
    ledgerApi: LedgerRepository,
    settingsApi: ReceiptAttachmentRepository,
    tradeCreator: RecurringTemplateCreateRepository,
    secureStore: SecureSessionStore,
    recoveryScopeKey: String,
    canWrite: Boolean,
    user: RestoredUser,
    requireLogin: (String) -> Unit,
    logout: () -> Unit,
    syncNow: () -> Unit,
    open: (SheetAction) -> Unit,
    draft: LedgerEntryState,
    notice: MutableState<String?>,
    assistantMode: AssistantMode,
    modeState: MutableState<String>,
    preferences: SharedPreferences,
    navigation: DaybookNavigationState,
    summary: State<LedgerSummary>,
    customerBalances: State<List<CustomerBalance>>,
    activities: State<List<LedgerActivity>>,
    sales: State<List<DocumentEntity>>,
    expenses: State<List<DocumentEntity>>,
    customerList: State<List<CustomerListItem>>,
    openings: State<List<OpeningAccount>>,
    collections: State<List<CollectionRecord>>,
    pendingChanges: State<List<PendingChangeEntity>>,
    pendingCount: State<Int>,
    syncState: State<SyncStateEntity?>,
    syncError: MutableState<String?>,
    logoutMessage: MutableState<String?>,
) {
    // Reading every State's value here subscribes this composable to all of them, so a change in
    // any list, count or message recomposes the whole page. The summary parameter is shadowed from
    // this line on.
    val summary = summary.value
    val balances = customerBalances.value
    val activitiesValue = activities.value
    val salesValue = sales.value
    val expensesValue = expenses.value
    val customers = customerList.value
    val openingAccounts = openings.value
    val collectionRecords = collections.value
    val pendingChangesValue = pendingChanges.value
    val pendingChangesCount = pendingCount.value
    val sync = syncState.value
    val syncErrorValue = syncError.value
    // enrollment() is called again on every recomposition, not cached.
    val enrollment = secureStore.enrollment()
    val session = user.session
    val offline = user.offline
    val logoutMessageValue = logoutMessage.value
    val navigate =
        remember(draft, notice, assistantMode, modeState, preferences, user, navigation) {
            { page: Page -> navigateTo(draft, navigation, notice, assistantMode, preferences, user, modeState, page) }
        }
    // Arguments are positional, so their order must match PageContent's parameter list exactly.
    // Several are lists of similar element types that would still compile if swapped.
    PageContent(
        assistantApi,
        selectedPage,
        vatWorkspace,
        incomeWorkspace,
        joytaxVatPreview,
        summary,
        balances,
        activitiesValue,
        salesValue,
        expensesValue,
        customers,
        openingAccounts,
        collectionRecords,
        pendingChangesValue,
        ledgerApi,
        settingsApi,
        tradeCreator,
        secureStore,
        recoveryScopeKey,
        canWrite,
        pendingChangesCount,
        sync,
        syncErrorValue,
        enrollment,
        session,
        offline,
        logoutMessageValue,
        requireLogin,
        logout,
        syncNow,
        open,
        navigate,
    )
}

/*
 * Holds the one-line state accessors and the restart entry points that the ledger app's
 * composables call. Each setter writes a new value into a Compose snapshot state, so any
 * composable that read that state is scheduled to recompose. Each reader returns the current
 * value, and a read made during composition subscribes the caller to later writes. The restart
 * functions receive a composable's original arguments plus its change masks, a composer and a
 * force value. They call DaybookApp, AuthenticatedLedger or PageContent again with the same
 * arguments in the same order, with the composer moved ahead of the masks. Nothing is stored here;
 * every function works only on what it is handed.
 */
// Small state setters and readers used by the app's composable lambdas.

internal fun `DaybookApp$lambda$11`(state: MutableState<AccessGate>, gate: AccessGate) {
    // Swaps the access gate held by the app; every composable that read this state sees the new
    // gate when it next recomposes.
    state.value = gate
}

internal fun `DaybookApp$lambda$14`(state: MutableState<String>, value: String) {
    // Overwrites the whole string; callers pass the complete new text, not a fragment to append.
    state.value = value
}

internal fun `DaybookApp$lambda$23`(state: MutableState<Job>, job: Job) {
    // Stores the job handle so later code can reach it through the state; the previous Job is
    // overwritten here, and this setter does not cancel it.
    state.value = job
}

private fun `DaybookApp$lambda$26`(state: MutableIntState, value: Int) {
    // MutableIntState keeps the value as a primitive Int, so writing intValue does not box the
    // number.
    state.intValue = value
}

/**
 * Returns the current notice list; when called during composition, the caller will recompose
 * whenever a new list is written.
 */
private fun `AuthenticatedLedger$lambda$106$0$23`(state: State<List<LedgerNotice>>): List<LedgerNotice> =
    state.value

internal fun `AuthenticatedLedger$lambda$106$0$24`(state: State<Set<String>>): Set<String> =
    state.value

/**
 * Returns the stored callback itself rather than calling it; the caller must invoke it with a set
 * of strings to act.
 */
internal fun `AuthenticatedLedger$lambda$106$0$25`(
    state: State<(Set<String>) -> Unit>,
): (Set<String>) -> Unit = state.value

private fun `AuthenticatedLedger$lambda$106$0$27`(state: State<OnelCreditsUiState>): OnelCreditsUiState =
    state.value

private fun `AuthenticatedLedger$lambda$14`(
    state: MutableState<ShopProfileDefaultsState>,
    profileDefaults: ShopProfileDefaultsState,
) {
    // The profile defaults are replaced as one object, so readers never see a mix of old and new
    // fields through this state.
    state.value = profileDefaults
}

private fun `AuthenticatedLedger$lambda$17`(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * LocalDate is immutable, so selecting a different day always means writing a new value here.
 */
private fun `AuthenticatedLedger$lambda$32`(state: MutableState<LocalDate>, date: LocalDate) {
    state.value = date
}

/**
 * This reader and the ones below it, up to the sync-state reader, each return the latest snapshot
 * of one ledger data set without copying or filtering it.
 */
private fun `AuthenticatedLedger$lambda$35`(state: State<LedgerSummary>): LedgerSummary = state.value

private fun `AuthenticatedLedger$lambda$36`(state: State<List<CustomerBalance>>): List<CustomerBalance> =
    state.value

private fun `AuthenticatedLedger$lambda$37`(state: State<List<LedgerActivity>>): List<LedgerActivity> =
    state.value

/**
 * This count comes from a plain State<Int>, so it arrives boxed, unlike the values written by the
 * MutableIntState setters in this file.
 */
private fun `AuthenticatedLedger$lambda$44`(state: State<Int>): Int = state.value

/**
 * Returns the whole sync state entity; callers pick the fields they need from it.
 */
private fun `AuthenticatedLedger$lambda$45`(state: State<SyncStateEntity>): SyncStateEntity = state.value

internal fun `AuthenticatedLedger$lambda$48`(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun `AuthenticatedLedger$lambda$51`(state: MutableState<String>, value: String) {
    state.value = value
}

private fun `AuthenticatedLedger$lambda$58`(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun `AuthenticatedLedger$lambda$61`(state: MutableState<String>, value: String) {
    state.value = value
}

private fun `AuthenticatedLedger$lambda$70`(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun `AuthenticatedLedger$lambda$82`(state: MutableState<String>, value: String) {
    state.value = value
}

private fun `AuthenticatedLedger$lambda$85`(state: MutableLongState, value: Long) {
    // MutableLongState holds the value as a primitive Long, so longValue writes do not box it.
    state.longValue = value
}

internal fun `AuthenticatedLedger$lambda$88`(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun `AuthenticatedLedger$lambda$91`(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun `AuthenticatedLedger$lambda$97`(state: MutableState<JSONObject>, value: JSONObject) {
    // Stores the JSONObject reference as it is; editing that object in place later does not write
    // the state, so readers are not notified of such edits.
    state.value = value
}

private fun `AuthenticatedLedger$lambda$99`(
    state: State<List<EffectiveDocumentEvidence>>,
): List<EffectiveDocumentEvidence> = state.value

