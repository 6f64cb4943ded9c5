/*
 * Turns Korean chat messages into multi-turn drafts that create, change or stop recurring expense
 * templates, or record one planned occurrence as a real expense, and lists templates or
 * occurrences on request. handle sends a new message to begin, which picks the operation from cue
 * words, and a reply to an open draft to resume, which dispatches on the draft's phase. Every
 * draft is a JSONObject tagged with this tool's key, its operation and a phase: missing field,
 * selection or review. Each reply returns a fresh copy as the new pending state. advance decides
 * the next step after every change. Writes happen only in commit, through the LocalRecurringApi
 * routes, and commit is reached only when a confirm word arrives during review and the draft still
 * validates.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.network.LocalRecurringApi
import com.valtavia.daybook.network.RecurringOccurrence
import com.valtavia.daybook.network.RecurringOccurrenceConfirmation
import com.valtavia.daybook.network.RecurringTemplate
import com.valtavia.daybook.network.RecurringTemplateInput

import java.math.BigDecimal
import java.text.NumberFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

/** App Chat tool that creates, changes, stops and confirms recurring expenses. */
internal class RecurringAppChatTool(
    private val api: LocalRecurringApi,
    private val today: () -> LocalDate = { currentBusinessDate() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : AppChatTool {
    // The key is also written into every draft under the tool field, so handle can tell this
    // tool's pending state apart from another tool's.
    override val key = TOOL_KEY

    // A pending draft from another tool is ignored and the text is treated as a fresh request. A
    // draft of this tool that fails validPending is not resumed but answered with a restart
    // message, so a broken phase or candidate list never reaches the phase handlers.
    override suspend fun handle(input: AppChatToolInput): AppChatToolResult? {
        val pending = input.pending?.takeIf { it.optString(FIELD_TOOL) == TOOL_KEY }
        if (pending != null) {
            return if (pending.validPending()) resume(input.text, pending)
            else AppChatToolResult("고정비 작업 초안을 다시 시작해 주세요.", suggestedScreen = "TOOLS")
        }
        return begin(input.text)
    }

    // Returns null when the text is not about recurring expenses, leaving it unhandled by this
    // tool.
    private suspend fun begin(raw: String): AppChatToolResult? {
        val text = raw.trim()
        if (text.isEmpty() || !RECURRING_TOPIC.containsMatchIn(text) && !isOccurrenceConfirmation(text)) {
            return null
        }
        // Occurrence confirmation is tested before the cue branches. It also lets in text with no
        // recurring topic word, as long as the text names a planned item and asks to record it as
        // an expense.
        if (isOccurrenceConfirmation(text)) return beginOccurrenceConfirmation(text)
        // The cues are tried in a fixed order (stop, then change, then create), so text carrying
        // several cues takes the earliest branch. A negative or question form skips all three
        // write branches and falls to listing, so asking about recurring items never starts a
        // draft.
        return when {
            DEACTIVATE_CUE.containsMatchIn(text) && !AppChatLanguage.isNegativeOrQuestion(text) ->
                beginDeactivate(text)
            UPDATE_CUE.containsMatchIn(text) && !AppChatLanguage.isNegativeOrQuestion(text) ->
                beginUpdate(text)
            CREATE_CUE.containsMatchIn(text) && !AppChatLanguage.isNegativeOrQuestion(text) ->
                beginCreate(text)
            LIST_CUE.containsMatchIn(text) || AppChatLanguage.isNegativeOrQuestion(text) -> list(text)
            else -> null
        }
    }

    // Checks run before the phase dispatch. Empty text re-shows the current step and a cancel word
    // ends the draft. Text that starts a confirmation, or names a new operation together with a
    // recurring topic, restarts through begin and drops the old draft. Text that looks like
    // another topic returns null instead of being read as an answer.
    private suspend fun resume(raw: String, pending: JSONObject): AppChatToolResult? {
        val text = raw.trim()
        if (text.isEmpty()) return renderPending(pending)
        if (AppChatLanguage.isCancel(text)) {
            return AppChatToolResult("고정비 작업을 취소했습니다.", suggestedScreen = "TOOLS")
        }
        if (isOccurrenceConfirmation(text)) return begin(text)
        if (looksLikeAnotherTopic(text)) return null
        if (RECURRING_TOPIC.containsMatchIn(text) && NEW_OPERATION_CUE.containsMatchIn(text)) {
            return begin(text)
        }
        return when (pending.getString(FIELD_PHASE)) {
            PHASE_MISSING -> answerMissing(text, pending)
            PHASE_SELECT -> selectCandidate(text, pending)
            // In review, a confirm word re-runs validateState before committing; a draft that is
            // still invalid gets the error preview from advance again instead of a write. Other
            // text is taken as an edit only when it is an explicit change request, and anything
            // else returns null.
            PHASE_REVIEW -> when {
                AppChatLanguage.isConfirm(text) ->
                    if (validateState(pending) != null) pending.advance() else commit(pending)
                AppChatLanguage.isExplicitChange(text) -> changeReview(text, pending)
                else -> null
            }
            else -> null
        }
    }

    // The template id is generated here once and kept in the draft, so every later turn and the
    // final POST use the same id. The start date, the bucket (operating expense by default) and
    // any name, amount and day already in the first message are filled in. advance then asks for
    // whatever is still absent.
    private suspend fun beginCreate(text: String): AppChatToolResult {
        val pending = base(OP_CREATE)
            .put("template_id", newCanonicalId())
            .put("start_date", startDate(text).toString())
            .put("bucket", (bucket(text) ?: ExpenseBucket.OPERATING_EXPENSE).name)
        createName(text)?.let { pending.put("name", it) }
        amount(text)?.let { pending.put("amount", it) }
        monthlyDay(text)?.let { pending.put("monthly_day", it) }
        return pending.advance()
    }

    // The effective month and any changes named in the first message are stored before the
    // template is chosen, so a message naming both the template and the change can go straight to
    // review.
    private suspend fun beginUpdate(text: String): AppChatToolResult {
        val pending = base(OP_UPDATE)
            .put("effective_from_month", effectiveMonth(text).toString())
        applyUpdatePatch(text, pending)
        return chooseTemplate(text, pending)
    }

    private suspend fun beginDeactivate(text: String): AppChatToolResult {
        val pending = base(OP_DEACTIVATE)
            .put("effective_from_month", effectiveMonth(text).toString())
        return chooseTemplate(text, pending)
    }

    // Only PLANNED occurrences in the period can be confirmed, and the amount, payment method and
    // memo found in the message are kept as overrides. A single name match or a single planned
    // item is taken directly. Otherwise the full planned list, not just the matches, is offered
    // for selection.
    private suspend fun beginOccurrenceConfirmation(text: String): AppChatToolResult {
        val (from, to) = occurrencePeriod(text)
        val planned = occurrences(from, to).filter { it.state == "PLANNED" }
        if (planned.isEmpty()) {
            return AppChatToolResult("해당 기간에 기록할 고정비 예정이 없습니다.", suggestedScreen = "TOOLS")
        }
        val pending = base(OP_CONFIRM)
            .put("from", from.toString())
            .put("to", to.toString())
        amount(text)?.let { pending.put("amount", it) }
        paymentMethod(text)?.let { pending.put("payment_method", it.name) }
        memo(text)?.let { pending.put("memo", it) }
        val selected = matchingOccurrences(text, planned)
        return when {
            selected.size == 1 -> pending.put("candidate", occurrenceJson(selected.single())).advance()
            planned.size == 1 -> pending.put("candidate", occurrenceJson(planned.single())).advance()
            else -> selection(
                pending,
                planned.map { occurrenceJson(it) },
                planned.map(::occurrenceLabel),
                "어느 고정비 예정을 지출로 기록할까요?",
            )
        }
    }

    // Text with an occurrence cue lists occurrences of the period in every state, and other text
    // lists templates. Both answers show at most MAX_LIST rows plus one line giving how many were
    // left out. The facts cover only the rows shown.
    private suspend fun list(text: String): AppChatToolResult {
        if (OCCURRENCE_CUE.containsMatchIn(text)) {
            val (from, to) = occurrencePeriod(text)
            val rows = occurrences(from, to)
            val answer = if (rows.isEmpty()) "해당 기간에 고정비 예정이 없습니다."
            else buildString {
                append("고정비 예정 ${rows.size}건입니다.")
                rows.take(MAX_LIST).forEachIndexed { index, row ->
                    append("\n${index + 1}. ${occurrenceLabel(row)}")
                }
                if (rows.size > MAX_LIST) {
                    append("\n나머지 ${rows.size - MAX_LIST}건은 도구 화면에서 확인해 주세요.")
                }
            }
            // Each fact id joins the template id and the date, so every occurrence row gets its
            // own id.
            val facts = JSONArray().apply {
                rows.take(MAX_LIST).forEach { row ->
                    put(
                        AppChatLanguage.fact(
                            "recurring.occurrence.${row.templateId}.${row.date}",
                            row.name,
                            "${row.date} · ${won(row.plannedAmount)} · ${stateLabel(row.state)}",
                        ),
                    )
                }
            }
            return AppChatToolResult(answer, facts = facts, suggestedScreen = "TOOLS")
        }

        val rows = templates()
        val answer = if (rows.isEmpty()) "등록된 고정비 예정이 없습니다."
        else buildString {
            append("등록된 고정비 ${rows.size}건입니다.")
            rows.take(MAX_LIST).forEachIndexed { index, row ->
                append("\n${index + 1}. ${templateLabel(row)}")
            }
            if (rows.size > MAX_LIST) {
                append("\n나머지 ${rows.size - MAX_LIST}건은 도구 화면에서 확인해 주세요.")
            }
        }
        val facts = JSONArray().apply {
            rows.take(MAX_LIST).forEach { row ->
                put(
                    AppChatLanguage.fact(
                        id = "recurring.template.${row.id}",
                        label = row.name,
                        value = "매월 ${row.monthlyDay}일 · ${won(row.amount)} · ${if (row.active) "사용 중" else "중지 예정/중지"}",
                    ),
                )
            }
        }
        return AppChatToolResult(answer, facts = facts, suggestedScreen = "TOOLS")
    }

    // Only active templates can be changed or stopped. A unique name found in the text wins, and a
    // sole active template is taken without asking. Otherwise every active template goes to
    // selection, which keeps at most MAX_OPTIONS of them. The question wording depends on whether
    // the draft is an update or a stop.
    private suspend fun chooseTemplate(text: String, pending: JSONObject): AppChatToolResult {
        val active = templates().filter { it.active }
        if (active.isEmpty()) {
            return AppChatToolResult("수정하거나 중지할 사용 중인 고정비가 없습니다.", suggestedScreen = "TOOLS")
        }
        val matched = active.filter { text.contains(it.name, ignoreCase = true) }
        return when {
            matched.size == 1 -> pending.put("candidate", templateJson(matched.single())).advance()
            active.size == 1 -> pending.put("candidate", templateJson(active.single())).advance()
            else -> selection(
                pending,
                active.map { templateJson(it) },
                active.map(::templateLabel),
                "어느 고정비를 ${if (pending.getString(FIELD_OPERATION) == OP_UPDATE) "수정" else "중지"}할까요?",
            )
        }
    }

    // Only the field named in the missing slot is parsed from the reply. When parsing fails the
    // field stays absent; because the slot is removed before advance, advance finds the same gap
    // and asks again with a fresh slot.
    private suspend fun answerMissing(text: String, old: JSONObject): AppChatToolResult {
        val pending = copy(old)
        when (old.getString(FIELD_MISSING)) {
            "name" -> createName(text)?.let { pending.put("name", it) }
            "amount" -> amount(text)?.let { pending.put("amount", it) }
            "monthly_day" -> monthlyDay(text)?.let { pending.put("monthly_day", it) }
            "update" -> applyUpdatePatch(text, pending)
            "payment_method" -> paymentMethod(text)?.let { pending.put("payment_method", it.name) }
        }
        pending.remove(FIELD_MISSING)
        return pending.advance()
    }

    // Accepts either a 1-based number matching a listed option or text containing exactly one
    // candidate's name; several name matches count as no match. A failed choice keeps the same
    // draft and re-offers the numbered options.
    private suspend fun selectCandidate(text: String, old: JSONObject): AppChatToolResult {
        val candidates = old.getJSONArray("candidates")
        val index = index(text)?.takeIf { it in 0 until candidates.length() }
        // Name matching is only tried when no valid number was given.
        val byName by lazy {
            (0 until candidates.length())
                .map { candidates.getJSONObject(it) }
                .filter { text.contains(it.getString("name"), ignoreCase = true) }
                .singleOrNull()
        }
        val chosen = index?.let(candidates::getJSONObject) ?: byName
        if (chosen == null) {
            return AppChatToolResult(
                answer = "목록에 있는 번호나 이름을 선택해 주세요.",
                pending = copy(old),
                options = selectionOptions(candidates.length()),
                suggestedScreen = "TOOLS",
            )
        }
        // The chosen candidate is copied through its JSON text, so the draft does not share the
        // object with the old list. The list and labels are removed so the stored state no longer
        // looks like a selection.
        return copy(old).put("candidate", JSONObject(chosen.toString())).apply {
            remove("candidates")
            remove("labels")
        }.advance()
    }

    // Only values the text names are overwritten, and the rest of the draft stays. For create, a
    // new name needs the explicit rename phrasing, so ordinary edit text does not rename the
    // draft. A new date replaces the start date for create and the effective month for update and
    // stop. The phase is dropped because advance sets it again.
    private suspend fun changeReview(text: String, old: JSONObject): AppChatToolResult {
        val pending = copy(old)
        when (old.getString(FIELD_OPERATION)) {
            OP_CREATE -> {
                explicitName(text)?.let { pending.put("name", it) }
                amount(text)?.let { pending.put("amount", it) }
                monthlyDay(text)?.let { pending.put("monthly_day", it) }
                bucket(text)?.let { pending.put("bucket", it.name) }
                explicitDate(text)?.let { pending.put("start_date", it.toString()) }
            }
            OP_UPDATE -> {
                applyUpdatePatch(text, pending)
                explicitDate(text)?.let { pending.put("effective_from_month", it.toString()) }
            }
            OP_DEACTIVATE -> explicitDate(text)?.let {
                pending.put("effective_from_month", it.toString())
            }
            OP_CONFIRM -> {
                amount(text)?.let { pending.put("amount", it) }
                paymentMethod(text)?.let { pending.put("payment_method", it.name) }
                memo(text)?.let { pending.put("memo", it) }
            }
        }
        pending.remove(FIELD_PHASE)
        return pending.advance()
    }

    // Decides the next step of any draft. The first absent required field, in the order listed for
    // the operation, is asked for; a complete draft is validated and shown for review. A confirm
    // draft's amount is not required because the planned amount is used when it is missing.
    private suspend fun JSONObject.advance(): AppChatToolResult {
        val nextMissing = when (getString(FIELD_OPERATION)) {
            OP_CREATE -> when {
                !has("name") -> "name"
                !has("amount") -> "amount"
                !has("monthly_day") -> "monthly_day"
                else -> null
            }
            OP_UPDATE -> when {
                !has("candidate") -> "candidate"
                !hasUpdate() -> "update"
                else -> null
            }
            OP_DEACTIVATE -> if (!has("candidate")) "candidate" else null
            OP_CONFIRM -> when {
                !has("candidate") -> "candidate"
                !has("payment_method") -> "payment_method"
                else -> null
            }
            else -> throw IllegalStateException("지원하지 않는 고정비 작업입니다.")
        }
        if (nextMissing != null) return missing(this, nextMissing)
        val preview = validateState(this)
        // An invalid complete draft still enters the review phase, but it shows only the error
        // with a cancel option. The user can then cancel or send an explicit change that fixes the
        // value.
        if (preview != null) {
            return AppChatToolResult(
                answer = preview,
                pending = copy(this).put(FIELD_PHASE, PHASE_REVIEW),
                options = listOf("취소"),
                suggestedScreen = "TOOLS",
            )
        }
        return renderReview(copy(this).put(FIELD_PHASE, PHASE_REVIEW))
    }

    // Builds the question for one missing field and stores the field name in the draft;
    // answerMissing later reads it to know what the next reply fills. Unknown field names get a
    // generic prompt.
    private fun missing(state: JSONObject, field: String): AppChatToolResult {
        val answer: String
        val options: List<String>
        when (field) {
            "name" -> {
                answer = "고정비 이름을 알려 주세요. 예: 월세"
                options = emptyList()
            }
            "amount" -> {
                answer = "매달 예정 금액을 알려 주세요."
                options = emptyList()
            }
            "monthly_day" -> {
                answer = "매월 며칠 예정인지 1일부터 31일 사이로 알려 주세요."
                options = emptyList()
            }
            "update" -> {
                answer = "바꿀 내용을 알려 주세요. 금액, 매월 일자, 이름 또는 매입/경비 분류를 바꿀 수 있어요."
                options = listOf("금액 변경", "매월 일자 변경", "이름 변경", "분류 변경", "취소")
            }
            "payment_method" -> {
                answer = "실제 지출의 결제수단을 골라 주세요."
                options = listOf("현금", "카드", "계좌이체", "취소")
            }
            else -> {
                answer = "필요한 값을 알려 주세요."
                options = emptyList()
            }
        }
        return AppChatToolResult(
            answer = answer,
            pending = copy(state).put(FIELD_PHASE, PHASE_MISSING).put(FIELD_MISSING, field),
            options = options.take(MAX_OPTIONS),
            suggestedScreen = "TOOLS",
        )
    }

    // Only the first MAX_OPTIONS candidates and labels are stored and shown, which keeps the draft
    // within the size validPending accepts. When more exist, the question asks for a more specific
    // name. Options are numbered from 1 to match how index reads replies.
    private fun selection(
        state: JSONObject,
        candidates: List<JSONObject>,
        labels: List<String>,
        question: String,
    ) = run {
        val stored = copy(state)
            .put(FIELD_PHASE, PHASE_SELECT)
            .put("candidates", JSONArray(candidates.take(MAX_OPTIONS)))
            .put("labels", JSONArray(labels.take(MAX_OPTIONS)))
        AppChatToolResult(
            question + if (candidates.size > MAX_OPTIONS) {
                " 이름을 더 구체적으로 말하면 다른 항목도 찾을 수 있어요."
            } else {
                ""
            },
            pending = stored,
            options = labels.take(MAX_OPTIONS).mapIndexed { index, label -> "${index + 1}번 · $label" },
            suggestedScreen = "TOOLS",
        )
    }

    // Re-shows the current step without changing it and is used when the reply is empty. For the
    // missing phase, the phase and slot are stripped first because missing puts them back.
    private fun renderPending(state: JSONObject): AppChatToolResult? = when (state.getString(FIELD_PHASE)) {
        PHASE_MISSING -> missing(
            copy(state).apply {
                remove(FIELD_PHASE)
                remove(FIELD_MISSING)
            },
            state.getString(FIELD_MISSING),
        )
        PHASE_SELECT -> {
            val labels = state.getJSONArray("labels")
            val list = (0 until labels.length()).map { "${it + 1}번 · ${labels.getString(it)}" }
            AppChatToolResult(
                answer = "선택하던 고정비 목록입니다.",
                pending = copy(state),
                options = list.take(MAX_OPTIONS),
                suggestedScreen = "TOOLS",
            )
        }
        PHASE_REVIEW -> renderReview(state)
        else -> AppChatToolResult("고정비 작업을 다시 시작해 주세요.", suggestedScreen = "TOOLS")
    }

    // Review text is built only from the draft, so it matches what commit will send. For a
    // confirmation the amount falls back to the planned amount and the memo to the item's name,
    // the same fallbacks commitOccurrence uses.
    private fun renderReview(state: JSONObject): AppChatToolResult {
        val answer = when (state.getString(FIELD_OPERATION)) {
            OP_CREATE -> "다음 고정비 예정을 등록할까요? 아직 지출에는 반영되지 않습니다.\n${templateDraftLines(state)}"
            OP_UPDATE -> "${state.getJSONObject("candidate").getString("name")} 고정비를 " +
                "${state.getString("effective_from_month")}부터 바꿀까요? 이전 달 계획은 유지됩니다.\n" +
                updatedTemplateLines(state)
            OP_DEACTIVATE -> "${state.getJSONObject("candidate").getString("name")} 고정비를 " +
                "${state.getString("effective_from_month")}부터 중지할까요? 이전 달 계획은 유지됩니다."
            OP_CONFIRM -> {
                val candidate = state.getJSONObject("candidate")
                "${candidate.getString("date")} ${candidate.getString("name")} 예정을 실제 지출로 기록할까요?\n" +
                    "- 실제 금액: ${won(state.optLong("amount", candidate.getLong("planned_amount")))}\n" +
                    "- 결제수단: ${PaymentMethod.valueOf(state.getString("payment_method")).label()}\n" +
                    "- 메모: ${state.optString("memo", candidate.getString("name"))}\n" +
                    "확인하면 장부에 한 번만 반영됩니다."
            }
            else -> error("지원하지 않는 고정비 검토입니다.")
        }
        val confirmLabel = when (state.getString(FIELD_OPERATION)) {
            OP_CREATE -> "확인하고 등록"
            OP_CONFIRM -> "확인하고 저장"
            else -> "확인하고 변경"
        }
        return AppChatToolResult(
            answer,
            pending = copy(state),
            options = listOf(confirmLabel, "취소"),
            suggestedScreen = "TOOLS",
        )
    }

    // Cancellation is rethrown so coroutine cancellation is not turned into a failure reply. Every
    // other error becomes a review reply through commitFailure, including a null API response
    // caught by requireNotNull and an unknown confirm status.
    private suspend fun commit(state: JSONObject): AppChatToolResult = try {
        when (state.getString(FIELD_OPERATION)) {
            OP_CREATE -> commitCreate(state)
            OP_UPDATE -> commitUpdate(state)
            OP_DEACTIVATE -> commitDeactivate(state)
            OP_CONFIRM -> commitOccurrence(state)
            else -> error("지원하지 않는 고정비 작업입니다.")
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        commitFailure(error, state)
    }

    // Sends the draft as a new template with the id fixed when the draft began. The reply is built
    // from the saved template the API returns, not from the draft.
    private suspend fun commitCreate(state: JSONObject): AppChatToolResult {
        val request = RecurringTemplateInput(
            templateId = state.getString("template_id"),
            name = state.getString("name"),
            amount = state.getLong("amount"),
            bucket = ExpenseBucket.valueOf(state.getString("bucket")),
            monthlyDay = state.getInt("monthly_day"),
            startDate = state.getString("start_date"),
        )
        val response = requireNotNull(api.handle(TEMPLATES_ROUTE, "POST", request.toWire()))
        val saved = RecurringTemplate.parse(response)
        return AppChatToolResult(
            answer = "${saved.name} 고정비 예정을 등록했습니다. 실제 지출은 예정 건에서 다시 확인해야 반영됩니다.",
            facts = templateFacts(saved),
            suggestedScreen = "TOOLS",
        )
    }

    // Each new_* value falls back to the candidate's current value, so only the named fields
    // change. The candidate's version is sent as expectedVersion; a failure whose message mentions
    // a change is handled by the reload in commitFailure.
    private suspend fun commitUpdate(state: JSONObject): AppChatToolResult {
        val old = state.getJSONObject("candidate")
        val request = RecurringTemplateInput(
            name = state.optString("new_name", old.getString("name")),
            amount = state.optLong("new_amount", old.getLong("amount")),
            bucket = ExpenseBucket.valueOf(state.optString("new_bucket", old.getString("bucket"))),
            monthlyDay = state.optInt("new_monthly_day", old.getInt("monthly_day")),
            startDate = old.getString("start_date"),
            effectiveFromMonth = state.getString("effective_from_month"),
            expectedVersion = old.getInt("version"),
        )
        val response = requireNotNull(
            api.handle(
                "$TEMPLATES_ROUTE/${old.getString("id")}",
                "PUT",
                request.toWire(),
            ),
        )
        val saved = RecurringTemplate.parse(response)
        return AppChatToolResult(
            answer = "${saved.name} 고정비 예정을 ${saved.effectiveFromMonth}부터 변경했습니다. 이전 달 계획과 실제 지출은 바뀌지 않았습니다.",
            facts = templateFacts(saved),
            suggestedScreen = "TOOLS",
        )
    }

    // Stopping sends only the expected version and the effective month, as a hand-built JSON body,
    // to the template's deactivate route.
    private suspend fun commitDeactivate(state: JSONObject): AppChatToolResult {
        val old = state.getJSONObject("candidate")
        val request = JSONObject()
            .put("expected_version", old.getInt("version"))
            .put("effective_from_month", state.getString("effective_from_month"))
        val response = requireNotNull(
            api.handle(
                "$TEMPLATES_ROUTE/${old.getString("id")}/deactivate",
                "POST",
                request.toString(),
            ),
        )
        val saved = RecurringTemplate.parse(response)
        return AppChatToolResult(
            answer = "${saved.name} 고정비 예정을 ${saved.effectiveFromMonth}부터 중지하도록 저장했습니다.",
            facts = templateFacts(saved),
            suggestedScreen = "TOOLS",
        )
    }

    // The request, document and payment event ids are written into the draft object itself before
    // the call. If the call fails, the review built by commitFailure keeps them, so confirming
    // again resends the same ids rather than new ones. The business date is the occurrence date.
    private suspend fun commitOccurrence(state: JSONObject): AppChatToolResult {
        val candidate = state.getJSONObject("candidate")
        state.ensureCommitIds()
        val request = RecurringOccurrenceConfirmation(
            requestId = state.getString("request_id"),
            templateId = candidate.getString("template_id"),
            occurrenceDate = candidate.getString("date"),
            expectedTemplateVersion = candidate.getInt("template_version"),
            documentId = state.getString("document_id"),
            paymentEventId = state.getString("payment_event_id"),
            grossAmount = state.optLong("amount", candidate.getLong("planned_amount")),
            paymentMethod = PaymentMethod.valueOf(state.getString("payment_method")),
            businessDate = candidate.getString("date"),
            memo = state.optString("memo", candidate.getString("name")),
        )
        val response = requireNotNull(api.handle(OCCURRENCE_CONFIRM_ROUTE, "POST", request.toWire()))
        // APPLIED means the expense was written, while DUPLICATE and ALREADY_RECORDED both end the
        // flow without a new expense. Any other status throws, and commit turns that into a
        // failure reply.
        val answer = when (response.getString("status")) {
            "APPLIED" -> "${candidate.getString("name")} 고정비 예정을 실제 지출로 기록했습니다."
            "DUPLICATE", "ALREADY_RECORDED" ->
                "이 고정비 예정은 이미 실제 지출로 기록되어 있어 다시 반영하지 않았습니다."
            else -> error("지원하지 않는 고정비 확정 결과입니다.")
        }
        return AppChatToolResult(
            answer = answer,
            facts = JSONArray().put(
                AppChatLanguage.fact(
                    id = "recurring.expense.${response.getString("document_id")}",
                    label = "기록한 고정비",
                    value = won(request.grossAmount),
                    unit = "KRW",
                ),
            ),
            suggestedScreen = "EXPENSES",
        )
    }

    // A change is detected by the word changed anywhere in the error message, ignoring case. For
    // update and stop drafts, the rebuilt review keeps any pending new_* values on top of the
    // latest candidate, so confirming sends them with the new version. If the template is no
    // longer listed, the general message path below runs instead.
    private suspend fun commitFailure(error: Throwable, state: JSONObject): AppChatToolResult {
        val detail = error.message.orEmpty()
        val changed = detail.lowercase(Locale.ROOT).contains("changed")
        // A version conflict on a template reloads the latest copy and asks again.
        if (changed && state.getString(FIELD_OPERATION) in setOf(OP_UPDATE, OP_DEACTIVATE)) {
            val candidateId = state.getJSONObject("candidate").getString("id")
            templates().firstOrNull { it.id == candidateId }?.let { latest ->
                val rebuilt = copy(state)
                    .put("candidate", templateJson(latest))
                    .put(FIELD_PHASE, PHASE_REVIEW)
                renderReview(rebuilt).let {
                    return it.copy(
                        answer = "다른 화면에서 고정비가 바뀌었습니다. 최신 version ${latest.version}" +
                            "을 기준으로 다시 확인해 주세요.\n${it.answer}",
                    )
                }
            }
        }
        // Messages are matched in order: a keyword from the license failure, then a change, then a
        // pending or recovery word. Any other error shows its own message, or a generic one when
        // the message is blank. Every reply keeps the draft in review, so the user can confirm
        // again or cancel.
        val answer = when {
            detail.contains("사용권") ->
                "지금은 기기 승인과 사용권을 확인할 수 없어 저장하지 않았습니다."
            changed ->
                "고정비가 다른 화면에서 변경되어 저장하지 않았습니다. 목록을 새로 확인한 뒤 다시 시도해 주세요."
            detail.lowercase(Locale.ROOT).contains("pending") || detail.contains("복구") ->
                "이전 장부 변경을 먼저 복구한 뒤 다시 확인해 주세요."
            else -> detail.ifBlank { "고정비 작업을 저장하지 못했습니다." }
        }
        val review = renderReview(copy(state).put(FIELD_PHASE, PHASE_REVIEW))
        return review.copy(answer = "$answer\n${review.answer}")
    }

    /** Returns the message of the first failed check, or null when the draft is valid. */
    private fun validateState(state: JSONObject): String? = runCatching {
        // Checks run in order and the first thrown exception decides the message; a missing key
        // throws from getString, and its message is returned as well. Update checks only the new
        // values present, plus the effective month.
        when (state.getString(FIELD_OPERATION)) {
            OP_CREATE -> {
                require(state.getString("name").length in 1..120) {
                    "고정비 이름은 1~120자로 입력해 주세요."
                }
                require(state.getLong("amount") in 1..MAX_AMOUNT) {
                    "고정비 금액은 1원 이상 999,999,999,999원 이하로 입력해 주세요."
                }
                require(state.getInt("monthly_day") in 1..31) {
                    "매월 일자는 1일부터 31일 사이로 입력해 주세요."
                }
                // Parsing only proves that start_date is a real ISO date; the parsed value is
                // discarded.
                LocalDate.parse(state.getString("start_date"))
            }
            OP_UPDATE -> {
                state.optString("new_name").takeIf(String::isNotBlank)?.let {
                    require(it.length <= 120)
                }
                if (state.has("new_amount")) {
                    val amount = state.getLong("new_amount")
                    require(amount in 1..MAX_AMOUNT)
                }
                if (state.has("new_monthly_day")) require(state.getInt("new_monthly_day") in 1..31)
                validateFutureMonth(state.getString("effective_from_month"))
            }
            OP_DEACTIVATE -> validateFutureMonth(state.getString("effective_from_month"))
            OP_CONFIRM -> {
                if (state.has("amount")) require(state.getLong("amount") in 1..MAX_AMOUNT)
                // valueOf throws for any name outside the enum, so an unknown payment method fails
                // here.
                PaymentMethod.valueOf(state.getString("payment_method"))
                // The memo limit applies to the value commit would send, which is the item's name
                // when no memo was given.
                require(
                    state.optString(
                        "memo",
                        state.getJSONObject("candidate").getString("name"),
                    ).length <= 2_000,
                )
            }
            else -> Unit
        }
    }.exceptionOrNull()?.message?.ifBlank { "고정비 입력값을 확인해 주세요." }

    // Accepts only the first day of a month, from next month on. With today in mid-May the
    // earliest accepted value is June 1; May 1 fails as too early and June 15 fails as not a first
    // day.
    private fun validateFutureMonth(value: String) {
        val month = LocalDate.parse(value)
        require(
            month.dayOfMonth == 1 &&
                !month.isBefore(today().withDayOfMonth(1).plusMonths(1)),
        ) {
            "변경·중지는 다음 달 이후의 월 1일부터 적용해 주세요."
        }
    }

    private fun JSONObject.hasUpdate(): Boolean = listOf(
        "new_name",
        "new_amount",
        "new_monthly_day",
        "new_bucket",
    ).any(::has)

    // Fetches every template, active or not, and callers do the filtering. A null response fails
    // through requireNotNull.
    private suspend fun templates(): List<RecurringTemplate> {
        val response = requireNotNull(api.handle(TEMPLATES_ROUTE, "GET", null))
        val values = response.getJSONArray("templates")
        return (0 until values.length()).map { RecurringTemplate.parse(values.getJSONObject(it)) }
    }

    // The period bounds go into the query as ISO dates from LocalDate.toString.
    private suspend fun occurrences(
        from: LocalDate,
        to: LocalDate,
    ): List<RecurringOccurrence> = RecurringOccurrence.parseList(
        requireNotNull(api.handle("$OCCURRENCES_ROUTE?from=$from&to=$to", "GET", null)),
    )

    // The first ISO date in the text starts the period and the second, if any, ends it, so a
    // single date gives a one-day period. Without dates the period starts on the first of the
    // current month and runs to month end. With an upcoming cue it runs for three months: in May
    // that is May 1 to July 31. An impossible calendar date throws from parseDate.
    private fun occurrencePeriod(text: String): Pair<LocalDate, LocalDate> {
        val explicit = ISO_DATE.findAll(text).map { parseDate(it.value) }.toList()
        if (explicit.isNotEmpty()) return explicit.first() to (explicit.getOrNull(1) ?: explicit.first())
        val start = today().withDayOfMonth(1)
        val end = if (Regex("다가오는|앞으로|다음\\s*3개월").containsMatchIn(text)) {
            start.plusMonths(3).minusDays(1)
        } else {
            YearMonth.from(start).atEndOfMonth()
        }
        return start to end
    }

    // An explicit date wins. Otherwise a next-month cue starts on the first of next month, and
    // anything else starts today.
    private fun startDate(text: String): LocalDate = explicitDate(text) ?: if (Regex("다음\\s*달부터").containsMatchIn(text)) {
        today().withDayOfMonth(1).plusMonths(1)
    } else {
        today()
    }

    // An explicit date is returned as written, so a day other than the first is rejected later by
    // validateFutureMonth. A bare month number picks the next first of that month not before next
    // month: with today in November, 3월 gives March 1 of next year while 12월 gives December 1 of
    // this year. With neither, the first of next month is used.
    private fun effectiveMonth(text: String): LocalDate {
        explicitDate(text)?.let { return it }
        val month = Regex("""(?<![0-9])(1[0-2]|[1-9])월(?:부터)?""").find(text)
            ?.groupValues?.get(1)?.toIntOrNull()
        if (month != null) {
            val next = today().withDayOfMonth(1).plusMonths(1)
            val withinYear = LocalDate.of(today().year, month, 1)
            return if (withinYear.isBefore(next)) withinYear.plusYears(1) else withinYear
        }
        return today().withDayOfMonth(1).plusMonths(1)
    }

    private fun explicitDate(text: String): LocalDate? =
        ISO_DATE.find(text)?.let { parseDate(it.value) }

    // Turns a calendar error into an IllegalArgumentException with a user-facing message. The
    // regex only checks the digit shape, so an impossible day reaches this parse.
    private fun parseDate(value: String): LocalDate = try {
        LocalDate.parse(value)
    } catch (error: DateTimeParseException) {
        throw IllegalArgumentException("날짜는 실제 달력의 YYYY-MM-DD로 입력해 주세요.", error)
    }

    private fun amount(text: String): Long? {
        // Only the first money phrase counts. Commas are dropped, 억, 만 or 천 scale the number and
        // digits after the unit are added, so "1.5만원" gives 15000 and "12만5000원" 125000.
        val match = MONEY.findAll(text).firstOrNull() ?: return null
        val raw = match.groupValues[1].replace(",", "")
        val multiplier = when (match.groupValues[2]) {
            "억" -> BigDecimal("100000000")
            "만" -> BigDecimal("10000")
            "천" -> BigDecimal("1000")
            else -> BigDecimal.ONE
        }
        // A fraction left after scaling, as in 1.5원, makes toBigIntegerExact throw. A result of
        // zero or above MAX_AMOUNT is dropped. Each of these yields null rather than an amount.
        return runCatching {
            BigDecimal(raw).multiply(multiplier).add(BigDecimal(match.groupValues[3].replace(",", "").ifEmpty { "0" }))
                .toBigIntegerExact().longValueExact()
        }.getOrNull()?.takeIf { it in 1..MAX_AMOUNT }
    }

    // Either the 매월 or 매달 form or a bare number before 일 matches, and the first non-empty group is
    // the day. So 매월 25일 and 25일마다 both give 25, while a day above 31 gives null.
    private fun monthlyDay(text: String): Int? {
        val match = MONTHLY_DAY.find(text) ?: return null
        return match.groupValues.drop(1).firstOrNull { it.isNotBlank() }?.toIntOrNull()
            ?.takeIf { it in 1..31 }
    }

    // Checked in order, so text naming both cash and card gives cash.
    private fun paymentMethod(text: String) = when {
        text.contains("현금") -> PaymentMethod.CASH
        text.contains("카드") -> PaymentMethod.CARD
        Regex("계좌\\s*이체|이체").containsMatchIn(text) -> PaymentMethod.TRANSFER
        else -> null
    }

    // Purchase words are tested first, so text with both kinds of word gives PURCHASE. A null
    // result lets callers keep their default or current bucket.
    private fun bucket(text: String) = when {
        Regex("매입|재료|상품").containsMatchIn(text) -> ExpenseBucket.PURCHASE
        Regex("경비|운영비").containsMatchIn(text) -> ExpenseBucket.OPERATING_EXPENSE
        else -> null
    }

    // An explicit rename phrase wins, then the first known name found in the text. Otherwise the
    // name is whatever is left after dates, money phrases, day phrases, topic and create cue words
    // and request endings are blanked out, with one trailing particle and edge punctuation
    // removed. An empty or over-120-character result gives null, which makes advance ask for the
    // name.
    private fun createName(text: String): String? {
        explicitName(text)?.let { return it }
        KNOWN_NAMES.firstOrNull { text.contains(it) }?.let { return it }
        return ISO_DATE.replace(text, " ")
            .replace(MONEY, " ")
            .replace(MONTHLY_DAY, " ")
            .replace(RECURRING_TOPIC, " ")
            .replace(CREATE_CUE, " ")
            .replace(Regex("매입|경비|운영비|다음\\s*달부터|오늘부터|(?:해|어)?\\s*(?:줘|주세요|줄래)"), " ")
            .replace(Regex("(?:으로|로|을|를|은|는|이|가)$"), "")
            .trim()
            .replace(Regex("\\s+"), " ")
            .trim(' ', '.', '!', '?', '？')
            .takeIf { it.isNotEmpty() && it.length <= 120 }
    }

    // Puts only the changes the text names into the update draft: a new name, amount, monthly day
    // or bucket. Text naming none of them leaves the draft as it was, so advance() asks again.
    private fun applyUpdatePatch(text: String, pending: JSONObject) {
        explicitName(text)?.let { pending.put("new_name", it) }
        amount(text)?.let { pending.put("new_amount", it) }
        monthlyDay(text)?.let { pending.put("new_monthly_day", it) }
        bucket(text)?.let { pending.put("new_bucket", it.name) }
    }

    // Needs a name keyword before the value and a change verb after 으로 or 로. Optional quotes
    // around the value are left out of the captured name.
    private fun explicitName(text: String): String? = Regex(
        """(?:이름|고정비\s*이름|고정비명)\s*(?:은|는|을|를|:)?\s*[‘'"“]?(.+?)[’'"”]?\s*(?:으로|로)\s*(?:변경|수정|바꿔)""",
    ).find(text)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() && it.length <= 120 }

    // The memo runs to the end of the text after a memo keyword. Optional quotes and a trailing
    // record or save phrase are left out.
    private fun memo(text: String): String? = Regex(
        """(?:메모|내용)\s*(?:는|은|:)?\s*[‘'"“]?(.+?)[’'"”]?\s*(?:으로|로)?\s*(?:기록|저장|해줘|해주세요)?$""",
    ).find(text)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() && it.length <= 2_000 }

    // Name containment ignores case, and several matching items can be returned.
    private fun matchingOccurrences(text: String, rows: List<RecurringOccurrence>): List<RecurringOccurrence> =
        rows.filter { text.contains(it.name, ignoreCase = true) }

    // All three checks must hold: a planned-item cue, a record-as-expense cue, and no negative or
    // question form.
    private fun isOccurrenceConfirmation(text: String) =
        OCCURRENCE_CUE.containsMatchIn(text) &&
            CONFIRM_EXPENSE_CUE.containsMatchIn(text) &&
            !AppChatLanguage.isNegativeOrQuestion(text)

    // A calculator answer always counts as another topic. Otherwise any recurring topic word keeps
    // the text in this draft; only without one do other-topic words or a ledger request move it
    // away.
    private fun looksLikeAnotherTopic(text: String): Boolean = when {
        ChatCalculator.answer(text) != null -> true
        RECURRING_TOPIC.containsMatchIn(text) -> false
        else -> OTHER_TOPIC.containsMatchIn(text) || looksLikeLedgerRequest(text)
    }
    private fun looksLikeLedgerRequest(text: String) =
        LEDGER_TOPIC.containsMatchIn(text) && LEDGER_REQUEST_CUE.containsMatchIn(text)

    // The whole reply must be digits, optionally followed by 번 or 번 선택. The 1-based number becomes
    // 0-based, so 2번 gives 1 and 0 gives -1, which the range check in selectCandidate rejects.
    private fun index(text: String): Int? {
        val match = Regex("^(?:([0-9]+)\\s*번(?:\\s*선택)?|([0-9]+))$").matchEntire(text.trim())
        return match?.groupValues?.drop(1)?.firstOrNull { it.isNotBlank() }?.toIntOrNull()?.minus(1)
    }

    // Only missing ids are added, so repeated confirmations of the same draft reuse them.
    private fun JSONObject.ensureCommitIds() {
        if (!has("request_id")) put("request_id", newCanonicalId())
        if (!has("document_id")) put("document_id", newCanonicalId())
        if (!has("payment_event_id")) put("payment_event_id", newCanonicalId())
    }

    // The generated id must already be in canonical lowercase UUID form. UUID.fromString plus
    // toString rebuilds it, and any other form fails require.
    private fun newCanonicalId(): String = newId().also {
        require(UUID.fromString(it).toString() == it) { "고정비 식별자가 올바르지 않습니다." }
    }

    private fun base(operation: String): JSONObject =
        JSONObject().put(FIELD_TOOL, TOOL_KEY).put(FIELD_OPERATION, operation)

    // Copies through JSON text, so every returned draft is independent of the input object, nested
    // candidates and lists included.
    private fun copy(value: JSONObject): JSONObject = JSONObject(value.toString())

    private fun selectionOptions(size: Int): List<String> =
        (1..minOf(size, MAX_OPTIONS)).map { "${it}번" }

    // Formats with Korean digit grouping, so 125000 becomes 125,000원.
    private fun won(value: Long): String = NumberFormat
        .getIntegerInstance(Locale.KOREA)
        .format(value) + "원"

    private fun PaymentMethod.label() = when (this) {
        PaymentMethod.CASH -> "현금"
        PaymentMethod.CARD -> "카드"
        PaymentMethod.TRANSFER -> "계좌이체"
    }

    // Every state other than RECORDED is shown as planned.
    private fun stateLabel(value: String) = if (value == "RECORDED") "기록됨" else "예정"

    private fun templateLabel(value: RecurringTemplate) =
        "${value.name} · 매월 ${value.monthlyDay}일 · ${won(value.amount)} · " +
            if (value.active) "사용 중" else "중지 예정/중지"

    private fun occurrenceLabel(value: RecurringOccurrence) =
        "${value.date} · ${value.name} · ${won(value.plannedAmount)} · ${stateLabel(value.state)}"

    // Facts for a saved template carry its amount and monthly day under ids built from the
    // template id.
    private fun templateFacts(value: RecurringTemplate): JSONArray = JSONArray()
        .put(
            AppChatLanguage.fact(
                id = "recurring.template.${value.id}.amount",
                label = "예정 금액",
                value = value.amount.toString(),
                unit = "KRW",
            ),
        )
        .put(
            AppChatLanguage.fact(
                id = "recurring.template.${value.id}.day",
                label = "매월 일자",
                value = value.monthlyDay.toString(),
                unit = "DAY",
            ),
        )

    // The keys written here are the ones commitUpdate, updatedTemplateLines, renderReview and
    // commitFailure read back from the candidate, so renaming any of them breaks those readers.
    private fun templateJson(value: RecurringTemplate): JSONObject = JSONObject()
        .put("id", value.id)
        .put("name", value.name)
        .put("amount", value.amount)
        .put("bucket", value.bucket.name)
        .put("monthly_day", value.monthlyDay)
        .put("start_date", value.startDate)
        .put("active", value.active)
        .put("version", value.version)
        .put("effective_from_month", value.effectiveFromMonth)

    // commitOccurrence reads template_id, date, template_version, name and planned_amount back
    // from this object.
    private fun occurrenceJson(value: RecurringOccurrence): JSONObject = JSONObject()
        .put("template_id", value.templateId)
        .put("date", value.date)
        .put("template_version", value.templateVersion)
        .put("name", value.name)
        .put("planned_amount", value.plannedAmount)
        .put("bucket", value.bucket.name)
        .put("state", value.state)

    // Lists the create draft for review. Any bucket value other than PURCHASE is shown as an
    // expense.
    private fun templateDraftLines(state: JSONObject) = listOf(
        "- 이름: ${state.getString("name")}",
        "- 예정 금액: ${won(state.getLong("amount"))}",
        "- 매월 일자: ${state.getInt("monthly_day")}일",
        "- 시작일: ${state.getString("start_date")}",
        "- 분류: ${if (state.getString("bucket") == "PURCHASE") "매입" else "경비"}",
    ).joinToString("\n")

    // Each line shows the old value and the new value, and the new value falls back to the old
    // one, so an unchanged field shows the same value on both sides. The bucket line shows only
    // the resulting bucket.
    private fun updatedTemplateLines(state: JSONObject): String {
        val old = state.getJSONObject("candidate")
        return listOf(
            "- 이름: ${old.getString("name")} → ${state.optString("new_name", old.getString("name"))}",
            "- 예정 금액: ${won(old.getLong("amount"))} → ${won(state.optLong("new_amount", old.getLong("amount")))}",
            "- 매월 일자: ${old.getInt("monthly_day")}일 → ${state.optInt("new_monthly_day", old.getInt("monthly_day"))}일",
            "- 분류: ${if (state.optString("new_bucket", old.getString("bucket")) == "PURCHASE") "매입" else "경비"}",
        ).joinToString("\n")
    }

    // Checks the shape a resumed draft needs before any phase handler reads it. That means a known
    // operation and phase, a known missing slot, and for selection a candidate list of 1 to
    // MAX_OPTIONS entries with one label each. Any missing key also fails the check through
    // runCatching.
    private fun JSONObject.validPending(): Boolean = runCatching {
        require(getString(FIELD_TOOL) == TOOL_KEY)
        require(getString(FIELD_OPERATION) in OPERATIONS)
        require(getString(FIELD_PHASE) in PHASES)
        if (getString(FIELD_PHASE) == PHASE_MISSING) {
            require(getString(FIELD_MISSING) in MISSING_FIELDS)
        }
        if (getString(FIELD_PHASE) == PHASE_SELECT) {
            val candidates = getJSONArray("candidates")
            require(candidates.length() in 1..MAX_OPTIONS)
            require(getJSONArray("labels").length() == candidates.length())
        }
    }.isSuccess

    // The field names and phase values here are stored in pending drafts, so changing one makes
    // drafts built with the old value fail validPending.
    private companion object {
        const val TOOL_KEY = "recurring-expense-v1"
        const val FIELD_TOOL = "tool"
        const val FIELD_OPERATION = "operation"
        const val FIELD_PHASE = "phase"
        const val FIELD_MISSING = "missing"
        const val TEMPLATES_ROUTE = "/api/v1/recurring/templates"
        const val OCCURRENCES_ROUTE = "/api/v1/recurring/occurrences"
        const val OCCURRENCE_CONFIRM_ROUTE = "/api/v1/recurring/occurrences/confirm"
        const val OP_CREATE = "CREATE"
        const val OP_UPDATE = "UPDATE"
        const val OP_DEACTIVATE = "DEACTIVATE"
        const val OP_CONFIRM = "CONFIRM_OCCURRENCE"
        const val PHASE_MISSING = "MISSING"
        const val PHASE_SELECT = "SELECT"
        const val PHASE_REVIEW = "REVIEW"
        /**
         * MAX_LIST caps listed rows and facts; MAX_OPTIONS caps selection candidates and reply
         * options.
         */
        const val MAX_LIST = 30
        const val MAX_OPTIONS = 6
        const val MAX_AMOUNT = 999_999_999_999L
        val OPERATIONS = setOf(
            OP_CREATE,
            OP_UPDATE,
            OP_DEACTIVATE,
            OP_CONFIRM,
        )
        val PHASES = setOf(
            PHASE_MISSING,
            PHASE_SELECT,
            PHASE_REVIEW,
        )
        val MISSING_FIELDS = setOf(
            "name",
            "amount",
            "monthly_day",
            "payment_method",
            "update",
        )
        /**
         * Cue patterns are matched anywhere in the text with containsMatchIn, so they also match
         * inside longer words.
         */
        val RECURRING_TOPIC = Regex("""고정비|반복\s*지출|정기\s*지출|매달|매월""")
        val CREATE_CUE = Regex("등록|추가|설정|만들|잡아")
        val UPDATE_CUE = Regex("수정|변경|바꿔|바꾸")
        val DEACTIVATE_CUE = Regex("중지|해제|종료|비활성|그만")
        val LIST_CUE = Regex("목록|조회|보여|알려|뭐|어떤|예정|다가오는")
        val OCCURRENCE_CUE = Regex("예정|이번\\s*달|다가오는")
        val CONFIRM_EXPENSE_CUE = Regex("지출\\s*(?:로)?\\s*(?:기록|저장|확정|반영)|실제\\s*지출|처리해")
        val NEW_OPERATION_CUE = Regex(
            "등록|추가|수정|변경|중지|해제|종료|지출\\s*(?:로)?\\s*(?:기록|확정)",
        )
        val OTHER_TOPIC = Regex(
            "매출|외상|수금|고객|거래처|사업자등록|영수증|부가세|소득세|세금|설정|글씨|테마|백업|내보내기",
        )
        val LEDGER_TOPIC = Regex("매출|지출|경비|장부")
        val LEDGER_REQUEST_CUE = Regex(
            "오늘|어제|이번\\s*(?:주|달)|지난\\s*(?:주|달)|얼마|목록|내역|조회|합계|요약|저장|등록|기록|입력|추가",
        )
        /**
         * The lookarounds stop a date from being taken out of a longer run of digits. Only the
         * shape is checked here; parseDate checks the calendar.
         */
        val ISO_DATE = Regex("(?<![0-9])\\d{4}-\\d{2}-\\d{2}(?![0-9])")
        /**
         * Group 1 is the number, with commas and one decimal part allowed; group 2 is an optional
         * 억, 만 or 천 unit; group 3 holds digits after that unit. The phrase must end in 원.
         */
        val MONEY = Regex("(?<![0-9])([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*(?:(억|만|천)([0-9][0-9,]*)?)?\\s*원")
        /**
         * Group 1 catches a day after 매달 or 매월. Group 2 catches a bare day before 일, with an
         * optional 에 and repeat words after it.
         */
        val MONTHLY_DAY = Regex(
            "(?:매달|매월)\\s*(?:마다\\s*)?([0-9]{1,2})일|(?<![0-9])([0-9]{1,2})일(?:에)?(?:\\s*(?:마다|매달|매월))?",
        )
        /**
         * Checked in list order by createName, so the first listed name found in the text wins.
         */
        val KNOWN_NAMES = listOf(
            "월세",
            "임차료",
            "관리비",
            "보험료",
            "구독료",
            "통신비",
            "렌탈료",
            "수수료",
            "인건비",
            "급여",
        )
    }
}
