/*
 * Draws the settings area as one LazyColumn whose content depends on a saveable SettingsPage
 * value. The hub shows a card for every other page. Each subpage gets back to the hub through its
 * back button or its own close action. The shop and bank pages each build their own ProfileFields
 * from api.shopProfile() and edit those MutableStates. Both save with the loaded profile version
 * as the expected version. The shop page also hosts a business-registration reader, and its
 * recognized draft is copied into the same fields. The export page builds ledger files in a
 * coroutine and either shares them or holds one as a pending export until the system save picker
 * returns.
 */
package com.valtavia.daybook.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LocalAccountScope
import com.valtavia.daybook.data.OptionalStringUpdate
import com.valtavia.daybook.data.PendingChangeEntity
import com.valtavia.daybook.data.SyncStateEntity
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.network.BusinessRegistrationRecognitionDraft
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.UserSessionSnapshot
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.components.FigmaFilterChip
import com.valtavia.daybook.ui.components.enrollmentStatusLabel
import com.valtavia.daybook.ui.components.figmaPagePadding
import com.valtavia.daybook.ui.theme.DaybookDisplayTheme
import com.valtavia.daybook.ui.theme.DisplayFontSize
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.rememberDisplayPreferencesStore
import com.valtavia.daybook.ui.theme.textMuted
import java.io.File
import java.time.Instant
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONObject

private typealias SettingsLabels = ComposableSingletonsRedesignedSettingsScreenKt

/**
 * Page.SETTINGS: a hub of settings pages (account and backup, shop and tax profile with the
 * business-registration reader, deposit account, display, sync, ledger export, first-day welcome),
 * the ONEL credits row and logout. The settings chat may ask for a page ("PAGE|<id>").
 */
