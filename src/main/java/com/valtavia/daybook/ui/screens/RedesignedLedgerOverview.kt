/*
 * Draws the ledger's home overview and its full-month ledger screen with Jetpack Compose, fed by
 * flows from LedgerRepository. RedesignedHomeScreen collects all activities, customer balances and
 * the effective evidence records, and swaps each activity's evidence type for the one recorded
 * against its document id. A remembered flag chooses between the home list and AllLedgerScreen.
 * Tapping a row in either one stores it in a selection state that opens LedgerActivityDetail, and
 * an action from the detail clears that selection before it is passed on. The shared helpers
 * format dates and money, choose signs and labels per activity type, and add up signed totals per
 * day.
 */
package com.valtavia.daybook.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.R
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.EffectiveDocumentEvidence
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LedgerSummary
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.components.AdaptiveRow
import com.valtavia.daybook.ui.components.FigmaCard
import com.valtavia.daybook.ui.components.FigmaEvidenceBadge
import com.valtavia.daybook.ui.components.FigmaPill
import com.valtavia.daybook.ui.components.figmaPagePadding
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.outlineGray
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong
import java.math.BigInteger
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Home entry point. Flags and the selection live here in remembered state, so the child screens
 * only change them through callbacks and MutableState references. The selected activity opens a
 * detail layer on top of whichever screen is showing.
 */
@Composable
internal fun RedesignedHomeScreen(
    summary: LedgerSummary,
    recent: List<LedgerActivity>,
    repo: LedgerRepository,
    canWrite: Boolean,
    documents: List<DocumentEntity>,
    navigate: (Page) -> Unit,
    open: (SheetAction) -> Unit,
) {
    // Gives the voice button its handler. The current value comes from the composition, not from a
    // parameter.
    val navigation = LocalExtraScreenNavigation.current
    // Holds the activity whose detail is open, or null. The home rows and the full ledger both
    // write this, and the detail's close or action callbacks set it back to null.
    val selected = remember { mutableStateOf<LedgerActivity?>(null) }
    // When true, the whole screen is replaced by AllLedgerScreen. Its month, filter and search
    // state is remembered inside that composable, so it starts fresh each time the flag turns true
    // again.
    val showingAllLedger = remember { mutableStateOf(false) }
    // Each repository flow starts from an empty list. The first frame therefore renders with no
    // activities, balances or evidence until the flows emit.
    val allActivities by repo.allActivities.collectAsState(initial = emptyList())
    // The State object itself is kept, not its value. buildAdaptiveRow then reads .value inside
    // its own composition when it counts customers.
    val balances = repo.balances.collectAsState(initial = emptyList())
    val currentEvidenceRecords by repo.effectiveEvidenceRecords.collectAsState(initial = emptyList())
    // Keyed by documentId. If two records share a document id, associateBy keeps the last one.
    val evidenceByDocumentId = currentEvidenceRecords.associateBy { it.documentId }

    // Replaces the evidence type with the latest one recorded for the activity's document, if any.
    fun currentEvidence(activity: LedgerActivity): LedgerActivity = activity.copy(
        evidenceType = evidenceByDocumentId[activity.id.removePrefix("D:")]?.evidenceType?.name
            ?: activity.evidenceType
    )

    // Every activity with its evidence type brought up to date. Only AllLedgerScreen uses this
    // list; the home preview applies the same lookup to `recent` row by row.
    val activities = allActivities.map { activity -> currentEvidence(activity) }
    // The expense total and unreviewed count for the current business month, from the documents
    // and current evidence records.
    val monthToDate = monthToDateExpenseSummary(documents, currentEvidenceRecords, currentBusinessDate())

    // The BackHandler is only in the composition while the full ledger is showing. A system back
    // press then returns to the home list instead of leaving the screen.
    if (showingAllLedger.value) {
        BackHandler { showingAllLedger.value = false }
        AllLedgerScreen(activities, summary.receivable, { showingAllLedger.value = false }, { selected.value = it })
    } else {
        LazyColumn(
            modifier = Modifier.widthIn(max = 1000.dp).fillMaxSize(),
            contentPadding = figmaPagePadding,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            homeListContent(
                recent, summary, documents, navigate, monthToDate, balances, open,
                canWrite, navigation, showingAllLedger, evidenceByDocumentId, selected,
            )
        }
    }
    // Placed after both branches, so the detail appears over the home list and over the full
    // ledger alike.
    selected.value?.let { activity ->
        val document = documents.firstOrNull { "D:${it.id}" == activity.id }
        // The document is looked up by matching the activity id against "D:" plus the document id.
        // Activities that do not come from a document get a null document here.
        LedgerActivityDetail(activity, document, repo, canWrite, { selected.value = null }) { action ->
            sheetActionHandler(open, selected, action)
        }
    }
}

/**
 * Parses an ISO-8601 date string and formats it as Korean month, day and short weekday. If parsing
 * fails, the input string is returned unchanged, so a malformed date still shows as raw text.
 */
