/*
 * Answers chat requests about the store profile and the display preferences by matching Korean
 * phrases against regexes to find a profile field or display setting. Display changes take effect
 * at once through setFontSize and setTheme. Profile changes pass through a JSON draft that carries
 * this tool's key and comes back as input.pending on the next turn: AWAIT_VALUE collects a value,
 * PROFILE_REVIEW snapshots the profile version and required base values, and only confirm calls
 * updateProfile. Unrelated follow-ups return null so other tools can answer. A new settings
 * request drops the draft and starts over. mayWrite is checked before drafting and again before
 * saving, and a version conflict rebuilds the review from the reloaded profile.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.OptionalStringUpdate
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.sync.OnlineWriteRejectedException
import com.valtavia.daybook.ui.theme.DaybookDisplayTheme
import com.valtavia.daybook.ui.theme.DisplayFontSize
import com.valtavia.daybook.ui.theme.DisplayPreferences
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * The injected functions are the only link to storage and display state. loadProfile must yield
 * JSON with name, business_type, ledger_start_date and a positive version, or loadValidatedProfile
 * throws. updateProfile is called only from confirm. setFontSize and setTheme apply with no review
 * step. mayWrite defaults to allowing writes, and onProfileSaved receives a copy of the reloaded
 * profile after each save.
 */
