package com.valtavia.daybook.ui.components

import java.io.IOException

/** The work a failure interrupted, which picks the wording of its message. */
enum class UserFacingFlow {
    SYNC,
    LEDGER_SAVE,
}

/**
 * One Korean message for a failure. The ledger's own checks (require / check) already speak to the
 * user, so their message is shown as it is; anything else gets the flow's general text.
 */
fun userFacingFailure(flow: UserFacingFlow, error: Throwable): String {
    val message = error.message?.takeIf(String::isNotBlank)
    return when {
        error is IOException -> "인터넷에 연결할 수 없습니다. 연결을 확인한 뒤 다시 시도하세요."
        message != null && (error is IllegalArgumentException || error is IllegalStateException) -> message
        flow == UserFacingFlow.SYNC -> "동기화하지 못했습니다. 잠시 후 다시 시도하세요."
        else -> "저장하지 못했습니다. 입력한 내용은 그대로 있으니 다시 시도하세요."
    }
}