fun overviewDate(value: String): String = runCatching {
    LocalDate.parse(value).format(DateTimeFormatter.ofPattern("M월 d일 (E)", Locale.KOREAN))
}.getOrDefault(value)

/**
 * A null amount becomes a fixed notice asking the user to check the amount, instead of a number.
 */
fun overviewMoney(amount: Long?): String = amount?.let(::readableWon) ?: "금액 확인 필요"

/**
 * Emits the two home metric cards into the AdaptiveRow slot, both using the modifier it passes in.
 * The receivable card opens the credit page and the expense card opens the expenses page.
 */
@Composable
private fun buildAdaptiveRow(
    summary: LedgerSummary,
    onShowPage: (Page) -> Unit,
    monthToDateExpense: MonthToDateExpenseSummary,
    balances: State<List<CustomerBalance>>,
    modifier: Modifier
) {
    // The customer count includes only balances above zero; zero and negative balances are left
    // out. Because balances.value is read here, this card recomposes whenever the balance flow
    // emits.
    OverviewMetric(
        label = "받아야 할 외상",
        amount = summary.receivable,
        accent = textStrong,
        modifier = modifier,
        caption = "거래처 ${balances.value.count { it.balance > 0 }}곳 · 눌러서 보기",
        onClick = { onShowPage(Page.CREDIT) },
        iconRes = R.drawable.figma_home_receivable
    )
    // The total may be null, in which case overviewMoney shows the check-amount notice instead of
    // a figure.
    OverviewMetric(
        label = "이번 달 쓴 돈",
        amount = monthToDateExpense.total,
        accent = expenseRed,
        modifier = modifier,
        caption = "증빙 확인 필요 ${monthToDateExpense.unreviewedCount}건",
        onClick = { onShowPage(Page.EXPENSES) },
        iconRes = R.drawable.figma_home_expense
    )
}

/**
 * Shared by the detail sheet's action callback. It closes the detail and then forwards the action.
 */
private fun sheetActionHandler(
    onActionRequest: (SheetAction) -> Unit,
    activity: MutableState<LedgerActivity?>,
    action: SheetAction
) {
    // The selection is cleared first, so the detail layer is no longer composed when the action's
    // sheet is opened.
    activity.value = null
    onActionRequest(action)
}

/**
 * Seven bars, oldest on the left and today on the right, each showing one business day's net sales
 * from the given documents.
 */
@Composable
private fun CompactSevenDaySalesChart(
    documents: List<DocumentEntity>,
    modifier: Modifier = Modifier
) {
    // Today is the current business date, so the window and the highlighted bar follow that date
    // rather than the device clock directly.
    val today = currentBusinessDate()
    // For i in 0..6 this subtracts 6 - i days, which gives six days ago through today in order.
    val days = (0..6).map { today.minusDays((6 - it).toLong()) }
    // Each day is paired with the net sales of the documents whose businessDate equals that day's
    // ISO string. The result may be null.
    val byDate = days
        .map { day -> day to documents.filter { it.businessDate == day.toString() }.checkedNetSales() }
    // Scales against the best positive day only. If no day has positive sales, maxAmount is 1;
    // every amount then coerces to 0 and every bar sits at the 6 dp floor, with no division by
    // zero.
    val maxAmount = byDate
        .mapNotNull { it.second }
        .filter { it > 0 }
        .maxOrNull()
        ?: 1L

    Row(
        modifier = modifier
            .height(120.dp)
            .semantics { contentDescription = "최근 7일 매출" },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Worked example: with a best day of 500000 and a day of 250000, 250000 × 78 / 500000 =
        // 39, so that bar is 45 dp. A null or negative amount counts as 0 and gives 6 dp.
        byDate.forEach { (day, amount) ->
            // Bars run from 6 dp up to 84 dp, scaled against the best day; BigInteger avoids overflow.
            val barHeight = (BigInteger.valueOf(amount?.coerceAtLeast(0L) ?: 0L)
                .multiply(BigInteger.valueOf(78L))
                .divide(BigInteger.valueOf(maxAmount))).toInt() + 6
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The bar for today is drawn solid white and the others are translucent, so today
                // stands out.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(barHeight.dp),
                    shape = RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp),
                    color = if (day == today) Color.White else Color.White.copy(alpha = 0.35f)
                ) {}
                Spacer(Modifier.height(8.dp))
                // The label is the short Korean weekday name, bolded for today.
                Text(
                    day.format(DateTimeFormatter.ofPattern("E", Locale.KOREAN)),
                    color = Color(0xFFD6DFF7),
                    style = figmaText(18, 22, if (day == today) FontWeight.Bold else FontWeight.Normal)
                )
            }
        }
    }
}

