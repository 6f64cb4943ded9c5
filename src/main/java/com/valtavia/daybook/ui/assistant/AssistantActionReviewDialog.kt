/*
 * Shows a dialog in which the user checks an AI-proposed sale or expense draft by hand before it
 * is written to the ledger. On launch it fetches the latest server copy of the action, validates
 * it against the original proposal and a commit snapshot, and reads amount, date, payment method
 * and bucket from its draft payload. The user must then pick a tax category and evidence type,
 * enter supply and VAT amounts when the draft is taxable, and tick a confirmation box. Saving
 * refetches and revalidates the action, aborts if its canonical payload hash changed since it was
 * shown, then commits through the repository; Cancel asks the server to cancel the action first.
 */
@file:JvmName("AssistantActionReviewDialogFile")

package com.valtavia.daybook.ui.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valtavia.daybook.data.AssistantActionCommitSnapshot
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.data.TaxDetails
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserSessionRejected
import com.valtavia.daybook.ui.components.AdaptiveRow
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.textMuted
import kotlinx.coroutines.launch

/**
 * All review state is keyed by actionId, so a different proposal resets every field.
 * Authentication failures from the load, cancel and save paths go to onAuthenticationRequired
 * instead of the inline error; any other failure becomes errorMessage text.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AssistantActionReviewDialog(
    proposed: AssistantProposedAction,
    api: DaybookApi,
    repository: LedgerRepository,
    canWrite: Boolean,
    commitSnapshot: () -> AssistantActionCommitSnapshot?,
    onAuthenticationRequired: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val actionId = proposed.actionId
    // Server copy of the action from the last successful load. It is null until the first load
    // succeeds, which keeps every draft field below null and Save disabled.
    var fresh by remember(actionId) { mutableStateOf<AssistantProposedAction?>(null) }
    // Starts true so the first composition shows the spinner and blocks Save until the
    // LaunchedEffect finishes.
    var loading by remember(actionId) { mutableStateOf(true) }
    var saving by remember(actionId) { mutableStateOf(false) }
    // Once non-null, Save stays disabled and the button row collapses to a single Close button. It
    // is set for SYNCED actions and after a successful commit.
    var savedMessage by remember(actionId) { mutableStateOf<String?>(null) }
    var errorMessage by remember(actionId) { mutableStateOf<String?>(null) }
    // Held as enum names and parsed on each recomposition; null means the user has not chosen yet.
    var taxCategoryName by remember(actionId) { mutableStateOf<String?>(null) }
    var evidenceName by remember(actionId) { mutableStateOf<String?>(null) }
    // The field handlers keep only digits, at most 12 of them, so toLongOrNull cannot overflow and
    // the supply plus VAT sum stays far below Long.MAX_VALUE.
    var supplyAmountText by remember(actionId) { mutableStateOf("") }
    var vatAmountText by remember(actionId) { mutableStateOf("") }
    // Cleared whenever a value it vouches for changes, so the user must tick it again after any
    // edit.
    var confirmed by remember(actionId) { mutableStateOf(false) }
    // Returns true only for the two session error types, after asking the host to log in again;
    // callers then skip setting errorMessage.
    fun handleAuthFailure(error: Throwable): Boolean {
        if (error !is UserAuthenticationRequired && error !is UserSessionRejected) return false
        onAuthenticationRequired("로그인 상태가 바뀌었습니다. 다시 로그인해 주세요.")
        return true
    }

    // Synced drafts report whether this device's execution record matches the server's payload.
    suspend fun loadFresh(): AssistantProposedAction {
        // Fetches by the original proposal's id; validate rejects a response that carries any
        // other id.
        val current = api.assistantAction(proposed.actionId)
        // The first pass uses requireReviewing = false, so an action in any status can pass and be
        // classified below.
        val validated = validate(proposed, commitSnapshot, current, requireReviewing = false)
        when (validated.status) {
            "REVIEWING", "PROPOSED" -> {
                // Editable statuses get a second, stricter pass. Its return value is unused, and a
                // failure escapes as an exception that the callers catch.
                validate(proposed, commitSnapshot, validated, requireReviewing = true)
            }
            "SYNCED" -> {
                // Compares the local execution record's hash with the server's; a missing record
                // counts as a mismatch.
                val local = repository.assistantActionExecution(validated.actionId)
                savedMessage = AssistantActionReviewPolicy.serverStatusMessage(
                    validated.status,
                    local?.canonicalPayloadHash == validated.authorization.canonicalPayloadHash,
                )
            }
            else -> {
                // Any other status is reported as an error, but the action is still returned and
                // stored in fresh, so its values still display.
                errorMessage = AssistantActionReviewPolicy.serverStatusMessage(validated.status, false)
            }
        }
        return validated
    }

    // Runs once per actionId. loading is cleared after either outcome, so the spinner goes away
    // even when the fetch fails.
    LaunchedEffect(actionId) {
        val result = runCatching {
            loadFresh()
        }
        result.onSuccess { fresh = it }
        result.onFailure {
            if (!handleAuthFailure(it)) {
                errorMessage = AssistantActionReviewPolicy.safeErrorMessage(
                    it,
                    "최신 초안을 확인하지 못했습니다. 다시 요청해 주세요.",
                )
            }
        }
        loading = false
    }
    // Every value below comes from the server copy rather than the original proposal, so the
    // screen shows the data that Save later compares by hash.
    val authorization = fresh?.authorization
    // A missing authorization gives an empty map, which leaves every field null and draftValid
    // false.
    val payload = authorization?.draftPayload.orEmpty()
    val amount = payload["gross_amount"] as? String
    // A missing or non-numeric gross_amount gives null. The review row then shows the unreadable
    // label, and saving stays blocked.
    val parsedAmount = amount?.toLongOrNull()
    val date = payload["business_date"] as? String
    // An unknown enum name becomes null instead of throwing, and the row shows the unreadable
    // label.
    val paymentMethod = (payload["payment_method"] as? String)?.let {
        runCatching { PaymentMethod.valueOf(it) }.getOrNull()
    }
    val typedBucket = (payload["expense_bucket"] as? String)?.let {
        runCatching { ExpenseBucket.valueOf(it) }.getOrNull()
    }
    val taxCategory = taxCategoryName?.let { runCatching { TaxCategory.valueOf(it) }.getOrNull() }
    val evidenceType = evidenceName?.let { runCatching { EvidenceType.valueOf(it) }.getOrNull() }
    // Only TAXABLE needs a split: both entries must parse, be non-negative and add up exactly to
    // the gross amount. Example: a gross of 11000 with supply 10000 and VAT 1000 passes, while
    // 10000 and 999 fails and shows the red hint.
    val taxAmountsValid = if (taxCategory == TaxCategory.TAXABLE) {
        val supply = supplyAmountText.toLongOrNull()
        val vat = vatAmountText.toLongOrNull()
        parsedAmount != null && supply != null && vat != null && supply >= 0L && vat >= 0L && supply + vat == parsedAmount
    } else {
        true
    }
    // A sale needs no bucket. Any other action type also requires a parsed expense bucket.
    val draftValid = authorization != null && parsedAmount != null && date != null && paymentMethod != null &&
        (authorization.actionType == "POST_SALE" || typedBucket != null)
    // Every condition must hold: write permission, idle state, not already saved, an editable
    // server status, a complete draft, the tick, the policy check on both choices and a balanced
    // tax split. The Save button's enabled flag and its onClick both read this value.
    val canSave = canWrite && !loading && !saving && savedMessage == null &&
        authorization?.status in setOf("PROPOSED", "REVIEWING") && draftValid && confirmed &&
        AssistantActionReviewPolicy.canSave(taxCategory != null, evidenceType != null, false) && taxAmountsValid

    // Outside taps and back presses are ignored while saving, so a save in progress cannot be
    // dismissed that way.
    Dialog(
        onDismissRequest = { if (!saving) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Width is capped at 720dp and height at 700dp, and imePadding lifts the dialog above the
        // keyboard.
        Surface(
            modifier = Modifier
                .imePadding()
                .padding(12.dp)
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .heightIn(max = 700.dp),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 6.dp,
        ) {
            BoxWithConstraints {
                // Below 360dp of available height the outer column scrolls, buttons included. At
                // 600dp only the inner content scrolls, and the button row stays pinned at the
                // bottom.
                val compactHeight = maxHeight < 360.dp
                val scrollState = rememberScrollState()
                val dialogScrollState = rememberScrollState()
                Column(
                    modifier = Modifier
                        .padding(if (compactHeight) 8.dp else 16.dp)
                        .then(if (compactHeight) Modifier.verticalScroll(dialogScrollState) else Modifier),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Column(
                        modifier = Modifier
                            .then(
                                if (compactHeight) {
                                    Modifier
                                } else {
                                    // With weight and fill = false the content takes only the
                                    // space it needs and scrolls within what is left, so the
                                    // button FlowRow below keeps its room.
                                    Modifier.weight(1f, fill = false).verticalScroll(scrollState)
                                },
                            )
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("장부에 저장하기 전 확인", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                        Text("말로 들은 내용이나 AI 답변만으로는 저장되지 않습니다. 아래 내용을 직접 확인해 주세요.", color = textMuted)

                        // While loading, only the spinner shows. If the load failed, authorization
                        // is null and only the messages below appear.
                        if (loading) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                                Text("최신 초안을 확인하고 있습니다…", modifier = Modifier.padding(start = 10.dp))
                            }
                        } else if (authorization != null) {
                            // Any action type other than POST_SALE is labelled as an expense here.
                            ReviewValue("종류", if (authorization.actionType == "POST_SALE") "매출" else "지출")
                            ReviewValue("금액", parsedAmount?.let(::wonForReview) ?: "확인할 수 없음")
                            ReviewValue("날짜", date ?: "확인할 수 없음")
                            ReviewValue("결제수단", paymentLabel(paymentMethod))
                            // The bucket row appears only for POST_EXPENSE.
                            if (authorization.actionType == "POST_EXPENSE") {
                                ReviewValue("지출 분류", bucketLabel(typedBucket))
                            }
                            HorizontalDivider()
                            Text("세금 구분을 직접 고르세요", fontWeight = FontWeight.Bold)
                            // Picking a category clears the supply and VAT entries and the tick,
                            // so numbers typed under one category never carry over to another.
                            TaxCategory.entries.forEach { option ->
                                ReviewRadio(
                                    selected = taxCategory == option,
                                    label = taxLabel(option),
                                    onClick = {
                                        taxCategoryName = option.name
                                        supplyAmountText = ""
                                        vatAmountText = ""
                                        confirmed = false
                                    },
                                )
                            }
                            if (taxCategory == TaxCategory.TAXABLE) {
                                Text(
                                    "총액에서 세액을 추정하지 않습니다. 확인한 두 금액의 합이 총액과 같아야 합니다.",
                                    color = textMuted,
                                )
                                // AdaptiveRow supplies the modifier each field uses. Both fields
                                // strip non-digits, keep 12 characters and clear the tick.
                                AdaptiveRow(spacing = 8.dp) { fieldModifier ->
                                    OutlinedTextField(
                                        value = supplyAmountText,
                                        onValueChange = {
                                            supplyAmountText = it.filter(Char::isDigit).take(12)
                                            confirmed = false
                                        },
                                        modifier = fieldModifier,
                                        label = { Text("공급가액") },
                                        keyboardOptions = KeyboardOptions(
                                            keyboardType = KeyboardType.Number,
                                        ),
                                        singleLine = true,
                                    )
                                    OutlinedTextField(
                                        value = vatAmountText,
                                        onValueChange = {
                                            vatAmountText = it.filter(Char::isDigit).take(12)
                                            confirmed = false
                                        },
                                        modifier = fieldModifier,
                                        label = { Text("세액") },
                                        keyboardOptions = KeyboardOptions(
                                            keyboardType = KeyboardType.Number,
                                        ),
                                        singleLine = true,
                                    )
                                }
                                if (!taxAmountsValid) Text("공급가액과 세액의 합계를 확인해 주세요.", color = MaterialTheme.colorScheme.error)
                            }
                            HorizontalDivider()
                            Text("증빙을 직접 고르세요", fontWeight = FontWeight.Bold)
                            EvidenceType.entries.forEach { option ->
                                ReviewRadio(
                                    selected = evidenceType == option,
                                    label = evidenceLabelForReview(option),
                                    onClick = {
                                        evidenceName = option.name
                                        confirmed = false
                                    },
                                )
                            }
                            HorizontalDivider()
                            Row(verticalAlignment = Alignment.Top) {
                                // The box can be ticked only after both choices are made and the
                                // tax split balances.
                                Checkbox(
                                    checked = confirmed,
                                    onCheckedChange = { confirmed = it },
                                    enabled = taxCategory != null && evidenceType != null && taxAmountsValid,
                                )
                                Text(
                                    "위 금액, 날짜, 결제수단, 세금 구분과 증빙을 모두 확인했습니다.",
                                    modifier = Modifier.padding(top = 12.dp),
                                )
                            }
                        }
                        // This notice is shown regardless of loading state, because canWrite alone
                        // blocks Save.
                        if (!canWrite) {
                            Text(
                                "현재 기기 또는 로그인 상태에서는 새 장부 기록을 저장할 수 없습니다.",
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        savedMessage?.let { Text(it, color = brandBlue, fontWeight = FontWeight.SemiBold) }
                    }
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // After a save or a SYNCED status only Close remains, so the action cannot
                        // be cancelled or saved again from this dialog.
                        if (savedMessage != null) {
                            Button(onClick = onDismiss, modifier = Modifier.heightIn(min = 52.dp)) {
                                Text("닫기")
                            }
                        } else {
                            // With nothing loaded there is nothing to cancel on the server, so the
                            // dialog just closes. Otherwise the server cancel must succeed first;
                            // a failure keeps the dialog open and shows the error.
                            TextButton(
                                onClick = {
                                    val current = fresh
                                    if (current == null) {
                                        onDismiss()
                                    } else {
                                        scope.launch {
                                            saving = true
                                            errorMessage = null
                                            runCatching {
                                                api.cancelAssistantAction(current)
                                            }.onSuccess {
                                                onDismiss()
                                            }.onFailure {
                                                if (!handleAuthFailure(it)) {
                                                    errorMessage = AssistantActionReviewPolicy.safeErrorMessage(
                                                        it,
                                                        "AI 초안을 닫지 못했습니다. 다시 요청해 주세요.",
                                                    )
                                                }
                                            }
                                            // Reset after either outcome. On success, the dialog
                                            // has already asked its host to close.
                                            saving = false
                                        }
                                    }
                                },
                                enabled = !saving,
                            ) {
                                Text("취소")
                            }
                            OutlinedButton(
                                onClick = {
                                    if (!loading && !saving) {
                                        // Setting loading disables Save and this button until the
                                        // reload completes.
                                        loading = true
                                        errorMessage = null
                                        scope.launch {
                                            runCatching { loadFresh() }
                                                .onSuccess {
                                                    // The tick survives only if the payload hash is
                                                    // unchanged, so a changed draft must be confirmed
                                                    // again.
                                                    if (it.authorization.canonicalPayloadHash != fresh?.authorization?.canonicalPayloadHash) {
                                                        confirmed = false
                                                    }
                                                    fresh = it
                                                }
                                                .onFailure {
                                                    if (!handleAuthFailure(it)) {
                                                        errorMessage = AssistantActionReviewPolicy.safeErrorMessage(
                                                            it,
                                                            "최신 초안을 확인하지 못했습니다. 다시 요청해 주세요.",
                                                        )
                                                    }
                                                }
                                            loading = false
                                        }
                                    }
                                },
                                modifier = Modifier.heightIn(min = 52.dp),
                                enabled = !loading && !saving,
                            ) {
                                Text("최신 초안 다시 확인")
                            }
                            Button(
                                onClick = {
                                    if (canSave) {
                                        saving = true
                                        errorMessage = null
                                        scope.launch {
                                            runCatching {
                                                // Refetches and runs the strict check at click time
                                                // rather than trusting fresh, so a status change
                                                // after loading aborts the save.
                                                val currentSnapshot = validate(
                                                    proposed,
                                                    commitSnapshot,
                                                    api.assistantAction(proposed.actionId),
                                                    requireReviewing = true,
                                                )
                                                // authorization, parsedAmount and the other captured
                                                // values come from the composition that built this
                                                // click handler, i.e. what the user last saw.
                                                val capturedAuthorization = requireNotNull(authorization)
                                                // The commit proceeds only if the server's current
                                                // hash equals the one on screen. Otherwise the
                                                // thrown message tells the user to start over, and
                                                // nothing is written.
                                                require(
                                                    currentSnapshot.authorization.canonicalPayloadHash ==
                                                        capturedAuthorization.canonicalPayloadHash,
                                                ) { "초안 내용이 바뀌었습니다. 처음부터 다시 확인해 주세요." }
                                                val saleAmount = requireNotNull(parsedAmount)
                                                val verifiedPaymentMethod = requireNotNull(paymentMethod)
                                                val acceptedEvidence = requireNotNull(evidenceType)
                                                val verifiedTaxCategory = requireNotNull(taxCategory)
                                                val taxDetails = taxDetails(
                                                    supplyAmountText,
                                                    vatAmountText,
                                                    saleAmount,
                                                    verifiedTaxCategory,
                                                )
                                                // Branches on the freshly fetched type. An expense
                                                // also needs the bucket; a sale records the full
                                                // amount as received with an empty customer. Both
                                                // pass TOUCH as the confirmation method.
                                                when (currentSnapshot.type) {
                                                    "POST_EXPENSE" -> repository.commitAssistantExpense(
                                                        authorization = currentSnapshot.authorization,
                                                        amount = saleAmount,
                                                        method = verifiedPaymentMethod,
                                                        bucket = requireNotNull(typedBucket),
                                                        evidence = acceptedEvidence,
                                                        businessDate = requireNotNull(date),
                                                        memo = "",
                                                        tax = taxDetails,
                                                        confirmationMethod = "TOUCH",
                                                    )
                                                    "POST_SALE" -> repository.commitAssistantSale(
                                                        authorization = currentSnapshot.authorization,
                                                        amount = saleAmount,
                                                        received = saleAmount,
                                                        method = verifiedPaymentMethod,
                                                        customer = "",
                                                        evidence = acceptedEvidence,
                                                        businessDate = requireNotNull(date),
                                                        memo = "",
                                                        tax = taxDetails,
                                                        confirmationMethod = "TOUCH",
                                                    )
                                                    else -> error("지원하지 않는 AI 작업입니다.")
                                                }
                                            }.onSuccess { result ->
                                                savedMessage = AssistantActionReviewPolicy.commitSuccessMessage(
                                                    result.alreadyCommitted,
                                                )
                                            }.onFailure {
                                                // Session errors go to re-login. Any other failure,
                                                // including the hash mismatch above, becomes the
                                                // inline error, and the dialog stays open for
                                                // another attempt.
                                                if (!handleAuthFailure(it)) {
                                                    errorMessage = AssistantActionReviewPolicy.safeErrorMessage(
                                                        it,
                                                        "저장하지 못했습니다. 내용을 다시 확인해 주세요.",
                                                    )
                                                }
                                            }
                                            // Runs after either outcome and re-enables the
                                            // buttons; on success, savedMessage keeps Save
                                            // disabled.
                                            saving = false
                                        }
                                    }
                                },
                                modifier = Modifier.heightIn(min = 52.dp),
                                enabled = canSave,
                            ) {
                                Text(if (saving) "저장 중…" else "확인하고 저장")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * This guard is shared by loading and saving. The response must carry the proposal's id and a
 * commit snapshot must exist; then the authorization's own validate runs against the snapshot's
 * runtime and trusted time. It returns current unchanged and reports failure only by throwing.
 */
