/*
 * Carries a recognition issue, its message and a Korean-model preparation flag.
 */
package com.valtavia.daybook.voice

data class VoiceRecognitionFailure(
    val issue: VoiceRecognitionIssue,
    val message: String,
    val shouldPrepareKoreanModel: Boolean = false
)