@Composable
fun RedesignedSettingsScreen(
    pending: Int,
    failed: List<PendingChangeEntity>,
    syncState: SyncStateEntity?,
    syncError: String?,
    enrollment: EnrollmentSnapshot?,
    pendingPermission: String?,
    repo: LedgerRepository,
    api: DaybookApi,
    customers: List<CustomerListItem>,
    canWriteLedger: Boolean,
    identity: UserSessionSnapshot?,
    identityOffline: Boolean,
    logoutMessage: String?,
    logout: () -> Unit,
    onProductPermissionSkip: (String, Boolean) -> Unit,
    onProductPermissionRetry: () -> Unit,
    onSync: () -> Unit,
    onOpenSheet: (SheetAction) -> Unit,
) {
    // rememberSaveable keeps the open page across recreation. Every visit starts at HUB until the
    // user or a chat request picks another page.
    var page by rememberSaveable { mutableStateOf(SettingsPage.HUB) }
    val chatRequest = LocalSettingsChatRequest.current
    // The effect is keyed on the requested destination, so it runs again only when the chat asks
    // for a different value. A null destination returns early and is not consumed.
    LaunchedEffect(chatRequest.destination) {
        // Only the part before the first '|' names the page. "SYNC|anything" selects SYNC, and a
        // destination with no '|' is used whole.
        val target = chatRequest.destination?.substringBefore('|') ?: return@LaunchedEffect
        // The match is exact and case-sensitive against the enum name. An id that matches no page
        // leaves the current page unchanged, and the request is still consumed below.
        SettingsPage.entries.firstOrNull { it.name == target }?.let { page = it }
        chatRequest.consume()
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = figmaPagePadding,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The back button appears only on subpages. The hub is the root.
        if (page != SettingsPage.HUB) {
            item { TextButton(onClick = { page = SettingsPage.HUB }, content = SettingsLabels.backToSettingsLabel) }
        }
        item { Text(settingsPageTitle(page), style = figmaText(32, 40, FontWeight.Bold)) }
        when (page) {
            SettingsPage.HUB -> {
                // The hub builds its cards from SettingsPage.entries in declaration order. A new
                // enum entry therefore gets a hub card automatically, and it needs a branch in the
                // when below and in settingsPageTitle before the code compiles.
                SettingsPage.entries.filter { it != SettingsPage.HUB }.forEach { target ->
                    item {
                        AppCard(Modifier.fillMaxWidth()) {
                            TextButton(onClick = { page = target }, modifier = Modifier.fillMaxWidth()) {
                                Text(settingsPageTitle(target), style = figmaText(20, 30, FontWeight.Medium), modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
                // The credits row and the logout button belong to the hub alone. The account page
                // draws its own logout button.
                item(content = SettingsLabels.onelCreditsRowItem)
                item { Button(onClick = logout, modifier = Modifier.fillMaxWidth(), content = SettingsLabels.safeLogoutLabel) }
            }
            SettingsPage.ACCOUNT -> item {
                AccountSettings(enrollment, pendingPermission, repo, identity, identityOffline, logoutMessage, logout, onProductPermissionSkip, onProductPermissionRetry)
            }
            // The close callback of the shop and bank pages only returns to the hub. It does not
            // reload or discard edits.
            SettingsPage.STORE_TAX -> item { ShopProfileSettings(repo, api, canWriteLedger) { page = SettingsPage.HUB } }
            SettingsPage.BANK -> item { BankAccountSettings(repo, api, canWriteLedger) { page = SettingsPage.HUB } }
            SettingsPage.DISPLAY -> {
                item(content = SettingsLabels.displayAppliesImmediatelyHint)
                item { DisplaySettings() }
                item { Card(Modifier.fillMaxWidth(), content = { SettingsLabels.displayPreviewCardContent() }) }
            }
            SettingsPage.SYNC -> item { SyncSettings(pending, failed, syncState, syncError, customers.size, onSync) }
            // The scope key is "userId|shopId" for a signed-in session and "local" without one. It
            // keys the pending-export state, so each account keeps its own prepared file.
            SettingsPage.EXPORT -> item { ExportSettings(repo, identity?.let { "${it.userId}|${it.shopId}" } ?: "local") }
            SettingsPage.WELCOME -> item {
                // The first-record button opens the sale sheet. "Later" just returns to the hub.
                WelcomeSettings(onFirstRecord = { onOpenSheet(SheetAction.Sale) }, onLater = { page = SettingsPage.HUB })
            }
        }
        // The spacer is the last item on every page, the hub included.
        item(content = SettingsLabels.bottomSpacer)
    }
}

/**
 * This when has no else branch, so adding a SettingsPage entry fails to compile until it has a
 * title.
 */
private fun settingsPageTitle(page: SettingsPage): String = when (page) {
    SettingsPage.HUB -> "설정"
    SettingsPage.ACCOUNT -> "계정 · 기기 백업"
    SettingsPage.STORE_TAX -> "매장 · 세무 정보"
    SettingsPage.BANK -> "입금 계좌"
    SettingsPage.DISPLAY -> "글자 크기 · 화면"
    SettingsPage.SYNC -> "저장 상태"
    SettingsPage.EXPORT -> "장부 내보내기"
    SettingsPage.WELCOME -> "처음 안내"
}

/** One numbered step of the welcome page. */
@Composable
internal fun WelcomeStepChip(number: String, text: String, color: Color) {
    // A 999.dp corner radius makes the chip a pill at any height. The background is the step
    // colour at 10% alpha, and the number and text use the full colour.
    Surface(shape = RoundedCornerShape(999.dp), color = color.copy(alpha = 0.1f)) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(number, color = color, style = figmaText(16, 24, FontWeight.Bold))
            Text(text, color = color, style = figmaText(16, 24, FontWeight.Medium))
        }
    }
}

@Composable
private fun WelcomeSettings(onFirstRecord: () -> Unit, onLater: () -> Unit) {
    // The welcome page stacks a brand-blue banner, the numbered steps and two action buttons
    // inside one list item.
    Surface(shape = RoundedCornerShape(24.dp), color = brandBlue, modifier = Modifier.fillMaxWidth()) {
        BoxWithConstraints(Modifier.padding(28.dp), content = SettingsLabels.welcomeBannerContent)
    }
    BoxWithConstraints(Modifier.fillMaxWidth().padding(vertical = 16.dp), content = SettingsLabels.welcomeStepsContent)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onClick = onFirstRecord, content = SettingsLabels.goToFirstRecordLabel)
        OutlinedButton(onClick = onLater, content = SettingsLabels.seeLaterLabel)
    }
}

@Composable
private fun AccountSettings(
    enrollment: EnrollmentSnapshot?,
    pendingPermission: String?,
    repo: LedgerRepository,
    identity: UserSessionSnapshot?,
    identityOffline: Boolean,
    logoutMessage: String?,
    logout: () -> Unit,
    onProductPermissionSkip: (String, Boolean) -> Unit,
    onProductPermissionRetry: () -> Unit,
) {
    val context = LocalContext.current
    AppCard(Modifier.fillMaxWidth()) {
        // Without an identity, or with no display name, the card falls back to a generic owner
        // title.
        Text(identity?.displayName ?: "사장님", style = figmaText(22, 32, FontWeight.Bold))
        identity?.email?.let { Text(it, color = textMuted) }
        enrollment?.let { Text("이 기기: ${enrollmentStatusLabel(it.status)}", color = textMuted) }
        // This note tells the user the session was opened from stored sign-in data because there
        // was no connection.
        if (identityOffline) Text("인터넷에 연결되지 않아 저장된 로그인 정보로 열었습니다.", color = textMuted)
        logoutMessage?.let { Text(it, color = textMuted) }
    }
    // The permission card exists only while a permission is pending. Skip reports the permission
    // name together with true, and retry takes no arguments.
    pendingPermission?.let { permission ->
        AppCard(Modifier.fillMaxWidth()) {
            Text("권한이 필요합니다: $permission")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onProductPermissionRetry) { Text("다시 요청") }
                TextButton(onClick = { onProductPermissionSkip(permission, true) }) { Text("건너뛰기") }
            }
        }
    }
    // The backup holds this account's ledger and the evidence files kept in its folder.
    if (identity != null) {
        // The attachments root is filesDir/receipt-attachments/<LocalAccountScope.key(userId,
        // shopId)>, so each user and shop pair has its own folder. The backup panel is shown only
        // with a signed-in identity.
        LocalBackupPanel(
            db = repo.localDatabase,
            attachmentsRoot = File(File(context.filesDir, "receipt-attachments"), LocalAccountScope.key(identity.userId, identity.shopId)),
            userId = identity.userId,
            shopId = identity.shopId,
            modifier = Modifier.padding(top = 16.dp),
        )
    }
    Button(onClick = logout, modifier = Modifier.fillMaxWidth().padding(top = 16.dp), content = SettingsLabels.safeLogoutLabel)
}

