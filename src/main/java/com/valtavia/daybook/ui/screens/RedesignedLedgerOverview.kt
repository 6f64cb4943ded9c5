package com.valtavia.daybook.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LedgerSummary
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.components.figmaPagePadding
import com.valtavia.daybook.ui.components.readableWon
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun RedesignedHomeScreen(
    summary: LedgerSummary,
    recent: List<LedgerActivity>,
    repo: LedgerRepository,
    canWrite: Boolean,
    documents: List<DocumentEntity>,
    navigate: (Page) -> Unit,
    open: (SheetAction) -> Unit,
) {
    val navigation = LocalExtraScreenNavigation.current
    val selected = remember { mutableStateOf<LedgerActivity?>(null) }
    val showingAllLedger = remember { mutableStateOf(false) }
    val allActivities by repo.allActivities.collectAsState(initial = emptyList())
    val balances = repo.balances.collectAsState(initial = emptyList())
    val currentEvidenceRecords by repo.effectiveEvidenceRecords.collectAsState(initial = emptyList())
    // associateBy keeps the last record for a repeated documentId, so later records win.
    val evidenceByDocumentId = currentEvidenceRecords.associateBy { it.documentId }

    // Replaces the evidence type with the latest one recorded for the activity's document, if any.
    fun currentEvidence(activity: LedgerActivity): LedgerActivity = activity.copy(
        evidenceType = evidenceByDocumentId[activity.id.removePrefix("D:")]?.evidenceType?.name
            ?: activity.evidenceType
    )

    val activities = allActivities.map { activity -> currentEvidence(activity) }
    val monthToDate = monthToDateExpenseSummary(documents, currentEvidenceRecords, currentBusinessDate())

    if (showingAllLedger.value) {
        // Registered only while the full ledger is shown, so back returns to the home list instead
        // of leaving the screen.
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
    // Drawn after both branches so the detail overlays either the home list or the full ledger,
    // and the selection stays open when switching between them.
    selected.value?.let { activity ->
        val document = documents.firstOrNull { "D:${it.id}" == activity.id }
        LedgerActivityDetail(activity, document, repo, canWrite, { selected.value = null }) { action ->
            sheetActionHandler(open, selected, action)
        }
    }
}

/**
 * Expects an ISO yyyy-MM-dd string. Anything unparseable is shown unchanged rather than failing.
 */
fun overviewDate(value: String): String = runCatching {
    LocalDate.parse(value).format(DateTimeFormatter.ofPattern("M월 d일 (E)", Locale.KOREAN))
}.getOrDefault(value)

/**
 * A null amount shows a prompt to check it rather than zero.
 */
fun overviewMoney(amount: Long?): String = amount?.let(::readableWon) ?: "금액 확인 필요"
