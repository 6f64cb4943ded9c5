/*
 * Runs the credits screen: it links an account through a browser-based flow, loads the wallet and
 * unlinks, and publishes each step as a UI state through a StateFlow. Each public entry point
 * launches a coroutine on the given scope. That coroutine calls an internal suspend function that
 * holds one Mutex, so gateway calls and state changes from these functions run one at a time. The
 * pending link flow and a browser-return flag persist between calls, so a resume after linking
 * checks that flow instead of reloading the wallet. Authentication failures reach the callback at
 * most once per controller.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.OnelCreditsGateway
import com.valtavia.daybook.network.OnelLinkFlow
import com.valtavia.daybook.network.OnelLinkStatusValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OnelCreditsController(
    val owner: OnelCreditOwnerScope,
    private val gateway: OnelCreditsGateway,
    private val coroutineScope: CoroutineScope,
    private val onAuthenticationRequired: (String) -> Unit = {}
) {
    // Every function with the Locked suffix expects its caller to already hold this lock. kotlinx
    // Mutex is not reentrant, so calling withLock from inside those functions would suspend
    // forever.
    private val operation = Mutex()
    // Holds a flow that has started but not yet resolved. While it is non-null, refresh checks the
    // flow's status, and start and continue resume it. It is cleared on LINKED, EXPIRED, FAILED, a
    // 404, an unlink or a failed start.
    private var activeFlow: OnelLinkFlow? = null
    // Set only when openBrowser reported success. onAppResumed consumes it once.
    private var awaitingBrowserReturn = false
    // Never reset, so onAuthenticationRequired fires at most once for this instance.
    private var authenticationReported = false
    private var browserActionJob: Job? = null
    private val mutableState = MutableStateFlow<OnelCreditsUiState>(OnelCreditsUiState.Loading)
    val state: StateFlow<OnelCreditsUiState> = mutableState.asStateFlow()

    fun refresh(): Job = coroutineScope.launch { refreshNow(returnedFromBrowser = false) }
    // Reads and clears the flag before taking the lock. For example, after startLink opens the
    // browser, the first resume passes true and a PENDING status shows the "not completed in
    // browser" message. A second resume passes false.
    fun onAppResumed(): Job = coroutineScope.launch {
        val shouldConfirm = awaitingBrowserReturn
        awaitingBrowserReturn = false
        refreshNow(returnedFromBrowser = shouldConfirm)
    }

    // startLink and continueLink share one job slot. Tapping either one while an action runs
    // returns the running job instead of starting another.
    fun startLink(openBrowser: (String) -> Boolean): Job =
        launchBrowserAction { startLinkNow(openBrowser) }

    fun continueLink(openBrowser: (String) -> Boolean): Job =
        launchBrowserAction { continueLinkNow(openBrowser) }

    fun unlink(): Job = coroutineScope.launch { unlinkNow() }

    // Ignores activeFlow and always loads the wallet.
    internal suspend fun initialRefreshNow() = operation.withLock {
        loadWalletLocked()
    }

    internal suspend fun refreshNow(returnedFromBrowser: Boolean) = operation.withLock {
        val flow = activeFlow
        if (flow == null) loadWalletLocked() else checkFlowLocked(flow, returnedFromBrowser)
    }

    // Behaves the same as continueLinkNow: it resumes a pending flow if there is one, and
    // otherwise starts a new one.
    internal suspend fun startLinkNow(openBrowser: (String) -> Boolean) = operation.withLock {
        val flow = activeFlow
        if (flow != null) {
            continueFlowLocked(flow, openBrowser)
        } else {
            startFreshLinkLocked(openBrowser)
        }
    }

    internal suspend fun continueLinkNow(openBrowser: (String) -> Boolean) = operation.withLock {
        val flow = activeFlow
        if (flow != null) {
            continueFlowLocked(flow, openBrowser)
        } else {
            startFreshLinkLocked(openBrowser)
        }
    }

    // activeFlow is stored before the browser opens. If openBrowser returns false, the state
    // becomes LinkIncomplete and a later continue reuses the same flow. On failure the flow is
    // dropped. Authentication failures go to publishFailure; any other failure shows Unlinked with
    // a message.
    private suspend fun startFreshLinkLocked(openBrowser: (String) -> Boolean) {
        mutableState.value = OnelCreditsUiState.StartingLink
        try {
            val started = gateway.startLink()
            activeFlow = started
            if (openBrowser(started.authorizationUrl)) {
                awaitingBrowserReturn = true
                mutableState.value = OnelCreditsUiState.AwaitingBrowser
            } else {
                mutableState.value = OnelCreditsUiState.LinkIncomplete(
                    "브라우저 앱을 열 수 없어요. 연결 계속하기를 눌러 다시 시도해 주세요."
                )
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so the Throwable catch below does not swallow coroutine cancellation.
            throw cancelled
        } catch (failure: Throwable) {
            activeFlow = null
            if (isAuthenticationFailure(failure)) {
                publishFailure(failure, linkStartFailureMessage(failure))
            } else {
                mutableState.value = OnelCreditsUiState.Unlinked(linkStartFailureMessage(failure))
            }
        }
    }

    // This is the active counterpart of checkFlowLocked. On PENDING it reopens the browser, and on
    // EXPIRED it starts a new flow inside the same lock.
    private suspend fun continueFlowLocked(flow: OnelLinkFlow, openBrowser: (String) -> Boolean) {
        mutableState.value = OnelCreditsUiState.CheckingLink
        try {
            val link = gateway.linkStatus(flow.flowId)
            when (link.status) {
                OnelLinkStatusValue.LINKED -> {
                    activeFlow = null
                    awaitingBrowserReturn = false
                    loadWalletLocked()
                }
                OnelLinkStatusValue.PENDING -> {
                    if (openBrowser(flow.authorizationUrl)) {
                        awaitingBrowserReturn = true
                        mutableState.value = OnelCreditsUiState.AwaitingBrowser
                    } else {
                        mutableState.value = OnelCreditsUiState.LinkIncomplete(
                            "브라우저 앱을 열 수 없어요. 연결 계속하기를 눌러 다시 시도해 주세요."
                        )
                    }
                }
                OnelLinkStatusValue.EXPIRED -> {
                    activeFlow = null
                    awaitingBrowserReturn = false
                    startFreshLinkLocked(openBrowser)
                }
                OnelLinkStatusValue.FAILED -> {
                    activeFlow = null
                    awaitingBrowserReturn = false
                    // This error code leads to the Linked wallet view with a notice rather than to
                    // Unlinked.
                    if (link.errorCode == "ONEL_ACCOUNT_CHANGE_REQUIRES_UNLINK") {
                        loadWalletLocked("다른 ONEL 계정으로 바꾸려면 현재 연결을 먼저 해제해 주세요.")
                    } else {
                        mutableState.value = OnelCreditsUiState.Unlinked(
                            linkFailureMessage(link.errorCode)
                        )
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            // A 404 for the flow is treated as the flow being gone, so the flow is dropped and the
            // wallet is shown.
            if (failure is ApiException && failure.status == 404) {
                activeFlow = null
                loadWalletLocked()
            } else if (isAuthenticationFailure(failure)) {
                publishFailure(failure, "오늘장사 로그인 상태를 확인한 뒤 다시 연결해 주세요.")
            } else {
                // The flow is kept here, so pressing continue again retries the same flowId.
                mutableState.value = OnelCreditsUiState.LinkIncomplete(
                    "연결 상태를 확인하지 못했어요. 인터넷 연결 후 다시 시도해 주세요."
                )
            }
        }
    }

    // The message depends on centralConsentRetained, and manageUrl is passed through to the state.
    // If the gateway call fails, activeFlow and the browser flag stay unchanged.
    internal suspend fun unlinkNow() = operation.withLock {
        mutableState.value = OnelCreditsUiState.Loading
        try {
            val result = gateway.unlink()
            activeFlow = null
            awaitingBrowserReturn = false
            mutableState.value = OnelCreditsUiState.Unlinked(
                message = if (result.centralConsentRetained) {
                    "오늘장사 연결을 해제했어요. ONEL 계정의 연결 권한은 ONEL 보안 설정에서 관리할 수 있어요."
                } else {
                    "오늘장사 연결을 해제했어요."
                },
                manageUrl = result.manageUrl
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            publishFailure(failure, "연결을 해제하지 못했어요. 다시 시도해 주세요.")
        }
    }

    // This is the passive check run by refresh: it never opens the browser. Unlike
    // continueFlowLocked, EXPIRED ends in Unlinked instead of starting a new flow.
    private suspend fun checkFlowLocked(flow: OnelLinkFlow, returnedFromBrowser: Boolean) {
        mutableState.value = OnelCreditsUiState.CheckingLink
        try {
            val link = gateway.linkStatus(flow.flowId)
            when (link.status) {
                OnelLinkStatusValue.LINKED -> {
                    activeFlow = null
                    loadWalletLocked()
                }
                OnelLinkStatusValue.PENDING -> {
                    mutableState.value = OnelCreditsUiState.LinkIncomplete(
                        if (returnedFromBrowser) {
                            "브라우저에서 연결을 완료하지 않았어요. 완료한 뒤 다시 확인해 주세요."
                        } else {
                            "아직 연결이 완료되지 않았어요. 잠시 후 다시 확인해 주세요."
                        }
                    )
                }
                OnelLinkStatusValue.EXPIRED -> {
                    activeFlow = null
                    mutableState.value = OnelCreditsUiState.Unlinked(
                        "연결 시간이 지났어요. 다시 연결해 주세요."
                    )
                }
                OnelLinkStatusValue.FAILED -> {
                    activeFlow = null
                    if (link.errorCode == "ONEL_ACCOUNT_CHANGE_REQUIRES_UNLINK") {
                        loadWalletLocked("다른 ONEL 계정으로 바꾸려면 현재 연결을 먼저 해제해 주세요.")
                    } else {
                        mutableState.value = OnelCreditsUiState.Unlinked(
                            linkFailureMessage(link.errorCode)
                        )
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            if (failure is ApiException && failure.status == 404) {
                activeFlow = null
                loadWalletLocked()
            } else {
                // Any other failure, including authentication failures, goes through
                // publishFailure.
                publishFailure(failure, "연결 상태를 확인하지 못했어요. 다시 시도해 주세요.")
            }
        }
    }

    // Shows Loading while the wallet is fetched, then Linked with the optional notice. A failed
    // fetch publishes the default fallback message.
    private suspend fun loadWalletLocked(notice: String? = null) {
        mutableState.value = OnelCreditsUiState.Loading
        try {
            mutableState.value = OnelCreditsUiState.Linked(gateway.wallet(), notice)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            publishFailure(failure)
        }
    }

    // Returns the still-running browser action instead of starting a second one.
    private fun launchBrowserAction(action: suspend () -> Unit): Job {
        // Synchronized because callers on different threads may both see an empty or finished
        // slot. The lazy start means the job is stored and its completion handler attached before
        // the action can run.
        synchronized(this) {
            val current = browserActionJob
            if (current != null && current.isActive) return current

            val launched = coroutineScope.launch(start = CoroutineStart.LAZY) {
                action()
            }
            browserActionJob = launched
            launched.invokeOnCompletion {
                synchronized(this@OnelCreditsController) {
                    // The identity check stops an older job's completion from clearing the slot
                    // after a newer job has taken it.
                    if (browserActionJob === launched) browserActionJob = null
                }
            }
            launched.start()
            return launched
        }
    }

    // Only the first authentication failure triggers the callback. Later failures still update the
    // state.
    private fun publishFailure(
        failure: Throwable,
        fallback: String = "크레딧을 확인하지 못했어요. 인터넷 연결 후 다시 시도해 주세요."
    ) {
        val state = walletFailureState(failure, fallback)
        mutableState.value = state
        if (isAuthenticationFailure(failure) && !authenticationReported) {
            authenticationReported = true
            // This cast relies on walletFailureState returning Unavailable for any authentication
            // failure.
            onAuthenticationRequired((state as OnelCreditsUiState.Unavailable).message)
        }
    }
}
