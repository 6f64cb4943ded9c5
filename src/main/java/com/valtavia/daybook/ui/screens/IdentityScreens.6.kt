package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.ui.theme.textMuted

/**
 * Shows the entry fields for whichever mode entry is in, and lets the user switch modes by setting
 * entry.mode. Switching does not clear shortCode or the legacy values here.
 */
@Composable
fun ProvisioningEntryFields(
    entry: ProvisioningEntryState,
    modifier: Modifier = Modifier,
    allowLegacyTicket: Boolean = true,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Any mode other than SHORT_CODE falls to the legacy-ticket branch below.
        if (entry.mode == ProvisioningEntryMode.SHORT_CODE) {
            SensitiveTokenField(
                value = entry.shortCode,
                onValueChange = entry::updateShortCode,
                label = "8자리 연결 코드",
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = ShortCodeGroupingVisualTransformation,
                true,
            )
            Text(
                text = "회사 화면의 코드를 XXXX-XXXX 형식으로 입력하세요. O/I/L은 0/1로 자동 보정됩니다.",
                color = textMuted,
                fontSize = 12.sp,
            )
            // This flag only hides the way into legacy mode. If entry.mode is already
            // LEGACY_TICKET, the legacy fields and the way back still show.
            if (allowLegacyTicket) {
                TextButton(
                    onClick = { entry.mode = ProvisioningEntryMode.LEGACY_TICKET },
                    modifier = Modifier.align(Alignment.End),
                ) {
                    Text("기존 10분 티켓 사용")
                }
            }
        } else {
            Text(
                text = "예전에 발급받아 아직 만료되지 않은 티켓만 사용할 수 있습니다.",
                color = textMuted,
                fontSize = 12.sp,
            )
            SensitiveTokenField(
                value = entry.legacyTicket,
                onValueChange = entry::updateLegacyTicket,
                label = "기존 10분 출고 티켓",
                modifier = Modifier.fillMaxWidth(),
            )
            // Autocorrect is off so the keyboard does not rewrite asset tags or serial numbers.
            OutlinedTextField(
                value = entry.legacyAssetReference,
                onValueChange = entry::updateLegacyAssetReference,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("자산 태그/S/N 선택값") },
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                singleLine = true,
            )
            TextButton(
                onClick = { entry.mode = ProvisioningEntryMode.SHORT_CODE },
                modifier = Modifier.align(Alignment.End),
            ) {
                Text("8자리 코드로 전환")
            }
        }
    }
}