// Card that lays out a title row with an optional icon, the amount
// and an optional detail line.
@Composable
fun OverviewMetric(
    label: String,
    amount: Long?,
    accent: Color,
    modifier: Modifier = Modifier,
    caption: String? = null,
    onClick: (() -> Unit)? = null,
    iconRes: Int? = null,
) {
    // The card is only clickable, with a button role, when onClick is given. Otherwise an empty
    // Modifier is chained, so the card neither takes input nor gets click semantics.
    FigmaCard(modifier.fillMaxWidth().heightIn(min = 150.dp).then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier), 32.dp, 20.dp) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label takes the remaining width, which pushes the optional icon to the end of
            // the row.
            Text(label, style = figmaText(22, 32, FontWeight.Medium), modifier = Modifier.weight(1f), color = textMuted)
            // The icon box is only drawn when a drawable id is given.
            iconRes?.let { resource ->
                Surface(
                    modifier = Modifier.size(56.dp, 48.dp),
                    shape = RoundedCornerShape(14.dp),
                    // Light red background for expense metrics, light blue otherwise
                    color = Color(if (accent == expenseRed) 0xFFFDECEA else 0xFFE4EBFC),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The image has no content description because the label next to it
                        // already names the metric.
                        Image(painterResource(resource), contentDescription = null, modifier = Modifier.size(26.dp))
                    }
                }
            }
        }
        // A null amount shows the check-amount notice through overviewMoney.
        Text(
            overviewMoney(amount),
            style = figmaText(40, 48, FontWeight.Bold),
            color = accent,
            letterSpacing = (-0.5).sp,
        )
        (caption ?: if (onClick != null) "눌러서 보기" else null)?.let {
            // An explicit caption always wins. Without one, a clickable card gets a generic tap
            // hint and a non-clickable card gets no detail line.
            Text(it, style = figmaText(18, 26), color = textMuted)
        }
    }
}

// Ledger row that switches between a side-by-side layout on wide screens and a stacked layout on narrow ones.
@Composable
fun OverviewLedgerRow(
    activity: LedgerActivity,
    onClick: (() -> Unit)? = null,
    showIcon: Boolean = false,
    showDate: Boolean = false,
    actions: @Composable ColumnScope.() -> Unit = {}
) {
    // The sign, colour and icon all come from this one type check. SALE, EXPENSE_REVERSAL,
    // RECEIVABLE_COLLECTION and OPENING_RECEIVABLE count as positive; every other type, including
    // an unknown one, counts as negative.
    val positive = activityIsPositive(activity.type)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick)
                else Modifier
            ),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, outlineGray)
    ) {
        // The available width is measured inside the horizontal padding, so the 560 dp threshold
        // applies to the content area and not to the whole card.
        BoxWithConstraints(Modifier.padding(horizontal = 24.dp, vertical = 16.dp)) {
            val wideLayout = maxWidth >= 560.dp
            // Takes a modifier so the caller can give it a weight in the row layout or the full
            // width in the column layout.
            val leftContent: @Composable (Modifier) -> Unit = { modifier ->
                Row(
                    modifier = modifier,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon tile is only drawn when showIcon is set, and it follows the same
                    // positive/negative choice as the amount.
                    if (showIcon) {
                        Surface(
                            modifier = Modifier.size(48.dp),
                            shape = RoundedCornerShape(14.dp),
                            color = Color(if (positive) 0xFFE4EBFC else 0xFFFDECEA)
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Image(
                                    painterResource(if (positive) R.drawable.figma_home_sale else R.drawable.figma_home_expense_row),
                                    contentDescription = null,
                                    modifier = Modifier.size(26.dp)
                                )
                            }
                        }
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // A blank memo falls back to the Korean type label. The title is capped at
                        // two lines and ellipsized.
                        Text(
                            text = activity.memo.ifBlank { activityLabel(activity.type) },
                            style = figmaText(24, 32, FontWeight.Bold),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        // listOfNotNull drops the date when showDate is false and drops a null
                        // customer name, so no empty " · " separators appear.
                        Text(
                            text = listOfNotNull(
                                if (showDate) overviewDate(activity.businessDate) else null,
                                activityLabel(activity.type),
                                activity.customerName
                            ).joinToString(" · "),
                            color = textMuted,
                            style = figmaText(18, 26)
                        )
                    }
                }
            }
            val trailingContent: @Composable () -> Unit = {
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The sign comes from the type, not from the amount, and readableWon receives
                    // the stored amount as it is.
                    Text(
                        text = "${if (positive) "+ " else "- "}${readableWon(activity.amount)}",
                        color = if (positive) brandBlue else expenseRed,
                        style = figmaText(30, 38, FontWeight.Bold)
                    )
                    // The badge only shows when the evidence type string matches an EvidenceType
                    // constant. A null or unrecognised name quietly shows no badge, because
                    // valueOf's exception is caught by runCatching.
                    activity.evidenceType?.let { runCatching { EvidenceType.valueOf(it) }.getOrNull() }?.let { FigmaEvidenceBadge(it) }
                    // Extra actions passed in by the caller go under the amount and badge, in the
                    // same end-aligned column.
                    actions()
                }
            }
            // On wide layouts the text and the amount share one line. On narrow ones the amount
            // block moves below the text and is pushed to the end edge.
            if (wideLayout) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    leftContent(Modifier.weight(1f))
                    trailingContent()
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    leftContent(Modifier.fillMaxWidth())
                    // align(Alignment.End) is a ColumnScope modifier; it moves the trailing block
                    // to the right of the stacked layout.
                    Box(modifier = Modifier.align(Alignment.End), contentAlignment = Alignment.TopStart) {
                        trailingContent()
                    }
                }
            }
        }
    }
}

