/*
 * Provides a per-user, per-shop credits controller to composable content and turns failures into
 * UI states and messages. OnelCreditsProvider builds one controller for each api, user and shop.
 * It starts an initial refresh, refreshes when the api reports an update for the same user and
 * shop, and notifies the controller on each lifecycle resume. Descendants read the controller
 * through LocalOnelCreditsController. The helper functions map errors or codes to
 * OnelCreditsUiState values or user-facing text.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.key
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.DaybookOnelCreditsGateway
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserSessionRejected

/**
 * Defaults to null, so content outside OnelCreditsProvider gets no controller and must handle that
 * case.
 */
val LocalOnelCreditsController: ProvidableCompositionLocal<OnelCreditsController?> =
    staticCompositionLocalOf { null }

@Composable
fun OnelCreditsProvider(
    api: DaybookApi,
    userId: String,
    shopId: String,
    onAuthenticationRequired: (String) -> Unit = {},
    content: @Composable () -> Unit,
) {
    // A new controller is created whenever the api, user or shop changes.
    key(api, userId, shopId) {
        val scope = rememberCoroutineScope()
        val lifecycleOwner = LocalLifecycleOwner.current
        // The remembered controller reads this state on each call, so it always uses the latest
        // callback without being recreated.
        val currentAuthenticationRequired = rememberUpdatedState(onAuthenticationRequired)
        val controller = remember {
            OnelCreditsController(
                owner = OnelCreditOwnerScope(userId, shopId),
                gateway = DaybookOnelCreditsGateway(api),
                coroutineScope = scope,
                onAuthenticationRequired = { currentAuthenticationRequired.value(it) },
            )
        }
        // Runs once per controller instance, because the key block recreates the controller when
        // api, user or shop change.
        LaunchedEffect(controller) { controller.initialRefreshNow() }
        LaunchedEffect(controller, api) {
            // Updates arrive as a user/shop pair, and only one equal to this provider's pair
            // triggers a refresh.
            api.onelCreditUpdates.collect { owner ->
                if (owner == (userId to shopId)) controller.refresh()
            }
        }
        // The observer is removed on dispose or on a new lifecycle owner, so a discarded
        // controller gets no more resume calls.
        DisposableEffect(lifecycleOwner, controller) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) controller.onAppResumed()
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
        CompositionLocalProvider(LocalOnelCreditsController provides controller, content = content)
    }
}

/**
 * Checks run in order: both 409 codes, then login errors, then ONEL_WALLET_UNAVAILABLE at any
 * status, then the fallback. For example, a 500 error with ONEL_ACCOUNT_NOT_LINKED falls through
 * to the fallback.
 */
internal fun walletFailureState(
    error: Throwable,
    fallback: String = "크레딧을 확인하지 못했어요. 인터넷 연결 후 다시 시도해 주세요.",
): OnelCreditsUiState {
    val api = error as? ApiException
    if (api?.status == 409 && api.code == "ONEL_ACCOUNT_NOT_LINKED") return OnelCreditsUiState.Unlinked()
    if (api?.status == 409 && api.code == "ONEL_CONNECTION_REVOKED") return OnelCreditsUiState.Revoked("ONEL에서 연결 권한이 해제됐어요. 다시 연결해 주세요.")
    if (error is UserAuthenticationRequired || error is UserSessionRejected) return OnelCreditsUiState.Unavailable("오늘장사 로그인 상태를 확인한 뒤 다시 시도해 주세요.")
    if (api?.code == "ONEL_WALLET_UNAVAILABLE") return OnelCreditsUiState.Unavailable("ONEL 크레딧에 잠시 연결할 수 없어요. 현재 잔액으로 표시하지 않았습니다.")
    return OnelCreditsUiState.Unavailable(fallback)
}

internal fun isAuthenticationFailure(error: Throwable): Boolean =
    error is UserAuthenticationRequired || error is UserSessionRejected

internal fun linkStartFailureMessage(error: Throwable): String = when {
    error is UserAuthenticationRequired || error is UserSessionRejected -> "오늘장사 로그인 상태를 확인한 뒤 다시 연결해 주세요."
    else -> "ONEL 연결을 시작하지 못했어요. 인터넷 연결 후 다시 시도해 주세요."
}

/**
 * A null or unknown code gets the generic retry message.
 */
internal fun linkFailureMessage(code: String?): String = when (code) {
    "ONEL_LOGIN_CANCELLED",
    "ONEL_CONSENT_DENIED" -> "ONEL 연결을 취소했어요. 필요할 때 다시 연결할 수 있어요."
    else -> "ONEL 계정을 연결하지 못했어요. 다시 시도해 주세요."
}
