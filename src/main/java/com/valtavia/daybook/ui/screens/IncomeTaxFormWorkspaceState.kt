/*
 * Holds the Compose state for an income-tax form workspace. This state covers per-year form
 * fields, a mode (manual, ledger or sample), a locally computed form result, an optional server
 * result and the list of saved snapshots. Each edit recomputes locally, drops the server result
 * and persists the whole multi-year draft through a chain of draft jobs that run in call order.
 * Server calls (restore, calculate, save, list, detail) run in the given scope and set
 * busyOperation, which most public methods check first and return early on. Per-year state is kept
 * as JSON in yearDrafts, and a separate non-sample copy lets leaving SAMPLE mode bring back the
 * user's own values; restore must run first, and canExport stays false until it finishes.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.JoytaxIncomeTaxCalculation
import com.valtavia.daybook.network.TaxSnapshotSummary

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** Added to a save message when the snapshot was saved but the saved list could not be reloaded. */
internal const val TAX_SAVED_LIST_FOLLOWUP_MESSAGE = "저장한 참고본 탭에서 목록을 다시 불러와 확인해 주세요."

/**
 * The scopeKey is written into every persisted draft, and a restored or echoed draft whose
 * scope_key differs is ignored.
 */
internal class IncomeTaxFormWorkspaceState(
    private val api: DaybookApi,
    private val scope: CoroutineScope,
    private val scopeKey: String,
) {
    var taxYear by mutableStateOf(DEFAULT_YEAR)
        private set
    var mode by mutableStateOf(IncomeTaxFormMode.MANUAL)
        private set
    var formFields by mutableStateOf(emptyFields(DEFAULT_YEAR))
        private set
    var note by mutableStateOf("")
        private set
    /**
     * This is null whenever field validation or the local compute call fails; inputError then
     * carries the reason.
     */
    var formResult by mutableStateOf(computeLocal(DEFAULT_YEAR, formFields))
        private set
    /**
     * This is the last server calculation for the current input. Any edit resets it to null, so a
     * non-null value always matches the fields on screen.
     */
    var result by mutableStateOf<JSONObject?>(null)
        private set
    var sourceWarnings by mutableStateOf<List<String>>(emptyList())
        private set
    var sourceNotice by mutableStateOf<String?>(null)
        private set
    var snapshots by mutableStateOf<List<TaxSnapshotSummary>>(emptyList())
        private set
    var selectedSnapshot by mutableStateOf<JSONObject?>(null)
        private set
    var activeTab by mutableStateOf("CALCULATOR")
        private set
    /**
     * This tag names the running server operation (RESTORE, CALCULATE, SAVE, LIST or DETAIL); null
     * means idle.
     */
    var busyOperation by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var inputError by mutableStateOf<String?>(null)
        private set
    var listError by mutableStateOf<String?>(null)
        private set
    var initialized by mutableStateOf(false)
        private set
    var editingParentSnapshotId by mutableStateOf<String?>(null)
        private set
    /**
     * These three flags describe only the most recently queued draft write, because older writes
     * that finish late are ignored.
     */
    var draftSaving by mutableStateOf(false)
        private set
    var draftSaved by mutableStateOf(false)
        private set
    var draftSaveError by mutableStateOf<String?>(null)
        private set

    /**
     * This map holds a JSON draft per tax year. It is refreshed for the current year on every
     * persistDraft and read back when switching years, so each year keeps its own input.
     */
    private val yearDrafts = linkedMapOf<Int, JSONObject>()
    /**
     * This idempotency key is reused when a failed save is retried without edits. Any edit, a new
     * calculation or a successful save clears it, so changed input gets a fresh key.
     */
    private var saveRequestId: String? = null
    private var draftJob: Job? = null
    /**
     * This counter is incremented per queued draft; a finished job compares its ordinal with it to
     * tell whether a newer draft was queued since.
     */
    private var draftSequence = 0L
    /**
     * These four fields hold the user's own values, copied on entering SAMPLE mode and restored on
     * leaving it, so sample values never overwrite manual input.
     */
    private var nonSampleFields = formFields
    private var nonSampleNote = ""
    private var nonSampleWarnings = sourceWarnings
    private var nonSampleSourceNotice = sourceNotice

    val busy: Boolean get() = busyOperation != null
    /**
     * LEDGER mode also needs a server result, because ledger values come only from a server
     * calculation.
     */
    val canExport: Boolean
        get() = initialized && !busy &&
            inputError == null && formResult != null &&
            (mode != IncomeTaxFormMode.LEDGER || result != null)
    val canSave: Boolean
        get() = canExport && (mode != IncomeTaxFormMode.LEDGER || result != null)

    /**
     * This runs once: it applies the server draft, then loads the snapshot list. A failure in
     * either is reported in listError, but initialized is still set so the screen works with
     * defaults.
     */
    fun restore() {
        if (initialized || busyOperation == "RESTORE") return
        busyOperation = "RESTORE"
        scope.launch {
            try {
                api.incomeFormDraft()?.let(::applyDraft)
                refreshSnapshotsInternal()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                listError = taxCalculationErrorMessage(error)
            } finally {
                initialized = true
                busyOperation = null
            }
        }
    }

    /**
     * Opening SAVED reloads the list only when the previous load failed; otherwise the cached list
     * is shown.
     */
    fun setTab(value: String) {
        if (busy || value !in TABS) return
        activeTab = value
        persistDraft()
        if (value == "SAVED" && listError != null) refreshSnapshots()
    }

    /**
     * The current year is captured before taxYear changes. The target year then restores its
     * stored draft, or starts blank if it has none.
     */
    fun selectYear(year: Int) {
        if (busy || year == taxYear || year !in SUPPORTED_YEARS) return
        captureCurrentYear()
        taxYear = year
        yearDrafts[year]?.let(::applyYearDraft) ?: resetCurrentYear(year)
        selectedSnapshot = null
        message = null
        activeTab = "CALCULATOR"
        persistDraft()
    }

    fun selectMode(value: IncomeTaxFormMode) {
        if (busy || value == mode) return
        // The user's values are saved only on the transition into SAMPLE; SAMPLE to SAMPLE is
        // excluded by the early return.
        if (mode != IncomeTaxFormMode.SAMPLE && value == IncomeTaxFormMode.SAMPLE) {
            nonSampleFields = formFields
            nonSampleNote = note
            nonSampleWarnings = sourceWarnings
            nonSampleSourceNotice = sourceNotice
        }
        val restoreNonSample = mode == IncomeTaxFormMode.SAMPLE &&
            value != IncomeTaxFormMode.SAMPLE
        // Leaving LEDGER for MANUAL keeps the ledger-derived fields and only sets a notice that
        // the values came from the ledger.
        val leavingLedger = mode == IncomeTaxFormMode.LEDGER &&
            value == IncomeTaxFormMode.MANUAL
        mode = value
        if (value == IncomeTaxFormMode.SAMPLE) {
            formFields = completeFields(
                taxYear,
                JoytaxIncomeTaxCalculation.sampleInput(taxYear).incomeStringMap(),
            )
            note = "JoyTAX 원본 종합소득세 연습용 샘플"
            sourceNotice = "샘플 출처를 유지한 연습용 계산입니다."
            sourceWarnings = emptyList()
        } else if (restoreNonSample) {
            formFields = nonSampleFields
            note = nonSampleNote
            sourceWarnings = nonSampleWarnings
            sourceNotice = nonSampleSourceNotice
        } else if (leavingLedger) {
            sourceNotice = "${taxYear}년 장부 초안을 직접 입력 모드로 전환했습니다. 장부에서 가져올 때의 경고를 계속 확인해 주세요."
        }
        recomputeLocal()
        // Notices and warnings are kept, because the fields still came from the same source.
        invalidateAuthoritative(clearSource = false)
        persistDraft()
    }

    fun updateNote(value: String) {
        if (busy) return
        note = value
        if (mode != IncomeTaxFormMode.SAMPLE) nonSampleNote = note
        recomputeLocal()
        invalidateAuthoritative(clearSource = false)
        persistDraft()
    }

    /**
     * Keys outside the schema's input keys are ignored. An edit in LEDGER or SAMPLE mode drops to
     * MANUAL, because the values no longer match their source.
     */
    fun updateFormField(key: String, value: String) {
        if (busy || key !in JoytaxIncomeTaxSchema.inputKeys) return
        when (mode) {
            IncomeTaxFormMode.LEDGER -> {
                mode = IncomeTaxFormMode.MANUAL
                sourceNotice = "${taxYear}년 장부 초안을 직접 수정했습니다. 장부에서 가져올 때의 경고를 계속 확인해 주세요."
            }
            IncomeTaxFormMode.SAMPLE -> {
                mode = IncomeTaxFormMode.MANUAL
                sourceNotice = "JoyTAX 원본 샘플 값에서 시작해 직접 수정한 계산입니다. 원본 검증 샘플과 구분해 확인해 주세요."
                sourceWarnings = emptyList()
                // The note is rewritten only if it still equals the fixed note set on entering
                // SAMPLE; a note the user typed is left alone.
                if (note == "JoyTAX 원본 종합소득세 연습용 샘플") {
                    note = "JoyTAX 원본 샘플 값에서 시작해 직접 수정"
                }
            }
            IncomeTaxFormMode.MANUAL -> Unit
        }
        formFields = formFields.toMutableMap().apply { put(key, value) }.toMap()
        // Mode is MANUAL or LEDGER-turned-MANUAL by this point, so the user's copy follows each
        // edit.
        if (mode != IncomeTaxFormMode.SAMPLE) {
            nonSampleFields = formFields
            nonSampleNote = note
        }
        recomputeLocal()
        invalidateAuthoritative(clearSource = false)
        persistDraft()
    }

    /**
     * This rewrites a non-blank field to its normalized form only when the result is a valid
     * signed integer and differs from the raw text. Invalid text is left as typed so validation
     * can flag it.
     */
    fun normalizeField(key: String) {
        if (busy || key !in JoytaxIncomeTaxSchema.inputKeys) return
        val raw = formFields[key].orEmpty()
        if (raw.isNotBlank()) {
            val normalized = JoytaxIncomeTaxSchema.normalizeAmountInput(raw)
            if (normalized.matches(SIGNED_MONEY) && normalized != raw) {
                updateFormField(key, normalized)
            }
        }
    }

    fun calculate() {
        if (busy) return
        // Validation runs synchronously, so an invalid form never starts a request and the error
        // is shown both inline and as the message.
        validate()?.let { error -> inputError = error; message = error; return }
        // The mode and input are captured before launching, so the request and the success message
        // reflect what was on screen when the call started.
        val requestedMode = mode
        val input = toInput(requestedMode)
        busyOperation = "CALCULATE"
        message = null
        result = null
        selectedSnapshot = null
        saveRequestId = null
        scope.launch {
            try {
                val calculated = JSONObject(api.calculateIncomeForm(input.toString()).toString())
                // Only a LEDGER request replaces the form fields with the server's normalized
                // values.
                applyAuthoritative(calculated, adoptNormalized = requestedMode == IncomeTaxFormMode.LEDGER)
                message = when (requestedMode) {
                    IncomeTaxFormMode.SAMPLE -> "샘플 계산입니다. 실제 장부와 신고 자료에 반영되지 않습니다."
                    IncomeTaxFormMode.LEDGER -> "${taxYear}년 장부 값을 불러왔습니다. 미확인 거래와 필요경비 경고를 확인해 주세요."
                    else -> "현재 입력값을 원본 호환 계산으로 확인했습니다."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                message = taxCalculationErrorMessage(error)
            } finally {
                busyOperation = null
                // The draft is persisted in both outcomes, so a received result, or a cleared one
                // after a failure, is stored.
                persistDraft()
            }
        }
    }

    fun save() {
        if (busy) return
        validate()?.let { error -> inputError = error; message = error; return }
        if (mode == IncomeTaxFormMode.LEDGER && result == null) {
            message = "저장 전에 장부에서 값을 불러와 계산해 주세요."
            return
        }
        // A retry after a failed save keeps the same key, so the server can treat a repeated
        // request as one save.
        val idempotencyKey = saveRequestId ?: UUID.randomUUID().toString().also {
            saveRequestId = it
        }
        val input = toInput(mode)
        val year = taxYear
        val parentId = editingParentSnapshotId
        // In LEDGER mode the server result already on screen is saved as it is; other modes
        // recalculate on the server inside the coroutine.
        val ledgerResult = result.takeIf { mode == IncomeTaxFormMode.LEDGER }
        val priorDraft = draftJob
        busyOperation = "SAVE"
        message = null
        scope.launch {
            // The save waits for the draft write queued before it, so that write completes before
            // the snapshot request starts.
            priorDraft?.join()
            try {
                // The snapshot is the server's calculation of this input, saved with its
                // fingerprint. In LEDGER mode the result already on screen is saved as it is.
                val calculation = ledgerResult ?: JSONObject(api.calculateIncomeForm(input.toString()).toString())
                val normalizedInput = calculation.optJSONObject("normalized_input")
                    ?: throw IllegalArgumentException("정규화된 종합소득세 입력이 없습니다.")
                // A calculation for another year than the one requested is rejected rather than saved.
                if (normalizedInput.optInt("tax_year", year) != year) {
                    throw IllegalArgumentException("저장할 귀속연도가 현재 연도와 다릅니다.")
                }
                val fingerprint = calculation.optString("calculation_fingerprint")
                if (fingerprint.isBlank()) throw IllegalArgumentException("계산 지문이 없습니다.")
                api.saveIncomeFormSnapshot(normalizedInput.toString(), fingerprint, parentId, idempotencyKey)
                // Once the server has stored the snapshot, the local reset, list reload and
                // busy-flag clear run even if the scope is cancelled meanwhile.
                withContext(NonCancellable) {
                    try {
                        resetCurrentYear(year)
                        activeTab = "CALCULATOR"
                        persistDraft()
                        refreshSnapshotsInternal()
                        message = "${year}년 rev1 소득세 초안을 저장했습니다."
                    } catch (error: Throwable) {
                        // The snapshot is already saved here, so only the list reload failed; the
                        // message says the save succeeded and listError records the reload error.
                        message = "${year}년 rev1 저장은 완료되었습니다. $TAX_SAVED_LIST_FOLLOWUP_MESSAGE"
                        listError = taxCalculationErrorMessage(error)
                    } finally {
                        saveRequestId = null
                        busyOperation = null
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // saveRequestId is kept on failure, so the next save attempt reuses the key.
                busyOperation = null
                message = taxCalculationErrorMessage(error)
            }
        }
    }

    fun refreshSnapshots() {
        if (busy) return
        busyOperation = "LIST"
        listError = null
        scope.launch {
            try {
                refreshSnapshotsInternal()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                listError = taxCalculationErrorMessage(error)
            } finally {
                busyOperation = null
            }
        }
    }

    fun openSnapshot(id: String) {
        if (busy) return
        busyOperation = "DETAIL"
        message = null
        scope.launch {
            try {
                // The response is copied into a fresh JSONObject through its string form.
                selectedSnapshot = JSONObject(api.taxSnapshot(id).toString())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                message = taxCalculationErrorMessage(error)
            } finally {
                busyOperation = null
            }
        }
    }

    fun closeSnapshot() {
        // While an operation runs, the open snapshot stays shown.
        if (!busy) selectedSnapshot = null
    }

    fun reportUiError(action: String, error: Throwable) {
        // The trim removes the trailing space left when the error has no message.
        message = "$action 시작에 실패했습니다. ${error.message.orEmpty()}".trim()
    }

    /**
     * This loads a saved INCOME_FORM snapshot into the calculator for editing. Its id becomes the
     * parent for the next save, so that save creates a new revision rather than an unrelated
     * snapshot.
     */
    fun editSnapshotAsRevision() {
        if (busy) return
        val snapshot = selectedSnapshot ?: return
        if (snapshot.optString("calculation_kind") != "INCOME_FORM") {
            message = "이전 소득세 참고본은 원값과 PDF만 보존합니다. 새 계산기에서 직접 입력해 새 참고본을 만들어 주세요."
            selectedSnapshot = null
            activeTab = "CALCULATOR"
            return
        }
        // The input is read from the snapshot's input object, falling back to the result's
        // normalized_input.
        val input = snapshot.optJSONObject("input")
            ?: snapshot.optJSONObject("result")?.optJSONObject("normalized_input")
            ?: run {
                message = "이 참고본의 입력값을 읽을 수 없습니다."
                return
            }
        // The year falls back from input.tax_year to result.tax_year, then to DEFAULT_YEAR.
        val year = input.optInt(
            "tax_year",
            snapshot.optJSONObject("result")?.optInt("tax_year", DEFAULT_YEAR) ?: DEFAULT_YEAR,
        )
        if (year !in SUPPORTED_YEARS) {
            message = "지원하지 않는 귀속연도 참고본입니다."
            return
        }
        // The current year is captured first, because the loaded snapshot replaces the target
        // year's state without consulting its stored draft.
        captureCurrentYear()
        taxYear = year
        val parsedMode = IncomeTaxFormMode.fromWire(
            input.optString(
                "mode",
                snapshot.optJSONObject("result")?.optString("mode"),
            ),
        )
        // A ledger snapshot reopens as MANUAL, because its stored values are edited by hand rather
        // than reloaded from the ledger.
        mode = if (parsedMode == IncomeTaxFormMode.LEDGER) {
            IncomeTaxFormMode.MANUAL
        } else {
            parsedMode
        }
        formFields = completeFields(
            year,
            input.optJSONObject("form_fields")?.incomeStringMap().orEmpty(),
        )
        note = input.optString("note")
        sourceWarnings = snapshot.optJSONObject("result")
            ?.optJSONArray("calculation_warnings")
            ?.stringList()
            ?: emptyList()
        sourceNotice = when (parsedMode) {
            IncomeTaxFormMode.LEDGER ->
                "저장 당시 ${year}년 장부 초안을 직접 입력으로 열었습니다. 당시 경고를 확인한 뒤 새 참고본으로 저장해 주세요."
            else -> null
        }
        recomputeLocal()
        // For a SAMPLE snapshot the user's copy is reset to blank, so leaving SAMPLE does not
        // bring back values from before the snapshot was opened.
        if (mode != IncomeTaxFormMode.SAMPLE) {
            nonSampleFields = formFields
            nonSampleNote = note
            nonSampleWarnings = sourceWarnings
            nonSampleSourceNotice = sourceNotice
        } else {
            nonSampleFields = emptyFields(year)
            nonSampleNote = ""
            nonSampleWarnings = emptyList()
            nonSampleSourceNotice = null
        }
        // A blank id is stored as null, so the next save sends no parent.
        editingParentSnapshotId = snapshot.optString("id").ifBlank { null }
        result = null
        selectedSnapshot = null
        saveRequestId = null
        activeTab = "CALCULATOR"
        message = "${year}년 revision ${snapshot.optInt("revision", 1)}의 입력을 불러왔습니다. 수정한 뒤 새 revision으로 저장할 수 있습니다."
        persistDraft()
    }

    /**
     * Only the current year is cleared; drafts of other years in yearDrafts stay.
     */
    fun clearDraft() {
        if (busy) return
        resetCurrentYear(taxYear)
        selectedSnapshot = null
        message = null
        activeTab = "CALCULATOR"
        persistDraft()
    }

    /**
     * Invalid input throws an IllegalStateException through error(). Otherwise the server result
     * and its normalized input are preferred, with a locally built envelope as the fallback.
     */
    fun printableJson(): JSONObject {
        validate()?.let(::error)
        return JSONObject()
            .put("calculation_kind", "INCOME_FORM")
            .put("revision", JSONObject.NULL)
            .put("input", result?.optJSONObject("normalized_input") ?: toInput(mode))
            .put("result", result ?: localResultEnvelope())
    }

    /**
     * This builds a result in the same shape as a server result from the local calculation, marked
     * REFERENCE_ONLY with zero unknown transactions; the source notice is listed before the
     * warnings.
     */
    private fun localResultEnvelope(): JSONObject {
        return JSONObject()
            .put("tax_year", taxYear)
            .put("period_start", "$taxYear-01-01")
            .put("period_end", "$taxYear-12-31")
            .put("mode", mode.wire)
            .put("form_result", JSONObject(requireNotNull(formResult).toString()))
            .put("normalized_input", toInput(mode))
            .put("status", "REFERENCE_ONLY")
            .put("ruleset", "JOYTAX-INCOME-TAX-COMPAT-V1")
            .put("unknown_count", 0)
            .put("unknown_gross_amount", "0")
            .put("calculation_warnings", JSONArray(listOfNotNull(sourceNotice) + sourceWarnings))
    }

    private fun invalidateAuthoritative(clearSource: Boolean) {
        result = null
        selectedSnapshot = null
        saveRequestId = null
        message = null
        if (clearSource) {
            sourceWarnings = emptyList()
            sourceNotice = null
        }
    }

    /**
     * Format errors skip the compute call; a compute failure's message becomes inputError and
     * formResult is cleared.
     */
    private fun recomputeLocal() {
        validateFields()?.let { error -> inputError = error; formResult = null; return }
        runCatching { JoytaxIncomeTaxCalculation.compute(canonicalModel()) }
            .onSuccess { formResult = it; inputError = null }
            .onFailure { error -> formResult = null; inputError = error.message ?: "입력값을 확인해 주세요." }
    }

    /**
     * This runs the same checks as recomputeLocal but changes no state, so calculate, save and
     * printableJson can test the current input.
     */
    private fun validate(): String? {
        validateFields()?.let { return it }
        return runCatching { JoytaxIncomeTaxCalculation.compute(canonicalModel()); null }
            .getOrElse { error -> error.message ?: "입력값을 확인해 주세요." }
    }

    private fun validateFields(): String? {
        if (taxYear !in SUPPORTED_YEARS) return "귀속연도는 2024년, 2025년, 2026년 중에서 선택해 주세요."
        if (note.length > NOTE_LIMIT) return "메모는 ${NOTE_LIMIT}자 이하로 입력해 주세요."
        // Only the first field that fails the pattern is reported, with its schema label or, if
        // none is found, its key.
        canonicalVisibleFields().entries.firstOrNull { !it.value.matches(SIGNED_MONEY) }?.let { (key, _) ->
            val label = JoytaxIncomeTaxSchema.sections.flatMap { it.fields }
                .firstOrNull { it.key == key }?.label ?: key
            return "$label 금액은 원 단위 정수로 입력해 주세요."
        }
        return null
    }

    /**
     * Only MANUAL requests carry the notice and warnings as source_warnings; distinct drops a
     * notice that also appears among the warnings.
     */
    private fun toInput(requestMode: IncomeTaxFormMode): JSONObject {
        val warnings = if (requestMode == IncomeTaxFormMode.MANUAL) {
            listOfNotNull(sourceNotice).plus(sourceWarnings).distinct()
        } else {
            emptyList()
        }
        return JSONObject()
            .put("tax_year", taxYear)
            .put("mode", requestMode.wire)
            .put("form_fields", canonicalModel())
            .put("note", note.trim())
            .put("source_warnings", JSONArray(warnings))
    }

    /**
     * Blank fields become "0". For example, a blank field and a field "12" are sent as "0" and
     * "12", after normalizeAmountInput.
     */
    private fun canonicalVisibleFields(): Map<String, String> = completeFields(taxYear, formFields)
        .mapValues { (_, value) -> JoytaxIncomeTaxSchema.normalizeAmountInput(value).ifBlank { "0" } }

    /**
     * The result starts from the year's empty input, so default keys outside the visible fields
     * still reach the calculation.
     */
    private fun canonicalModel(): JSONObject = JoytaxIncomeTaxCalculation.emptyInput(taxYear).apply {
        canonicalVisibleFields().forEach { (key, value) -> put(key, value) }
    }

    private fun applyAuthoritative(calculated: JSONObject, adoptNormalized: Boolean) {
        result = calculated
        // The server's form_result replaces the local one; if it is absent, the local result
        // stays.
        calculated.optJSONObject("form_result")?.let { formResult = JSONObject(it.toString()) }
        val responseWarnings = calculated.optJSONArray("calculation_warnings")?.stringList().orEmpty()
        // Because toInput sent the notice as a warning, the server may echo it back; it is
        // filtered out here so it is not shown twice.
        sourceWarnings = if (mode == IncomeTaxFormMode.MANUAL && sourceNotice != null) {
            responseWarnings.filterNot { it == sourceNotice }
        } else {
            responseWarnings
        }
        // With adoptNormalized, the server's ledger values become both the form and the user's
        // non-sample copy, so they survive a later SAMPLE round trip.
        if (adoptNormalized) {
            sourceNotice = "${taxYear}년 장부에서 만든 초안입니다. 미확인 거래와 필요경비 인정 여부를 확인해 주세요."
        }
        if (adoptNormalized) {
            calculated.optJSONObject("normalized_input")
                ?.optJSONObject("form_fields")
                ?.incomeStringMap()
                ?.let { fields ->
                formFields = completeFields(taxYear, fields)
                nonSampleFields = formFields
                nonSampleNote = note
                nonSampleWarnings = sourceWarnings
                nonSampleSourceNotice = sourceNotice
                inputError = null
            }
        }
    }

    private suspend fun refreshSnapshotsInternal() {
        // Only income-form and income-estimate snapshots are listed; other kinds from taxSnapshots
        // are dropped.
        snapshots = api.taxSnapshots().filter { it.kind in setOf("INCOME_FORM", "INCOME_ESTIMATE") }
        listError = null
    }

    /**
     * This resets all per-year input and server state for the given year. activeTab and
     * selectedSnapshot are left to the callers.
     */
    private fun resetCurrentYear(year: Int) {
        mode = IncomeTaxFormMode.MANUAL
        formFields = emptyFields(year)
        note = ""
        nonSampleFields = formFields
        nonSampleNote = ""
        nonSampleWarnings = emptyList()
        nonSampleSourceNotice = null
        formResult = computeLocal(year, formFields)
        inputError = null
        result = null
        sourceWarnings = emptyList()
        sourceNotice = null
        editingParentSnapshotId = null
        saveRequestId = null
    }

    private fun captureCurrentYear() {
        yearDrafts[taxYear] = currentYearDraft()
    }

    /**
     * The stored result drops review_items. saveRequestId is stored too, so a save retried after
     * restore keeps the same key.
     */
    private fun currentYearDraft(): JSONObject = JSONObject()
        .put("tax_year", taxYear)
        .put("mode", mode.wire)
        .put("form_fields", formFields.incomeJson())
        .put("note", note)
        .put("non_sample_form_fields", nonSampleFields.incomeJson())
        .put("non_sample_note", nonSampleNote)
        .put("non_sample_warnings", JSONArray(nonSampleWarnings))
        .put("non_sample_source_notice", nonSampleSourceNotice ?: JSONObject.NULL)
        .put(
            "result",
            result?.let { JSONObject(it.toString()).apply { remove("review_items") } } ?: JSONObject.NULL,
        )
        .put("source_warnings", JSONArray(sourceWarnings))
        .put("source_notice", sourceNotice ?: JSONObject.NULL)
        .put("parent_snapshot_id", editingParentSnapshotId ?: JSONObject.NULL)
        .put("save_request_id", saveRequestId ?: JSONObject.NULL)

    /**
     * A missing or null notice, parent id or request id, and a blank string, are all restored as
     * null.
     */
    private fun applyYearDraft(value: JSONObject) {
        val year = value.optInt("tax_year", taxYear)
        mode = IncomeTaxFormMode.fromWire(value.optString("mode"))
        formFields = completeFields(year, value.optJSONObject("form_fields")?.incomeStringMap().orEmpty())
        note = value.optString("note")
        nonSampleFields = completeFields(
            year,
            value.optJSONObject("non_sample_form_fields")?.incomeStringMap().orEmpty(),
        )
        nonSampleNote = value.optString("non_sample_note")
        nonSampleWarnings = value.optJSONArray("non_sample_warnings")
            ?.stringList()
            ?: emptyList()
        nonSampleSourceNotice = value.takeIf { it.has("non_sample_source_notice") && !it.isNull("non_sample_source_notice") }
            ?.optString("non_sample_source_notice")?.takeIf(String::isNotBlank)
        result = value.optJSONObject("result")?.let { JSONObject(it.toString()) }
        sourceWarnings = value.optJSONArray("source_warnings")
            ?.stringList()
            ?: emptyList()
        sourceNotice = value.takeIf { it.has("source_notice") && !it.isNull("source_notice") }
            ?.optString("source_notice")?.takeIf(String::isNotBlank)
        editingParentSnapshotId = value.takeIf { it.has("parent_snapshot_id") && !it.isNull("parent_snapshot_id") }
            ?.optString("parent_snapshot_id")?.takeIf(String::isNotBlank)
        saveRequestId = value.takeIf { it.has("save_request_id") && !it.isNull("save_request_id") }
            ?.optString("save_request_id")?.takeIf(String::isNotBlank)
        // The local result is recomputed, then replaced by the stored server form_result when one
        // exists.
        recomputeLocal()
        result?.optJSONObject("form_result")?.let { formResult = JSONObject(it.toString()) }
    }

    private fun applyDraft(draft: JSONObject) {
        // A draft without scope_key is accepted; one with a different scope_key is ignored
        // entirely.
        if (draft.optString("scope_key", scopeKey) != scopeKey) return
        yearDrafts.clear()
        // Year keys that are not numbers or not supported are skipped.
        draft.optJSONObject("years")?.let { years ->
            years.keys().forEach { key ->
                val year = key.toIntOrNull() ?: return@forEach
                if (year in SUPPORTED_YEARS) years.optJSONObject(key)?.let { yearDrafts[year] = JSONObject(it.toString()) }
            }
        }
        // An unsupported or missing selected_year falls back to DEFAULT_YEAR.
        taxYear = draft.optInt("selected_year", DEFAULT_YEAR).takeIf { it in SUPPORTED_YEARS } ?: DEFAULT_YEAR
        yearDrafts[taxYear]?.let(::applyYearDraft) ?: resetCurrentYear(taxYear)
        activeTab = draft.optString("active_tab", "CALCULATOR").takeIf { it in TABS } ?: "CALCULATOR"
    }

    /**
     * The current year is captured first, so the payload always includes the latest edits.
     */
    private fun persistDraft() {
        captureCurrentYear()
        queueDraft(draftJson())
    }

    /**
     * Years are written in ascending order.
     */
    private fun draftJson(): JSONObject = JSONObject()
        .put("scope_key", scopeKey)
        .put("selected_year", taxYear)
        .put("active_tab", activeTab)
        .put("years", JSONObject().also { all ->
            yearDrafts.toSortedMap().forEach { (year, value) ->
                all.put(year.toString(), JSONObject(value.toString()))
            }
        })

    /**
     * Each job first waits for the previous one, so writes reach the server in call order. Only
     * the job whose ordinal still equals draftSequence updates the flags or re-applies its
     * payload.
     */
    private fun queueDraft(value: JSONObject?) {
        val priorSave = draftJob
        val payload = value?.let { JSONObject(it.toString()) }
        val ordinal = draftSequence + 1
        draftSequence = ordinal
        draftSaving = true
        draftSaved = false
        draftSaveError = null
        draftJob = scope.launch {
            priorSave?.join()
            val response = try {
                // Once started, the draft request is not cancelled midway.
                withContext(NonCancellable) {
                    api.saveIncomeFormDraft(payload)
                }
                // The saved draft is what this device sent.
                payload
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // A failure of an older draft is not shown while a newer one is queued; the newer
                // job sets the flags.
                if (ordinal == draftSequence) {
                    draftSaving = false
                    draftSaveError = error.message ?: "계산기 상태를 자동 저장하지 못했습니다."
                }
                return@launch
            }
            if (ordinal == draftSequence) {
                // Re-applying the sent payload brings the loaded state into line with what was
                // stored; it happens only when no newer draft has been queued since.
                response?.let(::applyDraft)
                draftSaving = false
                draftSaved = true
                draftSaveError = null
            }
        }
    }

    private companion object {
        const val DEFAULT_YEAR = 2025
        const val NOTE_LIMIT = 2000
        val SUPPORTED_YEARS = setOf(2024, 2025, 2026)
        val TABS = setOf("CALCULATOR", "SAVED")
        /**
         * This matches an optional minus and either 0 or up to 100 digits without a leading zero.
         * For example, "-120" and "0" match, but "007", "1.5" and "" do not.
         */
        val SIGNED_MONEY = Regex("-?(0|[1-9][0-9]{0,99})")

        fun emptyFields(year: Int): Map<String, String> = completeFields(year, emptyMap())

        /**
         * Defaults come from the year's empty input and are overridden by the source values. Keys
         * outside the schema's input keys are dropped from both, so a source key "x" that is not
         * an input key never appears.
         */
        fun completeFields(year: Int, source: Map<String, String>): Map<String, String> {
            val defaults = JoytaxIncomeTaxCalculation.emptyInput(year).incomeStringMap()
            return defaults.filterKeys { it in JoytaxIncomeTaxSchema.inputKeys } +
                source.filterKeys { it in JoytaxIncomeTaxSchema.inputKeys }
        }

        /**
         * Any failure returns null; the result is used as the formResult for a fresh or reset
         * year.
         */
        fun computeLocal(year: Int, fields: Map<String, String>) = runCatching {
            val input = JoytaxIncomeTaxCalculation.emptyInput(year)
            completeFields(year, fields).forEach { (key, value) ->
                input.put(key, JoytaxIncomeTaxSchema.normalizeAmountInput(value).ifBlank { "0" })
            }
            JoytaxIncomeTaxCalculation.compute(input)
        }.getOrNull()
    }
}
