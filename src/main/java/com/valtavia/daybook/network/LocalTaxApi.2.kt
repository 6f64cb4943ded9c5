package com.valtavia.daybook.network

import androidx.room.withTransaction
import com.valtavia.daybook.data.LedgerDatabase
import org.json.JSONObject

class LocalTaxApi(
    database: LedgerDatabase,
    incomeTaxForm: LocalIncomeTaxForm? = null,
    joytaxVatPreview: LocalJoytaxVatPreview? = null
) {
    private val db = database
    private val incomeForm = incomeTaxForm ?: LocalIncomeTaxForm(database)
    private val joytaxVatPreview = joytaxVatPreview ?: LocalJoytaxVatPreview()

    // Maps a request path and method to the matching tax handler; null when no route matches.
    suspend fun handle(path: String, method: String, body: String?): JSONObject? {
        // The query string is stripped only for route matching; the tax_year parameter is still
        // read from the full path.
        val route = path.substringBefore('?')
        if (!route.startsWith("/api/v1/tax/")) return null
        return when {
            route == "/api/v1/tax/vat/preview" && method == "POST" -> vatPreview(requireBody(body))
            // The calculation runs inside a Room transaction, so its database reads and writes
            // commit or roll back together.
            route == "/api/v1/tax/vat/joytax-preview" && method == "POST" -> db.withTransaction {
                joytaxVatPreview.calculate(requireBody(body))
            }
            route == "/api/v1/tax/vat/preview/draft" && method == "GET" -> taxFormDraft("draft:tax_vat_preview")
            route == "/api/v1/tax/vat/preview/draft" && method == "PUT" -> putTaxFormDraft(
                requireDraftBody(body), "draft:tax_vat_preview"
            )
            route == "/api/v1/tax/vat/form" && method == "POST" -> vatForm(requireBody(body))
            route == "/api/v1/tax/form/draft" && method == "GET" -> taxFormDraft()
            route == "/api/v1/tax/form/draft" && method == "PUT" -> putTaxFormDraft(requireDraftBody(body))
            route == "/api/v1/tax/income/form" && method == "POST" -> db.withTransaction {
                incomeForm.calculate(requireBody(body))
            }
            route == "/api/v1/tax/income/form/draft" && method == "GET" -> taxFormDraft("draft:tax_income_form")
            route == "/api/v1/tax/income/form/draft" && method == "PUT" -> putTaxFormDraft(
                requireDraftBody(body), "draft:tax_income_form"
            )
            route == "/api/v1/tax/income/estimate" && method == "POST" -> incomeEstimate(requireBody(body))
            route == "/api/v1/tax/income/ledger-input" && method == "GET" -> {
                // Defaults to 2026 when tax_year is absent; a non-numeric value makes toInt throw.
                val year = query(path)["tax_year"]?.toInt() ?: 2026
                incomeLedgerInput(year)
            }
            route == "/api/v1/tax/snapshots" && method == "POST" -> saveSnapshot(requireBody(body))
            route == "/api/v1/tax/snapshots" && method == "GET" -> JSONObject().put(
                "snapshots", sortedSnapshots(snapshotArchive())
            )
            // This is checked after the exact snapshot routes, so it only sees ids such as
            // "2025-VAT1". Ids with any other suffix fall through to null.
            method == "GET" && SNAPSHOT_ROUTE.matches(route) -> snapshot(route.substringAfterLast('/'))
            else -> null
        }
    }

    private companion object {
        val SNAPSHOT_ROUTE = Regex("""^/api/v1/tax/snapshots/(\d{4}-(?:VAT1|VAT2|VAT-Y|INFO|GENERAL|6L))$""")
    }
}
