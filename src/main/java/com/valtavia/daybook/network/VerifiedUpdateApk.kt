/*
 * Pairs update metadata with the APK file it describes.
 */
package com.valtavia.daybook.network

import java.io.File

data class VerifiedUpdateApk(
    val metadata: AppUpdateMetadata,
    val file: File
)
