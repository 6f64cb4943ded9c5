/*
 * Drives DateInputField through its SetText semantics action with bare digit strings. The field's
 * own value is held in Compose state, so the test can read back the formatted string. The test
 * checks that hyphens are inserted after the year and month. It also checks that a well-formed but
 * impossible day keeps its digits and shows the error text.
 */
package com.valtavia.daybook.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.valtavia.daybook.ui.ComposeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateInputFieldTest {
    private val error = "올바른 날짜를 입력하세요. (YYYY-MM-DD)"

    @Test
    fun typedDigitsBecomeAnIsoDateAndAnImpossibleDayIsRefused() {
        var value by mutableStateOf("")
        val host = ComposeHost { DateInputField(value = value, onValueChange = { value = it }, label = "거래일") }
        fun type(digits: String) {
            // The first node with a SetText action is the text field, and settle lets
            // recomposition show or hide the error.
            host.nodes().firstNotNullOf { it.config.getOrNull(SemanticsActions.SetText) }.action!!(AnnotatedString(digits))
            host.settle()
        }

        // Eight digits are split four, two and two, with hyphens between them.
        type("20240501")
        assertEquals("2024-05-01", value)
        assertFalse(host.texts().any { it.text == error })

        // The thirtieth of February is still formatted and passed up to the caller, but the field
        // then shows the error text.
        type("20230230")
        assertEquals("2023-02-30", value)
        assertTrue(host.texts().any { it.text == error })
    }
}
