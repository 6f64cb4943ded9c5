/*
 * Turns ledger data into notices and shows them on a filterable notifications screen.
 * ledgerNotices builds the list from customer balances, expense documents with their evidence,
 * records whose tax category is unknown and failed pending changes. Each notice gets an id that
 * embeds the version, revision or status it was built from. rememberNoticeReadState keeps read ids
 * per scope in SharedPreferences. LedgerNotificationsScreen takes the read ids as a parameter and
 * writes changes through LocalLedgerNoticeNavigation's onMarkRead, so its read view changes only
 * once the caller passes an updated set back in.
 */
package com.valtavia.daybook.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.R
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.EffectiveDocumentEvidence
import com.valtavia.daybook.data.EvidenceReviewStatus
import com.valtavia.daybook.data.PendingChangeEntity
import com.valtavia.daybook.ui.components.EmptyState
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.LegacyUi06Preferences
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong

/**
 * Value read by composables that have no provider above them. Because this is a
 * staticCompositionLocalOf, changing the provided value recomposes the whole providing subtree
 * rather than only the readers.
 */
val LocalExtraScreenNavigation = staticCompositionLocalOf { ExtraScreenNavigation() }

/** The notices, their read state and the notification opener of the signed-in ledger. */
internal val LocalLedgerNoticeNavigation = staticCompositionLocalOf {
    // Fallback used when nothing provides a value. It holds empty collections and two no-op
    // callbacks.
    LedgerNoticeNavigation("", emptyList(), emptySet(), {}, {})
}

/**
 * Builds notices in a fixed order: credit, then evidence, then at most one tax notice, then sync.
 * Ids carry versions, revisions, the hashed document set or the status, so a change to the source
 * data yields a new id. A read mark stored under the old id then no longer matches, and the notice
 * shows as unread again.
 */
fun ledgerNotices(
    balances: List<CustomerBalance>,
    documents: List<DocumentEntity>,
    evidence: List<EffectiveDocumentEvidence>,
    failed: List<PendingChangeEntity>,
): List<LedgerNotice> = buildList {
    // Only customers who still owe money get a notice, largest balance first. sortedByDescending
    // is stable, so equal balances keep their input order. For example, balances 5000, 0 and 12000
    // give two notices, 12000 then 5000.
    balances.filter { it.balance > 0 }.sortedByDescending { it.balance }.forEach { customer ->
        add(
            LedgerNotice(
                id = "credit:${customer.customerId}:${customer.receivablesVersion}",
                category = LedgerNoticeCategory.CREDIT,
                title = "${customer.customerName} 외상 확인",
                message = "남은 외상 ${readableWon(customer.balance)}을 확인해 주세요.",
            ),
        )
    }
    // When several evidence rows share a documentId, associateBy keeps the last one.
    val evidenceById = evidence.associateBy { it.documentId }
    documents.filter {
        // Each document is measured against the full list. A null remaining amount falls back to
        // 1, so a document whose remainder can't be computed still counts as outstanding.
        it.kind == DocumentKind.EXPENSE && (remainingDocumentAmount(it, documents) ?: 1L) > 0L
    }.filter { document ->
        val current = evidenceById[document.id]
        // A notice is needed when the document has no evidence row at all or its evidence is still
        // UNREVIEWED. Any other review status suppresses the notice.
        current == null || current.reviewStatus == EvidenceReviewStatus.UNREVIEWED
    }.forEach { document ->
        val current = evidenceById[document.id]
        // With no evidence row, current is null and the id ends in "null". Adding evidence later
        // therefore changes the id.
        add(
            LedgerNotice(
                id = "proof:${document.id}:${current?.revision}",
                category = LedgerNoticeCategory.EVIDENCE,
                title = "증빙 확인이 필요해요",
                message = "${document.businessDate} · ${document.memo.ifBlank { "지출" }} · ${overviewMoney(remainingDocumentAmount(document, documents))}",
            ),
        )
    }
    // Sales and expenses are pooled into one notice rather than one per record. takeIf drops the
    // notice entirely when no record qualifies.
    documents.filter { document ->
        (document.kind == DocumentKind.SALE || document.kind == DocumentKind.EXPENSE) &&
            document.taxCategory == "UNKNOWN" &&
            (remainingDocumentAmount(document, documents) ?: 1L) > 0L
    }.takeIf { it.isNotEmpty() }?.let { rows ->
        add(
            LedgerNotice(
                id = "tax:${rows.map { it.id }.sorted().joinToString(",").hashCode()}",
                category = LedgerNoticeCategory.TAX,
                title = "세금 구분을 확인해 주세요",
                message = "세금 구분이 미확인인 기록 ${rows.size}건이 있습니다. 세금 미리보기에서 계산 범위를 확인해 주세요.",
            ),
        )
    }
    // Every entry in failed becomes its own notice. Filtering by status is left to the caller. The
    // status is part of the id, so a status change re-raises the notice.
    failed.forEach { change ->
        add(
            LedgerNotice(
                id = "sync:${change.mutationId}:${change.status}",
                category = LedgerNoticeCategory.SYNC,
                title = "저장 결과 확인이 필요해요",
                message = "설정에서 동기화 상태와 다시 처리할 기록을 확인해 주세요.",
            ),
        )
    }
}

