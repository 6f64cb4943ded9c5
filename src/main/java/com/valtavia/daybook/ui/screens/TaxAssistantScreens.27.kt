package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shows a label and its value side by side in a row, or stacked in a column when the width is
// narrow or the font scale is large.
@Composable
private fun AssistantSeriesValueRow(label: String, value: String) {
    // The top padding leaves maxWidth untouched, so the 360 dp check sees the full width given to
    // this row.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
        // Either condition alone switches to stacking, and 1.3 itself counts, so a 400 dp row at
        // font scale 1.3 still stacks.
        if (
            maxWidth < 360.dp ||
            LocalDensity.current.fontScale >= 1.3f
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(label)
                Text(value, modifier = Modifier.padding(top = 2.dp), fontWeight = FontWeight.SemiBold)
            }
        } else {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(label)
                Text(value, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