/** The stored profile's fields as the settings pages edit them. */
private class ProfileFields {
    val shopName = mutableStateOf("")
    val businessType = mutableStateOf("UNKNOWN")
    val ledgerStartDate = mutableStateOf("")
    val supportsTaxDefault = mutableStateOf(false)
    val defaultTaxCategory = mutableStateOf(TaxCategory.UNKNOWN)
    val profileVersion = mutableStateOf<Long?>(null)
    val ownerName = mutableStateOf("")
    val registrationNumber = mutableStateOf("")
    val bankName = mutableStateOf("")
    val bankAccountNumber = mutableStateOf("")
    val bankAccountHolder = mutableStateOf("")
    val saving = mutableStateOf(false)
    val message = mutableStateOf<String?>(null)

    /**
     * name, business_type, ledger_start_date and version are read with the throwing getters, in
     * that order. A missing key throws JSONException after the earlier fields have already been
     * overwritten, so a failed fill can leave the fields half-updated. Callers catch the throw and
     * show it as the message.
     */
    fun fill(profile: JSONObject) {
        shopName.value = profile.getString("name")
        businessType.value = profile.getString("business_type")
        ledgerStartDate.value = profile.getString("ledger_start_date")
        profileVersion.value = profile.getLong("version")
        // The tax-default chips appear only when the profile has default_tax_category with a
        // non-null value.
        supportsTaxDefault.value = profile.has("default_tax_category") && !profile.isNull("default_tax_category")
        // JSONObject.isNull is true for a missing key as well as for JSON null, so both cases give
        // UNKNOWN. A present value that names no TaxCategory makes valueOf throw
        // IllegalArgumentException.
        defaultTaxCategory.value = TaxCategory.valueOf(profile.optString("default_tax_category").takeUnless { profile.isNull("default_tax_category") } ?: "UNKNOWN")
        // The optional text fields follow one rule: a missing key or JSON null becomes "", and any
        // other value is kept as a string.
        ownerName.value = profile.optString("owner_name").takeUnless { profile.isNull("owner_name") }.orEmpty()
        registrationNumber.value = profile.optString("business_registration_number").takeUnless { profile.isNull("business_registration_number") }.orEmpty()
        bankName.value = profile.optString("bank_name").takeUnless { profile.isNull("bank_name") }.orEmpty()
        bankAccountNumber.value = profile.optString("bank_account_number").takeUnless { profile.isNull("bank_account_number") }.orEmpty()
        bankAccountHolder.value = profile.optString("bank_account_holder").takeUnless { profile.isNull("bank_account_holder") }.orEmpty()
    }
}

