/*
 * Turns a recognized receipt into a draft ledger entry and then edits, confirms or cancels that
 * draft from Korean chat messages. fromRecognition builds the first draft and runs it through
 * reduce with initial set, and applyMessage runs reduce for each later message. reduce sorts the
 * message into fixed categories, applies edits found by parseChanges, and picks a result kind and
 * reply text. The only state carried between calls is the draft itself, above all its
 * confirmationReady flag. A save takes two turns: a save request arms the flag and shows a
 * summary, and a second request or short affirmative while armed returns saveRequested.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.network.ReceiptRecognitionDraft
import java.time.DateTimeException
import java.time.LocalDate

object ReceiptChatPolicy {
    /**
     * Upper bound for a gross amount; validAmount accepts only 1..MAX_AMOUNT, and the range error
     * message quotes this value.
     */
    const val MAX_AMOUNT = 999_999_999_999L

    /**
     * Result of one field parser: value set means a field was found, error set means the whole
     * message is rejected, and both null means the message says nothing about that field.
     */
    private data class ParsedValue<T>(
        val value: T? = null,
        val error: String? = null,
    )

    /**
     * changed tells reduce whether any field was edited, which decides between a fresh summary and
     * the "unrelated" reply; a non-null error makes reduce discard every edit from the message.
     */
    private data class ParsedChanges(
        val draft: ReceiptChatDraft,
        val changed: Boolean,
        val error: String? = null,
    )

    /**
     * Only these document types can be saved; missingPrompt and canSave both test membership, so a
     * null or other type blocks saving.
     */
    private val acceptableDocumentTypes = setOf("RECEIPT", "CARD_SLIP", "INVOICE")
    /**
     * The word must start the message or follow whitespace, and must end it or be followed by one
     * of the listed particles, so "오늘은" matches; parseDate uses only the first match.
     */
    private val relativeDate = Regex("(?:^|\\s)(오늘|어제|그제)(?:$|[은는이야예요입니다로])")
    /**
     * The lookarounds keep the pattern from matching inside a longer digit run; month and day are
     * 1–2 digits and their validity is checked later by toLocalDate.
     */
    private val isoDate = Regex("(?<!\\d)(\\d{4})-(\\d{1,2})-(\\d{1,2})(?!\\d)")
    /**
     * The year group is optional, so both "M월 D일" and the form with a leading year match; a blank
     * group 1 means the year is inferred in parseDate.
     */
    private val koreanDate = Regex("(?:(\\d{4})년\\s*)?(\\d{1,2})월\\s*(\\d{1,2})일")
    /**
     * A numeral followed by 원: digits with commas, an optional decimal part and optional unit
     * characters, or a run of Hangul numerals. A leading minus and decimals are captured on
     * purpose so parseKrw can reject them with a message instead of silently ignoring them.
     */
    private val amountWithWon = Regex(
        "-?(?:\\d[\\d,]*(?:\\.\\d+)?(?:\\s*[억만천백십]\\s*\\d*)*|[영공일이삼사오육칠팔구십백천만억]+)\\s*원",
    )
    /**
     * Matches an amount after 금액 or 총액 with an optional particle and colon, where 원 is not
     * required; group 1 holds the numeral alone.
     */
    private val amountAfterCue = Regex(
        "(?:금액|총액)(?:은|는|을|를)?\\s*[:：]?\\s*" +
            "(-?(?:\\d[\\d,]*(?:\\.\\d+)?(?:\\s*[억만천백십]\\s*\\d*)*|[영공일이삼사오육칠팔구십백천만억]+))",
    )

    /**
     * Builds the first draft from recognition output. target starts null, so the user must always
     * choose expense or sale, and a recognized total outside the valid range is dropped to null so
     * it shows up as missing. The transaction type counts as known only when recognition gave one
     * and did not flag it as uncertain.
     */
    fun fromRecognition(
        recognition: ReceiptRecognitionDraft,
        attachmentId: String,
        sha256: String,
        instruction: String,
        today: LocalDate,
    ): ReceiptChatResult {
        /**
         * Duplicate warning codes would otherwise appear twice in the summary's warning line.
         */
        val warnings = recognition.warnings.distinct()
        val initial = ReceiptChatDraft(
            target = null,
            grossAmount = recognition.grossAmount?.takeIf(::validAmount),
            businessDate = recognition.businessDate,
            paymentMethod = recognition.paymentMethod,
            bucket = recognition.bucket,
            merchant = recognition.merchant,
            evidenceType = recognition.evidenceType,
            warnings = warnings,
            cancellation = recognition.isCancellation,
            transactionTypeKnown = recognition.transactionType != null &&
                !warnings.contains("TRANSACTION_TYPE_UNCERTAIN"),
            sourceSha256 = sha256,
            attachmentId = attachmentId,
            documentType = recognition.documentType,
            supplyAmount = recognition.supplyAmount,
            vatAmount = recognition.vatAmount,
            serviceChargeAmount = recognition.serviceChargeAmount,
        )
        /**
         * initial = true makes a message that parses to nothing still produce a summary instead of
         * the "unrelated" reply. allowSaveSignal = false means a bare affirmative cannot confirm;
         * an explicit save phrase can still arm confirmation, but saveRequested is never set on
         * this path.
         */
        return reduce(initial, instruction, today, allowSaveSignal = false, initial = true)
    }

    /**
     * Callers should pass the draft from the previous result, because reduce reads its
     * confirmationReady flag to recognize the second step of a save.
     */
    fun applyMessage(
        draft: ReceiptChatDraft,
        message: String,
        today: LocalDate,
    ): ReceiptChatResult = reduce(draft, message, today, allowSaveSignal = true, initial = false)

    /**
     * Returns Korean labels of unresolved fields in a fixed order. A field flagged uncertain
     * counts as missing even when it holds a value: an expense with CARD and
     * PAYMENT_METHOD_UNCERTAIN still lists 결제수단. With no target, only the shared fields are
     * checked.
     */
    fun missingFields(draft: ReceiptChatDraft): List<String> {
        val missing = mutableListOf<String>()
        if (draft.target == null) missing.add("지출 또는 판매")
        if (!validAmount(draft.grossAmount) || draft.warnings.contains("TOTAL_UNCERTAIN")) {
            missing.add("총 금액")
        }
        if (!validDate(draft.businessDate) || draft.warnings.contains("DATE_UNCERTAIN")) {
            missing.add("거래일")
        }
        when (draft.target) {
            ReceiptChatTarget.EXPENSE -> {
                if (draft.paymentMethod == null ||
                    draft.warnings.contains("PAYMENT_METHOD_UNCERTAIN")
                ) {
                    missing.add("결제수단")
                }
                if (draft.bucket == null) missing.add("지출 분류")
            }
            ReceiptChatTarget.SALE -> {
                // Both null and false list this field; false is caught earlier in missingPrompt
                // with its own message.
                if (draft.receivedFull != true) missing.add("판매대금 전액 수납 여부")
                // For a sale, payment method is asked for only once full receipt is confirmed.
                if (draft.receivedFull == true &&
                    (draft.paymentMethod == null ||
                        draft.warnings.contains("PAYMENT_METHOD_UNCERTAIN"))
                ) {
                    missing.add("결제수단")
                }
            }
            null -> Unit
        }
        return missing
    }

    /**
     * Checks run in priority order, and the first blocking condition wins, so a cancellation
     * receipt gets the cancellation text even when fields are also missing. Null means nothing
     * blocks saving on content.
     */
    fun missingPrompt(draft: ReceiptChatDraft): String? = when {
        draft.cancellation ->
            "취소 영수증은 새 양수 거래로 저장할 수 없어요. 기존 기록의 취소·환불 화면을 이용해 주세요."
        !draft.transactionTypeKnown ->
            "일반 거래 영수증인지 취소 영수증인지 확인해 주세요."
        draft.documentType !in acceptableDocumentTypes ->
            "일반 영수증·카드전표·계산서인지 확인해 주세요. 기타 문서는 장부에 자동 저장할 수 없어요."
        draft.target == ReceiptChatTarget.SALE && draft.receivedFull == false ->
            "외상이나 일부 수납 판매는 고객과 받은 금액을 확인해야 해요. " +
                "기존 판매 입력 화면에서 등록해 주세요."
        else -> missingFields(draft).takeIf { it.isNotEmpty() }
            ?.joinToString("·")
            ?.let { "저장 전에 ${it}을(를) 알려 주세요." }
    }

    /**
     * Repeats missingPrompt's gates and also requires a non-blank source hash and attachment id.
     */
    fun canSave(draft: ReceiptChatDraft): Boolean = !draft.cancellation &&
        draft.transactionTypeKnown &&
        draft.documentType in acceptableDocumentTypes &&
        draft.sourceSha256.isNotBlank() &&
        draft.attachmentId.isNotBlank() &&
        missingFields(draft).isEmpty()

    /**
     * Builds a multi-line review text. Expense-only and sale-only lines depend on target, a blank
     * merchant is left out, and the warning codes are shown through warningLabel.
     */
    fun summary(draft: ReceiptChatDraft): String = buildList {
        add("영수증 인식 내용을 확인해 주세요.")
        add("종류: ${targetLabel(draft.target)}")
        add("총 금액: ${draft.grossAmount?.let(::money) ?: "미확인"}")
        add("거래일: ${draft.businessDate ?: "미확인"}")
        add("결제수단: ${paymentLabel(draft.paymentMethod)}")
        if (draft.target == ReceiptChatTarget.EXPENSE) {
            add("지출 분류: ${bucketLabel(draft.bucket)}")
        }
        if (draft.target == ReceiptChatTarget.SALE) {
            add("판매대금: ${if (draft.receivedFull == true) "전액 받음" else "확인 필요"}")
        }
        draft.merchant?.takeIf(String::isNotBlank)?.let { add("상호: $it") }
        add("증빙: ${evidenceLabel(draft.evidenceType)}")
        // listOfNotNull drops absent parts, so a receipt with only a VAT figure yields a single
        // "부가세 …" entry, and the whole line is skipped when all three are null.
        val breakdown = listOfNotNull(
            draft.supplyAmount?.let { "공급가액 ${money(it)}" },
            draft.vatAmount?.let { "부가세 ${money(it)}" },
            draft.serviceChargeAmount?.let { "봉사료 ${money(it)}" },
        )
        if (breakdown.isNotEmpty()) {
            add("인식 참고값: ${breakdown.joinToString(" · ")} (세금·공제 자동 판정 아님)")
        }
        if (draft.warnings.isNotEmpty()) {
            add("원본 대조: ${draft.warnings.joinToString(" · ", transform = ::warningLabel)}")
        }
    }.joinToString("\n")

    /**
     * The order of the early checks decides precedence: new-receipt, review-question,
     * general-question and cancel phrases are handled before any parsing. For example, "저장 취소" is
     * a cancel even though it contains 저장.
     */
    private fun reduce(
        original: ReceiptChatDraft,
        rawMessage: String,
        today: LocalDate,
        allowSaveSignal: Boolean,
        initial: Boolean,
    ): ReceiptChatResult {
        // Trimming lets the blank check and the end-anchored save pattern see the message without
        // surrounding whitespace.
        val message = rawMessage.trim()
        if (isNewReceipt(message)) {
            return ReceiptChatResult(
                original.copy(confirmationReady = false),
                "새 영수증은 별도로 첨부해 주세요. 현재 영수증 내용과 섞지 않았습니다.",
                ReceiptChatResultKind.UNRELATED,
            )
        }
        // reviewOrQuestion may set confirmationReady again when nothing is missing, so a review
        // question can lead straight to a confirm prompt.
        if (isReceiptReviewQuestion(message)) {
            return reviewOrQuestion(original.copy(confirmationReady = false), ReceiptChatResultKind.UPDATED)
        }
        // The original draft is returned untouched, including an armed confirmationReady.
        if (isGeneralQuestion(message)) {
            return ReceiptChatResult(
                original,
                "장부 조회 질문으로 이어서 답할게요. 현재 영수증 초안은 바꾸지 않았습니다.",
                ReceiptChatResultKind.UNRELATED,
            )
        }
        if (isCancelCommand(message)) {
            return ReceiptChatResult(
                original.copy(confirmationReady = false),
                "이 영수증 등록을 취소했습니다. 장부에는 저장하지 않았어요.",
                ReceiptChatResultKind.CANCEL,
            )
        }

        // On any parser error, the original draft comes back with confirmation reset, and no
        // partial edits from this message are kept.
        val parsed = parseChanges(original, message, today)
        parsed.error?.let {
            return ReceiptChatResult(original.copy(confirmationReady = false), it, ReceiptChatResultKind.REJECTED)
        }
        // Any draft that went through parsing loses confirmation; only the branches below can arm
        // it again.
        val draft = parsed.draft.copy(confirmationReady = false)

        // Cancellation may come from recognition or from a phrase such as "취소 영수증" in this
        // message; missingPrompt's first branch makes the requireNotNull hold.
        if (draft.cancellation) {
            return ReceiptChatResult(
                draft,
                requireNotNull(missingPrompt(draft)),
                ReceiptChatResultKind.CANCEL,
            )
        }
        // A bare denial with no edits is rejected with a request for what is wrong; a denial that
        // also carries edits falls through and the edits are applied.
        if (!parsed.changed && isNegativeReply(message)) {
            return ReceiptChatResult(
                original.copy(confirmationReady = false),
                "저장하지 않았어요. 금액·날짜·결제수단·분류 중 어떤 내용이 다른지 말씀해 주세요.",
                ReceiptChatResultKind.REJECTED,
            )
        }
        // An explicit save phrase always counts; a short affirmative such as "네" counts only after
        // a previous turn armed confirmation and outside the initial call.
        val saveSignal = hasSaveRequest(message) || (
            allowSaveSignal && original.confirmationReady && isStandaloneAffirmative(message)
            )
        // Edits plus a save request do not save; the new values are shown first so the user
        // confirms what actually changed.
        if (saveSignal && parsed.changed) {
            return reviewOrQuestion(draft, ReceiptChatResultKind.UPDATED)
        }
        if (saveSignal) {
            missingPrompt(draft)?.let {
                return ReceiptChatResult(draft, it, ReceiptChatResultKind.REJECTED)
            }
            // Second step of the save. When nothing changed, parsed.draft is the same object as
            // original, and returning original keeps confirmationReady true alongside
            // saveRequested.
            if (allowSaveSignal && original.confirmationReady) {
                return ReceiptChatResult(
                    original,
                    "최종 저장 요청을 확인했습니다.",
                    ReceiptChatResultKind.CONFIRM_REQUEST,
                    saveRequested = true,
                )
            }
            // First step: arm confirmation and ask the user to repeat the request.
            val ready = draft.copy(confirmationReady = true)
            return ReceiptChatResult(
                ready,
                summary(ready) + "\n이대로 장부에 저장할까요? 저장해 달라고 한 번 더 말씀해 주세요.",
                ReceiptChatResultKind.CONFIRM_REQUEST,
            )
        }
        // Only later messages reach this path. A blank message re-prompts for missing fields, and
        // unrecognized text is reported as unrelated without touching the draft.
        if (!parsed.changed && !initial) {
            return if (message.isBlank()) {
                ReceiptChatResult(
                    original.copy(confirmationReady = false),
                    missingPrompt(original) ?: "수정할 내용이나 저장 요청을 말씀해 주세요.",
                    ReceiptChatResultKind.REJECTED,
                )
            } else {
                ReceiptChatResult(
                    original,
                    "이 영수증의 금액·날짜·결제수단·분류 수정이나 저장 요청만 처리할 수 있어요.",
                    ReceiptChatResultKind.UNRELATED,
                )
            }
        }
        // The initial call always ends here unless an earlier branch returned, so recognition
        // yields a summary even when the instruction parsed to nothing.
        return reviewOrQuestion(draft, ReceiptChatResultKind.UPDATED)
    }

    /**
     * missingKind is used only when something is still missing; otherwise the draft is armed and a
     * confirm prompt is returned.
     */
    private fun reviewOrQuestion(
        draft: ReceiptChatDraft,
        missingKind: ReceiptChatResultKind,
    ): ReceiptChatResult {
        missingPrompt(draft)?.let {
            return ReceiptChatResult(draft, summary(draft) + "\n" + it, missingKind)
        }
        val ready = draft.copy(confirmationReady = true)
        return ReceiptChatResult(
            ready,
            summary(ready) + "\n이대로 장부에 저장할까요?",
            ReceiptChatResultKind.CONFIRM_REQUEST,
        )
    }

    /**
     * Runs every field parser over the full message and applies their edits in sequence, so later
     * ones override earlier ones. For example, "지출" sets EXPENSE, but "전액 받" later switches the
     * target to SALE and clears bucket. Any parser error returns the original draft with that
     * error.
     */
    private fun parseChanges(
        original: ReceiptChatDraft,
        message: String,
        today: LocalDate,
    ): ParsedChanges {
        if (message.isBlank()) return ParsedChanges(original, false)
        var draft = original
        var changed = false

        // "식자재", "재료비" and "매입" are also purchase cues below, so they set both the target and the
        // bucket.
        val expenseCue = message.containsAny("지출", "쓴 돈", "운영비", "식자재", "매입", "재료비")
        val saleCue = message.containsAny("매출", "판매", "판 돈", "판매대금")
        if (expenseCue && saleCue) {
            return reject(original, "지출과 판매가 함께 보여요. 어느 한쪽인지 다시 말씀해 주세요.")
        }
        if (expenseCue || saleCue) {
            val target = if (expenseCue) ReceiptChatTarget.EXPENSE else ReceiptChatTarget.SALE
            // Switching target clears the other side's field: bucket is kept only for expense and
            // receivedFull only for sale.
            draft = draft.copy(
                target = target,
                bucket = draft.bucket.takeIf { target == ReceiptChatTarget.EXPENSE },
                receivedFull = draft.receivedFull.takeIf { target == ReceiptChatTarget.SALE },
            )
            changed = true
        }
        val purchaseCue = message.containsAny("식자재", "재료비", "매입")
        val operatingCue = message.containsAny("운영비", "운영 경비")
        if (purchaseCue && operatingCue) {
            return reject(original, "식자재 매입과 운영비가 함께 보여요. 지출 분류를 하나만 말씀해 주세요.")
        }
        if (purchaseCue || operatingCue) {
            draft = draft.copy(
                target = ReceiptChatTarget.EXPENSE,
                bucket = if (purchaseCue) ExpenseBucket.PURCHASE else ExpenseBucket.OPERATING_EXPENSE,
                receivedFull = null,
            )
            changed = true
        }

        // A bare number counts only while the current total is missing or uncertain. With no
        // total, "12,000" becomes 12000; with a confirmed total, the same message is not read as
        // an amount.
        val amount = parseAmount(
            message,
            allowBareAmount = !validAmount(original.grossAmount) ||
                original.warnings.contains("TOTAL_UNCERTAIN"),
        )
        amount.error?.let { return reject(original, it) }
        amount.value?.let {
            draft = draft.copy(
                grossAmount = it,
                warnings = draft.warnings - "TOTAL_UNCERTAIN",
            )
            changed = true
        }
        val date = parseDate(message, today)
        date.error?.let { return reject(original, it) }
        date.value?.let {
            draft = draft.copy(
                businessDate = it,
                warnings = draft.warnings - "DATE_UNCERTAIN",
            )
            changed = true
        }
        val payment = parsePayment(message)
        payment.error?.let { return reject(original, it) }
        payment.value?.let {
            draft = draft.copy(
                paymentMethod = it,
                warnings = draft.warnings - "PAYMENT_METHOD_UNCERTAIN",
            )
            changed = true
        }
        parseEvidence(message)?.let {
            // A card-slip evidence type also forces the document type; other evidence types keep
            // the current one.
            val documentType = if (it == EvidenceType.CARD_SLIP) "CARD_SLIP" else draft.documentType
            draft = draft.copy(
                evidenceType = it,
                warnings = draft.warnings - "EVIDENCE_TYPE_UNCERTAIN",
                documentType = documentType,
            )
            changed = true
        }
        parseMerchant(message)?.let {
            draft = draft.copy(
                merchant = it,
                warnings = draft.warnings - "MERCHANT_UNCERTAIN",
            )
            changed = true
        }
        // true sets cancellation, which makes reduce return a CANCEL result.
        parseTransactionStatement(message)?.let {
            draft = draft.copy(
                cancellation = it,
                transactionTypeKnown = true,
                warnings = draft.warnings - "TRANSACTION_TYPE_UNCERTAIN",
            )
            changed = true
        }
        // Runs after the evidence step, so its document type wins; "현금영수증" sets evidence
        // CASH_RECEIPT here and document type RECEIPT.
        parseDocumentType(message)?.let {
            draft = draft.copy(
                documentType = it,
                warnings = draft.warnings - "DOCUMENT_TYPE_UNCERTAIN",
            )
            changed = true
        }
        val receivedFull = parseReceivedFull(message)
        receivedFull.error?.let { return reject(original, it) }
        receivedFull.value?.let {
            draft = draft.copy(
                target = ReceiptChatTarget.SALE,
                bucket = null,
                receivedFull = it,
            )
            changed = true
        }
        return ParsedChanges(draft, changed)
    }

    private fun reject(draft: ReceiptChatDraft, error: String) = ParsedChanges(
        draft = draft,
        changed = false,
        error = error,
    )

    /**
     * Prefers amounts written with 원. With exactly two, a 아니라/아니고 between them picks the second:
     * in "3만원 아니라 35,000원", 35,000원 wins. More than one otherwise is an error. Without an explicit
     * match, a 금액/총액 cue uses the text after the cue and otherwise a bare number; with no
     * candidate, a cue gives an error and no cue gives an empty result.
     */
    private fun parseAmount(message: String, allowBareAmount: Boolean): ParsedValue<Long?> {
        val explicitMatches = amountWithWon.findAll(message).map { it.value.trim() }.toList()
        val hasAmountCue = message.containsAny("금액", "총액")
        val notBetweenText = if (explicitMatches.size == 2) {
            val first = amountWithWon.find(message)
            // The second search starts just past the first match so the text between them can be
            // inspected.
            val second = first?.let { amountWithWon.find(message, it.range.last + 1) }
            if (first != null && second != null &&
                message.substring(first.range.last + 1, second.range.first)
                    .containsAny("아니라", "아니고")
            ) {
                second.value.trim()
            } else {
                null
            }
        } else {
            null
        }
        val selectedExplicit = when {
            explicitMatches.size > 1 && notBetweenText == null -> {
                return ParsedValue(error = "금액이 두 개 이상 보여요. 저장할 총 금액 하나만 말씀해 주세요.")
            }
            notBetweenText != null -> notBetweenText
            else -> explicitMatches.singleOrNull()
        }
        // The whole trimmed message must be digits and commas, so a number inside a sentence is
        // not taken.
        val bare = message.trim().takeIf { allowBareAmount && it.matches(Regex("\\d[\\d,]*")) }
        val candidate = selectedExplicit
            ?: (if (hasAmountCue) amountAfterCue.find(message)?.groupValues?.get(1) else bare)
            ?: return if (hasAmountCue) {
                ParsedValue(error = "총 금액을 원 단위 정수 하나로 말씀해 주세요.")
            } else {
                ParsedValue()
            }
        // The approximation check scans the whole message, not just the candidate; ISO dates are
        // blanked out before the range test so their hyphens are not read as a range.
        if (message.containsAny("약 ", "정도", "쯤", "사이") ||
            Regex("\\d\\s*[~-]\\s*\\d").containsMatchIn(isoDate.replace(message, " "))
        ) {
            return ParsedValue(error = "대략적인 범위 대신 저장할 총 금액 하나를 정확히 말씀해 주세요.")
        }
        // Also reached when a numeral cannot be parsed; a value of 0 passes here but fails the
        // range check below.
        val value = parseKrw(candidate)
            ?: return ParsedValue(error = "금액은 소수나 음수 없이 원 단위 정수로 말씀해 주세요.")
        if (!validAmount(value)) {
            return ParsedValue(error = "금액은 1원부터 ${money(MAX_AMOUNT)}까지 입력할 수 있어요.")
        }
        return ParsedValue(value = value)
    }

    /**
     * Removes 원, commas and spaces, then rejects negatives and decimals. Pure digits go through
     * toLongOrNull, which gives null on overflow; mixed digits and unit characters use
     * parseArabicUnits, and everything else is read as Hangul numerals.
     */
    private fun parseKrw(raw: String): Long? {
        val value = raw.replace("원", "").replace(",", "").replace(" ", "")
        if (value.isBlank() || value.startsWith("-") || value.contains('.')) return null
        if (value.all(Char::isDigit)) return value.toLongOrNull()
        return if (value.any { it in '0'..'9' }) parseArabicUnits(value) else parseKoreanUnits(value)
    }

    private fun parseArabicUnits(value: String): Long? = try {
        // Each digit run may take several units. As in parseKoreanUnits, 십/백/천 gather into a
        // section that the next 만/억 scales: "1억2000만" = 100,000,000 + 2000 × 10,000 =
        // 120,000,000; "3만5000" = 35,000; "5천만" = 50,000,000; "3천5백만" = 35,000,000.
        val matches = Regex("(\\d+)([억만천백십]*)").findAll(value).toList()
        // The joined matches must rebuild the whole string, so any stray character gives null; for
        // example, "3만오천" matches only "3만" and is rejected.
        if (matches.isEmpty() || matches.joinToString("") { it.value } != value) {
            null
        } else {
            var total = 0L
            var section = 0L
            matches.forEach { match ->
                var number = match.groupValues[1].toLong()
                match.groupValues[2].forEach { unit ->
                    if (unit == '만' || unit == '억') {
                        val multiplier = if (unit == '만') 10_000L else 100_000_000L
                        // addExact and multiplyExact throw on overflow, which the catch below
                        // turns into null.
                        total = Math.addExact(total, Math.multiplyExact(Math.addExact(section, number), multiplier))
                        section = 0L
                    } else {
                        val multiplier = when (unit) {
                            '천' -> 1_000L
                            '백' -> 100L
                            else -> 10L
                        }
                        section = Math.addExact(section, Math.multiplyExact(number, multiplier))
                    }
                    // Clearing the number after its first unit keeps a digit run from counting
                    // twice. For "2억5천": 억 adds 2 × 100,000,000; 천 then puts 5,000 in the section;
                    // the result is 200,005,000.
                    number = 0L
                }
                section = Math.addExact(section, number)
            }
            Math.addExact(total, section)
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * Hangul numerals only. A unit 십/백/천 with no pending digit counts as one ("백" = 100), and 만/억
     * with neither a digit nor a section counts as one ("만" = 10,000). For "삼만오천": 만 adds 3 ×
     * 10,000, and 천 adds 5,000 to the section, giving 35,000.
     */
    private fun parseKoreanUnits(value: String): Long? = try {
        val digits = mapOf(
            '영' to 0L,
            '공' to 0L,
            '일' to 1L,
            '이' to 2L,
            '삼' to 3L,
            '사' to 4L,
            '오' to 5L,
            '육' to 6L,
            '칠' to 7L,
            '팔' to 8L,
            '구' to 9L,
        )
        var total = 0L
        var section = 0L
        var number = 0L
        var hasNumber = false
        // The return null in the else branch leaves parseKoreanUnits itself, because forEach is
        // inline; any character outside the digit and unit set rejects the whole value.
        value.forEach { char ->
            when {
                char in digits -> {
                    number = digits.getValue(char)
                    hasNumber = true
                }
                char == '십' || char == '백' || char == '천' -> {
                    val multiplier = when (char) {
                        '십' -> 10L
                        '백' -> 100L
                        else -> 1_000L
                    }
                    section = Math.addExact(section, Math.multiplyExact(if (hasNumber) number else 1L, multiplier))
                    number = 0L
                    hasNumber = false
                }
                char == '만' || char == '억' -> {
                    val multiplier = if (char == '만') 10_000L else 100_000_000L
                    total = Math.addExact(
                        total,
                        Math.multiplyExact(Math.addExact(section, number.takeIf { hasNumber } ?: if (section == 0L) 1L else 0L), multiplier),
                    )
                    section = 0L
                    number = 0L
                    hasNumber = false
                }
                else -> return null
            }
        }
        Math.addExact(total, Math.addExact(section, number))
    } catch (_: Throwable) {
        null
    }

    /**
     * Collects ISO, Korean and relative dates and removes duplicates, so one date written in two
     * forms counts once. An impossible calendar date returns an error at once, because the return
     * inside the inline buildList leaves parseDate. More than one distinct date, a year outside
     * 1900 to next year, or a date cue with no date are all errors.
     */
    private fun parseDate(message: String, today: LocalDate): ParsedValue<String?> {
        val dateCue = message.containsAny("날짜", "거래일")
        val dates = buildList {
            isoDate.findAll(message).forEach { match ->
                add(
                    toLocalDate(match.groupValues[1], match.groupValues[2], match.groupValues[3])
                        ?: return ParsedValue(error = "유효한 거래일을 알려 주세요."),
                )
            }
            koreanDate.findAll(message).forEach { match ->
                // Without a year, a month and day still to come this year mean last year's.
                val year = match.groupValues[1].ifBlank {
                    // If the day does not exist in the current year, thisYear is null and the year
                    // stays current; the toLocalDate call below then fails and gives the error.
                    val thisYear = toLocalDate(today.year.toString(), match.groupValues[2], match.groupValues[3])
                    (if (thisYear != null && thisYear.isAfter(today)) today.year - 1 else today.year).toString()
                }
                add(
                    toLocalDate(year, match.groupValues[2], match.groupValues[3])
                        ?: return ParsedValue(error = "유효한 거래일을 알려 주세요."),
                )
            }
            relativeDate.find(message)?.let { match ->
                val word = match.groupValues[1]
                // A relative word counts only with a date cue or in a message of at most 12
                // characters, so 오늘 inside a longer sentence is not read as the date.
                if (dateCue || message.length <= 12) {
                    add(
                        when (word) {
                            "오늘" -> today
                            "어제" -> today.minusDays(1)
                            else -> today.minusDays(2)
                        },
                    )
                }
            }
        }.distinct()
        if (dates.size > 1) {
            return ParsedValue(error = "거래일이 두 개 이상 보여요. 날짜 하나만 말씀해 주세요.")
        }
        val date = dates.singleOrNull()
        if (date != null && (date.year < 1900 || date.year > today.year + 1)) {
            return ParsedValue(error = "거래일 연도를 다시 확인해 주세요.")
        }
        if (date == null && dateCue) {
            return ParsedValue(error = "거래일을 YYYY-MM-DD 또는 '어제'처럼 알려 주세요.")
        }
        return ParsedValue(value = date?.toString())
    }

    /**
     * Null covers both non-numeric parts and impossible calendar values; callers turn null into an
     * error message.
     */
    private fun toLocalDate(year: String, month: String, day: String): LocalDate? = try {
        LocalDate.of(year.toInt(), month.toInt(), day.toInt())
    } catch (_: DateTimeException) {
        null
    } catch (_: NumberFormatException) {
        null
    }

    /**
     * Evidence words are removed first so that 현금영수증 and 카드전표 do not count as payment methods.
     * When several methods remain, only the text after the last 아니고 is parsed again: "현금 아니고 카드"
     * gives CARD. Otherwise the result is an error.
     */
    private fun parsePayment(message: String): ParsedValue<PaymentMethod?> {
        val paymentText = message
            .replace("현금영수증", "")
            .replace("카드전표", "")
        val matches = buildList {
            if ("카드" in paymentText) add(PaymentMethod.CARD)
            if ("현금" in paymentText) add(PaymentMethod.CASH)
            if (paymentText.containsAny("계좌이체", "계좌 이체", "송금", "이체")) {
                add(PaymentMethod.TRANSFER)
            }
        }.distinct()
        if (matches.size <= 1) return ParsedValue(value = matches.singleOrNull())
        val afterCorrection = paymentText.substringAfterLast("아니고", missingDelimiterValue = "")
        if (afterCorrection.isNotEmpty()) {
            parsePayment(afterCorrection).takeIf { it.error == null && it.value != null }
                ?.let { return it }
        }
        return ParsedValue(error = "결제수단이 여러 개 보여요. 카드·현금·계좌이체 중 하나만 말씀해 주세요.")
    }

    /**
     * The first matching branch wins, in the order listed.
     */
    private fun parseEvidence(message: String): EvidenceType? = when {
        "현금영수증" in message -> EvidenceType.CASH_RECEIPT
        "카드전표" in message -> EvidenceType.CARD_SLIP
        "세금계산서" in message -> EvidenceType.TAX_INVOICE
        Regex("증빙(?:은|는)?\\s*(?:없음|없어|없어요)").containsMatchIn(message) -> EvidenceType.NONE
        message.containsAny("기타 증빙", "증빙은 기타") -> EvidenceType.OTHER
        else -> null
    }

    /**
     * Takes up to 200 characters after 상호 on the same line and strips one trailing ending: "상호는
     * OO상회예요" gives "OO상회". An empty result counts as no merchant.
     */
    private fun parseMerchant(message: String): String? {
        val match = Regex("상호(?:명)?(?:은|는)?\\s*[:：]?\\s*(.{1,200})").find(message) ?: return null
        return match.groupValues[1]
            .replace(Regex("(?:이야|예요|이에요|입니다|로 바꿔|으로 바꿔|로 수정|으로 수정)[.!?]?$"), "")
            .trim()
            .takeIf(String::isNotEmpty)
    }

    /**
     * The negated phrases are checked first because "취소 영수증 아니" also contains "취소 영수증".
     */
    private fun parseTransactionStatement(message: String): Boolean? = when {
        message.containsAny("취소 영수증 아니", "취소건 아니", "일반 거래", "정상 거래") -> false
        message.containsAny("취소 영수증", "취소 전표", "환불 영수증") -> true
        else -> null
    }

    /**
     * The first matching branch wins; a 현금영수증 counts as an ordinary receipt.
     */
    private fun parseDocumentType(message: String): String? = when {
        "카드전표" in message -> "CARD_SLIP"
        message.containsAny("세금계산서", "계산서 맞") -> "INVOICE"
        message.containsAny("영수증 맞", "일반 거래 영수증", "현금영수증") -> "RECEIPT"
        else -> null
    }

    /**
     * Partial receipt and a stated received amount such as "5,000원만 받" are errors. Full credit
     * gives false, which missingPrompt then blocks, and full receipt gives true.
     */
    private fun parseReceivedFull(message: String): ParsedValue<Boolean?> = when {
        message.containsAny("일부 받", "부분 수납", "부분만 받") -> ParsedValue(
            error = "일부 수납 판매는 고객과 받은 금액 확인이 필요해요. 기존 판매 입력 화면을 이용해 주세요.",
        )
        Regex("\\d[\\d,]*\\s*원\\s*(?:만\\s*)?받").containsMatchIn(message) -> ParsedValue(
            error = "받은 금액을 따로 지정하는 판매는 기존 판매 입력 화면에서 등록해 주세요.",
        )
        message.containsAny("전액 외상", "모두 외상", "전부 외상", "아직 못 받") -> ParsedValue(value = false)
        message.containsAny("전액 받", "전부 받", "모두 받", "다 받") -> ParsedValue(value = true)
        else -> ParsedValue()
    }

    private fun isNewReceipt(message: String): Boolean =
        message.containsAny("새 영수증", "다른 영수증", "다음 영수증", "이전 영수증 말고")

    /**
     * Needs a question word and a reference to this receipt, and no edit or save verb.
     */
    private fun isReceiptReviewQuestion(message: String): Boolean =
        message.containsAny("얼마", "알려", "보여", "조회", "어때") &&
            message.containsAny("이거", "이 영수증", "영수증 금액", "총액", "결제수단") &&
            !message.containsAny("등록", "저장", "수정", "바꿔")

    /**
     * Needs a question word and a ledger-wide topic, and no edit or save verb; it runs after the
     * receipt-review check, so that check wins when both match.
     */
    private fun isGeneralQuestion(message: String): Boolean =
        message.containsAny("얼마", "알려", "보여", "조회", "어때", "어떻게") &&
            message.containsAny("오늘", "이번", "지난", "매출", "지출", "외상", "장부", "세금", "벌었", "썼") &&
            !message.containsAny("등록", "저장", "수정", "바꿔")

    /**
     * Negated cancel phrases return false first. Otherwise an explicit phrase, any 취소 outside a
     * cancellation-document phrase, or a refund or correction word other than "환불 영수증" counts as
     * cancelling the registration.
     */
    private fun isCancelCommand(message: String): Boolean {
        if (message.containsAny("취소하지 말", "취소 말고", "취소 아니", "취소가 아니", "취소 아냐")) {
            return false
        }
        val explicitPhrase = message.containsAny(
            "등록 취소", "저장 취소", "등록하지 마", "저장하지 마", "안 저장",
            "등록 안 할", "저장 안 할", "등록 안 해", "저장 안 해", "그만할래", "그만해",
        )
        val documentMention = message.contains("취소") &&
            !message.containsAny("취소 영수증", "취소 전표", "취소건")
        val negation = message.containsAny("환불", "반품", "정정", "삭제", "무효", "상쇄") &&
            !message.contains("환불 영수증")
        return explicitPhrase || documentMention || negation
    }

    /**
     * Any negated save phrase turns off all save detection. Otherwise a save verb form, a message
     * ending in 등록 or 저장, or a confirm-and-save phrase counts.
     */
    private fun hasSaveRequest(message: String): Boolean {
        if (!message.containsAny("저장하지", "등록하지", "안 저장", "안 등록", "저장 안", "등록 안")) {
            val saveCommand = Regex("(?:등록|저장)\\s*(?:해|하|할|을|해줘|해주세요|해요|합니다|할게|하자)")
            if (saveCommand.containsMatchIn(message) ||
                Regex("(?:등록|저장)[.!?]?$").containsMatchIn(message) ||
                message.containsAny("맞아 저장", "맞습니다 저장", "이대로 저장", "이대로 등록")
            ) {
                return true
            }
        }
        return false
    }

    /**
     * The trimmed message, with trailing punctuation removed, must equal one of these words
     * exactly, so "네 근데 금액이…" does not count.
     */
    private fun isStandaloneAffirmative(message: String): Boolean = message.trim()
        .trimEnd('.', '!', '?', '。', '！', '？')
        .trim() in setOf("응", "네", "맞아", "좋아", "확인했어")

    private fun isNegativeReply(message: String): Boolean = message.containsAny(
        "아니야", "아니에요", "아닙니다", "틀렸어", "틀려요", "안 맞아", "맞지 않아",
    )

    /**
     * Plain substring test, so a keyword also matches inside longer words.
     */
    private fun String.containsAny(vararg values: String): Boolean = values.any { it in this }

    private fun validAmount(value: Long?): Boolean = value != null && value in 1..MAX_AMOUNT

    /**
     * Accepts only strings that LocalDate.parse reads as ISO dates.
     */
    private fun validDate(value: String?): Boolean = value != null &&
        runCatching { LocalDate.parse(value) }.isSuccess

    /**
     * Digits are grouped with the default locale's separator, followed by 원.
     */
    private fun money(value: Long): String = "%,d원".format(value)

    private fun targetLabel(value: ReceiptChatTarget?): String = when (value) {
        ReceiptChatTarget.EXPENSE -> "지출"
        ReceiptChatTarget.SALE -> "판매"
        null -> "미확인"
    }

    private fun paymentLabel(value: PaymentMethod?): String = when (value) {
        PaymentMethod.CASH -> "현금"
        PaymentMethod.CARD -> "카드"
        PaymentMethod.TRANSFER -> "계좌이체"
        null -> "미확인"
    }

    private fun bucketLabel(value: ExpenseBucket?): String = when (value) {
        ExpenseBucket.PURCHASE -> "식자재·매입"
        ExpenseBucket.OPERATING_EXPENSE -> "운영비"
        null -> "미확인"
    }

    private fun evidenceLabel(value: EvidenceType): String = when (value) {
        EvidenceType.NONE -> "없음"
        EvidenceType.TAX_INVOICE -> "세금계산서"
        EvidenceType.CARD_SLIP -> "카드전표"
        EvidenceType.CASH_RECEIPT -> "현금영수증"
        EvidenceType.OTHER -> "기타"
    }

    /**
     * Unknown codes fall back to a generic label that includes the raw code.
     */
    internal fun warningLabel(code: String): String = when (code) {
        "TOTAL_UNCERTAIN" -> "총 금액 확인 필요"
        "DATE_UNCERTAIN" -> "거래일 확인 필요"
        "PAYMENT_METHOD_UNCERTAIN" -> "결제수단 확인 필요"
        "MERCHANT_UNCERTAIN" -> "상호 확인 필요"
        "EVIDENCE_TYPE_UNCERTAIN" -> "증빙 종류 확인 필요"
        "TRANSACTION_TYPE_UNCERTAIN" -> "일반/취소 거래 확인 필요"
        "MONEY_BREAKDOWN_INCONSISTENT" -> "합계와 공급가액·세액 원본 확인 필요"
        "DOCUMENT_TYPE_UNCERTAIN" -> "문서 종류 확인 필요"
        "IMAGE_QUALITY_LOW" -> "사진 품질이 낮아 원본 확인 필요"
        else -> "인식 경고 $code"
    }
}
