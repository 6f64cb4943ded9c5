/*
 * Tests UserIdentityPolicy's input rules against fixed cases: email normalization, login by email
 * or username, signup checks on name, password and invite code, and when a stored session may be
 * restored offline or online. Email normalization trims, lower-cases and turns a non-ASCII domain
 * into its punycode form. Each refusal is checked by its exact IllegalArgumentException message,
 * so changing any message text fails these tests.
 */
package com.valtavia.daybook.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UserIdentityPolicyTest {
    /**
     * Runs the block and fails the test unless it throws IllegalArgumentException, then returns
     * that exception's message. The Any result type lets it wrap calls that return a String or a
     * Pair.
     */
    private fun refused(block: () -> Any): String? = assertThrows(IllegalArgumentException::class.java) { block() }.message

    @Test
    fun emailIsNormalizedAndAMalformedOneRefused() {
        assertEquals("owner@xn--3e0b707e.kr", UserIdentityPolicy.normalizeEmail("  Owner@한국.KR "))
        // A domain with no dot, such as localhost, is refused.
        assertEquals("이메일 형식을 확인하세요.", refused { UserIdentityPolicy.normalizeEmail("owner@localhost") })
    }

    @Test
    fun loginTakesAnEmailOrAUsername() {
        assertEquals("owner@example.com", UserIdentityPolicy.validateAccountLogin("OWNER@example.com", "pw"))
        // With no @ the login is treated as a username: it is trimmed and lower-cased, and dots
        // and hyphens are kept.
        assertEquals("shop.owner-1", UserIdentityPolicy.validateAccountLogin(" Shop.Owner-1 ", "pw"))
        // Two characters and one character both fall below the three-character floor and get the
        // same message.
        assertEquals(
            "아이디는 영문 소문자, 숫자, . _ - 를 사용해 3~40자로 입력하세요.",
            refused { UserIdentityPolicy.validateAccountLogin("ab", "pw") },
        )
        assertEquals(
            "아이디는 영문 소문자, 숫자, . _ - 를 사용해 3~40자로 입력하세요.",
            refused { UserIdentityPolicy.validateAccountLogin("a", "pw") },
        )
        // At login the password is only required to be non-empty; the 12-character rule appears
        // only in the signup cases.
        assertEquals("비밀번호를 입력하세요.", refused { UserIdentityPolicy.validateAccountLogin("owner@example.com", "") })
    }

    @Test
    fun signupChecksNamePasswordAndInvite() {
        val password = "correct horse 1"
        assertEquals(
            "owner@example.com" to "가게 주인",
            UserIdentityPolicy.validateAccountSignup("owner@example.com", " 가게 주인 ", password, password),
        )
        assertEquals(
            "이메일 주소를 @와 도메인까지 입력하세요. 예: name@example.com",
            refused { UserIdentityPolicy.validateAccountSignup("owner", "주인", password, password) },
        )
        // A NUL character makes the display name invalid; it is refused, not stripped.
        assertEquals("표시 이름을 1~120자로 입력하세요.", refused { UserIdentityPolicy.normalizeDisplayName("이름\u0000") })
        // "short" fails the 12-character minimum that signup enforces.
        assertEquals("비밀번호는 12자 이상 입력하세요.", refused { UserIdentityPolicy.validateAccountSignup("o@example.com", "주인", "short", "short") })
        // A confirmation that differs by one trailing character is refused.
        assertEquals("비밀번호 확인이 일치하지 않습니다.", refused { UserIdentityPolicy.validateAccountSignup("o@example.com", "주인", password, "$password!") })
        // validateSignup takes the invite code before the account fields, and this grouped
        // 12-character code is refused even though the account fields are valid.
        assertEquals(
            "관리자가 발급한 12자리 점주 초대 코드를 확인하세요.",
            refused { UserIdentityPolicy.validateSignup("ABCD-EFGH-IJKU", "o@example.com", "주인", password, password) },
        )
    }

    @Test
    fun onlyAValidatedOwnerSessionOfThisDeviceRestoresOffline() {
        // The second and fourth arguments are 100 and 200, and the session was validated at 50.
        val session = UserSessionSnapshot("a", 100L, "r", 200L, "u", "s", "d", "m", "OWNER", validatedAtEpoch = 50L)
        val binding = UserDeviceBinding("d", "s")
        assertTrue(UserIdentityPolicy.canRestoreOffline(session, binding, 199L))
        // At 199 restore is allowed and at 200 it is refused, so 200 is the first excluded moment.
        assertFalse(UserIdentityPolicy.canRestoreOffline(session, binding, 200L))
        // A STAFF role is refused even at 100, well inside the window.
        assertFalse(UserIdentityPolicy.canRestoreOffline(session.copy(role = "STAFF"), binding, 100L))
        // A binding whose second value differs from the session's is refused.
        assertFalse(UserIdentityPolicy.canRestoreOffline(session, UserDeviceBinding("d", "other"), 100L))
        // A session with validatedAtEpoch 0 is not even tried online.
        assertFalse(UserIdentityPolicy.canAttemptOnlineRestore(session.copy(validatedAtEpoch = 0L), binding))
    }
}
