/*
 * Turns Korean chat messages into ledger actions and customer lookups, one turn at a time. All
 * progress lives in a JSON state object that comes back on the next turn. `begin` matches keywords
 * to pick an operation and builds a draft from the message. `resume` sends a follow-up answer to
 * the current phase: a missing field, a numbered choice, or a review. `advance` decides the next
 * question or shows the review. `commit` runs only on a confirm in review; it rechecks the stored
 * versions against current data and then calls the repository.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.CollectionRecord
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.OpeningAccount
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.data.TaxDetails
import com.valtavia.daybook.data.currentBusinessDate
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * The instance keeps no conversation data between turns; each call rebuilds its work from the
 * state passed in. `mayWrite` is checked only when saving, and by default it always allows.
 */
internal class LedgerAppChatTool(
    private val repository: LedgerRepository,
    private val db: LedgerDatabase,
    private val mayWrite: () -> Boolean = { true },
) : AppChatTool {
    // `base` writes the literal "ledger" into every draft, which equals `KEY`, so `handle` picks
    // those drafts back up as pending.
    override val key = KEY

    // A pending state whose "tool" is another value is ignored, and the text is handled as a new
    // request. Only `DateTimeParseException` is caught here. It comes from `LocalDate.parse` on
    // either path.
    override suspend fun handle(input: AppChatToolInput): AppChatToolResult? {
        val pending = input.pending?.takeIf { it.optString("tool") == KEY }
        return try {
            if (pending != null) resume(input.text, pending) else begin(input.text)
        } catch (error: DateTimeParseException) {
            // A text such as one with month-day "-02-30" passes the date regex but fails parsing.
            // The reply keeps the state from before this turn (null on a fresh request), so the
            // user can answer again.
            AppChatToolResult("날짜를 실제 있는 날짜로 yyyy-mm-dd 형식에 맞춰 입력해 주세요.", pending = pending)
        }
    }

    // Returns null to decline, so the message is left for other tools. The order of checks matters
    // because predicates overlap. For example, "매출 취소 3만원" satisfies both `isReversal` and
    // `isSale`, and reversal is tested first so it wins. Listing and detail queries come first and
    // return answers directly, without building a draft.
    private suspend fun begin(raw: String): AppChatToolResult? {
        val text = raw.trim()
        // Messages that mention receipts or other evidence are never drafted here.
        if (text.isEmpty() || mentionsEvidence(text)) return null
        return when {
            isCustomerList(text) -> customerList()
            isCustomerDetail(text) -> customerDetail(text)
            isReversal(text) -> beginReversal(text)
            isOpening(text) -> beginOpening(text)
            isCollection(text) -> beginCollection(text)
            isCustomerCreate(text) -> beginCustomerCreate(text)
            isCustomerUpdate(text) -> beginCustomerUpdate(text)
            isExpense(text) -> beginExpense(text)
            isSale(text) -> beginSale(text)
            else -> null
        }
    }

    // Checks run in a fixed order. Empty text repeats the current prompt. A cancel drops the
    // state. Calculator input and off-topic words are declined. A newly recognised ledger intent
    // restarts the flow, unless the text is also a confirm. Only after all that is the
    // phase-specific handler used.
    private suspend fun resume(raw: String, state: JSONObject): AppChatToolResult? {
        val text = raw.trim()
        if (text.isEmpty()) return replay(state)
        if (AppChatLanguage.isCancel(text)) return AppChatToolResult("작업을 취소했습니다.")
        // Only whether the calculator can answer matters; its answer is discarded and the turn is
        // declined.
        ChatCalculator.answer(text)?.let { return null }
        // A confirm phrase that also looks like a new intent is still treated as a confirm.
        // Otherwise, saying yes in review could start a new draft.
        if (recognizeIntent(text) && !AppChatLanguage.isConfirm(text)) return begin(text)
        if (looksLikeAnotherTopic(text)) return null
        // Each phase reads different keys: "MISSING" needs "missing", "SELECT" needs "candidates",
        // and "REVIEW" needs a complete draft. An unknown phase is declined.
        return when (state.optString("phase")) {
            "MISSING" -> answerMissing(text, state)
            "SELECT" -> selectCandidate(text, state)
            "REVIEW" -> when {
                AppChatLanguage.isConfirm(text) -> commit(state)
                // If the change wording is recognised but no field value can be read from it, the
                // review state is returned unchanged together with an example prompt.
                AppChatLanguage.isExplicitChange(text) ->
                    reviseReview(text, state) ?: AppChatToolResult(
                        "어느 필드를 바꿀지 알려 주세요. 예: ‘금액 2만원으로 바꿔줘’, ‘현금으로 바꿔줘’. " +
                            "현재 초안은 저장하지 않았습니다.",
                        state,
                        REVIEW_OPTIONS,
                    )
                else -> null
            }
            else -> null
        }
    }

    // Fills a sale draft from one message. Example: "외상 5만원 매출" gives amount 50000, received 0 and
    // method null. "매출 5만원 3만원 받았어 카드" gives amount 50000, received 30000 and method CARD. "매출 3만원
    // 현금" gives amount 30000, method CASH and, by the rule inside the method block, received
    // 30000.
    private suspend fun beginSale(text: String): AppChatToolResult? {
        val amounts = amounts(text)
        val draft =
            base("SALE")
                .put("date", date(text))
                .put("memo", "AI 채팅 입력")
        amounts.firstOrNull()?.let { draft.put("amount", it) }
        when {
            // The credit keyword with a single amount means nothing was received. The method is
            // stored as explicit JSON null so that the key exists.
            text.contains("외상") && amounts.size == 1 ->
                draft.put("received", 0L).put("method", JSONObject.NULL)
            // With two amounts, the first is the total and the second is the part received.
            amounts.size >= 2 -> draft.put("received", amounts[1])
            text.contains("전액") && amounts.isNotEmpty() -> draft.put("received", amounts[0])
        }
        paymentMethod(text)?.let {
            draft.put("method", it.name)
            // A named payment method with one amount and no credit keyword means full payment,
            // unless received was already set.
            if (!text.contains("외상") && amounts.size == 1 && !draft.has("received")) {
                draft.put("received", amounts[0])
            }
        }
        customerName(text)?.let { draft.put("customer", it) }
        // Any field still missing is asked for by `advance`, one at a time.
        return advance(draft)
    }

    // The first amount, method and bucket are taken when present. `advance` asks for the rest in
    // the order amount, method, bucket.
    private suspend fun beginExpense(text: String): AppChatToolResult? {
        val draft =
            base("EXPENSE")
                .put("date", date(text))
                .put("memo", "AI 채팅 입력")
        amounts(text).firstOrNull()?.let { draft.put("amount", it) }
        paymentMethod(text)?.let { draft.put("method", it.name) }
        expenseBucket(text)?.let { draft.put("bucket", it.name) }
        return advance(draft)
    }

    // A name found by `customerName` becomes the new customer's name. Phone and note are optional
    // at this stage, but `advance` still asks for a phone or an explicit skip.
    private suspend fun beginCustomerCreate(text: String): AppChatToolResult? {
        val draft = base("CUSTOMER_CREATE")
        customerName(text)?.let { draft.put("name", it) }
        phone(text)?.let { draft.put("phone", it) }
        note(text)?.let { draft.put("note", it) }
        return advance(draft)
    }

    private suspend fun beginCustomerUpdate(text: String): AppChatToolResult? {
        // Without a recognised name, use the last word before "고객" as the search query.
        val query = customerName(text) ?: text.substringBefore("고객").substringAfterLast(' ').trim()
        // Matches are non-archived customers whose name contains the query, at most five. A blank
        // query matches nobody.
        val matches = matchingCustomers(query)
        if (matches.isEmpty()) return AppChatToolResult("‘$query’ 고객을 찾지 못했습니다.")
        val draft = base("CUSTOMER_UPDATE")
        phone(text)?.let { draft.put("newPhone", it) }
        note(text)?.let { draft.put("newNote", it) }
        renamedCustomer(text)?.let { draft.put("newName", it) }
        // A single match goes straight to `advance`. Several matches go to a numbered choice. The
        // candidate JSON carries the customer's version, which `validateExpected` compares at save
        // time.
        return if (matches.size == 1) {
            draft.put("candidate", customerJson(matches.single()))
            advance(draft)
        } else {
            selection(
                draft,
                matches.map(::customerJson),
                matches.map { item ->
                    "${item.name} (${item.phone ?: "전화 없음"})"
                },
            )
        }
    }

    // The origin is a fixed text and the memo is empty. Only the customer and amount can be
    // missing, and they are asked in that order.
    private suspend fun beginOpening(text: String): AppChatToolResult {
        val date = date(text)
        val state = base("OPENING").put("date", date).put("origin", "AI 채팅에서 사용자 확인").put("memo", "")
        amounts(text).firstOrNull()?.let { state.put("amount", it) }
        customerName(text)?.let { state.put("customer", it) }
        return advance(state)
    }

    // Without a name, the draft has no "candidate", so the "customer" answer in `answerMissing`
    // does the balance search instead.
    private suspend fun beginCollection(text: String): AppChatToolResult {
        val customer = customerName(text)
            ?: return ask(base("COLLECTION").put("date", date(text)), "customer", "어느 고객의 외상을 수금했나요?")
        // Only customers that appear in the balances flow can be collected from. Matching is a
        // case-insensitive substring, and at most five are kept for `selection`.
        val candidates = repository.balances.first()
            .filter { it.customerName.contains(customer, ignoreCase = true) }
            .take(5)
        if (candidates.isEmpty()) return AppChatToolResult("‘$customer’ 고객의 남은 외상을 찾지 못했습니다.")
        val state = base("COLLECTION").put("date", date(text))
        amounts(text).firstOrNull()?.let { state.put("amount", it) }
        paymentMethod(text)?.let { state.put("method", it.name) }
        // The candidate snapshot includes `receivablesVersion`. `commit` refuses to save if that
        // has changed since.
        if (candidates.size == 1) return advance(state.put("candidate", balanceJson(candidates.single())))
        return selection(state, candidates.map(::balanceJson), candidates.map { "${it.customerName} · ${won(it.balance)} 남음" })
    }

    private suspend fun beginReversal(text: String): AppChatToolResult {
        // Pick the record type to reverse from keywords in the message; sales are the fallback.
        val target = when {
            "수금" in text || "회수" in text -> "REVERSE_COLLECTION"
            "기초" in text || "이월" in text -> "REVERSE_OPENING"
            "지출" in text || "비용" in text -> "REVERSE_EXPENSE"
            else -> "REVERSE_SALE"
        }
        // The reason and first amount are optional here. `advance` asks for them after a record is
        // picked.
        val state = base(target).put("date", date(text))
        reason(text)?.let { state.put("reason", it) }
        amounts(text).firstOrNull()?.let { state.put("amount", it) }
        // The name is read only from text before the reason marker, so names inside the reason do
        // not filter records. An empty name means no filtering.
        val name = customerName(text.substringBefore("사유").substringBefore("이유")).orEmpty()
        val candidates: List<JSONObject>
        val labels: List<String>
        when {
            target == "REVERSE_OPENING" -> {
                // Opening accounts are filtered by customer name only, at most five.
                val openings = repository.openingAccounts.first().filter { name.isBlank() || it.customerName.contains(name, true) }.take(5)
                candidates = openings.map { openingJson(it) }
                labels = openings.map { "${it.sourceDate} ${it.customerName} 기초 외상 ${won(it.balance)} 남음" }
            }
            target == "REVERSE_COLLECTION" -> {
                val records = repository.reversibleCollections.first().filter { name.isBlank() || it.customerName.contains(name, true) }.take(5)
                candidates = records.map { collectionJson(it) }
                labels = records.map { "${it.businessDate} ${it.customerName} 수금 ${won(it.amount)}" }
            }
            else -> {
                // Sales and expenses come from separate flows but are filtered by kind again. A
                // name may match either the customer name or the memo.
                val kind = if (target == "REVERSE_EXPENSE") DocumentKind.EXPENSE else DocumentKind.SALE
                val rows = (if (kind == DocumentKind.EXPENSE) repository.expenses else repository.sales).first()
                    .filter { it.kind == kind && (name.isBlank() || it.customerName.orEmpty().contains(name, true) || it.memo.contains(name, true)) }
                // `take(5)` runs after `documentCandidate` drops unconfirmed and fully reversed
                // rows, so up to five eligible records are offered.
                candidates = rows.mapNotNull { documentCandidate(it) }.take(5)
                labels = candidates.map { "${it.getString("businessDate")} ${it.optString("customerName", "이름 없음")} ${won(it.getLong("remaining"))}" }
            }
        }
        if (candidates.isEmpty()) return AppChatToolResult("취소하거나 정정할 확정 기록을 찾지 못했습니다.")
        // Reversals always ask the user to choose, even when only one record is found.
        return selection(state, candidates, labels, "어느 기록을 취소·정정할지 선택해 주세요.")
    }

    // Works on a copy so that `oldState` stays intact for re-prompting. An answer that cannot be
    // read leaves its field unset, and `advance` asks the same question again. For example, "몰라"
    // for "amount" yields no amount and the same amount prompt.
    private suspend fun answerMissing(text: String, oldState: JSONObject): AppChatToolResult? {
        val state = JSONObject(oldState.toString())
        val field = oldState.getString("missing")
        when (field) {
            "customer" -> {
                // Answers that are blank or longer than 120 characters are ignored.
                if (validShortText(text, 120)) {
                    val operation = state.getString("operation")
                    if (operation == OPERATION_COLLECTION) {
                        // A collection targets a customer that still has an open balance.
                        val rows = repository.balances.first()
                            .filter { it.customerName.contains(text, ignoreCase = true) }
                            .take(5)
                        // No match keeps the old state, so the customer question still stands.
                        // Several matches switch to a numbered choice over at most five balances.
                        if (rows.size != 1) {
                            if (rows.isEmpty()) {
                                return AppChatToolResult(
                                    "‘$text’ 고객의 남은 외상을 찾지 못했습니다.",
                                    oldState,
                                )
                            }
                            // Several matches: let the user pick one by number.
                            return selection(state, rows.map { balanceJson(it) },
                                rows.map { "${it.customerName} · ${won(it.balance)} 남음" })
                        }
                        state.put("candidate", balanceJson(rows.single()))
                    } else {
                        // For operations other than collection, the raw answer text is stored as
                        // the customer name without a lookup.
                        state.put("customer", text)
                    }
                }
            }
            "name" -> text.takeIf { validShortText(it, 120) }?.let { state.put("name", it) }
            "amount" -> amounts(text).firstOrNull()?.let { state.put("amount", it) }
            "taxSplit" -> {
                // The first two amounts in the answer are taken as supply and VAT, in that order.
                // Fewer than two changes nothing.
                val values = amounts(text)
                if (values.size >= 2) {
                    state.put("supply", values[0]).put("vat", values[1])
                }
            }
            "received" -> when {
                // "amount" is always present here, because `advance` asks for received only after
                // amount.
                text.contains("전액") -> state.put("received", state.getLong("amount"))
                // Credit or zero means nothing was received yet.
                text.contains("외상") || text == "0" || text == "0원" -> {
                    // Storing method as JSON null keeps `validateDraft` from rejecting a zero
                    // receipt, and with received at 0 `advance` does not ask for a method.
                    state.put("received", 0L).put("method", JSONObject.NULL)
                }
                else -> amounts(text).firstOrNull()?.let { state.put("received", it) }
            }
            "method" -> paymentMethod(text)?.let { state.put("method", it.name) }
            "bucket" -> expenseBucket(text)?.let { state.put("bucket", it.name) }
            "reason" -> text.takeIf { validShortText(it, 500) }?.let { state.put("reason", it) }
            "updateValue" -> when {
                // When the answer holds both, the phone number takes precedence over the note.
                phone(text) != null -> state.put("newPhone", phone(text))
                note(text) != null -> state.put("newNote", note(text))
                else -> return null
            }
            "phoneOrSkip" -> state.put("phone", when {
                // Skip words store JSON null, so the key exists and `advance` stops asking. Any
                // other text is stored raw, cut to 40 characters.
                text in setOf("없음", "건너뛰기", "생략") -> JSONObject.NULL
                else -> text.take(40)
            })
        }
        // Removing "missing" lets `advance` recompute the next gap from the updated draft.
        state.remove("missing")
        return advance(state)
    }

    // Rebuilds the current prompt from the state without changing it. For "SELECT", the labels
    // were not stored, so they are regenerated by `candidateLabel`.
    private suspend fun replay(state: JSONObject): AppChatToolResult {
        return try {
        when (state.optString("phase")) {
            "MISSING" -> {
                val field = state.getString("missing")
                ask(state, field, missingQuestion(field, state))
            }
            "SELECT" -> {
                val candidates = state.getJSONArray("candidates")
                val labels = (0 until candidates.length()).map { index ->
                    "${index + 1}번. ${candidateLabel(state.getString("operation"), candidates.getJSONObject(index))}"
                }
                AppChatToolResult(
                    (listOf("대상을 선택해 주세요.") + labels).joinToString("\n"),
                    state,
                    selectionOptions(candidates.length()),
                )
            }
            "REVIEW" -> AppChatToolResult(reviewText(state), state, REVIEW_OPTIONS)
            else -> AppChatToolResult("진행 중인 장부 작업을 다시 시작해 주세요.")
        }
        } catch (error: Throwable) {
            throw error
        }
    }

    // Each recognised correction sets `changed`. The state then goes back through `advance`, so
    // every rule runs again. Example for a taxable sale with amount 11000, supply 10000 and VAT
    // 1000: "금액 2만원으로 바꿔줘" sets amount 20000. The old split no longer sums to it, so `advance`
    // asks for a new split.
    private suspend fun reviseReview(text: String, oldState: JSONObject): AppChatToolResult? {
        val state = JSONObject(oldState.toString())
        val operation = oldState.getString("operation")
        val values = amounts(text)
        var changed = false
        // A split correction needs a supply or VAT keyword and at least two amounts.
        val hasTaxSplitCorrection = (text.contains("공급가액") || text.contains("세액")) &&
            values.size >= 2 && operation in setOf(OPERATION_SALE, OPERATION_EXPENSE)
        if (hasTaxSplitCorrection) {
            state.put("supply", values[0]).put("vat", values[1])
            changed = true
        }
        val hasReceivedCorrection = text.contains("받은 금액") || text.contains("수납")
        // A received correction applies only to sales.
        if (hasReceivedCorrection && values.isNotEmpty() && operation == OPERATION_SALE) {
            state.put("received", values.first())
            changed = true
        } else if (!hasTaxSplitCorrection && (text.contains("금액") || text.contains("매출액") ||
                text.contains("지출액") || text.contains("수금액") || text.contains("취소액")) &&
            values.isNotEmpty() && operation != OPERATION_REVERSE_COLLECTION) {
            // A fully received sale stays fully received when its amount changes.
            val current = oldState.optLong("amount", -1)
            // The defaults -1 and -2 differ, so missing keys never count as equal. Example: amount
            // 30000 and received 30000 become 50000 and 50000 after the change, while received
            // 10000 would stay 10000.
            val keepReceivedAligned = operation == OPERATION_SALE &&
                oldState.optLong("received", -2) == current
            state.put("amount", values.first())
            if (keepReceivedAligned) state.put("received", values.first())
            changed = true
        }
        paymentMethod(text)?.takeIf { operation in setOf(OPERATION_SALE, OPERATION_EXPENSE, OPERATION_COLLECTION) }
            ?.let { state.put("method", it.name); changed = true }
        expenseBucket(text)?.takeIf { operation == OPERATION_EXPENSE }
            ?.let { state.put("bucket", it.name); changed = true }
        explicitDate(text)?.let { state.put("date", it); changed = true }
        if (operation in setOf(OPERATION_SALE, OPERATION_OPENING)) {
            customerName(text)?.let { state.put("customer", it); changed = true }
        }
        if (operation.startsWith("REVERSE_")) {
            reason(text)?.let { state.put("reason", it); changed = true }
        }
        if (operation == OPERATION_CUSTOMER_UPDATE) {
            phone(text)?.let { state.put("newPhone", it); changed = true }
            note(text)?.let { state.put("newNote", it); changed = true }
            renamedCustomer(text)?.let { state.put("newName", it); changed = true }
        }
        if (operation == OPERATION_CUSTOMER_CREATE) {
            phone(text)?.let { state.put("phone", it); changed = true }
            renamedCustomer(text)?.let { state.put("name", it); changed = true }
        }
        // Returning null lets `resume` show the prompt that asks which field to change.
        if (!changed) return null
        // The tax category and profile version already in the state are kept, because `advance`
        // fills them only when absent.
        state.put("phase", "MISSING").remove("missing")
        return advance(state)
    }

    // Accepts "2", "2번" or "2번 선택" exactly; anything else is declined. Example: "3번 선택" with two
    // candidates gives index 2, which is outside 0..1, so the list prompt is shown again.
    private suspend fun selectCandidate(text: String, oldState: JSONObject): AppChatToolResult? {
        val match = Regex("^(?:([0-9]+)\\s*번(?:\\s*선택)?|([0-9]+))$").matchEntire(text) ?: return null
        val value = match.groupValues.drop(1).firstOrNull { it.isNotBlank() }?.toIntOrNull()
            ?: return null
        val candidates = oldState.getJSONArray("candidates")
        val index = value - 1
        if (index !in 0 until candidates.length()) {
            return AppChatToolResult("목록에 있는 번호를 선택해 주세요.", oldState,
                selectionOptions(candidates.length()))
        }
        // The chosen object becomes "candidate" and the list is dropped, so `advance` no longer
        // treats the target as missing.
        val state = JSONObject(oldState.toString()).put("candidate", candidates.getJSONObject(index))
        state.remove("candidates")
        return advance(state)
    }

    // The order of checks for each operation is the order in which questions are asked. For a
    // sale: amount, then received, then method if anything was received, then customer if the sale
    // is partly on credit. Example: amount 50000, received 20000 and method CASH with no customer
    // leads to a customer question. A collection reversal needs no amount.
    private suspend fun advance(
        state: JSONObject,
    ): AppChatToolResult {
        val operation = state.getString("operation")
        val missing = when (operation) {
            "EXPENSE" -> when {
                !state.has("amount") -> "amount"
                !state.has("method") -> "method"
                !state.has("bucket") -> "bucket"
                else -> null
            }
            "SALE" -> when {
                !state.has("amount") -> "amount"
                !state.has("received") -> "received"
                // A zero receipt needs no payment method.
                state.getLong("received") > 0 && !state.has("method") -> "method"
                // An amount still owed after payment needs a customer to hold it.
                state.getLong("received") < state.getLong("amount") && !state.has("customer") -> "customer"
                else -> null
            }
            "COLLECTION" -> when {
                !state.has("candidate") -> "customer"
                !state.has("amount") -> "amount"
                !state.has("method") -> "method"
                else -> null
            }
            "CUSTOMER_CREATE" -> when {
                !state.has("name") -> "name"
                !state.has("phone") -> "phoneOrSkip"
                else -> null
            }
            "CUSTOMER_UPDATE" -> when {
                !state.has("candidate") -> "name"
                !state.has("newPhone") && !state.has("newNote") && !state.has("newName") -> "updateValue"
                else -> null
            }
                "OPENING" -> when {
                    !state.has("customer") -> "customer"
                    !state.has("amount") -> "amount"
                    else -> null
                }
                "REVERSE_SALE", "REVERSE_EXPENSE" ->
                    when {
                        // "candidate" is normally set by `selection` before this point.
                        // `missingQuestion` has no text of its own for it and uses the generic
                        // prompt.
                        !state.has("candidate") -> "candidate"
                        !state.has("amount") -> "amount"
                        !state.has("reason") -> "reason"
                        else -> null
                    }
                "REVERSE_COLLECTION" ->
                    when {
                        !state.has("candidate") -> "candidate"
                        !state.has("reason") -> "reason"
                        else -> null
                    }
                "REVERSE_OPENING" ->
                        when {
                            !state.has("candidate") -> "candidate"
                            !state.has("amount") -> "amount"
                            !state.has("reason") -> "reason"
                            else -> null
                        }
            else -> error("unsupported ledger chat operation")
        }
        if (missing != null) return ask(state, missing, missingQuestion(missing, state))
        if (operation in setOf("EXPENSE", "SALE")) {
            // Without a readable shop profile, the flow ends and no state is returned.
            val taxProfile = taxProfile() ?: return AppChatToolResult(
                "매장 기본 세금 구분을 확인하지 못했습니다. 설정을 다시 불러온 뒤 요청해 주세요."
            )
            // The category and profile version are captured once per draft. `validateExpected`
            // compares them with the current profile before saving.
            if (!state.has("taxCategory")) {
                state.put("taxCategory", taxProfile.first.name)
                state.put("taxProfileVersion", taxProfile.second)
            }
            // A taxable default requires the user to state both supply and VAT. No split is
            // computed from the total.
            if (taxProfile.first == TaxCategory.TAXABLE &&
                (!state.has("supply") || !state.has("vat"))) {
                return ask(
                    state,
                    "taxSplit",
                    "기본 세금 구분이 과세입니다. 임의 계산하지 않도록 공급가액과 세액을 각각 알려 주세요."
                )
            }
        }
        val error = validateDraft(state)
        if (error != null) {
            val field = when {
                // A bad split is re-asked as "taxSplit". Received outside 0..amount is re-asked as
                // "received". Messages about the amount or an over-limit value are re-asked as
                // "amount".
                invalidTaxSplit(state) -> "taxSplit"
                operation == "SALE" && state.has("amount") && state.has("received") &&
                    state.getLong("amount").let { total -> state.getLong("received") !in 0..total } -> "received"
                error.contains("금액") || error.contains("초과") || error.contains("외상보다") -> "amount"
                else -> null
            }
            // Other errors, such as the zero-receipt method rule or an unsupported date, end the
            // flow with no state.
            return if (field == null) AppChatToolResult(error) else ask(state, field, error)
        }
        // Only this copy is marked "REVIEW". `resume` saves only from that phase.
        return AppChatToolResult(
            reviewText(state),
            JSONObject(state.toString()).put("phase", "REVIEW"),
            REVIEW_OPTIONS
        )
    }

    private fun ask(
        state: JSONObject,
        field: String,
        question: String
    ): AppChatToolResult {
        // Works on a copy, so the caller's object is not changed.
        val nextState = JSONObject(state.toString())
            .put("phase", "MISSING")
            .put("missing", field)
        // Quick replies are offered only for fields whose answers are a short fixed set.
        val options = when (field) {
            "method" -> listOf("현금", "카드", "계좌이체")
            "bucket" -> listOf("매입", "운영비")
            "received" -> listOf("전액", "외상")
            "phoneOrSkip" -> listOf("건너뛰기")
            else -> emptyList()
        }
        return AppChatToolResult(question, nextState, options)
    }

    // Checks write permission and the expected state, then posts the confirmed operation to the ledger repository.
    private suspend fun commit(state: JSONObject): AppChatToolResult {
        // The review state is kept, so the user can confirm again once writing is allowed.
        if (!mayWrite()) return AppChatToolResult("기기 승인과 유효한 사용권을 확인한 뒤 저장할 수 있습니다.", state, REVIEW_OPTIONS)
        val error = validateExpected(state)
        // A stale draft ends the flow. The user has to start again from current data.
        if (error != null) return AppChatToolResult(error)
        return try {
            // Each operation maps draft keys to repository arguments. Method names, bucket names
            // and candidate snapshots are turned back into enums and entities here.
            when (state.getString("operation")) {
                "OPENING" -> repository.postOpening(
                    state.getString("customer"), state.getLong("amount"), state.getString("date"),
                    state.getString("origin"), state.getString("memo")
                )
                "SALE" -> repository.postSale(
                    state.getLong("amount"), state.getLong("received"),
                    state.optNullable("method")?.let(PaymentMethod::valueOf),
                    state.optString("customer"), EvidenceType.NONE, state.getString("date"),
                    state.getString("memo"), taxDetails(state)
                )
                "COLLECTION" -> repository.collect(
                    candidateBalance(state.getJSONObject("candidate")), state.getLong("amount"),
                    PaymentMethod.valueOf(state.getString("method")), state.getString("date")
                )
                "EXPENSE" -> repository.postExpense(
                    state.getLong("amount"), PaymentMethod.valueOf(state.getString("method")),
                    ExpenseBucket.valueOf(state.getString("bucket")), EvidenceType.NONE, state.getString("date"),
                    state.getString("memo"), taxDetails(state)
                )
                "CUSTOMER_CREATE" -> repository.upsertCustomer(
                    null, state.getString("name"), state.optNullable("phone"), state.optNullable("note"), false
                )
                "CUSTOMER_UPDATE" -> candidateCustomer(state.getJSONObject("candidate")).let { customer ->
                    repository.upsertCustomer(
                        customer, state.optString("newName", customer.name),
                        state.optNullableOr("newPhone", customer.phone), state.optNullableOr("newNote", customer.note),
                        customer.archived
                    )
                }
                "REVERSE_OPENING" -> repository.reverseOpening(
                    candidateOpening(state.getJSONObject("candidate")), state.getLong("amount"),
                    state.getString("date"), state.getString("reason")
                )
                "REVERSE_COLLECTION" -> repository.reverseCollection(
                    candidateCollection(state.getJSONObject("candidate")),
                    state.getString("date"), state.getString("reason")
                )
                "REVERSE_SALE" -> repository.reverseSale(
                    candidateDocument(state.getJSONObject("candidate")),
                    state.getLong("amount"), state.getString("date"), state.getString("reason")
                )
                "REVERSE_EXPENSE" -> repository.reverseExpense(
                    candidateDocument(state.getJSONObject("candidate")),
                    state.getLong("amount"), state.getString("date"), state.getString("reason")
                )
                else -> Unit
            }
            // Success ends the conversation with no state and attaches a saved fact.
            AppChatToolResult(
                "확인한 내용으로 기기 장부에 저장했습니다.", null, emptyList(),
                JSONArray().put(AppChatLanguage.fact("ledger_saved", "저장", "완료"))
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Any other failure shows its message, cut to 240 characters, and keeps the review
            // state so a confirm can be retried.
            AppChatToolResult(
                error.message?.take(240) ?: "저장하지 못했습니다. 최신 장부를 확인한 뒤 다시 시도해 주세요.",
                state, REVIEW_OPTIONS
            )
        }
    }

    // Returns a message when the stored data no longer matches the state the draft was built from.
    private suspend fun validateExpected(state: JSONObject): String? {
        // Only sale and expense drafts carry a profile version. If either the version or the
        // category has changed, the saved draft is rejected.
        if (state.has("taxProfileVersion")) {
            val profile = taxProfile() ?: return "매장 세금 기본값을 다시 확인해 주세요. 저장하지 않았습니다."
            if (profile.second != state.getLong("taxProfileVersion") ||
                profile.first.name != state.getString("taxCategory")
            ) {
                return "매장 기본 세금 구분이 바뀌었습니다. 내용을 다시 검토해 주세요. 저장하지 않았습니다."
            }
        }
        // Drafts without a candidate, such as sales, expenses and new customers, need no further
        // check.
        if (!state.has("candidate")) return null
        val candidate = state.getJSONObject("candidate")
        val operation = state.getString("operation")
        when (operation) {
            "COLLECTION" -> {
                // A collection is tied to the customer's `receivablesVersion` at the time it was
                // picked.
                val customer = db.dao()
                    .customerById(candidate.getString("customerId"))
                return if (customer == null || customer.receivablesVersion != candidate.getLong("receivablesVersion")) {
                    "외상 잔액이 바뀌었습니다. 최신 내용을 다시 확인해 주세요."
                } else null
            }
            "REVERSE_OPENING" -> {
                // An opening reversal requires both the account version and its balance to be
                // unchanged.
                val account = repository.openingAccounts.first()
                    .firstOrNull { it.accountId == candidate.getString("accountId") }
                return if (account == null || account.version != candidate.getLong("version") || account.balance != candidate.getLong("balance")) {
                    "기초 외상 잔액이 바뀌었습니다. 최신 기록을 다시 선택해 주세요."
                } else null
            }
            "CUSTOMER_UPDATE" -> {
                val customer = db.dao().customerById(candidate.getString("id"))
                return if (customer == null || customer.version != candidate.getLong("version")) {
                    "고객 정보가 바뀌었습니다. 최신 내용을 다시 선택해 주세요."
                } else null
            }
            "REVERSE_COLLECTION" -> {
                // The record is looked up again among the reversible collections. If it is no
                // longer listed, it is treated as changed.
                val collection = repository.reversibleCollections.first()
                    .firstOrNull { it.collectionGroupId == candidate.getString("collectionGroupId") }
                return if (collection == null ||
                    collection.receivablesVersion != candidate.getLong("receivablesVersion") ||
                    collection.amount != candidate.getLong("amount")
                ) {
                    "수금 기록이나 외상 잔액이 바뀌었습니다. 최신 기록을 다시 선택해 주세요."
                } else null
            }
            "REVERSE_SALE", "REVERSE_EXPENSE" -> Unit
            else -> return null
        }
        // The document must still exist with the same server version, confirmed sequence and gross
        // amount. A sale's receivable must also keep the version and amount stored by
        // `documentCandidate`.
        val current = db.dao().documentById(candidate.getString("id"))
        val receivable = if (operation == "REVERSE_SALE") repository.receivableForDocument(candidate.getString("id")) else null
        val receivableChanged = operation == "REVERSE_SALE" && (
            receivable == null ||
                receivable.version != candidate.getLong("receivableVersion") ||
                receivable.receivableAmount != candidate.getLong("receivableAmount")
            )
        val same = current != null &&
            current.serverVersion == candidate.optNullableLong("serverVersion") &&
            current.confirmedSeq == candidate.optNullableLong("confirmedSeq") &&
            current.grossAmount == candidate.getLong("grossAmount") &&
            !receivableChanged
        return if (!same) "원기록이 바뀌었습니다. 최신 기록을 다시 선택해 주세요." else null
    }

    // Returns the first failing rule's message, or null. `advance` turns some messages back into
    // questions by matching their wording.
    private fun validateDraft(state: JSONObject): String? = when (state.getString("operation")) {
        "SALE" -> when {
            state.getLong("amount") !in AMOUNT_RANGE -> "금액은 1원 이상 999,999,999,999원 이하 정수로 입력해 주세요."
            state.getLong("received") !in 0..state.getLong("amount") -> "받은 금액은 매출 금액 이하여야 합니다."
            // `hasNonNull` ignores the explicit JSON null stored for credit sales, so only a real
            // method with a zero receipt fails.
            state.getLong("received") == 0L && state.hasNonNull("method") -> "0원 수납에는 결제수단을 저장하지 않습니다."
            invalidTaxSplit(state) -> "공급가액과 세액의 합계가 총액과 같아야 합니다. 다시 입력해 주세요."
            unsupportedClassifiedDate(state) -> "확정 세금 분해는 현재 2026년 거래만 지원합니다. 설정에서 세금 구분을 확인해 주세요."
            else -> null
        }
        "EXPENSE" -> when {
            state.getLong("amount") !in AMOUNT_RANGE -> "금액은 1원 이상 999,999,999,999원 이하 정수로 입력해 주세요."
            invalidTaxSplit(state) -> "공급가액과 세액의 합계가 총액과 같아야 합니다. 다시 입력해 주세요."
            unsupportedClassifiedDate(state) -> "확정 세금 분해는 현재 2026년 거래만 지원합니다. 설정에서 세금 구분을 확인해 주세요."
            else -> null
        }
        "REVERSE_SALE", "COLLECTION", "OPENING", "REVERSE_EXPENSE", "REVERSE_OPENING" -> when {
            state.getLong("amount") !in AMOUNT_RANGE -> "금액은 1원 이상 999,999,999,999원 이하 정수로 입력해 주세요."
            // "remaining" exists for sale and expense documents and for opening accounts, where it
            // equals the balance. Example: remaining 30000 with amount 50000 gives the over-limit
            // message.
            state.has("candidate") && state.getJSONObject("candidate").has("remaining") &&
                state.getLong("amount") > state.getJSONObject("candidate").getLong("remaining") -> "취소 가능 금액을 초과했습니다."
            // A collection may not exceed the customer's balance captured at selection.
            state.getString("operation") == "COLLECTION" &&
                state.getLong("amount") > state.getJSONObject("candidate").getLong("balance") -> "남은 외상보다 많이 수금할 수 없습니다."
            else -> null
        }
        else -> null
    }

    // Applies only to "TAXABLE". A missing supply or VAT defaults to -1 and fails. Example: amount
    // 11000 with supply 10000 and VAT 1000 passes; VAT 1100 gives 11100 and fails.
    private fun invalidTaxSplit(state: JSONObject): Boolean =
        state.optString("taxCategory") == "TAXABLE" &&
            (state.optLong("supply", -1L) < 0L ||
                state.optLong("vat", -1L) < 0L ||
                state.optLong("supply", -1L) + state.optLong("vat", -1L) != state.getLong("amount"))

    // Any category other than "UNKNOWN" is accepted only for dates in the one year written into
    // this check.
    private fun unsupportedClassifiedDate(state: JSONObject): Boolean =
        state.has("taxCategory") &&
            state.getString("taxCategory") != "UNKNOWN" &&
            LocalDate.parse(state.getString("date")).year != 2026

    // Lists every non-archived customer, with no limit, one navigation card each.
    private suspend fun customerList(): AppChatToolResult {
        val customers = repository.customers.first().filter { !it.archived }
        // Each entry is a navigation card to the credit page, the card type a reply may carry.
        val options = JSONArray()
        customers.forEach { customer ->
            options.put(
                JSONObject()
                    .put("type", "navigation").put("screen", "CREDIT")
                    .put("id", customer.id)
                    .put("title", customer.name)
                    .put("subtitle", customer.phone ?: "전화 없음")
            )
        }
        return AppChatToolResult(
            answer = if (customers.isEmpty()) {
                "등록된 고객이 없습니다."
            } else {
                "고객 ${customers.size}명을 찾았습니다."
            },
            cards = options
        )
    }

    private suspend fun customerDetail(message: String): AppChatToolResult {
        // Falls back to the whole text before "고객" when no name token is found.
        val query = customerName(message) ?: message.substringBefore("고객").trim()
        if (query.isBlank()) {
            return AppChatToolResult("조회할 고객 또는 거래처 이름을 알려 주세요.")
        }
        val matches = matchingCustomers(query)
        if (matches.isEmpty()) {
            return AppChatToolResult("‘$query’ 고객을 찾지 못했습니다.")
        }
        // Ambiguous names are listed without a choice step. The user has to repeat the request
        // with a more exact name.
        if (matches.size > 1) {
            return AppChatToolResult(
                "같은 이름의 후보가 여러 명입니다: " +
                    matches.joinToString { it.name }
            )
        }
        val customer = matches.single()
        // A customer missing from the balances flow is shown with a zero balance.
        val balance = repository.balances.first()
            .firstOrNull { it.customerId == customer.id }?.balance ?: 0L
        // At most the ten first activities from the flow are shown, each as a card after the
        // customer card.
        val activities = repository.customerActivities(customer.id).first().take(10)
        val options = JSONArray().put(
            JSONObject()
                .put("type", "navigation").put("screen", "CREDIT")
                .put("id", customer.id)
                .put("title", customer.name)
                .put("phone", customer.phone ?: JSONObject.NULL)
                .put("note", customer.note ?: JSONObject.NULL)
                .put("receivable", balance.toString())
        )
        activities.forEach { activity ->
            options.put(
                JSONObject()
                    .put("type", "navigation").put("screen", "CREDIT")
                    .put("id", activity.id)
                    .put(
                        "title",
                        "${activity.businessDate} ${activityLabel(activity.type)}"
                    )
                    .put("amount", activity.amount.toString())
            )
        }
        return AppChatToolResult(
            answer = "${customer.name} 고객의 외상 잔액은 ${won(balance)}입니다. " +
                "최근 내역 ${activities.size}건을 함께 표시했습니다.",
            cards = options
        )
    }

    // A case-insensitive substring match over non-archived customers, capped at five. The cap
    // keeps the `require` in `selection` satisfied.
    private suspend fun matchingCustomers(query: String): List<CustomerListItem> {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return emptyList()
        return repository.customers.first()
            .filter { !it.archived && it.name.contains(trimmed, ignoreCase = true) }
            .take(5)
    }

    /** Builds a reversal candidate for a confirmed document that still has an amount left to reverse. */
    private suspend fun documentCandidate(row: DocumentEntity): JSONObject? {
        // Documents without a server version or confirmed sequence are not offered for reversal.
        if (row.serverVersion == null || row.confirmedSeq == null) return null
        val reversalKind = if (row.kind == DocumentKind.SALE) {
            DocumentKind.SALE_REVERSAL
        } else {
            DocumentKind.EXPENSE_REVERSAL
        }
        val reversed = db.dao().reversalTotal(row.id, reversalKind).toLong()
        // Example: gross 50000 with 20000 already reversed leaves 30000. A fully reversed document
        // gives 0 or less and is dropped.
        val remaining = row.grossAmount - reversed
        if (remaining <= 0L) return null
        return documentJson(row).put("remaining", remaining).also { item ->
            if (row.kind == DocumentKind.SALE) {
                // The `return` inside the inline `also` leaves `documentCandidate` itself, so a
                // sale with no receivable is dropped.
                val receivable = repository.receivableForDocument(row.id) ?: return null
                item.put("receivableVersion", receivable.version)
                    .put("receivableAmount", receivable.receivableAmount)
            }
        }
    }

    private fun selection(
        draft: JSONObject,
        options: List<JSONObject>,
        labels: List<String>,
        answer: String = "대상을 선택해 주세요."
    ): AppChatToolResult {
        // More than five options throws `IllegalArgumentException`; every caller caps its list
        // with `take(5)`.
        require(options.size <= 5)
        val candidates = JSONArray()
        options.forEach(candidates::put)
        val nextDraft = JSONObject(draft.toString())
            .put("phase", "SELECT")
            .put("candidates", candidates)
        // Labels are numbered from 1, which matches the `value - 1` index in `selectCandidate`.
        val body = listOf(answer) + labels.mapIndexed { index, label ->
            "${index + 1}번. $label"
        }
        return AppChatToolResult(
            body.joinToString("\n"),
            nextDraft,
            selectionOptions(options.size)
        )
    }

    // The `candidate!!` uses depend on `advance`, which never reaches review for these operations
    // without a candidate. The final branch covers sale, expense and opening reversals. Those take
    // the original date from "businessDate", or from "sourceDate" for openings.
    private fun reviewText(s: JSONObject): String {
        val candidate = s.optJSONObject("candidate")
        val lines = when (s.getString("operation")) {
            "OPENING" -> listOf("기초 외상", "고객 ${s.getString("customer")}", "금액 ${won(s.getLong("amount"))}", "기준일 ${s.getString("date")}")
            "SALE" -> listOf(
                "매출 ${won(s.getLong("amount"))}",
                "받은 금액 ${won(s.getLong("received"))}",
                "결제수단 ${methodLabel(s.optNullable("method"))}",
                "고객 ${s.optString("customer", "없음")}",
                "거래일 ${s.getString("date")}",
                taxReview(s),
                "증빙 없음"
            )
            "EXPENSE" -> listOf(
                "지출 ${won(s.getLong("amount"))}",
                "구분 ${if (s.getString("bucket") == "PURCHASE") "매입" else "운영비"}",
                "결제수단 ${methodLabel(s.getString("method"))}",
                "거래일 ${s.getString("date")}",
                taxReview(s),
                "증빙 없음 · 공제 미검토"
            )
            "COLLECTION" -> listOf(
                "외상 수금",
                "고객 ${candidate!!.getString("customerName")}",
                "수금액 ${won(s.getLong("amount"))}",
                "결제수단 ${methodLabel(s.getString("method"))}",
                "수금일 ${s.getString("date")}"
            )
            "REVERSE_COLLECTION" -> listOf(
                "수금 취소",
                "고객 ${candidate!!.getString("customerName")}",
                "원수금 ${won(candidate.getLong("amount"))}",
                "취소일 ${s.getString("date")}",
                "사유 ${s.getString("reason")}"
            )
            "CUSTOMER_CREATE" -> listOf(
                "고객 추가",
                "이름 ${s.getString("name")}",
                "전화 ${s.optNullable("phone") ?: "없음"}",
                "메모 ${s.optNullable("note") ?: "없음"}"
            )
            "CUSTOMER_UPDATE" -> listOf(
                "고객 수정",
                "이름 ${s.optString("newName", candidate!!.getString("name"))}",
                "전화 ${s.optNullableOr("newPhone", candidate!!.optNullable("phone")) ?: "없음"}",
                "메모 ${s.optNullableOr("newNote", candidate!!.optNullable("note")) ?: "없음"}"
            )
            else -> listOf(
                operationLabel(s.getString("operation")),
                "원기록 ${candidate!!.optString("businessDate", candidate.optString("sourceDate"))}",
                "금액 ${won(s.getLong("amount"))}",
                "처리일 ${s.getString("date")}",
                "사유 ${s.getString("reason")}"
            )
        }
        return "아래 내용을 확인해 주세요. 아직 저장하지 않았습니다.\n" +
            lines.joinToString("\n") { "• $it" }
    }

    // A taxable draft always has "supply" and "vat" here, because `advance` asks for them before
    // review.
    private fun taxReview(s: JSONObject) = when (TaxCategory.valueOf(s.getString("taxCategory"))) {
        TaxCategory.UNKNOWN -> "세금 구분 미확인"
        TaxCategory.TAXABLE -> "과세 · 공급가액 ${won(s.getLong("supply"))} · 세액 ${won(s.getLong("vat"))}"
        TaxCategory.EXEMPT -> "면세"
        TaxCategory.ZERO_RATED -> "영세율"
    }

    // Builds the tax details to save from the stored category. "UNKNOWN" uses the constructor
    // defaults. The other categories fill different positions: supply and VAT for taxable, and the
    // whole amount in the fourth or second position for exempt or zero-rated.
    private fun taxDetails(s: JSONObject) = s.getLong("amount").let { amount ->
        when (TaxCategory.valueOf(s.getString("taxCategory"))) {
            TaxCategory.UNKNOWN -> TaxDetails()
            TaxCategory.TAXABLE -> TaxDetails(TaxCategory.TAXABLE, s.getLong("supply"), s.getLong("vat"), 0, "KR-VAT-2026-GENERAL-V1")
            TaxCategory.EXEMPT -> TaxDetails(TaxCategory.EXEMPT, 0, 0, amount, "KR-VAT-2026-GENERAL-V1")
            TaxCategory.ZERO_RATED -> TaxDetails(TaxCategory.ZERO_RATED, amount, 0, 0, "KR-VAT-2026-GENERAL-V1")
        }
    }

    // Reads the shop profile row and pairs its default category with the row version. A missing
    // key means "UNKNOWN". An unrecognised name gives null, which stops `advance`.
    private suspend fun taxProfile(): Pair<TaxCategory, Long>? =
        db.privateDao().value("shop-profile")?.let { row ->
            val json = JSONObject(row.valueJson)
            val category = runCatching { TaxCategory.valueOf(json.optString("default_tax_category", "UNKNOWN")) }.getOrNull()
            category?.let { it to row.version }
        }

    private fun missingQuestion(field: String, s: JSONObject): String = when (field) {
        "customer" -> "고객 이름을 알려 주세요."
        "amount" -> if (s.getString("operation").startsWith("REVERSE_")) "취소·정정할 금액은 얼마인가요?" else "금액은 얼마인가요?"
        "method" -> "결제수단은 현금, 카드, 계좌이체 중 무엇인가요?"
        "bucket" -> "지출 구분은 매입인가요, 운영비인가요?"
        "received" -> "매출액 중 지금 받은 금액은 얼마인가요? 전액 또는 외상이라고 말해도 됩니다."
        "reason" -> "감사 기록에 남길 취소·정정 사유를 알려 주세요."
        "updateValue" -> "바꿀 전화번호나 메모를 알려 주세요."
        "taxSplit" -> "공급가액과 세액을 각각 알려 주세요."
        "name" -> "고객 이름을 알려 주세요."
        "phoneOrSkip" -> "전화번호를 알려 주세요. 없으면 건너뛰기를 선택하세요."
        else -> "필요한 정보를 알려 주세요."
    }

    // Every draft starts in "MISSING" with no "missing" key. `advance` then sets the first field
    // to ask for.
    private fun base(operation: String) =
        JSONObject().put("tool", "ledger").put("operation", operation).put("phase", "MISSING")

    // Falls back to the current business date when the text gives none.
    private fun date(text: String) = explicitDate(text) ?: currentBusinessDate().toString()

    // Returns null when the text names neither an ISO date nor a relative day.
    private fun explicitDate(text: String): String? {
        // An ISO date wins over relative words. If both "어제" and "오늘" appear, yesterday is used.
        // An impossible ISO date throws from `LocalDate.parse`.
        val match = Regex("""\b(20[0-9]{2}-[01][0-9]-[0-3][0-9])\b""").find(text)
        return if (match != null) LocalDate.parse(match.groupValues[1]).toString()
        else if (text.contains("어제")) currentBusinessDate().minusDays(1).toString()
        else if (text.contains("오늘")) currentBusinessDate().toString()
        else null
    }
    // Only regex matches ending in "원" are parsed, in order of appearance. Matches that fail
    // parsing or fall out of range are dropped.
    private fun amounts(text: String) =
        AMOUNT_REGEX.findAll(text).mapNotNull { parseAmount(it.value) }.toList()

    private fun parseAmount(raw: String): Long? {
        // Removes the currency mark, commas and spaces, so "12,000원" becomes "12000".
        val value = raw.replace("원", "").replace(",", "").replace(" ", "").trim()
        // Plain digits outside `AMOUNT_RANGE`, or too long for a `Long`, give null.
        if (value.all { it.isDigit() }) return value.toLongOrNull()?.takeIf { it in AMOUNT_RANGE }
        // Amounts written only in Korean numerals, e.g. "삼만오천"
        if (value.none { it.isDigit() }) {
            val digits = mapOf(
                '일' to 1L, '이' to 2L, '삼' to 3L, '사' to 4L, '오' to 5L,
                '육' to 6L, '칠' to 7L, '팔' to 8L, '구' to 9L,
            )
            // Example "삼만오천": 삼 sets digit 3. 만 adds 3×10000 to total. 오 sets digit 5. 천 adds
            // 5×1000 to section. The end result is 35000. A unit with no digit before it counts as
            // one, so "십만" gives 100000.
            var total = 0L
            var section = 0L
            var digit = 0L
            for (c in value) {
                val d = digits[c]
                if (d != null) {
                    digit = d
                    continue
                }
                when (c) {
                    '십', '백', '천' -> {
                        if (digit == 0L) digit = 1L
                        section += digit * when (c) {
                            '십' -> 10L
                            '백' -> 100L
                            else -> 1_000L
                        }
                        digit = 0L
                    }
                    '만', '억' -> {
                        // `coerceAtLeast(1)` makes a bare "만" or "억" count as one unit.
                        total += (section + digit).coerceAtLeast(1L) * (if (c == '만') 10_000L else 100_000_000L)
                        section = 0L
                        digit = 0L
                    }
                    else -> return null
                }
            }
            return (total + section + digit).takeIf { it in AMOUNT_RANGE }
        }
        // Mixed digits and units are split at each unit, largest first. Example "3만5천": 만 gives
        // 30000, then 천 gives 5000, for 35000. An empty prefix counts as 1. Leftover digits are
        // added, so "3만500" gives 30500.
        var total = 0L
        var active = value
        listOf("억" to 100_000_000L, "만" to 10_000L, "천" to 1_000L).forEach { (unit, factor) ->
            if (unit !in active) return@forEach
            val parts = active.split(unit, limit = 2)
            val prefix = parts[0].ifEmpty { "1" }.toLongOrNull() ?: return null
            // Overflow throws `ArithmeticException` instead of wrapping.
            total = Math.addExact(total, Math.multiplyExact(prefix, factor))
            active = parts[1]
        }
        if (active.isNotEmpty()) total = Math.addExact(total, active.toLongOrNull() ?: return null)
        return total.takeIf { it in AMOUNT_RANGE }
    }

    private fun customerName(text: String): String? {
        // Two forms are tried: a name before "고객", "거래처" or "님" ("김가게님에게" gives "김가게"), and a name
        // after "고객" or "거래처" with an optional particle. A token that starts with a command word
        // is rejected and the next form is tried. For example, "고객 목록" gives "목록", which is
        // rejected, so the result is null.
        Regex("""([가-힣A-Za-z0-9_-]{1,30})\s*(?:고객|거래처|님)(?:에게|의)?""").find(text)?.let {
            val candidate = it.groupValues[1]
            if (validCustomerToken(candidate)) return candidate
        }
        Regex("""(?:고객|거래처)\s*[:은는]?\s*([가-힣A-Za-z0-9_-]{1,30})""").find(text)?.let {
            val candidate = it.groupValues[1]
            if (validCustomerToken(candidate)) return candidate
        }
        return null
    }

    private fun validCustomerToken(value: String): Boolean = CUSTOMER_STOP.none { value.startsWith(it) }

    // Example: "이름을 박사장으로 변경" gives "박사장". The lazy capture leaves "으로" to the suffix.
    private fun renamedCustomer(text: String): String? =
        Regex("""이름을?\s*([^\s,]+?)(?:으)?로\s*(?:변경|수정)""").find(text)?.groupValues?.get(1)

    // Matches mobile numbers starting with "01" and a fixed third digit, with optional dashes or
    // spaces. The text is returned as typed.
    private fun phone(text: String): String? = Regex("""01[016789][- ]?[0-9]{3,4}[- ]?[0-9]{4}""").find(text)?.value

    /**
     * The lazy capture stops at the first action verb or at the end, and drops surrounding quotes
     * and a trailing "로" or "으로".
     */
    private fun note(text: String): String? = Regex("""메모(?:를|는)?\s*['"]?(.+?)['"]?(?:으?로\s*)?(?:수정|변경|추가|$)""")
        .find(text)?.groupValues?.get(1)?.trim()

    // Everything after the reason marker, up to the end of the text, becomes the reason.
    private fun reason(text: String): String? =
        Regex("""(?:사유|이유)\s*[:은는]?\s*(.+)$""").find(text)?.groupValues?.get(1)?.trim()

    // The first keyword in this order wins, so a text with both "카드" and "현금" gives CARD.
    private fun paymentMethod(text: String): PaymentMethod? = when {
        "카드" in text -> PaymentMethod.CARD
        "현금" in text -> PaymentMethod.CASH
        "이체" in text || "계좌" in text -> PaymentMethod.TRANSFER
        else -> null
    }

    // Purchase keywords are tested first, so a text that mentions both kinds is a purchase.
    private fun expenseBucket(text: String): ExpenseBucket? = when {
        listOf("매입", "재료", "원재료", "상품").any { it in text } -> ExpenseBucket.PURCHASE
        listOf("운영", "비품", "소모품", "임차", "월세").any { it in text } -> ExpenseBucket.OPERATING_EXPENSE
        else -> null
    }

    // Used by `resume` to notice a new request in the middle of a flow.
    private fun recognizeIntent(text: String): Boolean =
        isCustomerList(text) || isCustomerDetail(text) || isReversal(text) || isOpening(text) ||
            isCollection(text) || isCustomerCreate(text) || isCustomerUpdate(text) ||
            isExpense(text) || isSale(text)

    private fun isCustomerList(t: String) = hasCustomerNoun(t) && listOf("목록", "리스트", "명단").any { it in t }
    // Excludes how-to wording, and any text that also qualifies as a collection, opening, reversal
    // or sale. That way "고객 외상 5만원 수금했어" is recorded instead of shown.
    private fun isCustomerDetail(t: String) =
        hasCustomerNoun(t) && listOf("방법", "어떻게", "도움").none { it in t } &&
            listOf("상세", "내역", "외상", "보여", "알려").any { it in t } &&
            !isCollection(t) && !isOpening(t) && !isReversal(t) && !isSale(t)
    // Needs both an undo word and a record-type word.
    private fun isReversal(t: String) =
        mutationAllowed(t) && listOf("취소", "환불", "환급", "정정").any { it in t } &&
            listOf("매출", "판매", "지출", "비용", "수금", "회수", "기초", "이월").any { it in t }

    private fun isOpening(t: String) =
        mutationAllowed(t) && (t.contains("기초") || t.contains("이월")) && t.contains("외상") && hasWriteEvidence(t)

    private fun isCollection(t: String) =
        mutationAllowed(t) && (t.contains("수금") || t.contains("외상 회수") || t.contains("외상회수")) &&
            hasWriteEvidence(t)

    private fun isCustomerCreate(t: String) =
        mutationAllowed(t) && hasCustomerNoun(t) && listOf("추가", "등록").any { it in t }

    private fun isCustomerUpdate(t: String) =
        mutationAllowed(t) && hasCustomerNoun(t) && listOf("수정", "변경").any { it in t }

    private fun isExpense(t: String) =
        mutationAllowed(t) && listOf("지출", "비용", "경비").any { it in t } && hasWriteEvidence(t)

    private fun isSale(t: String) =
        mutationAllowed(t) && listOf("매출", "판매", "팔았").any { it in t } && hasWriteEvidence(t)

    private fun hasCustomerNoun(t: String) = t.contains("고객") || t.contains("거래처")

    // A number ending in "원", or one of the listed record or past-tense verbs, counts as a request
    // to write.
    private fun hasWriteEvidence(t: String): Boolean =
        amounts(t).isNotEmpty() || Regex("저장|등록|기록|입력|추가|올려|잡아|팔았|판매했|지출했|결제했|썼|수금했|회수했|받았|있었").containsMatchIn(t)

    // Negatives and questions, query words and conditional endings all block writes. For example,
    // "매출 5만원이면 세금 얼마야" is blocked by both "얼마" and "이면".
    private fun mutationAllowed(t: String): Boolean =
        !AppChatLanguage.isNegativeOrQuestion(t) &&
            !Regex("""조회|요약|합계|얼마|현황|보여|알려|찾아|내역""").containsMatchIn(t) &&
            !Regex("""이면|라면|한다면|했으면""").containsMatchIn(t)

    // Used only while a flow is pending. "세금" also matches "세금계산서" and "세금 구분".
    private fun looksLikeAnotherTopic(t: String) = listOf(
        "계산", "설정", "영수증", "세금계산서", "증빙", "사업자", "세금", "도움", "날씨",
        "알림", "화면", "고정비", "요약", "은행", "입금계좌",
    ).any { it in t }

    // True when the text mentions a receipt, tax invoice, card slip or other evidence.
    private fun mentionsEvidence(t: String) = Regex("영수증|세금계산서|카드전표|증빙").containsMatchIn(t)

    // The snapshot has every field needed to rebuild the customer at commit, including both
    // version counters. Nullable fields are written as explicit JSON null.
    private fun customerJson(c: CustomerListItem) = JSONObject()
        .put("id", c.id).put("name", c.name).putNullable("phone", c.phone).putNullable("note", c.note)
        .put("archived", c.archived).put("version", c.version)
        .put("receivablesVersion", c.receivablesVersion).put("pending", c.pending)
        .putNullable("industryCategory", c.industryCategory)
        .putNullable("businessRegistrationNumber", c.businessRegistrationNumber)

    private fun balanceJson(c: CustomerBalance) = JSONObject()
        .put("customerId", c.customerId).put("customerName", c.customerName)
        .put("balance", c.balance).put("receivablesVersion", c.receivablesVersion)

    private fun documentJson(d: DocumentEntity) = JSONObject()
        .put("id", d.id).put("kind", d.kind.name).put("businessDate", d.businessDate)
        .put("grossAmount", d.grossAmount).put("memo", d.memo)
        .putNullable("customerId", d.customerId).putNullable("customerName", d.customerName)
        .putNullable("expenseBucket", d.expenseBucket?.name).put("evidenceType", d.evidenceType.name)
        .put("taxCategory", d.taxCategory).put("postedAt", d.postedAt)
        .putNullable("serverVersion", d.serverVersion).putNullable("confirmedSeq", d.confirmedSeq)
        .putNullable("localMutationId", d.localMutationId)

    // "remaining" copies the balance so that `validateDraft` limits an opening reversal to what is
    // left.
    private fun openingJson(o: OpeningAccount) = JSONObject()
        .put("accountId", o.accountId).put("documentId", o.documentId)
        .put("customerId", o.customerId).put("customerName", o.customerName)
        .put("sourceDate", o.sourceDate).put("balance", o.balance)
        .put("remaining", o.balance).put("version", o.version)
        .put("originalAmount", o.originalAmount)

    private fun collectionJson(c: CollectionRecord) = JSONObject()
        .put("collectionGroupId", c.collectionGroupId).put("customerId", c.customerId)
        .put("customerName", c.customerName).put("businessDate", c.businessDate)
        .put("amount", c.amount).put("receivablesVersion", c.receivablesVersion)

    // The inverse of `customerJson`. Missing keys throw, so the two must list the same fields.
    private fun candidateCustomer(c: JSONObject) = CustomerListItem(
        id = c.getString("id"), name = c.getString("name"),
        phone = c.optNullable("phone"), note = c.optNullable("note"),
        archived = c.getBoolean("archived"), version = c.getLong("version"),
        receivablesVersion = c.getLong("receivablesVersion"), pending = c.getBoolean("pending"),
        industryCategory = c.optNullable("industryCategory"),
        businessRegistrationNumber = c.optNullable("businessRegistrationNumber"),
    )

    private fun candidateBalance(c: JSONObject) = CustomerBalance(
        c.getString("customerId"), c.getString("customerName"),
        c.getLong("balance"), c.getLong("receivablesVersion")
    )

    // The inverse of `documentJson`. Enum names are turned back with `valueOf`, which throws on
    // unknown names.
    private fun candidateDocument(c: JSONObject) = DocumentEntity(
        id = c.getString("id"), kind = DocumentKind.valueOf(c.getString("kind")),
        businessDate = c.getString("businessDate"), grossAmount = c.getLong("grossAmount"),
        memo = c.getString("memo"), customerId = c.optNullable("customerId"),
        customerName = c.optNullable("customerName"),
        expenseBucket = c.optNullable("expenseBucket")?.let { ExpenseBucket.valueOf(it) },
        evidenceType = EvidenceType.valueOf(c.getString("evidenceType")),
        taxCategory = c.getString("taxCategory"), postedAt = c.getLong("postedAt"),
        serverVersion = c.optNullableLong("serverVersion"),
        confirmedSeq = c.optNullableLong("confirmedSeq"),
        localMutationId = c.optNullable("localMutationId")
    )

    private fun candidateOpening(c: JSONObject) = OpeningAccount(
        accountId = c.getString("accountId"), documentId = c.getString("documentId"),
        customerId = c.getString("customerId"), customerName = c.getString("customerName"),
        sourceDate = c.getString("sourceDate"), balance = c.getLong("balance"),
        version = c.getLong("version"), originalAmount = c.getLong("originalAmount")
    )

    private fun candidateCollection(c: JSONObject) = CollectionRecord(
        collectionGroupId = c.getString("collectionGroupId"), customerId = c.getString("customerId"),
        customerName = c.getString("customerName"), businessDate = c.getString("businessDate"),
        amount = c.getLong("amount"), receivablesVersion = c.getLong("receivablesVersion")
    )

    // org.json drops a key when `put` receives null. This keeps the key, holding
    // `JSONObject.NULL`.
    private fun JSONObject.putNullable(key: String, value: Any?) = put(key, value ?: JSONObject.NULL)
    // Absent keys and JSON null both give null.
    private fun JSONObject.optNullable(key: String) =
        if (has(key) && !isNull(key)) getString(key) else null
    // An absent key gives the fallback. A key present as JSON null gives null. `commit` relies on
    // this difference to keep or clear customer fields.
    private fun JSONObject.optNullableOr(key: String, fallback: String?) =
        if (has(key)) optNullable(key) else fallback
    private fun JSONObject.optNullableLong(key: String) =
        if (has(key) && !isNull(key)) getLong(key) else null
    private fun JSONObject.hasNonNull(key: String) = has(key) && !isNull(key)
    private inline fun <reified T : Enum<T>> JSONObject.optEnum(key: String) =
        optNullable(key)?.let { enumValueOf<T>(it) }

    // Numbered choices followed by a 취소 option
    private fun selectionOptions(size: Int) = (1..size).map { "${it}번 선택" } + "취소"

    // Counts characters, not bytes.
    private fun validShortText(value: String, max: Int) = value.isNotBlank() && value.length <= max
    // Uses Korean grouping, so 35000 becomes "35,000원".
    private fun won(value: Long) = NumberFormat.getNumberInstance(Locale.KOREA).format(value) + "원"
    private fun methodLabel(value: String?) = when (value) {
        "CASH" -> "현금"
        "TRANSFER" -> "계좌이체"
        "CARD" -> "카드"
        else -> "없음"
    }
    private fun operationLabel(value: String) = when (value) {
        "REVERSE_SALE" -> "매출 취소·정정"
        "REVERSE_EXPENSE" -> "지출 환급·정정"
        "REVERSE_OPENING" -> "기초 외상 취소·정정"
        else -> value
    }
    private fun activityLabel(value: String) = when (value) {
        "SALE" -> "매출"
        "EXPENSE" -> "지출"
        "OPENING_RECEIVABLE" -> "기초 외상"
        "SALE_REVERSAL" -> "매출 취소"
        "EXPENSE_REVERSAL" -> "지출 환급"
        "OPENING_REVERSAL" -> "기초 외상 취소"
        "RECEIVABLE_COLLECTION" -> "수금"
        "COLLECTION_REVERSAL" -> "수금 취소"
        else -> value
    }
    // Rebuilds the same labels that the begin methods show, so a replayed list reads the same as
    // the first one.
    private fun candidateLabel(operation: String, c: JSONObject) = when (operation) {
        "REVERSE_OPENING" -> "${c.getString("sourceDate")} ${c.getString("customerName")} 기초 외상 ${won(c.getLong("balance"))} 남음"
        "CUSTOMER_UPDATE" -> "${c.getString("name")} (${c.optNullable("phone") ?: "전화 없음"})"
        "COLLECTION" -> "${c.getString("customerName")} · ${won(c.getLong("balance"))} 남음"
        "REVERSE_COLLECTION" -> "${c.getString("businessDate")} ${c.getString("customerName")} 수금 ${won(c.getLong("amount"))}"
        else -> "${c.optString("businessDate", c.optString("sourceDate"))} " +
            "${c.optNullable("customerName") ?: "이름 없음"} ${won(c.getLong("remaining"))}"
    }

    companion object {
        const val KEY = "ledger"
        private const val MAX_CANDIDATES = 5
        /**
         * Quick replies offered with every review prompt.
         */
        private val REVIEW_OPTIONS = listOf("확인하고 저장", "취소")

        private const val TAX_RULE = "KR-VAT-2026-GENERAL-V1"

        /**
         * Operation names used where comparisons are made. Other places write the same strings as
         * literals, so both must change together.
         */
        private const val OPERATION_SALE = "SALE"
        private const val OPERATION_OPENING = "OPENING"
        private const val OPERATION_EXPENSE = "EXPENSE"
        private const val OPERATION_COLLECTION = "COLLECTION"
        private const val OPERATION_CUSTOMER_UPDATE = "CUSTOMER_UPDATE"
        private const val OPERATION_CUSTOMER_CREATE = "CUSTOMER_CREATE"
        private const val OPERATION_REVERSE_COLLECTION = "REVERSE_COLLECTION"

        /**
         * The amount must end in 원: digits with one or more units and optional trailing digits
         * ("3만5천원", "3만5000원"), comma digits ("12,000원"), or Korean numeral words ("오만원") that
         * do not follow a digit.
         */
        private val AMOUNT_REGEX =
            Regex("""(?:(?:[0-9][0-9,]*(?:억|만|천))+[0-9,]*|[0-9][0-9,]*|(?<![0-9])[일이삼사오육칠팔구십백천만억]+)\s*원""")

        /**
         * The inclusive bounds used by both amount parsing and draft validation.
         */
        private val AMOUNT_RANGE: LongRange = 1L..999_999_999_999L

        /**
         * Matched as prefixes, so tokens such as "추가해" or "메모를" are not taken as customer names.
         */
        private val CUSTOMER_STOP =
            setOf(
                "추가", "등록", "목록", "상세", "수정", "변경", "매출", "판매",
                "지출", "수금", "외상", "이름", "전화번호", "메모",
            )
    }
}
