/*
 * Reads settings that an older screen saved in three SharedPreferences files, without writing
 * anything back. activeScope builds a user-and-shop scope from the stored session. The other
 * lookups each hash that scope in their own way and use the hash as a key prefix. Missing or
 * invalid values come back as null or false rather than throwing.
 */
package com.valtavia.daybook.ui.theme

import android.content.Context

import com.valtavia.daybook.security.SecureSessionStore

import java.security.MessageDigest

/**
 * 이전 ui06 화면이 사용자·매장 범위별로 저장한 설정을 읽는다.
 */
internal class LegacyUi06Preferences(context: Context) {
    private val applicationContext = context.applicationContext
    private val userSettings = applicationContext.getSharedPreferences(USER_SETTINGS_FILE, Context.MODE_PRIVATE)
    private val notices = applicationContext.getSharedPreferences(NOTICES_FILE, Context.MODE_PRIVATE)
    private val proofReview = applicationContext.getSharedPreferences(PROOF_REVIEW_FILE, Context.MODE_PRIVATE)

    fun activeScope(): LegacyUi06Scope? {
        // Returns null when SecureSessionStore has no user session.
        val legacySession = SecureSessionStore(applicationContext).userSession() ?: return null
        // LegacyUi06Scope throws on a blank user or shop id, and runCatching turns that into null.
        return runCatching { LegacyUi06Scope(legacySession.userId, legacySession.shopId) }.getOrNull()
    }

    fun display(scope: LegacyUi06Scope): LegacyUi06DisplayPreferences? {
        val key = "${userSettingsScope(scope)}."
        val themeKey = key + "theme"
        val textKey = key + "text-size"
        // Null only when both keys are absent. If just one key exists, the other falls back to the
        // WARM or LARGE default.
        if (!userSettings.contains(themeKey) && !userSettings.contains(textKey)) return null
        // Any unrecognised stored string, like the missing-key default, maps to WARM.
        val theme = when (userSettings.getString(themeKey, "WARM")) {
            "SKY" -> DaybookDisplayTheme.SKY
            "CONTRAST" -> DaybookDisplayTheme.HIGH_CONTRAST
            else -> DaybookDisplayTheme.WARM
        }
        val fontSize = when (userSettings.getString(textKey, "LARGE")) {
            "NORMAL" -> DisplayFontSize.NORMAL
            "LARGEST" -> DisplayFontSize.EXTRA_LARGE
            else -> DisplayFontSize.LARGE
        }
        return LegacyUi06DisplayPreferences(fontSize, theme)
    }

    fun bank(scope: LegacyUi06Scope): LegacyUi06BankPreference? {
        val key = "${userSettingsScope(scope)}."
        val bank = userSettings.getString(key + "bank-name", null)?.trim().orEmpty()
        val account = userSettings.getString(key + "bank-account", null)?.trim().orEmpty()
        val holder = userSettings.getString(key + "bank-holder", null)?.trim().orEmpty()
        // Values are trimmed before the length checks. A 31-character bank name, or an empty
        // holder, rejects the whole preference.
        if (bank.isEmpty() || bank.length > 30 || holder.isEmpty() || holder.length > 40) return null
        // "123-456" (7 characters) passes, while "12a456" fails on the letter and "12345" fails on
        // length.
        if (account.length !in 6..30 || !account.all { it.isDigit() || it == '-' || it == ' ' }) return null
        return LegacyUi06BankPreference(bank, account, holder)
    }

    fun hasNoticeState(scope: LegacyUi06Scope): Boolean {
        val prefix = "${noticeScope(scope)}:"
        // Any one of these four keys is enough to count as stored notice state.
        return listOf("seen", "CREDIT", "PROOF", "TAX").any { type -> notices.contains(prefix + type) }
    }

    fun hasProofReviewState(scope: LegacyUi06Scope): Boolean {
        val prefix = "${proofScope(scope)}:"
        return proofReview.contains(prefix + "none") || proofReview.contains(prefix + "attachments")
    }

    /**
     * Each file uses its own key derivation, and mixing them finds nothing. This one keeps the
     * first 24 hex characters of a SHA-256 over the two ids joined by NUL. proofScope keeps all 64
     * characters, and noticeScope prefixes each id with its length.
     */
    internal fun userSettingsScope(scope: LegacyUi06Scope): String =
        sha256("${scope.userId}\u0000${scope.shopId}").take(24)

    internal fun noticeScope(scope: LegacyUi06Scope): String =
        sha256("${scope.userId.length}:${scope.userId}:${scope.shopId.length}:${scope.shopId}")

    internal fun proofScope(scope: LegacyUi06Scope): String =
        sha256("${scope.userId}\u0000${scope.shopId}")

    companion object {
        const val USER_SETTINGS_FILE = "ui06-user-settings-v1"
        const val NOTICES_FILE = "ui06_notices"
        const val PROOF_REVIEW_FILE = "ui06-proof-review-v1"

        // Lowercase hex with two characters per byte, giving 64 characters for SHA-256.
        private fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { "%02x".format(it) }
    }
}
