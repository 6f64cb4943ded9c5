/*
 * Shared slot contents for daybook screens: menu, close and back labels, an AI badge, a settings
 * icon and a white ledger-view label.
 */
package com.valtavia.daybook.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.ui.theme.figmaText

/**
 * Icon plus text for a Row-scoped slot such as Button content; the icon has no description, and
 * the text beside it gives the spoken label.
 */
internal val allMenuButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Menu, null, Modifier.size(20.dp))
            Spacer(Modifier.width(6.dp))
            Text("전체 메뉴")
        }
internal val closeMenuLabel: @Composable RowScope.() -> Unit = { Text("닫기") }
internal val allMenuLabel: @Composable () -> Unit = { Text("전체 메뉴") }
internal val backLabel: @Composable RowScope.() -> Unit = { Text("← 뒤로") }
/**
 * White bold text with no background of its own, so it is visible only inside a container with a
 * coloured fill.
 */
internal val aiBadge: @Composable () -> Unit = { Text("AI", modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
/**
 * Icon-only, so it carries its own spoken label, 설정 및 동기화.
 */
internal val settingsIcon: @Composable () -> Unit = { Icon(Icons.Default.Settings, "설정 및 동기화") }
/**
 * White text, which needs a dark-filled container to be readable.
 */
internal val viewLedgerLabel: @Composable RowScope.() -> Unit = {
            Text("장부 보기", style = figmaText(20, 32, FontWeight.Medium), color = Color.White)
        }
