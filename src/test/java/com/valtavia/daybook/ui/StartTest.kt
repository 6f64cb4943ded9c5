/*
 * Runs start-up flows end to end through MainActivity on a landscape, tablet-sized screen under
 * Robolectric, driving the phone object by visible labels. The flows are tablet registration with
 * an activation card, signup, a failed login, restore on relaunch, the offline connection gate,
 * logout and the idle-entry dialog. The helpers chain in the order the app requires: launch, then
 * registerTablet, then signup or login. Each test starts its own phone and closes it in tearDown.
 */
package com.valtavia.daybook.ui

import com.valtavia.daybook.stubs.Phone
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start jobs through MainActivity on the phone stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartTest {
    private val phone = Phone.start()

    @After
    fun tearDown() = phone.close()

    /**
     * Matches substrings of any on-screen text, so a short label also matches a longer text that
     * contains it: "태블릿 등록" is found inside the button "이 태블릿 등록".
     */
    private fun shows(text: String) = phone.screenText().any { it.contains(text) }

    // Under Robolectric the update check's 8.5 s timeout, on the looper's simulated clock, now and
    // then fires before the stand-in's answer arrives in a later test of this JVM; the user then
    // continues with the current version, the gate's own path. Only the update test needs the answer.
    private fun pastUpdateGate() {
        // Taps past the gate only when it is showing, so this step does nothing when the update
        // check has already answered.
        if (shows("현재 버전 계속 사용")) phone.tap("현재 버전 계속 사용")
    }

    /**
     * launch and relaunch both clear the update gate when it shows, so the tests that follow start
     * at the screen behind it.
     */
    private fun launch() = phone.launch().also { pastUpdateGate() }

    private fun relaunch() = phone.relaunch().also { pastUpdateGate() }

    private fun registerTablet() {
        // The card is typed in its hyphenated form of five four-character groups, 20 characters in
        // all.
        phone.type("20자리 등록 카드", "7KQ2-M9XD-4HPA-8TRC-2VNE")
        phone.tap("이 태블릿 등록")
    }

    private fun signUp() {
        // Registration comes first, because the signup button is reached from the login gate that
        // follows registration.
        registerTablet()
        phone.tap("회원가입")
        phone.type("이메일 (로그인 아이디)", "owner@example.com")
        phone.type("이름", "김사장")
        // The password is 21 characters, above the 12-character minimum shown in the field label.
        phone.type("비밀번호 (12자 이상)", "correct-horse-battery")
        phone.type("비밀번호 확인", "correct-horse-battery")
        phone.tap("무료로 시작")
    }

    @Test
    fun firstLaunchShowsDeviceSetup() {
        launch()
        assertTrue(shows("태블릿 등록"))
    }

    @Test
    fun updateGateContinuesWhenTheHostReportsNoUpdate() {
        // Calls phone.launch directly instead of launch(), so the gate is never tapped past, and
        // the assertion requires that no update text appears.
        phone.launch()
        assertFalse(shows("업데이트"))
        assertTrue(shows("이 태블릿 등록"))
    }

    @Test
    fun activationCardRegistersTheTabletAndTheLoginGateFollows() {
        launch()
        registerTablet()
        assertTrue(shows("이메일 (로그인 아이디)"))
        // Because shows matches substrings, this also fails while the "이 태블릿 등록" button is still
        // visible, so the whole registration screen must be gone.
        assertFalse(shows("태블릿 등록"))
    }

    @Test
    fun emptyCardNumberIsRefusedByTheScreen() {
        launch()
        // The tap itself must throw, and the registration screen remains.
        assertTrue(runCatching { phone.tap("이 태블릿 등록") }.isFailure)
        assertTrue(shows("태블릿 등록"))
    }

    @Test
    fun accountSignupOpensTheStartupEntryScreen() {
        launch()
        signUp()
        assertTrue(shows("김사장 사장님, 반갑습니다"))
    }

    @Test
    fun wrongPasswordShowsTheLoginError() {
        launch()
        registerTablet()
        phone.type("이메일 (로그인 아이디)", "owner@example.com")
        phone.type("비밀번호", "not-the-password")
        phone.tap("로그인")
        assertTrue(shows("아이디 또는 비밀번호가 올바르지 않습니다."))
    }

    @Test
    fun relaunchWithActiveEnrollmentRestoresTheUser() {
        launch()
        signUp()
        // Seeing the greeting after relaunch shows that the enrollment and session survived the
        // restart without a new login.
        relaunch()
        assertTrue(shows("김사장 사장님, 반갑습니다"))
    }

    @Test
    fun withoutNetworkTheConnectionGateShows() {
        launch()
        signUp()
        // The network is cut before relaunch, so the restore path runs with no connection.
        phone.setNetwork(false)
        relaunch()
        assertTrue(shows("인터넷 연결 후 다시 시도해 주세요."))
        assertTrue(shows("인터넷 설정 열기"))
    }

    @Test
    fun logoutReturnsToLogin() {
        launch()
        signUp()
        phone.tap("설정")
        phone.tap("계정 · 기기 백업")
        phone.tap("로그아웃")
        assertTrue(shows("이메일 (로그인 아이디)"))
    }

    @Test
    fun afterTheIdleLimitTheIdleEntryDialogShows() {
        launch()
        signUp()
        phone.tap("오늘 장사")
        // Opening today's sales screen removes the greeting, so a greeting seen later can only
        // come from the idle dialog.
        assertFalse(shows("반갑습니다"))
        // Eleven minutes pass on the simulated clock, enough for the idle dialog to show.
        phone.wait(Duration.ofMinutes(11))
        assertTrue(shows("반갑습니다"))
    }
}
