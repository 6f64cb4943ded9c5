/*
 * Holds the Compose state for a VAT form workspace: period and note fields, a map of raw form
 * inputs, a result computed on the device, an authoritative result from the server, and the list
 * of saved snapshots. Edits made through updateFields, updateFormField and selectMode recompute
 * the local result, drop the server result and queue a draft save. calculate and save send the
 * canonical input to the API and adopt its answer. Only one network operation runs at a time,
 * tracked by busyOperation, and most public methods return early while one is running. restore
 * must run first to load the stored draft and the snapshot list.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.JoytaxVatFormCalculation
import com.valtavia.daybook.network.TaxSnapshotSummary
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * scope runs every network call. scopeKey tags each written draft, and applyDraft ignores a stored
 * draft whose scope_key differs from it.
 */
@Stable
class TaxFormWorkspaceState(
    private val api: DaybookApi,
    private val scope: CoroutineScope,
    private val scopeKey: String
) {
    /**
     * Starts as LEDGER; the first call to updateFormField in LEDGER mode switches it to MANUAL.
     */
    var mode by mutableStateOf(TaxFormMode.LEDGER)
        private set
    var fields by mutableStateOf(TaxFormFields.defaults())
        private set
    /**
     * Raw user text keyed by schema input keys. canonicalFormFields normalizes it before any
     * calculation or request.
     */
    var formFields by mutableStateOf(
        stringMap(JoytaxVatFormCalculation.emptyInput())
    )
        private set
    /**
     * Local result, rebuilt by recomputeLocal; applyAuthoritative replaces it with the server's
     * form_result when one is present.
     */
    var formResult by mutableStateOf(
        JoytaxVatFormCalculation.compute(JoytaxVatFormCalculation.emptyInput())
    )
        private set
    /**
     * Server-calculated JSON. It is null whenever inputs changed after the last calculation, and
     * save in LEDGER mode refuses to run without it.
     */
    var result by mutableStateOf<JSONObject?>(null)
        private set
    var snapshots by mutableStateOf<List<TaxSnapshotSummary>>(emptyList())
        private set
    var selectedSnapshot by mutableStateOf<JSONObject?>(null)
        private set
    var activeTab by mutableStateOf("CALCULATOR")
        private set
    /**
     * Names the running operation ("RESTORE", "CALCULATE", "SAVE", "LIST" or "DETAIL"); null when
     * idle, which is what busy checks.
     */
    var busyOperation by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var listError by mutableStateOf<String?>(null)
        private set
    var initialized by mutableStateOf(false)
        private set
    /**
     * Snapshot id that the next save is filed under as a revision. Set by editSnapshotAsRevision
     * and by each successful save, so repeated saves form a chain.
     */
    var editingParentSnapshotId by mutableStateOf<String?>(null)
        private set
    /**
     * Status of the most recent draft write only; queueDraft's sequence check keeps older jobs
     * from overwriting it.
     */
    var draftSaving by mutableStateOf(false)
        private set
    var draftSaved by mutableStateOf(false)
        private set
    var draftSaveError by mutableStateOf<String?>(null)
        private set

    val busy: Boolean get() = busyOperation != null

    /**
     * Kept across a failed save so a retry sends the same id. Cleared after a successful save and
     * whenever inputs change, so the next save gets a fresh id.
     */
    private var saveRequestId: String? = null
    private var draftJob: Job? = null
    /**
     * Incremented once per queued draft; a draft job updates the status flags only if its number
     * is still the latest.
     */
    private var draftSequence: Long = 0L
    /**
     * Last inputs from outside SAMPLE mode. They are restored when leaving SAMPLE and persisted as
     * non_sample_input.
     */
    private var nonSampleFields = fields
    private var nonSampleFormFields = formFields

    /**
     * Runs once per instance; a second call while it is running is ignored. initialized becomes
     * true even on failure, so a failed restore is not retried here and shows up only as
     * listError.
     */
    fun restore() {
        if (initialized || busyOperation == "RESTORE") return
        busyOperation = "RESTORE"
        scope.launch {
            try {
                api.taxFormDraft()?.let { applyDraft(it) }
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

    fun setTab(value: String) {
        // Only the two known tab names are accepted. Opening SAVED after a failed list load
        // triggers a reload.
        if (busy || value !in setOf("CALCULATOR", "SAVED")) return
        activeTab = value
        persistDraft()
        if (value == "SAVED" && listError != null) refreshSnapshots()
    }

    fun selectMode(value: TaxFormMode) {
        if (busy || mode == value) return
        // The stash is taken only on entering SAMPLE from another mode, so switching between
        // LEDGER and MANUAL does not overwrite it.
        if (mode != TaxFormMode.SAMPLE && value == TaxFormMode.SAMPLE) {
            nonSampleFields = fields
            nonSampleFormFields = formFields
        }
        // Computed before mode is reassigned, because it depends on the old mode.
        val leavingSample = mode == TaxFormMode.SAMPLE && value != TaxFormMode.SAMPLE
        mode = value
        // SAMPLE swaps in the sample form input and a fixed note but keeps the period; leaving
        // SAMPLE brings the stashed fields back.
        if (value == TaxFormMode.SAMPLE) {
            formFields = stringMap(JoytaxVatFormCalculation.sampleInput())
            fields = fields.copy(note = "JoyTAX 원본 계산기 연습용 샘플")
        } else if (leavingSample) {
            fields = nonSampleFields
            formFields = nonSampleFormFields
        }
        // Recompute before invalidating, so the draft written next carries fresh local inputs and
        // no stale server result.
        recomputeLocal()
        invalidateAuthoritative()
        persistDraft()
    }

    fun updateFields(transform: TaxFormFields.() -> TaxFormFields) {
        if (busy) return
        fields = fields.transform()
        // Edits made in SAMPLE mode never reach the stash, so they are discarded on leaving
        // SAMPLE.
        if (mode != TaxFormMode.SAMPLE) nonSampleFields = fields
        invalidateAuthoritative()
        persistDraft()
    }

    fun updateFormField(key: String, value: String) {
        // Keys outside the schema are ignored. Any edit in LEDGER mode turns the form into manual
        // input.
        if (busy || key !in JoytaxVatFormSchema.inputKeys) return
        if (mode == TaxFormMode.LEDGER) mode = TaxFormMode.MANUAL
        // A fresh map is assigned so the state holder sees a new value instead of a mutated one.
        formFields = formFields.toMutableMap().also { it[key] = value }.toMap()
        if (mode != TaxFormMode.SAMPLE) {
            nonSampleFields = fields
            nonSampleFormFields = formFields
        }
        recomputeLocal()
        invalidateAuthoritative()
        persistDraft()
    }

    /**
     * Validation runs first and its message stops the call. The requested mode is captured for the
     * follow-up message and for adoptNormalized: only in LEDGER mode do the server's normalized
     * form fields replace the local ones.
     */
    fun calculate() {
        if (busy) return
        validate()?.let { message = it; return }
        val requestedMode = mode
        val input = toInput(requestedMode)
        busyOperation = "CALCULATE"
        message = null
        // Clearing saveRequestId means a save after this calculation gets a new request id.
        result = null
        selectedSnapshot = null
        saveRequestId = null
        scope.launch {
            try {
                val calculated = JSONObject(api.calculateVatForm(input.toString()).toString())
                applyAuthoritative(calculated, adoptNormalized = requestedMode == TaxFormMode.LEDGER)
                message = when (requestedMode) {
                    TaxFormMode.SAMPLE -> "샘플 계산입니다. 실제 장부와 신고 자료에 반영되지 않습니다."
                    TaxFormMode.LEDGER -> "확정 장부의 분해 값을 불러왔습니다. 수정하면 직접 입력으로 전환됩니다."
                    else -> null
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                message = taxCalculationErrorMessage(error)
            } finally {
                busyOperation = null
                // The draft is persisted in finally, so the new result, or its absence after a
                // failure, is stored either way.
                persistDraft()
            }
        }
    }

    /**
     * Order matters: validate, reuse or create the request id, then require an existing result in
     * LEDGER mode, because LEDGER saves reuse that result instead of recalculating.
     */
    fun save() {
        if (busy) return
        validate()?.let { message = it; return }
        val requestId = saveRequestId ?: UUID.randomUUID().toString().also { saveRequestId = it }
        val requestedInput = toInput(mode)
        if (mode == TaxFormMode.LEDGER && result == null) {
            message = "저장 전에 장부에서 값을 불러와 계산해 주세요."
            return
        }
        // The pending draft job is joined inside the launch, so queued draft writes finish before
        // this save writes the current draft directly.
        val previousDraft = draftJob
        busyOperation = "SAVE"
        message = null
        scope.launch {
            try {
                previousDraft?.join()
                draftSaving = true
                draftSaved = false
                draftSaveError = null
                api.saveTaxFormDraft(draftJson())
                draftSaving = false
                draftSaved = true
                // LEDGER reuses the already calculated result; the other modes recalculate on the
                // server from the input captured before launch.
                val calculated = if (mode == TaxFormMode.LEDGER) {
                    requireNotNull(result)
                } else {
                    JSONObject(api.calculateVatForm(requestedInput.toString()).toString())
                }
                // A missing normalized_input or a blank calculation_fingerprint throws from
                // require. The catch below turns that into a message through saveErrorMessage.
                val normalized = requireNotNull(calculated.optJSONObject("normalized_input")) {
                    "정규화된 신고서 입력이 없습니다."
                }
                val fingerprint = calculated.optString("calculation_fingerprint")
                require(fingerprint.isNotBlank()) { "계산 지문이 없습니다." }
                val snapshot = api.saveVatFormSnapshot(
                    normalized.toString(),
                    fingerprint,
                    editingParentSnapshotId,
                    requestId
                )
                result = calculated
                saveRequestId = null
                // A blank id becomes null, which ends the revision chain for the next save.
                editingParentSnapshotId = snapshot.optString("id").takeIf { it.isNotBlank() }
                // The revision number falls back to 1 when the snapshot JSON has none.
                message = "계산 참고본 revision ${snapshot.optInt("revision", 1)}을 저장했습니다."
                refreshSnapshotsInternal()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                message = saveErrorMessage(error)
            } finally {
                busyOperation = null
                persistDraft()
            }
        }
    }

    /**
     * listError is cleared up front; refreshSnapshotsInternal also clears it on success, and the
     * catch sets it again on failure.
     */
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

    /**
     * Loads one snapshot's detail into selectedSnapshot. Failures go to message, not listError.
     */
    fun openSnapshot(id: String) {
        if (busy) return
        busyOperation = "DETAIL"
        message = null
        scope.launch {
            try {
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

    /**
     * Ignored while busy, so a detail load in flight cannot be cleared halfway.
     */
    fun closeSnapshot() {
        if (!busy) selectedSnapshot = null
    }

    fun reportUiError(action: String, error: Throwable) {
        // trim drops the trailing space when the error has no message.
        message = "$action 시작에 실패했습니다. ${error.message.orEmpty()}".trim()
    }

    /**
     * The input is read from the snapshot's "input", falling back to result.normalized_input.
     * VAT_PREVIEW snapshots always open in MANUAL mode; other kinds take the input's mode, falling
     * back to the result's mode.
     */
    fun editSnapshotAsRevision() {
        if (busy) return
        val snapshot = selectedSnapshot ?: return
        val input = snapshot.optJSONObject("input") ?: snapshot.optJSONObject("result")?.optJSONObject("normalized_input")
        if (input == null) {
            message = "이 참고본의 입력값을 읽을 수 없습니다."
            return
        }
        fields = TaxFormFields.fromJson(input, fields)
        val newMode = if (snapshot.optString("calculation_kind") == "VAT_PREVIEW") TaxFormMode.MANUAL else {
            TaxFormMode.fromWire(input.optString("mode", snapshot.optJSONObject("result")?.optString("mode")))
        }
        mode = newMode
        val formFieldsJson = input.optJSONObject("form_fields")
        // form_fields, when present, is completed with defaults. Otherwise legacyFormFields builds
        // the map from flat keys.
        formFields = (formFieldsJson?.let { stringMap(it) }?.let { completeFormFields(it) }
            ?: legacyFormFields(input, snapshot.optJSONObject("result")))
        if (mode != TaxFormMode.SAMPLE) {
            nonSampleFields = fields
            nonSampleFormFields = formFields
        }
        recomputeLocal()
        editingParentSnapshotId = snapshot.optString("id").takeIf { it.isNotBlank() }
        // The loaded inputs have not been calculated yet, so the server result, open snapshot and
        // request id are cleared while the parent id set above is kept.
        result = null
        selectedSnapshot = null
        saveRequestId = null
        activeTab = "CALCULATOR"
        message = "revision ${snapshot.optInt("revision", 1)}의 입력을 불러왔습니다. 수정한 뒤 새 revision으로 저장할 수 있습니다."
        persistDraft()
    }

    /**
     * Resets to a blank LEDGER form but keeps the period dates. The stash is reset too, so leaving
     * SAMPLE later cannot bring back the cleared inputs.
     */
    fun clearDraft() {
        if (busy) return
        val current = fields
        mode = TaxFormMode.LEDGER
        fields = TaxFormFields.defaults().copy(
            periodStart = current.periodStart,
            periodEnd = current.periodEnd
        )
        formFields = stringMap(JoytaxVatFormCalculation.emptyInput())
        nonSampleFields = fields
        nonSampleFormFields = formFields
        recomputeLocal()
        result = null
        selectedSnapshot = null
        editingParentSnapshotId = null
        saveRequestId = null
        message = null
        activeTab = "CALCULATOR"
        persistDraft()
    }

    /**
     * Prefers the server's result and its normalized input. Without them it prints the local
     * inputs and the local envelope; revision is null because nothing has been saved.
     */
    fun printableJson(): JSONObject =
        JSONObject()
            .put("calculation_kind", "VAT_FORM")
            .put("revision", JSONObject.NULL)
            .put("input", result?.optJSONObject("normalized_input") ?: toInput(mode))
            .put("result", result ?: localResultEnvelope())

    /**
     * Mirrors the server result's shape using the local formResult, marked REFERENCE_ONLY.
     * adjusted_difference is the local "final" value, or "0" when absent.
     */
    private fun localResultEnvelope(): JSONObject =
        JSONObject()
            .put("period_start", fields.periodStart)
            .put("period_end", fields.periodEnd)
            .put("mode", mode.wire)
            .put("form_layout", "JOYTAX_21")
            .put("form_result", JSONObject(formResult.toString()))
            .put("adjusted_difference", formResult.optString("final", "0"))
            .put("status", "REFERENCE_ONLY")
            .put("ruleset", "JOYTAX-VAT-FORM-COMPAT-V1")
            .put("form_ruleset", "JOYTAX-VAT-FORM-COMPAT-V1")

    /**
     * Called after every input change: the server result, open snapshot, request id and message no
     * longer match the inputs.
     */
    private fun invalidateAuthoritative() {
        result = null
        selectedSnapshot = null
        saveRequestId = null
        message = null
    }

    /**
     * A failing local calculation falls back to {"final":"0"}; validate is what surfaces the
     * actual error text.
     */
    private fun recomputeLocal() {
        formResult = runCatching {
            JoytaxVatFormCalculation.compute(json(canonicalFormFields()))
        }.getOrElse { JSONObject().put("final", "0") }
    }

    /**
     * Returns the first problem or null. Example: start 2026-03-01 and end 2026-02-01 fails on
     * start.isAfter(end); 2025-12-31 fails the 2026 check; an unparseable date returns the first
     * message.
     */
    private fun validate(): String? {
        val start = runCatching { LocalDate.parse(fields.periodStart) }.getOrNull()
        val end = runCatching { LocalDate.parse(fields.periodEnd) }.getOrNull()
        if (start == null || end == null) return "시작일과 종료일을 2026년 날짜로 입력해 주세요."
        if (start.year != 2026 || end.year != 2026 || start.isAfter(end)) {
            return "시작일과 종료일을 2026년 범위에서 확인해 주세요."
        }
        if (fields.note.length > 2000) return "메모는 2,000자 이하로 입력해 주세요."
        canonicalFormFields().forEach { (key, value) ->
            if (key in CHOICE_KEYS || key == "g71rate") return@forEach
            if (!SIGNED_MONEY.matches(value)) return "$key 금액은 원 단위 정수로 입력해 주세요."
        }
        // The local calculation runs last so its own exception message reaches the user.
        return runCatching {
            val input = json(canonicalFormFields())
            JoytaxVatFormCalculation.compute(input)
        }.exceptionOrNull()?.let { it.message ?: "입력값을 확인해 주세요." }
    }

    /**
     * Sends the canonical form fields and a trimmed note, unlike draftJson, which stores the raw
     * text.
     */
    private fun toInput(requestMode: TaxFormMode): JSONObject =
        JSONObject()
            .put("period_start", fields.periodStart)
            .put("period_end", fields.periodEnd)
            .put("mode", requestMode.wire)
            .put("form_layout", "JOYTAX_21")
            .put("form_fields", json(canonicalFormFields()))
            .put("note", fields.note.trim())

    /**
     * Amount fields pass through normalizeAmountInput, and a blank outcome becomes "0"; choice
     * keys and g71rate pass through unchanged.
     */
    private fun canonicalFormFields(): Map<String, String> =
        completeFormFields(formFields).mapValues { (key, raw) ->
            when {
                key in CHOICE_KEYS || key == "g71rate" -> raw
                else -> JoytaxVatFormSchema.normalizeAmountInput(raw).ifBlank { "0" }
            }
        }

    /**
     * Defaults from the empty input, overlaid by source values for schema keys. The right side of
     * + wins, unknown keys are dropped and missing keys keep their defaults.
     */
    private fun completeFormFields(source: Map<String, String>): Map<String, String> =
        stringMap(JoytaxVatFormCalculation.emptyInput()) +
            source.filterKeys { it in JoytaxVatFormSchema.inputKeys }

    /**
     * Copies form_result into the local result. When adopting, it also refreshes the stashed form
     * fields (but not the stashed TaxFormFields) and recomputes locally from the normalized
     * values.
     */
    private fun applyAuthoritative(calculated: JSONObject, adoptNormalized: Boolean) {
        result = calculated
        calculated.optJSONObject("form_result")?.let { formResult = JSONObject(it.toString()) }
        if (adoptNormalized) {
            calculated.optJSONObject("normalized_input")
                ?.optJSONObject("form_fields")
                ?.let { stringMap(it) }
                ?.let { normalized ->
                    formFields = completeFormFields(normalized)
                    nonSampleFormFields = formFields
                    recomputeLocal()
                }
        }
    }

    private suspend fun refreshSnapshotsInternal() {
        // Only VAT_FORM and VAT_PREVIEW snapshots are listed.
        snapshots = api.taxSnapshots().filter {
            it.kind in setOf("VAT_FORM", "VAT_PREVIEW")
        }
        listError = null
    }

    private fun applyDraft(draft: JSONObject) {
        // A draft without scope_key is accepted, because the fallback equals scopeKey.
        if (draft.optString("scope_key", scopeKey) != scopeKey) return
        mode = TaxFormMode.fromWire(draft.optString("mode"))
        draft.optJSONObject("input")?.let { input ->
            fields = TaxFormFields.fromJson(input, fields)
            input.optJSONObject("form_fields")
                ?.let { stringMap(it) }
                ?.let { formFields = completeFormFields(it) }
        }
        val nonSample = draft.optJSONObject("non_sample_input")
        // Without non_sample_input, SAMPLE mode stashes defaults rather than the sample values,
        // and the other modes stash the current inputs.
        nonSampleFields = nonSample?.let { TaxFormFields.fromJson(it, TaxFormFields.defaults()) }
            ?: if (mode == TaxFormMode.SAMPLE) TaxFormFields.defaults() else fields
        nonSampleFormFields = nonSample?.optJSONObject("form_fields")
            ?.let { stringMap(it) }
            ?.let { completeFormFields(it) }
            ?: if (mode == TaxFormMode.SAMPLE) {
                stringMap(JoytaxVatFormCalculation.emptyInput())
            } else {
                formFields
            }
        // Restoring the result lets a LEDGER save proceed without recalculating.
        result = draft.optJSONObject("result")?.let { JSONObject(it.toString()) }
        recomputeLocal()
        activeTab = draft.optString("active_tab", "CALCULATOR")
            .takeIf { it == "CALCULATOR" || it == "SAVED" }
            ?: "CALCULATOR"
        // The has/isNull checks stop a JSON null from being read as text; a blank value also
        // becomes null.
        editingParentSnapshotId = if (draft.has("parent_snapshot_id") && !draft.isNull("parent_snapshot_id")) {
            draft.optString("parent_snapshot_id").takeIf { it.isNotBlank() }
        } else {
            null
        }
        saveRequestId = if (draft.has("save_request_id") && !draft.isNull("save_request_id")) {
            draft.optString("save_request_id").takeIf { it.isNotBlank() }
        } else {
            null
        }
    }

    private fun persistDraft() {
        val draft = draftJson()
        queueDraft(draft)
    }

    /**
     * Stores the raw formFields and untrimmed note so the screen reopens exactly as typed.
     * non_sample_input is always tagged MANUAL, and review_items is removed from a copy of result.
     */
    private fun draftJson(): JSONObject =
        JSONObject()
            .put("scope_key", scopeKey)
            .put("mode", mode.wire)
            .put("input", JSONObject().put("period_start", fields.periodStart).put("period_end", fields.periodEnd).put("mode", mode.wire).put("form_layout", "JOYTAX_21").put("form_fields", json(formFields)).put("note", fields.note))
            .put("non_sample_input", JSONObject().put("period_start", nonSampleFields.periodStart).put("period_end", nonSampleFields.periodEnd).put("mode", TaxFormMode.MANUAL.wire).put("form_layout", "JOYTAX_21").put("form_fields", json(nonSampleFormFields)).put("note", nonSampleFields.note))
            .put("result", result?.let { JSONObject(it.toString()).apply { remove("review_items") } } ?: JSONObject.NULL)
            .put("active_tab", activeTab)
            .put("parent_snapshot_id", editingParentSnapshotId ?: JSONObject.NULL)
            .put("save_request_id", saveRequestId ?: JSONObject.NULL)

    /**
     * The JSON is copied before launch so later state changes do not alter what is sent. Each job
     * joins its predecessor, so writes reach the API in call order; failures are only reported,
     * and the next change writes again.
     */
    private fun queueDraft(value: JSONObject?) {
        val previous = draftJob
        val copy = value?.let { JSONObject(it.toString()) }
        val sequence = ++draftSequence
        draftSaving = true
        draftSaved = false
        draftSaveError = null
        draftJob = scope.launch {
            try {
                previous?.join()
                api.saveTaxFormDraft(copy)
                if (sequence == draftSequence) {
                    draftSaving = false
                    draftSaved = true
                    draftSaveError = null
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                if (sequence == draftSequence) {
                    draftSaving = false
                    draftSaved = false
                    draftSaveError =
                        "초안을 저장하지 못했습니다. 입력은 화면에 남아 있으며 " +
                        "다음 변경 때 다시 시도합니다."
                }
            }
        }
    }

    /**
     * Maps flat keys from older snapshots onto form keys, falling back to the result and then to
     * "0". Example: input without sales_supply and a result holding sales_supply "1000" gives s5 =
     * "1000".
     */
    private fun legacyFormFields(input: JSONObject, result: JSONObject?): Map<String, String> =
        stringMap(JoytaxVatFormCalculation.emptyInput()).toMutableMap().apply {
            put("s5", input.optString("sales_supply", result?.optString("sales_supply", "0") ?: "0"))
            put("badDebt", input.optString("output_vat", result?.optString("confirmed_output_vat", "0") ?: "0"))
            put("p10amt", input.optString("purchase_supply", result?.optString("purchase_supply", "0") ?: "0"))
            put("p10tax", input.optString("eligible_input_vat", result?.optString("confirmed_eligible_input_vat", "0") ?: "0"))
            put("f78", input.optString("exempt_sales", "0"))
            put("t22", input.optString("preliminary_notice", "0"))
            put("t21", input.optString("prepaid_tax", "0"))
            put("c57", input.optString("tax_credit", "0"))
            put("g76tax", input.optString("additional_tax", "0"))
        }.toMap()

    /**
     * A message mentioning "fingerprint", or one containing both Korean words checked here, gets
     * the ledger-changed text; anything else goes through taxCalculationErrorMessage.
     */
    private fun saveErrorMessage(error: Throwable): String = when {
        error.message?.contains("fingerprint", ignoreCase = true) == true ->
            "계산 중 장부가 변경되었습니다. 최신 장부를 다시 불러와 주세요."
        error.message?.contains("장부", ignoreCase = true) == true &&
            error.message?.contains("변경", ignoreCase = true) == true ->
            "계산 중 장부가 변경되었습니다. 최신 장부를 다시 불러와 주세요."
        else -> taxCalculationErrorMessage(error)
    }

    private companion object {
        /**
         * Optional minus, no leading zeros, 1 to 100 digits: "-45" and "-0" match, "007" and "1.5"
         * do not.
         */
        private val SIGNED_MONEY = Regex("-?(0|[1-9][0-9]{0,99})")

        // Choice controls, which are exempt from amount normalization and validation.
        private val CHOICE_KEYS = setOf("cardBizType", "cardRetail", "gEntity")
    }
}