// Lists the activities of the selected month, filtered by type and search text,
// together with the month's sale and expense totals.
@Composable
fun AllLedgerScreen(
    activities: List<LedgerActivity>,
    receivable: Long?,
    onBack: () -> Unit,
    onDetail: (LedgerActivity) -> Unit,
) {
    // The screen opens on the current business month. Remembered state keeps the month, filter and
    // search across recompositions while the screen stays composed.
    val selectedMonth = remember { mutableStateOf(YearMonth.from(currentBusinessDate())) }
    // The filter is one of the four chip labels. "전체" means no type restriction.
    val typeFilter = remember { mutableStateOf("전체") }
    val searchText = remember { mutableStateOf("") }
    // YearMonth's text form is year-month, so the prefix test keeps only ISO business dates that
    // fall in the selected month.
    val monthActivities = activities.filter { it.businessDate.startsWith(selectedMonth.value.toString()) }
    // Sales minus sale reversals for the whole month, computed before the chip and search filter.
    // The hero totals therefore stay the same whatever filter is picked.
    val saleTotal = monthActivities.map { activity ->
        when (activity.type) {
            "SALE" -> activity.amount
            "SALE_REVERSAL" -> -activity.amount
            else -> 0L
        }
    }.checkedMoneySum()
    // Expenses minus expense reversals for the month, worked out the same way as the sales total.
    val expenseTotal = monthActivities.map { activity ->
        when (activity.type) {
            "EXPENSE" -> activity.amount
            "EXPENSE_REVERSAL" -> -activity.amount
            else -> 0L
        }
    }.checkedMoneySum()
    // The else branch covers the receivable chip and any other value, and keeps only the four
    // receivable-related types. The search text must be blank or appear, ignoring case, in the
    // memo or the customer name; a null customer name does not match.
    val filtered = monthActivities.filter { activity ->
        when (typeFilter.value) {
            "전체" -> true
            "판 돈" -> activity.type in setOf("SALE", "SALE_REVERSAL")
            "쓴 돈" -> activity.type in setOf("EXPENSE", "EXPENSE_REVERSAL")
            else -> activity.type in setOf(
                "OPENING_RECEIVABLE",
                "OPENING_REVERSAL",
                "RECEIVABLE_COLLECTION",
                "COLLECTION_REVERSAL"
            )
        } && (searchText.value.isBlank() || activity.memo.contains(searchText.value, ignoreCase = true) || activity.customerName?.contains(searchText.value, ignoreCase = true) == true)
    }
    // Back returns to the home list through onBack instead of leaving the host screen.
    BackHandler(onBack = onBack)
    LazyColumn(
        modifier = Modifier.widthIn(max = 1000.dp).fillMaxSize(),
        contentPadding = figmaPagePadding,
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // The filtered rows become the day-grouped list, while the month's unfiltered rows feed
        // the hero count.
        allLedgerScreenItems(filtered, selectedMonth, saleTotal, expenseTotal, monthActivities, receivable, typeFilter, searchText, onDetail)
    }
}

/**
 * The large number is the first total minus the second. At the call site these are the month's
 * sales and expense totals, and the count is the number of activities in the month before
 * filtering.
 */
@Composable
private fun allLedgerHeroFacts(totalReceivables: Long?, totalPayables: Long?, days: List<*>, selectedMonth: MutableState<YearMonth>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text("${selectedMonth.value.monthValue}월 남은 돈", color = Color(0xFFD6DFF7), style = figmaText(22, 32, FontWeight.Medium))
        // A null difference, like any null amount, shows as the check-amount notice.
        Text(overviewMoney(checkedMoneyDifference(totalReceivables, totalPayables)), color = Color.White, style = figmaText(56, 64, FontWeight.Bold))
        Text("판 돈에서 쓴 돈을 뺀 값 · ${days.size}건", Modifier.padding(top = 8.dp), color = Color(0xFFD6DFF7), style = figmaText(20, 30))
    }
}

/**
 * The chip text is bold only when its own label equals the current filter value, so exactly the
 * chosen chip stands out.
 */
