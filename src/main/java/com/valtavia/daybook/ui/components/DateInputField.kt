/*
 * Renders a date entry field that keeps the caller's value as yyyy-MM-dd text while the user types
 * only digits, and opens a full-screen calendar dialog as a second way to pick a day.
 * DateInputField strips the value to digits for display, regroups typed digits with dashes through
 * dateInputIso before reporting them, and parses them with dateInputDate to decide whether to show
 * an error. The dialog holds its own DatePickerState, which the quick-pick chips and
 * FigmaCalendarGrid both feed. Only the confirm button writes a pick back through onValueChange.
 * Every conversion between LocalDate and the picker's millis goes through the UTC helpers at the
 * end, so a day never shifts with the device time zone.
 */
package com.valtavia.daybook.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textStrong
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Button
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.outlineGray
import com.valtavia.daybook.ui.theme.textMuted
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Ready-made slot contents for a date hint, confirm and cancel button labels, and previous/next
 * month arrows; the RowScope receiver lets the last four be passed straight as Button or Row
 * content.
 */
internal val dateHint: @Composable () -> Unit = { Text("YYYY-MM-DD") }
internal val confirmDateLabel: @Composable RowScope.() -> Unit = { Text("이 날로 할게요", style = figmaText(22, 32, FontWeight.Bold)) }
internal val cancelDateLabel: @Composable RowScope.() -> Unit = { Text("그만두기", style = figmaText(22, 32, FontWeight.Medium)) }
internal val previousMonthIcon: @Composable RowScope.() -> Unit = { Text("‹", color = textStrong, style = figmaText(22, 32)) }
internal val nextMonthIcon: @Composable RowScope.() -> Unit = { Text("›", color = textStrong, style = figmaText(22, 32)) }

