/*
 * Runs the tax-form part of the assistant chat. A message that names a VAT or income tax form
 * starts a reference calculation, and later messages move a small state machine stored in the
 * pending JSON object through the ACTIVE, FIELD_SELECT, REVIEW_EDIT, REVIEW_SAVE and SAVED phases.
 * Each step copies the previous state rather than changing it, and returns the copy as the
 * result's pending value. Calculations, draft reads and writes, and snapshot saves all go through
 * LocalTaxApi.handle with a path, an HTTP method and a JSON body. Draft writes compare a SHA-256
 * hash taken when the draft was loaded with the stored draft, so changes made elsewhere are not
 * overwritten.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.network.JoytaxIncomeTaxCalculation
import com.valtavia.daybook.network.JoytaxVatFormCalculation
import com.valtavia.daybook.network.LocalTaxApi
import com.valtavia.daybook.ui.screens.JoytaxIncomeTaxSchema
import com.valtavia.daybook.ui.screens.JoytaxVatFormSchema
import java.math.BigInteger
import java.security.MessageDigest
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * mayWrite is checked only before the two write steps, applying an edit and saving a snapshot.
 * When it returns false, the same pending state comes back with the confirm options so the user
 * can retry. Calculations and draft reads run whatever it returns.
 */
internal class TaxAppChatTool(
    private val api: LocalTaxApi,
    private val mayWrite: () -> Boolean = { true }
) : AppChatTool {
    // Every ACTIVE state records this key as its tool entry, and later phases copy that state.
    // This is how handle recognizes its own pending state on later turns.
    override val key: String = KEY

    override suspend fun handle(input: AppChatToolInput): AppChatToolResult? {
        // A pending state that belongs to another tool is treated as no pending state, so the
        // message is handled as a fresh start.
        val pending = input.pending?.takeIf { it.optString("tool") == KEY }
        val text = input.text.trim()
        return if (pending == null) begin(text) else resume(text, pending)
    }

    private suspend fun begin(text: String): AppChatToolResult? {
        // Returns null, leaving the message to other tools, unless the text names a form kind. The
        // following checks also decline submit or send requests, negation or postponement words,
        // and negative or question phrasings that do not ask for a calculation.
        val kind = formKind(text) ?: return null
        if (text.contains(Regex("제출|전송|신고\\s*해|신고해"))) return null
        if (text.contains(Regex("하지\\s*마|말아|말고|않|아니|나중|보류"))) return null
        if (AppChatLanguage.isNegativeOrQuestion(text) && !text.contains("계산")) return null
        // LEDGER is the default; the words for direct, manual or blank form switch the input to
        // MANUAL.
        val mode = when {
            listOf("직접", "수동", "빈 양식", "빈양식").any { text.contains(it) } -> "MANUAL"
            else -> "LEDGER"
        }
        // The draft is loaded even when its input is not reused, because its hash becomes the
        // draftHash of the new ACTIVE state and guards every later draft write.
        val previous = loadDraft(kind)
        // Reuse the stored draft input only when asked to continue and no explicit source was named.
        val saved = previous.input.takeIf {
            !listOf("장부", "직접", "수동", "빈 양식", "빈양식").any(text::contains) &&
                listOf("불러", "이전", "계속", "이어").any(text::contains)
        }
        // Only a date parse failure from vatInput becomes a prompt here. For example, the DATE
        // pattern accepts a month of 19, which LocalDate.parse rejects. A calculation failure is
        // handled by fold below.
        val input = try {
            saved ?: if (kind == VAT) vatInput(text, mode) else incomeInput(text, mode)
        } catch (error: DateTimeParseException) {
            return AppChatToolResult("날짜를 실제 있는 날짜로 yyyy-mm-dd 형식에 맞춰 입력해 주세요.")
        }
        // Each new calculation gets a fresh random request id. Field edits carry it along, and
        // saveSnapshot sends it as the snapshot request_id.
        return calculate(kind, input).fold(
            onSuccess = { result ->
                activeResult(kind, result, UUID.randomUUID().toString(), previous.hash)
            },
            onFailure = { failureResult(it, "세금 신고서 참고 계산을 만들지 못했습니다.") }
        )
    }

    // Checks run in this order. An empty message replays the current phase. A cancel word returns
    // a cancellation message without passing the state on. Negation words, ledger topics outside
    // the tax form, arithmetic that ChatCalculator can answer, and other app topics return null so
    // another tool can answer.
    private suspend fun resume(text: String, old: JSONObject): AppChatToolResult? {
        if (text.isEmpty()) return replay(old)
        if (AppChatLanguage.isCancel(text)) {
            return AppChatToolResult("세금 신고서 작업을 취소했습니다.")
        }
        if (text.contains(Regex("하지\\s*마|말아|말고|않|아니|나중|보류"))) return null
        val activeKind = old.getString("kind")
        if (ledgerTopicOutsideTaxField(text, activeKind)) return null
        if (ChatCalculator.answer(text) != null || anotherTopic(text)) return null
        // In REVIEW_EDIT, a confirmation or the compacted button text of EDIT_OPTIONS applies the
        // edit. In REVIEW_SAVE, only a confirmation saves. Any other text in either phase returns
        // null rather than prompting again. In SAVED, anything other than a PDF or view request
        // starts over through begin.
        return when (old.getString("phase")) {
            "FIELD_SELECT" -> selectField(text, old)
            "REVIEW_EDIT" -> if (AppChatLanguage.isConfirm(text) || AppChatLanguage.compact(text) == "확인하고반영") applyEdit(old) else null
            "REVIEW_SAVE" -> if (AppChatLanguage.isConfirm(text)) saveSnapshot(old) else null
            "ACTIVE" -> when {
                isSaveRequest(text) -> reviewSave(old)
                // A PDF exists only after a snapshot is saved, because pdfRequest reads snapshotId
                // and only saveSnapshot sets it.
                text.contains("PDF", ignoreCase = true) -> AppChatToolResult("먼저 ‘참고본 저장’이라고 말해 계산 참고본을 저장해 주세요.", pending = old)
                // Naming a form kind while a draft is active starts a fresh calculation; any other
                // text is tried as a field edit.
                formKind(text) != null -> begin(text)
                else -> beginFieldEdit(text, old)
            }
            "SAVED" -> if (text.contains("PDF", ignoreCase = true) || text.contains("보기")) pdfResult(old) else begin(text)
            else -> null
        }
    }

    // Rebuilds the prompt for the stored phase from the saved JSON alone; none of these branches
    // calls the API. An unknown phase reports that no tax form work is in progress.
    private suspend fun replay(state: JSONObject): AppChatToolResult? = when (state.getString("phase")) {
        "FIELD_SELECT" -> fieldSelectionResult(state)
        "REVIEW_EDIT" -> editReview(state)
        "REVIEW_SAVE" -> saveReview(state)
        "ACTIVE" -> resultMessage(
            kind = state.getString("kind"),
            result = state.getJSONObject("result"),
            lead = "현재 계산 초안입니다.",
            state = state
        )
        "SAVED" -> pdfResult(state)
        else -> AppChatToolResult("진행 중인 세금 신고서 작업이 없습니다.")
    }

    private suspend fun beginFieldEdit(text: String, state: JSONObject): AppChatToolResult? {
        // Takes the last amount ending in 원 as the new value. Without one, it returns null so
        // other tools can handle the message.
        val token = amountToken(text) ?: return null
        var amount = JoytaxVatFormSchema.normalizeAmountInput(token)
        if (!amount.matches(Regex("-?[0-9]+"))) {
            // When normalization does not give a plain integer, the token is sent to
            // ChatCalculator as an arithmetic request. Its result is used only if it reports no
            // error.
            ChatCalculator.answer("$token 계산해줘")?.takeIf { it.error == null }?.result?.let { amount = it }
        }
        // If neither attempt gives a whole number of won, the user is asked again and the state is
        // passed back unchanged.
        if (!amount.matches(Regex("-?[0-9]+"))) {
            return AppChatToolResult("금액은 원 단위 정수로 입력해 주세요.", pending = state)
        }
        val kind = state.getString("kind")
        // Fields match by row number or by label alias. More than one match leads to a numbered
        // choice of at most MAX_CANDIDATES fields, and the amount waits in fieldValue until the
        // user picks one.
        val matches = matchFields(kind, text)
        if (matches.isEmpty()) {
            return AppChatToolResult(
                "수정할 입력칸을 하나로 찾지 못했습니다. 부가세는 ‘10번 공급가액 10만원’, 종합소득세는 ‘인건비 300만원’처럼 말씀해 주세요.",
                pending = state
            )
        }
        if (matches.size > 1) {
            val candidates = JSONArray()
            matches.take(MAX_CANDIDATES).forEach { candidates.put(it.json()) }
            // The selection state is a copy, so the ACTIVE state it came from stays intact if no
            // field is ever picked.
            val selecting = JSONObject(state.toString())
                .put("phase", "FIELD_SELECT")
                .put("fieldCandidates", candidates)
                .put("fieldValue", amount)
            return fieldSelectionResult(selecting)
        }
        return stageEdit(state, matches.single(), amount)
    }

    private suspend fun selectField(text: String, state: JSONObject): AppChatToolResult? {
        // Accepts only a bare number, or a number followed by 번 and an optional 선택, which is the
        // form of the option buttons. For example, "2번 선택" captures "2" and gives index 1. Any
        // other text returns null.
        val index = Regex("^(?:([0-9]+)\\s*번(?:\\s*선택)?|([0-9]+))$")
            .matchEntire(text)
            ?.groupValues
            ?.drop(1)
            ?.firstOrNull { it.isNotBlank() }
            ?.toIntOrNull()
            ?.minus(1)
            ?: return null
        val candidates = state.getJSONArray("fieldCandidates")
        // An out-of-range choice, such as 7 when there are three candidates, shows the same list
        // again.
        if (index !in 0 until candidates.length()) return fieldSelectionResult(state)
        val field = FieldDescriptor.from(candidates.getJSONObject(index))
        return stageEdit(state, field, state.getString("fieldValue"))
    }

    // Builds a MANUAL input from deep copies of the current input and form fields with one field
    // replaced, then recalculates it. The proposal is stored beside the unchanged input and result
    // in a REVIEW_EDIT state. Nothing is persisted until applyEdit.
    private suspend fun stageEdit(
        old: JSONObject,
        field: FieldDescriptor,
        value: String
    ): AppChatToolResult? {
        val input = JSONObject(old.getJSONObject("input").toString())
        val formFields = JSONObject(input.getJSONObject("form_fields").toString())
            .put(field.key, value)
        // Any edit switches the input to MANUAL, even when the values came from the ledger.
        input.put("mode", "MANUAL").put("form_fields", formFields)
        // For income forms, warnings from the previous calculation are passed to the recalculation
        // as source_warnings.
        if (old.getString("kind") == INCOME) {
            input.put(
                "source_warnings",
                old.getJSONObject("result").optJSONArray("calculation_warnings") ?: JSONArray()
            )
        }
        // If the recalculation fails, the old state stays pending, so the user remains in the
        // phase they were in before the edit.
        return calculate(old.getString("kind"), input).fold(
            onSuccess = { result ->
                val staging = JSONObject(old.toString())
                    .put("phase", "REVIEW_EDIT")
                    .put("proposedInput", JSONObject(result.getJSONObject("normalized_input").toString()))
                    .put("proposedResult", JSONObject(result.toString()))
                    .put("editedField", field.json().put("value", value))
                staging.remove("fieldCandidates")
                staging.remove("fieldValue")
                editReview(staging)
            },
            onFailure = {
                failureResult(
                    it,
                    "수정한 입력을 계산하지 못했습니다.",
                    pending = old
                )
            }
        )
    }

    // Two try blocks separate the draft write from building the new ACTIVE state. Each rethrows
    // coroutine cancellation and turns any other error into a message.
    private suspend fun applyEdit(state: JSONObject): AppChatToolResult? {
        if (!mayWrite()) {
            return AppChatToolResult(
                "기기 승인과 유효한 사용권을 확인한 뒤 신고서 초안을 반영할 수 있습니다.",
                pending = state,
                options = EDIT_OPTIONS
            )
        }
        val kind = state.getString("kind")
        val proposedInput = state.getJSONObject("proposedInput")
        // persistDraft returns the hash of the draft as stored. It replaces the old draftHash, so
        // the next edit is checked against the draft written here.
        val draftHash = try {
            persistDraft(kind, proposedInput, state.getString("draftHash"))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            return failureResult(
                error,
                "세금 신고서 초안을 반영하지 못했습니다.",
                pending = pendingAfterError(error, state)
            )
        }
        return try {
            // The request id from the original calculation is kept, so a later save uses that same
            // id.
            val active = activeState(
                kind = kind,
                result = state.getJSONObject("proposedResult"),
                requestId = state.getString("requestId"),
                draftHash = draftHash
            )
            resultMessage(kind, active.getJSONObject("result"), "수정한 입력을 직접 입력 초안에 반영했습니다.", active)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            failureResult(
                error,
                "세금 신고서 초안을 반영하지 못했습니다.",
                pending = pendingAfterError(error, state)
            )
        }
    }

    // Recalculates the stored input before asking to save, so the review shows current figures.
    // recalculated is true when the new fingerprint differs from the one held in state, and the
    // new fingerprint is the one the save will expect.
    private suspend fun reviewSave(old: JSONObject): AppChatToolResult? {
        val kind = old.getString("kind")
        return calculate(kind, old.getJSONObject("input")).fold(
            onSuccess = { result ->
                val recalculated =
                    result.getString("calculation_fingerprint") != old.getString("fingerprint")
                saveReview(
                    JSONObject(old.toString())
                        .put("phase", "REVIEW_SAVE")
                        .put("input", JSONObject(result.getJSONObject("normalized_input").toString()))
                        .put("result", JSONObject(result.toString()))
                        .put("fingerprint", result.getString("calculation_fingerprint"))
                        .put("recalculated", recalculated)
                )
            },
            onFailure = {
                failureResult(
                    it,
                    "저장 전 계산을 다시 확인하지 못했습니다.",
                    pending = old
                )
            }
        )
    }

    // Posts the input together with the fingerprint the user reviewed, as
    // expected_calculation_fingerprint. An error whose message contains STALE_TAX_CALCULATION
    // means the basis changed: the input is recalculated and the flow returns to REVIEW_SAVE.
    private suspend fun saveSnapshot(state: JSONObject): AppChatToolResult? {
        if (!mayWrite()) {
            return AppChatToolResult(
                "기기 승인과 유효한 사용권을 확인한 뒤 참고본을 저장할 수 있습니다.",
                pending = state,
                options = SAVE_OPTIONS
            )
        }
        val body = JSONObject()
            .put("request_id", state.getString("requestId"))
            .put("calculation_kind", state.getString("kind"))
            .put("input", JSONObject(state.getJSONObject("input").toString()))
            .put("parent_snapshot_id", state.opt("parentSnapshotId") ?: JSONObject.NULL)
            .put("expected_calculation_fingerprint", state.getString("fingerprint"))
        return try {
            // requireNotNull turns a null API reply into an exception, which the general catch
            // below reports as a save failure.
            val response = requireNotNull(
                api.handle(
                    "/api/v1/tax/snapshots",
                    "POST",
                    body.toString()
                )
            )
            // SAVED keeps the whole reviewed state and adds snapshotId, which pdfRequest needs.
            val saved = JSONObject(state.toString())
                .put("phase", "SAVED")
                .put("snapshotId", response.getString("id"))
            AppChatToolResult(
                "계산 참고본을 기기에 저장했습니다. 실제 확정 신고·납부세액이 아니며 홈택스 제출도 하지 않았습니다.",
                pending = saved,
                options = listOf("PDF 보기"),
                facts = JSONArray().put(AppChatLanguage.fact("tax_snapshot", "참고본", response.getString("id"))),
                uiRequest = pdfRequest(saved)
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Only the stale-calculation error leads to a recalculation; every other error keeps
            // the review state pending so the user can confirm again.
            if (!(error.message ?: "").contains("STALE_TAX_CALCULATION")) {
                return failureResult(error, "계산 참고본을 저장하지 못했습니다.", pending = state)
            }
            // The stored basis changed; recalculate and ask for confirmation again.
            val kind = state.getString("kind")
            // If this recalculation fails, onFailure returns from saveSnapshot itself and passes
            // no pending state on.
            val recalculated = calculate(kind, state.getJSONObject("input")).fold(
                onSuccess = { result ->
                    activeState(
                        kind = kind,
                        result = result,
                        requestId = state.getString("requestId"),
                        draftHash = state.getString("draftHash")
                    )
                },
                onFailure = {
                    return failureResult(it, "계산 근거가 바뀌었고 최신 계산도 만들지 못했습니다.")
                }
            )
            // The recalculated state has a new fingerprint but keeps the request id and draft
            // hash. recalculated=true makes saveReview open with a notice about the recalculation.
            val reviewState = JSONObject(recalculated.toString())
                .put("phase", "REVIEW_SAVE")
                .put("recalculated", true)
            saveReview(reviewState)
        }
    }

    private fun activeResult(
        kind: String,
        result: JSONObject,
        requestId: String,
        draftHash: String
    ): AppChatToolResult {
        val active = activeState(kind, result, requestId, draftHash)
        // The lead text depends on the mode in the normalized input the API returned, not on the
        // mode that was requested.
        val lead = if (result.getJSONObject("normalized_input").getString("mode") == "LEDGER") {
            "기기 장부로 신고서 참고 초안을 계산했습니다."
        } else {
            "직접 입력용 신고서 참고 초안을 만들었습니다."
        }
        return resultMessage(kind, result, lead, active)
    }

    // Builds every ACTIVE state from a calculation result. Input and fingerprint come from that
    // result, so a later save posts exactly the input that produced the figures shown.
    private fun activeState(
        kind: String,
        result: JSONObject,
        requestId: String,
        draftHash: String
    ): JSONObject = JSONObject()
        .put("tool", KEY)
        .put("phase", "ACTIVE")
        .put("kind", kind)
        .put("requestId", requestId)
        .put("input", JSONObject(result.getJSONObject("normalized_input").toString()))
        .put("result", JSONObject(result.toString()))
        .put("fingerprint", result.getString("calculation_fingerprint"))
        .put("parentSnapshotId", JSONObject.NULL)
        .put("draftHash", draftHash)

    // The reference amount is adjusted_difference for VAT and form_result.totalTax for income tax.
    // The same string goes into the tax_reference fact, tagged KRW. Status INCOMPLETE is worded as
    // data still to check; any other status is worded as a reference calculation.
    private fun resultMessage(
        kind: String,
        result: JSONObject,
        lead: String,
        state: JSONObject
    ): AppChatToolResult {
        val status = result.getString("status")
        val reference = if (kind == VAT) {
            "차감·가감 참고액 ${won(result.getString("adjusted_difference"))}"
        } else {
            "소득세·지방소득세 합계 참고액 ${won(result.getJSONObject("form_result").getString("totalTax"))}"
        }
        return AppChatToolResult(
            answer = buildString {
                append(lead)
                append("\n• ").append(reference)
                append("\n• 상태 ").append(
                    if (status == "INCOMPLETE") "확인할 자료가 남음" else "참고 계산"
                )
                // Only counts appear here; noticeLines below lists each warning and limitation in
                // full.
                append("\n• 경고 ").append(result.getJSONArray("calculation_warnings").length())
                    .append("건 · 제한사항 ").append(result.getJSONArray("limitations").length())
                    .append("건")
                append("\n실제 확정 신고·납부세액이 아닙니다. 경고와 제한사항을 확인해 주세요.")
                append(noticeLines(result))
            },
            pending = state,
            options = listOf("참고본 저장"),
            facts = JSONArray().put(AppChatLanguage.fact("tax_status", "계산 상태", status)).put(
                AppChatLanguage.fact(
                    "tax_reference",
                    "참고액",
                    if (kind == VAT) result.getString("adjusted_difference")
                    else result.getJSONObject("form_result").getString("totalTax"),
                    "KRW"
                )
            )
        )
    }

    // Shows the edited field and the reference amount from proposedResult. The current result in
    // the state is left as it is until applyEdit.
    private fun editReview(state: JSONObject): AppChatToolResult {
        val field = state.getJSONObject("editedField")
        val result = state.getJSONObject("proposedResult")
        val reference = if (state.getString("kind") == VAT) {
            result.getString("adjusted_difference")
        } else {
            result.getJSONObject("form_result").getString("totalTax")
        }
        return AppChatToolResult(
            buildString {
                append("아래 직접 입력 변경을 확인해 주세요. 아직 초안에 반영하지 않았습니다.")
                append("\n• ").append(field.getString("display"))
                    .append(" = ").append(won(field.getString("value")))
                append("\n• 다시 계산한 참고액 ").append(won(reference))
                append("\n• 상태 ").append(result.getString("status"))
                append(" · 실제 확정 신고·납부세액 아님")
                append(noticeLines(result))
            },
            pending = state,
            options = EDIT_OPTIONS
        )
    }

    // Shows the state's result, which reviewSave or the stale-save path has just recalculated.
    private fun saveReview(state: JSONObject): AppChatToolResult {
        val result = state.getJSONObject("result")
        val reference = if (state.getString("kind") == VAT) {
            result.getString("adjusted_difference")
        } else {
            result.getJSONObject("form_result").getString("totalTax")
        }
        return AppChatToolResult(
            buildString {
                if (state.optBoolean("recalculated")) {
                    append("장부·프로필 또는 입력을 최신 상태로 다시 계산했습니다.\n")
                }
                append("계산 참고본 저장 전 전체 내용을 확인해 주세요.")
                append("\n• 종류 ").append(if (state.getString("kind") == VAT) "부가세 신고서" else "종합소득세 폼")
                // The mode is printed as stored, either LEDGER or MANUAL.
                append("\n• 방식 ").append(state.getJSONObject("input").getString("mode"))
                append("\n• 참고액 ").append(won(reference))
                append("\n• 상태 ").append(result.getString("status"))
                append("\n• 경고 ").append(result.getJSONArray("calculation_warnings").length())
                    .append("건 · 제한사항 ").append(result.getJSONArray("limitations").length())
                    .append("건")
                append("\n실제 확정 신고·납부세액이 아니며 신고 제출을 하지 않습니다.")
                append(noticeLines(result))
            },
            pending = state,
            options = SAVE_OPTIONS
        )
    }

    // Labels count from 1 to match selectField, which subtracts one. The options use the same "N번
    // 선택" form that selectField's pattern accepts.
    private fun fieldSelectionResult(state: JSONObject): AppChatToolResult {
        val candidates = state.getJSONArray("fieldCandidates")
        val labels = (0 until candidates.length()).map {
            "${it + 1}번. ${candidates.getJSONObject(it).getString("display")}"
        }
        return AppChatToolResult(
            buildList {
                add("금액을 넣을 입력칸을 하나 선택해 주세요.")
                addAll(labels)
            }.joinToString("\n"),
            pending = state,
            options = (1..candidates.length()).map { "${it}번 선택" } + "취소"
        )
    }

    // Reads the current draft, checks its hash, then merges the input and writes it back with PUT.
    // The check and the write are two separate API calls.
    private suspend fun persistDraft(
        kind: String,
        input: JSONObject,
        expectedHash: String
    ): String {
        val path = if (kind == VAT) DRAFT_PATH else INCOME_DRAFT_PATH
        val current = requireNotNull(api.handle(path, "GET", null)).optJSONObject("draft")
        // Refuse to overwrite a draft that was changed elsewhere since it was loaded.
        check(draftHash(current) == expectedHash) {
            "다른 화면에서 신고서 초안이 변경되었습니다. 최신 초안을 다시 불러와 수정 내용을 확인해 주세요."
        }
        // Any fields of the stored draft that are not set below are kept as they were.
        val merged = current?.let { JSONObject(it.toString()) } ?: JSONObject()
        // For VAT, the input is stored both as input and as non_sample_input. The stored result
        // and save_request_id are cleared so they no longer describe an older input.
        if (kind == VAT) {
            merged
                .put("mode", "MANUAL")
                .put("input", JSONObject(input.toString()))
                .put("non_sample_input", JSONObject(input.toString()))
                .put("result", JSONObject.NULL)
                .put("save_request_id", JSONObject.NULL)
        } else {
            // Income drafts keep one entry per tax year under years, keyed by the year as a
            // string. The entry is updated, put back, and selected_year points to it, which is
            // where incomeDraftInput reads it.
            val year = input.getInt("tax_year")
            val years = merged.optJSONObject("years") ?: JSONObject().also { merged.put("years", it) }
            val yearly = years.optJSONObject(year.toString()) ?: JSONObject()
            val formFields = JSONObject(input.getJSONObject("form_fields").toString())
            yearly
                .put("tax_year", year)
                .put("mode", "MANUAL")
                .put("form_fields", formFields)
                .put("non_sample_form_fields", JSONObject(formFields.toString()))
                .put("note", input.optString("note"))
                .put("result", JSONObject.NULL)
                .put("save_request_id", JSONObject.NULL)
            years.put(year.toString(), yearly)
            merged.put("selected_year", year)
        }
        val saved = requireNotNull(
            api.handle(
                path,
                "PUT",
                JSONObject().put("draft", merged).toString()
            )
        )
        // The hash comes from the draft the API returned, not from merged, so any changes the
        // server makes on save are included.
        return draftHash(saved.getJSONObject("draft"))
    }

    // When there is no draft, the input is null and the hash is that of the literal null.
    // persistDraft accepts this only while the draft is still absent.
    private suspend fun loadDraft(kind: String): LoadedDraft {
        val path = if (kind == VAT) DRAFT_PATH else INCOME_DRAFT_PATH
        val loaded = requireNotNull(api.handle(path, "GET", null)).optJSONObject("draft")
        return LoadedDraft(
            input = if (kind == VAT) {
                loaded?.optJSONObject("input")?.let { JSONObject(it.toString()) }
            } else {
                incomeDraftInput(loaded)
            },
            hash = draftHash(loaded)
        )
    }

    // Rebuilds a calculation input from the selected year's entry, with mode defaulting to MANUAL.
    // A missing year, entry or form_fields gives null, and begin then builds a fresh input.
    private fun incomeDraftInput(draft: JSONObject?): JSONObject? {
        if (draft == null) return null
        // Only tax years 2024 through 2026 are restored.
        val year = draft.optInt("selected_year", 0)
            .takeIf { it in 2024..2026 }
            ?: return null
        val yearly = draft.optJSONObject("years")?.optJSONObject(year.toString()) ?: return null
        val formFields = yearly.optJSONObject("form_fields") ?: return null
        return JSONObject()
            .put("tax_year", year)
            .put("mode", yearly.optString("mode", "MANUAL"))
            .put("form_fields", JSONObject(formFields.toString()))
            .put("note", yearly.optString("note"))
            .put("source_warnings", yearly.optJSONArray("source_warnings") ?: JSONArray())
    }

    // SHA-256 hex of the key-sorted JSON, so equal drafts hash equally regardless of key order.
    private fun draftHash(draft: JSONObject?): String = MessageDigest.getInstance("SHA-256")
        .digest((draft?.let(::canonicalJson) ?: "null").toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    // Only object keys are sorted; array order is kept. Numbers and booleans use toString, so 1
    // and 1.0 produce different text and different hashes.
    private fun canonicalJson(value: Any?): String = when (value) {
        // Kotlin null and JSONObject.NULL both render as null.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted()
            .joinToString(",", "{", "}") { key ->
                JSONObject.quote(key) + ":" + canonicalJson(value.get(key))
            }
        is JSONArray -> (0 until value.length())
            .joinToString(",", "[", "]") { canonicalJson(value.get(it)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    // The hash is kept even when input is null, because a new calculation still needs it to guard
    // later writes.
    private data class LoadedDraft(
        val input: JSONObject?,
        val hash: String
    )

    // A row number of one or two digits before 번 takes priority. When present, only fields in that
    // row match; otherwise, any alias of two or more characters found in the compacted text
    // matches. For VAT, 세액 keeps the tax column and 공급가액 or 금액 keeps the amount column. For
    // example, "10번 공급가액 10만원" gives row 10 and AMOUNT, which leaves that row's amount input.
    private fun matchFields(kind: String, text: String): List<FieldDescriptor> {
        val lower = compact(text)
        /**
         * Because of the non-digit guard, a three-digit number before 번, such as 110번, is not read
         * as a row.
         */
        val row = Regex("(?:^|\\D)([0-9]{1,2})\\s*번").find(text)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()
        val dimension = when {
            text.contains("세액") -> "TAX"
            text.contains("공급가액") || text.contains("금액") -> "AMOUNT"
            else -> null
        }
        val candidates = (if (kind == VAT) vatFields() else incomeFields())
            .filter { field ->
                row?.let { field.row == it }
                    ?: field.aliases.any { alias -> alias.length >= 2 && lower.contains(alias) }
            }
            .filter { dimension == null || kind != VAT || it.dimension == dimension }
            .distinctBy { it.key }
        return candidates
    }

    // Creates one descriptor for each amount input and each tax input in every row, then drops
    // keys that are not in the schema's inputKeys.
    private fun vatFields(): List<FieldDescriptor> = JoytaxVatFormSchema.sections
        .flatMap { section ->
            section.rows.flatMap { row ->
                listOfNotNull(
                    row.amountInput?.let {
                        FieldDescriptor(row.number, section.title, row.label, it, "AMOUNT")
                    },
                    row.taxInput?.let {
                        FieldDescriptor(row.number, section.title, row.label, it, "TAX")
                    }
                )
            }
        }
        .filter { it.key in JoytaxVatFormSchema.inputKeys }

    // Income fields have no row, so a message that contains a row number never matches an income
    // field.
    private fun incomeFields(): List<FieldDescriptor> = JoytaxIncomeTaxSchema.sections
        .flatMap { section ->
            section.fields.map {
                FieldDescriptor(
                    row = null,
                    section = section.title,
                    label = it.label,
                    key = it.key,
                    dimension = "AMOUNT"
                )
            }
        }
        .filter { it.key in JoytaxIncomeTaxSchema.inputKeys }

    // The first two dates found become the start and end as written. Otherwise, 1기 and 2기 choose
    // the first or second half of a fixed year. The default period runs from that year's start to
    // today, clamped so it stays within that year and never ends before it starts.
    private fun vatInput(text: String, mode: String): JSONObject {
        val dates = DATE.findAll(text).map { LocalDate.parse(it.value) }.toList()
        val today = currentBusinessDate()
        val (start, end) = when {
            dates.size >= 2 -> dates[0] to dates[1]
            text.contains("1기") -> LocalDate.of(2026, 1, 1) to LocalDate.of(2026, 6, 30)
            text.contains("2기") -> LocalDate.of(2026, 7, 1) to LocalDate.of(2026, 12, 31)
            else -> LocalDate.of(2026, 1, 1).let { it to maxOf(it, minOf(today, LocalDate.of(2026, 12, 31))) }
        }
        return JSONObject()
            .put("period_start", start.toString())
            .put("period_end", end.toString())
            .put("mode", mode)
            .put("form_layout", "JOYTAX_21")
            .put("form_fields", JoytaxVatFormCalculation.emptyInput())
            .put("note", "")
    }

    private fun incomeInput(text: String, mode: String): JSONObject {
        // Takes a year in the accepted range only when it is not followed by another digit or by a
        // money unit, so "2025원" is not read as a year. With no match, the fixed default year is
        // used.
        val year = Regex("(?<!\\d)(202[4-6])(?!\\d|\\s*(?:원|만|억|천))\\s*년?").find(text)
            ?.groupValues
            ?.get(1)
            ?.toInt()
            ?: 2026
        return JSONObject()
            .put("tax_year", year)
            .put("mode", mode)
            .put("form_fields", JoytaxIncomeTaxCalculation.emptyInput(year))
            .put("note", "")
            .put("source_warnings", JSONArray())
    }

    // runCatching also catches CancellationException, so it is rethrown here to keep coroutine
    // cancellation working. A null reply becomes a failure through requireNotNull.
    private suspend fun calculate(kind: String, input: JSONObject): Result<JSONObject> {
        val path = if (kind == VAT) VAT_PATH else INCOME_PATH
        val result = runCatching { requireNotNull(api.handle(path, "POST", input.toString())) }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        return result
    }

    // True only when the text has a ledger word, no tax-form term and no field of the active form,
    // and also has an amount or an action or query word. resume then returns null so another tool
    // can take the message.
    private fun ledgerTopicOutsideTaxField(text: String, activeKind: String): Boolean {
        if (!Regex("매출|지출|외상|수금|고객|거래처").containsMatchIn(text)) return false
        val taxField = Regex("신고서|공급가액|세액|과세표준|수입금액|필요경비|소득금액|소득공제|기납부세액")
            .containsMatchIn(text)
        if (taxField || matchFields(activeKind, text).isNotEmpty()) return false
        return amountToken(text) != null || Regex(
            "기록|저장|등록|입력|얼마|조회|요약|오늘|이번달|이번 달|내역|받았|팔았|보여|알려"
        ).containsMatchIn(text)
    }

    private fun pdfResult(state: JSONObject): AppChatToolResult =
        AppChatToolResult(
            answer = "저장한 계산 참고본의 PDF 화면을 엽니다. 실제 신고 제출 문서나 확정 납부세액 증명이 아닙니다.",
            pending = state,
            uiRequest = pdfRequest(state)
        )

    // getString throws if snapshotId is missing, so this is reached only from SAVED states.
    private fun pdfRequest(state: JSONObject): JSONObject = JSONObject()
        .put("type", "TAX_PDF")
        .put("kind", state.getString("kind"))
        .put("snapshot_id", state.getString("snapshotId"))

    // A message must name the tax and also 신고서 or 폼. If a message names both taxes, VAT is checked
    // first and wins.
    private fun formKind(text: String): String? = when {
        (text.contains("부가세") || text.contains("부가가치세")) &&
            (text.contains("신고서") || text.contains("폼")) -> VAT
        (text.contains("종합소득세") || text.contains("소득세")) &&
            (text.contains("신고서") || text.contains("폼")) -> INCOME
        else -> null
    }

    // Both 참고본 and a save word are required, which matches the "참고본 저장" option shown with every
    // ACTIVE result.
    private fun isSaveRequest(text: String) = text.contains("참고본") &&
        listOf("저장", "보관").any(text::contains)

    private fun anotherTopic(text: String) = listOf(
        "설정", "영수증", "사업자등록", "고정비", "고객", "거래처", "매출 기록", "지출 기록"
    ).any(text::contains)

    // Only tokens ending in 원 count, with an optional leading △ or minus and unit words such as 만
    // or 억. For example, "10번 공급가액 10만원" yields "10만원".
    private fun amountToken(text: String): String? = MONEY.findAll(text).lastOrNull()?.value

    // Uses the same character class as FieldDescriptor.aliases, so the text and the aliases are
    // compacted the same way.
    private fun compact(text: String) = text
        .lowercase(Locale.ROOT)
        .replace(Regex("[\\s·()（）,.:_-]"), "")

    // Groups digits in the Korean number format, for example "1234567" becomes "1,234,567원". A
    // value that is not an integer is shown as it is, followed by 원.
    private fun won(value: String): String = runCatching {
        NumberFormat.getNumberInstance(Locale.KOREA).format(BigInteger(value)) + "원"
    }.getOrDefault("${value}원")

    private fun noticeLines(result: JSONObject): String = buildString {
        val warnings = result.getJSONArray("calculation_warnings")
        for (index in 0 until warnings.length()) append("\n경고: ").append(warnings.getString(index))
        val limitations = result.getJSONArray("limitations")
        for (index in 0 until limitations.length()) append("\n제한: ").append(limitations.getString(index))
    }

    // Matches the message of the hash check in persistDraft. After a conflict, the stale state is
    // not passed on, so the user has to reload.
    private fun pendingAfterError(error: Throwable, state: JSONObject): JSONObject? =
        if ((error.message ?: "").contains("다른 화면에서 신고서 초안이 변경")) null else state

    // Shows at most 300 characters of the error message, and uses the fallback when the message is
    // null or blank.
    private fun failureResult(
        failure: Throwable,
        fallback: String,
        pending: JSONObject? = null
    ): AppChatToolResult {
        if (failure is CancellationException) throw failure
        return AppChatToolResult(failure.message?.take(300)?.ifBlank { fallback } ?: fallback, pending = pending)
    }

    // Written into the pending state through json() and read back through from() when the user
    // picks a numbered candidate.
    private data class FieldDescriptor(
        val row: Int?,
        val section: String,
        val label: String,
        val key: String,
        val dimension: String
    ) {
        /**
         * For example, row 10 with label L and AMOUNT gives "10번 · L · 공급가액·금액".
         */
        val display: String
            get() = listOfNotNull(
                row?.let { "${it}번" },
                label,
                if (dimension == "TAX") "세액" else "공급가액·금액"
            ).joinToString(" · ")

        /**
         * Holds the compacted full label, the compacted part after the last '-', and the
         * lowercased key. matchFields ignores any alias shorter than two characters.
         */
        val aliases: Set<String>
            get() = setOf(
                label.lowercase(Locale.ROOT).replace(Regex("[\\s·()（）,.:_-]"), ""),
                label.substringAfterLast('-').lowercase(Locale.ROOT).replace(Regex("[\\s·()（）,.:_-]"), ""),
                key.lowercase(Locale.ROOT)
            )

        fun json(): JSONObject = JSONObject()
            .put("row", row ?: JSONObject.NULL)
            .put("section", section)
            .put("label", label)
            .put("key", key)
            .put("dimension", dimension)
            .put("display", display)

        companion object {
            // display is not read back; it is recomputed from the other fields.
            fun from(json: JSONObject) = FieldDescriptor(
                row = if (json.isNull("row")) null else json.getInt("row"),
                section = json.getString("section"),
                label = json.getString("label"),
                key = json.getString("key"),
                dimension = json.getString("dimension")
            )
        }
    }

    companion object {
        const val KEY = "TAX_FORM"
        private const val VAT = "VAT_FORM"
        private const val INCOME = "INCOME_FORM"
        private const val VAT_PATH = "/api/v1/tax/vat/form"
        private const val INCOME_PATH = "/api/v1/tax/income/form"
        private const val DRAFT_PATH = "/api/v1/tax/form/draft"
        private const val INCOME_DRAFT_PATH = "/api/v1/tax/income/form/draft"
        /**
         * Limits how many matching fields are offered as numbered choices.
         */
        private const val MAX_CANDIDATES = 5
        private val EDIT_OPTIONS = listOf("확인하고 반영", "취소")
        private val SAVE_OPTIONS = listOf("확인하고 저장", "취소")
        /**
         * Matches only the year-month-day shape; LocalDate.parse in vatInput rejects values such
         * as month 19.
         */
        private val DATE = Regex("20[0-9]{2}-[01][0-9]-[0-3][0-9]")
        /**
         * The first branch covers digits with commas, decimals and unit words such as 천만 or 만. The
         * second branch covers amounts written in Korean numerals. Both must end in 원, with
         * optional spaces before it.
         */
        private val MONEY = Regex(
            "(?:△|-)?(?:[0-9][0-9,]*(?:\\.[0-9]+)?(?:천만|백만|십만|억|만|천)?(?:[0-9]+(?:만|천))*[0-9]*" +
                "|[일이삼사오육칠팔구십백천만억]+)\\s*원"
        )
    }
}
