/*
 * Renders one customer list entry as two siblings: a column with the name and a muted phone/note
 * line, and an edit button that sends SheetAction.Customer with the item to onSheet. Both siblings
 * take the same modifier, and the caller's layout decides how they are placed.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.ui.theme.textMuted

@Composable
internal fun CreditCustomerItem(
    item: CustomerListItem,
    onSheet: (SheetAction) -> Unit,
    modifier: Modifier,
) {
    Column(modifier = modifier) {
        Text(item.name)
        // listOfNotNull drops a null phone or note, so a phone with no note shows just the phone
        // without a separator, and both null yields an empty string that ifBlank replaces with the
        // placeholder.
        val info = listOfNotNull(item.phone, item.note).joinToString(" · ")
        Text(
            text = info.ifBlank { "연락처·메모 없음" },
            color = textMuted,
            fontSize = 12.sp,
        )
    }
    // While item.pending is true, the button is disabled and shows the syncing label.
    TextButton(
        onClick = { onSheet(SheetAction.Customer(item)) },
        modifier = modifier.heightIn(min = 48.dp),
        enabled = !item.pending,
    ) { Text(if (item.pending) "동기화 중" else "수정") }
}
