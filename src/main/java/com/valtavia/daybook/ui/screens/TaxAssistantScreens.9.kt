package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantReply
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.IncomeEstimate
import com.valtavia.daybook.network.IncomeLedgerInput
import com.valtavia.daybook.network.IncomeTaxableBaseCandidate
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun taxBaseCandidateHeading() = "2026\ub144 \uc7a5\ubd80\ub85c \ub2e8\uc21c \ucc38\uace0"
private fun taxBaseCandidateGuide() =
    "\uc774 \uae30\uae30\uc5d0 \uc800\uc7a5\ud55c \uc62c\ud574 \uc7a5\ubd80\ub85c \ucc38\uace0\uac12\uc744 \uacc4\uc0b0\ud569\ub2c8\ub2e4. \uacf5\uc81c\u00b7\uac10\uba74\u00b7\uae30\ub0a9\ubd80\uc138\uc561\uc740 \uc790\ub3d9 \ud655\uc815\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4."
private fun calculateReferenceTitle(loading: Boolean) =
    if (loading) "\uc7a5\ubd80 \ucc38\uace0 \uacc4\uc0b0 \uc911\u2026" else "\uc7a5\ubd80\ub85c \ub2e8\uc21c \ucc38\uace0 \uacc4\uc0b0"

private fun isBusy(state: MutableState<Boolean>) = state.value

internal fun MutableState<Boolean>.setBusy(value: Boolean) {
    this.value = value
}

private fun message(state: MutableState<String?>) = state.value

private fun amountText(state: MutableState<String?>) = state.value

private fun isConfirmed(state: MutableState<Boolean>) = state.value

private fun MutableState<Boolean>.setConfirmed(value: Boolean) {
    this.value = value
}

private fun estimate(state: MutableState<IncomeEstimate?>) = state.value

private fun submitting(state: MutableState<Boolean>) = state.value

private fun MutableState<Boolean>.setSubmitting(value: Boolean) {
    this.value = value
}

private fun input(state: MutableState<IncomeLedgerInput>) = state.value

private fun referenceReply(state: MutableState<AssistantReply?>) = state.value

private fun isReferenceLoading(state: MutableState<Boolean>) = state.value

private fun MutableState<Boolean>.setReferenceLoading(value: Boolean) {
    this.value = value
}

private fun referenceMessage(state: MutableState<String?>) = state.value

private fun candidateText(state: MutableState<String?>) = state.value

private fun labelText(state: MutableState<String?>) = state.value

private fun noteText(state: MutableState<String?>) = state.value

/**
 * Resets the confirmation, estimate and message together, so a new estimate needs a fresh
 * confirmation.
 */
private fun clearConfirmation(
    confirmed: MutableState<Boolean>,
    result: MutableState<IncomeEstimate?>,
    message: MutableState<String?>,
) {
    confirmed.setConfirmed(false)
    result.setEstimate(null)
    message.setMessage(null)
}

// Requests an estimate only for a confirmed candidate that carries an amount.
private fun calculate(
    candidate: IncomeTaxableBaseCandidate?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    confirmed: MutableState<Boolean>,
    message: MutableState<String?>,
    api: DaybookApi,
    result: MutableState<IncomeEstimate?>,
) {
    // A second tap while a request is pending does nothing; the flag is cleared only after the
    // launched request finishes.
    if (isBusy(busy)) return
    val amount = candidate?.amount
    // Without both an amount and a confirmation, no request is sent and the guidance message below
    // is shown instead.
    if (amount != null && isConfirmed(confirmed)) {
        // Set before launching, so a call that arrives before the coroutine starts already sees
        // busy and returns.
        busy.setBusy(true)
        message.setMessage(null)
        scope.launch {
            runCatching { api.incomeEstimate(amount) }
                .onSuccess { result.setEstimate(it) }
                .onFailure { message.setMessage(taxError(it)) }
            busy.setBusy(false)
        }
        return
    }
    message.setMessage(
        "\uc9c0\uc6d0 \ubc94\uc704 \uc548\uc758 \uae08\uc561\uacfc \uc870\uc815 \ub0b4\uc6a9\uc744 \uc785\ub825\ud558\uace0, \ud45c\uc2dc\ub41c \uacfc\uc138\ud45c\uc900 \ud6c4\ubcf4\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694."
    )
}

private val taxLedgerReferenceQuery =
    "2026\ub144 \uc7a5\ubd80 \uae30\uc900 \uc885\ud569\uc18c\ub4dd\uc138 \uc608\uc0c1\ud574\uc918"

private fun ledgerReferenceAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    referenceLoading: MutableState<Boolean>,
    referenceReply: MutableState<AssistantReply?>,
    referenceMessage: MutableState<String?>,
    api: DaybookApi,
) {
    // The busy flag is shared with calculate, so only one request from either action runs at a
    // time.
    if (isBusy(busy)) return
    busy.setBusy(true)
    referenceLoading.setReferenceLoading(true)
    // Clears the previous reply and error first, so an old result never sits beside a new request.
    referenceReply.setLedgerReference(null)
    referenceMessage.setReferenceMessage(null)
    scope.launch {
        try {
            referenceReply.setLedgerReference(
                api.assistantQuery(
                    AssistantQueryRequest(
                        taxLedgerReferenceQuery,
                        limit = 2,
                    )
                )
            )
        } catch (error: CancellationException) {
            // Rethrown so cancelling the scope ends the coroutine rather than showing up as an
            // error message; every other failure becomes the reference message.
            throw error
        } catch (error: Throwable) {
            referenceMessage.setReferenceMessage(taxError(error))
        } finally {
            // Runs on success, failure and cancellation alike, so the loading title and the shared
            // busy flag are never left set and the button always comes back.
            referenceLoading.setReferenceLoading(false)
            busy.setBusy(false)
        }
    }
}

@Composable
private fun ColumnScope.appCardContent(
    scope: CoroutineScope,
    api: DaybookApi,
    busy: MutableState<Boolean>,
    referenceLoading: MutableState<Boolean>,
    referenceReply: MutableState<AssistantReply?>,
    referenceMessage: MutableState<String?>,
) {
    Text(
        taxBaseCandidateHeading(),
        style = figmaText(22, 32, FontWeight.Bold),
        color = brandBlue,
    )
    Text(
        taxBaseCandidateGuide(),
        style = figmaText(18, 26),
        color = textMuted,
        modifier = Modifier.padding(top = 6.dp),
    )

    Button(
        onClick = remember(scope, api) {
            { ledgerReferenceAction(scope, busy, referenceLoading, referenceReply, referenceMessage, api) }
        },
        modifier = Modifier
            .padding(top = 16.dp)
            .heightIn(min = 64.dp),
        enabled = !isBusy(busy),
    ) {
        Text(
            calculateReferenceTitle(isReferenceLoading(referenceLoading)),
            style = figmaText(20, 30, FontWeight.Bold)
        )
    }

}
