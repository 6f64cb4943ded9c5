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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.ui.components.AppCard

@Composable
fun UserIdentityScreen(
    message: String?,
    busy: Boolean,
    login: (String, String) -> Unit,
    signup: (String, String, String, String, String) -> Unit
) {
    val mode = remember { mutableStateOf(IdentityMode.LOGIN) }

    val loginPassword = remember { mutableStateOf("") }
    val loginId = remember { mutableStateOf("") }
    val signupName = remember { mutableStateOf("") }
    val signupLoginId = remember { mutableStateOf("") }
    val signupPassword = remember { mutableStateOf("") }

    // Clears the passwords and the sign-up login id; the login id and sign-up name survive a mode
    // switch.
    fun clearModeSecrets() {
        loginPassword.value = ""
        signupLoginId.value = ""
        signupPassword.value = ""
    }

    // Back is intercepted only in sign-up mode, where it returns to login instead of leaving the
    // screen.
    BackHandler(enabled = mode.value == IdentityMode.SIGNUP) {
        // While busy, back is still consumed but does nothing, so the form and mode stay as they
        // are.
        if (busy) return@BackHandler
        clearModeSecrets()
        mode.value = IdentityMode.LOGIN
    }
    // Keyed on Unit, so the secrets are wiped only once, when this screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { clearModeSecrets() }
    }

    // imePadding plus scrolling keeps the form reachable above the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppCard(
            modifier = Modifier
                .widthIn(max = 620.dp)
                .fillMaxWidth()
                .padding(12.dp)
        ) {
            // Card content: the login or sign-up form, which reads and writes the states above
            `UserIdentityScreen$lambda$0$20`(
                busy,
                message,
                login,
                signup,
                mode,
                loginPassword,
                signupName,
                loginId,
                signupLoginId,
                signupPassword
            )
        }
    }
}
