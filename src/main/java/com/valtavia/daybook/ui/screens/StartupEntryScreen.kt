/*
 * Builds the app's start screen in Jetpack Compose. The screen shows a greeting with the owner's
 * name, the date and yesterday's sales, then three large navigation cards and a voice-assistant
 * banner. StartupEntryScreen computes the labels and measures the available space with
 * BoxWithConstraints. It picks a wide or narrow layout, then passes that flag and a height scale
 * down to the private header, card and banner composables. No state is held here: every tap leaves
 * through one of the callback parameters, so the caller owns navigation. The test tags on the
 * cards, header buttons and voice button are the same in both layouts.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.R
import com.valtavia.daybook.ui.components.readableWon
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Stateless entry screen. The date and sales figure are supplied by the caller rather than read
 * here, so the screen renders exactly what it is given. notificationCount defaults to 0, which
 * hides the badge.
 */
@Composable
fun StartupEntryScreen(
    ownerDisplayName: String?,
    date: LocalDate,
    yesterdaySales: Long?,
    notificationCount: Int = 0,
    onLedgerEntry: () -> Unit,
    onBusinessOverview: () -> Unit,
    onTaxOverview: () -> Unit,
    onVoiceAssistant: () -> Unit,
    onSettings: () -> Unit,
    onNotifications: () -> Unit,
) {
    // A null, empty or whitespace-only name falls back to the bare "사장님". Otherwise the trimmed
    // name gets " 사장님" appended, so "  Lee " becomes "Lee 사장님".
    val ownerName = ownerDisplayName?.trim()?.takeIf { it.isNotEmpty() }?.let { "$it 사장님" } ?: "사장님"
    // Uses a Korean-locale pattern: month and day without leading zeros, followed by the full
    // weekday name.
    val dateLabel = date.format(DateTimeFormatter.ofPattern("M월 d일 EEEE", Locale.KOREAN))
    // A null value means the figure is unknown and shows a prompt instead. Zero is still a value
    // and goes through readableWon like any other amount.
    val salesLabel = yesterdaySales?.let { "어제 판 돈 ${readableWon(it)}" } ?: "어제 판 돈 확인이 필요합니다"

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(EntryBackground)
            .testTag("startup-entry-screen"),
    ) {
        // A width of 840dp or more selects the wide layout, with three cards in one row and
        // single-row header and banner. A worked example for heightScale: maxHeight 616dp gives
        // (616−16)/800 = 0.75, so each card's minHeight becomes 320×0.75 = 240dp. At 1000dp the
        // ratio is 1.23 and is clamped to 1. At 300dp it is 0.355 and is clamped to 0.5.
        val wide = maxWidth >= 840.dp
        // On wide screens, vertical sizes shrink with the available height (down to half).
        val heightScale = if (wide) ((maxHeight - 16.dp).value / 800f).coerceIn(0.5f, 1f) else 1f
        val sidePadding = if (wide) 48.dp else 20.dp
        // A LazyColumn lets the whole screen scroll when content is taller than the window, as
        // with narrow stacked cards or large font scaling. Spacing is done with Spacer items
        // because the column has no spacedBy arrangement.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = sidePadding,
                top = if (wide) 24.dp * heightScale else 16.dp,
                end = sidePadding,
                bottom = if (wide) 24.dp * heightScale else 20.dp,
            ),
        ) {
            item {
                StartupEntryHeader(
                    wide = wide,
                    notificationCount = notificationCount,
                    onSettings = onSettings,
                    onNotifications = onNotifications,
                )
            }

            item {
                // This spacer is scaled on both layouts. On narrow screens heightScale is 1, so it
                // stays at a fixed 28dp.
                Spacer(Modifier.height(28.dp * heightScale))
            }

            item {
                // The greeting and the date/sales line share one item, so they always scroll
                // together.
                Text(
                    text = "$ownerName, 반갑습니다",
                    color = EntryText,
                    fontSize = if (wide) 48.sp else 34.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = if (wide) 60.sp else 44.sp,
                )
                // The date and the sales label are joined with a middle dot. When yesterdaySales
                // is null, the fallback prompt appears in the same slot.
                Text(
                    text = "$dateLabel · $salesLabel",
                    modifier = Modifier.padding(top = 6.dp),
                    color = EntryMuted,
                    fontSize = if (wide) 24.sp else 19.sp,
                    lineHeight = if (wide) 34.sp else 28.sp,
                )
            }

            item {
                Spacer(Modifier.height(if (wide) 40.dp * heightScale else 28.dp))
            }

            // Both branches build the same three cards with the same colors, callbacks and test
            // tags. Only the arrangement and sizing differ, so a change to one card usually has to
            // be made in both branches.
            if (wide) {
                item {
                    // Alignment.Top means that if one card grows taller than minHeight, the others
                    // keep their own height rather than stretching to match.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) on all three cards splits the row width equally after the two
                        // 24dp gaps. Their minHeight and vertical padding shrink together with
                        // heightScale.
                        StartupEntryCard(
                            title = "장부 적기",
                            description = "판 돈 · 쓴 돈 · 말로 적기",
                            icon = R.drawable.figma_entry_add,
                            iconBackground = EntryBlue,
                            background = Color(0xFFE4EBFC),
                            minHeight = 320.dp * heightScale,
                            onClick = onLedgerEntry,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("startup-entry-ledger"),
                            verticalPadding = 36.dp * heightScale,
                        )
                        StartupEntryCard(
                            title = "장사 보기",
                            description = "오늘 장사 · 외상 · 쓴 돈",
                            icon = R.drawable.figma_entry_storefront,
                            iconBackground = EntryBrown,
                            background = Color(0xFFFFF4E5),
                            minHeight = 320.dp * heightScale,
                            onClick = onBusinessOverview,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("startup-entry-business"),
                            verticalPadding = 36.dp * heightScale,
                        )
                        StartupEntryCard(
                            title = "세금 보기",
                            description = "부가세 · 종합소득세",
                            icon = R.drawable.figma_entry_percent,
                            iconBackground = EntryGreen,
                            background = Color(0xFFE6F4EA),
                            minHeight = 320.dp * heightScale,
                            onClick = onTaxOverview,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("startup-entry-tax"),
                            verticalPadding = 36.dp * heightScale,
                        )
                    }
                }
            } else {
                // In the narrow layout, each card fills the width at a fixed 240dp minimum height
                // and keeps the default 36dp vertical padding.
                item {
                    StartupEntryCard(
                        title = "장부 적기",
                        description = "판 돈 · 쓴 돈 · 말로 적기",
                        icon = R.drawable.figma_entry_add,
                        iconBackground = EntryBlue,
                        background = Color(0xFFE4EBFC),
                        minHeight = 240.dp,
                        onClick = onLedgerEntry,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("startup-entry-ledger"),
                    )
                }
                // The fixed 16dp gaps between stacked cards take the place of the 24dp row spacing
                // used in the wide layout.
                item { Spacer(Modifier.height(16.dp)) }
                item {
                    StartupEntryCard(
                        title = "장사 보기",
                        description = "오늘 장사 · 외상 · 쓴 돈",
                        icon = R.drawable.figma_entry_storefront,
                        iconBackground = EntryBrown,
                        background = Color(0xFFFFF4E5),
                        minHeight = 240.dp,
                        onClick = onBusinessOverview,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("startup-entry-business"),
                    )
                }
                item { Spacer(Modifier.height(16.dp)) }
                item {
                    StartupEntryCard(
                        title = "세금 보기",
                        description = "부가세 · 종합소득세",
                        icon = R.drawable.figma_entry_percent,
                        iconBackground = EntryGreen,
                        background = Color(0xFFE6F4EA),
                        minHeight = 240.dp,
                        onClick = onTaxOverview,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("startup-entry-tax"),
                    )
                }
            }

            item {
                Spacer(Modifier.height(if (wide) 40.dp * heightScale else 28.dp))
            }

            item {
                // The banner receives heightScale only for its wide-row padding. Its narrow column
                // uses fixed padding.
                StartupVoiceBanner(
                    wide = wide,
                    onVoiceAssistant = onVoiceAssistant,
                    heightScale = heightScale,
                )
            }
        }
    }
}