private fun validate(
    proposed: AssistantProposedAction,
    commitSnapshot: () -> AssistantActionCommitSnapshot?,
    current: AssistantProposedAction,
    requireReviewing: Boolean,
): AssistantProposedAction {
    require(current.actionId == proposed.actionId) { "다른 AI 초안이 반환되어 저장을 중단했습니다." }
    // A null snapshot fails with a message asking the user to reconnect and try again.
    val snapshot = requireNotNull(commitSnapshot()) { "현재 매장·기기·서버 기준 시각을 확인할 수 없습니다. 인터넷 연결 후 다시 확인해 주세요." }
    current.authorization.validate(snapshot.runtime, snapshot.trustedNowMillis, requireReviewing)
    return current
}

/**
 * Turns the chosen category into the ledger's tax split. For an amount of 11000: TAXABLE uses the
 * typed values, e.g. 10000 and 1000; EXEMPT sets exemptAmount to 11000; ZERO_RATED sets
 * supplyAmount to 11000 with zero VAT.
 */
private fun taxDetails(
    supplyText: String,
    vatText: String,
    amount: Long,
    category: TaxCategory,
): TaxDetails = when (category) {
    // requireNotNull throws if either text is empty. The dialog reaches this point only after
    // taxAmountsValid has parsed both.
    TaxCategory.TAXABLE -> TaxDetails(
        category = category,
        supplyAmount = requireNotNull(supplyText.toLongOrNull()),
        vatAmount = requireNotNull(vatText.toLongOrNull()),
        exemptAmount = 0L,
        ruleVersion = "KR-VAT-2026-GENERAL-V1",
    )
    TaxCategory.EXEMPT -> TaxDetails(
        category = category,
        supplyAmount = 0L,
        vatAmount = 0L,
        exemptAmount = amount,
        ruleVersion = "KR-VAT-2026-GENERAL-V1",
    )
    TaxCategory.ZERO_RATED -> TaxDetails(
        category = category,
        supplyAmount = amount,
        vatAmount = 0L,
        exemptAmount = 0L,
        ruleVersion = "KR-VAT-2026-GENERAL-V1",
    )
    // UNKNOWN falls back to TaxDetails' default values.
    TaxCategory.UNKNOWN -> TaxDetails()
}

