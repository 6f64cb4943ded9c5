/*
 * Serves the tax routes of a local request handler: it parses JSON request bodies, reads ledger
 * documents, lines, evidence and review events through LedgerDao, and returns JSON results for a
 * VAT preview, a VAT return form, income-tax estimates and ledger income totals. Drafts and saved
 * calculation snapshots are stored as JSON text in LocalPrivateStateDao rows, and each write bumps
 * the row's version. Form calculations hash their normalized input, shop profile and ledger review
 * rows into a fingerprint. saveSnapshot recomputes the result at save time and rejects the save
 * when that fingerprint or the normalized input no longer matches. Both write paths check mayWrite
 * and run inside a Room transaction, so their reads and the rewrite see one database state.
 */
package com.valtavia.daybook.network

import androidx.room.withTransaction
import com.valtavia.daybook.data.Deductibility
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.DocumentLineEntity
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.LedgerDao
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LocalPrivateStateDao
import com.valtavia.daybook.data.LocalPrivateStateEntity
import com.valtavia.daybook.data.TaxCategory
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Each constructor function is called when its value is needed: mayWrite gates draft and snapshot
 * writes, now stamps data_as_of and created_at, businessToday caps the income ledger period at the
 * current business day (Seoul zone by default), and actorUserId fills created_by_user_id, which is
 * stored as JSON null when it returns null.
 */
