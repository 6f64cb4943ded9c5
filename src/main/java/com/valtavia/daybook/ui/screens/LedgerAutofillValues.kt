package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.TaxCategory

/**
 * Defaults describe an empty sale form. Typed amounts stay strings, but the split amounts start
 * null, so "not set" differs from zero.
 */
data class LedgerAutofillValues(
    val entryKind:DocumentKind=DocumentKind.SALE, val customerName:String="", val selectedCustomerId:String?=null, val itemLabel:String="", val grossAmount:String="", val initialReceiptAmount:String="", val paymentMethod:PaymentMethod?=null, val expenseBucket:ExpenseBucket?=null, val memo:String="", val evidenceType:EvidenceType=EvidenceType.NONE, val taxCategory:TaxCategory=TaxCategory.UNKNOWN, val supplyAmount:Long?=null, val vatAmount:Long?=null, val exemptAmount:Long?=null, val taxRuleVersion:String?=null, val legacyTransferAllowed:Boolean=false,
)
