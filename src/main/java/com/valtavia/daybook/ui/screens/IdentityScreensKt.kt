package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.security.UserIdentityPolicy
import com.valtavia.daybook.ui.theme.textMuted

// Card body of the account screen: login or signup fields, the hint row, the error line,
// the submit button and the storage note.
@Composable
private fun IdentityInputFields(
    mode: MutableState<IdentityMode>,
    loginEmail: MutableState<String>,
    signupEmail: MutableState<String>,
    signupPassword: MutableState<String>,
    password: MutableState<String>,
    passwordConfirm: MutableState<String>,
    isLoading: Boolean,
    errorMessage: String?,
    onSignup: (String, String, String, String) -> Unit,
    onLogin: (String, String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = if (mode.readMode() == IdentityMode.LOGIN) "로그인" else "무료 계정 만들기",
            fontWeight = FontWeight.Bold,
            fontSize = 24.sp,
        )

        Text(
            text = "등록된 태블릿에서만 계정을 만들고 장부를 열 수 있습니다. 장부와 고객 정보는 이 기기에 저장됩니다.",
            color = textMuted,
        )

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IdentityHintRow(
                isLoading = isLoading,
                mode = mode,
                password = password,
                passwordConfirm = passwordConfirm,
            )
        }

        if (mode.readMode() == IdentityMode.SIGNUP) {
            // Created once with no keys, so it keeps writing to the first signupEmail state it
            // saw, even if a different one is passed later.
            val readSignupEmail = remember { { value: String -> signupEmail.writeSignupEmail(value) } }
            FullEmailField(
                value = signupEmail.readSignupEmail(),
                onValueChange = readSignupEmail,
                label = "이메일 (로그인 아이디)",
                enabled = !isLoading,
            )
            OutlinedTextField(
                value = signupPassword.readSignupPassword(),
                onValueChange = remember { { value: String -> signupPassword.writeSignupPassword(value.take(120)) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                label = { Text("이름") },
                singleLine = true,
            )
        } else {
            OutlinedTextField(
                value = loginEmail.readLoginEmail(),
                onValueChange = remember { { value: String -> loginEmail.writeLoginEmail(value.take(254)) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                label = { Text("이메일 (로그인 아이디)") },
                supportingText = { Text("가입한 이메일 주소") },
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email),
                singleLine = true,
            )
        }

        // This field is shared by both modes, so its text stays when the mode switches. Input past
        // 256 characters is dropped silently.
        OutlinedTextField(
            value = password.readPassword(),
            onValueChange = remember { { value: String -> password.writePassword(value.take(256)) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
            label = {
                Text(if (mode.readMode() == IdentityMode.SIGNUP) "비밀번호 (12자 이상)" else "비밀번호")
            },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )

        if (mode.readMode() == IdentityMode.SIGNUP) {
            // Shown only in signup mode. Its state is kept, not cleared, while login mode is
            // shown.
            OutlinedTextField(
                value = passwordConfirm.readPasswordConfirm(),
                onValueChange = remember { { value: String -> passwordConfirm.writePasswordConfirm(value.take(256)) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                label = { Text("비밀번호 확인") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
        }

        // A null message hides the error line completely instead of leaving an empty row.
        if (errorMessage != null) {
            Text(text = errorMessage, color = MaterialTheme.colorScheme.error)
        }

        // The lambda is rebuilt only when onLogin or onSignup change. It holds the MutableState
        // objects rather than their values, so submitIdentity reads whatever the fields contain at
        // click time.
        val submit = remember(onLogin, onSignup) {
            {
                submitIdentity(
                    onLogin,
                    onSignup,
                    mode,
                    password,
                    loginEmail,
                    signupEmail,
                    signupPassword,
                    passwordConfirm,
                )
            }
        }
        Button(
            onClick = submit,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            enabled = !isLoading && password.readPassword().isNotEmpty() &&
                if (mode.readMode() == IdentityMode.LOGIN) {
                    loginEmail.readLoginEmail().isNotBlank()
                } else {
                    UserIdentityPolicy.emailInputError(signupEmail.readSignupEmail()) == null &&
                        signupPassword.readSignupPassword().isNotBlank() &&
                        passwordConfirm.readPasswordConfirm().isNotEmpty()
                },
        ) {
            Text(
                when {
                    isLoading -> "인증 중…"
                    mode.readMode() == IdentityMode.LOGIN -> "로그인"
                    else -> "무료로 시작"
                },
            )
        }

        Text(
            text = "비밀번호와 등록 카드는 기기에 저장하지 않습니다. 로그인 후 암호화된 회전 세션만 보관합니다.",
            color = textMuted,
            fontSize = 12.sp,
        )

    }
}
