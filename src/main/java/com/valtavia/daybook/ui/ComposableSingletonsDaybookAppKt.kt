/*
 * Holds Korean text labels as composable lambdas that each emit a single Text; those with a
 * RowScope receiver fit row slots such as button content, and the plain ones fit title or body
 * slots.
 */
package com.valtavia.daybook.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reads "Retry"; the identical label at 37 is a separate value.
 */
internal val lambda1503255870: @Composable RowScope.() -> Unit = {
        Text(text = "다시 시도")
    }

internal val lambda_1990507072: @Composable RowScope.() -> Unit = {
        Text(text = "인터넷 설정 열기")
    }

/**
 * Reads "Log in again on this device".
 */
internal val lambda_416512264: @Composable RowScope.() -> Unit = {
        Text(text = "이 기기에서 다시 로그인")
    }

internal val lambda1870496543: @Composable RowScope.() -> Unit = {
        Text(text = "상태 다시 확인")
    }

// Banner text shown on the error-coloured strip in development builds.
internal val lambda_855284792: @Composable () -> Unit = {
        Text(
            text = "개발 모드 · 운영 데이터 사용 금지",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onError,
        )
    }

internal val lambda605601822: @Composable RowScope.() -> Unit = {
        Text(text = "다시 시도")
    }

internal val lambda_722863695: @Composable RowScope.() -> Unit = {
        Text(text = "로그아웃")
    }

internal val lambda1518915018: @Composable RowScope.() -> Unit = {
        Text(text = "확인")
    }

internal val lambda1048329745: @Composable () -> Unit = {
        Text(text = "기존 장부 보존 안내")
    }

/**
 * Says the tablet's offline ledger and pending-upload records were kept, and were not merged into
 * or sent under the current account, and warns not to delete old app data yet.
 */
internal val lambda1224658002: @Composable () -> Unit = {
        Text(
            text = "이 태블릿의 기존 오프라인 장부와 전송 대기 기록은 삭제하지 않았습니다. " +
                "현재 계정으로 자동 합치거나 전송하지 않았습니다. " +
                "이전 처리 확인 전에는 기존 앱 데이터를 삭제하지 마세요.",
        )
    }

/**
 * Reads "Reopen", the first of the two choices PendingAuthMessage offers.
 */
internal val PendingAuthApproveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "다시 열기")
    }

/**
 * Reads "Close this request".
 */
internal val PendingAuthDeferLabel: @Composable RowScope.() -> Unit = {
        Text(text = "이번 요청 닫기")
    }

internal val PendingAuthTitle: @Composable () -> Unit = {
        Text(text = "이전 작업 이어 하기")
    }

/**
 * Says the app could not confirm whether a file pick, share or screen open finished.
 */
internal val PendingAuthMessage: @Composable () -> Unit = {
        Text(
            text = "파일 선택·공유 또는 화면 열기의 완료 여부를 확인하지 못했습니다. " +
                "다시 열거나 이번 요청을 닫을 수 있어요.",
        )
    }
