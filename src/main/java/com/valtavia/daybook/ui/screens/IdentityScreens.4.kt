package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import com.valtavia.daybook.security.UserIdentityPolicy

@Composable
private fun FlowRowScope.identityModeChips(
    busy: Boolean,
    mode: MutableState<IdentityMode>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
) {
    FilterChip(
        selected = identityModeOf(mode) == IdentityMode.LOGIN,
        onClick = remember {
            {
                // Reselecting the current mode does nothing, so typed passwords survive. Switching
                // mode clears both.
                if (identityModeOf(mode) != IdentityMode.LOGIN) {
                    clearSecrets(password, confirmPassword)
                    setIdentityMode(mode, IdentityMode.LOGIN)
                }
            }
        },
        label = { Text("로그인") },
        enabled = !busy,
    )
    FilterChip(
        selected = identityModeOf(mode) == IdentityMode.SIGNUP,
        onClick = remember {
            {
                if (identityModeOf(mode) != IdentityMode.SIGNUP) {
                    clearSecrets(password, confirmPassword)
                    setIdentityMode(mode, IdentityMode.SIGNUP)
                }
            }
        },
        label = { Text("회원가입") },
        enabled = !busy,
    )
}

private fun submitIdentity(
    mode: MutableState<IdentityMode>,
    loginId: MutableState<String>,
    nickname: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    onLoginSubmit: (String, String) -> Unit,
    onSignupSubmit: (String, String, String, String) -> Unit,
) {
    if (identityModeOf(mode) == IdentityMode.LOGIN) {
        // The password is cleared from the field before it is handed on.
        val rawPassword = passwordOf(password)
        setPassword(password, "")
        onLoginSubmit(loginIdOf(loginId), rawPassword)
    } else {
        onSignupSubmit(
            nicknameOf(nickname),
            emailOf(email),
            passwordOf(password),
            confirmPasswordOf(confirmPassword),
        )
    }
}

@Composable
private fun FullEmailField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "이메일",
    enabled: Boolean = true,
) {
    // Focused is never reset to false here, so once the field has had focus, every later unfocused
    // callback marks it touched. The first callback, which reports unfocused before any focus,
    // changes nothing.
    val focused = remember { mutableStateOf(false) }
    // Touched is never cleared here, so an error stays visible after the first blur, even while
    // the user edits again.
    val touched = remember { mutableStateOf(false) }
    val error = UserIdentityPolicy.emailInputError(value)
    // Input is cut to its first 254 characters before the caller sees it; a 300-character paste
    // arrives as 254. The wrapper is remembered per onValueChange, so a new callback gets a new
    // wrapper.
    OutlinedTextField(
        value = value,
        onValueChange = remember(onValueChange) { { input -> onValueChange(input.take(254)) } },
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged(
                remember {
                    // The field counts as touched once it loses focus after having had it.
                    { state: FocusState ->
                        when {
                            state.isFocused -> setEmailFocused(focused, true)
                            isEmailFocused(focused) -> setEmailTouched(touched, true)
                        }
                    }
                },
            ),
        enabled = enabled,
        label = { Text(label) },
        placeholder = { Text("name@example.com") },
        supportingText = { emailSupportingText(error, touched) },
        isError = isEmailTouched(touched) && error != null,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Email,
            autoCorrectEnabled = false,
        ),
        singleLine = true,
    )
}

@Composable
private fun emailSupportingText(error: String?, touched: MutableState<Boolean>) {
    // Errors appear only after touched. Before that, and whenever the policy returns null, the
    // hint is shown; isError uses the same condition.
    val message = if (isEmailTouched(touched) && error != null) {
        error
    } else {
        "@ 뒤의 도메인까지 이메일 주소 전체를 입력하세요."
    }
    Text(message)
}

private fun isEmailFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setEmailFocused(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun isEmailTouched(state: MutableState<Boolean>): Boolean = state.value

private fun setEmailTouched(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}
