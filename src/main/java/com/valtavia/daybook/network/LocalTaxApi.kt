package com.valtavia.daybook.network

import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.LedgerDao
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LocalPrivateStateDao
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Write permission, clock, business date and acting user are supplied as functions, so each call
 * reads their current values.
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
         * Holds the amount fields only, and each one is also in VAT_FORM_ALLOWED_INPUT_KEYS;
         * period, mode, note and layout keys are not in this set.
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
        private const val VAT_FORM_NOTE_MAX_CHARS = 4_000
        /**
         * The default business date is taken in this zone, not the device zone.
         */
        private val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")
        private const val VAT_FORM_DRAFT_KEY = "draft:tax_vat_form"
        private const val VAT_PREVIEW_DRAFT_KEY = "draft:tax_vat_preview"
        private const val INCOME_FORM_DRAFT_KEY = "draft:tax_income_form"
        private const val SNAPSHOT_ARCHIVE_KEY = "archive:tax_snapshots"
        private const val SHOP_PROFILE_KEY = "shop-profile"
        private const val VAT_RULESET = "KR-VAT-2026-GENERAL-V1"
        private const val VAT_FORM_RULESET = "JOYTAX-VAT-FORM-COMPAT-V1"
        private const val VAT_FORM_LAYOUT = "JOYTAX_21"
        private const val INCOME_RULESET = "KR-IIT-2026-BASE-RATE-V1"
        private const val LOCAL_INCOME_RULESET = "KR-LIT-2026-STANDARD-RATE-V1"
        /**
         * Lowercase hex only, version digit 1 to 5 and variant digit 8, 9, a or b, so uppercase
         * UUIDs do not match.
         */
        private val UUID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
        private val SHA256_HEX = Regex("[0-9a-f]{64}")
        /**
         * Accepts "0" or up to 12 digits with no sign and no leading zero, so the largest amount
         * is 999,999,999,999.
         */
        private val MONEY = Regex("0|[1-9][0-9]{0,11}")
        /**
         * Up to 19 digits with an optional minus sign; leading zeros and "-0" do not match.
         */
        private val SIGNED_LONG = Regex("0|-?[1-9][0-9]{0,18}")
        private val FORM_KINDS = setOf("VAT_FORM", "INCOME_FORM")
        private val VAT_FORM_MODES = setOf("LEDGER", "MANUAL", "SAMPLE")
        /**
         * Only checks 36 characters of lowercase hex and dashes, which is looser than
         * UUID_PATTERN.
         */
        private val SNAPSHOT_ROUTE = Regex("/api/v1/tax/snapshots/[0-9a-f-]{36}")

        private val VAT_SOURCES = listOf(
            "https://law.go.kr/LSW/lsLinkCommonInfo.do?lsJoLnkSeq=1031740189",
            "https://www.law.go.kr/LSW/lsLinkCommonInfo.do?lsJoLnkSeq=1031738829",
            "https://www.law.go.kr/LSW/lsLawLinkInfo.do?chrClsCd=010202&lsJoLnkSeq=1000663838",
            "https://www.nts.go.kr/nts/cm/cntnts/cntntsView.do?cntntsId=7695&mi=2272",
        )

        /**
         * Every VAT source comes first, followed by the form-specific ones.
         */
        private val VAT_FORM_SOURCES = VAT_SOURCES + listOf(
            "https://www.law.go.kr/flDownload.do?bylClsCd=110202&flSeq=154181593&gubun=",
            "https://dtizen.net/joytax/cal/vat_form.html",
        )

        private val INCOME_SOURCES = listOf(
            "https://www.law.go.kr/LSW/lsLinkCommonInfo.do?chrClsCd=010202&lsJoLnkSeq=1032882437",
            "https://www.law.go.kr/lsLinkCommonInfo.do?chrClsCd=010202&lsJoLnkSeq=1029492657",
        )

        private val INCOME_MISSING_CHECKLIST = listOf(
            "다른 소득 포함 여부",
            "필요경비 세무 조정",
            "이월결손금",
            "소득공제",
            "세액공제 및 감면",
            "기납부세액",
            "적용 지방자치단체 및 조례 세율",
        )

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
         * Same four kinds as the DocumentKind sets below, spelled as strings; keep the spellings
         * in step with the enum names.
         */
        private val TAX_DOCUMENT_KINDS = setOf("SALE", "SALE_REVERSAL", "EXPENSE", "EXPENSE_REVERSAL")
        /**
         * Each sale and expense set includes its reversal, so a reversal counts on the same side
         * as the kind it reverses.
         */
        private val REVERSAL_KINDS = setOf(DocumentKind.SALE_REVERSAL, DocumentKind.EXPENSE_REVERSAL)
        private val SALE_KINDS = setOf(DocumentKind.SALE, DocumentKind.SALE_REVERSAL)
        private val EXPENSE_KINDS = setOf(DocumentKind.EXPENSE, DocumentKind.EXPENSE_REVERSAL)
    }

    private val dao: LedgerDao = db.dao()
    private val state: LocalPrivateStateDao = db.privateDao()
    // Both helpers share this database and clock.
    private val incomeForm = LocalIncomeTaxForm(db, now)
    private val joytaxVatPreview = LocalJoytaxVatPreview(db, now)
}