@Composable
private fun ChipText(text: String, selected: MutableState<String>) = Text(text, Modifier.heightIn(min = 52.dp).padding(horizontal = 24.dp, vertical = 10.dp), style = figmaText(20, 32, if (selected.value == text) FontWeight.Bold else FontWeight.Medium))

private fun selectFilter(chip: String, selected: MutableState<String>) {
    // Writing the state recomposes AllLedgerScreen, which filters its list again by the new chip.
    selected.value = chip
}

/**
 * One labelled amount in the hero card. Long values are kept to one line with an ellipsis so the
 * FlowRow can wrap facts instead of growing taller.
 */
@Composable
private fun LedgerHeroFact(label: String, value: Long?, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        Text(label, color = Color(0xFFD6DFF7), style = figmaText(18, 26, FontWeight.Bold))
        // A null value shows the check-amount notice.
        Text(overviewMoney(value), color = Color.White, style = figmaText(30, 38, FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Signed total of a day's rows: receivable movements when creditOnly, otherwise sales and expenses.
fun ledgerDaySummary(rows: List<LedgerActivity>, creditOnly: Boolean = false): Long? = rows.map { activity ->
    if (creditOnly) {
        // In credit mode the result is the change in what customers owe: an opening balance or a
        // reversed collection raises it, and a collection or a reversed opening lowers it.
        // Example: an opening of 50000 and a collection of 20000 give +30000.
        when (activity.type) {
            "OPENING_RECEIVABLE" -> activity.amount
            "OPENING_REVERSAL" -> -activity.amount
            "COLLECTION_REVERSAL" -> activity.amount
            "RECEIVABLE_COLLECTION" -> -activity.amount
            else -> 0L
        }
    } else {
        // Otherwise the result is cash in minus cash out. Example: a sale of 30000, an expense of
        // 12000 and a sale reversal of 5000 give 13000. Receivable rows add 0 in this mode, and
        // credit mode likewise ignores sales and expenses.
        when (activity.type) {
            "EXPENSE" -> -activity.amount
            "SALE" -> activity.amount
            "EXPENSE_REVERSAL" -> activity.amount
            "SALE_REVERSAL" -> -activity.amount
            else -> 0L
        }
    }
}.let(::checkedMoneySum)

internal fun selectLedgerActivity(
    selected: MutableState<LedgerActivity?>,
    activity: LedgerActivity
) {
    selected.value = activity
}
private fun ledgerActivityRows(state: State<List<LedgerActivity>>): List<LedgerActivity> = state.value
private fun customerBalanceRows(state: State<List<CustomerBalance>>): List<CustomerBalance> = state.value
private fun evidenceRows(state: State<List<EffectiveDocumentEvidence>>): List<EffectiveDocumentEvidence> = state.value
private fun setAllLedgerMonth(state: MutableState<YearMonth>, value: YearMonth) { state.value = value }
private fun setAllLedgerSearch(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedType(state: MutableState<String?>, value: String?) { state.value = value }

// Builds the scrollable home-screen items: summary card, metrics row, action row,
// recent records header and the activity rows.
private fun LazyListScope.homeListContent(
    activities: List<LedgerActivity>,
    summary: LedgerSummary,
    sevenDayDocuments: List<DocumentEntity>,
    onSheet: (Page) -> Unit,
    monthSummary: MonthToDateExpenseSummary,
    expenseRequiresPrevious: State<List<CustomerBalance>>,
    onAction: (SheetAction) -> Unit,
    actionsEnabled: Boolean,
    extraNavigation: ExtraScreenNavigation,
    showRecords: MutableState<Boolean>,
    categoryLabels: Map<String, EffectiveDocumentEvidence>,
    deleteTarget: MutableState<LedgerActivity?>,
) {
    // The items below are added in a fixed order: header, sales card, metric row, action row,
    // recent-records header, and then the recent rows.
    item { OverviewHeader() }
    item {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFF0B2A73),
            shadowElevation = 8.dp,
        ) {
            // Clipping to the card's rounded shape cuts off the decorative pills, which are offset
            // past the top-end edge.
            Box(modifier = Modifier.clip(RoundedCornerShape(20.dp))) {
                // A translucent pill shifted 60 dp to the right, so part of it is clipped away by
                // the card edge.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 60.dp, y = 0.dp)
                        .size(width = 220.dp, height = 64.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.1f)),
                )
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 0.dp, y = 90.dp)
                        .size(width = 180.dp, height = 64.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.1f)),
                )
                // The measured width inside the card's padding decides whether the chart sits
                // beside the sales figures or below them.
                BoxWithConstraints(modifier = Modifier.padding(horizontal = 48.dp, vertical = 26.dp)) {
                    val totalWidth = maxWidth
                    // At 680 dp or more of inner width, the sales text and the chart share one
                    // row.
                    val wideSummary = totalWidth >= 680.dp
                    val salesContent = @Composable { sectionModifier: Modifier ->
                        Column(
                            modifier = sectionModifier,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Surface(modifier = Modifier.padding(bottom = 8.dp), shape = RoundedCornerShape(999.dp), color = Color.White.copy(alpha = 0.16f)) { SalesBadgeContent() }
                            Text(modifier = Modifier, text = "오늘 판 돈", color = Color(0xFFD6DFF7), style = figmaText(22, 32, FontWeight.Medium))
                            // Today's sales come from the summary passed in, not from the document
                            // list used for yesterday and the chart.
                            Text(modifier = Modifier, text = overviewMoney(summary.sales), color = Color.White, letterSpacing = (-0.5).sp, style = figmaText(56, 64, FontWeight.Bold))
                            // The document list is the same one that feeds the seven-day chart.
                            // Yesterday is matched by its ISO date string relative to the current
                            // business date.
                            val yesterdayDocuments = sevenDayDocuments.filter { it.businessDate == currentBusinessDate().minusDays(1).toString() }
                            val referenceSales = yesterdayDocuments.checkedNetSales()
                            // Long.MIN_VALUE cannot be negated, so it is treated as no difference to show.
                            val salesDifference = summary.sales.checkedMoneyDifference(referenceSales)?.takeIf { it != Long.MIN_VALUE }
                            if (salesDifference != null) {
                                // Example: 120000 today against 100000 yesterday gives +20000 and
                                // the "increased" sentence. The negative case negates the value so
                                // readableWon receives a positive number.
                                val differenceText = when {
                                    salesDifference > 0L -> "어제보다 ${readableWon(salesDifference)} 늘었어요"
                                    salesDifference < 0L -> "어제보다 ${readableWon(-salesDifference)} 줄었어요"
                                    else -> "어제와 같아요"
                                }
                                Text(modifier = Modifier.padding(top = 8.dp), text = differenceText, color = Color(0xFFD6DFF7), style = figmaText(20, 30))
                            }
                        }
                    }
                    if (wideSummary) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(32.dp),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            salesContent(Modifier.weight(1f))
                            // The chart has a fixed width in the wide layout; in the narrow layout
                            // it spans the full card width.
                            CompactSevenDaySalesChart(sevenDayDocuments, modifier = Modifier.width(256.dp))
                        }
                    } else {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(24.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            salesContent(Modifier.fillMaxWidth())
                            CompactSevenDaySalesChart(sevenDayDocuments, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
    // AdaptiveRow supplies the modifier for each metric card, so it decides how the two cards
    // share or stack across the width.
    item {
        AdaptiveRow(spacing = 16.dp) { metricModifier ->
            buildAdaptiveRow(summary, onSheet, monthSummary, expenseRequiresPrevious, metricModifier)
        }
    }
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The sale button is only enabled when writing is allowed. remember(onAction) keeps
            // the same click lambda across recompositions until onAction changes.
            Button(modifier = Modifier.weight(1f).heightIn(min = 80.dp), onClick = remember(onAction) { { onAction(SheetAction.Sale) } }, enabled = actionsEnabled, shape = RoundedCornerShape(999.dp)) {
                SellButtonContent()
            }
            // The voice button takes its handler straight from ExtraScreenNavigation, and unlike
            // the sale button it is not tied to actionsEnabled.
            FilledIconButton(
                modifier = Modifier.size(80.dp),
                onClick = extraNavigation.onVoice,
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = brandBlue),
            ) {
                VoiceIconContent()
            }
        }
    }
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(modifier = Modifier.weight(1f), text = "최근 장부 기록", style = figmaText(26, 34, FontWeight.Bold))
            // Setting the flag makes RedesignedHomeScreen replace this list with AllLedgerScreen.
            TextButton(
                onClick = remember { { showRecords.value = true } },
                contentPadding = PaddingValues(start = 32.dp, top = 10.dp, end = 0.dp, bottom = 10.dp),
            ) {
                RecordsButtonContent()
            }
        }
    }
    // The empty-state item appears only when there are no recent activities. The items call below
    // then adds nothing.
    if (activities.isEmpty()) {
        item { EmptyActivityItem() }
    }
    // At most eight recent activities are previewed; the rest are reached through the full ledger.
    val recentPreviewActivities = activities.take(8)
    // Row keys are activity ids, so ids within the preview must be unique for the lazy list.
    items(items = recentPreviewActivities, key = { it.id }) { activity ->
        val evidenceForActivity = categoryLabels.currentEvidence(activity)
        // The row shows whatever currentEvidence returned, and a tap stores that same activity in
        // the detail state.
        OverviewLedgerRow(evidenceForActivity, { deleteTarget.value = evidenceForActivity }, true)
    }
}