internal class SettingsAppChatTool(
    private val loadProfile: suspend () -> JSONObject,
    private val updateProfile: suspend (SettingsProfileUpdate) -> Unit,
    private val currentDisplay: () -> DisplayPreferences,
    private val setFontSize: (DisplayFontSize) -> Unit,
    private val setTheme: (DaybookDisplayTheme) -> Unit,
    private val mayWrite: () -> Boolean = { true },
    private val onProfileSaved: (JSONObject) -> Unit = {},
) : AppChatTool {
    // Every draft built by pending() stores this key under PENDING_TOOL, and handle resumes only
    // drafts with a matching key, so drafts of other tools pass through to the fresh-request path.
    override val key: String = TOOL_KEY

    // Returns null when the text is not for this tool so the caller can try other tools. Otherwise
    // the result's pending, when set, is the draft to send back with the next message.
    override suspend fun handle(input: AppChatToolInput): AppChatToolResult? {
        input.pending?.takeIf { it.optString(PENDING_TOOL) == key }?.let { pending ->
            if (!validPending(pending)) {
                // A draft that fails validPending is dropped: the result carries no pending, so
                // the user has to start again.
                return AppChatToolResult(
                    answer = "설정 변경 초안을 다시 시작해 주세요.",
                    suggestedScreen = "SETTINGS",
                )
            }
            val pendingResult = handlePending(input, pending)
            // 초안이 처리하지 않은 설정 요청은 초안 없이 다시 처리한다.
            return pendingResult ?: if (isSettingsIntent(input.text)) {
                // The recursion ends because the copied input has no pending and goes straight to
                // the fresh-request path.
                handle(input.copy(pending = null))
            } else {
                null
            }
        }

        val text = input.text.trim()
        // Blank text can never match a field or display cue, so it is declined early.
        if (text.isEmpty()) return null
        // "기본 결제 수단"은 기본 세금 구분이 아니므로 이 도구가 다루지 않는다.
        if (DEFAULT_PAYMENT.containsMatchIn(text)) return null

        // Profile fields are tested before display wording, so a sentence that mentions both 글씨 and
        // 상호 is treated as a profile request.
        displayIntent(text)?.takeIf { profileField(text) == null }?.let { return handleDisplay(text, it) }
        // 업종 on its own gets the unsupported-field reply, but 업종 together with 사업자 유형 falls
        // through to the business-type field.
        if (INDUSTRY.containsMatchIn(text) && !BUSINESS_TYPE.containsMatchIn(text)) {
            return unsupportedIndustry()
        }
        // Unrecognised wording returns null before loadProfile is called.
        val field = profileField(text) ?: return null
        // Loaded for reads too; a profile that fails validation throws here, and nothing in handle
        // catches it.
        val profile = loadValidatedProfile()
        // Questions and negations are answered with the current value and never change anything.
        // The 바꾸지 않았어요 prefix is added only when such a sentence also carries a CHANGE_CUE word
        // such as 바꿔.
        if (isReadRequest(text) || AppChatLanguage.isNegativeOrQuestion(text)) {
            return profileRead(profile, field, AppChatLanguage.isNegativeOrQuestion(text) && CHANGE_CUE.containsMatchIn(text))
        }
        // Without an explicit change cue nothing is drafted, and other tools may answer.
        if (!AppChatLanguage.isExplicitChange(text)) return null
        // Write permission is checked before any draft is made; confirm checks it again before
        // saving.
        if (!mayWrite()) return unavailableWrite()
        // BANK_GROUP has no jsonKey, so patch() would throw on it. The group is either cleared as
        // a whole through clearBankPatch or narrowed to one of its three fields through
        // bankFieldPrompt.
        return if (field == ProfileField.BANK_GROUP) {
            if (isClearRequest(text)) review(profile, clearBankPatch()) else bankFieldPrompt()
        } else {
            when (field) {
                ProfileField.BUSINESS_TYPE -> {
                    // An unparseable type opens an AWAIT_VALUE draft whose choices are the six
                    // type labels; all six fit within MAX_OPTIONS.
                    val type = parseBusinessType(text)
                        ?: return awaitChoice(field, BUSINESS_TYPES.values.toList(), "사업자 유형을 골라 주세요.")
                    review(profile, patch(field, type))
                }
                ProfileField.DEFAULT_TAX -> {
                    // 서버가 이 필드를 제공하지 않은 환경에서는 없는 기존 구분을 만들어 쓰지 않는다.
                    if (!supportsDefaultTax(profile)) {
                        return AppChatToolResult(
                            answer = "저장된 매장 정보가 기본 세금 구분을 아직 지원하지 않아요. 설정에서 매장 정보를 다시 불러와 주세요.",
                            suggestedScreen = "SETTINGS",
                        )
                    }
                    // parseTaxCategory matches label text, so a reply that repeats one of the
                    // offered labels maps back to its enum name.
                    val tax = parseTaxCategory(text)
                        ?: return awaitChoice(field, TAX_CATEGORIES.values.toList(), "새 장부의 기본 세금 구분을 골라 주세요.")
                    review(profile, patch(field, tax))
                }
                else -> {
                    // The clear cue is tested before extraction. Otherwise '대표자 지워' would extract
                    // '지워' and offer it as the new value.
                    if (isClearRequest(text)) {
                        // 선택 항목만 null로 비울 수 있고, 상호·장부 시작일 같은 필수 항목은 비울 수 없다.
                        if (field in OPTIONAL_PROFILE_FIELDS) {
                            review(profile, patch(field, null))
                        } else {
                            AppChatToolResult(
                                answer = "${field.promptLabel}은(는) 비울 수 없어요. 새 값을 알려 주세요.",
                                suggestedScreen = "SETTINGS",
                            )
                        }
                    } else {
                        // When nothing follows the field name, an AWAIT_VALUE draft asks for the
                        // value and the next message is read as that value.
                        val value = extractValue(text, field) ?: return awaitValue(field)
                        valueReview(profile, field, value)
                    }
                }
            }
        }
    }

    // The checks run in a fixed order. First, unrelated text yields, but the yield test skips text
    // that names a profile field or display setting, so that text stays here. Next, questions keep
    // the draft. Then an explicit new settings change restarts without the draft, then cancel
    // clears it. Only after all that is the reply read according to the draft kind.
    private suspend fun handlePending(input: AppChatToolInput, pending: JSONObject): AppChatToolResult? {
        // 설정과 무관한 후속 발화는 초안을 그대로 두고 다른 도구에 넘긴다.
        if (shouldYieldPending(input.text) &&
            profileField(input.text) == null &&
            displayIntent(input.text) == null
        ) {
            return null
        }
        // The draft is returned as a copy, so the caller keeps it while nothing changes.
        if (AppChatLanguage.isNegativeOrQuestion(input.text)) {
            return AppChatToolResult(
                answer = "설정은 바꾸지 않았어요. 기존 초안은 보관 중입니다.",
                pending = copy(pending),
            )
        }
        // An explicit change that names a field or display setting starts over without the draft,
        // unless the same text also confirms or cancels; those words are acted on against the
        // current draft below.
        if (
            !AppChatLanguage.isConfirm(input.text) &&
            !AppChatLanguage.isCancel(input.text) &&
            input.text.isNotBlank() &&
            (profileField(input.text) != null || displayIntent(input.text) != null) &&
            AppChatLanguage.isExplicitChange(input.text)
        ) {
            return handle(input.copy(pending = null))
        }
        if (AppChatLanguage.isCancel(input.text)) {
            return AppChatToolResult("설정 변경 초안을 취소했어요.", suggestedScreen = "SETTINGS")
        }

        // validPending has already required a known kind, so the fallback branch is reached only
        // by a kind it accepted but this when does not list.
        return when (pending.getString(PENDING_KIND)) {
            KIND_DISPLAY -> {
                // valueOf cannot fail here because validPending already checked the stored name
                // against DisplayIntent.
                val intent = DisplayIntent.valueOf(pending.getString(PENDING_FIELD))
                // A blank reply repeats the choice, and a recognised size or colour is applied at
                // once. Any other text either yields to other tools or repeats the choice.
                if (input.text.isBlank()) displayChoice(intent) else {
                    applyDisplayChoice(intent, input.text) ?: run {
                        if (shouldYieldPending(input.text)) null else displayChoice(intent)
                    }
                }
            }
            KIND_AWAIT_VALUE -> {
                val field = ProfileField.valueOf(pending.getString(PENDING_FIELD))
                // A blank reply re-asks without loading the profile.
                if (input.text.isBlank()) return awaitValue(field)
                if (field == ProfileField.BANK_GROUP) {
                    // 입금 계좌 항목을 고르는 발화가 아니면 다른 도구에 넘긴다.
                    if (shouldYieldPending(input.text) && !BANK_CHOICE.containsMatchIn(input.text)) return null
                    // handleBankChoice turns the reply into an AWAIT_VALUE draft for one bank
                    // field, or into a review that clears all three.
                    return handleBankChoice(input.text)
                }
                // Loaded only after the bank branch, which needs the profile only when clearing.
                val profile = loadValidatedProfile()
                when (field) {
                    ProfileField.BUSINESS_TYPE -> {
                        val type = parseBusinessType(input.text)
                        // An unparseable reply that looks like another topic yields instead of
                        // re-asking.
                        if (type == null && shouldYieldPending(input.text)) return null
                        if (type == null) {
                            awaitChoice(field, BUSINESS_TYPES.values.toList(), "사업자 유형을 골라 주세요.")
                        } else review(profile, patch(field, type))
                    }
                    ProfileField.DEFAULT_TAX -> {
                        // Same guard as the fresh-request path, because the profile may have been
                        // reloaded since the question was asked.
                        if (!supportsDefaultTax(profile)) {
                            return AppChatToolResult(
                                answer = "저장된 매장 정보가 기본 세금 구분을 아직 지원하지 않아요. 설정에서 매장 정보를 다시 불러와 주세요.",
                                suggestedScreen = "SETTINGS",
                            )
                        }
                        val tax = parseTaxCategory(input.text)
                        if (tax == null && shouldYieldPending(input.text)) return null
                        if (tax == null) {
                            awaitChoice(field, TAX_CATEGORIES.values.toList(), "새 장부의 기본 세금 구분을 골라 주세요.")
                        } else review(profile, patch(field, tax))
                    }
                    else -> {
                        if (isClearRequest(input.text)) {
                            if (field in OPTIONAL_PROFILE_FIELDS) {
                                review(profile, patch(field, null))
                            } else {
                                AppChatToolResult(
                                    answer = "${field.promptLabel}은(는) 비울 수 없어요. 새 값을 알려 주세요.",
                                    suggestedScreen = "SETTINGS",
                                )
                            }
                        } else {
                            // 필드를 명시한 후속 변경도 새 값만 추출하고, 모호한 자연 문장은 그대로 값으로 본다.
                            val mentioned = profileField(input.text)
                            // A different field name returns null. handle then sees a settings
                            // intent and processes the text again as a fresh request without the
                            // draft.
                            if (mentioned != null && mentioned != field) return null
                            if (shouldYieldPending(input.text) && mentioned == null) return null
                            // For example, while awaiting NAME, '상호는 새가게' extracts '새가게' and a
                            // bare '새가게' is used whole. An empty extraction becomes '', which
                            // normalizeValue rejects with a re-ask.
                            val value = if (mentioned == field) extractValue(input.text, field).orEmpty() else input.text
                            valueReview(profile, field, value)
                        }
                    }
                }
            }
            // In review only a confirm word saves. Blank text re-renders the draft, and other
            // plain text repeats the confirm-or-cancel prompt with the draft kept.
            KIND_REVIEW -> {
                if (input.text.isBlank()) {
                    // Re-rendering reuses the stored expected version and base values, so nothing
                    // is reloaded.
                    renderReview(pending)
                } else if (AppChatLanguage.isConfirm(input.text)) {
                    confirm(pending)
                } else if (shouldYieldPending(input.text)) {
                    null
                } else {
                    AppChatToolResult(
                        answer = "아직 바꾸지 않았어요. 검토 내용대로 바꾸려면 ‘확인하고 변경’, 그만두려면 ‘취소’를 눌러 주세요.",
                        pending = copy(pending),
                        options = options(CONFIRM, CANCEL),
                        suggestedScreen = "SETTINGS",
                    )
                }
            }
            else -> AppChatToolResult(
                answer = "설정 변경 초안을 다시 시작해 주세요.",
                suggestedScreen = "SETTINGS",
            )
        }
    }

    // Display settings have no review step and no mayWrite check; a recognised choice is applied
    // immediately through the setters.
    private fun handleDisplay(text: String, intent: DisplayIntent): AppChatToolResult {
        val current = currentDisplay()
        // Questions and negations report the current size and colour without applying anything.
        if (AppChatLanguage.isNegativeOrQuestion(text)) {
            return AppChatToolResult(
                answer = "화면 설정은 바꾸지 않았어요. 현재 ${fontLabel(current.fontSize)}, ${themeLabel(current.theme)}예요.",
                facts = displayFacts(current),
                suggestedScreen = "SETTINGS",
            )
        }
        if (!AppChatLanguage.isExplicitChange(text)) {
            return AppChatToolResult(
                answer = "현재 ${fontLabel(current.fontSize)}, ${themeLabel(current.theme)}예요.",
                facts = displayFacts(current),
                suggestedScreen = "SETTINGS",
            )
        }

        // None of parseTheme's results is a dark theme, so the request becomes a THEME choice
        // draft listing the available colours.
        if (DARK_THEME.containsMatchIn(text)) {
            return AppChatToolResult(
                answer = "현재 어두운 화면은 제공하지 않아요. 사용할 수 있는 화면 색을 골라 주세요.",
                pending = pending(KIND_DISPLAY, DisplayIntent.THEME.name),
                options = options(*THEMES.values.toTypedArray()),
                suggestedScreen = "SETTINGS",
            )
        }
        // If no concrete size or colour is named, the user is asked to pick one.
        return applyDisplayChoice(intent, text) ?: displayChoice(intent)
    }

    // Returns null when the text names no known size or colour, leaving callers to choose between
    // re-asking and yielding.
    private fun applyDisplayChoice(intent: DisplayIntent, text: String): AppChatToolResult? {
        return when (intent) {
            DisplayIntent.FONT -> parseFont(text)?.let {
                setFontSize(it)
                // Read back after setting, so the facts show the state the setter produced.
                val current = currentDisplay()
                AppChatToolResult(
                    answer = "글씨를 ${fontLabel(it)}로 바꿨어요.",
                    facts = displayFacts(current),
                    suggestedScreen = "SETTINGS",
                )
            }
            DisplayIntent.THEME -> parseTheme(text)?.let {
                setTheme(it)
                val current = currentDisplay()
                AppChatToolResult(
                    answer = "화면 색을 ${themeLabel(it)}로 바꿨어요.",
                    facts = displayFacts(current),
                    suggestedScreen = "SETTINGS",
                )
            }
        }
    }

    private fun displayChoice(intent: DisplayIntent): AppChatToolResult {
        val message = if (intent == DisplayIntent.FONT) "글씨 크기를 골라 주세요." else "화면 색을 골라 주세요."
        return AppChatToolResult(
            answer = message,
            pending = pending(KIND_DISPLAY, intent.name),
            options = if (intent == DisplayIntent.FONT) options(*FONTS.values.toTypedArray()) else options(*THEMES.values.toTypedArray()),
            suggestedScreen = "SETTINGS",
        )
    }

    // A value that fails normalisation re-asks for the same field with a check-the-value message
    // instead of drafting.
    private suspend fun valueReview(profile: JSONObject, field: ProfileField, rawValue: String): AppChatToolResult {
        val value = normalizeValue(field, rawValue)
            ?: return awaitValue(field, "값을 확인해 주세요.")
        return review(profile, patch(field, value))
    }

    // Trims quotes, drops a trailing 으로 and then a trailing 로, and applies per-field limits: names
    // and holders at most 120 characters, bank names 80, account numbers 64. Registration keeps
    // digits only and needs exactly 10, so '123-45-67890' becomes '1234567890'. The ledger start
    // must parse as ISO yyyy-MM-dd.
    private fun normalizeValue(field: ProfileField, raw: String): String? {
        val value = raw.trim().trim('“', '”', '"', '\'').removeSuffix("으로").removeSuffix("로").trim()
        return when (field) {
            ProfileField.NAME, ProfileField.OWNER -> value.takeIf { it.isNotEmpty() && it.length <= 120 }
            ProfileField.REGISTRATION -> value.filter(Char::isDigit).takeIf { it.length == 10 }
            // A parse failure becomes null, which makes valueReview re-ask.
            ProfileField.LEDGER_START -> runCatching { LocalDate.parse(value).toString() }.getOrNull()
            ProfileField.BANK_NAME -> value.takeIf { it.isNotEmpty() && it.length <= 80 }
            ProfileField.BANK_ACCOUNT -> value.takeIf { it.isNotEmpty() && it.length <= 64 }
            ProfileField.BANK_HOLDER -> value.takeIf { it.isNotEmpty() && it.length <= 120 }
            // Only valueReview calls normalizeValue, and both of its call paths route these three
            // fields elsewhere, so this branch is reached only for exhaustiveness.
            ProfileField.BUSINESS_TYPE, ProfileField.DEFAULT_TAX, ProfileField.BANK_GROUP -> value.takeIf { it.isNotEmpty() }
        }
    }

    // Snapshots the profile into a new review draft, then renders it.
    private suspend fun review(profile: JSONObject, patchValue: JSONObject): AppChatToolResult =
        renderReview(reviewPending(profile, patchValue))

    private fun renderReview(draft: JSONObject): AppChatToolResult {
        val patchValue = draft.getJSONObject(PENDING_PATCH)
        return AppChatToolResult(
            answer = buildString {
                append("다음 설정을 바꿀까요?")
                // Lines follow the sorted JSON keys, not the label order.
                val lines = reviewLines(patchValue)
                append('\n')
                append(lines.joinToString("\n"))
            },
            pending = copy(draft),
            options = options(CONFIRM, CANCEL),
            suggestedScreen = "SETTINGS",
        )
    }

    // The flow is: re-check permission, build the update, save, reload, and verify that the
    // version advanced. Only a version conflict is turned back into a review.
    private suspend fun confirm(draft: JSONObject): AppChatToolResult {
        // 검토 카드가 떠 있는 사이 권한이 바뀔 수 있어 최종 저장 직전에도 다시 막는다.
        if (!mayWrite()) return unavailableWrite()
        // updateFrom runs outside the try, so a malformed draft throws instead of being treated as
        // a conflict.
        val update = updateFrom(draft)
        return try {
            updateProfile(update)
            val refreshed = loadValidatedProfile()
            // If the reload does not show a version above the expected one, this require fails.
            // Its message contains 버전, so isVersionConflict matches it and the review is rebuilt
            // from the reloaded profile.
            require(refreshed.getLong("version") > update.expectedVersion) {
                "저장된 매장 정보 버전을 확인하지 못했습니다."
            }
            // 저장된 최신 매장 정보를 알린다.
            onProfileSaved(copy(refreshed))
            val patchValue = draft.getJSONObject(PENDING_PATCH)
            AppChatToolResult(
                answer = "확인한 설정을 저장했어요.",
                facts = profileFacts(refreshed, patchValue),
                suggestedScreen = "SETTINGS",
            )
        } catch (error: Throwable) {
            // Any failure other than a conflict propagates to the caller.
            if (!isVersionConflict(error)) throw error
            val refreshed = loadValidatedProfile()
            val patchValue = draft.getJSONObject(PENDING_PATCH)
            // The same patch is re-based on the reloaded profile with a new expected version and
            // new base values, so confirming again sends those.
            val refreshedDraft = reviewPending(refreshed, patchValue)
            val refreshedPatch = refreshedDraft.getJSONObject(PENDING_PATCH)
            AppChatToolResult(
                answer = buildString {
                    append("다른 화면에서 매장 정보가 바뀌었어요. 최신 값을 기준으로 변경 내용을 다시 확인해 주세요.")
                    append('\n')
                    append(reviewLines(refreshedPatch).joinToString("\n"))
                },
                pending = refreshedDraft,
                options = options(CONFIRM, CANCEL),
                suggestedScreen = "SETTINGS",
            )
        }
    }

    // Turns a review draft into the update request. Required fields always get a value, taken from
    // the patch or from the snapshot. Optional text fields become Set(value), Set(null) to clear,
    // or Omitted when untouched. defaultTaxCategory stays null unless the patch holds a non-null
    // name, and TaxCategory.valueOf throws on an unknown name.
    private fun updateFrom(draft: JSONObject): SettingsProfileUpdate {
        // Each require throws IllegalArgumentException on a draft not made by this tool, a
        // non-review kind, a non-positive version or an unknown patch key.
        require(draft.optString(PENDING_TOOL) == key && draft.getString(PENDING_KIND) == KIND_REVIEW)
        val version = draft.getLong(EXPECTED_VERSION)
        require(version > 0)
        val patchValue = draft.getJSONObject(PENDING_PATCH)
        require(patchValue.keys().asSequence().all { it in PATCH_FIELDS })
        return SettingsProfileUpdate(
            expectedVersion = version,
            name = updateFromRequired(patchValue, draft, "name"),
            businessType = updateFromRequired(patchValue, draft, "business_type"),
            ledgerStartDate = updateFromRequired(patchValue, draft, "ledger_start_date"),
            defaultTaxCategory = patchValue.optString("default_tax_category")
                .takeIf { patchValue.has("default_tax_category") && !patchValue.isNull("default_tax_category") }
                ?.let(TaxCategory::valueOf),
            ownerName = updateFromOptional(patchValue, "owner_name"),
            businessRegistrationNumber = updateFromOptional(patchValue, "business_registration_number"),
            bankName = updateFromOptional(patchValue, "bank_name"),
            bankAccountNumber = updateFromOptional(patchValue, "bank_account_number"),
            bankAccountHolder = updateFromOptional(patchValue, "bank_account_holder"),
        )
    }

    // Falls back to the base_ snapshot taken in reviewPending. For example, a patch with only
    // owner_name still sends the name that was stored when the review was shown.
    private fun updateFromRequired(patchValue: JSONObject, draft: JSONObject, key: String): String =
        if (patchValue.has(key)) patchValue.getString(key) else draft.getString("base_$key")

    // A key present with JSON null means clear; an absent key means leave unchanged.
    private fun updateFromOptional(patchValue: JSONObject, key: String): OptionalStringUpdate =
        if (patchValue.has(key)) {
            OptionalStringUpdate.Set(if (patchValue.isNull(key)) null else patchValue.getString(key))
        } else {
            OptionalStringUpdate.Omitted
        }

    // Stores the version and the three required fields as they were when the review was built;
    // updateFrom reads them back when the user confirms.
    private fun reviewPending(profile: JSONObject, patchValue: JSONObject): JSONObject =
        pending(KIND_REVIEW).apply {
            put(EXPECTED_VERSION, profile.getLong("version"))
            put("base_name", profile.getString("name"))
            put("base_business_type", profile.getString("business_type"))
            put("base_ledger_start_date", profile.getString("ledger_start_date"))
            put(PENDING_PATCH, copy(patchValue))
        }

    // The prefix is used only when the caller detected a negated or questioning change request.
    private fun profileRead(profile: JSONObject, field: ProfileField, negative: Boolean): AppChatToolResult {
        val prefix = if (negative) "바꾸지 않았어요. " else ""
        val (label, value) = fieldValue(profile, field)
        return AppChatToolResult(
            answer = "${prefix}현재 ${label}은(는) ${value}예요.",
            facts = JSONArray().put(
                AppChatLanguage.fact(
                    id = "settings.${field.name.lowercase()}",
                    label = label,
                    value = value,
                ),
            ),
            suggestedScreen = "SETTINGS",
        )
    }

    // BANK_GROUP joins the bank name, account number and holder with ' · ', and each missing part
    // shows as 미등록.
    private fun fieldValue(profile: JSONObject, field: ProfileField): Pair<String, String> = when (field) {
        ProfileField.NAME -> "상호" to profile.getString("name")
        ProfileField.OWNER -> "대표자" to profile.nullable("owner_name")
        ProfileField.REGISTRATION -> "사업자등록번호" to profile.nullable("business_registration_number")
        ProfileField.BUSINESS_TYPE -> "사업자 유형" to businessTypeLabel(profile.getString("business_type"))
        ProfileField.LEDGER_START -> "장부 시작일" to profile.getString("ledger_start_date")
        // A profile without default_tax_category reads as UNKNOWN, which displays as 미확인.
        ProfileField.DEFAULT_TAX -> "기본 세금 구분" to taxLabel(profile.optString("default_tax_category", "UNKNOWN"))
        ProfileField.BANK_NAME -> "은행명" to profile.nullable("bank_name")
        ProfileField.BANK_ACCOUNT -> "계좌번호" to profile.nullable("bank_account_number")
        ProfileField.BANK_HOLDER -> "예금주" to profile.nullable("bank_account_holder")
        ProfileField.BANK_GROUP -> "입금 계좌" to listOf(
            profile.nullable("bank_name"),
            profile.nullable("bank_account_number"),
            "예금주 ${profile.nullable("bank_account_holder")}",
        ).joinToString(" · ")
    }

    // Only fields whose jsonKey is in the patch produce facts, so a clear-bank patch yields three
    // facts and BANK_GROUP itself never appears. Values come from the reloaded profile.
    private fun profileFacts(profile: JSONObject, patchValue: JSONObject): JSONArray {
        val parrays = JSONArray()
        ProfileField.values().filter { it.jsonKey != null && patchValue.has(it.jsonKey) }.forEach { field ->
            val (label, value) = fieldValue(profile, field)
            parrays.put(AppChatLanguage.fact("settings.${field.name.lowercase()}", label, value))
        }
        return parrays
    }

    private fun displayFacts(value: DisplayPreferences): JSONArray = JSONArray()
        .put(AppChatLanguage.fact("settings.font_size", "글씨 크기", fontLabel(value.fontSize)))
        .put(AppChatLanguage.fact("settings.theme", "화면 색", themeLabel(value.theme)))

    // Works on a copy. It throws on a blank name, an unknown business_type, an unparseable
    // ledger_start_date, a non-positive version, or a default tax name that TaxCategory does not
    // define.
    private suspend fun loadValidatedProfile(): JSONObject {
        val profile = copy(loadProfile())
        require(profile.getString("name").isNotBlank())
        require(profile.getString("business_type") in BUSINESS_TYPES.keys)
        LocalDate.parse(profile.getString("ledger_start_date"))
        require(profile.getLong("version") > 0)
        if (supportsDefaultTax(profile)) {
            TaxCategory.valueOf(profile.getString("default_tax_category"))
        }
        return profile
    }

    // An empty choices list signals a free-text reply; the next message is read as the value for
    // the field stored in the draft.
    private fun awaitValue(field: ProfileField, message: String? = null): AppChatToolResult =
        AppChatToolResult(
            answer = message ?: "${field.promptLabel}에 저장할 값을 알려 주세요.",
            pending = pending(KIND_AWAIT_VALUE, field.name),
            options = emptyList(),
            suggestedScreen = "SETTINGS",
        )

    // Choices beyond MAX_OPTIONS are dropped.
    private fun awaitChoice(field: ProfileField, choices: List<String>, message: String): AppChatToolResult =
        AppChatToolResult(
            answer = message,
            pending = pending(KIND_AWAIT_VALUE, field.name),
            options = choices.take(MAX_OPTIONS),
            suggestedScreen = "SETTINGS",
        )

    // Each option contains a word that handleBankChoice keys on: 은행, 계좌, 예금주, or 모두 together with
    // 지우.
    private fun bankFieldPrompt(): AppChatToolResult = AppChatToolResult(
        answer = "입금 계좌에서 바꿀 항목을 골라 주세요.",
        pending = pending(KIND_AWAIT_VALUE, ProfileField.BANK_GROUP.name),
        options = options("은행명 변경", "계좌번호 변경", "예금주 변경", "입금 계좌 모두 지우기"),
        suggestedScreen = "SETTINGS",
    )

    // && binds tighter than ||, so the clear path needs 모두 plus either a clear cue or 지우. '입금 계좌
    // 모두 지우기' clears all three, while '계좌번호 변경' has no 모두 and opens BANK_ACCOUNT. 은행 is tested
    // before 계좌, so text naming both asks for the bank name.
    private suspend fun handleBankChoice(text: String): AppChatToolResult {
        if (!text.contains("모두") || !isClearRequest(text) && !text.contains("지우")) {
            return when {
                text.contains("은행") -> awaitValue(ProfileField.BANK_NAME)
                text.contains("계좌") -> awaitValue(ProfileField.BANK_ACCOUNT)
                text.contains("예금주") -> awaitValue(ProfileField.BANK_HOLDER)
                else -> bankFieldPrompt()
            }
        }
        // The profile is loaded only for the clear-all review.
        val profile = loadValidatedProfile()
        return review(profile, clearBankPatch())
    }

    private fun unsupportedIndustry(): AppChatToolResult = AppChatToolResult(
        answer = "매장 정보에는 자유 입력 ‘업종’ 필드가 없어요. 세금 참고에 쓰는 사업자 유형은 따로 조회하거나 바꿀 수 있어요.",
        suggestedScreen = "SETTINGS",
    )

    private fun unavailableWrite(): AppChatToolResult = AppChatToolResult(
        answer = "지금은 기기 승인과 사용권을 확인할 수 없어 설정을 바꾸지 않았어요.",
        suggestedScreen = "SETTINGS",
    )

    // Throws for BANK_GROUP, the only field without a jsonKey. A null value becomes
    // JSONObject.NULL, so the key stays present and updateFromOptional reads it as clear.
    private fun patch(field: ProfileField, value: String?): JSONObject =
        JSONObject().put(checkNotNull(field.jsonKey) { "unsupported profile field" }, value ?: JSONObject.NULL)

    // All three bank keys are set to JSON null together, so a single review clears the whole
    // deposit account.
    private fun clearBankPatch(): JSONObject = JSONObject()
        .put("bank_name", JSONObject.NULL)
        .put("bank_account_number", JSONObject.NULL)
        .put("bank_account_holder", JSONObject.NULL)

    // Keys are sorted as strings, and a JSON null value shows as 비움. PATCH_LABELS.getValue throws
    // for any key outside PATCH_FIELDS.
    private fun reviewLines(patchValue: JSONObject): List<String> = patchValue.keys().asSequence().toList().sorted().map { key ->
        val value = when {
            patchValue.isNull(key) -> "비움"
            key == "business_type" -> businessTypeLabel(patchValue.getString(key))
            key == "default_tax_category" -> taxLabel(patchValue.getString(key))
            else -> patchValue.getString(key)
        }
        "- ${PATCH_LABELS.getValue(key)}: $value"
    }

    // Order decides overlaps: 사업자 번호 is tested before 사업자 유형, and 예금주 and 계좌 번호 before 입금 계좌, so
    // '입금 계좌 예금주' maps to BANK_HOLDER rather than the group.
    private fun profileField(text: String): ProfileField? = when {
        Regex("사업자\\s*(?:등록\\s*)?번호").containsMatchIn(text) -> ProfileField.REGISTRATION
        Regex("사업자\\s*유형|과세\\s*유형").containsMatchIn(text) -> ProfileField.BUSINESS_TYPE
        Regex("기본\\s*(?:과세|세금)|세금\\s*기본").containsMatchIn(text) -> ProfileField.DEFAULT_TAX
        Regex("장부\\s*시작").containsMatchIn(text) -> ProfileField.LEDGER_START
        Regex("대표자|대표\\s*이름").containsMatchIn(text) -> ProfileField.OWNER
        Regex("예금주").containsMatchIn(text) -> ProfileField.BANK_HOLDER
        Regex("계좌\\s*번호").containsMatchIn(text) -> ProfileField.BANK_ACCOUNT
        Regex("은행\\s*(?:명|이름)").containsMatchIn(text) -> ProfileField.BANK_NAME
        Regex("입금\\s*계좌|계좌\\s*정보").containsMatchIn(text) -> ProfileField.BANK_GROUP
        Regex("상호|매장\\s*명|가게\\s*이름").containsMatchIn(text) -> ProfileField.NAME
        else -> null
    }

    // Font words win when a sentence also contains theme words.
    private fun displayIntent(text: String): DisplayIntent? = when {
        Regex("글씨|글자|폰트").containsMatchIn(text) -> DisplayIntent.FONT
        Regex("테마|화면\\s*색|배경\\s*색|고대비|미색|하늘|다크|어두운\\s*화면").containsMatchIn(text) -> DisplayIntent.THEME
        else -> null
    }

    // Takes the text after the first match of the field's key phrase, strips one leading particle,
    // colon or equals sign, and removes a trailing change verb with an optional 으로/로 and end
    // punctuation. For example, '상호를 새가게로 바꿔줘' leaves '새가게'. Fields without a key phrase return
    // null.
    private fun extractValue(text: String, field: ProfileField): String? {
        val keyPattern = when (field) {
            ProfileField.NAME -> "(?:상호|매장\\s*명|가게\\s*이름)"
            ProfileField.OWNER -> "(?:대표자|대표\\s*이름)"
            ProfileField.REGISTRATION -> "사업자\\s*(?:등록\\s*)?번호"
            ProfileField.LEDGER_START -> "장부\\s*시작(?:일)?"
            ProfileField.BANK_NAME -> "은행\\s*(?:명|이름)"
            ProfileField.BANK_ACCOUNT -> "계좌\\s*번호"
            ProfileField.BANK_HOLDER -> "예금주"
            else -> return null
        }
        val matched = Regex(keyPattern).find(text) ?: return null
        val raw = text.substring(matched.range.last + 1)
            .replace(Regex("^(?:은|는|을|를|이|가)?\\s*(?:[:=]\\s*)?"), "")
            .replace(Regex("\\s*(?:으로|로)?\\s*(?:바꿔\\s*줘|바꿔주세요|바꿔|변경해\\s*줘|변경해주세요|변경|설정해\\s*줘|설정해주세요|설정|저장해\\s*줘|저장해주세요|저장)\\s*[.!。]*$"), "")
            .trim()
        return raw.ifEmpty { null }
    }

    private fun isReadRequest(text: String): Boolean = READ_CUE.containsMatchIn(text)

    private fun isClearRequest(text: String): Boolean = CLEAR_CUE.containsMatchIn(text)

    // 업종 counts as a settings intent, so a pending draft yields to it and handle re-routes it to
    // the unsupported-field reply.
    private fun isSettingsIntent(text: String): Boolean =
        displayIntent(text) != null || profileField(text) != null || INDUSTRY.containsMatchIn(text)

    // True for text that likely belongs to another request: other business topics, arithmetic, any
    // settings mention, the default payment method, or a question or negation that is not a clear
    // request.
    private fun shouldYieldPending(text: String): Boolean =
        DEFAULT_PAYMENT.containsMatchIn(text) ||
            isSettingsIntent(text) ||
            OTHER_TOPIC.containsMatchIn(text) ||
            CALCULATION.containsMatchIn(text) ||
            (AppChatLanguage.isNegativeOrQuestion(text) && !isClearRequest(text))

    // The first match wins, so 일반과세 is tested before 간이과세, and any text containing 법인 becomes
    // CORPORATION.
    private fun parseBusinessType(text: String): String? {
        val compact = AppChatLanguage.compact(text)
        return when {
            Regex("개인(?:사업자)?일반과세|일반과세|일반사업자").containsMatchIn(compact) -> "INDIVIDUAL_GENERAL"
            Regex("개인(?:사업자)?간이|간이과세|간이사업자").containsMatchIn(compact) -> "INDIVIDUAL_SIMPLIFIED"
            Regex("개인(?:사업자)?면세|면세사업자").containsMatchIn(compact) -> "INDIVIDUAL_EXEMPT"
            compact.contains("법인") -> "CORPORATION"
            compact.contains("기타") -> "OTHER"
            compact.contains("미확인") || compact.contains("모름") -> "UNKNOWN"
            else -> null
        }
    }

    // Returns the first category, in map order, whose label occurs in the compacted text without
    // the field phrase; text containing both 과세 and 면세 yields TAXABLE.
    private fun parseTaxCategory(text: String): String? {
        val compact = AppChatLanguage.compact(text.replace(Regex("기본\\s*(?:과세|세금)|세금\\s*기본"), ""))
        return TAX_CATEGORIES.entries.firstOrNull { compact.contains(it.value) }?.key
    }

    // The 아주, 제일 and 가장 크 forms are tested first so '아주 크게' is not read as LARGE; 작게 maps to
    // NORMAL because no smaller size exists.
    private fun parseFont(text: String): DisplayFontSize? = when {
        Regex("아주\\s*크|제일\\s*크|가장\\s*크").containsMatchIn(text) -> DisplayFontSize.EXTRA_LARGE
        Regex("보통|기본|작게|작은").containsMatchIn(text) -> DisplayFontSize.NORMAL
        Regex("크게|큰\\s*글|대형").containsMatchIn(text) -> DisplayFontSize.LARGE
        else -> null
    }

    private fun parseTheme(text: String): DaybookDisplayTheme? = when {
        Regex("고대비|진하게").containsMatchIn(text) -> DaybookDisplayTheme.HIGH_CONTRAST
        Regex("하늘|파랑|푸른").containsMatchIn(text) -> DaybookDisplayTheme.SKY
        Regex("미색|따뜻|웜").containsMatchIn(text) -> DaybookDisplayTheme.WARM
        else -> null
    }

    // Unknown codes display as 미확인 rather than throwing.
    private fun businessTypeLabel(value: String): String = BUSINESS_TYPES[value] ?: "미확인"

    private fun taxLabel(value: String): String = TAX_CATEGORIES[value] ?: "미확인"

    private fun fontLabel(value: DisplayFontSize): String = when (value) {
        DisplayFontSize.NORMAL -> "보통"
        DisplayFontSize.LARGE -> "크게"
        DisplayFontSize.EXTRA_LARGE -> "아주 크게"
    }

    private fun themeLabel(value: DaybookDisplayTheme): String = when (value) {
        DaybookDisplayTheme.WARM -> "밝은 미색"
        DaybookDisplayTheme.SKY -> "맑은 하늘"
        DaybookDisplayTheme.HIGH_CONTRAST -> "고대비"
    }

    // Missing, JSON null and blank values all display as 미등록.
    private fun JSONObject.nullable(key: String): String = if (has(key) && !isNull(key) && optString(key).isNotBlank()) getString(key) else "미등록"

    // 기본 세금 구분이 없거나 null인 프로필은 이 항목을 지원하지 않는 것으로 본다.
    private fun supportsDefaultTax(profile: JSONObject): Boolean =
        profile.has("default_tax_category") && !profile.isNull("default_tax_category")

    // Matches a VERSION_CONFLICT code on either exception type, or a message containing
    // VERSION_CONFLICT, 버전 or 매장 정보가 변경. The message check also catches the require failure in
    // confirm.
    private fun isVersionConflict(error: Throwable): Boolean =
        (error as? OnlineWriteRejectedException)?.code == "VERSION_CONFLICT" ||
        (error as? ApiException)?.code == "VERSION_CONFLICT" || (
            error.message.orEmpty().contains("VERSION_CONFLICT") ||
            error.message.orEmpty().contains("버전") ||
            error.message.orEmpty().contains("매장 정보가 변경")
        )

    // Any exception in these checks marks the draft invalid. A review patch must hold 1 to 9 known
    // keys, and display or await drafts must name an existing enum constant.
    private fun validPending(value: JSONObject): Boolean = runCatching {
        require(value.getString(PENDING_TOOL) == key)
        when (value.getString(PENDING_KIND)) {
            KIND_REVIEW -> {
                require(value.getLong(EXPECTED_VERSION) > 0)
                require(value.getString("base_name").isNotBlank())
                require(value.getString("base_business_type") in BUSINESS_TYPES.keys)
                LocalDate.parse(value.getString("base_ledger_start_date"))
                val patchValue = value.getJSONObject(PENDING_PATCH)
                require(patchValue.length() in 1..PATCH_FIELDS.size)
                require(patchValue.keys().asSequence().all { it in PATCH_FIELDS })
            }
            KIND_DISPLAY -> DisplayIntent.valueOf(value.getString(PENDING_FIELD))
            KIND_AWAIT_VALUE -> ProfileField.valueOf(value.getString(PENDING_FIELD))
            else -> error("unsupported pending kind")
        }
    }.isSuccess

    // The field entry is omitted for review drafts, which carry a patch instead.
    private fun pending(kind: String, field: String? = null): JSONObject = JSONObject()
        .put(PENDING_TOOL, key)
        .put(PENDING_KIND, kind)
        .apply { if (field != null) put(PENDING_FIELD, field) }

    // Makes a deep copy by re-parsing the JSON text, so the copy shares no nested objects with the
    // source.
    private fun copy(value: JSONObject): JSONObject = JSONObject(value.toString())

    // Duplicates are removed before the list is cut to MAX_OPTIONS.
    private fun options(vararg values: String): List<String> = values.distinct().take(MAX_OPTIONS)

    // jsonKey is the key used in both the profile and the patch; BANK_GROUP has none because it
    // stands for three keys at once.
    private enum class ProfileField(val jsonKey: String?, val promptLabel: String) {
        NAME("name", "상호"),
        OWNER("owner_name", "대표자명"),
        REGISTRATION("business_registration_number", "사업자등록번호"),
        BUSINESS_TYPE("business_type", "사업자 유형"),
        LEDGER_START("ledger_start_date", "장부 시작일"),
        DEFAULT_TAX("default_tax_category", "기본 세금 구분"),
        BANK_NAME("bank_name", "은행명"),
        BANK_ACCOUNT("bank_account_number", "계좌번호"),
        BANK_HOLDER("bank_account_holder", "예금주"),
        BANK_GROUP(null, "입금 계좌"),
    }

    private enum class DisplayIntent { FONT, THEME }

    // PATCH_FIELDS and PATCH_LABELS must keep the same keys: validation uses the first, and
    // reviewLines looks up the second with getValue.
    private companion object {
        const val TOOL_KEY = "settings-profile-display-v1"
        const val KIND_AWAIT_VALUE = "AWAIT_VALUE"
        const val KIND_REVIEW = "PROFILE_REVIEW"
        const val KIND_DISPLAY = "DISPLAY_CHOICE"
        const val PENDING_TOOL = "tool"
        const val PENDING_KIND = "kind"
        const val PENDING_FIELD = "field"
        const val PENDING_PATCH = "patch"
        const val EXPECTED_VERSION = "expected_version"
        const val CONFIRM = "확인하고 변경"
        const val CANCEL = "취소"
        const val MAX_OPTIONS = 6
        val PATCH_FIELDS = setOf(
            "name",
            "owner_name",
            "business_registration_number",
            "business_type",
            "ledger_start_date",
            "default_tax_category",
            "bank_name",
            "bank_account_number",
            "bank_account_holder",
        )
        val PATCH_LABELS = mapOf(
            "name" to "상호",
            "owner_name" to "대표자",
            "business_registration_number" to "사업자등록번호",
            "business_type" to "사업자 유형",
            "ledger_start_date" to "장부 시작일",
            "default_tax_category" to "기본 세금 구분",
            "bank_name" to "은행명",
            "bank_account_number" to "계좌번호",
            "bank_account_holder" to "예금주",
        )
        /**
         * Only these fields may be patched to null; updateFrom sends the others as plain strings.
         */
        val OPTIONAL_PROFILE_FIELDS = setOf(
            ProfileField.OWNER,
            ProfileField.REGISTRATION,
            ProfileField.BANK_NAME,
            ProfileField.BANK_ACCOUNT,
            ProfileField.BANK_HOLDER,
        )
        /**
         * Keys are the stored business_type codes and values are the labels shown and parsed back;
         * insertion order is the choice order.
         */
        val BUSINESS_TYPES = linkedMapOf(
            "INDIVIDUAL_GENERAL" to "개인 일반과세",
            "INDIVIDUAL_SIMPLIFIED" to "개인 간이",
            "INDIVIDUAL_EXEMPT" to "개인 면세",
            "CORPORATION" to "법인",
            "OTHER" to "기타",
            "UNKNOWN" to "미확인",
        )
        val TAX_CATEGORIES = linkedMapOf(
            "TAXABLE" to "과세",
            "EXEMPT" to "면세",
            "ZERO_RATED" to "영세율",
            "UNKNOWN" to "미확인",
        )
        val FONTS = linkedMapOf(
            "NORMAL" to "보통",
            "LARGE" to "크게",
            "EXTRA_LARGE" to "아주 크게",
        )
        val THEMES = linkedMapOf(
            "WARM" to "밝은 미색",
            "SKY" to "맑은 하늘",
            "HIGH_CONTRAST" to "고대비",
        )
        /**
         * 확인 is a read cue, so any fresh request containing it takes the read path in handle.
         */
        val READ_CUE = Regex(
            "뭐|무엇|알려|조회|확인|현재|어떻게|어느|등록돼|저장돼|보여"
        )
        val CHANGE_CUE = Regex(
            "바꿔|바꾸|변경|설정|저장|지워|삭제|비워|없애", // 변경 의도
        )
        val CLEAR_CUE = Regex("지워|삭제|비워|없애|해제") // 비우기/삭제 의도
        val DEFAULT_PAYMENT = Regex("기본\\s*결제\\s*수단") // 이 도구가 다루지 않는 기본 결제 수단 요청이다.
        val INDUSTRY = Regex("업종") // 사업자 유형 질문과는 별개의 미지원 프로필 요청이다.
        val BUSINESS_TYPE = Regex("사업자\\s*유형") // 업종 언급 중 사업자 유형 질문을 가른다.
        val DARK_THEME = Regex("다크|어두운\\s*(?:테마|화면|모드)") // 미제공 어두운 테마 요청을 감지한다.
        val BANK_CHOICE = Regex("은행|계좌|예금주|모두") // 입금 계좌 항목 선택이면 초안을 양보하지 않는다.
        val OTHER_TOPIC = Regex("매출|판매|지출|경비|외상|수금|고객|거래처|영수증|증빙|부가세|소득세|신고서|고정비|내보내기|백업|알림|검색|자료") // 다른 업무 도메인 요청이다.
        /**
         * Matches calculation words, or an operator next to a digit or parenthesis, such as '3+4'
         * or '×(2'.
         */
        val CALCULATION = Regex("계산|얼마|[0-9)]\\s*[+*/×÷%]|[+*/×÷(]\\s*[0-9(]") // 금액 계산 의도임을 감지한다.
    }
}