@Composable
private fun rememberProfileFields(api: DaybookApi): Pair<ProfileFields, () -> Unit> {
    val scope = rememberCoroutineScope()
    val fields = remember(api) { ProfileFields() }
    val reload: () -> Unit = {
        scope.launch {
            runCatching { api.shopProfile() }
                .onSuccess { fields.fill(it); fields.message.value = null }
                .onFailure { fields.message.value = it.toolFailure() }
        }
    }
    // The first load starts when the page enters composition. Later loads come only from the
    // reload button or after a save.
    LaunchedEffect(api) { reload() }
    return fields to reload
}

/**
 * The order of this list is the order of the business-type chips. UNKNOWN matches the default in
 * ProfileFields.
 */
private val BUSINESS_TYPES = listOf("UNKNOWN", "INDIVIDUAL_GENERAL", "INDIVIDUAL_SIMPLIFIED", "INDIVIDUAL_EXEMPT", "CORPORATION", "OTHER")

private fun taxCategoryLabel(category: TaxCategory): String = when (category) {
    TaxCategory.UNKNOWN -> "미확인"
    TaxCategory.TAXABLE -> "과세"
    TaxCategory.EXEMPT -> "면세"
    TaxCategory.ZERO_RATED -> "영세율"
}

/**
 * Every call returns Set, never another variant, so each save writes these fields. Text is trimmed
 * first, and text that is blank after trimming is stored as null. "  abc " gives Set("abc"), and "
 * " gives Set(null).
 */
private fun optionalText(value: String): OptionalStringUpdate = OptionalStringUpdate.Set(value.trim().ifEmpty { null })

@Composable
private fun ShopProfileSettings(repo: LedgerRepository, api: DaybookApi, canWrite: Boolean, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ledgerTaxDefaults = LocalLedgerTaxDefaults.current
    val (fields, reload) = rememberProfileFields(api)
    // Input is off without write permission and during a save. The reload button checks only
    // saving.
    val enabled = canWrite && !fields.saving.value
    BusinessRegistrationReader(api, canWrite) { draft ->
        draft.businessName?.let { fields.shopName.value = it }
        draft.ownerName?.let { fields.ownerName.value = it }
        draft.businessRegistrationNumber?.let { fields.registrationNumber.value = it }
        // This runs after the draft's registration number has been applied. When the draft has no
        // business type, the guess therefore comes from the newly read number.
        // businessTypeAfterRecognition then chooses between the current type and that suggestion.
        val suggested = draft.businessType ?: businessRegistrationNumberGuidance(fields.registrationNumber.value).suggestedBusinessType
        fields.businessType.value = businessTypeAfterRecognition(fields.businessType.value, suggested)
        // The message tells the user to check the read values against the original before saving.
        // Nothing is saved until then.
        fields.message.value = "읽은 값을 입력칸에 가져왔습니다. 원본과 대조한 뒤 저장하세요."
    }
    AppCard(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        // Input beyond 120 characters is dropped silently.
        OutlinedTextField(fields.shopName.value, { fields.shopName.value = it.take(120) }, Modifier.fillMaxWidth(), enabled = enabled, label = SettingsLabels.shopNameLabel, singleLine = true)
        OutlinedTextField(fields.ownerName.value, { fields.ownerName.value = it.take(120) }, Modifier.fillMaxWidth(), enabled = enabled, label = SettingsLabels.ownerNameLabel, singleLine = true)
        // The field shows guidance.formatted but stores the digits taken from whatever was typed.
        // Each edit is therefore normalized to digits and shown again in the formatted form.
        val guidance = businessRegistrationNumberGuidance(fields.registrationNumber.value)
        OutlinedTextField(
            guidance.formatted,
            { fields.registrationNumber.value = businessRegistrationNumberGuidance(it).digits },
            Modifier.fillMaxWidth(),
            enabled = enabled,
            label = SettingsLabels.registrationNumberLabel,
            placeholder = SettingsLabels.registrationNumberPlaceholder,
            singleLine = true,
        )
        // The title and detail lines appear only once at least one digit has been entered.
        if (guidance.digits.isNotEmpty()) {
            Text(guidance.title, fontWeight = FontWeight.SemiBold)
            Text(guidance.detail, color = textMuted)
        }
        Text("사업자 유형", fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BUSINESS_TYPES.forEach { type ->
                FigmaFilterChip(fields.businessType.value == type, { if (enabled) fields.businessType.value = type }) {
                    Text(businessTypeReviewLabel(type) ?: "모름")
                }
            }
        }
        // The start date is free text capped at 10 characters, the length of yyyy-MM-dd. It is not
        // parsed on this page.
        OutlinedTextField(fields.ledgerStartDate.value, { fields.ledgerStartDate.value = it.take(10) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("장부 시작일") }, singleLine = true)
        if (fields.supportsTaxDefault.value) {
            Text("판매 기본 세금 구분", fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TaxCategory.entries.forEach { category ->
                    FigmaFilterChip(fields.defaultTaxCategory.value == category, { if (enabled) fields.defaultTaxCategory.value = category }) {
                        Text(taxCategoryLabel(category))
                    }
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    val version = fields.profileVersion.value ?: return@Button
                    fields.saving.value = true
                    ledgerTaxDefaults.onProfileChangeStarted()
                    scope.launch {
                        // This call receives the MutableState holders themselves rather than their
                        // current values. The owner name and registration number go through
                        // optionalText, so blank input is sent as a cleared value.
                        saveSettingsProfile(
                            repo, api, version, fields.shopName, fields.businessType, fields.ledgerStartDate,
                            fields.supportsTaxDefault, fields.defaultTaxCategory, fields.profileVersion, fields.saving,
                            fields.message, ledgerTaxDefaults,
                            ownerName = optionalText(fields.ownerName.value),
                            businessRegistrationNumber = optionalText(fields.registrationNumber.value),
                        )
                    }
                },
                enabled = enabled && fields.profileVersion.value != null,
            ) { Text("매장 정보 저장") }
            // Reload is disabled while saving so that a load cannot overwrite the fields during a
            // write.
            OutlinedButton(onClick = reload, enabled = !fields.saving.value, content = SettingsLabels.reloadShopProfileLabel)
            TextButton(onClick = onClose, content = SettingsLabels.shopProfileCloseLabel)
        }
        fields.message.value?.let { Text(it, color = textMuted) }
    }
}

