package com.valtavia.daybook.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import com.valtavia.daybook.data.SyncStatePolicy
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.OperatorAccessPolicy
import com.valtavia.daybook.network.WriteAccessCheckSchedule
import com.valtavia.daybook.sync.SyncCoordinator
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * 3시간마다 깨어나 쓰기 권한 확인 시점이 되었으면 동기화를 실행합니다.
 *
 * 쓰기를 중지해야 하는 API 오류면 중지 메시지를 표시하고, 동기화가 성공하면
 * 앞서 표시한 중지 메시지를 지웁니다.
 */
internal suspend fun watchWriteAccess(
    sync: SyncCoordinator,
    lastCheck: Ref.ObjectRef<Long?>,
    shownStop: Ref.ObjectRef<String?>,
    syncError: MutableState<String?>,
) {
    while (true) {
        /** 대기 타이머가 깨어날 때마다 부팅 기준 시각으로 다음 확인 여부를 계산합니다. */
        val now = SystemClock.elapsedRealtime()
        if (WriteAccessCheckSchedule.isDue(lastCheckElapsedRealtime = lastCheck.element, elapsedRealtime = now)) {
            // Stamped before syncing, so a failed attempt still counts as this check and is not
            // retried on every wake.
            lastCheck.element = now
            try {
                sync.syncNow()
                /** 동기화가 성공하면 이전에 표시한 중지 메시지를 지웁니다. */
                if (shownStop.element != null && syncError.value == shownStop.element) {
                    syncError.value = null
                }
                shownStop.element = null
            } catch (throwable: CancellationException) {
                // Cancellation must propagate, or the generic catch below would swallow it and the
                // loop would keep running.
                throw throwable
            } catch (throwable: Throwable) {
                // 쓰기 중지에 해당하는 ApiException만 메시지를 표시하고,
                // 다른 오류는 다음 확인에서 다시 시도합니다.
                val api = throwable as? ApiException
                if (api != null && OperatorAccessPolicy.stopsWriting(api.status, api.code)) {
                    shownStop.element = SyncStatePolicy.terminalMessage(api.code)
                    syncError.value = shownStop.element
                }
            }
        }
        // 10,800,000 ms is 3 hours. Each wake only asks isDue, which decides whether a check
        // actually runs.
        delay(10_800_000L)
    }
}