/**
 * Label on the left in the muted colour, value on the right in semibold.
 */
@Composable
private fun ReviewValue(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = textMuted)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The radio and the text button share one onClick, so the whole row of at least 48dp is tappable.
 */
@Composable
private fun ReviewRadio(selected: Boolean, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        TextButton(onClick = onClick, modifier = Modifier.weight(1f)) {
            Text(label, modifier = Modifier.fillMaxWidth())
        }
    }
}

private fun evidenceLabelForReview(value: EvidenceType): String = when (value) {
    EvidenceType.TAX_INVOICE -> "세금계산서"
    EvidenceType.CARD_SLIP -> "카드전표"
    EvidenceType.CASH_RECEIPT -> "현금영수증"
    EvidenceType.OTHER -> "기타 증빙"
    EvidenceType.NONE -> "증빙 없음"
}

/**
 * Uses the default locale's grouping, e.g. 1234567 becomes 1,234,567원 where the separator is a
 * comma.
 */
private fun wonForReview(value: Long): String = "%,d원".format(value)

/**
 * null gives the unreadable label, which appears when the payload value is missing or is not a
 * known method.
 */
private fun paymentLabel(value: PaymentMethod?): String = when (value) {
    PaymentMethod.CASH -> "현금"
    PaymentMethod.CARD -> "카드"
    PaymentMethod.TRANSFER -> "계좌이체"
    null -> "확인할 수 없음"
}

private fun bucketLabel(value: ExpenseBucket?): String = when (value) {
    ExpenseBucket.PURCHASE -> "매입"
    ExpenseBucket.OPERATING_EXPENSE -> "운영 경비"
    null -> "확인할 수 없음"
}

/**
 * UNKNOWN is offered as a normal choice, and taxDetails saves it with default details.
 */
private fun taxLabel(value: TaxCategory): String = when (value) {
    TaxCategory.TAXABLE -> "과세"
    TaxCategory.EXEMPT -> "면세"
    TaxCategory.ZERO_RATED -> "영세율"
    TaxCategory.UNKNOWN -> "미확인으로 저장"
}