/**
 * Returns the current read ids and a setter. The setter replaces the stored set rather than
 * merging, so callers must pass the union of the old ids and any new ones.
 */
@Composable
fun rememberNoticeReadState(scopeKey: String): Pair<Set<String>, (Set<String>) -> Unit> {
    val context = LocalContext.current
    val preferences = remember(context) {
        context.getSharedPreferences("daybook-notice-read-v1", Context.MODE_PRIVATE)
    }
    // Read ids are stored per scope under the SHA-256 hex digest of the scope key.
    val namespace = remember(scopeKey) {
        // Each of the 32 digest bytes is formatted as two lowercase hex digits, giving a
        // 64-character key. Formatter renders negative bytes as unsigned values.
        java.security.MessageDigest.getInstance("SHA-256")
            .digest(scopeKey.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
    // Keyed on namespace, so switching scope rereads the stored set, while recompositions within
    // one scope keep the in-memory state.
    val readState = remember(namespace) {
        // toSet copies the set, so later state changes never touch the instance SharedPreferences
        // returned. A missing key yields an empty set.
        mutableStateOf(preferences.getStringSet(namespace, emptySet())?.toSet().orEmpty())
    }
    val read = readState.value
    // Remembered so the setter keeps one identity across recompositions and only changes with the
    // preferences, namespace or state holder.
    val markRead = remember(preferences, namespace, readState) {
        { ids: Set<String> ->
            readState.value = ids
            // State is updated first so the UI reflects the change at once, while apply writes to
            // disk asynchronously.
            preferences.edit().putStringSet(namespace, ids).apply()
        }
    }
    return read to markRead
}

/**
 * The notices with their read state: readIds are the dismissed notice ids of the caller. A read
 * mark goes through LocalLedgerNoticeNavigation's onMarkRead, which stores the whole set. Opening a
 * notice hands it to onNotice and its category to onOpenCategory; system back calls onBack, as the
 * back arrow does.
 */
@Composable
fun LedgerNotificationsScreen(
    notifications: List<LedgerNotice>,
    dismissedNotifications: Set<String>,
    onNotice: (LedgerNotice) -> Unit,
    onBack: () -> Unit,
    onOpenCategory: (LedgerNoticeCategory) -> Unit,
    legacyNoticeStatePresentOverride: Boolean? = null,
    onSettings: (() -> Unit)? = null,
) {
    val notices = notifications
    val readIds = dismissedNotifications
    // Marks go out through the composition local. readIds stays whatever the caller passed until
    // it recomposes this screen with a new set.
    val onMarkRead = LocalLedgerNoticeNavigation.current.onMarkRead
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // An explicit override wins. Otherwise the check runs once per context and is false when there
    // is no active legacy scope.
    val legacyNoticeStatePresent = legacyNoticeStatePresentOverride ?: remember(context) {
        LegacyUi06Preferences(context).let { legacy ->
            legacy.activeScope()?.let(legacy::hasNoticeState) == true
        }
    }
    // Filter choices live only in composition: null means all categories, and showRead switches
    // between unread and read.
    var category by remember { mutableStateOf<LedgerNoticeCategory?>(null) }
    var showRead by remember { mutableStateOf(false) }
    // The read filter splits notices into two disjoint groups, so each notice appears under
    // exactly one of the two read chips.
    val visible = notices.filter { notice ->
        (category == null || notice.category == category) &&
            (if (showRead) notice.id in readIds else notice.id !in readIds)
    }
    // Counted over all notices, ignoring the category filter. The banner and the enabled state of
    // mark-all use this count.
    val unreadCount = notices.count { notice -> notice.id !in readIds }
    val chipColors = FilterChipDefaults.filterChipColors(
        selectedContainerColor = brandBlue,
        selectedLabelColor = Color.White,
    )
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 32.dp, top = 16.dp, end = 32.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // From 760dp the title and category chips share one row; narrower layouts stack
                // them.
                if (maxWidth >= 760.dp) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        NoticeTitle(onBack)
                        NoticeCategoryFilters(category, { category = it }, chipColors)
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        NoticeTitle(onBack)
                        NoticeCategoryFilters(category, { category = it }, chipColors)
                    }
                }
            }
        }
        item {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = Color(0xFF0B2A73),
                shadowElevation = 4.dp,
                modifier = Modifier.fillMaxWidth().heightIn(min = 190.dp),
            ) {
                Column(Modifier.padding(horizontal = 48.dp, vertical = 32.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("확인할 알림", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Medium, lineHeight = 32.sp)
                    Text("${unreadCount}가지", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold, lineHeight = 48.sp)
                    Text("외상·증빙·세금 구분과 저장 상태를 현재 장부에서 확인해요.", color = Color(0xFFD6DFF7), fontSize = 20.sp, lineHeight = 30.sp)
                }
            }
        }
        // The notice only tells the user that old read marks were kept apart. Nothing here moves
        // or reads them.
        if (legacyNoticeStatePresent) {
            item {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                    tonalElevation = 0.dp,
                ) {
                    Text(
                        "이전 앱의 읽음 기록을 이 장부로 이동할 수 없습니다. 보관용으로 분리해 두었습니다.",
                        modifier = Modifier.padding(18.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        item {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Below 680dp the read chips and the mark-all button stack vertically.
                if (maxWidth >= 680.dp) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        NoticeReadFilters(showRead = showRead, onChanged = { showRead = it }, chipColors = chipColors)
                        // Marks every notice, not just the visible ones. For example, with the TAX
                        // filter active and unread CREDIT notices present, those are marked read
                        // too.
                        TextButton(onClick = { onMarkRead(readIds + notices.map { it.id }) }, enabled = unreadCount > 0) {
                            Text("모두 읽음", fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
                        }
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        NoticeReadFilters(showRead = showRead, onChanged = { showRead = it }, chipColors = chipColors)
                        TextButton(onClick = { onMarkRead(readIds + notices.map { it.id }) }, enabled = unreadCount > 0) {
                            Text("모두 읽음", fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
                        }
                    }
                }
            }
        }
        // The empty message matches the read tab in use. It also appears when a category filter
        // leaves nothing to show.
        if (visible.isEmpty()) item { EmptyState(if (showRead) "확인한 알림이 없습니다." else "새로 확인할 알림이 없습니다.", Modifier.fillMaxWidth()) }
        // LazyColumn requires keys to be unique, so ledgerNotices must never produce two notices
        // with the same id.
        items(visible, key = { it.id }) { notice ->
            NoticeCard(notice) {
                // Marked read before navigating, so the notice is already recorded when the target
                // screen opens.
                // 알림을 읽음으로 표시한 뒤 해당 분류로 이동한다.
                onMarkRead(readIds + notice.id)
                // After the read mark, the notice itself goes out first, then its category, so
                // onOpenCategory runs last.
                onNotice(notice)
                onOpenCategory(notice.category)
            }
        }
        // The settings button is added only when a handler is given.
        onSettings?.let { open ->
            item {
                OutlinedButton(onClick = open, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), shape = RoundedCornerShape(14.dp)) { Text("표시 설정") }
            }
        }
    }
}

