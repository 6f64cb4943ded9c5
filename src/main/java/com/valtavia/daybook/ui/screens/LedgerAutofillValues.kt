/*
 * Holds immutable values for autofilling a ledger entry; defaults describe a blank sale with no
 * payment method, bucket or evidence, an unknown tax category, and no transfer.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.TaxCategory

/**
 * Amounts entered by hand stay raw strings, while supply, vat and exempt are nullable Longs that
 * stay unset by default.
 */
data class LedgerAutofillValues(
    val entryKind:DocumentKind=DocumentKind.SALE, val customerName:String="", val customerId:String?=null, val itemLabel:String="", val grossAmount:String="", val initialPayment:String="", val paymentMethod:PaymentMethod?=null, val bucket:ExpenseBucket?=null, val memo:String="", val evidenceType:EvidenceType=EvidenceType.NONE, val category:TaxCategory=TaxCategory.UNKNOWN, val supply:Long?=null, val vat:Long?=null, val exempt:Long?=null, val ruleVersion:String?=null, val isTransfer:Boolean=false,
)