/**
 * Digits-only date field with a calendar dialog. value is read as yyyy-MM-dd, and partial values
 * such as 2024-05 are accepted. Each edit is reported as dash-grouped digits and each confirmed
 * pick as LocalDate.toString(). today is a function so the chips, the 오늘 tag and the initial month
 * all follow the same injected clock. recordedDates holds ISO day strings that get a dot in the
 * grid.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateInputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    supportingText: String? = null,
    today: () -> LocalDate = LocalDate::now,
    recordedDates: Set<String> = emptySet(),
) {
    // These survive recomposition but reset when the field leaves composition. edited marks that
    // the user has typed since the last picker confirmation, so a partial value preset by the
    // caller is not flagged just for being partial.
    var showPicker by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    var edited by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Caller values may contain dashes or stray characters; only up to eight digits are shown, and
    // parsed stays null until those digits form a real day.
    val digits = value.dateInputDigits()
    val parsed = value.dateInputDate()
    // Error when the input is full but invalid (20230230 is eight digits yet no real day), or when
    // the user typed something and then left the field with fewer than eight digits, e.g. 202405.
    // An empty field never shows the error.
    val incomplete = parsed == null && (digits.length == 8 || (edited && !focused && digits.isNotEmpty()))

    // Closes an open dialog when the field becomes disabled, so showPicker does not reopen it once
    // enabled turns true again.
    LaunchedEffect(enabled) {
        if (!enabled) showPicker = false
    }

    // onFocusChanged feeds focused, which lets incomplete wait until the user leaves the field
    // before flagging a partial date.
    val textFieldModifier = modifier
        .heightIn(min = 64.dp)
        .onFocusChanged { focused = it.isFocused }
    val inputTextStyle = figmaText(20, 30)
    // The text field edits the bare digits, and each keystroke is regrouped into dashed form
    // before it reaches the caller: typing 2, 0, 2, 4, 0 reports 2024-0. The dashes on screen are
    // drawn by the visual transformation, while the field's own text stays digits.
    OutlinedTextField(
        value = digits,
        onValueChange = {
            edited = true
            onValueChange(dateInputIso(it))
        },
        modifier = textFieldModifier,
        enabled = enabled,
        readOnly = false,
        textStyle = inputTextStyle,
        label = { Text(label, style = figmaText(22, 32, FontWeight.Medium)) },
        placeholder = { Text("YYYY-MM-DD") },
        trailingIcon = {
            IconButton(
                onClick = {
                    focusManager.clearFocus()
                    showPicker = true
                },
                enabled = enabled,
            ) {
                Icon(
                    imageVector = Icons.Outlined.CalendarMonth,
                    contentDescription = "$label 달력 열기",
                )
            }
        },
        supportingText = {
            Text(
                if (incomplete) {
                    "올바른 날짜를 입력하세요. (YYYY-MM-DD)"
                } else {
                    // Without an error, the caller's supportingText wins; if there is none, a
                    // default hint names both ways of entering a date.
                    supportingText ?: "숫자 8자리 입력 또는 달력에서 선택"
                },
                style = figmaText(16, 24),
            )
        },
        isError = incomplete,
        visualTransformation = DateGroupingVisualTransformation,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Next,
        ),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )

    // The calendar button clears focus before setting showPicker, so focused turns false and a
    // partial, edited value already shows its error while the dialog is open. Everything below is
    // composed only while the dialog is shown, so state remembered here is dropped on close and
    // rebuilt on the next open.
    if (showPicker && enabled) {
        // today() is read fresh on each composition, and the chips and header call it too, so all
        // of them follow the injected clock.
        val currentDate = today()
        // Years the picker accepts: at least 1900..2100, widened to take in the parsed year and
        // the current year. A typed 1890-03-01 gives 1890..2100, so that date can still be shown
        // selected.
        val yearRange = min(1900, minOf(parsed?.year ?: 1900, currentDate.year))..
            max(2100, maxOf(parsed?.year ?: 2100, currentDate.year))
        // Created once per opening of the dialog from the field's value at that moment. A valid
        // parsed date starts selected and displayed; otherwise nothing is selected and today's
        // month is shown. Changes to value or yearRange while the dialog is open do not rebuild
        // it.
        val pickerState = remember {
            DatePickerState(
                locale = Locale.KOREAN,
                initialSelectedDateMillis = parsed?.datePickerUtcMillis(),
                initialDisplayedMonthMillis = (parsed ?: currentDate).datePickerUtcMillis(),
                yearRange = yearRange,
            )
        }
        // Captured outside the Dialog and provided again inside it, so the dialog lays out with
        // the same density and fontScale as the screen that opened it.
        val dialogDensity = LocalDensity.current
        Dialog(
            onDismissRequest = { showPicker = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            CompositionLocalProvider(LocalDensity provides dialogDensity) {
                // fillMaxSize with safeDrawingPadding puts the usable window area in maxWidth and
                // maxHeight, which drive every size decision below. usePlatformDefaultWidth =
                // false lets that area span the whole window instead of the platform's narrower
                // dialog width.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxSize()
                        .safeDrawingPadding(),
                    contentAlignment = Alignment.Center,
                    propagateMinConstraints = false,
                ) {
                    // Widths under 600dp count as compact and get tighter margins and padding, a
                    // stacked button bar and a smaller grid.
                    val isCompact = maxWidth < 600.dp
                    // Stack the quick-pick chips vertically on narrow screens with large fonts.
                    val isVeryCompact = isCompact && LocalDensity.current.fontScale > 1.35f
                    val horizontalMargin = if (isCompact) 12.dp else 24.dp
                    val contentPadding = if (isCompact) 16.dp else 32.dp
                    // padding(horizontalMargin) applies to all four sides, so the margin is
                    // subtracted twice from the height: an 800dp-tall area in compact mode leaves
                    // 776dp for the card.
                    val boundedDialogHeight = maxHeight - horizontalMargin * 2
                    // The card is capped at 1180dp wide and at boundedDialogHeight tall, so it
                    // stays inside the padded window.
                    Surface(
                        modifier = Modifier
                            .padding(horizontalMargin)
                            .widthIn(max = 1180.dp)
                            .fillMaxWidth()
                            .heightIn(max = boundedDialogHeight),
                        shape = RoundedCornerShape(20.dp),
                        color = Color.White,
                        shadowElevation = 8.dp,
                        border = BorderStroke(1.dp, outlineGray),
                    ) {
                        // Only the inner column scrolls, and weight(1f) gives it the leftover
                        // height, so the confirm/cancel bar after it stays pinned at the bottom of
                        // the card however tall the calendar grows.
                        Column(Modifier.fillMaxWidth()) {
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .verticalScroll(rememberScrollState()),
                            ) {
                                // Header band naming the field and echoing the current selection.
                                Surface(Modifier.fillMaxWidth(), color = Color(0xFF0B2A73)) {
                                    Column(
                                        modifier = Modifier.padding(horizontal = contentPadding, vertical = 20.dp),
                                        verticalArrangement = Arrangement.spacedBy(2.dp),
                                    ) {
                                        Text("$label 선택", color = Color.White.copy(alpha = .82f), style = figmaText(16, 24, FontWeight.Medium))
                                        // Shows the picked day as month, day and weekday, tagged
                                        // 오늘 when it equals today() and 선택한 날 otherwise; with no
                                        // selection a prompt is shown instead.
                                        val selected = pickerState.selectedDateMillis?.let { millis ->
                                            val date = millis.utcMillisToDate()
                                            val relative = if (date == today()) "오늘" else "선택한 날"
                                            "${date.format(DateTimeFormatter.ofPattern("M월 d일 EEEE", Locale.KOREAN))} · $relative"
                                        } ?: "날짜를 선택하세요"
                                        Text(
                                            selected,
                                            color = Color.White,
                                            style = figmaText(32, 40, FontWeight.Bold),
                                            modifier = Modifier.semantics(mergeDescendants = false) {
                                                // Screen readers get the full year-month-day form
                                                // rather than the visual text, which omits the year.
                                                val semanticDate = pickerState.selectedDateMillis?.let { millis ->
                                                    millis.utcMillisToDate().format(DateTimeFormatter.ofPattern("yyyy년 M월 d일", Locale.KOREAN))
                                                } ?: "날짜 미선택"
                                                contentDescription = semanticDate
                                            },
                                        )
                                    }
                                }
                                // One quick-pick chip for the day that lies offset days before
                                // today. It counts as selected when the picker's millis equal that
                                // day's UTC midnight, so it also lights up when the same day is
                                // tapped in the grid.
                                val dateChip: @Composable (String, Long, Modifier) -> Unit = { title, offset, modifier ->
                                    val chipDate = today().minusDays(offset)
                                    val chipSelected = pickerState.selectedDateMillis == chipDate.datePickerUtcMillis()
                                    FilterChip(
                                        selected = chipSelected,
                                        onClick = {
                                            if (chipDate.year in yearRange) {
                                                // Sets both the selection and the displayed month,
                                                // so the grid jumps to that day; a chip whose year
                                                // lies outside yearRange is ignored.
                                                pickerState.selectedDateMillis = chipDate.datePickerUtcMillis()
                                                pickerState.displayedMonthMillis = chipDate.datePickerUtcMillis()
                                            }
                                        },
                                        label = {
                                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                                Text(
                                                    title,
                                                    style = figmaText(22, 32, if (chipSelected) FontWeight.Bold else FontWeight.Medium),
                                                )
                                                Text(
                                                    chipDate.format(DateTimeFormatter.ofPattern("M월 d일 (E)", Locale.KOREAN)),
                                                    color = textMuted,
                                                    style = figmaText(16, 24),
                                                )
                                            }
                                        },
                                        modifier = modifier.heightIn(min = 76.dp),
                                        shape = RoundedCornerShape(14.dp),
                                        colors = FilterChipDefaults.filterChipColors(
                                            selectedContainerColor = Color(0xFFE4EBFC),
                                            selectedLabelColor = brandBlue,
                                        ),
                                        border = FilterChipDefaults.filterChipBorder(
                                            enabled = true,
                                            selected = chipSelected,
                                            borderColor = outlineGray,
                                            selectedBorderColor = brandBlue,
                                        ),
                                    )
                                }
                                // Today, yesterday and the day before, each as a title paired with
                                // its day offset.
                                val chips = listOf("오늘" to 0L, "어제" to 1L, "그저께" to 2L)
                                // On compact screens with fontScale above 1.35 the chips stack at
                                // full width; otherwise they share one row in equal thirds.
                                if (isVeryCompact) {
                                    Column(
                                        modifier = Modifier.fillMaxWidth().padding(contentPadding),
                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        chips.forEach { (title, offset) ->
                                            dateChip(title, offset, Modifier.fillMaxWidth())
                                        }
                                    }
                                } else {
                                    Row(
                                        modifier = Modifier.fillMaxWidth().padding(horizontal = contentPadding, vertical = 16.dp),
                                        horizontalArrangement = Arrangement.spacedBy(if (isCompact) 6.dp else 12.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        chips.forEach { (title, offset) ->
                                            dateChip(title, offset, Modifier.weight(1f))
                                        }
                                    }
                                }
                                // The grid is driven entirely by pickerState: its month comes from
                                // displayedMonthMillis and its highlight from selectedDateMillis.
                                // availableHeight is the card height less a fixed 280dp, and
                                // FigmaCalendarGrid divides it among its week rows.
                                FigmaCalendarGrid(
                                    month = YearMonth.from(pickerState.displayedMonthMillis.utcMillisToDate()),
                                    selected = pickerState.selectedDateMillis?.utcMillisToDate(),
                                    recordedDates = recordedDates,
                                    availableHeight = boundedDialogHeight - 280.dp,
                                    compact = isCompact,
                                    onMonth = { month ->
                                        if (month.year in yearRange) {
                                            // Month moves beyond yearRange are ignored; a
                                            // displayed month is stored as the UTC midnight of its
                                            // first day.
                                            pickerState.displayedMonthMillis = month.atDay(1).datePickerUtcMillis()
                                        }
                                    },
                                    onSelect = { date -> pickerState.selectedDateMillis = date.datePickerUtcMillis() },
                                )
                            }
                            // Confirm and cancel stack at full width when compact and sit side by
                            // side in a 2:1 row otherwise; both layouts run the same actions.
                            if (isCompact) {
                                Column(
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = contentPadding, vertical = 12.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // Enabled only when a day is selected. Writes the day as
                                    // yyyy-MM-dd, which dateInputDigits strips back to eight
                                    // digits for the field.
                                    Button(
                                        onClick = {
                                            pickerState.selectedDateMillis?.let { millis ->
                                                onValueChange(millis.utcMillisToDate().toString())
                                                // Clearing edited restarts the error rule for the
                                                // picked date, and closing the dialog drops
                                                // pickerState.
                                                edited = false
                                                showPicker = false
                                            }
                                        },
                                        enabled = pickerState.selectedDateMillis != null,
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                                        shape = RoundedCornerShape(100.dp),
                                    ) { Text("선택 완료", style = figmaText(20, 30, FontWeight.Bold)) }
                                    // Cancel only closes the dialog; value and edited stay as they
                                    // were.
                                    OutlinedButton(
                                        onClick = { showPicker = false },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                                        shape = RoundedCornerShape(100.dp),
                                    ) { Text("취소", style = figmaText(20, 30, FontWeight.Bold)) }
                                }
                            } else {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = contentPadding, vertical = 16.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Button(
                                        onClick = {
                                            pickerState.selectedDateMillis?.let { millis ->
                                                onValueChange(millis.utcMillisToDate().toString())
                                                edited = false
                                                showPicker = false
                                            }
                                        },
                                        enabled = pickerState.selectedDateMillis != null,
                                        modifier = Modifier.weight(2f).heightIn(min = 56.dp),
                                        shape = RoundedCornerShape(100.dp),
                                    ) { Text("선택 완료", style = figmaText(20, 30, FontWeight.Bold)) }
                                    OutlinedButton(
                                        onClick = { showPicker = false },
                                        modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                                        shape = RoundedCornerShape(100.dp),
                                    ) { Text("취소", style = figmaText(20, 30, FontWeight.Bold)) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Month grid with an arrow header, a weekday row and Sunday-first weeks. It changes no state
 * itself: the arrows report the neighbouring month through onMonth, and a tap on a day of the
 * shown month reports that day through onSelect, leaving the caller to accept or ignore either.
 */