/**
 * The business-registration reader of the shop page: the photo or file goes out for recognition
 * only after the user agrees, and a source picked before the app was closed is offered again.
 */
@Composable
private fun BusinessRegistrationReader(api: DaybookApi, canWrite: Boolean, onApplyDraft: (BusinessRegistrationRecognitionDraft) -> Unit) {
    val workspace = LocalBusinessRegistrationWorkspace.current ?: return
    val photos = LocalBusinessRegistrationPhotoCoordinator.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A camera or file tap only stores its action here. The action runs after the notice dialog is
    // confirmed, and cancel or dismiss drops it.
    val consentFor = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Only a source whose scope matches this workspace and whose phase is READY is offered again.
    // Sources belonging to other scopes or still in another phase are ignored.
    val pendingSource = photos?.pending?.collectAsState()?.value
        ?.takeIf { it.scope == workspace.scopeKey && it.phase == BusinessRegistrationSourcePhase.READY }
    BusinessRegistrationRecognitionPanel(
        busy = workspace.busy,
        result = workspace.result,
        message = workspace.message,
        canWrite = canWrite && photos != null,
        onCamera = { consentFor.value = { runCatching { photos?.camera(workspace.scopeKey) }.onFailure { workspace.message = businessRegistrationSourceFailure(it) } } },
        onFile = { consentFor.value = { runCatching { photos?.document(workspace.scopeKey) }.onFailure { workspace.message = businessRegistrationSourceFailure(it) } } },
        onRefresh = { scope.launch { refreshBusinessRecognition(workspace, workspace.coordinator) } },
        onApplyDraft = onApplyDraft,
        onPreview = { workspace.result?.let { result -> scope.launch { openBusinessReceiptPreview(workspace, result, api, context) } } },
    )
    consentFor.value?.let { proceed ->
        AlertDialog(
            onDismissRequest = { consentFor.value = null },
            title = SettingsLabels.recognitionNoticeTitle,
            text = SettingsLabels.recognitionNoticeText,
            confirmButton = { TextButton(onClick = { consentFor.value = null; proceed() }, content = SettingsLabels.confirmAndProceedLabel) },
            dismissButton = { TextButton(onClick = { consentFor.value = null }, content = SettingsLabels.cancelLabel) },
        )
    }
    // This dialog waits until no recognition is running. onDismissRequest is empty, so tapping
    // outside or pressing back does not close it, and the user must either read or discard the
    // source.
    if (pendingSource != null && photos != null && !workspace.busy) {
        AlertDialog(
            onDismissRequest = {},
            title = SettingsLabels.pendingRegistrationSourceTitle,
            confirmButton = { TextButton(onClick = { workspace.readSource(photos, pendingSource.id) }, content = SettingsLabels.readSelectedSourceLabel) },
            dismissButton = { TextButton(onClick = { photos.discard(workspace.scopeKey, pendingSource.id) }, content = SettingsLabels.discardSelectionLabel) },
        )
    }
}

