package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.valtavia.daybook.network.SignupInviteInputPolicy
import kotlinx.coroutines.delay

@Composable
fun SensitiveTokenField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    revealedTransformation: VisualTransformation = VisualTransformation.None,
    initiallyRevealed: Boolean = false
) {
    // Plain remember, not rememberSaveable, so the reveal state returns to initiallyRevealed
    // whenever the composable's saved state is restored.
    var revealed by remember { mutableStateOf(initiallyRevealed) }
    // A revealed value is masked again after eight seconds.
    LaunchedEffect(revealed, value) {
        // The effect is keyed on both revealed and value, so every edit while revealed restarts
        // the full eight-second countdown, and hiding by hand cancels the pending re-mask.
        if (revealed) {
            delay(8_000)
            revealed = false
        }
    }

    // The reveal button is disabled while the field is empty.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (revealed) {
            revealedTransformation
        } else {
            PasswordVisualTransformation()
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            autoCorrectEnabled = false
        ),
        trailingIcon = {
            TextButton(
                onClick = { revealed = !revealed },
                enabled = value.isNotEmpty()
            ) {
                Text(if (revealed) "숨기기" else "8초 표시")
            }
        }
    )
}

@Composable
fun UserIdentityScreen(
    errorMessage: String?,
    isBusy: Boolean,
    onLogin: (String, String) -> Unit,
    onSignup: (String, String, String, String, String) -> Unit
) {
    var mode by rememberSaveable { mutableStateOf(IdentityMode.LOGIN) }
    var inviteCode by rememberSaveable { mutableStateOf("") }
    var fullName by rememberSaveable { mutableStateOf("") }
    var account by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var passwordCheck by rememberSaveable { mutableStateOf("") }
    // Blank or whitespace-only input never enables submit; in signup the confirmation must match
    // the password exactly.
    val canSubmit = if (mode == IdentityMode.LOGIN) {
        account.isNotBlank() && password.isNotBlank()
    } else {
        fullName.isNotBlank() && SignupInviteInputPolicy.isCompleteVisibleInput(inviteCode) &&
            account.isNotBlank() && password.isNotBlank() && password == passwordCheck
    }
    scrollableScreenContent {
        Text(
            text = if (mode == IdentityMode.LOGIN) "사용자 로그인" else "사용자 회원가입",
            style = MaterialTheme.typography.headlineSmall
        )
        if (mode != IdentityMode.LOGIN) {
            OutlinedTextField(
                value = inviteCode,
                onValueChange = { inviteCode = it },
                label = { Text("초대 코드") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            OutlinedTextField(
                value = fullName,
                onValueChange = { fullName = it },
                label = { Text("이름") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }
        OutlinedTextField(
            value = account,
            onValueChange = { account = it },
            label = { Text("아이디") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        SensitiveTokenField(
            value = password,
            onValueChange = { password = it },
            label = "비밀번호",
            modifier = Modifier.fillMaxWidth()
        )
        if (mode != IdentityMode.LOGIN) {
            SensitiveTokenField(
                value = passwordCheck,
                onValueChange = { passwordCheck = it },
                label = "비밀번호 확인",
                modifier = Modifier.fillMaxWidth()
            )
        }
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                if (mode == IdentityMode.LOGIN) {
                    // The password is copied before the field is cleared so onLogin still receives
                    // it while the field ends up empty; signup leaves its password fields filled.
                    val submittedPassword = password
                    password = ""
                    onLogin(account, submittedPassword)
                } else {
                    // Only the invite code is normalized; the argument order is invite, account,
                    // name, not the on-screen field order.
                    onSignup(
                        SignupInviteInputPolicy.normalize(inviteCode),
                        account,
                        fullName,
                        password,
                        passwordCheck
                    )
                }
            },
            enabled = canSubmit && !isBusy,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (mode == IdentityMode.LOGIN) "로그인" else "회원가입")
        }
        // Switching modes clears nothing, so signup-only fields keep their text while hidden and
        // reappear on return.
        TextButton(
            onClick = {
                mode = if (mode == IdentityMode.LOGIN) IdentityMode.SIGNUP else IdentityMode.LOGIN
            },
            enabled = !isBusy
        ) {
            Text(if (mode == IdentityMode.LOGIN) "회원가입으로 전환" else "로그인으로 전환")
        }
    }
}

@Composable
fun ActivationCardScreen(
    errorMessage: String?,
    isBusy: Boolean,
    onActivate: (String) -> Unit
) {
    var activationCode by rememberSaveable { mutableStateOf("") }
    scrollableScreenContent {
        // Screen readers hear only how many characters are entered, never the code itself.
        TrackedSecureField(
            value = activationCode,
            onValueChange = { activationCode = it },
            label = "예시상점 카드 인증번호",
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = ActivationCodeVisualTransformation,
            supportingText = "16자리 영문대문자·숫자",
            isError = errorMessage != null,
            accessibleValueDescription = { value ->
                if (value.isEmpty()) "입력 없음" else "${value.length}자리 입력됨"
            }
        )
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The typed code is copied out before the field is cleared, so onActivate gets it and the
        // field is empty afterwards; the button stays disabled until ActivationCodePolicy accepts
        // the current text.
        Button(
            onClick = {
                val manualInputToken = activationCode
                activationCode = ""
                onActivate(manualInputToken)
            },
            enabled = !isBusy && ActivationCodePolicy.isAccepted(activationCode),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("카드 인증")
        }
    }
}
