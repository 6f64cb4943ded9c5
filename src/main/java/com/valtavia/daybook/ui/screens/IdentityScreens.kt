/*
 * Renders the tablet's sign-in and enrollment screens: activation-card entry, two login/signup
 * forms, and the device-approval status screen, plus identityFailureMessage, which turns identity
 * errors into Korean user text. Each screen keeps its typed input in plain remembered state and
 * does no network work itself. It hands values to caller callbacks and gets back busy flags and
 * messages. AccountIdentityScreen keeps its six MutableState holders and passes the same instances
 * to IdentityInputFields, IdentityHintRow and submitIdentity, so they all read and write one
 * shared form state. Secret fields are wiped on mode switches, on leaving composition and, for
 * account login, just before submission. SensitiveTokenField is the shared masked input for card
 * numbers, connection codes, tickets and invite codes.
 */
package com.valtavia.daybook.ui.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.BuildConfig
import com.valtavia.daybook.data.SyncStatePolicy
import com.valtavia.daybook.network.ActivationCardGroupingVisualTransformation
import com.valtavia.daybook.network.ActivationCardInputPolicy
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.SignupInviteInputPolicy
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserIdentityPolicy
import com.valtavia.daybook.security.UserSessionRejected
import com.valtavia.daybook.ui.LegacyEnrollmentReenrollmentPolicy
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.components.StatusPill
import com.valtavia.daybook.ui.components.enrollmentStatusLabel
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.textMuted
import java.io.IOException
import kotlinx.coroutines.delay

private const val TEMPORARY_TOKEN_REVEAL_MS = 8_000L

/**
 * The branches are tried in order and the first match wins. Network IOExceptions are checked
 * first, then the two session exception types, then the server error code of an ApiException, then
 * IllegalArgumentException. Anything else falls through to the generic retry message.
 */