// LazyColumn content of the all-ledger screen: title with month switcher, totals card,
// filter chips with search field, then the ledger entries grouped by business day.
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.allLedgerScreenItems(
    ledgers: List<LedgerActivity>,
    monthState: MutableState<YearMonth>,
    income: Long?,
    expense: Long?,
    heroEntries: List<LedgerActivity>,
    receivable: Long?,
    filterState: MutableState<String>,
    searchState: MutableState<String>,
    onOpen: (LedgerActivity) -> Unit
) {
    item {
        // The title row measures its width so it can put the month switcher beside the title or
        // under it.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val title = "장부 전체"
            val monthSwitcher: @Composable () -> Unit = {
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The previous and next buttons move one month at a time. YearMonth carries
                    // across years, so going back from January lands on December of the year
                    // before.
                    OutlinedButton(
                        onClick = { setAllLedgerMonth(monthState, allLedgerMonth(monthState).minusMonths(1)) },
                        modifier = Modifier.size(56.dp),
                        shape = RoundedCornerShape(999.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("‹") }
                    // The label reads the current state, so it updates as soon as either button
                    // changes the month.
                    Text("${allLedgerMonth(monthState).year}년 ${allLedgerMonth(monthState).monthValue}월", style = figmaText(26, 36, FontWeight.Bold))
                    OutlinedButton(
                        onClick = { setAllLedgerMonth(monthState, allLedgerMonth(monthState).plusMonths(1)) },
                        modifier = Modifier.size(56.dp),
                        shape = RoundedCornerShape(999.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("›") }
                }
            }
            // At 650 dp or more the title and the switcher sit at opposite ends of one row; below
            // that they stack.
            if (maxWidth >= 650.dp) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(title, style = figmaText(32, 40, FontWeight.Bold))
                    monthSwitcher()
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                    Text(title, style = figmaText(32, 40, FontWeight.Bold))
                    monthSwitcher()
                }
            }
        }
    }
    item {
        // A navy hero card with the same shape and elevation as the home sales card.
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color(0xFF0B2A73), shadowElevation = 8.dp) {
            BoxWithConstraints(Modifier.padding(48.dp, 26.dp)) {
                // The difference and the count are computed from the month's unfiltered totals and
                // entries, not from the filtered list.
                val heroSummary: @Composable (Modifier) -> Unit = { m ->
                    allLedgerHeroFacts(income, expense, heroEntries, monthState, m)
                }
                // FlowRow lets the three facts wrap onto further lines when the width is too small
                // for all of them.
                val heroFacts: @Composable () -> Unit = {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        LedgerHeroFact("판 돈", income)
                        LedgerHeroFact("쓴 돈", expense)
                        // The receivable passed in from the summary is the current outstanding
                        // amount, not a total limited to the selected month.
                        LedgerHeroFact("현재 받을 외상", receivable)
                    }
                }
                // At 720 dp or more the summary and the facts share a row aligned at the bottom;
                // below that they stack.
                if (maxWidth >= 720.dp) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(32.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        heroSummary(Modifier.weight(1f))
                        heroFacts()
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
                        heroSummary(Modifier.fillMaxWidth())
                        heroFacts()
                    }
                }
            }
        }
    }
    item {
        BoxWithConstraints {
            // The chip labels must match the strings tested in AllLedgerScreen's filter and in the
            // day-sum mode check, or a chip would fall into the receivable branch.
            val filterChips: @Composable () -> Unit = {
                val filters = listOf("전체", "판 돈", "쓴 돈", "외상")
                Surface(shape = RoundedCornerShape(999.dp), color = Color(0xFFE9EAEE)) {
                    FlowRow(Modifier.padding(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        filters.forEach { label ->
                            val selected = allLedgerFilter(filterState) == label
                            // The selected chip gets a surface background and a shadow; the others
                            // are transparent.
                            Surface(onClick = { selectFilter(label, filterState) }, shape = RoundedCornerShape(999.dp), color = if (selected) MaterialTheme.colorScheme.surface else Color.Transparent, shadowElevation = if (selected) 3.dp else 0.dp) {
                                ChipText(label, filterState)
                            }
                        }
                    }
                }
            }
            // Each keystroke writes the search state, which filters AllLedgerScreen's list again
            // on the next composition.
            val searchField: @Composable (Modifier) -> Unit = { m ->
                OutlinedTextField(
                    value = allLedgerSearch(searchState),
                    onValueChange = { setAllLedgerSearch(searchState, it) },
                    modifier = m.heightIn(min = 64.dp),
                    textStyle = figmaText(22, 32),
                    placeholder = { Text("거래 검색") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp)
                )
            }
            // The chips and the search field share a row only at 850 dp or more, where the field
            // keeps a fixed 460 dp width.
            if (maxWidth >= 850.dp) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    filterChips()
                    searchField(Modifier.width(460.dp))
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                    filterChips()
                    searchField(Modifier.fillMaxWidth())
                }
            }
        }
    }
    // Shown whenever the filter and search leave no rows in the selected month.
    if (ledgers.isEmpty()) {
        item { Text("이번 달 기록이 없어요") }
    }
    // groupBy keeps the order in which each date first appears, so the day sections follow the
    // order of the incoming list.
    val grouped = ledgers.groupBy { it.businessDate }
    grouped.forEach { (day, items) ->
        val daySum = ledgerDaySummary(items, allLedgerFilter(filterState) == "외상")
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(4.dp, 24.dp, 4.dp, 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count is the number of filtered rows for that day.
                Text("${overviewDate(day)} · ${items.size}건", Modifier.weight(1f), color = textMuted, style = figmaText(20, 30, FontWeight.Black))
                Text(
                    text = daySum?.let {
                        // The label names either the receivable change or the day total to match
                        // the sum's mode. Only a positive sum gets "+ ". A negative sum turns the
                        // text red, and a null sum shows the check-amount notice in blue.
                        val prefix = if (allLedgerFilter(filterState) == "외상") "외상 증감" else "이날 합계"
                        "$prefix ${if (it > 0) "+ " else ""}${readableWon(it)}"
                    } ?: "이날 합계 금액 확인 필요",
                    color = if (daySum != null && daySum < 0) expenseRed else brandBlue,
                    style = figmaText(20, 30, FontWeight.Bold),
                    textAlign = TextAlign.End
                )
            }
        }
        // Keys must be unique across the whole lazy list, not just within one day. A repeated id
        // makes the lazy list throw.
        // The tap callback captures this row's activity, so it does not depend on the index later.
        items(items, key = { it.id }) { item -> OverviewLedgerRow(item, { onOpen(item) }, true) }
    }
    item {
        // A full-width pill that moves the screen back one month, labelled with the number of that
        // previous month.
        FigmaPill(
            "${allLedgerMonth(monthState).minusMonths(1).monthValue}월 기록 더 보기",
            { setAllLedgerMonth(monthState, allLedgerMonth(monthState).minusMonths(1)) },
            Modifier.fillMaxWidth()
        )
    }
}
/**
 * Reads the month state. It is used wherever the switcher and the day sections need the current
 * month.
 */