/**
 * Switches between a single header row and a stacked header using the same wide flag as the body.
 */
@Composable
private fun StartupEntryHeader(
    wide: Boolean,
    notificationCount: Int,
    onSettings: () -> Unit,
    onNotifications: () -> Unit,
) {
    if (wide) {
        // SpaceBetween puts the brand at the start and the bell and settings actions at the far
        // end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StartupEntryHeaderBrand()
            StartupEntryHeaderActions(
                onSettings = onSettings,
                notificationCount = notificationCount,
                onNotifications = onNotifications,
            )
        }
    } else {
        // On narrow screens, the brand sits on its own line with the actions below it. The Box
        // with CenterEnd keeps the actions right-aligned instead of following the Column's start
        // alignment.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            StartupEntryHeaderBrand()
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                StartupEntryHeaderActions(
                    onSettings = onSettings,
                    notificationCount = notificationCount,
                    onNotifications = onNotifications,
                )
            }
        }
    }
}

@Composable
private fun StartupEntryHeaderBrand() {
    // A fixed brand mark: a 36dp rounded blue tile with a storefront icon, next to the screen
    // title text.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Surface(
            modifier = Modifier.size(36.dp),
            shape = RoundedCornerShape(10.dp),
            color = EntryBlue,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Filled.Storefront,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(22.dp),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text = "오늘 장사",
            color = EntryText,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Holds the notification bell and the settings button, both at least 56dp tall so their heights
 * line up.
 */
@Composable
private fun StartupEntryHeaderActions(
    onSettings: () -> Unit,
    notificationCount: Int,
    onNotifications: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge lambda is evaluated on every recomposition. When it emits nothing, BadgedBox
        // draws only the bell.
        BadgedBox(
            badge = {
                if (notificationCount > 0) {
                    Badge(
                        modifier = Modifier.testTag("startup-notification-badge"),
                        containerColor = EntryBadge,
                        contentColor = Color.White,
                    ) {
                        Text(
                            text = if (notificationCount > 99) "99+" else notificationCount.toString(),
                        )
                    }
                }
            },
        ) {
            // Passing onClick to the Surface makes the whole 56dp circle, including its 2dp
            // border, the tap target.
            Surface(
                onClick = onNotifications,
                modifier = Modifier
                    .size(56.dp)
                    .testTag("startup-entry-notifications"),
                shape = CircleShape,
                color = Color.White,
                border = BorderStroke(2.dp, EntryOutline),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Filled.Notifications,
                        contentDescription = "알림 설정",
                        tint = EntryText,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
        }
        // The minimum width and height keep the settings pill at least as tall as the bell circle,
        // even when the text is small.
        OutlinedButton(
            onClick = onSettings,
            modifier = Modifier
                .heightIn(min = 56.dp)
                .widthIn(min = 88.dp)
                .testTag("startup-entry-settings"),
            shape = CircleShape,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Color.White,
                contentColor = EntryText,
            ),
            border = BorderStroke(2.dp, EntryOutline),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 10.dp),
        ) {
            Text(text = "설정", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * minHeight is applied to both the Card and the inner Column. Because the Column is at least as
 * tall as the card, Arrangement.Center vertically centers the icon and texts within the full card
 * height. verticalPadding lets the wide layout scale its padding, while the narrow layout uses the
 * 36dp default.
 */
@Composable
private fun StartupEntryCard(
    title: String,
    description: String,
    icon: Int,
    iconBackground: Color,
    background: Color,
    minHeight: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    verticalPadding: Dp = 36.dp,
) {
    // The press state lowers elevation from 4dp to 2dp. This is the only visual press feedback
    // besides the Card's default ripple.
    Card(
        onClick = onClick,
        modifier = modifier.heightIn(min = minHeight),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = background),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp, pressedElevation = 2.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .padding(horizontal = 24.dp, vertical = verticalPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The icon sits in a 120×64dp pill whose 32dp corner radius is half its height, which
            // gives fully rounded ends. The 64dp image fills the pill's height.
            Surface(
                modifier = Modifier
                    .width(120.dp)
                    .height(64.dp),
                shape = RoundedCornerShape(32.dp),
                color = iconBackground,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Image(
                        painter = painterResource(id = icon),
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                    )
                }
            }
            // The title is center-aligned, so a title that wraps onto two lines stays centered.
            // The 48sp line height allows for that wrap.
            Text(
                text = title,
                modifier = Modifier.padding(top = 16.dp),
                color = EntryText,
                fontSize = 38.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 48.sp,
            )
            Text(
                text = description,
                modifier = Modifier.padding(top = 10.dp),
                color = EntryMuted,
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
                lineHeight = 32.sp,
            )
        }
    }
}

/**
 * Shows the voice-assistant call-to-action as a single row on wide screens and as a stacked column
 * on narrow ones. Both versions use the same icon, title, hint text and button.
 */
@Composable
private fun StartupVoiceBanner(
    wide: Boolean,
    onVoiceAssistant: () -> Unit,
    heightScale: Float,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = EntryBanner),
        elevation = CardDefaults.cardElevation(defaultElevation = 14.dp),
    ) {
        if (wide) {
            // Only the vertical padding scales with heightScale. Horizontal padding stays at 32dp,
            // so narrowing the height never squeezes the content sideways.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp, vertical = 24.dp * heightScale),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StartupVoiceIcon()
                Text(
                    text = "AI 장사 도우미",
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 36.sp,
                )
                // weight(1f) gives the hint all the width left after the icon, title and button.
                // This pushes the button to the end of the row, and the hint wraps if space runs
                // short.
                Text(
                    text = "궁금한 건 그냥 말로 물어보세요. \"외상 얼마 남았어?\"",
                    modifier = Modifier.weight(1f),
                    color = EntryBannerMuted,
                    fontSize = 21.sp,
                    lineHeight = 32.sp,
                )
                StartupVoiceButton(onVoiceAssistant = onVoiceAssistant)
            }
        } else {
            // The narrow version puts the icon and title on one row, the hint below them, and a
            // full-width button at the bottom, with 16dp between each part.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    StartupVoiceIcon()
                    Text(
                        text = "AI 장사 도우미",
                        color = Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 36.sp,
                    )
                }
                // The hint here is 1sp smaller than in the wide row, with a matching line height.
                Text(
                    text = "궁금한 건 그냥 말로 물어보세요. \"외상 얼마 남았어?\"",
                    color = EntryBannerMuted,
                    fontSize = 20.sp,
                    lineHeight = 30.sp,
                )
                StartupVoiceButton(onVoiceAssistant = onVoiceAssistant, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun StartupVoiceIcon() {
    // A translucent white tile: 14% alpha over the dark banner, behind a white microphone icon.
    Surface(
        modifier = Modifier.size(64.dp),
        shape = RoundedCornerShape(18.dp),
        color = Color.White.copy(alpha = 0.14f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Mic, contentDescription = null, tint = Color.White, modifier = Modifier.size(32.dp))
        }
    }
}

