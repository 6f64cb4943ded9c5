/*
 * Shows a button and a dialog that display the default payment method the assistant has
 * remembered. AssistantMemoryDialog owns the loading, error and result state. It fetches
 * preferences inside a LaunchedEffect keyed on the api and a retry counter. It then passes plain
 * values to AssistantMemoryDialogContent, which only draws one of four states: loading, error, a
 * stored value, or nothing stored. Retrying increments the counter, which restarts the effect. An
 * authentication failure closes the dialog first and then hands a message to the caller.
 */
@file:JvmName("AssistantMemoryDialogFile")

package com.valtavia.daybook.ui.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.AssistantPreferences
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.theme.textMuted
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

/**
 * The button keeps a fixed 48dp touch size and dims its muted tint to 38% alpha when disabled, so
 * its look matches its enabled state.
 */
@Composable
fun AssistantMemoryButton(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.size(48.dp),
    ) {
        Icon(
            imageVector = Icons.Outlined.Psychology,
            contentDescription = "AI가 기억한 정보",
            tint = if (enabled) textMuted else textMuted.copy(alpha = 0.38f),
        )
    }
}

@Composable
fun AssistantMemoryDialog(
    api: DaybookApi,
    onAuthenticationRequired: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every state holder is keyed on api, so passing a different api instance discards the old
    // result and starts over from the loading state.
    var preferences by remember(api) { mutableStateOf<AssistantPreferences?>(null) }
    var loading by remember(api) { mutableStateOf(true) }
    var error by remember(api) { mutableStateOf<String?>(null) }
    // This counter is never shown; it exists only as an effect key, so each increment cancels any
    // running load and launches a fresh one.
    var retryCount by remember(api) { mutableIntStateOf(0) }

    LaunchedEffect(api, retryCount) {
        // State is cleared before every attempt so that a retry never shows the previous error or
        // result while the new request is in flight.
        loading = true
        error = null
        preferences = null
        try {
            preferences = api.assistantPreferences()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Throwable) {
            // When requiresVoiceAuthentication accepts the failure, the dialog is dismissed before
            // the caller is told to re-authenticate, and no error text is set.
            if (requiresVoiceAuthentication(failure)) {
                onDismiss()
                onAuthenticationRequired("로그인 상태가 바뀌었습니다. 다시 로그인해 주세요.")
            } else {
                error = "기억한 정보를 불러오지 못했습니다. 인터넷 연결을 확인한 뒤 다시 시도해 주세요."
            }
        } finally {
            // This runs on success, failure and cancellation alike, so the spinner cannot stay
            // stuck after any exit path.
            loading = false
        }
    }

    AssistantMemoryDialogContent(
        preferences = preferences,
        loading = loading,
        error = error,
        onRetry = { retryCount += 1 },
        onDismiss = onDismiss,
    )
}

@Composable
fun AssistantMemoryDialogContent(
    preferences: AssistantPreferences?,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("닫기") }
        },
        title = { Text("AI가 기억한 정보") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The branch order decides precedence: loading hides any error, an error hides
                // data, and a null preferences or a null paymentMethod both fall through to the
                // empty message.
                when {
                    loading -> {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text("기억한 정보를 불러오는 중…", color = textMuted)
                    }
                    error != null -> {
                        Text(error, color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = onRetry) { Text("다시 시도") }
                    }
                    preferences?.paymentMethod != null -> {
                        Text("이 매장에서 사용하는 나의 기본값입니다.", color = textMuted)
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("기본 결제수단", style = MaterialTheme.typography.labelLarge, color = textMuted)
                            Text(
                                paymentMethodLabel(preferences.paymentMethod),
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The remembered time line is optional and is omitted entirely when
                            // updatedAt is null.
                            preferences.updatedAt?.let {
                                Text(
                                    formatAssistantMemoryDate(it) + "에 기억함",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = textMuted,
                                )
                            }
                        }
                        HorizontalDivider()
                        Text(
                            "바꾸려면 ‘앞으로 카드로 기록해’, 지우려면 ‘기본 결제수단 잊어줘’라고 말씀하세요.",
                            color = textMuted,
                        )
                    }
                    else -> {
                        Text("아직 기억한 기본값이 없습니다.")
                        Text(
                            "‘앞으로 현금으로 기록해’처럼 말씀하면 기본 결제수단을 기억합니다.",
                            color = textMuted,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Only CARD, CASH and TRANSFER map to labels; any other code throws IllegalStateException while
 * the dialog is composing.
 */
private fun paymentMethodLabel(paymentMethod: String): String =
    when (paymentMethod) {
        "CARD" -> "카드"
        "CASH" -> "현금"
        "TRANSFER" -> "계좌이체"
        else -> error("Unsupported preference")
    }

/**
 * Expects an ISO-8601 instant such as one ending in Z and renders it in Seoul time, UTC+9, so
 * 00:00 UTC appears as 09:00 on the same day; other formats make Instant.parse throw.
 */
private fun formatAssistantMemoryDate(value: String): String =
    DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")
        .withZone(ZoneId.of("Asia/Seoul"))
        .format(Instant.parse(value))
