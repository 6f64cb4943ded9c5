/*
 * Builds a share file for one export request. TAX_PDF requests load a stored tax snapshot through
 * LocalTaxApi and write the income or general form; other requests export the ledger's from–to
 * range as PDF, XLSX or CSV.
 */
package com.valtavia.daybook.ui

import android.content.Context
import android.net.Uri

import com.valtavia.daybook.data.IncomeTaxFormPdf
import com.valtavia.daybook.data.LedgerCsv
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerPdf
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LedgerXlsx
import com.valtavia.daybook.data.TaxFormPdf
import com.valtavia.daybook.network.LocalTaxApi

import org.json.JSONObject

/** Writes the requested ledger export or tax form to a shareable file and returns its Uri. */
class ExportShareFile(private val request: JSONObject, private val database: LedgerDatabase, private val context: Context, private val repository: LedgerRepository, private val format: String) {
    suspend fun build(): Uri {
        if (request.getString("type") == "TAX_PDF") {
            val local = LocalTaxApi(database)
            // requireNotNull throws if the snapshot lookup returns null; missing JSON keys throw
            // JSONException.
            val detail = requireNotNull(local.handle("/api/v1/tax/snapshots/" + request.getString("snapshot_id"), "GET", null))
            return if (request.getString("kind") == "INCOME_FORM") IncomeTaxFormPdf.writeShareFile(context, detail) else TaxFormPdf.writeShareFile(context, detail)
        }
        val snapshot = repository.exportSnapshot(request.getString("from"), request.getString("to"))
        // Any format other than exactly PDF or XLSX falls back to CSV; format is ignored for
        // TAX_PDF.
        return when (format) {
            "PDF" -> LedgerPdf.writeShareFile(context, snapshot)
            "XLSX" -> LedgerXlsx.writeShareFile(context, snapshot)
            else -> LedgerCsv.writeShareFile(context, snapshot)
        }
    }
}