private fun allLedgerMonth(state: MutableState<YearMonth>): YearMonth = state.value
private fun allLedgerFilter(state: MutableState<String>): String = state.value
private fun allLedgerSearch(state: MutableState<String>): String = state.value

@Composable
private fun LazyItemScope.OverviewHeader() = ComposableSingletons.lambda4(this)

@Composable
private fun SalesBadgeContent() = ComposableSingletons.lambda5()

@Composable
private fun RowScope.SellButtonContent() = ComposableSingletons.lambda6(this)

@Composable
private fun VoiceIconContent() = ComposableSingletons.lambda7()

@Composable
private fun RowScope.RecordsButtonContent() = ComposableSingletons.lambda8(this)

@Composable
private fun LazyItemScope.EmptyActivityItem() = ComposableSingletons.lambda9(this)

/** The Korean name of a ledger activity type; an unknown type is shown as it is. */
fun activityLabel(type: String): String = when (type) {
    "SALE" -> "판매"
    "SALE_REVERSAL" -> "반품·환불"
    "EXPENSE" -> "지출"
    "EXPENSE_REVERSAL" -> "취소·환급"
    "OPENING_RECEIVABLE" -> "기초 외상"
    "OPENING_REVERSAL" -> "기초 취소"
    "RECEIVABLE_COLLECTION" -> "받은 돈"
    "COLLECTION_REVERSAL" -> "회수 취소"
    else -> type
}