@Composable
private fun BankAccountSettings(repo: LedgerRepository, api: DaybookApi, canWrite: Boolean, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val (fields, reload) = rememberProfileFields(api)
    val enabled = canWrite && !fields.saving.value
    AppCard(Modifier.fillMaxWidth()) {
        Text("외상 결제 요청 문자에 넣을 계좌입니다.", color = textMuted)
        // The fields cap input at 80, 64 and 120 characters. Longer input is dropped silently.
        OutlinedTextField(fields.bankName.value, { fields.bankName.value = it.take(80) }, Modifier.fillMaxWidth(), enabled = enabled, label = SettingsLabels.bankNameLabel, singleLine = true)
        OutlinedTextField(fields.bankAccountNumber.value, { fields.bankAccountNumber.value = it.take(64) }, Modifier.fillMaxWidth(), enabled = enabled, label = SettingsLabels.accountNumberLabel, singleLine = true)
        OutlinedTextField(fields.bankAccountHolder.value, { fields.bankAccountHolder.value = it.take(120) }, Modifier.fillMaxWidth(), enabled = enabled, label = SettingsLabels.accountHolderLabel, singleLine = true)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    val version = fields.profileVersion.value ?: return@Button
                    fields.saving.value = true
                    scope.launch {
                        runCatching {
                            repo.updateShopProfile(
                                name = fields.shopName.value,
                                businessType = fields.businessType.value,
                                ledgerStartDate = fields.ledgerStartDate.value,
                                expectedVersion = version,
                                defaultTaxCategory = fields.defaultTaxCategory.value.takeIf { fields.supportsTaxDefault.value },
                                bankName = optionalText(fields.bankName.value),
                                bankAccountNumber = optionalText(fields.bankAccountNumber.value),
                                bankAccountHolder = optionalText(fields.bankAccountHolder.value),
                            )
                            // The profile is read again after the update so that the fields,
                            // including profileVersion, match the saved state. The next save then
                            // sends the new version.
                            api.shopProfile()
                        }.onSuccess {
                            fields.fill(it)
                            fields.message.value = "입금 계좌를 이 기기에 저장했습니다."
                        }.onFailure { fields.message.value = it.toolFailure() }
                        // saving is reset after both success and failure, which enables the
                        // buttons again.
                        fields.saving.value = false
                    }
                },
                enabled = enabled && fields.profileVersion.value != null,
            ) { Text("입금 계좌 저장") }
            OutlinedButton(onClick = reload, enabled = !fields.saving.value, content = SettingsLabels.reloadBankAccountLabel)
            TextButton(onClick = onClose, content = SettingsLabels.bankAccountCloseLabel)
        }
        fields.message.value?.let { Text(it, color = textMuted) }
    }
}

private fun fontSizeLabel(value: DisplayFontSize): String = when (value) {
    DisplayFontSize.NORMAL -> "보통"
    DisplayFontSize.LARGE -> "크게"
    DisplayFontSize.EXTRA_LARGE -> "아주 크게"
}

private fun themeLabel(value: DaybookDisplayTheme): String = when (value) {
    DaybookDisplayTheme.WARM -> "따뜻한 기본"
    DaybookDisplayTheme.SKY -> "맑은 하늘"
    DaybookDisplayTheme.HIGH_CONTRAST -> "선명한 대비"
}

/** Each choice is stored at once; the app's theme follows the store. */
@Composable
private fun DisplaySettings() {
    val store = rememberDisplayPreferencesStore()
    val preferences by store.state.collectAsState()
    AppCard(Modifier.fillMaxWidth()) {
        Text("글자 크기", fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DisplayFontSize.entries.forEach { size ->
                FigmaFilterChip(preferences.fontSize == size, { store.setFontSize(size) }) { Text(fontSizeLabel(size)) }
            }
        }
        Text("화면 색", fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DaybookDisplayTheme.entries.forEach { theme ->
                FigmaFilterChip(preferences.theme == theme, { store.setTheme(theme) }) { Text(themeLabel(theme)) }
            }
        }
    }
}

