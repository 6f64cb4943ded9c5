/*
 * Hosts the Daybook app's root state and decides which access gate the user sees at launch and
 * after changes. It builds the device key store, session store, API client and license verifier
 * once and shares them with the content tree. The stored enrollment fixes the first gate: ACTIVE
 * starts a user check, anything else asks for device setup. An effect then restores the signed-in
 * user, mapping network and identity failures to specific gates. It also derives an
 * assisted-activation pairing code while enrollment is pending.
 */
package com.valtavia.daybook.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.security.AppContext
import com.valtavia.daybook.security.AppSigningCertificate
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.LicenseVerifier
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.ui.screens.AssistedActivationHandoff
import com.valtavia.daybook.ui.screens.identityFailureMessage
import com.valtavia.daybook.ui.theme.DaybookTheme
import java.util.concurrent.CancellationException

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
    val keySetupStatus = remember { mutableStateOf<KeySetupStatus?>(null) }
    val searchVisible = remember { mutableStateOf(false) }
    val cachedSearchEntries = remember { mutableStateOf(false) }
    val southKoreaRegistrationEvent = remember { mutableStateOf<SouthKoreaRegistrationEvent?>(null) }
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
                        expectedPublicKeyThumbprint = pending.thumbprint,
                        currentPublicKeyThumbprint = deviceKeyStore.publicJwk().thumbprint(),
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
            val network = connectivity.activeNetwork
            val capabilities = network?.let(connectivity::getNetworkCapabilities)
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
                            canMoveToThisDevice =
                                registrationId != null &&
                                    SessionRestorePolicy.mayMoveRegisteredDevice(throwable),
                        )
                    }
                    SessionRestorePolicy.requiresLogin(throwable) -> {
                        AccessGate.LoginRequired(
                            statusMessage =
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
            southKoreaRegistrationEvent = southKoreaRegistrationEvent,
            keySetupStatus = keySetupStatus,
            searchVisible = searchVisible,
            scope = scope,
            assistedActivationCode = assistedActivationCode,
            cachedSearchEntries = cachedSearchEntries,
            pendingSyncCount = pendingSyncCount,
        )
    }
}