@Composable
private fun StartupVoiceButton(
    onVoiceAssistant: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only contentColor is overridden, so the button keeps OutlinedButton's default container and
    // the banner color shows through. The 60% white border outlines it on the dark background.
    OutlinedButton(
        onClick = onVoiceAssistant,
        modifier = modifier
            .heightIn(min = 64.dp)
            .testTag("startup-entry-voice"),
        shape = CircleShape,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = Color.White,
        ),
        border = BorderStroke(2.dp, Color.White.copy(alpha = 0.6f)),
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 12.dp),
    ) {
        Text(text = "말로 물어보기", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The color palette shared by every composable in this file. These values are private here, so
 * other screens do not pick them up.
 */
private val EntryBackground = Color(0xFFF5F4F0)
private val EntryText = Color(0xFF121A2B)
private val EntryMuted = Color(0xFF424D61)
private val EntryBlue = Color(0xFF1D4FD8)
private val EntryBrown = Color(0xFF7A4100)
private val EntryGreen = Color(0xFF1B5E20)
private val EntryBanner = Color(0xFF0B2A73)
private val EntryBannerMuted = Color(0xFFD6DFF7)
private val EntryOutline = Color(0xFF76808F)
/**
 * Used only as the notification badge's container color, with white text on top.
 */
private val EntryBadge = Color(0xFFB42318)