@Composable
private fun SyncSettings(pending: Int, failed: List<PendingChangeEntity>, syncState: SyncStateEntity?, syncError: String?, customerCount: Int, onSync: () -> Unit) {
    AppCard(Modifier.fillMaxWidth()) {
        // The line shows the pending count and the customer count. The customer count is the size
        // of the list passed into the settings screen.
        Text("장부는 이 기기에 저장됩니다. 기록 대기 ${pending}건 · 고객 ${customerCount}명")
        // lastSuccessAt is read as epoch milliseconds and shown in Instant's ISO-8601 UTC form,
        // not in local time.
        syncState?.lastSuccessAt?.let { Text("마지막 확인: ${Instant.ofEpochMilli(it)}", color = textMuted) }
        (syncError ?: syncState?.lastError)?.let { Text(it, color = textMuted) }
        // Each failed change lists its operation, followed by its reason or, when there is no
        // reason, its status name.
        failed.forEach { change -> Text("${change.operation}: ${change.reason ?: change.status.name}", color = textMuted) }
        Button(onClick = onSync) { Text("지금 확인") }
    }
}

/**
 * THIS_MONTH runs from the 1st to today, and CUSTOM starts from the same range. LAST_MONTH goes
 * back one month from this month's 1st and ends the day before this month's 1st, so any day in
 * March yields February 1st through February 28th or 29th. THIS_YEAR runs from January 1st to
 * today. The default date comes from currentBusinessDate().
 */
private fun exportRange(period: ExportPeriod, today: LocalDate = currentBusinessDate()): ExportDateRange = when (period) {
    ExportPeriod.THIS_MONTH, ExportPeriod.CUSTOM -> ExportDateRange(today.withDayOfMonth(1), today)
    ExportPeriod.LAST_MONTH -> today.withDayOfMonth(1).minusMonths(1).let { ExportDateRange(it, it.plusMonths(1).minusDays(1)) }
    ExportPeriod.THIS_YEAR -> ExportDateRange(today.withDayOfYear(1), today)
}

private fun periodLabel(period: ExportPeriod): String = when (period) {
    ExportPeriod.THIS_MONTH -> "이번 달"
    ExportPeriod.LAST_MONTH -> "지난 달"
    ExportPeriod.THIS_YEAR -> "올해"
    ExportPeriod.CUSTOM -> "직접 입력"
}

/**
 * The chosen range and format go to the share sheet, or are prepared as a file and then copied to
 * a place the user picks; an unsaved prepared file is discarded.
 */