@Composable
private fun FigmaCalendarGrid(
    month: YearMonth,
    selected: LocalDate?,
    recordedDates: Set<String>,
    availableHeight: Dp,
    compact: Boolean,
    onMonth: (YearMonth) -> Unit,
    onSelect: (LocalDate) -> Unit,
) {
    val density = LocalDensity.current
    val first = month.atDay(1)
    // dayOfWeek.value runs from Monday=1 to Sunday=7, so % 7 counts the days back to the preceding
    // Sunday: May 2024 starts on a Wednesday (3), giving start = April 28.
    val start = first.minusDays((first.dayOfWeek.value % 7).toLong())
    // Leading days plus month length, rounded up to whole weeks: for May 2024, (3 + 31 + 6) / 7 =
    // 5 rows, from Apr 28 through Jun 1.
    val weekCount = ((first.dayOfWeek.value % 7) + month.lengthOfMonth() + 6) / 7
    // Row height is the available height less 136dp, split across the weeks and capped at 88dp,
    // but never below fontScale * 40 + 8 or 48dp. With 496dp, 5 weeks and fontScale 1: (496 - 136)
    // / 5 = 72, and max(48, 72) gives 72dp. A small or negative availableHeight falls back to the
    // floors.
    val weekHeight = maxOf(
        48f,
        maxOf(
            density.fontScale * 40f + 8f,
            minOf(88f, (availableHeight.value - 136f) / weekCount),
        ),
    ).dp
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = if (compact) 4.dp else 32.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Month header: fixed-width arrows at both ends, with the year-month title taking the
        // space between them.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(
                onClick = { onMonth(month.minusMonths(1)) },
                modifier = Modifier
                    .width(if (compact) 48.dp else 72.dp)
                    .heightIn(min = 52.dp)
                    .semantics { contentDescription = "이전 달" },
                shape = RoundedCornerShape(999.dp),
                contentPadding = PaddingValues(8.dp),
            ) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, null) }
            // On compact screens with fontScale above 1.35, the year and month go on two lines so
            // the title fits between the arrows.
            val separator = if (compact && density.fontScale > 1.35f) "년\n" else "년 "
            Text(
                "${month.year}${separator}${month.monthValue}월",
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = figmaText(if (compact) 22 else 30, if (compact) 32 else 40, FontWeight.Bold),
            )
            OutlinedButton(
                onClick = { onMonth(month.plusMonths(1)) },
                modifier = Modifier
                    .width(if (compact) 48.dp else 72.dp)
                    .heightIn(min = 52.dp)
                    .semantics { contentDescription = "다음 달" },
                shape = RoundedCornerShape(999.dp),
                contentPadding = PaddingValues(8.dp),
            ) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null) }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Weekday labels from Sunday to Saturday, matching the Sunday-first start above;
            // Sunday is drawn red.
            listOf("일", "월", "화", "수", "목", "금", "토").forEach { day ->
                Box(
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        day,
                        color = if (day == "일") expenseRed else textMuted,
                        style = figmaText(20, 30, FontWeight.Bold),
                    )
                }
            }
        }
        repeat(weekCount) { week ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 0.dp else 4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(7) { index ->
                    val day = start.plusDays((week * 7 + index).toLong())
                    // Days of other months are greyed and disabled through selectable, so only
                    // days of the shown month can be picked.
                    val inMonth = YearMonth.from(day) == month
                    val isSelected = day == selected
                    // The selection colour wins over greying and over the red Sunday column (index
                    // 0).
                    val utilityColor = when {
                        isSelected -> Color.White
                        !inMonth -> Color(0xFFB5BBC5)
                        index == 0 -> expenseRed
                        else -> textStrong
                    }
                    // Each cell announces its full date and weekday instead of the bare day
                    // number.
                    val dayLabel = day.format(DateTimeFormatter.ofPattern("yyyy년 M월 d일 EEEE", Locale.KOREAN))
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = weekHeight)
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (isSelected) Color(0xFF0B2A73) else Color.Transparent)
                            .selectable(
                                selected = isSelected,
                                enabled = inMonth,
                                role = Role.Button,
                                onClick = { onSelect(day) },
                            )
                            .semantics(mergeDescendants = true) { text = AnnotatedString(dayLabel) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            day.dayOfMonth.toString(),
                            color = utilityColor,
                            style = figmaText(if (compact) 20 else 32, if (compact) 28 else 40, FontWeight.Bold),
                            maxLines = 1,
                        )
                        // This fixed 10dp slot keeps every cell the same height whether or not a
                        // dot is drawn.
                        Box(
                            modifier = Modifier.height(10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Dot for a day that already has a record.
                            if (day.toString() in recordedDates) {
                                // recordedDates is matched against LocalDate.toString, so it must
                                // hold yyyy-MM-dd strings; the dot turns white on a selected day
                                // to stay visible on the dark fill.
                                Box(
                                    Modifier
                                        .size(6.dp)
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(if (isSelected) Color.White else brandBlue),
                                )
                            }
                        }
                    }
                }
            }
        }
        // Legend explaining the dots.
        Text(
            "점이 찍힌 날은 이미 기록이 있는 날이에요.",
            modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
            color = textMuted,
            style = figmaText(16, 24),
        )
    }
}

/** The digits of a date input, at most 8 (yyyyMMdd); dashes and anything else typed are dropped. */
internal fun String.dateInputDigits(): String = filter(Char::isDigit).take(8)

/**
 * The digits grouped as yyyy-MM-dd. A dash appears only once the input runs past it, as
 * DateGroupingVisualTransformation draws it: "202405" gives "2024-05".
 */
internal fun dateInputIso(value: String): String = buildString {
    // A dash is inserted before the fifth and seventh digits only when those digits exist: 2024051
    // gives 2024-05-1, and eight digits give a full date for LocalDate.parse.
    value.dateInputDigits().forEachIndexed { index, digit ->
        if (index == 4 || index == 6) append('-')
        append(digit)
    }
}

/** The day the input names, or null while it is incomplete or names no real day (2023-02-30). */
fun String.dateInputDate(): LocalDate? = runCatching { LocalDate.parse(dateInputIso(this)) }.getOrNull()

/** The picker keeps days as UTC midnight. */
internal fun LocalDate.datePickerUtcMillis(): Long = atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Reverses datePickerUtcMillis by reading the instant in UTC. Reading it in a device zone with a
 * negative offset would turn a UTC midnight into the previous day.
 */
internal fun Long.utcMillisToDate(): LocalDate = Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()
