/*
 * Robolectric test that composes DaybookTheme, records a figmaText size in pixels and brandBlue,
 * saves the extra-large font size and the sky theme through DisplayPreferencesStore, then checks
 * that a new store reads both back, the text grows by 1.30/1.15, and brandBlue reads 0xFF2356C7.
 */
package com.valtavia.daybook.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import com.valtavia.daybook.ui.ComposeHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DisplayPreferencesTest {
    @Test
    fun choicesRoundTripThroughTheStoreAndRescaleFigmaText() {
        var textPx = 0f
        var primary = Color.Unspecified
        val host = ComposeHost {
            DaybookTheme {
                textPx = with(LocalDensity.current) { figmaText(20, 30).fontSize.toPx() }
                primary = brandBlue
            }
        }
        // Kept before the change, because textPx and primary are reassigned whenever the theme
        // content runs again.
        val largePx = textPx

        DisplayPreferencesStore(host.activity).use {
            it.setFontSize(DisplayFontSize.EXTRA_LARGE)
            it.setTheme(DaybookDisplayTheme.SKY)
        }
        host.settle()

        assertEquals(DisplayPreferences(DisplayFontSize.EXTRA_LARGE, DaybookDisplayTheme.SKY), DisplayPreferencesStore(host.activity).state.value)
        assertEquals(largePx * 1.30f / 1.15f, textPx, 0.05f)
        assertEquals(Color(0xFF2356C7), primary)
    }
}
