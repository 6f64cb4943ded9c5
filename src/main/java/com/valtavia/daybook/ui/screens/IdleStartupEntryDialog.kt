/*
 * Shows a full-window dialog with a close button at the top end and the caller's content filling
 * the space below it. When the dialog first appears, it clears focus and hides the soft keyboard.
 * The close button and a back press both call onContinue, and taps outside are ignored. The secure
 * flag keeps the dialog out of screenshots and insecure displays.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy

@Composable
fun IdleStartupEntryDialog(
    onContinue: () -> Unit,
    content: @Composable () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keying on Unit runs this once when the dialog enters composition, not on each recomposition;
    // force = true drops focus even from a focused child, and hiding is skipped when no keyboard
    // controller exists.
    LaunchedEffect(Unit) {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }

    // Turning off platform width and decor fitting lets the surface cover the whole screen, so the
    // inner column must add the system insets itself.
    Dialog(
        onDismissRequest = onContinue,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .testTag("idle-startup-entry"),
            color = Color(0xFFF5F4F0),
        ) {
            // The system bar and cutout padding keep the button and content clear of the bars and
            // notches drawn over the edge-to-edge window.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .displayCutoutPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A minimum height of 48dp keeps the button's touch target usable.
                TextButton(
                    onClick = onContinue,
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(horizontal = 16.dp)
                        .heightIn(min = 48.dp),
                    content = ComposableSingletonsDaybookScreensKt.closeStartupEntryLabel,
                )
                // Weight 1f gives this box all the height left below the button.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    content()
                }
            }
        }
    }
}
