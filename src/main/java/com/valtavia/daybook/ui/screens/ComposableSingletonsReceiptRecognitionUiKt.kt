/*
 * Holds eight fixed composable lambdas, each drawing one Text with a constant string and nothing
 * else. Because they are vals in an object, each lambda is created once and the same instance is
 * reused by every caller.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsReceiptRecognitionUiKt {
    /**
     * The RowScope receiver lets the lambda be passed where a RowScope.() -> Unit slot is
     * expected, although its body never uses that receiver.
     */
    internal val viewOriginalLabel: @Composable RowScope.() -> Unit = {
        Text("\uc6d0\ubcf8 \ubcf4\uae30")
    }

    internal val retryUploadLabel: @Composable RowScope.() -> Unit = {
        Text("\uc5c5\ub85c\ub4dc \ub2e4\uc2dc \uc2dc\ub3c4")
    }

    internal val enterManuallyLabel: @Composable RowScope.() -> Unit = {
        Text("\uc9c1\uc811 \uc785\ub825")
    }

    internal val enterManuallyWithoutWaitingLabel: @Composable RowScope.() -> Unit = {
        Text("\uae30\ub2e4\ub9ac\uc9c0 \uc54a\uace0 \uc9c1\uc811 \uc785\ub825")
    }

    internal val retryRecognitionLabel: @Composable RowScope.() -> Unit = {
        Text("\uc778\uc2dd \ub2e4\uc2dc \uc2dc\ub3c4")
    }

    internal val enterManuallyWithOriginalLabel: @Composable RowScope.() -> Unit = {
        Text("\uc6d0\ubcf8 \ubcf4\uba70 \uc9c1\uc811 \uc785\ub825")
    }

    internal val reviewEntryLabel: @Composable RowScope.() -> Unit = {
        Text("\uc785\ub825 \ub0b4\uc6a9 \ud655\uc778")
    }

    /**
     * Like the other labels, it takes no parameters, so the text cannot change at runtime.
     */
    internal val compareWithOriginalLabel: @Composable RowScope.() -> Unit = {
        Text("\uc6d0\ubcf8 \ub300\uc870")
    }
}
