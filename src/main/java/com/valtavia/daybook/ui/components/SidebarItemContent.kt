/*
 * Draws one clickable sidebar row per page and picks the outlined Material icon shown before its
 * label. SidebarItemContent compares the row's page with the selected page, and that single flag
 * sets the background, icon tint and label colour; tapping the row hands its page back through
 * onSelect. The icon comes from the sidebarIcon extension as a composable that sets no colour of
 * its own, so the row tints it by providing LocalContentColor around the call.
 */
package com.valtavia.daybook.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Percent
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong

/**
 * Sidebar row for one page. The selected page gets a tinted pill background,
 * a brand-blue icon and a brand-blue label; the others use a muted icon and
 * strong label text.
 */
@Composable
internal fun LazyItemScope.SidebarItemContent(
    page: Page,
    selected: Page,
    onSelect: (Page) -> Unit,
) {
    // Only a row whose page equals selected is highlighted; if selected matches no row, every row
    // shows the plain style.
    val highlighted = page == selected
    val bgColor = if (highlighted) Color(0xFFE4EBFC) else Color.Transparent

    // Modifier order matters: clip comes before background so the tint fills the rounded shape,
    // and clickable comes before padding so the padded area is part of the touch target and the
    // ripple stays inside the rounded corners.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bgColor)
            .clickable { onSelect(page) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon reads its default tint from LocalContentColor, so this sets the colour without
        // passing selection state into the icon; a null icon draws nothing and only the spacer
        // remains.
        CompositionLocalProvider(LocalContentColor provides if (highlighted) brandBlue else textMuted) {
            page.sidebarIcon?.invoke()
        }
        Spacer(Modifier.width(12.dp))
        Text(
            page.label,
            color = if (highlighted) brandBlue else textStrong,
            style = figmaText(16, 24, FontWeight.Medium),
        )
    }
}

/** The icon drawn before each page's label in the sidebar; it takes its tint from LocalContentColor. */
internal val Page.sidebarIcon: (@Composable () -> Unit)?
    get() {
        // The when is used as a value, so it must cover every Page; adding a page without a case
        // here will not compile.
        val icon = when (this) {
            Page.HOME -> Icons.Outlined.Home
            Page.SALES -> Icons.Outlined.Storefront
            Page.EXPENSES -> Icons.Outlined.Payments
            Page.CREDIT -> Icons.Outlined.AccountBalanceWallet
            Page.VAT -> Icons.Outlined.Percent
            Page.FORM -> Icons.Outlined.Calculate
            Page.INCOME -> Icons.Outlined.Description
            Page.AI -> Icons.Outlined.AutoAwesome
            Page.TOOLS -> Icons.Outlined.Build
            Page.SETTINGS -> Icons.Outlined.Settings
        }
        // A new lambda is built on each read; the null contentDescription leaves the icon
        // unannounced, with the label beside it naming the page.
        return { Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp)) }
    }
