/*
 * Holds fixed composable lambdas for the redesigned settings screen: button labels, field labels
 * and hints, notices, a display preview card, a welcome banner and onboarding steps. Each value
 * lives in a Kotlin object, so it is created once on first access and the same lambda instance is
 * passed to every slot that uses it. The receiver type of each lambda (RowScope, LazyItemScope,
 * BoxWithConstraintsScope or none) decides which kind of slot it can fill. A few values build on
 * others: the preview card uses addLedgerRecordLabel, and the welcome banner uses the two empty
 * pill contents.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.ui.theme.figmaText

/**
 * 컴포저블 싱글톤.
 */
object ComposableSingletonsRedesignedSettingsScreenKt {
  /**
   * The RowScope receiver lets this label fill slots that lay out their content in a row, such as
   * a material3 Button's content; the receiver is not used inside.
   */
  internal val readSelectedSourceLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "선택한 원본 읽기") }

  internal val discardSelectionLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "선택 버리기") }

  /**
   * Has no receiver, so it fits any plain composable slot, unlike the RowScope labels around it.
   */
  internal val pendingRegistrationSourceTitle: @Composable() (() -> Unit) = {
    Text(text = "선택한 사업자등록증이 있습니다")
  }

  internal val confirmAndProceedLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "확인하고 진행") }

  internal val cancelLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "취소") }

  internal val recognitionNoticeTitle: @Composable() (() -> Unit) = { Text(text = "사업자등록증 인식 안내") }

  /**
   * This text tells users that the whole image or PDF is sent out to be read, that results stay on
   * the device, and that shop data changes only on save. If the upload or storage behaviour
   * changes, this wording has to change with it.
   */
  internal val recognitionNoticeText: @Composable() (() -> Unit) = {
    Text(
      text = "촬영하거나 선택한 사업자등록증 이미지·PDF 전체를 OpenAI로 보내 상호·대표자명·사업자등록번호·사업자 유형을 읽습니다. 원본과 읽은 결과는 이 기기에 보관하며 오늘장사 서버에는 저장하지 않습니다. 읽은 값은 검토 초안이며 저장 전에는 매장 정보가 바뀌지 않습니다.",
    )
  }

  /**
   * Wraps OnelCreditsSettingsRow so it can be handed directly to a lazy list item; the
   * LazyItemScope receiver is not used.
   */
  internal val onelCreditsRowItem: @Composable() (LazyItemScope.() -> Unit) = { OnelCreditsSettingsRow() }

  internal val shopNameLabel: @Composable() (() -> Unit) = { Text(text = "상호") }

  internal val ownerNameLabel: @Composable() (() -> Unit) = { Text(text = "대표자") }

  internal val registrationNumberLabel: @Composable() (() -> Unit) = { Text(text = "사업자등록번호") }

  /**
   * Only a hint shown in the field; nothing here checks that the input is ten digits.
   */
  internal val registrationNumberPlaceholder: @Composable() (() -> Unit) = { Text(text = "숫자 10자리") }

  /**
   * Same text as shopNameLabel. Editing one label leaves the other unchanged.
   */
  internal val shopNameLabel2: @Composable() (() -> Unit) = { Text(text = "상호") }

  /**
   * A separate lambda with the same text as ownerNameLabel, so an edit to one does not reach the
   * other.
   */
  internal val ownerNameLabel2: @Composable() (() -> Unit) = { Text(text = "대표자") }

  /**
   * Same text as registrationNumberLabel. Editing one label leaves the other unchanged.
   */
  internal val registrationNumberLabel2: @Composable() (() -> Unit) = { Text(text = "사업자등록번호") }

  /**
   * Same hint as registrationNumberPlaceholder. Both must be edited together to stay consistent.
   */
  internal val registrationNumberPlaceholder2: @Composable() (() -> Unit) = { Text(text = "숫자 10자리") }

  /**
   * Styled through figmaText with 22, 32 and Medium, which sets it apart from the unstyled labels
   * above.
   */
  internal val shopProfileCloseLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "그만두기", style = figmaText(22, 32, FontWeight.Medium)) }

  /**
   * Same content and style as shopProfileCloseLabel. Editing one leaves the other unchanged.
   */
  internal val shopProfileCloseLabel2: @Composable() (RowScope.() -> Unit) = { Text(text = "그만두기", style = figmaText(22, 32, FontWeight.Medium)) }

  /**
   * Unstyled, so it takes whatever text style the enclosing slot provides.
   */
  internal val reloadShopProfileLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "저장된 값 다시 불러오기") }

  /**
   * The three labels that follow share figmaText 16, 24 Medium; change them together to keep one
   * look.
   */
  internal val choosePhotoOrPdfLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "사진·PDF 선택", style = figmaText(16, 24, FontWeight.Medium)) }

  internal val checkCurrentStatusLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "현재 상태 확인", style = figmaText(16, 24, FontWeight.Medium)) }

  internal val viewSourceLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "원본 보기", style = figmaText(16, 24, FontWeight.Medium)) }

  /**
   * Bold 20, 30 styling is shared with addLedgerRecordLabel below.
   */
  internal val applyReadValuesLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "읽은 값을 입력칸에 가져오기", style = figmaText(20, 30, FontWeight.Bold)) }

  internal val addLedgerRecordLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "+ 장부 기록하기", style = figmaText(20, 30, FontWeight.Bold)) }

  /**
   * Shows hard-coded sample figures and a button that does nothing, so the card never reads real
   * ledger data. It renders the same way wherever it is placed.
   */
  internal val displayPreviewCardContent: @Composable() (() -> Unit) = {
    Column(
      modifier = Modifier.padding(32.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(
        text = "오늘 판 돈",
        style = figmaText(18, 26),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      // A fixed sample amount; nothing recalculates it.
      Text(text = "111만원", style = figmaText(26, 36, FontWeight.Bold))
      HorizontalDivider()
      // SpaceBetween pushes the label to the left edge and the amount to the right edge of the
      // full-width row.
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
      ) {
        Text(
          text = "용역료 수입",
          style = figmaText(18, 26),
        )
        Text(
          text = "+ 550만원",
          style = figmaText(18, 26, FontWeight.Bold),
          color = MaterialTheme.colorScheme.primary,
        )
      }
      // The empty onClick makes the button inert. Its content is addLedgerRecordLabel, so renaming
      // that label changes this preview too. At 999.dp the radius is larger than the button's
      // minimum 64.dp height, so the shape's corners are scaled down to a full pill.
      Button(
        onClick = {},
        shape = RoundedCornerShape(999.dp),
        modifier = Modifier
          .padding(top = 4.dp)
          .heightIn(
            min = 64.dp,
          ),
        content = ComposableSingletonsRedesignedSettingsScreenKt.addLedgerRecordLabel,
      )
    }
  }

  /**
   * States that choices take effect at once and that there is no save button; keep this in step
   * with how the display options actually behave.
   */
  internal val displayAppliesImmediatelyHint: @Composable() (LazyItemScope.() -> Unit) = {
    Text(
      text = "고르면 바로 바뀌어요. 저장 버튼은 없습니다.",
      style = figmaText(16, 24),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * Renders nothing; useful for a slot that requires content but should stay blank.
   */
  internal val emptyContent: @Composable() (() -> Unit) = {}

  internal val emptyContent2: @Composable() (() -> Unit) = {}

  internal val safeLogoutLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "안전하게 로그아웃") }

  internal val requestEnrollmentLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "등록 요청") }

  internal val checkStaffApprovalLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "직원 승인 확인") }

  /**
   * Uses a fixed color instead of a theme color, so it looks the same in every theme. The text
   * says the loaded account has not been saved yet and asks the user to press save.
   */
  internal val legacyBankAccountNotice: @Composable() (() -> Unit) = {
    Text(
      text = "이전 앱에 저장한 계좌를 불러왔습니다. 새 장부에는 아직 저장되지 않았으니 내용을 확인한 뒤 ‘저장’을 눌러 주세요.",
      modifier = Modifier.padding(18.dp),
      style = figmaText(17, 26, FontWeight.Medium),
      color = Color(0xFF884600),
    )
  }

  /**
   * The label asks for the bank name to be typed by hand.
   */
  internal val bankNameLabel: @Composable() (() -> Unit) = { Text(text = "은행명 직접 입력") }

  internal val accountNumberLabel: @Composable() (() -> Unit) = { Text(text = "계좌번호") }

  internal val accountHolderLabel: @Composable() (() -> Unit) = { Text(text = "예금주") }

  /**
   * A separate copy of accountNumberLabel; an edit to one does not change the other.
   */
  internal val accountNumberLabel2: @Composable() (() -> Unit) = { Text(text = "계좌번호") }

  internal val accountHolderLabel2: @Composable() (() -> Unit) = { Text(text = "예금주") }

  internal val bankAccountCloseLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "그만두기", style = figmaText(22, 32, FontWeight.Medium)) }

  /**
   * Same content and style as bankAccountCloseLabel. Editing one leaves the other unchanged.
   */
  internal val bankAccountCloseLabel2: @Composable() (RowScope.() -> Unit) = { Text(text = "그만두기", style = figmaText(22, 32, FontWeight.Medium)) }

  internal val reloadBankAccountLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "저장된 값 다시 불러오기") }

  /**
   * Left empty because each Surface in the welcome banner draws the pill shape itself and has no
   * content inside.
   */
  internal val widePillContent: (@Composable () -> Unit) = {}

  internal val narrowPillContent: (@Composable () -> Unit) = {}

  /**
   * The BoxWithConstraintsScope receiver supplies maxWidth. Because the box stacks its children,
   * the pill column is laid over the text column instead of being placed below it.
   */
  internal val welcomeBannerContent: (@Composable BoxWithConstraintsScope.() -> Unit) = {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      Text(
        text = "오늘 장사 · 처음 오신 날",
        color = Color(0xFFD6DFF7),
        style = figmaText(16, 24, FontWeight.Bold),
      )
      Text(
        text = "사장님, 반갑습니다",
        color = Color.White,
        style = figmaText(32, 40, FontWeight.Bold),
      )
      Text(
        text = "하루 한 번, 판 돈과 쓴 돈만 적어 주세요. 세금은 장부를 기준으로 미리 확인할 수 있어요.",
        color = Color(0xFFD6DFF7),
        style = figmaText(18, 26),
      )
    }
    // 넓은 화면에서만 오른쪽 위에 장식용 알약 모양을 보여준다
    if (maxWidth >= 480.dp) {
      // align(TopEnd) comes from the box scope. At a maxWidth of exactly 480.dp the pills appear;
      // at 479.dp they are left out.
      Column(
        modifier = Modifier.align(Alignment.TopEnd),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // The two pills differ only in width (132.dp and 96.dp). Their 0.12 alpha white lets the
        // banner background show through.
        Surface(
          shape = RoundedCornerShape(999.dp),
          color = Color.White.copy(alpha = 0.12f),
          modifier = Modifier.size(
            width = 132.dp,
            height = 36.dp,
          ),
          content = ComposableSingletonsRedesignedSettingsScreenKt.widePillContent,
        )
        Surface(
          shape = RoundedCornerShape(999.dp),
          color = Color.White.copy(alpha = 0.12f),
          modifier = Modifier.size(
            width = 96.dp,
            height = 36.dp,
          ),
          content = ComposableSingletonsRedesignedSettingsScreenKt.narrowPillContent,
        )
      }
    }
  }

  /**
   * Bold, while seeLaterLabel uses Medium at the same size, so the forward action reads heavier.
   */
  internal val goToFirstRecordLabel: (@Composable RowScope.() -> Unit) = { Text(text = "첫 기록 남기러 가기", style = figmaText(22, 32, FontWeight.Bold)) }

  internal val seeLaterLabel: (@Composable RowScope.() -> Unit) = { Text(text = "다음에 볼게요", style = figmaText(22, 32, FontWeight.Medium)) }

  /**
   * Same label and style as goToFirstRecordLabel. Editing one leaves the other unchanged.
   */
  internal val goToFirstRecordLabel2: (@Composable RowScope.() -> Unit) = { Text(text = "첫 기록 남기러 가기", style = figmaText(22, 32, FontWeight.Bold)) }

  internal val seeLaterLabel2: (@Composable RowScope.() -> Unit) = { Text(text = "다음에 볼게요", style = figmaText(22, 32, FontWeight.Medium)) }

  /**
   * At 700.dp or wider, the three steps sit in one row joined by arrows; below that, they stack in
   * a column without arrows. For example, 700.dp gives the row and 699.dp gives the column.
   */
  internal val welcomeStepsContent: (@Composable BoxWithConstraintsScope.() -> Unit) = {
    if (maxWidth >= 700.dp) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(space = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Step 1 uses a fixed color, while steps 2 and 3 use the theme's primary color.
        WelcomeStepChip(
          number = "1",
          text = "사업자등록증 찍기",
          color = Color(0xFF1B5E20),
        )
        Text(
          text = "→",
          style = figmaText(20, 30),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        WelcomeStepChip(
          number = "2",
          text = "첫 기록 남기기",
          color = MaterialTheme.colorScheme.primary,
        )
        Text(
          text = "→",
          style = figmaText(20, 30),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        WelcomeStepChip(
          number = "3",
          text = "입금 계좌 넣기",
          color = MaterialTheme.colorScheme.primary,
        )
      }
    } else {
      // Repeats the same three chips as the row branch, so any change to step text or color has to
      // be made in both branches.
      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        WelcomeStepChip(
          number = "1",
          text = "사업자등록증 찍기",
          color = Color(0xFF1B5E20),
        )
        WelcomeStepChip(
          number = "2",
          text = "첫 기록 남기기",
          color = MaterialTheme.colorScheme.primary,
        )
        WelcomeStepChip(
          number = "3",
          text = "입금 계좌 넣기",
          color = MaterialTheme.colorScheme.primary,
        )
      }
    }
  }

  /**
   * The icon has a null contentDescription, so accessibility services rely on the text next to it.
   * The auto-mirrored arrow flips in right-to-left layouts.
   */
  internal val backToSettingsLabel: @Composable() (RowScope.() -> Unit) = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = null,
      modifier = Modifier.size(24.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(text = "설정으로", style = figmaText(22, 32, FontWeight.Medium))
  }

  /**
   * Adds 24.dp of empty space as a lazy list item, keeping the last item clear of the list's
   * bottom edge.
   */
  internal val bottomSpacer: @Composable() (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(24.dp)) }
}
