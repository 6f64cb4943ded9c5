package com.valtavia.daybook.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.ActivationCardInputPolicy
import com.valtavia.daybook.ui.components.AppCard

// Hands the normalized activation code to the callback.
private fun activationCardSubmit(activationCode: MutableState<String>, onActivateCard4: (String) -> Unit) {
    onActivateCard4(ActivationCardInputPolicy.normalize(activationCardValue(activationCode)))
}

@Composable
fun AccountIdentityScreen(
    message: String,
    busy: Boolean,
    login: (String, String) -> Unit,
    signup: (String, String, String, String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Plain remember keeps these across recomposition but not across activity recreation.
        val mode = remember { mutableStateOf(IdentityMode.LOGIN) }
        val loginId = remember { mutableStateOf("") }
        val nickname = remember { mutableStateOf("") }
        val signupId = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val passwordConfirm = remember { mutableStateOf("") }
        // Back handling is claimed only in signup mode; in login mode the system back keeps its
        // default behaviour.
        val signupMode = accountIdentityMode(mode) == IdentityMode.SIGNUP
        // 시스템 뒤로가기를 앱 기본 종료 대신 회원가입폼 종료로 사용한다.
        BackHandler(enabled = signupMode) {
            // While a request is in flight the back press does nothing, so the signup form and its
            // password fields stay as they are.
            if (!busy) {
                // Passwords are cleared before switching to login, so reopening signup never shows
                // the earlier entries.
                accountIdentityClearSecrets(password, passwordConfirm)
                accountIdentitySetMode(mode, IdentityMode.LOGIN)
            }
        }
        // Keyed on Unit, so this is set up once per entry into composition; leaving the screen
        // wipes both password fields.
        DisposableEffect(Unit) {
            onDispose { accountIdentityClearSecrets(password, passwordConfirm) }
        }
        AppCard(modifier = Modifier.widthIn(max = 620.dp).fillMaxWidth().padding(12.dp)) {
            accountIdentityContent(busy, message, login, signup, mode, nickname, signupId, loginId, password, passwordConfirm, this,
            )
        }
    }
}

private fun accountIdentityMode(mode: MutableState<IdentityMode>): IdentityMode {
    return mode.value
}

private fun accountIdentityValue4(loginId: MutableState<String>): String {
    return loginId.value
}

private fun accountIdentityValue7(nickname: MutableState<String>): String {
    return nickname.value
}

private fun accountIdentityValue10(signupId: MutableState<String>): String {
    return signupId.value
}

private fun accountIdentityValue13(password: MutableState<String>): String {
    return password.value
}

private fun accountIdentityValue16(passwordConfirm: MutableState<String>): String {
    return passwordConfirm.value
}

/**
 * Clears only the two password fields; login id, signup id and nickname keep their text.
 */
internal fun accountIdentityClearSecrets(
    password: MutableState<String>,
    passwordConfirm: MutableState<String>,
) {
    accountIdentitySetValue14(password, "")
    accountIdentitySetValue17(passwordConfirm, "")
}