fun identityFailureMessage(error: Throwable): String = when {
    // Every IOException subclass lands here, such as timeouts or unknown hosts. The text says that
    // new login, signup and secure logout need a connection.
    error is IOException ->
        "인터넷에 연결할 수 없습니다. 새 로그인·가입·안전한 로그아웃은 온라인에서만 가능합니다."
    // This gives the same text as the USER_AUTH_REQUIRED and INVALID_USER_SESSION server codes
    // below, so a client-side and a server-side session loss look the same to the user.
    error is UserAuthenticationRequired || error is UserSessionRejected ->
        "사용자 세션이 만료되었거나 취소되었습니다. 다시 로그인하세요."
    // Codes are matched as exact strings, and an unlisted code gets the generic message.
    // Rate-limit texts add a wait only when retryAfterSeconds is present: 30 gives "약 30초 후 "
    // before the rest of the sentence, and null adds nothing. The three device state codes are
    // passed to SyncStatePolicy.terminalMessage instead of being worded here.
    error is ApiException -> when (error.code) {
        "USER_AUTH_FAILED" -> "이메일 또는 비밀번호가 올바르지 않거나 계정 사용이 중지되었습니다."
        "USER_AUTH_REQUIRED", "INVALID_USER_SESSION" -> "사용자 세션이 만료되었거나 취소되었습니다. 다시 로그인하세요."
        "USER_SIGNUP_UNAVAILABLE" -> "입력한 정보로 계정을 만들 수 없습니다. 이메일과 초대 코드를 확인하세요."
        "SIGNUP_INVITE_INVALID" -> "초대 코드가 만료되었거나 이 매장에 사용할 수 없습니다. 관리자에게 새 코드를 요청하세요."
        "SIGNUP_INVITE_RATE_LIMITED" -> "가입 코드 확인 시도가 잠시 제한되었습니다. ${error.retryAfterSeconds?.let { "약 ${it}초 후 " } ?: ""}입력한 내용을 그대로 둔 채 다시 시도하세요."
        "PASSWORD_POLICY_FAILED" -> "비밀번호 정책을 충족하지 않습니다. 12~256자로 다시 입력하세요."
        "USERNAME_UNAVAILABLE" -> "입력한 이메일 또는 아이디로 계정을 만들 수 없습니다. 기존 계정이 있다면 로그인하세요."
        "USER_LOGIN_RATE_LIMITED" -> "로그인 시도가 잠시 제한되었습니다. ${error.retryAfterSeconds?.let { "약 ${it}초 후 " } ?: ""}다시 시도하세요."
        "ACCOUNT_AUTH_FAILED" -> "아이디 또는 비밀번호가 올바르지 않습니다."
        "DEVICE_REBIND_REQUIRED" -> "이 계정은 이전 방식으로 등록된 기기에 연결되어 있습니다. 장부를 보존하는 기기 이전이 필요하므로 출고 담당자에게 문의해 주세요."
        "ACCOUNT_SHOP_AMBIGUOUS" -> "이 계정의 장부를 하나로 정할 수 없습니다. 고객 지원에 문의하세요."
        "USER_SHOP_MISMATCH" -> "이 계정 세션은 현재 승인 기기·매장과 일치하지 않습니다. 다시 로그인하세요."
        "SELF_SERVICE_CONTROL_PENDING", "SELF_SERVICE_CONTROL_UNAVAILABLE" -> "계정 등록은 서버 확인이 필요합니다. 잠시 후 로그인하거나 같은 입력으로 다시 시도하세요."
        "ACTIVATION_CARD_RATE_LIMITED" -> "등록 카드 확인 시도가 잠시 제한되었습니다. ${error.retryAfterSeconds?.let { "약 ${it}초 후 " } ?: ""}다시 시도하세요."
        "ACTIVATION_CARD_INVALID" -> "등록 카드를 확인하세요. 만료·사용·취소된 카드는 사용할 수 없습니다."
        "SHOP_OWNER_ALREADY_EXISTS" -> "이 매장에는 이미 소유자 계정이 있습니다. 로그인 화면을 이용하세요."
        "ATTACHMENT_STORAGE_FULL" -> "무료 베타 첨부 공간이 가득 찼습니다."
        "ATTACHMENT_UPLOADS_PENDING", "ATTACHMENT_PURGE_PENDING" -> "기존 첨부 업로드 또는 정리가 끝난 뒤 다시 시도하세요."
        "ATTACHMENT_STORAGE_UNAVAILABLE" -> "서버 첨부 저장소를 사용할 수 없습니다. 인터넷 연결을 확인한 뒤 다시 시도하세요."
        "ATTACHMENT_EXPIRED" -> "보관 기간 또는 용량 정책으로 첨부 원본이 삭제되었습니다. 장부 기록은 유지됩니다."
        "DEVICE_NOT_ACTIVE", "DEVICE_SUSPENDED", "DEVICE_REVOKED" ->
            SyncStatePolicy.terminalMessage(error.code)
        else -> "사용자 인증을 완료하지 못했습니다. 잠시 후 다시 시도하세요."
    }
    // The exception's own message is shown to the user as is, so validation code that throws with
    // a readable message has that text displayed. A null message falls back to a generic "check
    // your input" prompt.
    error is IllegalArgumentException -> error.message ?: "입력값을 확인하세요."
    else -> "사용자 인증을 완료하지 못했습니다. 잠시 후 다시 시도하세요."
}

/**
 * Both account forms start in LOGIN. AccountIdentityScreen shares this value through a
 * MutableState, while UserIdentityScreen keeps it in a local delegated var.
 */
private enum class IdentityMode { LOGIN, SIGNUP }

/**
 * Each keystroke goes through ActivationCardInputPolicy.updateEntry before it is stored. The
 * button is enabled only when not busy and when isValid accepts the stored text. A click
 * normalizes the text and passes it to register. The typed card is kept after a click and is
 * cleared only when the screen is disposed.
 */
