/*
 * Provides fixed composable lambdas for a credits card's disconnect flow: a wallet icon, button
 * labels, a confirmation title and a notice, all with hard-coded Korean text. Because they are
 * stored once as object fields, callers pass the same lambda instances to slots instead of
 * building new ones each recomposition.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsOnelCreditsCardKt {
    // Wallet icon centered in a box
    internal val walletIcon: @Composable () -> Unit = {
        Box(Modifier, contentAlignment = Alignment.Center) {
            // The null content description means screen readers skip the icon, and the tint
            // follows the theme's primary color at composition time.
            Icon(
                Icons.Outlined.AccountBalanceWallet,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    /**
     * The RowScope receiver matches row-based content slots such as button content.
     */
    internal val disconnectLabel: @Composable RowScope.() -> Unit = {
        Text("연결 해제")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("취소")
    }

    internal val disconnectOnelTitle: @Composable () -> Unit = {
        Text("ONEL 연결을 해제할까요?")
    }

    /**
     * The notice says the credit balance will no longer be checked, while the ledger and customer
     * records stay unchanged.
     */
    internal val disconnectNoticeText: @Composable () -> Unit = {
        Text(
            "오늘장사에서 크레딧 잔액을 더 이상 확인하지 않습니다. 장부와 고객 자료는 바뀌지 않아요."
        )
    }

    internal val checkLinkStatusLabel: @Composable RowScope.() -> Unit = {
        Text("연결 상태 확인")
    }

    internal val disconnectDaybookLabel: @Composable RowScope.() -> Unit = {
        Text("오늘장사 연결 해제")
    }

    internal val manageOnelPermissionsLabel: @Composable RowScope.() -> Unit = {
        Text("ONEL 연결 권한 관리")
    }
}