/**
 * Header with a back arrow that calls the same onBack as system back, plus a bell tile and title.
 * Both images are decorative and have no content description.
 */
@Composable
private fun NoticeTitle(onBack: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack, modifier = Modifier.heightIn(min = 56.dp), contentPadding = PaddingValues(horizontal = 8.dp)) {
            Image(painterResource(R.drawable.figma_notice_back_arrow), null, Modifier.size(24.dp))
        }
        Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFFE4EBFC), modifier = Modifier.size(56.dp, 64.dp)) {
            Box(contentAlignment = Alignment.Center) { Image(painterResource(R.drawable.figma_notice_bell), null, Modifier.size(34.dp), contentScale = ContentScale.Fit) }
        }
        Column {
            Text("알림", color = textStrong, fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 40.sp)
            Text("현재 장부에서 확인할 일을 모았어요.", color = textMuted, fontSize = 18.sp, lineHeight = 26.sp)
        }
    }
}

/**
 * One "all" chip mapped to null, then one chip per category in enum declaration order. FlowRow
 * wraps the chips onto new lines when space runs out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NoticeCategoryFilters(category: LedgerNoticeCategory?, onSelected: (LedgerNoticeCategory?) -> Unit, chipColors: SelectableChipColors) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(selected = category == null, onClick = { onSelected(null) }, label = { Text("전체", fontSize = 20.sp, lineHeight = 32.sp) }, modifier = Modifier.heightIn(min = 52.dp), colors = chipColors)
        LedgerNoticeCategory.entries.forEach { item ->
            FilterChip(selected = category == item, onClick = { onSelected(item) }, label = { Text(item.label, fontSize = 20.sp, lineHeight = 32.sp) }, modifier = Modifier.heightIn(min = 52.dp), colors = chipColors)
        }
    }
}

/**
 * Both chips are driven by one Boolean, so exactly one of them is selected at any time.
 */