/** Whether an activity brings money in or raises what is owed (shown with "+" in blue). */
fun activityIsPositive(type: String): Boolean =
    type in setOf("SALE", "EXPENSE_REVERSAL", "RECEIVABLE_COLLECTION", "OPENING_RECEIVABLE")

/** The document as a ledger row, with the "D:" id the activity queries give documents. */
fun DocumentEntity.asLedgerActivity(): LedgerActivity =
    LedgerActivity("D:$id", kind.name, businessDate, grossAmount, memo, customerName, evidenceType.name)

/** Replaces the evidence type with the latest one recorded for the activity's document, if any. */
internal fun Map<String, EffectiveDocumentEvidence>.currentEvidence(activity: LedgerActivity): LedgerActivity =
    activity.copy(evidenceType = this[activity.id.removePrefix("D:")]?.evidenceType?.name ?: activity.evidenceType)

/** From the first day of the period (Monday for a week) through today. */
internal fun salesDateRange(period: SalesPeriod, today: LocalDate): SalesDateRange = when (period) {
    // Today only: the start and end are the same date.
    SalesPeriod.TODAY -> SalesDateRange(today, today)
    // with(MONDAY) moves within the ISO week, so on a Sunday the range starts six days earlier,
    // and on a Monday it starts and ends on the same day.
    SalesPeriod.WEEK -> SalesDateRange(today.with(DayOfWeek.MONDAY), today)
    // From the first day of today's month through today.
    SalesPeriod.MONTH -> SalesDateRange(today.withDayOfMonth(1), today)
}
