package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.network.PaymentRequestEventInfo
import com.valtavia.daybook.ui.components.FigmaCard

/**
 * Renders one customer-history card per index. The first Triple component is never read. The whole
 * evidence map is passed to every card.
 */
private class CustomerHistoryTripleItem(
    private val items: List<Triple<*, LedgerActivity, PaymentRequestEventInfo>>,
    private val evidenceByDocument: Map<String, List<RequestEvidenceInfo>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items; anything else throws IndexOutOfBoundsException.
        val (_, activity, eventInfo) = items[index]
        FigmaCard(Modifier.fillMaxWidth(), 24.dp) {
            CustomerHistoryCardContent(
                activity = activity,
                paymentEventInfo = eventInfo,
                evidenceByDocument = evidenceByDocument,
            )
        }
    }
}
