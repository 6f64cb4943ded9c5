/*
 * Supplies fixed Compose content for buttons: two entries that pair an icon with a Korean label
 * for taking a photo and picking a file, and three text-only labels. Each lambda is built once
 * with the object and shared by every reference.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsBusinessRegistrationRecognitionUi {
    /**
     * The icon has a null content description because the Text beside it already names the action,
     * and the 6dp Spacer sets the gap between icon and label.
     */
    val cameraButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.CameraAlt, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("사진 찍기")
    }

    val uploadButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.UploadFile, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("사진·PDF 선택")
    }

    /**
     * This lambda draws only Text, and the RowScope receiver makes it fit a button's content slot
     * type.
     */
    val statusCheckLabel: @Composable RowScope.() -> Unit = {
        Text("현재 상태 확인")
    }

    val originalLabel: @Composable RowScope.() -> Unit = {
        Text("원본 보기")
    }

    val applyLabel: @Composable RowScope.() -> Unit = {
        Text("입력칸에 가져와 검토")
    }
}
