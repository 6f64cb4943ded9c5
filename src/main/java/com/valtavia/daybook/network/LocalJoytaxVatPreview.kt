/*
 * Builds a read-only VAT preview from ledger documents in a chosen date range. calculate checks
 * the request and the stored shop profile. It then walks sale and expense documents and their
 * reversals line by line, adding signed gross amounts into the decimal-string buckets of an input
 * that JoytaxVatPreviewCalculation.compute evaluates. Unknown, exempt or zero-rated lines, and
 * expense lines still unreviewed, are tallied per original document and reported as counts, totals
 * and warnings. Each reversal is checked against its original at document and line level before
 * its amounts are subtracted.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.data.Deductibility
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.DocumentLineEntity
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.data.requireValidTaxSplit

import java.math.BigInteger
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import org.json.JSONArray
import org.json.JSONObject

/** Read-only, local-only approximation of the JoyTAX VAT preview for individual general-taxpayer ledgers. */
class LocalJoytaxVatPreview(
    private val db: LedgerDatabase,
    private val now: () -> Instant = { Instant.now() },
) {
    // Document, line and evidence queries, also used by the reversal checks.
    private val dao = db.dao()
    // Key-value store; only the shop-profile entry is read here.
    private val state = db.privateDao()

    suspend fun calculate(request: JSONObject): JSONObject {
        // The key set must match exactly, so a missing or an extra field fails alike.
        require(request.keys().asSequence().toSet() == REQUEST_KEYS) {
            "부가세 미리보기 요청 필드를 확인해 주세요."
        }
        val start = parseCanonicalDate(request.getString("period_start"))
        val end = parseCanonicalDate(request.getString("period_end"))
        require(!start.isAfter(end)) { "period_start must be on or before period_end." }
        // Both dates must share one calendar year within 2000..2100. For example,
        // 2024-07-01..2024-12-31 passes, but 2024-12-01..2025-01-31 fails.
        require(start.year == end.year && start.year in 2000..2100) {
            "부가세 미리보기 기간은 2000~2100년의 같은 연도 안에서 선택해 주세요."
        }
        // The `is String` test rejects JSON numbers or booleans that getString would otherwise
        // turn into text.
        require(request.get("biz_type") is String && request.getString("biz_type") in setOf("개인", "법인")) {
            "biz_type must be 개인 or 법인."
        }
        // Only the JSON type is checked; the text is copied unchanged into the calculation input
        // below.
        require(request.get("previous_year_supply") is String) {
            "previous_year_supply must be a decimal integer string."
        }

        // Without a shop-profile entry the preview refuses to run.
        val shop = JSONObject(
            state.value("shop-profile")?.valueJson
                ?: throw IllegalArgumentException("기기 장부 이관을 먼저 완료하세요."),
        )
        // This checks the stored profile, not the request. A request with biz_type 법인 still passes
        // and only adds a warning further down.
        require(shop.getString("business_type") == BUSINESS_INDIVIDUAL) {
            "장부 미리보기는 개인 일반과세자 장부를 지원합니다. 다른 유형은 원본 가정 계산으로만 확인해 주세요."
        }

        // The add extension below reads each bucket with getString and BigInteger, so every bucket
        // it touches must already hold a decimal integer string.
        val calculationInput = JoytaxVatPreviewCalculation.emptyInput()
            .put("biz_type", request.getString("biz_type"))
            .put("previous_year_supply", request.getString("previous_year_supply"))
        // These maps are keyed by original document id, so a reversal nets against its original. A
        // document cancelled in full sums to zero and is later left out of the counts.
        val unknownPerDocument = mutableMapOf<String, BigInteger>()
        val unreviewedPerDocument = mutableMapOf<String, BigInteger>()
        val exemptPerDocument = mutableMapOf<String, BigInteger>()
        val saleTiDocuments = mutableMapOf<String, BigInteger>()

        // Sorting by business date, then id, makes the processing order stable across runs.
        val exports = dao.exportDocuments(start.toString(), end.toString())
            .filter { it.kind in DOCUMENT_KINDS }
            .sortedWith(compareBy({ it.businessDate }, { it.id }))
        for (item in exports) {
            val document = requireNotNull(dao.documentById(item.id))
            val isReversal = document.kind in REVERSALS
            // A non-reversal keys by its own id. If the linked original row is absent, the
            // document itself is used as the original.
            val originalId = document.originalDocumentId ?: document.id
            val original = dao.documentById(originalId) ?: document
            if (isReversal) {
                validateReversal(document.kind, document.grossAmount, original)
            }
            // Evidence type comes from the latest review event, then evidence on the original,
            // then evidence on this document, then the original's own field. Deductibility falls
            // back to UNREVIEWED.
            val currentEvidence = dao.evidenceForDocument(original.id) ?: dao.evidenceForDocument(document.id)
            val event = dao.latestEvidenceReviewEvent(originalId)
            val evidenceType = event?.evidenceType ?: currentEvidence?.evidenceType ?: original.evidenceType
            val deductibility = event?.deductibility ?: currentEvidence?.deductibility ?: Deductibility.UNREVIEWED
            // A reversal adds negatively. A sale of 11,000 reversed by 11,000 nets to 0 in its
            // bucket.
            val sign = if (isReversal) BigInteger.ONE.negate() else BigInteger.ONE
            val sale = document.kind == DocumentKind.SALE || document.kind == DocumentKind.SALE_REVERSAL

            val persistedLines = dao.linesForDocument(document.id)
            // Every reversal line needs an originalLineId, so a reversal must have stored lines.
            require(!isReversal || persistedLines.isNotEmpty()) { "취소 거래의 세금 행이 없습니다." }
            // A non-reversal without lines gets one synthetic line carrying the whole document
            // gross and default line fields.
            val lines = if (persistedLines.isNotEmpty()) persistedLines else {
                listOf(
                    DocumentLineEntity(
                        id = "missing:${document.id}",
                        documentId = document.id,
                        grossAmount = document.grossAmount,
                    ),
                )
            }
            val originalLineById = if (isReversal) dao.linesForDocument(original.id).associateBy { it.id } else emptyMap()
            // The sum is taken in BigInteger so many Long grosses cannot overflow. It must equal
            // the document gross exactly.
            val lineTotal = lines.fold(BigInteger.ZERO) { total, line -> total + BigInteger.valueOf(line.grossAmount) }
            require(lineTotal == BigInteger.valueOf(document.grossAmount)) {
                "거래의 세금 행 합계가 총액과 다릅니다."
            }
            for (line in lines.sortedWith(compareBy({ it.lineNo }, { it.id }))) {
                line.requireValidTaxSplit()
                if (isReversal) {
                    validateReversalLine(line, originalLineById)
                }
                val amount = sign * BigInteger.valueOf(line.grossAmount)
                when (line.taxCategory) {
                    TaxCategory.UNKNOWN -> unknownPerDocument.add(originalId, amount)
                    TaxCategory.EXEMPT, TaxCategory.ZERO_RATED -> exemptPerDocument.add(originalId, amount)
                    TaxCategory.TAXABLE -> {
                        if (sale) {
                            // Taxable sales route by evidence: TAX_INVOICE goes to sale_ti,
                            // CARD_SLIP or CASH_RECEIPT to sale_card, and anything else to
                            // sale_etc.
                            val field = when (evidenceType) {
                                EvidenceType.TAX_INVOICE -> "sale_ti"
                                EvidenceType.CARD_SLIP, EvidenceType.CASH_RECEIPT -> "sale_card"
                                else -> "sale_etc"
                            }
                            calculationInput.add(field, amount)
                            if (evidenceType == EvidenceType.TAX_INVOICE) {
                                saleTiDocuments.add(originalId, amount)
                            }
                        } else if (deductibility == Deductibility.ELIGIBLE) {
                            when (evidenceType) {
                                EvidenceType.TAX_INVOICE -> calculationInput.add("buy_ti", amount)
                                EvidenceType.CARD_SLIP, EvidenceType.CASH_RECEIPT -> calculationInput.add("buy_card", amount)
                                else -> Unit
                            }
                        }
                    }
                }
                // This runs regardless of tax category, so an unreviewed UNKNOWN expense line is
                // tallied in both the unknown and the unreviewed maps.
                if (!sale && deductibility == Deductibility.UNREVIEWED) {
                    unreviewedPerDocument.add(originalId, amount)
                }
            }
        }
        // Documents whose lines net to zero, such as fully reversed ones, drop out of the counts
        // and sums.
        val unknownAmounts = unknownPerDocument.values.filter { it != BigInteger.ZERO }
        val unreviewedAmounts = unreviewedPerDocument.values.filter { it != BigInteger.ZERO }
        val exemptAmounts = exemptPerDocument.values.filter { it != BigInteger.ZERO }
        // Counts original documents with a positive net tax-invoice sale. A document netted to 0
        // or below by reversals is not counted.
        calculationInput.put("sale_ti_count", saleTiDocuments.values.count { it > BigInteger.ZERO }.toString())
        val calculation = JoytaxVatPreviewCalculation.compute(calculationInput)

        val fixedWarnings = buildList {
            add("세금계산서 증빙 종류만으로 전자 발급 여부를 확인할 수 없어 발급 건수 공제는 참고 가정입니다.")
            if (request.getString("biz_type") == BUSINESS_LEGAL) {
                add("법인 선택은 원본 공제 계산을 비교하기 위한 가정이며 현재 매장 프로필을 법인으로 변경하지 않습니다.")
            }
            // The ISO date strings compare in date order. A blank value or the text null means no
            // start date is set.
            if (shop.optString("ledger_start_date").takeUnless { it.isBlank() || it == "null" }?.let { it > start.toString() } == true) {
                add("장부 시작일이 ${shop.getString("ledger_start_date")} 입니다. 선택한 기간의 이전 자료가 빠져 있을 수 있습니다.")
            }
            // "Today" is taken in the Asia/Seoul zone from the injected clock.
            if (end.isAfter(now().atZone(SEOUL).toLocalDate())) {
                add("종료일이 현재 기준일 이후입니다. 미래 기간에는 아직 기록되지 않은 거래가 포함되지 않습니다.")
            }
            if (exports.isEmpty()) {
                add("선택한 기간에 기록된 판매·지출이 없습니다. 0원은 실제 거래가 없다는 확인을 뜻하지 않습니다.")
            }
            if (unknownAmounts.isNotEmpty()) {
                add("세금 구분 미확인 ${unknownAmounts.size}건의 순총액은 계산 버킷에서 제외했습니다.")
            }
            if (unreviewedAmounts.isNotEmpty()) {
                add("공제 검토가 남은 지출 ${unreviewedAmounts.size}건은 매입세액 계산에서 제외했습니다.")
            }
            if (exemptAmounts.isNotEmpty()) {
                add("면세·영세율 거래 순총액은 과세 매출·매입 버킷에서 제외했습니다.")
            }
            // A bucket can go negative when a reversal inside the range cancels an original dated
            // before it. previous_year_supply is excluded because it comes from the request.
            if (JoytaxVatPreviewCalculation.moneyInputKeys.any { it != "previous_year_supply" && BigInteger(calculationInput.getString(it)) < BigInteger.ZERO }) {
                add("기간 이전 원거래의 취소 등으로 일부 원본 계산 버킷이 음수입니다. 원본 호환 공제 결과도 음수가 될 수 있으므로 상세 신고 자료를 확인해 주세요.")
            }
        }

        // The status is always INCOMPLETE, and the limitations travel with every result.
        return JSONObject()
            .put("period_start", start.toString())
            .put("period_end", end.toString())
            .put("data_as_of", now().toString())
            .put("ruleset", "JOYTAX-VAT-PREVIEW-COMPAT-V1")
            .put("status", "INCOMPLETE")
            .put("source_urls", JSONArray(listOf(SOURCE_URL)))
            .put("limitations", JSONArray(LIMITATIONS))
            .put("calculation_warnings", JSONArray(fixedWarnings))
            .put("unknown_count", unknownAmounts.size)
            .put("unknown_gross_amount", unknownAmounts.sum().toString())
            .put("unreviewed_expense_count", unreviewedAmounts.size)
            .put("unreviewed_expense_gross_amount", unreviewedAmounts.sum().toString())
            .put("excluded_non_taxable_gross_amount", exemptAmounts.sum().toString())
            .put("calculation", calculation)
    }

    // The original must be a non-reversal of the matching kind. The stored reversal total for the
    // original must lie between this reversal's gross and the original gross. For an original of
    // 10,000 and a reversal of 3,000, any total from 3,000 to 10,000 passes.
    private suspend fun validateReversal(kind: DocumentKind, gross: Long, original: DocumentEntity) {
        val expected = when (kind) {
            DocumentKind.SALE_REVERSAL -> DocumentKind.SALE
            DocumentKind.EXPENSE_REVERSAL -> DocumentKind.EXPENSE
            else -> error("지원하지 않는 취소 종류입니다.")
        }
        require(original.kind == expected && original.originalDocumentId == null) {
            "취소 거래의 원거래 연결을 확인해 주세요."
        }
        val previous = dao.reversalTotal(original.id, kind)
        require(previous in gross..original.grossAmount) { "취소 합계가 원거래 잔액을 초과했습니다." }
    }

    // The line must link to a line of the original document with the same tax category and rule
    // version. The reversal lines stored against that original line must not sum above its gross.
    private suspend fun validateReversalLine(line: DocumentLineEntity, originalLines: Map<String, DocumentLineEntity>) {
        val originalId = requireNotNull(line.originalLineId) { "취소 세금 행의 원행 연결이 없습니다." }
        val original = requireNotNull(originalLines[originalId]) { "취소 세금 행의 원행을 찾을 수 없습니다." }
        original.requireValidTaxSplit()
        require(line.taxCategory == original.taxCategory && line.taxRuleVersion == original.taxRuleVersion) {
            "취소 세금 행의 원분류와 규칙을 확인해 주세요."
        }
        val previous = dao.reversalLinesForOriginal(originalId).fold(BigInteger.ZERO) { sum, row ->
            sum + BigInteger.valueOf(row.grossAmount)
        }
        require(previous <= BigInteger.valueOf(original.grossAmount)) { "취소 세금 행 합계가 원행 잔액을 초과했습니다." }
    }

    // Any parse failure becomes an IllegalArgumentException so callers see one error type.
    private fun parseCanonicalDate(raw: String): LocalDate {
        val parsed = try {
            LocalDate.parse(raw)
        } catch (error: Throwable) {
            throw IllegalArgumentException("날짜 형식이 올바르지 않습니다.", error)
        }
        // The round-trip check accepts only text identical to LocalDate's own output, so only the
        // canonical YYYY-MM-DD form passes.
        require(parsed.toString() == raw) { "날짜는 YYYY-MM-DD 형식이어야 합니다." }
        return parsed
    }

    // The bucket is stored as a decimal string and rewritten after each addition. A missing or
    // non-integer value throws.
    private fun JSONObject.add(field: String, amount: BigInteger) {
        put(field, BigInteger(getString(field)).add(amount).toString())
    }

    // An absent key starts at zero.
    private fun MutableMap<String, BigInteger>.add(key: String, amount: BigInteger) {
        put(key, getOrDefault(key, BigInteger.ZERO) + amount)
    }

    // An empty collection sums to zero.
    private fun Iterable<BigInteger>.sum(): BigInteger = fold(BigInteger.ZERO) { total, value -> total + value }

    companion object {
        /**
         * The profile stores an English code, while the request's biz_type is compared against the
         * Korean label in BUSINESS_LEGAL.
         */
        private const val BUSINESS_INDIVIDUAL = "INDIVIDUAL_GENERAL"
        private const val BUSINESS_LEGAL = "법인"
        const val SOURCE_URL = "https://dtizen.net/joytax/cal/vat.html"
        private val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")
        private val REQUEST_KEYS = setOf("period_start", "period_end", "biz_type", "previous_year_supply")
        /**
         * These are names, matched against the export rows' kind, unlike the enum set REVERSALS.
         */
        private val DOCUMENT_KINDS = setOf("SALE", "SALE_REVERSAL", "EXPENSE", "EXPENSE_REVERSAL")
        private val REVERSALS = setOf(DocumentKind.SALE_REVERSAL, DocumentKind.EXPENSE_REVERSAL)

        /**
         * Returned verbatim as the limitations array of every result.
         */
        val LIMITATIONS = listOf(
            "JoyTAX 원본 부가세 미리보기와 같은 산식·반올림을 재현한 참고 계산이며 최신 세법 검증 결과가 아닙니다.",
            "카드 매출 공제와 세금계산서 발급 공제의 업종·발급 방식·연간 누적·적용 요건을 자동 판정하지 않습니다.",
            "장부의 확인된 과세 거래만 계산하고 면세·영세율·세금 미확인·공제 미검토 자료는 별도 확인 대상으로 남깁니다.",
            "결과는 홈택스 신고·납부 또는 신고서 제출을 수행하지 않으며 원장 거래를 만들거나 변경하지 않습니다.",
        )
    }
}
