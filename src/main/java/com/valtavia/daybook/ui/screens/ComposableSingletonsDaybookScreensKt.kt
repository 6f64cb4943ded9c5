/*
 * Holds the fixed pieces of UI for the daybook screens as composable lambdas stored in fields of
 * one object, so each piece is built once and reused on every composition instead of being
 * rebuilt. Most are text labels for buttons, text-field slots, dialog titles and list headers; a
 * few add an icon, a card body, an empty-state message or a centred microphone icon. Callers read
 * a field and pass it straight into a slot, so each field's receiver type must match that slot:
 * RowScope for button-like content, ColumnScope for card bodies, LazyItemScope for lazy list
 * items, and no receiver for plain slots. Every field is a module-visible var, so reassigning one
 * changes every later composition that reads it; only scheduledFixedCostsCardItem reads another
 * field.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.components.EmptyState
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsDaybookScreensKt {
    @JvmField
    internal var emptyContent: @Composable () -> Unit = {}

    @JvmField
    internal var recordExpenseButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            // The null contentDescription leaves the icon decorative for accessibility, so the
            // following text carries the meaning. That text's leading space stands in for the gap
            // between icon and text, since no Spacer is placed between them.
            Icon(Icons.Default.Add, null)
            Text(" 지출 기록")
        }

    @JvmField
    internal var cancelRefundLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("취소·환급")
        }

    @JvmField
    internal var scheduledFixedCostsCardContent: @Composable ColumnScope.() -> Unit =
        @Composable {
            // Runs inside the ColumnScope that AppCard supplies, stacking the bold title, a 6dp
            // gap and the muted explanation. The explanation states that scheduled costs stay out
            // of the ledger and totals until recorded; this lambda only shows that rule and
            // applies nothing.
            Text("고정비 예정", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "고정비 예정은 알림용입니다. 사용자가 ‘기록’하기 전에는 원장과 지출 합계에 반영되지 않습니다.",
                color = textMuted,
            )
        }

    @JvmField
    internal var scheduledFixedCostsCardItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // Reads `scheduledFixedCostsCardContent` from the field each time it composes, not once at setup.
            // Reassigning `scheduledFixedCostsCardContent` changes this card too, and declaration order in the object
            // does not matter here.
            AppCard(Modifier.fillMaxWidth(), content = ComposableSingletonsDaybookScreensKt.scheduledFixedCostsCardContent)
        }

    @JvmField
    internal var addCustomerLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("고객 추가")
        }

    @JvmField
    internal var openingCreditLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("기초 외상")
        }

    @JvmField
    internal var noOutstandingCreditItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // EmptyState receives only the message and a full-width modifier. The message tells
            // the user what will appear in this list once credit sales are recorded.
            EmptyState(
                message = "남은 외상이 없습니다. 외상 판매를 기록하면 고객별 잔액과 부분 회수 화면이 여기에 표시됩니다.",
                modifier = Modifier.fillMaxWidth(),
            )
        }

    @JvmField
    internal var partialCollectionLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("부분 회수")
        }

    @JvmField
    internal var customerManagementHeader: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The headers typed as LazyItemScope can be used directly as list items, while the
            // RowScope labels fit only row-based slots such as buttons.
            Text("고객 관리", fontWeight = FontWeight.Bold)
        }

    @JvmField
    internal var openingCreditCorrectionHeader: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text("기초 외상 정정", fontWeight = FontWeight.Bold)
        }

    @JvmField
    internal var cancelOpeningLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("기초 취소")
        }

    @JvmField
    internal var collectionCancellationHeader: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The same text appears in cancelCollectionLabel below, but that field is a RowScope
            // lambda. Because the receiver types differ, one field cannot fill both the list-item
            // slot and the button slot.
            Text("회수 취소", fontWeight = FontWeight.Bold)
        }

    @JvmField
    internal var cancelCollectionLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("회수 취소")
        }

    @JvmField
    internal var settingsAndSyncTitle: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The 22.sp size makes this title larger than the other bold headers, which keep the
            // default text size.
            Text("설정 및 동기화", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

    @JvmField
    internal var safeLogoutLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("안전하게 로그아웃")
        }

    @JvmField
    internal var shopNameLabel: @Composable () -> Unit =
        @Composable {
            // Has no receiver, so it fits slots that pass no scope. The other receiver-less labels
            // below follow the same rule.
            Text("상호")
        }

    @JvmField
    internal var reloadSavedValuesLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("저장된 값 다시 불러오기")
        }

    @JvmField
    internal var shareCsvLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("CSV 공유")
        }

    @JvmField
    internal var sharePdfLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("PDF 공유")
        }

    @JvmField
    internal var requestRegistrationLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("등록 요청")
        }

    @JvmField
    internal var checkStaffApprovalLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("직원 승인 확인")
        }

    @JvmField
    internal var discardInputLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("입력 버리기")
        }

    @JvmField
    internal var continueEditingLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("계속 작성")
        }

    @JvmField
    internal var discardInputTitle: @Composable () -> Unit =
        @Composable {
            // The wording matches discardInputLabel and continueEditingLabel, but the three
            // lambdas are independent fields that nothing here ties together.
            Text("입력을 버릴까요?")
        }

    @JvmField
    internal var discardInputText: @Composable () -> Unit =
        @Composable {
            Text("작성 중인 내용은 저장되지 않습니다. 계속 작성하거나 입력을 버릴 수 있습니다.")
        }

    @JvmField
    internal var backToCreditLedgerLabel: @Composable RowScope.() -> Unit =
        @Composable {
            // The style comes from figmaText with the arguments shown. Several labels below repeat
            // the same argument set, so changing one style leaves the others as they are.
            Text("← 외상 장부로", style = figmaText(22, 32, FontWeight.Bold))
        }

    @JvmField
    internal var closeSheetLabel: @Composable RowScope.() -> Unit =
        @Composable {
            // Same content as `closeStartupEntryLabel` but a separate instance. Editing one leaves the other
            // call site unchanged.
            Text("닫기", style = figmaText(20, 30, FontWeight.Medium))
        }

    @JvmField
    internal var closeStartupEntryLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("닫기", style = figmaText(20, 30, FontWeight.Medium))
        }

    @JvmField
    internal var customerNameLabel: @Composable () -> Unit =
        @Composable {
            Text("고객 이름")
        }

    @JvmField
    internal var outstandingCreditLabel: @Composable () -> Unit =
        @Composable {
            Text("남은 외상 (원)")
        }

    @JvmField
    internal var confirmationEvidenceLabel: @Composable () -> Unit =
        @Composable {
            Text("확인 근거 (필수)")
        }

    @JvmField
    internal var openingMemoLabel: @Composable () -> Unit =
        @Composable {
            Text("메모")
        }

    @JvmField
    internal var quitCustomerFormLabel: @Composable RowScope.() -> Unit =
        @Composable {
            // Same content as `quitOpeningFormLabel` but a separate instance, so the two buttons must be
            // edited together to stay alike.
            Text("그만두기", style = figmaText(22, 32, FontWeight.Medium))
        }

    @JvmField
    internal var quitOpeningFormLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("그만두기", style = figmaText(22, 32, FontWeight.Medium))
        }

    @JvmField
    internal var nameOrAliasLabel: @Composable () -> Unit =
        @Composable {
            Text("이름/별칭", style = figmaText(22, 32, FontWeight.Medium))
        }

    @JvmField
    internal var phoneLabel: @Composable () -> Unit =
        @Composable {
            Text("연락처 (선택)", style = figmaText(22, 32, FontWeight.Medium))
        }

    @JvmField
    internal var paymentRequestSmsHint: @Composable () -> Unit =
        @Composable {
            // Uses textMuted and figmaText(16, 24), smaller arguments than the 22, 32 used by the
            // field labels, so the hint reads as secondary to its label.
            Text(
                "결제 요청 문자가 이 번호로 가요.",
                color = textMuted,
                style = figmaText(16, 24),
            )
        }

    @JvmField
    internal var customIndustryLabel: @Composable () -> Unit =
        @Composable {
            Text("업종 직접 입력 (선택)", style = figmaText(22, 32, FontWeight.Medium))
        }

    @JvmField
    internal var businessRegistrationNumberLabel: @Composable () -> Unit =
        @Composable {
            Text("사업자등록번호 (선택)", style = figmaText(22, 32, FontWeight.Medium))
        }

    @JvmField
    internal var businessRegistrationNumberHint: @Composable () -> Unit =
        @Composable {
            // The hint states ten digits and no lookup, but nothing in this lambda checks the
            // input.
            Text("숫자 10자리 · 실제 등록 여부를 조회하지 않습니다.", style = figmaText(16, 24))
        }

    @JvmField
    internal var customerMemoLabel: @Composable () -> Unit =
        @Composable {
            Text("메모 (선택)", style = figmaText(22, 32, FontWeight.Medium))
        }

    @JvmField
    internal var addMemoLabel: @Composable RowScope.() -> Unit =
        @Composable {
            // The leading "+" in the text serves as the add marker, since no icon is drawn.
            Text("+ 메모 적기", style = figmaText(18, 26, FontWeight.Bold))
        }

    @JvmField
    internal var readFromSpeechHint: @Composable () -> Unit =
        @Composable {
            // The same label and colour appear in `secondReadFromSpeechHint` and `thirdReadFromSpeechHint`. Change all three to
            // keep the recognised-from-speech hint consistent.
            Text("말에서 읽음", color = Color(0xFF1B5E20), style = figmaText(16, 24))
        }

    @JvmField
    internal var reloadTaxDefaultsLabel: @Composable RowScope.() -> Unit =
        @Composable {
            // Duplicates `reloadDefaultsLabel`. Each is bound to its own call site.
            Text("기본 설정 다시 불러오기")
        }

    @JvmField
    internal var reloadDefaultsLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("기본 설정 다시 불러오기")
        }

    @JvmField
    internal var confirmedSupplyAmountLabel: @Composable () -> Unit =
        @Composable {
            // This label and confirmedVatLabel below name the two halves of a tax split. They are
            // plain slots with no styling beyond the default.
            Text("확인한 공급가액")
        }

    @JvmField
    internal var confirmedVatLabel: @Composable () -> Unit =
        @Composable {
            Text("확인한 세액")
        }

    @JvmField
    internal var splitTaxManuallyLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("필요한 경우 직접 나눠 입력")
        }

    @JvmField
    internal var secondReadFromSpeechHint: @Composable () -> Unit =
        @Composable {
            Text("말에서 읽음", color = Color(0xFF1B5E20), style = figmaText(16, 24))
        }

    @JvmField
    internal var amountReceivedLabel: @Composable () -> Unit =
        @Composable {
            // The label tells the user to enter 0 when the whole sale is on credit; this lambda
            // only shows that wording.
            Text("지금 받은 금액 (전액 외상은 0)", style = figmaText(22, 32, FontWeight.Medium))
        }

    @JvmField
    internal var itemDescriptionLabel: @Composable () -> Unit =
        @Composable {
            Text("품목·내용 (선택)")
        }

    @JvmField
    internal var recallRecentItemsLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("최근 품목 다시 불러오기")
        }

    @JvmField
    internal var thirdReadFromSpeechHint: @Composable () -> Unit =
        @Composable {
            Text("말에서 읽음", color = Color(0xFF1B5E20), style = figmaText(16, 24))
        }

    @JvmField
    internal var entryMemoLabel: @Composable () -> Unit =
        @Composable {
            // The 2,000-character limit appears here only as label text.
            Text("메모 (선택, 2,000자 이하)")
        }

    @JvmField
    internal var closeItemListLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("목록 닫기")
        }

    @JvmField
    internal var micIcon: @Composable () -> Unit =
        @Composable {
            // Box centres the icon only when the parent forces a size larger than the icon.
            // Without such a constraint the Box wraps the 28dp icon exactly.
            Box(contentAlignment = Alignment.Center) {
                // The null contentDescription gives screen readers no label from this icon. The
                // white tint depends on the background the caller draws behind it for contrast.
                Icon(
                    Icons.Default.Mic,
                    null,
                    modifier = Modifier.size(28.dp),
                    tint = Color.White,
                )
            }
        }
}