@Composable
private fun ExportSettings(repo: LedgerRepository, scopeKey: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Period, format and the two date strings survive recreation. The message and the exporting
    // flag below are plain remember and reset.
    val period = rememberSaveable { mutableStateOf(ExportPeriod.THIS_MONTH) }
    val format = rememberSaveable { mutableStateOf(LedgerExportFormat.PDF) }
    val fromState = rememberSaveable { mutableStateOf(exportRange(ExportPeriod.THIS_MONTH).from.toString()) }
    val toState = rememberSaveable { mutableStateOf(exportRange(ExportPeriod.THIS_MONTH).to.toString()) }
    val exportMessage = remember { mutableStateOf("") }
    val exporting = remember { mutableStateOf(false) }
    val pendingExport = rememberPendingLedgerExportState(scopeKey)
    // The disposer is keyed on the pending-export state. context as? Activity is null when the
    // local context is not an Activity.
    DisposableEffect(pendingExport) { PendingLedgerExportDisposer(context as? Activity, pendingExport, context) }
    // The picker gets a generic binary MIME type whatever the format, and the suggested file name
    // carries the extension. A result with no prepared export is ignored.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { destination ->
        val prepared = pendingExport.value ?: return@rememberLauncherForActivityResult
        // The pending export is cleared before its result is handled, so it is used for one picker
        // result only.
        pendingExport.value = null
        // A null destination means the picker was cancelled. The staged file is then discarded,
        // and a cancellation message is shown.
        if (destination == null) {
            discardLedgerExport(context, Uri.parse(prepared.uri))
            exportMessage.value = "파일 저장을 취소했습니다."
        } else {
            scope.launch { savePreparedExport(prepared, context, destination, exporting, exportMessage) }
        }
    }
    AppCard(Modifier.fillMaxWidth()) {
        Text("기간", fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ExportPeriod.entries.forEach { option ->
                FigmaFilterChip(period.value == option, {
                    period.value = option
                    // A preset rewrites both date strings from exportRange. Picking CUSTOM leaves
                    // the current strings as the starting point for editing.
                    if (option != ExportPeriod.CUSTOM) exportRange(option).let { fromState.value = it.from.toString(); toState.value = it.to.toString() }
                }) { Text(periodLabel(option)) }
            }
        }
        if (period.value == ExportPeriod.CUSTOM) {
            // The custom dates are free text capped at 10 characters. They go to the export
            // functions as typed, without parsing here.
            OutlinedTextField(fromState.value, { fromState.value = it.take(10) }, Modifier.fillMaxWidth(), label = { Text("시작일") }, singleLine = true)
            OutlinedTextField(toState.value, { toState.value = it.take(10) }, Modifier.fillMaxWidth(), label = { Text("종료일") }, singleLine = true)
        } else {
            Text("${fromState.value} ~ ${toState.value}", color = textMuted)
        }
        Text("형식", fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LedgerExportFormat.entries.forEach { option ->
                FigmaFilterChip(format.value == option, { format.value = option }) { Text(option.label) }
            }
        }
        Text(format.value.description, color = textMuted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    exporting.value = true
                    scope.launch {
                        // CSV and PDF go through their action classes. XLSX is written here and
                        // shared through a chooser.
                        when (format.value) {
                            LedgerExportFormat.CSV -> SettingsCsvExportAction(repo, context, fromState, toState, exportMessage).exportAndShare()
                            LedgerExportFormat.PDF -> SettingsPdfExportAction(repo, context, fromState, toState, exportMessage).exportAndShare()
                            LedgerExportFormat.XLSX -> runCatching {
                                val uri = writeLedgerExportUri(repo, fromState.value, toState.value, LedgerExportFormat.XLSX, context, Ref.ObjectRef())
                                val share = Intent(Intent.ACTION_SEND).apply {
                                    type = LedgerExportFormat.XLSX.mimeType
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    // The read grant lets the app chosen in the chooser open the
                                    // file Uri.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                context.startActivity(Intent.createChooser(share, "장부 엑셀 공유"))
                            }.onSuccess { exportMessage.value = "엑셀 파일을 만들었습니다." }
                                .onFailure {
                                    // Cancellation is rethrown rather than shown as an error
                                    // message.
                                    if (it is CancellationException) throw it
                                    exportMessage.value = it.message ?: "엑셀 파일을 만들지 못했습니다."
                                }
                        }
                        exporting.value = false
                    }
                },
                enabled = !exporting.value,
            ) { Text("공유하기") }
            OutlinedButton(
                onClick = {
                    exporting.value = true
                    val selected = format.value
                    scope.launch {
                        // writeLedgerExportUri gets this holder. On failure, any Uri left in it is
                        // discarded.
                        val staged = Ref.ObjectRef<Uri?>()
                        runCatching { writeLedgerExportUri(repo, fromState.value, toState.value, selected, context, staged) }
                            .onSuccess { uri ->
                                pendingExport.value = PendingLedgerExport(scopeKey, uri.toString(), selected.label)
                                val extension = when (selected) {
                                    LedgerExportFormat.PDF -> "pdf"
                                    LedgerExportFormat.XLSX -> "xlsx"
                                    LedgerExportFormat.CSV -> "csv"
                                }
                                // The suggested name is 오늘장사-<from>-<to> with the format's
                                // extension, using the date strings as typed.
                                saveLauncher.launch("오늘장사-${fromState.value}-${toState.value}.$extension")
                            }
                            .onFailure { error ->
                                staged.element?.let { discardLedgerExport(context, it) }
                                if (error is CancellationException) throw error
                                exportMessage.value = error.message ?: "파일을 만들지 못했습니다."
                            }
                        exporting.value = false
                    }
                },
                enabled = !exporting.value,
            ) { Text("파일로 저장") }
        }
        // The empty string means no message, so nothing is drawn until an export reports one.
        exportMessage.value.takeIf { it.isNotEmpty() }?.let { Text(it, color = textMuted) }
    }
}
