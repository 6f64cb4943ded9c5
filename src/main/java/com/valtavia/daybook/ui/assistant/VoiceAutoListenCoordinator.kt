/*
 * Holds at most one pending auto-listen request, tied to an utterance id and an attempt number.
 * arm records or clears it, and completions are checked or consumed against it.
 */
package com.valtavia.daybook.ui.assistant

class VoiceAutoListenCoordinator {
    var pendingAttempt: Int? = null
        private set

    private var pendingUtteranceId: String? = null

    /**
     * An ineligible request or one with no utterance id clears any earlier pending one.
     */
    fun arm(attempt: Int, utteranceId: String?, eligible: Boolean) {
        if (eligible && utteranceId != null) {
            pendingAttempt = attempt
            pendingUtteranceId = utteranceId
        } else {
            cancel()
        }
    }

    fun cancel() {
        pendingAttempt = null
        pendingUtteranceId = null
    }

    /**
     * A stale attempt number returns false without clearing the pending request.
     */
    fun isCurrentCompletion(
        completedUtteranceId: String,
        currentRequestAttempt: Int,
    ): Boolean =
        pendingUtteranceId == completedUtteranceId &&
            pendingAttempt == currentRequestAttempt

    /**
     * Only the utterance id is compared here. A match clears the state, so a repeat call returns
     * false.
     */
    fun consume(completedUtteranceId: String): Boolean {
        if (pendingUtteranceId != completedUtteranceId) return false
        cancel()
        return true
    }
}
