package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.network.ActivationCardGroupingVisualTransformation
import com.valtavia.daybook.network.ActivationCardInputPolicy
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.theme.textMuted

@Composable
fun ActivationCardScreen(message: String?, busy: Boolean, register: (String) -> Unit) {
    // imePadding comes before verticalScroll, so the scroll viewport shrinks above the on-screen
    // keyboard and the card field can still be scrolled into view.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Plain remember rather than rememberSaveable keeps the card number out of saved instance
        // state, so it does not survive a configuration change.
        val input = remember { mutableStateOf("") }
        // Drop the entered card number when the screen leaves composition.
        DisposableEffect(Unit) { onDispose { input.setInput("") } }
        AppCard(Modifier.widthIn(max = 620.dp).fillMaxWidth().padding(12.dp)) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("태블릿 등록", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("동봉된 등록 카드를 입력하면 이 태블릿을 안전하게 등록합니다. 인터넷 연결이 필요합니다.", color = textMuted)
                // The field and the button's enabled check both use this one read, so they always
                // see the same value.
                val currentInput = input.value
                SensitiveTokenField(
                    value = currentInput,
                    onValueChange = { input.setInput(ActivationCardInputPolicy.updateEntry(it)) },
                    label = "20자리 등록 카드",
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = ActivationCardGroupingVisualTransformation,
                    masked = true,
                )
                Text(
                    "XXXX-XXXX-XXXX-XXXX-XXXX 형식입니다. 카드 번호는 기기에 저장하지 않습니다.",
                    color = textMuted,
                    fontSize = 12.sp,
                )
                // A null message shows no error line.
                message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The button stays disabled while a registration is running or the current entry
                // fails isValid.
                Button(onClick = { onRegisterClick(register, input) }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !busy && ActivationCardInputPolicy.isValid(currentInput)) {
                    Text(if (busy) "등록 중…" else "이 태블릿 등록")
                }
            }
        }
    }
}
