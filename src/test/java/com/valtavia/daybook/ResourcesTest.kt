/*
 * Checks under Robolectric that generated R ids resolve to the app's resources: two strings, one
 * of them Korean, a bundled font and a drawable.
 */
package com.valtavia.daybook

import androidx.core.content.res.ResourcesCompat
import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /**
     * Resources load from the application Robolectric builds anew for each test.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun givenIdsResolveToTheAppsResources() {
        assertEquals("Daybook", context.getString(R.string.app_name))
        assertEquals("음성", context.getString(R.string.nav_voice))
        assertNotNull(ResourcesCompat.getFont(context, R.font.noto_sans_kr))
        assertNotNull(context.getDrawable(R.drawable.figma_notice_bell))
    }
}
