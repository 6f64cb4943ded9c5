/*
 * Thrown when a voice record is no longer PROPOSED/REVIEWING or has expired.
 */
package com.valtavia.daybook.ui.assistant

internal class VoiceRecordUnavailable : IllegalStateException("이 기록은 취소되었거나 만료되었습니다. 새로 말씀해 주세요.")
