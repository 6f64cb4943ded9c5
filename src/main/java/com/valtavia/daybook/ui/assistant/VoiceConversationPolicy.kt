/*
 * Pure rules for a voice assistant screen; the object keeps no state and computes every result
 * from its arguments. The gate functions take a VoiceState and flags and decide whether to start
 * listening, announce a stop, cancel a request, accept recognizer callbacks or listen again after
 * speech. spokenReply flattens an AssistantReply into one answer string and hands it to
 * spokenAnswer. spokenAnswer turns the answer, facts and cards into sentences, and speechSafeText
 * then strips markup and caps the text at 3,500 characters while keeping the closing.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.network.AssistantCard
import com.valtavia.daybook.network.AssistantFact
import com.valtavia.daybook.network.AssistantReply

internal object VoiceConversationPolicy {
    fun canStartListening(
        state: VoiceState,
        hasPermission: Boolean,
        foreground: Boolean,
    ): Boolean {
        // Listening starts only from IDLE, ERROR or STOPPED with permission and in foreground, so
        // THINKING or PREPARING always returns false.
        return hasPermission && foreground &&
            state in setOf(VoiceState.IDLE, VoiceState.ERROR, VoiceState.STOPPED)
    }

    fun shouldAnnounceForegroundStop(
        active: Boolean,
        foreground: Boolean,
        deferredPermissionStart: Boolean,
        state: VoiceState,
    ): Boolean {
        // Warns of a stop only for an active session that went to the background, and never during
        // a deferred permission start or a setup or error state.
        return active && !foreground &&
            !deferredPermissionStart &&
            state !in setOf(
                VoiceState.REQUESTING_PERMISSION,
                VoiceState.PREPARING,
                VoiceState.ERROR,
            )
    }

    fun canCancelRequest(state: VoiceState, busy: Boolean): Boolean {
        return busy && state == VoiceState.THINKING
    }

    fun cancelRequest(
        state: VoiceState,
        busy: Boolean,
        transcript: String,
    ): VoiceRequestCancellation? {
        // Returns null when nothing is cancellable; otherwise it resets to IDLE, clears busy and
        // requestInFlight and keeps the transcript.
        if (!canCancelRequest(state, busy)) return null
        return VoiceRequestCancellation(
            state = VoiceState.IDLE,
            busy = false,
            requestInFlight = false,
            transcript = transcript,
        )
    }

    fun tapWhileSpeaking(): VoiceState = VoiceState.IDLE

    fun spokenAnswer(
        answer: String,
        clarification: String?,
        facts: List<AssistantFact> = emptyList(),
        cards: List<AssistantCard> = emptyList(),
        hasProposedAction: Boolean = false,
    ): String {
        // The body is built in order: the answer, then up to three distinct facts, then up to two
        // fact_table or series_chart cards.
        val body = buildString {
            appendSentence(answer)
            // Facts and count-table rows share one seen set keyed by label, value and unit, so a
            // row repeating a fact is not spoken twice.
            val seenFacts = mutableSetOf<List<String>>()
            facts.take(3).forEach { fact ->
                appendFact(seenFacts, fact)
            }
            cards
                .filter { it.type in setOf("fact_table", "series_chart") }
                .take(2)
                .forEach { card ->
                    when (card.type) {
                        "fact_table" -> card.rows.take(2).forEach { row ->
                            val isCountTable = row.size == 3 &&
                                (card.columns.isEmpty() &&
                                    (row[2] in setOf("KRW", "COUNT", "PERCENT", "TEXT", "DAY")) ||
                                    card.columns.getOrNull(2) in setOf("단위", "unit", "Unit"))
                            // Because && binds tighter than ||, a three-cell row counts as label,
                            // value, unit when the columns are empty and the third cell is a known
                            // code, or when the third header is a unit word; ["식비","12000","KRW"]
                            // without columns becomes "식비는 12000원".
                            if (isCountTable) {
                                // The raw unit code is passed on, and spokenUnit gives TEXT and
                                // DAY no suffix.
                                appendFact(seenFacts, AssistantFact("", row[0], row[1], row[2]))
                            } else {
                                // Other rows pair each header with its cell, joined by commas;
                                // with columns [항목, 금액], row [식비, 12000] and unit KRW this gives
                                // "항목 식비, 금액 12000원".
                                val sentence = row.mapIndexed { index, cell ->
                                    val unit = if (index == 1 && cell.toLongOrNull() != null) {
                                        spokenUnit(card.unit.orEmpty())
                                    } else {
                                        ""
                                    }
                                    // A missing or blank header is dropped, so the cell is spoken
                                    // alone.
                                    listOfNotNull(
                                        card.columns.getOrNull(index)?.takeIf { it.isNotBlank() },
                                        "$cell$unit",
                                    ).joinToString(" ")
                                }.joinToString(", ")
                                appendSentence(sentence)
                            }
                        }
                        "series_chart" -> {
                            // zip stops at the shorter of labels and values, and only the first
                            // three pairs are read.
                            appendSentence(card.title.orEmpty())
                            card.labels.zip(card.values).take(3).forEach { (label, value) ->
                                appendSentence("$label $value${spokenUnit(card.unit.orEmpty())}")
                            }
                        }
                    }
                }
        }
        // These parts form the closing, which speechSafeText keeps even when it cuts the body.
        val optionalParts = buildList {
            // A clarification that only restates the answer, ignoring whitespace and end
            // punctuation, is left out.
            clarification
                ?.takeIf { !repeatsAnswer(answer, it) }
                ?.let(::add)
            if (hasProposedAction) {
                add("저장 초안이 있습니다. 장부에 저장하려면 화면에서 내용을 확인해 주세요.")
            }
        }
        return speechSafeText(body, optionalParts.joinToString(" "))
    }

    private fun StringBuilder.appendSentence(value: String?) {
        val sentence = value?.trim().orEmpty()
        if (sentence.isEmpty()) return
        // Blank or null input is skipped, sentences are space-separated, and a period is added
        // unless one of .!?。 already ends them.
        if (isNotEmpty()) append(' ')
        append(sentence)
        if (sentence.last() !in ".!?。") append('.')
    }

    private fun StringBuilder.appendFact(
        seenFacts: MutableSet<List<String>>,
        fact: AssistantFact,
    ) {
        // Set.add returns false for a triple already seen, which skips the duplicate.
        if (!seenFacts.add(listOf(fact.label, fact.value, fact.unit))) return
        appendSentence(spokenFactSentence(fact))
    }

    /**
     * Markdown links keep only their text, bare URLs and the characters |*#`_<> are removed, and
     * line breaks and whitespace runs collapse to single spaces.
     */
    private fun cleanSpeechText(value: String): String {
        return value
            .replace(Regex("""\[([^\]]+)]\([^)]*\)"""), "$1")
            .replace(Regex("""https?://\S+"""), "")
            .replace(Regex("[|*#`_<>]"), "")
            .replace(Regex("\\s*\\n\\s*"), " ")
            .replace(Regex("\\s{2,}"), " ")
            .trim()
    }

    private fun speechSafeText(body: String, requiredClosing: String): String {
        val cleanBody = cleanSpeechText(body)
        val closing = cleanSpeechText(requiredClosing).let {
            if (it.isEmpty() || it.last() in ".!?。") it else "$it."
        }
        val candidate = listOf(cleanBody, closing)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        // Text of 3,500 characters or fewer is returned unchanged.
        if (candidate.length <= 3_500) return candidate

        val retainedClosing = listOf("화면에서 나머지 내용을 확인해 주세요.", closing)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .take(3_500)
        // The 2 reserves the ". " joining body and closing; with a 100-character closing the body
        // is cut to 3,398 characters before trailing punctuation is trimmed, so the total stays
        // within 3,500.
        val remainingBudget = (3_500 - 2 - retainedClosing.length)
            .coerceAtLeast(0)
        val retainedBody = cleanBody
            .take(remainingBudget)
            .trimEnd(' ', ',', '.', '!', '?', '。')
        return if (retainedBody.isEmpty()) {
            retainedClosing
        } else {
            "$retainedBody. $retainedClosing"
        }
    }

    private fun repeatsAnswer(answer: String, clarification: String): Boolean {
        fun comparableText(value: String) = value
            .trim()
            .replace(Regex("\\s+"), " ")
            .trimEnd('.', '!', '?', '。')
        return comparableText(answer) == comparableText(clarification)
    }

    private fun spokenFactSentence(fact: AssistantFact): String {
        // An empty or non-Hangul last character falls outside the syllable range and gets "은".
        val label = fact.label.trim()
        // Chooses the particle by whether the label ends in a Hangul syllable without a final consonant.
        val particle = if ((label.lastOrNull()?.code ?: 0) - 0xAC00 in 0 until 11_172 &&
            ((label.lastOrNull()?.code ?: 0) - 0xAC00) % 28 == 0
        ) {
            "는"
        } else {
            "은"
        }
        return "$label$particle ${fact.value.trim()}${spokenUnit(fact.unit)}"
    }

    /**
     * Any other code, including TEXT and DAY, gives no spoken suffix.
     */
    private fun spokenUnit(unit: String): String = when (unit) {
        "COUNT" -> "건"
        "KRW" -> "원"
        "PERCENT" -> "퍼센트"
        else -> ""
    }

    /**
     * The clarification is checked here against the plain answer and again in spokenAnswer against
     * the extended one.
     */
    fun spokenReply(reply: AssistantReply): String = spokenAnswer(
        answer = buildString {
            append(reply.answer)
            // Adds ", 기간 start" and "부터 end" only when an end exists, then at most two
            // limitations, each after ". ".
            reply.periodStart?.let { append(", 기간 " + it + (reply.periodEnd?.let { end -> "부터 " + end } ?: "") + "") }
            reply.limitations.take(2).forEach { append(". $it") }
        },
        clarification = reply.clarification?.prompt?.takeUnless { repeatsAnswer(reply.answer, it) },
        facts = reply.facts,
        cards = reply.cards,
        hasProposedAction = reply.proposedActions.isNotEmpty(),
    )

    /**
     * Recognizer results are ignored while inactive, in the background or while informationOpen is
     * true.
     */
    fun acceptsRecognizerCallback(
        active: Boolean,
        foreground: Boolean,
        informationOpen: Boolean = false,
    ): Boolean = active && foreground && !informationOpen

    /**
     * Any proposed action needs on-screen review before saving.
     */
    fun needsVisualReviewForSave(hasProposedAction: Boolean): Boolean = hasProposedAction

    /**
     * Listening resumes only when every enabling flag is true and every blocking flag false; one
     * mismatch keeps the microphone off.
     */
    fun shouldAutoStartListeningAfterSpeech(
        speechCompleted: Boolean,
        active: Boolean,
        foreground: Boolean,
        microphoneGranted: Boolean,
        serverVoiceAvailable: Boolean,
        serverNoticeAccepted: Boolean,
        spokenAccessibilityActive: Boolean,
        userStopped: Boolean,
        requiresVisualReview: Boolean,
        busy: Boolean,
        inputBusy: Boolean,
        requestInFlight: Boolean,
    ): Boolean = speechCompleted && active && foreground && microphoneGranted &&
        serverVoiceAvailable && serverNoticeAccepted && !spokenAccessibilityActive &&
        !userStopped && !requiresVisualReview && !busy && !inputBusy && !requestInFlight

    /**
     * A start that waited for the permission prompt resumes only if it was requested, is still
     * active and in foreground, and was granted.
     */
    fun shouldStartAfterPermission(
        requested: Boolean,
        active: Boolean,
        foreground: Boolean,
        granted: Boolean,
    ): Boolean = requested && active && foreground && granted
}