class LocalTaxApi(
    private val db: LedgerDatabase,
    private val mayWrite: () -> Boolean = { true },
    private val now: () -> Instant = { Instant.now() },
    private val businessToday: () -> LocalDate = { LocalDate.now(SEOUL) },
    private val actorUserId: () -> String? = { null },
) {
    companion object {
        // Size cap for a stored VAT form draft (128 KiB).
        private const val VAT_FORM_DRAFT_MAX_BYTES = 131_072
        /**
         * Every TAXABLE, ZERO_RATED or EXEMPT line must carry exactly this rule version, and
         * UNKNOWN lines must carry none. Otherwise validateVatLines throws and the whole
         * calculation stops.
         */
        private const val TAX_RULE_VERSION = "KR-VAT-2026-GENERAL-V1"

        /**
         * When a VAT form request has no form_fields object but holds every one of these keys,
         * normalizeVatFormInputShape builds the fields from them through legacyVatFormFields. A
         * request that lacks even one of them falls through to the SAMPLE default or to an error.
         */
        private val VAT_FORM_LEGACY_KEYS = setOf(
            "output_vat",
            "eligible_input_vat",
            "sales_supply",
            "purchase_supply",
            "exempt_sales",
            "tax_credit",
            "preliminary_notice",
            "prepaid_tax",
            "additional_tax",
        )
        /**
         * requireKeys rejects any VAT form input key outside this set but allows keys to be
         * missing. period_start, period_end, mode and note are then required one by one through
         * requireString.
         */
        private val VAT_FORM_ALLOWED_INPUT_KEYS = setOf(
            "period_start",
            "period_end",
            "mode",
            "output_vat",
            "eligible_input_vat",
            "sales_supply",
            "purchase_supply",
            "exempt_sales",
            "tax_credit",
            "preliminary_notice",
            "prepaid_tax",
            "additional_tax",
            "note",
            "form_layout",
            "form_fields",
        )
        /**
         * The note limit counts UTF-16 chars, not bytes. normalizeVatFormInputShape checks the
         * same 4,000 as a literal, so a change must be made in both places.
         */
        private const val VAT_FORM_NOTE_MAX_CHARS = 4_000
        /**
         * This is the zone of the default businessToday, so the income ledger period ends on the
         * Seoul calendar day whatever zone the device is set to.
         */
        private val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")
        /**
         * Each draft route reads and writes one row under its own key, and all snapshots share the
         * single archive row, which is rewritten in full on every save. The routes use literal
         * strings equal to these constants.
         */
        private const val VAT_FORM_DRAFT_KEY = "draft:tax_vat_form"
        private const val VAT_PREVIEW_DRAFT_KEY = "draft:tax_vat_preview"
        private const val INCOME_FORM_DRAFT_KEY = "draft:tax_income_form"
        private const val SNAPSHOT_ARCHIVE_KEY = "archive:tax_snapshots"
        private const val SHOP_PROFILE_KEY = "shop-profile"
        /**
         * Ruleset labels are echoed into results and snapshots. The VAT form label is also hashed
         * into the form fingerprint, so changing that text changes every new fingerprint and makes
         * older stored fingerprints stop matching fresh ones.
         */
        private const val VAT_RULESET = "KR-VAT-2026-GENERAL-V1"
        private const val VAT_FORM_RULESET = "JOYTAX-VAT-FORM-COMPAT-V1"
        private const val VAT_FORM_LAYOUT = "JOYTAX_21"
        private const val INCOME_RULESET = "KR-IIT-2026-BASE-RATE-V1"
        private const val LOCAL_INCOME_RULESET = "KR-LIT-2026-STANDARD-RATE-V1"
        /**
         * Accepts only lowercase UUID text of versions 1 to 5 with variant nibble 8 to b.
         * canonicalUuid also checks that the text round-trips through UUID.fromString, so
         * uppercase spellings of the same id are refused and request_id comparisons can stay exact
         * string matches.
         */
        private val UUID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
        /**
         * Lowercase 64-character hex, the exact shape sha256 produces. It is used to check
         * expected_calculation_fingerprint before any comparison.
         */
        private val SHA256_HEX = Regex("[0-9a-f]{64}")
        /**
         * Matches non-negative whole amounts of at most 12 digits with no leading zero. "0" and
         * "999999999999" pass, while "007", "-5" and any 13-digit value fail, which keeps the
         * bracket arithmetic far from Long overflow.
         */
        private val MONEY = Regex("0|[1-9][0-9]{0,11}")
        /**
         * Matches optionally negative integers of up to 19 digits. Nineteen digits can still
         * exceed Long.MAX_VALUE, so parseSignedLong also catches the toLong failure.
         */
        private val SIGNED_LONG = Regex("0|-?[1-9][0-9]{0,18}")
        /**
         * These kinds must send expected_calculation_fingerprint, and at save time that value is
         * compared with a fresh recomputation.
         */
        private val FORM_KINDS = setOf("VAT_FORM", "INCOME_FORM")
        /**
         * LEDGER fills the form from the ledger and needs a supported shop profile. MANUAL and
         * SAMPLE use the fields as sent, or the sample input in SAMPLE mode, and their status is
         * always REFERENCE_ONLY.
         */
        private val VAT_FORM_MODES = setOf("LEDGER", "MANUAL", "SAMPLE")
        /**
         * Matches 36 characters of lowercase hex or hyphens only. snapshot then runs canonicalUuid
         * to enforce the exact UUID layout.
         */
        private val SNAPSHOT_ROUTE = Regex("/api/v1/tax/snapshots/[0-9a-f-]{36}")

        /**
         * These reference links are returned as source_urls by the VAT preview, and
         * VAT_FORM_SOURCES adds two more to them for the form result.
         */
        private val VAT_SOURCES = listOf(
            "https://law.go.kr/LSW/lsLinkCommonInfo.do?lsJoLnkSeq=1031740189",
            "https://www.law.go.kr/LSW/lsLinkCommonInfo.do?lsJoLnkSeq=1031738829",
            "https://www.law.go.kr/LSW/lsLawLinkInfo.do?chrClsCd=010202&lsJoLnkSeq=1000663838",
            "https://www.nts.go.kr/nts/cm/cntnts/cntntsView.do?cntntsId=7695&mi=2272",
        )

        private val VAT_FORM_SOURCES = VAT_SOURCES + listOf(
            "https://www.law.go.kr/flDownload.do?bylClsCd=110202&flSeq=154181593&gubun=",
            "https://dtizen.net/joytax/cal/vat_form.html",
        )

        private val INCOME_SOURCES = listOf(
            "https://www.law.go.kr/LSW/lsLinkCommonInfo.do?chrClsCd=010202&lsJoLnkSeq=1032882437",
            "https://www.law.go.kr/lsLinkCommonInfo.do?chrClsCd=010202&lsJoLnkSeq=1029492657",
        )

        /**
         * Fixed reminder items returned as missing_input_checklist with income estimates and
         * ledger income totals. No code checks or removes them.
         */
        private val INCOME_MISSING_CHECKLIST = listOf(
            "다른 소득 포함 여부",
            "필요경비 세무 조정",
            "이월결손금",
            "소득공제",
            "세액공제 및 감면",
            "기납부세액",
            "적용 지방자치단체 및 조례 세율",
        )

        /**
         * Each result kind returns its own fixed limitations list unchanged. Only the text differs
         * between them.
         */
        private val VAT_LIMITATIONS = listOf(
            "기본 차이 참고값이며 신고·납부에 바로 사용할 수 없습니다.",
            "공제·가산·고지·특례·미동기화 기기 기록은 포함하지 않습니다.",
        )

        private val VAT_FORM_LIMITATIONS = listOf(
            "JoyTAX 웹 신고서 계산기의 입력 구조와 계산 결과를 재현한 참고용 호환 계산이며 최신 세법 검증을 뜻하지 않습니다.",
            "계산 결과는 국세청에 전자 제출되지 않으며 실제 신고 전에 세무 검토가 필요합니다.",
            "장부 불러오기는 확인된 세금 분해와 증빙만 행에 반영합니다. 원본 계산기의 카드 공제 기본 전제는 검토 경고로 표시하며 자격을 확정하지 않습니다.",
            "신고서 저장은 계산 참고 snapshot만 만들며 장부 기록을 변경하지 않습니다.",
        )

        private val INCOME_LIMITATIONS = listOf(
            "사용자가 확인한 과세표준에 대한 기본세율 참고값입니다.",
            "장부 매출-지출을 과세표준으로 자동 확정하지 않습니다.",
            "세액공제·감면·기납부세액·지방자치단체 조례를 반영한 최종 세액이 아닙니다.",
        )

        private val INCOME_LEDGER_LIMITATIONS = listOf(
            "장부 매출과 지출의 기록상 수지 참고값이며 과세표준이 아닙니다.",
            "다른 소득·세무상 필요경비 조정·결손금·소득공제 등을 반영하지 않았습니다.",
            "이 값을 과세표준으로 자동 확정하거나 소득세 계산에 자동 제출하지 않습니다.",
        )

        // Progressive brackets, highest first: (lower bound, cumulative tax at the bound, rate in percent).
        private val INCOME_BRACKETS = listOf(
            Triple(1_000_000_000L, 384_060_000L, 45),
            Triple(500_000_000L, 174_060_000L, 42),
            Triple(300_000_000L, 94_060_000L, 40),
            Triple(150_000_000L, 37_060_000L, 38),
            Triple(88_000_000L, 15_360_000L, 35),
            Triple(50_000_000L, 6_240_000L, 24),
            Triple(14_000_000L, 840_000L, 15),
            Triple(0L, 0L, 6),
        )

        /**
         * Export rows carry their kind as text, so this string set filters them. The enum sets
         * below then classify the fetched document: the two reversal kinds flip the sign to -1,
         * and each of the four kinds is in exactly one of the sale and expense sets.
         */
        private val TAX_DOCUMENT_KINDS = setOf("SALE", "SALE_REVERSAL", "EXPENSE", "EXPENSE_REVERSAL")
        private val REVERSAL_KINDS = setOf(DocumentKind.SALE_REVERSAL, DocumentKind.EXPENSE_REVERSAL)
        private val SALE_KINDS = setOf(DocumentKind.SALE, DocumentKind.SALE_REVERSAL)
        private val EXPENSE_KINDS = setOf(DocumentKind.EXPENSE, DocumentKind.EXPENSE_REVERSAL)
    }

    // Both DAOs come from the same database, so one withTransaction block covers ledger reads and
    // private-state writes together.
    private val dao: LedgerDao = db.dao()
    private val state: LocalPrivateStateDao = db.privateDao()
    // These two helpers share this database and clock. handle wraps each of their calculate calls
    // in its own transaction.
    private val incomeForm = LocalIncomeTaxForm(db, now)
    private val joytaxVatPreview = LocalJoytaxVatPreview(db, now)

    /**
     * VatLedgerBasis keeps each count of unknown, unreviewed or unmapped items beside its amount, so
     * totals and pending review stay together.
     */
    // VAT ledger totals with the items still awaiting review and the mapped form fields
    private data class VatLedgerBasis(
        val outputVat: Long,
        val eligibleInputVat: Long,
        val salesSupply: Long,
        val purchaseSupply: Long,
        val exemptSales: Long,
        val unknownCount: Int,
        val unknownGross: Long,
        val unreviewedCount: Int,
        val unreviewedGross: Long,
        val formMappingUnresolvedCount: Int,
        val formMappingUnresolvedAmount: Long,
        val formFields: JSONObject,
        val reviewItems: JSONArray,
        val fingerprintRows: JSONArray
    )

    // Maps a request path and method to the matching tax handler; null when no route matches.
    suspend fun handle(path: String, method: String, body: String?): JSONObject? {
        // The query string is dropped so routing compares the bare path. Query parameters are read
        // only for the ledger-input route.
        val route = path.substringBefore('?')
        // A non-tax path returns null at once. A tax path with an unmatched method also ends in
        // null through the else branch.
        if (!route.startsWith("/api/v1/tax/")) return null
        return when {
            // requireBody throws before any calculation when the body is null, and JSONObject
            // throws on text that is not a JSON object.
            route == "/api/v1/tax/vat/preview" && method == "POST" -> vatPreview(requireBody(body))
            route == "/api/v1/tax/vat/joytax-preview" && method == "POST" -> db.withTransaction {
                joytaxVatPreview.calculate(requireBody(body))
            }
            // The preview-draft and income-draft routes reuse the shared draft logic with their
            // own state keys. The plain form/draft routes use the default VAT form key.
            route == "/api/v1/tax/vat/preview/draft" && method == "GET" -> taxFormDraft("draft:tax_vat_preview")
            route == "/api/v1/tax/vat/preview/draft" && method == "PUT" -> putTaxFormDraft(
                requireDraftBody(body), "draft:tax_vat_preview"
            )
            route == "/api/v1/tax/vat/form" && method == "POST" -> vatForm(requireBody(body))
            route == "/api/v1/tax/form/draft" && method == "GET" -> taxFormDraft()
            route == "/api/v1/tax/form/draft" && method == "PUT" -> putTaxFormDraft(requireDraftBody(body))
            route == "/api/v1/tax/income/form" && method == "POST" -> db.withTransaction {
                incomeForm.calculate(requireBody(body))
            }
            route == "/api/v1/tax/income/form/draft" && method == "GET" -> taxFormDraft("draft:tax_income_form")
            route == "/api/v1/tax/income/form/draft" && method == "PUT" -> putTaxFormDraft(
                requireDraftBody(body), "draft:tax_income_form"
            )
            route == "/api/v1/tax/income/estimate" && method == "POST" -> incomeEstimate(requireBody(body))
            route == "/api/v1/tax/income/ledger-input" && method == "GET" -> {
                // tax_year is optional and defaults to the supported year. Any other year is
                // rejected later by requireSupportedShop, and text that is not an integer makes
                // toInt throw.
                val year = query(path)["tax_year"]?.toInt() ?: 2026
                incomeLedgerInput(year)
            }
            route == "/api/v1/tax/snapshots" && method == "POST" -> saveSnapshot(requireBody(body))
            // Snapshots are listed newest first from the archive row, each as the full stored
            // object.
            route == "/api/v1/tax/snapshots" && method == "GET" -> JSONObject().put(
                "snapshots", sortedSnapshots(snapshotArchive())
            )
            // This is checked after the exact snapshot routes, so it only sees snapshot ids (the
            // UUIDs that saveSnapshot makes). Any other suffix falls through to null.
            method == "GET" && SNAPSHOT_ROUTE.matches(route) -> snapshot(route.substringAfterLast('/'))
            else -> null
        }
    }

    // Runs the core inside a transaction so that every ledger read sees one state. saveSnapshot
    // calls vatPreviewCore directly because it is already inside its own transaction.
    private suspend fun vatPreview(input: JSONObject): JSONObject = db.withTransaction {
        vatPreviewCore(input)
    }

    private suspend fun vatPreviewCore(input: JSONObject): JSONObject {
        // Exactly period_start and period_end are required here. Any extra key, such as mode, is
        // rejected.
        requireKeys(input, setOf("period_start", "period_end"))
        val start = parseDate(input.getString("period_start"))
        val end = parseDate(input.getString("period_end"))
        require(!start.isAfter(end)) { "period_start must be on or before period_end." }
        // Both ends must fall in the supported year, so a period that crosses a year boundary
        // fails even when both dates parse.
        require(start.year == 2026 && end.year == 2026) {
            "VAT preview supports inclusive dates within 2026 only."
        }
        // Called only for its checks: it throws unless a shop profile exists with business_type
        // INDIVIDUAL_GENERAL. The returned profile is not used here.
        requireSupportedShop(2026)
        val rows = dao.exportDocuments(start.toString(), end.toString())
        var outputTax = 0L
        var inputTax = 0L
        val unknownByDocument = linkedMapOf<String, Long>()
        val unreviewedByDocument = linkedMapOf<String, Long>()
        rows.filter { it.kind in TAX_DOCUMENT_KINDS }.forEach { row ->
            val document = requireNotNull(dao.documentById(row.id))
            val evidence = requireNotNull(dao.evidenceForDocument(document.id)) {
                "세금 계산에 필요한 증빙 상태가 없습니다: ${document.id}"
            }
            // Amounts are keyed by the original document, so a reversal nets against its original
            // in the per-document maps, and the original's latest review event decides
            // deductibility.
            val baseId = document.originalDocumentId ?: document.id
            // The newest review event on the original wins. Without one, the deductibility stored
            // on the current document's own evidence is used.
            val effectiveDeductibility = dao.latestEvidenceReviewEvent(baseId)?.deductibility
                ?: evidence.deductibility
            // Reversal documents subtract their amounts from the totals.
            val sign = if (document.kind in REVERSAL_KINDS) -1L else 1L
            val lines = dao.linesForDocument(document.id)
            // Any document whose lines do not sum to its gross, or whose split breaks its
            // category's rules, aborts the preview.
            validateVatLines(document.grossAmount, lines)
            lines.forEach { line ->
                if (line.taxCategory == TaxCategory.UNKNOWN) {
                    // UNKNOWN lines go only to the unknown map, never to the tax totals, for sales
                    // and expenses alike.
                    unknownByDocument.addSigned(baseId, line.grossAmount, sign)
                }
                // Zero-rated and exempt sale lines add nothing here, because validateVatLines
                // requires their VAT to be 0. A null VAT amount also counts as 0.
                if (document.kind in SALE_KINDS && line.taxCategory != TaxCategory.UNKNOWN) {
                    // addExact and multiplyExact throw ArithmeticException on overflow instead of
                    // wrapping, so a huge ledger fails loudly rather than giving a wrong total.
                    outputTax = Math.addExact(outputTax, Math.multiplyExact(sign, line.vatAmount ?: 0L))
                }
                if (document.kind in EXPENSE_KINDS) {
                    // Every line of an unreviewed expense adds its gross here, UNKNOWN lines
                    // included, so the map ends with the document's full signed gross.
                    if (effectiveDeductibility == Deductibility.UNREVIEWED) {
                        unreviewedByDocument.addSigned(baseId, line.grossAmount, sign)
                    }
                    // Only ELIGIBLE expenses add input VAT. INELIGIBLE ones add nothing, and
                    // UNREVIEWED ones appear only in the review map.
                    if (line.taxCategory != TaxCategory.UNKNOWN &&
                        effectiveDeductibility == Deductibility.ELIGIBLE
                    ) {
                        inputTax = Math.addExact(inputTax, Math.multiplyExact(sign, line.vatAmount ?: 0L))
                    }
                }
            }
        }
        // Counts are of documents whose signed net is non-zero. A sale with an 11,000 UNKNOWN line
        // and its full reversal net to 0 and drop out, while a 4,000 partial reversal leaves one
        // item of 7,000.
        val unknownAmounts = unknownByDocument.values.filter { it != 0L }
        val unreviewedAmounts = unreviewedByDocument.values.filter { it != 0L }
        // A single remaining unknown or unreviewed document is enough to mark the preview
        // INCOMPLETE.
        val status = if (unknownAmounts.isEmpty() && unreviewedAmounts.isEmpty()) {
            "REFERENCE_ONLY"
        } else {
            "INCOMPLETE"
        }
        // basic_difference is output minus input VAT and may be negative: 100,000 output and
        // 130,000 input give "-30000". Amounts are returned as decimal strings, and ledger_cursor
        // is always JSON null.
        return JSONObject()
            .put("period_start", start.toString())
            .put("period_end", end.toString())
            .put("confirmed_output_vat", outputTax.toString())
            .put("confirmed_eligible_input_vat", inputTax.toString())
            .put("basic_difference", Math.subtractExact(outputTax, inputTax).toString())
            .put("unknown_count", unknownAmounts.size)
            .put("unknown_gross_amount", exactSum(unknownAmounts).toString())
            .put("unreviewed_expense_count", unreviewedAmounts.size)
            .put("unreviewed_expense_gross_amount", exactSum(unreviewedAmounts).toString())
            .put("ruleset", "KR-VAT-2026-GENERAL-V1")
            .put("source_urls", jsonArray(VAT_SOURCES))
            .put("data_as_of", now().toString())
            .put("ledger_cursor", JSONObject.NULL)
            .put("status", status)
            .put("limitations", jsonArray(VAT_LIMITATIONS))
    }

    // Runs the form calculation inside a single database transaction.
    private suspend fun vatForm(input: JSONObject): JSONObject =
        db.withTransaction { vatFormCore(input) }

    // Validates the request, loads the shop profile for the mode, builds the ledger basis,
    // computes the form and returns the form result beside the ledger comparison. saveSnapshot
    // also calls this function with an already normalized input, and its normalized_input must
    // come out equal to that input for the save to pass.
    private suspend fun vatFormCore(input: JSONObject): JSONObject {
        // Extra keys are rejected but missing ones are allowed at this point. The string checks
        // that follow, and the normalization, then require period_start, period_end, mode and
        // note.
        requireKeys(input, VAT_FORM_ALLOWED_INPUT_KEYS, allowMissing = true)
        val start = parseDate(requireString(input, "period_start"))
        val end = parseDate(requireString(input, "period_end"))
        require(!start.isAfter(end)) { "period_start must be on or before period_end." }
        require(
            start.year == 2026 && end.year == 2026
        ) { "VAT form supports inclusive dates within 2026 only." }
        val mode = requireString(input, "mode")
        require(mode in VAT_FORM_MODES) { "신고서 계산 방식이 올바르지 않습니다." }
        // In LEDGER mode this throws without a supported shop profile. The other modes get a
        // profile with defaults filled in, or a version-0 placeholder when no profile row exists.
        val (taxProfileVersion, shopProfile) = taxScenarioProfile(mode)
        // The ledger basis is built in every mode, so its rows feed the fingerprint and
        // review_items for MANUAL and SAMPLE input too. A ledger document that fails validation
        // therefore stops those modes as well.
        val basis = vatLedgerBasis(start, end)
        // Normalization needs form_fields, the full set of legacy keys, or SAMPLE mode even when
        // the mode is LEDGER. In LEDGER mode the fields it produces are replaced just below.
        val inputNormalized = normalizeVatFormInputShape(input)
        if (mode == "LEDGER") {
            // A fresh copy of the ledger fields is made, and its two entity settings are fixed to
            // the individual value, so the basis object itself is left unchanged.
            inputNormalized.put(
                "form_fields",
                JSONObject(basis.formFields.toString()).put("cardBizType", "개인").put("gEntity", "개인")
            )
        }
        val fields = inputNormalized.getJSONObject("form_fields")
        // Rows a9 and b17 hold the form's output and input tax. They are read as BigInteger so the
        // form's text amounts can be compared with the Long ledger totals without overflow.
        val calculation = JoytaxVatFormCalculation.compute(fields)
        val formOutput = BigInteger(calculation.getJSONObject("a9").getString("tax"))
        val inputTax = BigInteger(calculation.getJSONObject("b17").getString("tax"))

        // Form rows are rounded row by row, so they can differ from the ledger's summed line VAT.
        // In LEDGER mode any non-zero gap becomes a warning and makes the status INCOMPLETE.
        val outputTaxDiff = formOutput - BigInteger.valueOf(basis.outputVat)
        val inputTaxDiff = inputTax - BigInteger.valueOf(basis.eligibleInputVat)
        // In LEDGER mode, any card-slip or cash-receipt taxable sale makes cardIssueAmt non-zero.
        // Likewise any tax-invoice taxable supply (s1) or zero-rated tax-invoice supply (s5) sets
        // electronicDeduction. Both raise a warning and force INCOMPLETE.
        val cardSales = mode == "LEDGER" && BigInteger(fields.getString("cardIssueAmt")) != BigInteger.ZERO
        val electronicDeduction = mode == "LEDGER" &&
            (
                BigInteger(fields.getString("s1")) != BigInteger.ZERO ||
                    BigInteger(fields.getString("s5")) != BigInteger.ZERO
                )
        val warnings = JSONArray()
        // Warnings are user-facing text added in this fixed order. Each condition is also one of
        // the INCOMPLETE triggers below.
        if (mode == "LEDGER" && outputTaxDiff != BigInteger.ZERO) warnings.put("신고서 행별 반올림 매출세액과 장부에 확인된 매출세액이 ${outputTaxDiff}원 다릅니다. 원장과 증빙을 확인해 주세요.")
        if (mode == "LEDGER" && inputTaxDiff != BigInteger.ZERO) warnings.put("신고서 행별 반올림 공제매입세액과 장부에 확인된 공제매입세액이 ${inputTaxDiff}원 다릅니다. 원장과 증빙을 확인해 주세요.")
        if (mode == "LEDGER" && basis.formMappingUnresolvedCount > 0) warnings.put("신고서 세부 행을 자동 선택할 수 없는 확인 거래가 있습니다. 검토 항목에서 직접 분류해 주세요.")
        if (cardSales) warnings.put("신용카드매출전표 발행공제는 원본 계산기의 기본 전제(개인·대상 업종·직전 연도 공급가액 0원)로 계산했습니다. 자격 정보를 확인한 뒤 직접 입력에서 수정해 주세요.")
        if (electronicDeduction) warnings.put("전자세금계산서 발급세액 공제 자격 정보가 없어 장부 초안에는 공제를 적용하지 않았습니다.")
        // Hashes the canonical text of the ruleset label, a copy of the normalized input (with
        // ledger-filled fields in LEDGER mode), the reduced shop profile and every ledger review
        // row. Any change to a ledger line, a review event or the profile version changes the
        // hash, and saveSnapshot uses that to reject a stale screen.
        val fp = sha256(
            canonical(
                JSONObject().put("ruleset", "JOYTAX-VAT-FORM-COMPAT-V1").put("normalized_input", JSONObject(inputNormalized.toString())).put("shop_profile", taxProfile(taxProfileVersion, shopProfile)).put("ledger", JSONArray(basis.fingerprintRows.toString()))
            )
        )
        // MANUAL and SAMPLE results are always REFERENCE_ONLY. A LEDGER result stays
        // REFERENCE_ONLY only when no review item, tax gap or eligibility warning remains.
        val vatStatus = if (mode == "LEDGER" && (basis.unknownCount > 0 || basis.unreviewedCount > 0 || basis.formMappingUnresolvedCount > 0 || outputTaxDiff != BigInteger.ZERO || inputTaxDiff != BigInteger.ZERO || cardSales || electronicDeduction)) "INCOMPLETE" else "REFERENCE_ONLY"
        // LEDGER mode reports the ledger's own confirmed totals. The other modes report the form's
        // a9 and b17 tax rows.
        val vatOutputTax = if (mode == "LEDGER") BigInteger.valueOf(basis.outputVat) else formOutput
        val vatInputTax = if (mode == "LEDGER") BigInteger.valueOf(basis.eligibleInputVat) else inputTax
        val creditCardIssueCredit = calculation.getString("c20")
        val preliminaryNotice = calculation.getString("t22")
        // Prepaid tax is the sum of three form rows: t21 10,000, t23 0 and t24 5,000 give "15000".
        val prepaidTax = BigInteger(calculation.getString("t21")).add(BigInteger(calculation.getString("t23"))).add(BigInteger(calculation.getString("t24"))).toString()
        val additionalTax = calculation.getJSONObject("g77").getString("tax")
        // Nested objects are re-parsed from text so the response holds its own copies, and later
        // changes to inputNormalized, fields or calculation cannot alter it.
        return JSONObject()
            .put("period_start", start.toString())
            .put("period_end", end.toString())
            .put("mode", mode)
            .put("form_layout", "JOYTAX_21")
            .put("form_fields", JSONObject(fields.toString()))
            .put("form_result", JSONObject(calculation.toString()))
            .put("confirmed_output_vat", vatOutputTax.toString())
            .put("confirmed_eligible_input_vat", vatInputTax.toString())
            .put("basic_difference", calculation.getString("net"))
            .put("sales_supply", calculation.getJSONObject("a9").getString("amt"))
            .put("purchase_supply", calculation.getJSONObject("b17").getString("amt"))
            .put("exempt_sales", calculation.getString("f81"))
            .put("adjusted_difference", calculation.getString("final"))
            .put("adjustments", JSONObject().put("tax_credit", creditCardIssueCredit).put("preliminary_notice", preliminaryNotice).put("prepaid_tax", prepaidTax).put("additional_tax", additionalTax))
            .put("note", inputNormalized.getString("note"))
            .put("calculation_fingerprint", fp)
            .put("normalized_input", JSONObject(inputNormalized.toString()))
            .put("shop_profile", taxProfile(taxProfileVersion, shopProfile))
            .put("review_items", JSONArray(basis.reviewItems.toString()))
            .put("unknown_count", basis.unknownCount)
            .put("unknown_gross_amount", basis.unknownGross.toString())
            .put("unreviewed_expense_count", basis.unreviewedCount)
            .put("unreviewed_expense_gross_amount", basis.unreviewedGross.toString())
            .put("form_mapping_unresolved_count", basis.formMappingUnresolvedCount)
            .put("form_mapping_unresolved_amount", basis.formMappingUnresolvedAmount.toString())
            .put("ledger_totals", JSONObject().put("confirmed_output_vat", basis.outputVat.toString()).put("confirmed_eligible_input_vat", basis.eligibleInputVat.toString()).put("sales_supply", basis.salesSupply.toString()).put("purchase_supply", basis.purchaseSupply.toString()).put("exempt_sales", basis.exemptSales.toString()).put("form_output_vat_difference", outputTaxDiff.toString()).put("form_eligible_input_vat_difference", inputTaxDiff.toString()))
            .put("calculation_warnings", warnings)
            .put("ruleset", "JOYTAX-VAT-FORM-COMPAT-V1")
            .put("form_ruleset", "JOYTAX-VAT-FORM-COMPAT-V1")
            .put("ledger_ruleset", "KR-VAT-2026-GENERAL-V1")
            .put("source_urls", jsonArray(VAT_FORM_SOURCES))
            .put("data_as_of", now().toString())
            .put("ledger_cursor", JSONObject.NULL)
            .put("status", vatStatus)
            .put("limitations", jsonArray(VAT_FORM_LIMITATIONS))
    }

    // Walks the period's tax documents once. It sums signed ledger totals, places each line's
    // amounts into form rows by tax category, evidence type and deductibility, and keeps
    // per-original maps of items that need review. Reversals subtract from the same rows as their
    // original, and review data is read from the original, so a reversal follows the decision made
    // on the document it reverses.
    private suspend fun vatLedgerBasis(start: LocalDate, end: LocalDate): VatLedgerBasis {
        val documents = dao.exportDocuments(start.toString(), end.toString()).filter { it.kind in TAX_DOCUMENT_KINDS }
        var saleTax = 0L
        var inputTax = 0L
        var saleSupply = 0L
        var expenseSupply = 0L
        var saleExempt = 0L
        // Starts from the form's empty field set. addMoney adds to amounts already stored as text,
        // so every row written below must already exist in that set.
        val formInput = JoytaxVatFormCalculation.emptyInput()
        val taxUnknown = linkedMapOf<String, Long>()
        val deductibilityUnreviewed = linkedMapOf<String, Long>()
        val formMappingUnresolved = linkedMapOf<String, Long>()
        // Holds the net signed gross per original document for the review items: a 50,000 expense
        // and a 20,000 reversal of it give 30,000.
        val grossByOriginal = linkedMapOf<String, Long>()
        val documentMetadata = linkedMapOf<String, JSONObject>()
        // Holds one row per document in the period, with its lines and effective review. These
        // rows feed only the fingerprint.
        val effectiveReviewLines = JSONArray()
        for (document in documents) {
            val current = requireNotNull(dao.documentById(document.id))
            val evidence = dao.evidenceForDocument(current.id)
                ?: throw IllegalArgumentException("세금 계산에 필요한 증빙 상태가 없습니다: ${current.id}")
            val originalId = current.originalDocumentId ?: current.id
            // Falls back to the current document and its evidence when the original cannot be
            // loaded, so a missing original does not stop the calculation.
            val original = dao.documentById(originalId) ?: current
            val originalEvidence = dao.evidenceForDocument(originalId) ?: evidence
            val review = dao.latestEvidenceReviewEvent(originalId)
            // The newest review event overrides both the deductibility and the evidence type
            // stored on the original's evidence row.
            val deductibility = review?.deductibility ?: originalEvidence.deductibility
            val evidenceType = review?.evidenceType ?: originalEvidence.evidenceType
            val sign = if (current.kind in REVERSAL_KINDS) -1L else 1L
            grossByOriginal[originalId] = Math.addExact(grossByOriginal[originalId] ?: 0L, Math.multiplyExact(sign, current.grossAmount))
            // The original's date and kind are recorded once, through putIfAbsent, even when only
            // a reversal falls inside the period.
            documentMetadata.putIfAbsent(
                originalId,
                JSONObject()
                    .put("document_id", originalId)
                    .put("business_date", original.businessDate)
                    .put("kind", original.kind.name)
            )
            val lines = dao.linesForDocument(current.id)
            validateVatLines(current.grossAmount, lines)
            for (line in lines) {
                if (line.taxCategory == TaxCategory.UNKNOWN) taxUnknown.addSigned(originalId, line.grossAmount, sign)
                if (current.kind in SALE_KINDS && line.taxCategory != TaxCategory.UNKNOWN) {
                    saleTax = Math.addExact(saleTax, Math.multiplyExact(sign, line.vatAmount ?: 0L))
                    saleSupply = Math.addExact(saleSupply, Math.multiplyExact(sign, line.supplyAmount ?: 0L))
                    saleExempt = Math.addExact(saleExempt, Math.multiplyExact(sign, line.exemptAmount ?: 0L))
                    when (line.taxCategory) {
                        // A taxable sale line of 11,000 (10,000 supply plus 1,000 VAT) on a card
                        // slip adds 10,000 to s3 and the full 11,000 gross to cardIssueAmt. The
                        // same line on a tax invoice adds 10,000 to s1 instead.
                        TaxCategory.TAXABLE -> when (evidenceType) {
                            EvidenceType.TAX_INVOICE -> formInput.addMoney("s1", line.supplyAmount ?: 0L, sign)
                            EvidenceType.CARD_SLIP, EvidenceType.CASH_RECEIPT -> {
                                formInput.addMoney("s3", line.supplyAmount ?: 0L, sign)
                                formInput.addMoney("cardIssueAmt", line.grossAmount, sign)
                            }
                            EvidenceType.NONE, EvidenceType.OTHER -> formInput.addMoney("s4", line.supplyAmount ?: 0L, sign)
                        }
                        // Zero-rated supply goes to s5 when backed by a tax invoice and to s6 for
                        // any other evidence type.
                        TaxCategory.ZERO_RATED -> formInput.addMoney(
                            if (evidenceType == EvidenceType.TAX_INVOICE) "s5" else "s6",
                            line.supplyAmount ?: 0L,
                            sign
                        )
                        // Exempt sales add their exemptAmount, which validation makes equal to the
                        // line gross, to f78.
                        TaxCategory.EXEMPT -> formInput.addMoney("f78", line.exemptAmount ?: 0L, sign)
                        TaxCategory.UNKNOWN -> Unit
                    }
                }
                // Expense supply counts every categorized line whatever its deductibility. Form
                // rows, however, are filled only for taxable lines with a reviewed decision, so an
                // UNREVIEWED taxable line reaches no row.
                if (current.kind in EXPENSE_KINDS && line.taxCategory != TaxCategory.UNKNOWN) {
                    expenseSupply = Math.addExact(expenseSupply, Math.multiplyExact(sign, line.supplyAmount ?: 0L))
                    if (line.taxCategory == TaxCategory.TAXABLE) when (deductibility) {
                        Deductibility.ELIGIBLE -> {
                            inputTax = Math.addExact(inputTax, Math.multiplyExact(sign, line.vatAmount ?: 0L))
                            when (evidenceType) {
                                EvidenceType.TAX_INVOICE -> {
                                    formInput.addMoney("p10amt", line.supplyAmount ?: 0L, sign)
                                    formInput.addMoney("p10tax", line.vatAmount ?: 0L, sign)
                                }
                                EvidenceType.CARD_SLIP, EvidenceType.CASH_RECEIPT -> formInput.addMoney("o40", line.supplyAmount ?: 0L, sign)
                                // An eligible purchase with no usable evidence cannot be placed on
                                // a form row. Its gross is kept as a mapping exception and shows
                                // up in review_items.
                                EvidenceType.NONE, EvidenceType.OTHER -> formMappingUnresolved.addSigned(originalId, line.grossAmount, sign)
                            }
                        }
                        // Ineligible purchases go to the same purchase rows as eligible ones.
                        // Those with a tax invoice, card slip or cash receipt are also added to
                        // the x49 pair, and the ledger's input VAT total is not increased.
                        Deductibility.INELIGIBLE -> {
                            when (evidenceType) {
                                EvidenceType.TAX_INVOICE -> {
                                    formInput.addMoney("p10amt", line.supplyAmount ?: 0L, sign)
                                    formInput.addMoney("p10tax", line.vatAmount ?: 0L, sign)
                                }
                                EvidenceType.CARD_SLIP, EvidenceType.CASH_RECEIPT -> formInput.addMoney("o40", line.supplyAmount ?: 0L, sign)
                                EvidenceType.NONE, EvidenceType.OTHER -> formMappingUnresolved.addSigned(originalId, line.grossAmount, sign)
                            }
                            if (evidenceType in setOf(EvidenceType.TAX_INVOICE, EvidenceType.CARD_SLIP, EvidenceType.CASH_RECEIPT)) {
                                formInput.addMoney("x49amt", line.supplyAmount ?: 0L, sign)
                                formInput.addMoney("x49tax", line.vatAmount ?: 0L, sign)
                            }
                        }
                        Deductibility.UNREVIEWED -> Unit
                    }
                }
            }
            // Unreviewed expenses are recorded once per document with the document's signed gross,
            // so a full reversal cancels the entry.
            if (current.kind in EXPENSE_KINDS && deductibility == Deductibility.UNREVIEWED) {
                deductibilityUnreviewed.addSigned(originalId, current.grossAmount, sign)
            }
            // The row carries the stored amounts and the review values in effect. Any change to
            // either changes the fingerprint built from these rows.
            effectiveReviewLines.put(
                JSONObject()
                    .put("id", current.id)
                    .put("kind", current.kind.name)
                    .put("business_date", current.businessDate)
                    .put("gross_amount", current.grossAmount.toString())
                    .put("original_document_id", current.originalDocumentId ?: JSONObject.NULL)
                    .put(
                        "lines",
                        JSONArray().apply {
                            lines.forEach { line ->
                                put(
                                    JSONObject()
                                        .put("id", line.id)
                                        .put("line_no", line.lineNo)
                                        .put("gross_amount", line.grossAmount.toString())
                                        .put("tax_category", line.taxCategory.name)
                                        .put("supply_amount", line.supplyAmount?.toString() ?: JSONObject.NULL)
                                        .put("vat_amount", line.vatAmount?.toString() ?: JSONObject.NULL)
                                        .put("exempt_amount", line.exemptAmount?.toString() ?: JSONObject.NULL)
                                        .put("tax_rule_version", line.taxRuleVersion ?: JSONObject.NULL)
                                        .put("original_line_id", line.originalLineId ?: JSONObject.NULL)
                                )
                            }
                        }
                    )
                    .put(
                        "effective_review",
                        JSONObject()
                            .put("revision", review?.revision ?: 0L)
                            .put("evidence_type", evidenceType.name)
                            .put("review_status", (review?.reviewStatus ?: originalEvidence.reviewStatus).name)
                            .put("reviewed_at", review?.reviewedAt ?: originalEvidence.reviewedAt ?: JSONObject.NULL)
                            .put("reviewed_content_sha256", review?.reviewedContentSha256 ?: originalEvidence.reviewedContentSha256 ?: JSONObject.NULL)
                            .put("review_method", (review?.reviewMethod ?: originalEvidence.reviewMethod).name)
                            .put("deductibility", deductibility.name)
                    )
            )
        }
        // A document is a review item only while at least one of its three maps holds a non-zero
        // net, so a fully reversed problem disappears.
        fun hasReviewException(documentId: String): Boolean =
            (taxUnknown[documentId] ?: 0L) != 0L ||
                (deductibilityUnreviewed[documentId] ?: 0L) != 0L ||
                (formMappingUnresolved[documentId] ?: 0L) != 0L
        // Keys from the three maps are merged and deduplicated, then ordered by the metadata's
        // serialized text with the id as tiebreaker. Each item gets flags showing which problems
        // remain.
        val exceptionalCounterparties = JSONArray()
        (taxUnknown.keys + deductibilityUnreviewed.keys + formMappingUnresolved.keys)
            .distinct()
            .filter { hasReviewException(it) }
            .sortedWith(compareBy<String> { documentMetadata[it].toString() }.thenBy { it })
            .forEach { documentId ->
                val metadata = requireNotNull(documentMetadata[documentId])
                exceptionalCounterparties.put(
                    JSONObject(metadata.toString())
                        .put("gross_amount", (grossByOriginal[documentId] ?: 0L).toString())
                        .put("tax_unknown", (taxUnknown[documentId] ?: 0L) != 0L)
                        .put("deductibility_unreviewed", (deductibilityUnreviewed[documentId] ?: 0L) != 0L)
                        .put("form_mapping_unresolved", (formMappingUnresolved[documentId] ?: 0L) != 0L)
                )
            }
        // Counts and sums cover only documents with a non-zero net, matching the rule used in the
        // preview.
        val unknownAmounts = taxUnknown.values.filter { it != 0L }
        val unreviewedAmounts = deductibilityUnreviewed.values.filter { it != 0L }
        val unresolvedAmounts = formMappingUnresolved.values.filter { it != 0L }
        return VatLedgerBasis(
            saleTax,
            inputTax,
            saleSupply,
            expenseSupply,
            saleExempt,
            unknownAmounts.size,
            exactSum(unknownAmounts),
            unreviewedAmounts.size,
            exactSum(unreviewedAmounts),
            unresolvedAmounts.size,
            exactSum(unresolvedAmounts),
            formInput,
            exceptionalCounterparties,
            effectiveReviewLines
        )
    }

    // A missing row and a row holding the text "null" both come back as a JSON null draft.
    private suspend fun taxFormDraft(key: String = "draft:tax_vat_form"): JSONObject {
        val row = state.value(key)
        return JSONObject().put(
            "draft",
            row?.valueJson?.takeIf { it != "null" }?.let(::JSONObject) ?: JSONObject.NULL,
        )
    }

    private suspend fun putTaxFormDraft(
        body: JSONObject,
        key: String = "draft:tax_vat_form",
    ): JSONObject = db.withTransaction {
        // error throws IllegalStateException, so a denied write stops before any key checks or
        // storage.
        if (!mayWrite()) error("기기 사용권을 확인하세요.")
        // The body must hold exactly the draft key, and nothing else.
        requireKeys(body, setOf("draft"))
        val draft = body.get("draft")
        require(draft == JSONObject.NULL || draft is JSONObject) {
            "draft는 객체 또는 null이어야 합니다."
        }
        // A null draft is stored as the text "null" rather than by deleting the row, so the row's
        // version still increases.
        val value = if (draft == JSONObject.NULL) "null" else draft.toString()
        // Size is measured on the serialized draft in UTF-8. requireDraftBody has already capped
        // the whole request body at the same 131,072 bytes.
        require(value.toByteArray(Charsets.UTF_8).size <= 128 * 1024) {
            "신고서 임시저장은 128 KiB 이하여야 합니다."
        }
        // Each save sets the version to the stored version plus one, so a new key starts at 1.
        // addExact throws instead of wrapping.
        val current = state.value(key)
        state.put(
            LocalPrivateStateEntity(
                key,
                value,
                Math.addExact(current?.version ?: 0L, 1L),
            ),
        )
        // The returned draft is re-parsed from the stored text, so it matches what a later GET
        // returns.
        JSONObject().put("draft", if (value == "null") JSONObject.NULL else JSONObject(value))
    }

    // saveSnapshot also calls this function on normalizeIncomeInput's output, which always holds
    // all three keys.
    private suspend fun incomeEstimate(input: JSONObject): JSONObject {
        requireKeys(input, setOf("tax_year", "taxable_base", "taxable_base_confirmed"), allowMissing = true)
        val year = if (input.has("tax_year")) input.getInt("tax_year") else 2026
        requireSupportedShop(year)
        val confirmed = input.optBoolean("taxable_base_confirmed", false)
        // The base must be present, not null and explicitly confirmed. An unconfirmed or missing
        // value fails here, because the ledger never supplies it.
        require(input.has("taxable_base") && !input.isNull("taxable_base") && confirmed) {
            "A user-confirmed taxable_base is required; the ledger does not supply it automatically."
        }
        val base = parseMoney(input.getString("taxable_base"))
        // incomeTax returns the national tax and the local reference tax as a pair. parseMoney has
        // already limited the base to 12 digits.
        val (national, local) = incomeTax(base)
        return JSONObject()
            .put("tax_year", 2026)
            .put("taxable_base", base.toString())
            .put("national_income_tax", national.toString())
            .put("standard_local_income_tax_reference", local.toString())
            .put("national_ruleset", "KR-IIT-2026-BASE-RATE-V1")
            .put("local_ruleset", "KR-LIT-2026-STANDARD-RATE-V1")
            .put("local_status", "STANDARD_RATE_REFERENCE")
            .put("source_urls", jsonArray(INCOME_SOURCES))
            .put("data_as_of", now().toString())
            .put("missing_input_checklist", jsonArray(INCOME_MISSING_CHECKLIST))
            .put("limitations", jsonArray(INCOME_LIMITATIONS))
    }

    // The period runs from January 1 to the earlier of businessToday and December 31, so during
    // the year the totals are year-to-date. The totals themselves come from incomeLedgerTotals.
    private suspend fun incomeLedgerInput(year: Int): JSONObject = db.withTransaction {
        requireSupportedShop(year)
        val start = LocalDate.of(year, 1, 1)
        val end = minOf(businessToday(), LocalDate.of(year, 12, 31))
        val totals = incomeLedgerTotals(db, start.toString(), end.toString())
        JSONObject()
            .put("tax_year", year)
            .put("period_start", start.toString())
            .put("period_end", end.toString())
            .put("ledger_sales", totals.sales.toString())
            .put("ledger_expenses", totals.expenses.toString())
            .put("ledger_recorded_result", totals.recordedResult.toString())
            .put("income_reference_sales", totals.referenceSales.toString())
            .put("income_reference_expenses", totals.referenceExpenses.toString())
            .put("income_reference_result", totals.referenceResult.toString())
            .put("unknown_tax_count", totals.unknownCount)
            .put("unknown_tax_gross", totals.unknownGross.toString())
            .put("data_as_of", now().toString())
            .put("ledger_cursor", JSONObject.NULL)
            .put("status", "LEDGER_REFERENCE_ONLY")
            .put("missing_input_checklist", jsonArray(INCOME_MISSING_CHECKLIST))
            .put("limitations", jsonArray(INCOME_LEDGER_LIMITATIONS))
    }

    /// Validates a tax calculation request and stores it as a snapshot inside one transaction,
    /// returning the row already saved under the same request_id on retry.
    private suspend fun saveSnapshot(body: JSONObject): JSONObject = db.withTransaction {
        // The write gate is checked first, so a denied device never reaches validation or the
        // archive.
        if (!mayWrite()) throw IllegalStateException("기기 사용권을 확인하세요.")
        // All five keys are optional here; the kind-specific checks below decide which ones are
        // needed.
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
        // Unsupported kinds are rejected before any normalization or archive read.
        val kind = body.getString("calculation_kind")
        if (kind !in setOf("VAT_PREVIEW", "VAT_FORM", "INCOME_ESTIMATE", "INCOME_FORM")) {
            throw IllegalArgumentException("지원하지 않는 세금 계산 종류입니다.")
        }
        val inputSource = body.getJSONObject("input")
        // A parent id, when given, must be a canonical UUID string, the same form saveSnapshot
        // gives to new ids.
        val parentId = body.optNullableString("parent_snapshot_id")?.let(::canonicalUuid)
        // INCOME_ESTIMATE takes the else branch. Each normalizer returns the exact shape its
        // calculation accepts, and that shape is what gets stored and compared.
        val normalizedInput =
            when (kind) {
                "VAT_PREVIEW" -> normalizeVatInput(inputSource)
                "VAT_FORM" -> normalizeVatFormInputShape(inputSource)
                "INCOME_FORM" -> LocalIncomeTaxForm.normalize(inputSource)
                else -> normalizeIncomeInput(inputSource)
            }
        // Form kinds need a 64-character hex fingerprint. For other kinds it stays null and the
        // replay comparison ignores it.
        val expectedFingerprint =
            if (kind in FORM_KINDS) {
                if (!body.has("expected_calculation_fingerprint") || body.isNull("expected_calculation_fingerprint")) {
                    throw IllegalArgumentException("신고서 계산 지문이 필요합니다.")
                }
                requireString(body, "expected_calculation_fingerprint").also {
                    if (!SHA256_HEX.matches(it)) throw IllegalArgumentException("신고서 계산 지문이 올바르지 않습니다.")
                }
            } else {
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
                    existing.optNullableString("parent_snapshot_id") == parentId &&
                    (kind !in FORM_KINDS || existing.optString("calculation_fingerprint") == expectedFingerprint)
            // The same request means the same kind, canonically equal normalized input, the same
            // parent and, for form kinds, the same stored fingerprint. A matching retry returns
            // the stored row without recomputing, so it succeeds even after the ledger has
            // changed.
            if (!sameRequest) {
                throw IllegalArgumentException("The snapshot request_id was used for different input.")
            }
            // Returning from the transaction block at this point ends the save without writing
            // anything and hands back a copy of the stored row.
            return@withTransaction JSONObject(existing.toString())
        }
        // The parent must already be in this archive. An unknown id throws IllegalStateException.
        val parent = parentId?.let { id ->
            (0 until historyForReplay.length()).asSequence()
                .map { historyForReplay.getJSONObject(it) }
                .firstOrNull { it.optString("id") == id }
                ?: throw IllegalStateException("The parent snapshot does not exist in this shop.")
        }
        // A revision keeps its parent's kind, except that a VAT_FORM may revise a VAT_PREVIEW.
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
            // The income form year is checked only for revisions. A snapshot without a parent may
            // use any year its calculation accepts.
            val parentYear = parent.getJSONObject("input").getInt("tax_year")
            if (parentYear != normalizedInput.getInt("tax_year")) {
                throw IllegalArgumentException("새 귀속연도는 별도 참고본으로 저장해 주세요.")
            }
        }
        // In LEDGER mode the computed normalized_input carries the ledger-filled form_fields, so
        // the request must send back those fields exactly as rendered. Any later ledger, review or
        // profile change alters them or the fingerprint, and the save fails as stale.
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
                // A form snapshot keeps the profile its calculation used, version included, rather
                // than reloading the current profile.
                val shopProfile = computed.getJSONObject("shop_profile")
                shopProfile.getLong("version") to shopProfile
            }
            else requireSupportedShop(2026)
        val profileVersion = profileRecord.first
        val profileJson = profileRecord.second
        val createdAt = now().toString()

        // The ruleset label depends only on the kind. The estimate label joins the national and
        // local rulesets with a plus sign.
        val ruleset =
            when (kind) {
                "VAT_PREVIEW" -> "KR-VAT-2026-GENERAL-V1"
                "VAT_FORM" -> "JOYTAX-VAT-FORM-COMPAT-V1"
                "INCOME_FORM" -> "JOYTAX-INCOME-TAX-COMPAT-V1"
                else -> "KR-IIT-2026-BASE-RATE-V1+KR-LIT-2026-STANDARD-RATE-V1"
            }
        // Each saved row gets a fresh random id, a revision from nextRevision, and copies of the
        // normalized input, the result and the source links.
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
        // status is copied only when the result has one. incomeEstimate's result has none, so
        // estimate snapshots carry no status.
        if (computed.has("status")) snapshot.put("status", computed.getString("status"))
        // VAT_FORM rows also repeat the review counts, totals and warnings at the top level, as
        // copies of the computed values.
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

        // history is the same array that was read at the start of this transaction. The new row is
        // appended and the whole archive is written back as one row, so each save rewrites every
        // earlier snapshot's text and bumps the archive version.
        val history = historyForReplay
        history.put(snapshot)
        val previous = state.value(SNAPSHOT_ARCHIVE_KEY)
        state.put(
            LocalPrivateStateEntity(
                SNAPSHOT_ARCHIVE_KEY,
                history.toString(),
                Math.addExact(previous?.version ?: 0L, 1L),
            ),
        )
        JSONObject(snapshot.toString())
    }

    // A malformed id throws from canonicalUuid, and a well-formed id that is not in the archive
    // throws IllegalStateException. The search is a linear scan.
    private suspend fun snapshot(id: String): JSONObject {
        canonicalUuid(id)
        val archive = snapshotArchive()
        val found = (0 until archive.length()).asSequence().map { archive.getJSONObject(it) }
            .firstOrNull { it.optString("id") == id }
            ?: throw IllegalStateException("The tax snapshot does not exist in this shop.")
        return JSONObject(found.toString())
    }

    // Throws for any year but the supported one, for a missing shop profile, and for any
    // business_type other than INDIVIDUAL_GENERAL.
    private suspend fun requireSupportedShop(year: Int): Pair<Long, JSONObject> {
        require(year == 2026) { "Only the 2026 reference ruleset is supported." }
        val entity = state.value("shop-profile") ?: throw IllegalArgumentException("기기 장부 이관을 먼저 완료하세요.")
        val value = JSONObject(entity.valueJson)
        require(value.getString("business_type") == "INDIVIDUAL_GENERAL") {
            "This reference ruleset supports only INDIVIDUAL_GENERAL."
        }
        // The version stored inside the profile JSON takes precedence. Otherwise the state row's
        // own version is used.
        return (if (value.has("version")) value.getLong("version") else entity.version) to value
    }

    // Only LEDGER mode needs a supported shop. Other modes accept any profile and fill in a
    // missing business_type and version, so taxProfile and the fingerprint always have both
    // fields.
    private suspend fun taxScenarioProfile(mode: String): Pair<Long, JSONObject> {
        if (mode == "LEDGER") return requireSupportedShop(2026)
        val entity = state.value("shop-profile")
            ?: return 0L to JSONObject()
                .put("business_type", "UNKNOWN")
                .put("ledger_start_date", JSONObject.NULL)
                .put("version", 0L)
        val value = JSONObject(entity.valueJson)
        val version = if (value.has("version")) value.getLong("version") else entity.version
        if (!value.has("business_type")) value.put("business_type", "UNKNOWN")
        if (!value.has("version")) value.put("version", version)
        return version to value
    }


    // Copies only the two date strings. Their format and range are checked when vatPreviewCore
    // runs on the result.
    private fun normalizeVatInput(input: JSONObject): JSONObject {
        requireKeys(input, setOf("period_start", "period_end"))
        return JSONObject()
            .put("period_start", input.getString("period_start"))
            .put("period_end", input.getString("period_end"))
    }

    // Applies the same date, year and mode checks as vatFormCore and returns only the six
    // canonical keys. Running it again on its own output gives the same result, which saveSnapshot
    // depends on.
    private fun normalizeVatFormInputShape(input: JSONObject): JSONObject {
        requireKeys(input, VAT_FORM_ALLOWED_INPUT_KEYS, true)
        val start = parseDate(requireString(input, "period_start"))
        val end = parseDate(requireString(input, "period_end"))
        require(!start.isAfter(end)) { "period_start must be on or before period_end." }
        require(start.year == 2026 && end.year == 2026) { "VAT form supports inclusive dates within 2026 only." }
        val mode = requireString(input, "mode")
        require(mode in VAT_FORM_MODES) { "신고서 계산 방식이 올바르지 않습니다." }
        val note = requireString(input, "note")
        require(note.length <= 4_000) { "메모가 너무 깁니다." }
        // An absent form_layout defaults to the single supported layout, and any other value is
        // rejected.
        val form = if (input.has("form_layout")) requireString(input, "form_layout") else "JOYTAX_21"
        require(form == "JOYTAX_21") { "지원하지 않는 신고서 레이아웃입니다." }
        // Sources are tried in order: an explicit form_fields object, then the complete legacy key
        // set, then sample input in SAMPLE mode. A null form_fields counts as absent.
        val fields = when {
            input.has("form_fields") && !input.isNull("form_fields") -> {
                require(input.get("form_fields") is JSONObject) { "form_fields must be an object." }
                JoytaxVatFormCalculation.normalize(input.getJSONObject("form_fields"))
            }
            VAT_FORM_LEGACY_KEYS.all { input.has(it) } -> legacyVatFormFields(input, mode)
            mode == "SAMPLE" -> JoytaxVatFormCalculation.sampleInput()
            else -> throw IllegalArgumentException("form_fields가 필요합니다.")
        }
        return JSONObject()
            .put("period_start", start.toString())
            .put("period_end", end.toString())
            .put("mode", mode)
            .put("form_layout", form)
            .put("form_fields", fields)
            .put("note", note)
    }

    // LEDGER mode parses legacy amounts with parseSignedLong. The other modes use
    // VatFormCalculation.parseSigned.
    private fun parseLegacyAmount(mode: String, input: JSONObject, key: String): Long =
        if (mode == "LEDGER") parseSignedLong(requireString(input, key)) else VatFormCalculation.parseSigned(requireString(input, key))

    // Maps the legacy flat amounts onto a fresh empty field set, each written as decimal text.
    // Every other row keeps its empty value.
    private fun legacyVatFormFields(input: JSONObject, mode: String): JSONObject {
        val outputVat = parseLegacyAmount(mode, input, "output_vat")
        val eligibleInput = parseLegacyAmount(mode, input, "eligible_input_vat")
        val salesSupply = parseLegacyAmount(mode, input, "sales_supply")
        val purchaseSupply = parseLegacyAmount(mode, input, "purchase_supply")
        val exempt = parseLegacyAmount(mode, input, "exempt_sales")
        val credit = VatFormCalculation.parseUnsigned(requireString(input, "tax_credit"))
        val notice = VatFormCalculation.parseUnsigned(requireString(input, "preliminary_notice"))
        val prepaid = VatFormCalculation.parseUnsigned(requireString(input, "prepaid_tax"))
        val additional = VatFormCalculation.parseUnsigned(requireString(input, "additional_tax"))
        return JoytaxVatFormCalculation.emptyInput()
            .put("s5", salesSupply.toString())
            .put("badDebt", outputVat.toString())
            .put("p10amt", purchaseSupply.toString())
            .put("p10tax", eligibleInput.toString())
            .put("f78", exempt.toString())
            .put("c57", credit.toString())
            .put("t22", notice.toString())
            .put("t21", prepaid.toString())
            .put("g76tax", additional.toString())
    }

    // Defaults are filled in, so the stored input always holds all three keys. taxable_base is
    // copied unchecked here and validated by incomeEstimate.
    private fun normalizeIncomeInput(input: JSONObject): JSONObject {
        requireKeys(input, setOf("tax_year", "taxable_base", "taxable_base_confirmed"), true)
        return JSONObject()
            .put("tax_year", if (input.has("tax_year")) input.getInt("tax_year") else 2026)
            .put(
                "taxable_base",
                if (input.has("taxable_base") && !input.isNull("taxable_base")) input.getString("taxable_base")
                else JSONObject.NULL,
            )
            .put("taxable_base_confirmed", input.optBoolean("taxable_base_confirmed", false))
    }

    // Reduces a profile to business_type, version and ledger_start_date. This is the shape hashed
    // into fingerprints and stored on snapshots.
    private fun taxProfile(version: Long, profile: JSONObject): JSONObject =
        JSONObject()
            .put("business_type", profile.optString("business_type", "UNKNOWN"))
            .put("version", version)
            .put("ledger_start_date", profile.optNullableString("ledger_start_date") ?: JSONObject.NULL)

    // A missing archive row reads as an empty array, so the first save starts a new history.
    private suspend fun snapshotArchive(): JSONArray =
        state.value("archive:tax_snapshots")?.valueJson?.let(::JSONArray) ?: JSONArray()

    private fun parentKindAllowed(parentKind: String, childKind: String): Boolean =
        parentKind == childKind || (parentKind == "VAT_PREVIEW" && childKind == "VAT_FORM")

    // Finds the root of the parent's chain and returns the highest revision anywhere in that tree
    // plus one. With a root at 1, a child at 2 and a second child of the root at 3, a new child of
    // the revision-2 row gets 4.
    private fun nextRevision(rows: JSONArray, parent: JSONObject?): Int {
        if (parent == null) return 1
        val byId = (0 until rows.length()).map { rows.getJSONObject(it) }.associateBy { it.getString("id") }
        val rootId = rootOf(byId, parent)
        return byId.values.filter { rootOf(byId, it) == rootId }.maxOfOrNull { it.optInt("revision", 1) }.let {
            Math.addExact(it ?: 0, 1)
        }
    }

    // Follows parent ids until a row has no parent or the parent is not in the map. An id seen
    // twice means a cycle, which throws.
    private fun rootOf(map: Map<String, JSONObject>, start: JSONObject): String {
        val seen = linkedSetOf<String>()
        var current = start
        while (seen.add(current.getString("id"))) {
            val parentId = current.optNullableString("parent_snapshot_id") ?: return current.getString("id")
            current = map[parentId] ?: return current.getString("id")
        }
        throw IllegalArgumentException("The snapshot revision chain is invalid.")
    }

    // Sorts descending by the created_at text and breaks ties by id in descending order.
    private fun sortedSnapshots(rows: JSONArray): JSONArray {
        val items = (0 until rows.length()).map { rows.getJSONObject(it) }
        return jsonArray(
            items.sortedWith(
                compareByDescending<JSONObject> { it.optString("created_at") }.thenByDescending { it.getString("id") },
            ),
        )
    }

    // With a base of 60,000,000 the 50,000,000 entry applies: 10,000,000 at 24% is 2,400,000, so
    // national tax is 8,640,000 and the local reference is 624,000 plus 240,000, giving 864,000.
    private fun incomeTax(base: Long): Pair<Long, Long> {
        for ((threshold, cumulative, ratePercent) in INCOME_BRACKETS) {
            // A base equal to a bound stays in the lower bracket: 14,000,000 skips its own entry
            // and gets 6% of 14,000,000, which is 840,000, the cumulative value of that entry. The
            // 0 entry never skips, so the loop always returns.
            if (base <= threshold && threshold != 0L) continue
            val numerator = Math.multiplyExact(Math.subtractExact(base, threshold), ratePercent.toLong())
            // The local reference is one tenth of the national tax, with each part truncated
            // separately. A 1,000,000 base gives 60,000 national and 6,000 local.
            return Math.addExact(cumulative, numerator / 100L) to
                Math.addExact(cumulative / 10L, numerator / 1_000L)
        }
        error("unreachable")
    }

    // Only the MONEY pattern is accepted, so the result is between 0 and 999,999,999,999.
    private fun parseMoney(value: String): Long {
        require(MONEY.matches(value)) { "금액은 0 이상 1조 원 미만의 정수 문자열이어야 합니다." }
        return value.toLong()
    }

    private fun validateVatLines(
        documentGross: Long,
        lines: List<DocumentLineEntity>,
    ) {
        // A document with no lines fails, because it cannot be checked against its gross.
        require(lines.isNotEmpty()) { "세금 계산에 필요한 거래 행이 없습니다." }
        // Lines must sum exactly to the document gross: lines of 6,000 and 5,000 fit an 11,000
        // document.
        require(lines.fold(0L) { sum, line -> Math.addExact(sum, line.grossAmount) } == documentGross) { "거래 행 합계가 문서 총액과 다릅니다." }
        lines.forEach { line ->
            when (line.taxCategory) {
                // A taxable 11,000 line needs non-negative supply and VAT that add up exactly, for
                // example 10,000 and 1,000, with exempt 0.
                TaxCategory.TAXABLE -> require(
                    line.supplyAmount != null &&
                        line.vatAmount != null &&
                        line.exemptAmount == 0L &&
                        line.supplyAmount >= 0L &&
                        line.vatAmount >= 0L &&
                        Math.addExact(line.supplyAmount, line.vatAmount) == line.grossAmount &&
                        line.taxRuleVersion == TAX_RULE_VERSION,
                ) { "과세 거래의 공급가액, 세액 또는 규칙 버전을 확인해 주세요." }
                // Zero-rated lines put the whole gross into supply, with no VAT and no exempt
                // amount.
                TaxCategory.ZERO_RATED -> require(
                    line.supplyAmount == line.grossAmount &&
                        line.vatAmount == 0L &&
                        line.exemptAmount == 0L &&
                        line.taxRuleVersion == TAX_RULE_VERSION,
                ) { "영세율 거래의 분해 금액 또는 규칙 버전을 확인해 주세요." }
                // Exempt lines put the whole gross into exemptAmount, with supply and VAT both 0.
                TaxCategory.EXEMPT -> require(
                    line.supplyAmount == 0L &&
                        line.vatAmount == 0L &&
                        line.exemptAmount == line.grossAmount &&
                        line.taxRuleVersion == TAX_RULE_VERSION,
                ) { "면세 거래의 분해 금액 또는 규칙 버전을 확인해 주세요." }
                // UNKNOWN lines must carry no split and no rule version, so they can never feed
                // the tax totals.
                TaxCategory.UNKNOWN -> require(
                    line.supplyAmount == null &&
                        line.vatAmount == null &&
                        line.exemptAmount == null &&
                        line.taxRuleVersion == null,
                ) { "세금 미확인 거래에 분해 금액이 저장되어 있습니다." }
            }
        }
    }

    // Checks the pattern first, then turns the out-of-range case that 19 digits can still reach
    // into an IllegalArgumentException.
    private fun parseSignedLong(value: String): Long {
        require(SIGNED_LONG.matches(value)) { "장부 집계 금액이 올바른 정수 문자열이 아닙니다." }
        return runCatching { value.toLong() }
            .getOrElse { cause -> throw IllegalArgumentException("장부 집계 금액이 Long 범위를 벗어났습니다.", cause) }
    }

    private fun requireBody(body: String?): JSONObject {
        val text = body ?: throw IllegalArgumentException("요청 본문이 필요합니다.")
        return JSONObject(text)
    }

    // The raw body is capped at 131,072 UTF-8 bytes before it is parsed.
    private fun requireDraftBody(body: String?): JSONObject {
        val text = body ?: throw IllegalArgumentException("요청 본문이 필요합니다.")
        require(text.toByteArray().size <= VAT_FORM_DRAFT_MAX_BYTES) { "신고서 임시저장은 128 KiB 이하여야 합니다." }
        return JSONObject(text)
    }

    // Accepts ISO calendar dates such as "2026-03-31". Any parse failure becomes an
    // IllegalArgumentException that keeps its cause.
    private fun parseDate(value: String): LocalDate = runCatching { LocalDate.parse(value) }
        .getOrElse { cause -> throw IllegalArgumentException("날짜 형식이 올바르지 않습니다.", cause) }

    // Returns the input unchanged once it matches the lowercase pattern and round-trips through
    // UUID.fromString.
    private fun canonicalUuid(value: String): String {
        require(UUID_PATTERN.matches(value) && runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)) {
            "식별자가 올바르지 않습니다."
        }
        return value
    }

    // Unknown keys always fail. Unless allowMissing is set, the key set must also equal allowed
    // exactly.
    private fun requireKeys(value: JSONObject, allowed: Set<String>, allowMissing: Boolean = false) {
        val keys = value.keys().asSequence().toSet()
        require(keys.all(allowed::contains)) { "지원하지 않는 입력 필드가 있습니다." }
        if (!allowMissing) require(keys == allowed) { "필수 입력 필드가 없습니다." }
    }

    // The value must be a JSON string. A number or boolean under the key fails even if it would
    // convert to text.
    private fun requireString(value: JSONObject, key: String): String {
        require(value.has(key) && !value.isNull(key) && value.get(key) is String) { "$key must be a string." }
        return value.getString(key)
    }

    private fun jsonArray(values: Iterable<Any?>): JSONArray = JSONArray().also { array -> values.forEach(array::put) }
    // Treats an absent key and a JSON null the same, returning Kotlin null for both.
    private fun JSONObject.optNullableString(key: String): String? = if (!has(key) || isNull(key)) null else getString(key)

    // Parts without an equals sign are dropped, keys and values are URL-decoded, and a repeated
    // key keeps its last value.
    private fun query(path: String): Map<String, String> = path.substringAfter('?', "")
        .split('&').filter { '=' in it }.associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    // Accumulates a signed amount per key, starting from 0, and throws on overflow.
    private fun MutableMap<String, Long>.addSigned(key: String, amount: Long, sign: Long) {
        put(key, Math.addExact(getOrDefault(key, 0L), Math.multiplyExact(sign, amount)))
    }

    // The key must already hold a decimal string. getString throws for a missing key, and toLong
    // throws for text that is not a number.
    private fun JSONObject.addMoney(key: String, amount: Long, sign: Long) {
        put(key, Math.addExact(getString(key).toLong(), Math.multiplyExact(sign, amount)).toString())
    }

    // Sums with overflow checks. An empty list gives 0.
    private fun exactSum(values: List<Long>): Long = values.fold(0L) { sum, item -> Math.addExact(sum, item) }

    // Serialises a JSON value with sorted object keys, so equal content gives equal text.
    private fun canonical(value: Any?): String = when (value) {
        // Object keys are sorted at every level and arrays keep their order. Two objects with the
        // same content therefore give the same text whatever order they were built in.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}") { key ->
            "${JSONObject.quote(key)}:${canonical(value[key])}"
        }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { canonical(value[it]) }
        is String -> JSONObject.quote(value)
        is Boolean, is Number -> value.toString()
        else -> error("지원하지 않는 JSON 값입니다.")
    }

    // The digest of the UTF-8 text is written as 64 lowercase hex characters, the form SHA256_HEX
    // accepts.
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
