/*
 * Defines stateless composable lambdas for the VAT preview screen: list items, input-field label,
 * suffix and help slots, and button labels. Each is built once by composableLambdaInstance with a
 * fixed key and tracked = false. Each is then cast to a plain Function2 or Function3 type, and the
 * UNCHECKED_CAST suppression above covers those casts. None of them read outside state, so the
 * same instance can be handed to every recomposition instead of creating a new lambda each time.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.textMuted

/**
 * Shared, non-capturing composable lambdas used by the JoyTAX VAT preview workspace.
 */
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
internal object ComposableSingletonsJoytaxVatPreviewWorkspaceKt {
    /**
     * The header stacks three texts 7 dp apart. The first is a 30 sp bold title. The second is a
     * semibold warning in expenseRed saying the figures are for reference only and are not filed.
     * The third is a muted 13 sp note that the values come from ledger categories and input
     * settings and are not an actual filing or payment.
     */
    internal val headerItem: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 812730909,
        tracked = false,
    ) @Composable { _: LazyItemScope ->
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(
                "부가세 미리보기",
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "JoyTAX 원본 계산 흐름 기준 · 참고용 · 국세청 미제출",
                color = expenseRed,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "장부 분류와 입력 설정으로 계산한 참고값이며 홈택스 신고·납부가 아닙니다.",
                color = textMuted,
                fontSize = 13.sp,
            )
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * The loading, calculating and refresh-hint items differ only in their message, and each
     * passes false as the second argument to PreviewStatusCard. They cover three phases: reading
     * the device ledger and saved settings, computing the chosen period, and the idle state before
     * a refresh.
     */
    internal val loadingStatusItem: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1311687973,
        tracked = false,
    ) @Composable { _: LazyItemScope ->
        PreviewStatusCard(
            "기기 장부와 저장된 설정을 불러오는 중입니다.",
            false,
        )
    } as Function3<LazyItemScope, Composer, Int, Unit>

    internal val calculatingStatusItem: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -520352932,
        tracked = false,
    ) @Composable { _: LazyItemScope ->
        PreviewStatusCard(
            "선택한 기간의 장부를 계산하는 중입니다.",
            false,
        )
    } as Function3<LazyItemScope, Composer, Int, Unit>

    internal val refreshHintStatusItem: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1636321058,
        tracked = false,
    ) @Composable { _: LazyItemScope ->
        PreviewStatusCard(
            "새로고침하면 현재 입력과 장부로 참고값을 계산합니다.",
            false,
        )
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Ends the list with 24 dp of empty space so the last real item does not sit against the
     * bottom edge.
     */
    internal val bottomSpacerItem: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 67520132,
        tracked = false,
    ) @Composable { _: LazyItemScope ->
        Spacer(Modifier.height(24.dp))
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * This label and the won suffix below take no receiver, so they fit text-field slot parameters
     * that are plain composable functions.
     */
    internal val priorYearSupplyAmountLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 227717866,
        tracked = false,
    ) @Composable {
        Text("직전연도 공급가액")
    } as Function2<Composer, Int, Unit>

    internal val wonSuffix: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 855777084,
        tracked = false,
    ) @Composable {
        Text("원")
    } as Function2<Composer, Int, Unit>

    /**
     * The help text says the default is an individual with 0 won. It also says negative amounts
     * are accepted for comparison, but the user must still check business type, supply amount and
     * deduction eligibility.
     */
    internal val priorYearSupplyAmountHelp: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1948621507,
        tracked = false,
    ) @Composable {
        Text(
            "원본 기본값은 개인·0원입니다. 원본 비교용 음수도 허용하지만 실제 사업자 유형·공급가액과 공제 자격은 직접 확인해야 합니다.",
        )
    } as Function2<Composer, Int, Unit>

    /**
     * These button labels take a RowScope because Material3 button content runs inside a row. The
     * scope is ignored since each label is a single Text.
     */
    internal val goToEvidenceReviewLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1728463609,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("증빙 검토로 이동")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val shareWithFamilyLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1953371917,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("가족에게 공유")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val taxFormCalculatorLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1226921231,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("신고서 계산기")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val incomeTaxCalculatorLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -349208570,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("종합소득세 계산기")
    } as Function3<RowScope, Composer, Int, Unit>
}
