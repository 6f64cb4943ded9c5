package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.VatPreview
import com.valtavia.daybook.ui.theme.figmaText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private fun startText(state: MutableState<String>): String = state.value

private fun endText(state: MutableState<String>): String = state.value

private fun result(state: MutableState<VatPreview?>): VatPreview? = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun messageText(state: MutableState<String?>): String? = state.value

private fun isEditingPeriod(state: MutableState<Boolean>): Boolean = state.value

private fun setEditingPeriod(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun clearResult(result: MutableState<VatPreview?>, message: MutableState<String?>) {
    setResult(result, null)
    setMessage(message, null)
}

private fun loadVatPreview(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    start: MutableState<String>,
    end: MutableState<String>,
    result: MutableState<VatPreview?>,
    message: MutableState<String?>,
    api: DaybookApi,
    editingPeriod: MutableState<Boolean>
) {
    // Ignores repeat clicks while a request is in flight, so only one preview load runs at a time.
    if (isLoading(loading)) return
    // The period is read before launching, so the request uses the dates shown at the click even
    // if the fields change while it runs.
    val requestedStart = startText(start)
    val requestedEnd = endText(end)
    setLoading(loading, true)
    // Drops any earlier preview and error so old results never sit beside a new request.
    clearResult(result, message)
    scope.launch {
        try {
            setResult(result, api.vatPreview(requestedStart, requestedEnd))
            // Editing mode ends only when a preview arrives; on failure the period stays editable
            // beside the error message.
            setEditingPeriod(editingPeriod, false)
        } catch (e: CancellationException) {
            // Cancellation propagates without showing an error message.
            throw e
        } catch (error: Throwable) {
            setMessage(message, taxError(error))
        } finally {
            // Runs on success, failure and cancellation alike, so the button and fields are
            // re-enabled after every attempt.
            setLoading(loading, false)
        }
    }
}

@Composable
private fun VatPreviewFields(
    scope: kotlinx.coroutines.CoroutineScope,
    api: DaybookApi,
    start: MutableState<String>,
    loading: MutableState<Boolean>,
    result: MutableState<VatPreview?>,
    message: MutableState<String?>,
    end: MutableState<String>,
    editingPeriod: MutableState<Boolean>,
    fieldModifier: Modifier
) {
    // Editing either date clears the shown preview, since it no longer matches the entered period.
    OutlinedTextField(
        value = startText(start),
        onValueChange = { value ->
            setStartText(start, value)
            clearResult(result, message)
        },
        label = { Text("시작일") },
        singleLine = true,
        enabled = !isLoading(loading),
        modifier = fieldModifier
    )
    OutlinedTextField(
        value = endText(end),
        onValueChange = { value ->
            setEndText(end, value)
            clearResult(result, message)
        },
        label = { Text("종료일") },
        singleLine = true,
        enabled = !isLoading(loading),
        modifier = fieldModifier
    )
    Button(
        onClick = { loadVatPreview(scope, loading, start, end, result, message, api, editingPeriod) },
        enabled = !isLoading(loading),
        modifier = fieldModifier.heightIn(min = 64.dp)
    ) {
        Text(if (isLoading(loading)) "불러오는 중…" else "장부에서 계산", style = figmaText(20, 30, FontWeight.Bold))
    }
}
