/*
 * Holds fixed composable lambdas, each rendering one Text label for the backup panel's password
 * fields, restore hint and buttons, so one instance can be reused.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLocalBackupPanel {
    /**
     * The three lazy labels are built on first read and then cached.
     */
    val NewBackupPasswordLabel: @Composable () -> Unit by lazy {
        @Composable {
            Text(text = "새 백업 암호 (10자 이상)")
        }
    }
    val BackupPasswordLabel: @Composable () -> Unit by lazy {
        @Composable {
            Text(text = "백업 암호")
        }
    }
    val ConfirmRestoreInputHint: @Composable () -> Unit by lazy {
        @Composable {
            Text(text = "확인을 위해 ‘복원’ 입력")
        }
    }
    /**
     * The RowScope receiver fits button content slots; these are built when the object
     * initializes.
     */
    val SaveEncryptedBackupButton: @Composable RowScope.() -> Unit = {
        Text(text = "암호화 백업 파일 저장")
    }
    val RestoreContentButton: @Composable RowScope.() -> Unit = {
        Text(text = "복원 내용 확인")
    }
    val RestoreToEmptyDeviceButton: @Composable RowScope.() -> Unit = {
        Text(text = "검증 후 빈 장부에 복원")
    }
}
