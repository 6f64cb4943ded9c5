package com.valtavia.daybook.network

import androidx.room.withTransaction
import com.valtavia.daybook.data.LedgerDao
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LocalPrivateStateDao
import com.valtavia.daybook.data.LocalPrivateStateEntity
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LocalTaxApi(
    private val db: LedgerDatabase, private val mayWrite: () -> Boolean, private val now: () -> Instant,
    private val actorUserId: () -> String?, private val dao: LedgerDao, private val state: LocalPrivateStateDao,
    private val incomeForm: LocalIncomeTaxForm) {
    /// Validates a tax calculation request and stores it as a snapshot inside one transaction,
    /// returning the row already saved under the same request_id on retry.
    private suspend fun saveSnapshot(body: JSONObject): JSONObject = db.withTransaction {
        // Write permission is checked before the body is parsed, so an unlicensed device fails the
        // same way for any request.
        if (!mayWrite()) throw IllegalStateException("기기 사용권을 확인하세요.")
        requireKeys(
            body,
            setOf(
                "request_id",
                "calculation_kind",
                "input",
                "parent_snapshot_id",
                "expected_calculation_fingerprint",
            ),
            true,
        )
        // Validate and normalize the request before comparing or storing any of it.
        val requestId = canonicalUuid(body.getString("request_id"))
        val kind = body.getString("calculation_kind")
        // Unknown kinds are rejected before any normalizer runs. This lets the else branches below
        // stand for the income kinds.
        if (kind !in setOf("VAT_PREVIEW", "VAT_FORM", "INCOME_ESTIMATE", "INCOME_FORM")) {
            throw IllegalArgumentException("지원하지 않는 세금 계산 종류입니다.")
        }
        val inputSource = body.getJSONObject("input")
        // The parent id is canonicalized so the replay comparison matches the form stored in
        // earlier rows.
        val parentId = optNullableString(body, "parent_snapshot_id")?.let(::canonicalUuid)
        val normalizedInput =
            when (kind) {
                "VAT_PREVIEW" -> normalizeVatInput(inputSource)
                "VAT_FORM" -> normalizeVatFormInputShape(inputSource)
                "INCOME_FORM" -> LocalIncomeTaxForm.normalize(inputSource)
                else -> normalizeIncomeInput(inputSource)
            }
        val expectedFingerprint =
            if (kind in FORM_KINDS) {
                // For form kinds, a missing key and an explicit JSON null both fail.
                if (!body.has("expected_calculation_fingerprint") || body.isNull("expected_calculation_fingerprint")) {
                    throw IllegalArgumentException("신고서 계산 지문이 필요합니다.")
                }
                requireString(body, "expected_calculation_fingerprint").also {
                    // Only 64 lowercase hex characters pass, so an uppercase digest is rejected.
                    if (!SHA256_HEX.matches(it)) throw IllegalArgumentException("신고서 계산 지문이 올바르지 않습니다.")
                }
            } else {
                // Non-form kinds carry no fingerprint, so the replay check skips that comparison
                // for them.
                null
            }

        // Return the prior immutable row on safe retry. Reusing the key for a different request
        // remains an error rather than silently changing history.
        val historyForReplay = snapshotArchive()
        (0 until historyForReplay.length()).asSequence()
            .map { historyForReplay.getJSONObject(it) }
            .firstOrNull { it.optString("request_id") == requestId }?.let { existing ->
            val sameRequest =
                existing.getString("calculation_kind") == kind &&
                    canonical(existing.getJSONObject("input")) == canonical(normalizedInput) &&
                    optNullableString(existing, "parent_snapshot_id") == parentId &&
                    (kind !in FORM_KINDS || existing.optString("calculation_fingerprint") == expectedFingerprint)
            if (!sameRequest) {
                throw IllegalArgumentException("The snapshot request_id was used for different input.")
            }
            // A fresh object is parsed from the stored row, so a caller editing the result cannot
            // change the archived history.
            return@withTransaction JSONObject(existing.toString())
        }
        // Parents are looked up only in this archive. An unknown id fails here before anything is
        // computed or written.
        val parent = parentId?.let { id ->
            (0 until historyForReplay.length()).asSequence()
                .map { historyForReplay.getJSONObject(it) }
                .firstOrNull { it.optString("id") == id }
                ?: throw IllegalStateException("The parent snapshot does not exist in this shop.")
        }
        if (parent != null && !parentKindAllowed(parent.getString("calculation_kind"), kind)) {
            throw IllegalArgumentException("A revision must keep the parent calculation kind.")
        }
        // Recompute at save time; form kinds must still match the fingerprint and normalized
        // input that the screen rendered.
        val computed =
            when (kind) {
                "VAT_PREVIEW" -> vatPreviewCore(normalizedInput)
                "VAT_FORM" -> vatFormCore(normalizedInput)
                "INCOME_ESTIMATE" -> incomeEstimate(normalizedInput)
                else -> incomeForm.calculate(normalizedInput)
            }
        // An income form revision must stay in its parent's tax year.
        if (kind == "INCOME_FORM" && parent != null) {
            // The tax year is read from the parent's stored input, not from its result.
            val parentYear = parent.getJSONObject("input").getInt("tax_year")
            if (parentYear != normalizedInput.getInt("tax_year")) {
                throw IllegalArgumentException("새 귀속연도는 별도 참고본으로 저장해 주세요.")
            }
        }
        // The recomputed fingerprint and normalized input must equal what the caller submitted.
        // Otherwise the book, review state, profile or input changed after the screen rendered.
        if ((kind in FORM_KINDS) &&
            (
                computed.getString("calculation_fingerprint") != expectedFingerprint ||
                    canonical(computed.getJSONObject("normalized_input")) != canonical(normalizedInput)
            )
        ) {
            throw IllegalArgumentException(
                "STALE_TAX_CALCULATION: 계산 뒤 장부, 검토 상태, 매장 프로필 또는 입력값이 변경되었습니다.",
            )
        }

        // Form kinds keep the shop profile their calculation used; other kinds load the current one.
        val profileRecord =
            if (kind in FORM_KINDS) {
                // This is the profile embedded in the computed result, so the stored version
                // matches the one the fingerprint covered.
                val shopProfile = computed.getJSONObject("shop_profile")
                shopProfile.getLong("version") to shopProfile
            }
            else requireSupportedShop(2026)
        val profileVersion = profileRecord.first
        val profileJson = profileRecord.second
        // One timestamp is taken so the stored created_at is a single instant.
        val createdAt = now().toString()

        val ruleset =
            when (kind) {
                "VAT_PREVIEW" -> "KR-VAT-2026-GENERAL-V1"
                "VAT_FORM" -> "JOYTAX-VAT-FORM-COMPAT-V1"
                "INCOME_FORM" -> "JOYTAX-INCOME-TAX-COMPAT-V1"
                else -> "KR-IIT-2026-BASE-RATE-V1+KR-LIT-2026-STANDARD-RATE-V1"
            }
        // Each save gets a new random id. Retries are matched by request_id, never by id.
        val snapshot =
            JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("request_id", requestId)
                .put("calculation_kind", kind)
                .put("revision", nextRevision(historyForReplay, parent))
                .put("parent_snapshot_id", parentId ?: JSONObject.NULL)
                .put("shop_profile_version", profileVersion)
                .put("ledger_cursor", JSONObject.NULL)
                .put("data_as_of", computed.getString("data_as_of"))
                .put("ruleset", ruleset)
                .put("input", JSONObject(normalizedInput.toString()))
                .put("result", JSONObject(computed.toString()))
                .put("source_urls", JSONArray(computed.getJSONArray("source_urls").toString()))
                .put("created_at", createdAt)
                .put("created_by_user_id", actorUserId() ?: JSONObject.NULL)
                .put("shop_profile", if (kind in FORM_KINDS) JSONObject(profileJson.toString()) else taxProfile(profileVersion, profileJson))
        // Status is copied only when the calculation produced one.
        if (computed.has("status")) snapshot.put("status", computed.getString("status"))
        if (kind == "VAT_FORM") {
            snapshot
                .put("calculation_fingerprint", computed.getString("calculation_fingerprint"))
                .put("form_ruleset", "JOYTAX-VAT-FORM-COMPAT-V1")
                .put("ledger_ruleset", "KR-VAT-2026-GENERAL-V1")
                .put("unknown_count", computed.getInt("unknown_count"))
                .put("unknown_gross_amount", computed.getString("unknown_gross_amount"))
                .put("unreviewed_expense_count", computed.getInt("unreviewed_expense_count"))
                .put("unreviewed_expense_gross_amount", computed.getString("unreviewed_expense_gross_amount"))
                .put("form_mapping_unresolved_count", computed.getInt("form_mapping_unresolved_count"))
                .put("form_mapping_unresolved_amount", computed.getString("form_mapping_unresolved_amount"))
                .put("ledger_totals", JSONObject(computed.getJSONObject("ledger_totals").toString()))
                .put("calculation_warnings", JSONArray(computed.getJSONArray("calculation_warnings").toString()))
                .put("review_items", JSONArray(computed.getJSONArray("review_items").toString()))
        }
        if (kind == "INCOME_FORM") {
            snapshot.put("calculation_fingerprint", computed.getString("calculation_fingerprint"))
                .put("form_ruleset", "JOYTAX-INCOME-TAX-COMPAT-V1")
        }

        // This is the same array read for the replay check, so the appended archive holds
        // everything read inside this transaction plus the new row.
        val history = historyForReplay
        history.put(snapshot)
        val previous = state.value(SNAPSHOT_KEY)
        // The whole archive is rewritten as one state row, so every snapshot costs a rewrite of
        // all earlier ones.
        state.put(
            LocalPrivateStateEntity(
                SNAPSHOT_KEY,
                history.toString(),
                Math.addExact(previous?.version ?: 0L, 1L),
            ),
        )
        JSONObject(snapshot.toString())
    }

companion object {
    private const val SNAPSHOT_KEY = "archive:tax_snapshots"
    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")
    /// Calculation kinds that produce a locked filing form.
    private val FORM_KINDS = setOf("VAT_FORM", "INCOME_FORM")
}
}
