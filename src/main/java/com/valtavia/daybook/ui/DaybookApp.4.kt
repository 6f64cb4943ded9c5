/*
 * Picks one screen composable for the current Page and hands it only the slice of ledger data,
 * repositories, sync status and session details that screen uses. Screens never switch pages
 * themselves: they call navigate with a target Page, or open with a SheetAction, and the caller
 * reacts to those. The evidence callback for the VAT, FORM and INCOME branches comes from
 * localExtraScreenNavigation.current, so it follows the nearest provider above this call.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.Composable
import com.valtavia.daybook.data.CollectionRecord
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LedgerSummary
import com.valtavia.daybook.data.OpeningAccount
import com.valtavia.daybook.data.PendingChangeEntity
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.data.RecurringTemplateCreateRepository
import com.valtavia.daybook.data.SyncStateEntity
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.UserSessionSnapshot
import com.valtavia.daybook.ui.screens.IncomeTaxFormWorkspace
import com.valtavia.daybook.ui.screens.IncomeTaxFormWorkspaceState
import com.valtavia.daybook.ui.screens.JoytaxVatPreviewState
import com.valtavia.daybook.ui.screens.JoytaxVatPreviewWorkspace
import com.valtavia.daybook.ui.screens.ProductToolsScreen
import com.valtavia.daybook.ui.screens.RedesignedCreditScreen
import com.valtavia.daybook.ui.screens.RedesignedExpensesScreen
import com.valtavia.daybook.ui.screens.RedesignedHomeScreen
import com.valtavia.daybook.ui.screens.RedesignedSettingsScreen
import com.valtavia.daybook.ui.screens.SalesScreen
import com.valtavia.daybook.ui.screens.SheetAction
import com.valtavia.daybook.ui.screens.TaxFormScreen
import com.valtavia.daybook.ui.screens.TaxFormWorkspaceState
import com.valtavia.daybook.ui.screens.AssistantScreen
import com.valtavia.daybook.ui.screens.localExtraScreenNavigation

// Routes the selected page to its screen.
@Composable
private fun PageContent(
  api: DaybookApi,
  page: Page,
  taxFormState: TaxFormWorkspaceState,
  incomeTaxFormState: IncomeTaxFormWorkspaceState,
  vatPreviewState: JoytaxVatPreviewState,
  summary: LedgerSummary,
  balances: List<CustomerBalance>,
  recent: List<LedgerActivity>,
  sales: List<DocumentEntity>,
  expenses: List<DocumentEntity>,
  customers: List<CustomerListItem>,
  openings: List<OpeningAccount>,
  collections: List<CollectionRecord>,
  failed: List<PendingChangeEntity>,
  repo: LedgerRepository,
  attachmentRepo: ReceiptAttachmentRepository,
  recurringTemplateRepo: RecurringTemplateCreateRepository,
  secureStore: SecureSessionStore,
  recoveryScopeKey: String,
  canWrite: Boolean,
  pending: Int,
  syncState: SyncStateEntity?,
  syncError: String?,
  enrollment: EnrollmentSnapshot,
  identity: UserSessionSnapshot?,
  identityOffline: Boolean,
  logoutMessage: String?,
  requireLogin: (String) -> Unit,
  logout: () -> Unit,
  syncNow: () -> Unit,
  open: (SheetAction) -> Unit,
  navigate: (Page) -> Unit,
) {
  // The VAT, FORM and INCOME workspace state objects are parameters, so the caller owns them and
  // their contents do not depend on which branch is composed.
  when (page) {
    // Home receives one combined list with sales first, then expenses; for example, 3 sales and 2
    // expenses give a 5-item list. The list is rebuilt on every recomposition.
    Page.HOME ->
      RedesignedHomeScreen(summary, recent, repo, canWrite, sales + expenses, navigate, open)
    // Sales is the only page apart from Home that also reads the ledger summary.
    Page.SALES -> SalesScreen(summary, sales, repo, canWrite, open)
    // The receipt OCR action goes to the TOOLS page, where ProductToolsScreen gets the attachment
    // repository.
    Page.EXPENSES ->
      RedesignedExpensesScreen(expenses, repo, canWrite, onReceiptOcr = { navigate(Page.TOOLS) }, open)
    // Credit is the only ledger page that gets the api and recoveryScopeKey along with the
    // repository.
    Page.CREDIT ->
      RedesignedCreditScreen(balances, openings, collections, customers, repo, api, canWrite, recoveryScopeKey, open)
    // From VAT, the filing-drafts link goes to FORM and the ledger link goes to INCOME.
    Page.VAT ->
      JoytaxVatPreviewWorkspace(
        api = api,
        onEvidence = localExtraScreenNavigation.current.onEvidence,
        onOpenFilingDrafts = { navigate(Page.FORM) },
        onOpenLedger = { navigate(Page.INCOME) },
        state = vatPreviewState,
      )
    // The FORM ledger link goes to SALES, not to INCOME as it does on the VAT page.
    Page.FORM ->
      TaxFormScreen(
        api = api,
        state = taxFormState,
        onEvidence = localExtraScreenNavigation.current.onEvidence,
        onOpenLedger = { navigate(Page.SALES) },
      )
    // INCOME gets no navigation callback, so it can only leave through onEvidence or the caller.
    Page.INCOME ->
      IncomeTaxFormWorkspace(
        api = api,
        onEvidence = localExtraScreenNavigation.current.onEvidence,
        state = incomeTaxFormState,
      )
    // The assistant gets navigate directly, plus requireLogin, which takes a String.
    Page.AI -> AssistantScreen(api, navigate, requireLogin)
    // Tools shares the same syncNow as Settings. canWrite is passed on here as canWriteLedger, and
    // sheet requests are forwarded to open.
    Page.TOOLS ->
      ProductToolsScreen(
        api = api,
        attachmentRepo = attachmentRepo,
        recurringTemplateRepo = recurringTemplateRepo,
        canWriteLedger = canWrite,
        secureStore = secureStore,
        recoveryScopeKey = recoveryScopeKey,
        onSyncNow = syncNow,
        openAddSheet = { open(it) },
      )
    // Settings shows the pending change count and the failed pending changes, the last sync state
    // and error, and the enrollment and identity snapshots. Logout and manual sync go back to the
    // caller.
    Page.SETTINGS ->
      RedesignedSettingsScreen(
        pending = pending,
        failed = failed,
        syncState = syncState,
        syncError = syncError,
        enrollment = enrollment,
        pendingPermission = null,
        repo = repo,
        api = api,
        customers = customers,
        canWriteLedger = canWrite,
        identity = identity,
        identityOffline = identityOffline,
        logoutMessage = logoutMessage,
        logout = logout,
        onProductPermissionSkip = { _, _ -> },
        onProductPermissionRetry = {},
        onSync = syncNow,
        onOpenSheet = open,
      )
  }
}
