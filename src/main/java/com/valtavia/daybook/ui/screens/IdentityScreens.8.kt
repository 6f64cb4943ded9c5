package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.network.SignupInviteInputPolicy
import com.valtavia.daybook.security.UserIdentityPolicy
import com.valtavia.daybook.ui.theme.textMuted

private enum class IdentityMode {
    LOGIN,
    SIGNUP,
}

@Composable
fun UserIdentityScreen(
    modifier: Modifier,
    isVerifying: Boolean,
    errorMessage: String?,
    onLogin: (String, String) -> Unit,
    onSignup: (String, String, String, String, String) -> Unit,
) {
    // Plain remember keeps these fields only while this composition lives, so typed values, the
    // secrets included, are gone after a configuration change or process death.
    var mode by remember { mutableStateOf(IdentityMode.LOGIN) }
    var inviteCode by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }

    // Secrets typed for one mode are dropped when switching to the other.
    fun clearModeSecrets() {
        inviteCode = ""
        password = ""
        confirmPassword = ""
    }

    Column(
        modifier = modifier.imePadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Together with the spacers below the subtitle and after the card, this splits the free
        // height into three equal gaps around the title block and the card.
        Spacer(Modifier.weight(1f))
        Text(
            text = "DayBook",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "매장의 매출을 기록하고 하루의 수입을 확인합니다",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.weight(1f))
        AppCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    if (mode == IdentityMode.LOGIN) "매장 사용자 로그인" else "첫 소유자 계정 만들기",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "승인된 기기와 같은 매장에 속한 사용자만 장부를 열 수 있습니다. 새 로그인과 가입에는 인터넷 연결이 필요합니다.",
                    color = textMuted,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = mode == IdentityMode.LOGIN,
                        onClick = {
                            if (mode != IdentityMode.LOGIN) {
                                // Secrets are cleared only on a real mode change, so tapping the
                                // already selected chip keeps what was typed. Email and name carry
                                // over between modes.
                                clearModeSecrets()
                                mode = IdentityMode.LOGIN
                            }
                        },
                        label = { Text("로그인") },
                    )
                    FilterChip(
                        selected = mode == IdentityMode.SIGNUP,
                        onClick = {
                            if (mode != IdentityMode.SIGNUP) {
                                clearModeSecrets()
                                mode = IdentityMode.SIGNUP
                            }
                        },
                        label = { Text("가입") },
                    )
                }
                if (mode == IdentityMode.SIGNUP) {
                    // Every keystroke is passed through the invite policy before it is stored. The
                    // grouping transformation changes only how the code is shown, not the stored
                    // value.
                    SensitiveTokenField(inviteCode, { inviteCode = SignupInviteInputPolicy.updateEntry(it) }, "12자리 점주 초대 코드", Modifier.fillMaxWidth(), InviteCodeGroupingVisualTransformation, true)
                    Text(
                        "관리자 화면의 코드를 XXXX-XXXX-XXXX 형식으로 입력하세요. O/I/L은 0/1로 자동 보정됩니다.",
                        color = textMuted,
                        fontSize = 12.sp,
                    )
                    OutlinedTextField(
                        value = displayName,
                        onValueChange = { displayName = it.take(120) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("점주 이름 (최대 20자)") },
                        singleLine = true,
                    )
                }
                // This result only controls whether the button is enabled. The email field itself
                // is not given the error.
                val emailError = UserIdentityPolicy.emailInputError(email)
                FullEmailField(email, { email = it }, enabled = !isVerifying)
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it.take(256) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (mode == IdentityMode.SIGNUP) "비밀번호 (12자 이상)" else "비밀번호") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                if (mode == IdentityMode.SIGNUP) {
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it.take(256) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("비밀번호 확인") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                }
                // The caller owns this message, so switching modes does not clear it.
                errorMessage?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // && binds tighter than ||, so signup needs a valid invite code, a non-blank name
                // and a non-empty confirmation together, while login needs only a valid email and
                // a non-empty password. Password length and equality are not checked here.
                val canSubmit = !isVerifying &&
                    emailError == null &&
                    password.isNotEmpty() &&
                    (
                        mode == IdentityMode.LOGIN ||
                            SignupInviteInputPolicy.isValid(inviteCode) &&
                            displayName.isNotBlank() &&
                            confirmPassword.isNotEmpty()
                        )
                Button(
                    onClick = {
                        if (mode == IdentityMode.LOGIN) {
                            onLogin(email, password)
                        } else {
                            // Both passwords are passed as typed. The arguments follow the order
                            // of the onSignup type.
                            onSignup(inviteCode, displayName, email, password, confirmPassword)
                        }
                    },
                    enabled = canSubmit,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                ) {
                    Text(
                        when {
                            // The verifying label wins over the mode label, so it shows in both
                            // modes while the button is disabled.
                            isVerifying -> "인증 중…"
                            mode == IdentityMode.LOGIN -> "로그인"
                            else -> "가입하고 시작"
                        },
                    )
                }
                Text(
                    "비밀번호와 초대 코드는 기기에 저장하지 않습니다. 로그인 후에는 암호화된 회전 세션만 보관합니다.",
                    color = textMuted,
                    fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.weight(1f))
    }
}