@Composable
private fun NoticeReadFilters(showRead: Boolean, onChanged: (Boolean) -> Unit, chipColors: SelectableChipColors) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        FilterChip(selected = !showRead, onClick = { onChanged(false) }, label = { Text("미확인", fontSize = 20.sp, lineHeight = 32.sp) }, colors = chipColors)
        FilterChip(selected = showRead, onClick = { onChanged(true) }, label = { Text("확인함", fontSize = 20.sp, lineHeight = 32.sp) }, colors = chipColors)
    }
}

/**
 * Both when expressions must cover every category. Adding a category fails to compile until both
 * gain a branch.
 */
@Composable
private fun NoticeCard(notice: LedgerNotice, onOpen: () -> Unit) {
    val iconBackground = when (notice.category) {
        LedgerNoticeCategory.CREDIT -> Color(0xFFFFF4E5)
        LedgerNoticeCategory.EVIDENCE -> Color(0xFFFFF4E5)
        LedgerNoticeCategory.TAX -> Color(0xFFE4EBFC)
        LedgerNoticeCategory.SYNC -> Color(0xFFF1F2F4)
    }
    val iconRes = when (notice.category) {
        LedgerNoticeCategory.CREDIT -> R.drawable.figma_notice_credit
        LedgerNoticeCategory.EVIDENCE -> R.drawable.figma_notice_proof
        LedgerNoticeCategory.TAX -> R.drawable.figma_notice_tax
        LedgerNoticeCategory.SYNC -> R.drawable.figma_notice_header
    }
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp, shadowElevation = 1.dp) {
        BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp)) {
            // From 680dp the open button sits at the row's end beside the text. Below that, the
            // message and a full-width button go under the icon and title.
            if (maxWidth >= 680.dp) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    NoticeMark(iconRes, iconBackground)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(notice.title, color = textStrong, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
                        Text(notice.message, color = textMuted, fontSize = 20.sp, lineHeight = 30.sp)
                        Text(notice.category.label, color = textMuted, fontSize = 18.sp, lineHeight = 26.sp)
                    }
                    Button(onClick = onOpen, modifier = Modifier.heightIn(min = 56.dp), shape = RoundedCornerShape(14.dp)) {
                        Text("열기", fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        NoticeMark(iconRes, iconBackground)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(notice.title, color = textStrong, fontSize = 23.sp, fontWeight = FontWeight.Bold, lineHeight = 31.sp)
                            Text(notice.category.label, color = textMuted, fontSize = 17.sp, lineHeight = 24.sp)
                        }
                    }
                    Text(notice.message, color = textMuted, fontSize = 19.sp, lineHeight = 29.sp)
                    Button(onClick = onOpen, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), shape = RoundedCornerShape(14.dp)) {
                        Text("열기", fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
                    }
                }
            }
        }
    }
}

/**
 * Square 64dp tile with a centred 34dp icon. The icon is decorative, with no content description.
 */
@Composable
private fun NoticeMark(iconRes: Int, background: Color) {
    Surface(shape = RoundedCornerShape(18.dp), color = background, modifier = Modifier.size(64.dp)) {
        Box(contentAlignment = Alignment.Center) {
            Image(painterResource(iconRes), null, Modifier.size(34.dp))
        }
    }
}
