/*
 * Holds fixed composable content for a notification screen: a notice banner, button and tab
 * labels, a back arrow and a header icon. Each piece is an object-level val that captures nothing,
 * so every caller reuses one instance. The receiver types (RowScope, LazyItemScope or none) match
 * the slots each piece plugs into.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtavia.daybook.R

/**
 * The bodies never use the RowScope or LazyItemScope receivers, but the slot types require them.
 */
@Suppress("UnusedReceiverParameter")
object ComposableSingletons {
    /**
     * The notice says earlier read marks are kept but not re-applied, since notifications are
     * recomputed from the latest ledger. Its dark orange text sits on the banner's pale
     * background.
     */
    val lambda681159275: @Composable (() -> Unit) = @Composable {
        Text(
            "이전 앱의 알림 확인 상태를 보존하고 있습니다. 현재 알림은 최신 장부에서 다시 계산하므로 예전 읽음 표시는 자동 적용하지 않았습니다.",
            modifier = Modifier.padding(20.dp),
            lineHeight = 28.sp,
            fontSize = 18.sp,
            color = Color(0xFF884600),
        )
    }
    /**
     * Reads lambda681159275 only when composed, after the object has been initialized, so the
     * declaration order does not matter.
     */
    val lambda2034956080: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xFFFFF4E5), content = lambda681159275)
    }
    val lambda619742847: @Composable (RowScope.() -> Unit) = @Composable {
        Text("모두 확인했어요", lineHeight = 26.sp, fontSize = 18.sp)
    }
    /**
     * Same text and size as lambda619742847, kept as a separate value for a second button slot.
     */
    val lambda364812410: @Composable (RowScope.() -> Unit) = @Composable {
        Text("모두 확인했어요", lineHeight = 26.sp, fontSize = 18.sp)
    }
    val lambda594611802: @Composable (RowScope.() -> Unit) = @Composable {
        Text("알림 설정", lineHeight = 32.sp, fontWeight = FontWeight.Medium, fontSize = 22.sp)
    }
    val lambda978419306: @Composable (RowScope.() -> Unit) = @Composable {
        Text("←", lineHeight = 32.sp, fontSize = 28.sp)
    }
    /**
     * A null contentDescription makes accessibility services treat the icon as decorative.
     */
    val lambda2060661108: @Composable (() -> Unit) = @Composable {
        Box(contentAlignment = Alignment.Center) {
            Image(
                painterResource(R.drawable.figma_notice_header),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
            )
        }
    }
    /**
     * These three labels fill the "all", "to check" and "checked" filter tabs.
     */
    val lambda1910518156: @Composable (() -> Unit) = @Composable {
        Text("전체", lineHeight = 32.sp, fontSize = 20.sp)
    }
    val lambda307076814: @Composable (() -> Unit) = @Composable {
        Text("확인할 알림", lineHeight = 26.sp, fontSize = 18.sp)
    }
    val lambda404634295: @Composable (() -> Unit) = @Composable {
        Text("확인한 알림", lineHeight = 26.sp, fontSize = 18.sp)
    }
    val lambda769590104: @Composable (RowScope.() -> Unit) = @Composable {
        Text("확인하러 가기 →", lineHeight = 32.sp, fontWeight = FontWeight.Medium, fontSize = 22.sp)
    }
    /**
     * Same label as lambda769590104, but one size smaller and not medium weight.
     */
    val lambda1929119533: @Composable (RowScope.() -> Unit) = @Composable {
        Text("확인하러 가기 →", lineHeight = 31.sp, fontSize = 21.sp)
    }
}