@Composable
fun ActivationCardScreen(message: String?, busy: Boolean, register: (String) -> Unit) {
    // imePadding comes before verticalScroll, so the scrollable area shrinks above the soft
    // keyboard and the button can still be scrolled into view.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This uses plain remember, not rememberSaveable, so the card number is never written to
        // saved instance state. It is lost on configuration change or process recreation.
        val input = remember { mutableStateOf("") }
        // Drop the entered card number when the screen leaves composition.
        DisposableEffect(Unit) { onDispose { input.setInput("") } }
        // Width is capped at 620 dp on wide tablets, and the card fills narrower screens minus 12
        // dp of padding.
        AppCard(Modifier.widthIn(max = 620.dp).fillMaxWidth().padding(12.dp)) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("태블릿 등록", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("동봉된 등록 카드를 입력하면 이 태블릿을 안전하게 등록합니다. 인터넷 연결이 필요합니다.", color = textMuted)
                // The value is read once per composition, so the field and the button's enabled
                // check judge the same text.
                val currentInput = input.value
                // The field starts masked. The grouping transformation only applies while the user
                // has revealed the value, because SensitiveTokenField swaps in password dots
                // otherwise.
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
                // A null message hides the error line entirely.
                message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Busy disables the button even for valid input, which stops a second register
                // call while one is in flight.
                Button(onClick = { onRegisterClick(input, register) }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !busy && ActivationCardInputPolicy.isValid(currentInput)) {
                    Text(if (busy) "등록 중…" else "이 태블릿 등록")
                }
            }
        }
    }
}

// Hands the normalized activation code to the callback.
private fun onRegisterClick(activationCode: MutableState<String>, onActivateCard4: (String) -> Unit) {
    // Normalization happens once, on the value held at click time. This is separate from the
    // per-keystroke filtering done by updateEntry.
    onActivateCard4(ActivationCardInputPolicy.normalize(activationCardValue(activationCode)))
}

/**
 * The signup callback receives nickname, email, password and confirmation in that order, as
 * assembled by submitIdentity. The login callback receives the login email and the password.
 */
