package com.valtavia.daybook.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * VatLedgerBasis keeps each count of unknown, unreviewed or unmapped items beside its amount, so
 * totals and pending review stay together.
 */
class LocalTaxApi {

    // VAT ledger totals with the items still awaiting review and the mapped form fields
    private data class VatLedgerBasis(
        val outputVat: Long,
        val eligibleInputVat: Long,
        val salesSupply: Long,
        val purchaseSupply: Long,
        val exemptSales: Long,
        val unknownCount: Int,
        val unknownGross: Long,
        val unreviewedCount: Int,
        val unreviewedGross: Long,
        val formMappingUnresolvedCount: Int,
        val formMappingUnresolvedAmount: Long,
        val formFields: JSONObject,
        val reviewItems: JSONArray,
        val fingerprintRows: JSONArray
    )
}