@Composable
fun AccountIdentityScreen(
    message: String?,
    busy: Boolean,
    login: (String, String) -> Unit,
    signup: (String, String, String, String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // All six holders use plain remember, so a configuration change resets the form to LOGIN
        // with empty fields and no password is kept in saved state.
        val mode = remember { mutableStateOf(IdentityMode.LOGIN) }
        val loginId = remember { mutableStateOf("") }
        val nickname = remember { mutableStateOf("") }
        val signupId = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val passwordConfirm = remember { mutableStateOf("") }
        // This is recomputed on every recomposition. The BackHandler is enabled only in signup, so
        // a back press in login mode goes to the normal back handling.
        val signupMode = accountIdentityMode(mode) == IdentityMode.SIGNUP
        // 시스템 뒤로가기를 앱 기본 종료 대신 회원가입폼 종료로 사용한다.
        BackHandler(enabled = signupMode) {
            // While busy, the enabled handler still takes the back press but does nothing. The
            // user stays in signup until the request finishes.
            if (!busy) {
                // Passwords are wiped before switching back, so signup passwords are never shown
                // in the login form.
                accountIdentityClearSecrets(password, passwordConfirm)
                accountIdentitySetMode(mode, IdentityMode.LOGIN)
            }
        }
        // On dispose only the two password holders are emptied. The email and name holders are
        // dropped with the composition.
        DisposableEffect(Unit) {
            onDispose { accountIdentityClearSecrets(password, passwordConfirm) }
        }
        AppCard(modifier = Modifier.widthIn(max = 620.dp).fillMaxWidth().padding(12.dp)) {
            // signupId is passed as the signup email and nickname as the signup name. loginId is
            // only used in login mode.
            IdentityInputFields(mode, loginId, signupId, nickname, password, passwordConfirm, busy, message, signup, login)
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
 * Both secret holders are set to the empty string. Any composable reading them recomposes with
 * empty fields, and the submit button's non-empty checks then disable it. This is called from the
 * back handler, from onDispose and from both mode chips.
 */
internal fun accountIdentityClearSecrets(
    password: MutableState<String>,
    passwordConfirm: MutableState<String>,
) {
    accountIdentitySetValue14(password, "")
    accountIdentitySetValue17(passwordConfirm, "")
}

/**
 * As a FlowRowScope extension, this can only be placed inside a FlowRow, so the two chips wrap on
 * narrow widths.
 */
@Composable
private fun FlowRowScope.IdentityHintRow(
    busy: Boolean,
    mode: MutableState<IdentityMode>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
) {
    // The remembered lambda has no keys and reads mode when clicked, not when composed, so one
    // lambda instance stays correct across recompositions.
    FilterChip(
        selected = identityModeOf(mode) == IdentityMode.LOGIN,
        onClick = remember {
            {
                // Tapping the chip that is already selected changes nothing. This keeps a password
                // the user has already typed from being wiped.
                if (identityModeOf(mode) != IdentityMode.LOGIN) {
                    accountIdentityClearSecrets(password, confirmPassword)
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
                    accountIdentityClearSecrets(password, confirmPassword)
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
        // Because the password is cleared before the callback runs, the field is already empty if
        // the callback fails. The button's password.isNotEmpty check then disables submit until
        // the password is typed again.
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

/**
 * The format error is recomputed from value on every recomposition but shown only once the field
 * is touched, so an empty field is not marked red before the user has typed.
 */
@Composable
private fun FullEmailField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "이메일",
    enabled: Boolean = true,
) {
    // focused is never set back to false. After the first focus, every later unfocused event marks
    // the field touched. The unfocused callback that arrives before any focus leaves touched
    // false.
    val focused = remember { mutableStateOf(false) }
    val touched = remember { mutableStateOf(false) }
    // A null result means the address is acceptable. Callers use the same check to gate their
    // submit buttons.
    val error = UserIdentityPolicy.emailInputError(value)
    // Input is cut to 254 characters before it reaches the caller. For example, a 300-character
    // paste keeps its first 254. The wrapper lambda is rebuilt only when onValueChange changes.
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
                            // This records focus so that a later loss of focus can be told apart
                            // from the initial unfocused state.
                            state.isFocused -> setEmailFocused(focused, true)
                            // A loss of focus after having had focus marks the field touched, and
                            // it stays touched for the field's lifetime.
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

/**
 * Until the field is touched, and afterwards whenever the address is valid, the general hint to
 * type the full address with its domain is shown instead of an error.
 */
@Composable
private fun emailSupportingText(error: String?, touched: MutableState<Boolean>) {
    val message = if (isEmailTouched(touched) && error != null) {
        error
    } else {
        "@ 뒤의 도메인까지 이메일 주소 전체를 입력하세요."
    }
    Text(message)
}

/**
 * This and the three helpers below read or write the two Boolean holders of FullEmailField.
 */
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

// Card body of the account screen: login or signup fields, the hint row, the error line,
// the submit button and the storage note.
@Composable
private fun IdentityInputFields(
    mode: MutableState<IdentityMode>,
    loginEmail: MutableState<String>,
    signupEmail: MutableState<String>,
    signupName: MutableState<String>,
    password: MutableState<String>,
    passwordConfirm: MutableState<String>,
    isLoading: Boolean,
    errorMessage: String?,
    onSignup: (String, String, String, String) -> Unit,
    onLogin: (String, String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The title, the extra fields and the button label all read the same shared mode, so a
        // chip tap changes all of them in one recomposition.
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
            // The chips receive the password holders so they can clear them when the mode changes.
            IdentityHintRow(
                busy = isLoading,
                mode = mode,
                password = password,
                confirmPassword = passwordConfirm,
            )
        }

        if (mode.readMode() == IdentityMode.SIGNUP) {
            // The remembered lambda writes into signupEmail. FullEmailField has already cut the
            // text to 254 characters.
            val readSignupEmail = remember { { value: String -> signupEmail.writeSignupEmail(value) } }
            FullEmailField(
                value = signupEmail.readSignupEmail(),
                onValueChange = readSignupEmail,
                label = "이메일 (로그인 아이디)",
                enabled = !isLoading,
            )
            OutlinedTextField(
                value = signupName.readSignupName(),
                onValueChange = remember { { value: String -> signupName.writeSignupName(value.take(120)) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                label = { Text("이름") },
                singleLine = true,
            )
        } else {
            // The login email uses a plain field with no format check. The submit button only
            // requires non-blank text here, unlike the signup path.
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

        // The password holder is shared by both modes and capped at 256 characters. Only
        // non-emptiness is checked here, and the minimum length shown in the signup label is not
        // enforced in this form.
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

        // The confirmation field exists only in signup. The mode chips clear it, so text from an
        // earlier visit does not come back.
        if (mode.readMode() == IdentityMode.SIGNUP) {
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

        if (errorMessage != null) {
            Text(text = errorMessage, color = MaterialTheme.colorScheme.error)
        }

        // Keyed on the two callbacks, the submit lambda is rebuilt when the caller passes new
        // ones. It captures the state holders themselves, so it always submits current values.
        val submit = remember(onLogin, onSignup) {
            {
                submitIdentity(
                    mode,
                    loginEmail,
                    signupName,
                    signupEmail,
                    password,
                    passwordConfirm,
                    onLogin,
                    onSignup,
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
                        signupName.readSignupName().isNotBlank() &&
                        passwordConfirm.readPasswordConfirm().isNotEmpty()
                },
        ) {
            // The busy label takes priority over the mode labels while a request is running.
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

/**
 * Device activation and enrollment-status screen.
 */
@Composable
fun DeviceActivationScreen(
    enrollment: EnrollmentSnapshot?,
    message: String?,
    busy: Boolean,
    pairingCode: String?,
    provision: (ticket: String, legacyAssetReference: String?) -> Unit,
    checkApproval: () -> Unit,
    startApprovalPolling: (id: String) -> Unit,
) {
    // One entry state serves both ProvisioningEntryFields uses, the first request and the
    // re-enroll form. Whichever is shown edits the same codes. It uses plain remember, so the
    // codes are not kept in saved state.
    val provisioningEntryState = remember { ProvisioningEntryState() }
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    val softwareKeyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Hidden by default and re-hidden whenever a different enrollment request is loaded.
    var showDetails by remember(enrollment?.requestId) { mutableStateOf(false) }
    // Because it is keyed on requestId, a new request or a change from null to an id rebuilds this
    // flag as false, which closes the re-enroll form.
    var showReenrollForm by remember(enrollment?.requestId) { mutableStateOf(false) }

    // Keyed on the enrollment request id, not the whole snapshot, so updates to the same
    // request don't clear the operator's input.
    val enrollmentRequestId = enrollment?.requestId
    // Clear the entered codes when leaving the screen.
    DisposableEffect(Unit) {
        onDispose { provisioningEntryState.clear() }
    }
    // This runs on first composition and whenever the request id changes, but it only acts once a
    // snapshot exists. When a request appears, the typed ticket or code is wiped, the keyboard is
    // dismissed and the view scrolls back to the top, where the status pill is.
    LaunchedEffect(enrollmentRequestId) {
        if (enrollment != null) {
            provisioningEntryState.clear()
            showReenrollForm = false
            focusManager.clearFocus()
            softwareKeyboard?.hide()
            // scrollTo is a suspend call, which is why the reset runs inside this effect and not
            // in composition.
            scrollState.scrollTo(0)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(scrollState),
        verticalArrangement = if (enrollment == null) Arrangement.Center else Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppCard(Modifier.widthIn(max = 620.dp).fillMaxWidth().padding(12.dp)) {
            Column(Modifier.fillMaxWidth()) {
                Text("기기 승인", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                if (enrollment == null) {
                    Text("회사에서 승인한 기기인지 먼저 확인합니다. 승인 전에는 사용자 계정과 장부를 열지 않습니다.", Modifier.padding(top = 8.dp), color = textMuted)
                    ProvisioningEntryFields(
                        entry = provisioningEntryState,
                        modifier = Modifier.padding(top = 16.dp),
                    )
                    // The entered codes are not cleared on submit. They are wiped by the effect
                    // above once a request id arrives, so a failed request leaves them for a
                    // retry.
                    Button(
                        onClick = {
                            val submission = provisioningEntryState.submission()
                            provision(submission.ticket, submission.legacyAssetReference)
                        },
                        enabled = !busy && provisioningEntryState.canSubmit(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                    ) {
                        Text(if (busy) "등록 요청 중…" else "기기 등록 요청")
                    }
                } else {
                    Spacer(Modifier.height(12.dp))
                    StatusPill(enrollmentStatusLabel(enrollment.status), brandBlue)
                    // The status is compared to the exact string "PENDING". Any other value skips
                    // the pairing code and the share button.
                    if (enrollment.status == "PENDING") {
                        // With no pairing code, the comparison code is not shown, an error text
                        // appears and the share button stays disabled.
                        if (pairingCode != null) {
                            Text("직원 화면과 아래 코드를 비교하세요", Modifier.padding(top = 12.dp), color = textMuted)
                            Text(pairingCode, Modifier.padding(top = 4.dp), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        } else {
                            Text(
                                "현재 기기 키가 등록 요청과 일치하지 않아 승인 링크를 보낼 수 없습니다. 출고 담당자에게 문의하세요.",
                                Modifier.padding(top = 12.dp),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        Button(
                            onClick = {
                                if (pairingCode != null) {
                                    // A plain-text send intent carries the text built from the
                                    // request id and the build's public origin and API path
                                    // prefix. The chooser has no title.
                                    val shareIntent = Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(
                                            Intent.EXTRA_TEXT,
                                            AssistedActivationHandoff.shareText(enrollment.requestId, BuildConfig.PUBLIC_ORIGIN, BuildConfig.API_PATH_PREFIX),
                                        )
                                    context.startActivity(Intent.createChooser(shareIntent, null))
                                    // Polling starts right after the chooser opens. startActivity
                                    // returns at once, so polling begins whether or not the user
                                    // actually shares.
                                    startApprovalPolling(enrollment.requestId)
                                }
                            },
                            enabled = !busy && pairingCode != null,
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp).heightIn(min = 52.dp),
                        ) { Text("승인 링크 보내기") }
                    }
                    // Lets an enrollment that may be redone start over with a freshly issued connection code.
                    if (LegacyEnrollmentReenrollmentPolicy.mayReenroll(enrollment)) {
                        HorizontalDivider(Modifier.padding(top = 16.dp))
                        // Each toggle also wipes the entry state, so opening or closing the form
                        // always starts with empty fields.
                        TextButton(
                            onClick = {
                                showReenrollForm = !showReenrollForm
                                provisioningEntryState.clear()
                            },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 48.dp),
                        ) { Text(if (showReenrollForm) "새 연결 코드 입력 닫기" else "새 연결 코드로 다시 등록") }
                        if (showReenrollForm) {
                            Text(
                                "새로 받은 8자리 연결 코드로 등록 요청을 다시 만듭니다.",
                                color = textMuted,
                                fontSize = 13.sp,
                            )
                            // The third positional argument is allowLegacyTicket = false. It hides
                            // the button that switches to the legacy ticket inside the re-enroll
                            // form.
                            ProvisioningEntryFields(
                                entry = provisioningEntryState,
                                modifier = Modifier.padding(top = 8.dp),
                                false,
                            )
                            Text(
                                "새 키 생성 뒤에는 이전 대기 승인 요청을 더 이상 사용할 수 없을 수 있습니다. 새 코드는 다시 입력해 재시도할 수 있습니다. 기존 장부·계정 세션·첨부 파일은 삭제하지 않습니다.",
                                Modifier.padding(top = 8.dp),
                                color = textMuted,
                                fontSize = 12.sp,
                            )
                            // This submits through the same provision callback as the first
                            // request, with the same enabled rule.
                            Button(
                                onClick = {
                                    val submission = provisioningEntryState.submission()
                                    provision(submission.ticket, submission.legacyAssetReference)
                                },
                                enabled = !busy && provisioningEntryState.canSubmit(),
                                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).heightIn(min = 52.dp),
                            ) { Text(if (busy) "등록 요청 중…" else "새 연결 코드로 등록 요청") }
                        }
                    }
                    // Manual checking is available in every status, as long as no request is
                    // running.
                    Button(onClick = checkApproval, enabled = !busy, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 52.dp)) { Text(if (busy) "승인 확인 중…" else "수동으로 직원 승인 확인") }
                    if (enrollment.status == "PENDING") {
                        Text(
                            "승인 링크는 직원이 관리하는 VPN 연결 휴대폰 또는 PC에서 여세요. 이 기기에는 관리자 비밀번호나 인증 코드를 입력하지 마세요.",
                            Modifier.padding(top = 12.dp),
                            color = textMuted,
                            fontSize = 12.sp,
                        )
                    }
                    // The details start hidden and are reset to hidden for each new request by the
                    // keyed remember above.
                    TextButton(onClick = { showDetails = !showDetails }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 48.dp)) {
                        Text(if (showDetails) "기기 정보 접기" else "기기 정보 · 해시 보기")
                    }
                    if (showDetails) {
                        // The device and shop ids are shown on two lines, and the key thumbprint
                        // follows in a separate bold block.
                        Text("기기 ${enrollment.deviceId}\n매장 ${enrollment.shopId}", color = textMuted, fontSize = 12.sp)
                        Text("공개키 지문\n${enrollment.thumbprint}", Modifier.fillMaxWidth().padding(top = 8.dp), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // One message line serves both the entry form and the status view, and it is
                // placed below either.
                if (message != null) Text(message, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * entry.mode chooses between the short-code branch and the legacy-ticket branch. Both write
 * straight into entry through its update methods, so each keystroke goes through that state's own
 * rules. allowLegacyTicket only controls whether the short-code branch offers a switch to the
 * legacy branch.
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
            // The default None transformation means a revealed legacy ticket is shown exactly as
            // typed, with no grouping.
            SensitiveTokenField(
                value = entry.legacyTicket,
                onValueChange = entry::updateLegacyTicket,
                label = "기존 10분 출고 티켓",
                modifier = Modifier.fillMaxWidth(),
            )
            // The asset reference is a plain field. It is not masked and not filtered here beyond
            // the entry's update method.
            OutlinedTextField(
                value = entry.legacyAssetReference,
                onValueChange = entry::updateLegacyAssetReference,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("자산 태그/S/N 선택값") },
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                singleLine = true,
            )
            // This switch back is shown even when allowLegacyTicket is false, so an entry already
            // in legacy mode can still return to the short code.
            TextButton(
                onClick = { entry.mode = ProvisioningEntryMode.SHORT_CODE },
                modifier = Modifier.align(Alignment.End),
            ) {
                Text("8자리 코드로 전환")
            }
        }
    }
}

/**
 * The signup callback receives invite code, display name, email, password and confirmation in that
 * order. Switching modes wipes the invite code and both passwords but keeps the email and display
 * name. The email format check gates both modes here.
 */
@Composable
fun UserIdentityScreen(
    modifier: Modifier,
    isVerifying: Boolean,
    errorMessage: String?,
    onLogin: (String, String) -> Unit,
    onSignup: (String, String, String, String, String) -> Unit,
) {
    // All form state uses plain remember, so it is not written to saved instance state and resets
    // on configuration change.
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
        // The three weight(1f) spacers split the Column's free height equally. This needs a
        // bounded height from the caller's modifier. For example, a 900 dp column with 600 dp of
        // content gives each spacer 100 dp.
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
                    // Invite code keystrokes pass through SignupInviteInputPolicy.updateEntry
                    // before they are stored. The field starts masked and shows its grouping
                    // transformation only while revealed.
                    SensitiveTokenField(inviteCode, { inviteCode = SignupInviteInputPolicy.updateEntry(it) }, "12자리 점주 초대 코드", Modifier.fillMaxWidth(), InviteCodeGroupingVisualTransformation, true)
                    Text(
                        "관리자 화면의 코드를 XXXX-XXXX-XXXX 형식으로 입력하세요. O/I/L은 0/1로 자동 보정됩니다.",
                        color = textMuted,
                        fontSize = 12.sp,
                    )
                    // The name is cut to 120 characters as it is typed.
                    OutlinedTextField(
                        value = displayName,
                        onValueChange = { displayName = it.take(120) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("점주 이름 (최대 20자)") },
                        singleLine = true,
                    )
                }
                // Computed separately from FullEmailField's own copy, this value drives only the
                // button's enabled state, whether or not the field has been touched.
                val emailError = UserIdentityPolicy.emailInputError(email)
                // FullEmailField has already cut the text to 254 characters before this lambda
                // stores it.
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
                errorMessage?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // && binds tighter than ||, so this reads LOGIN or (valid invite and non-blank
                // name and non-empty confirmation). For example, signup with a valid invite and a
                // name of only spaces stays disabled.
                val canSubmit = !isVerifying &&
                    emailError == null &&
                    password.isNotEmpty() &&
                    (
                        mode == IdentityMode.LOGIN ||
                            SignupInviteInputPolicy.isValid(inviteCode) &&
                            displayName.isNotBlank() &&
                            confirmPassword.isNotEmpty()
                        )
                // Values are passed exactly as stored. Unlike the account form's login path, the
                // password is not cleared here on submit.
                Button(
                    onClick = {
                        if (mode == IdentityMode.LOGIN) {
                            onLogin(email, password)
                        } else {
                            onSignup(inviteCode, displayName, email, password, confirmPassword)
                        }
                    },
                    enabled = canSubmit,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                ) {
                    Text(
                        when {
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

/**
 * masked only sets the initial reveal state. The caller's visualTransformation is applied only
 * while the value is revealed, and password dots replace it otherwise.
 */
@Composable
fun SensitiveTokenField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    masked: Boolean = true
) {
    // Plain remember, not rememberSaveable, so the reveal state returns to !masked whenever the
    // composable's saved state is restored.
    var revealed by remember { mutableStateOf(!masked) }
    // A revealed value is masked again after eight seconds.
    LaunchedEffect(revealed, value) {
        // Because the effect is keyed on value too, every edit while revealed cancels the running
        // delay and starts a new one. For example, revealing at 0 s and typing at 5 s hides the
        // value at about 13 s.
        if (revealed) {
            delay(8_000)
            // This only runs if the delay finished without being cancelled by another toggle or
            // edit.
            revealed = false
        }
    }

    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (revealed) {
            visualTransformation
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

/**
 * This writes the activation-card holder. It is used for both keystrokes and the dispose-time
 * wipe.
 */
private fun MutableState<String>.setInput(value: String) {
    this.value = value
}

private fun activationCardValue(state: MutableState<String>): String = state.value

private fun accountIdentitySetMode(state: MutableState<IdentityMode>, value: IdentityMode) {
    state.value = value
}

private fun accountIdentitySetValue14(password: MutableState<String>, value: String) {
    password.value = value
}

private fun accountIdentitySetValue17(passwordConfirm: MutableState<String>, value: String) {
    passwordConfirm.value = value
}

/**
 * This and the helpers below are plain reads and writes of the shared holders that the
 * account-form functions use instead of touching value directly.
 */
private fun identityModeOf(state: MutableState<IdentityMode>): IdentityMode = state.value

private fun setIdentityMode(state: MutableState<IdentityMode>, value: IdentityMode) {
    state.value = value
}

private fun passwordOf(state: MutableState<String>): String = state.value

private fun setPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun loginIdOf(state: MutableState<String>): String = state.value

private fun nicknameOf(state: MutableState<String>): String = state.value

private fun emailOf(state: MutableState<String>): String = state.value

private fun confirmPasswordOf(state: MutableState<String>): String = state.value

/**
 * These extension accessors are the ones IdentityInputFields uses to read and write the shared
 * mode, email, name and password holders.
 */
private fun MutableState<IdentityMode>.readMode(): IdentityMode = value

private fun MutableState<String>.readLoginEmail(): String = value

private fun MutableState<String>.writeLoginEmail(text: String) {
    value = text
}

private fun MutableState<String>.readSignupEmail(): String = value

private fun MutableState<String>.writeSignupEmail(text: String) {
    value = text
}

private fun MutableState<String>.readSignupName(): String = value

private fun MutableState<String>.writeSignupName(text: String) {
    value = text
}

private fun MutableState<String>.readPassword(): String = value

private fun MutableState<String>.writePassword(text: String) {
    value = text
}

private fun MutableState<String>.readPasswordConfirm(): String = value

private fun MutableState<String>.writePasswordConfirm(text: String) {
    value = text
}
