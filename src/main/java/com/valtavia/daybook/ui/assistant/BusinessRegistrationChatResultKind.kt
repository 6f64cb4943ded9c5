/*
 * Lists the six outcome kinds that a registration chat result can carry.
 */
package com.valtavia.daybook.ui.assistant

enum class BusinessRegistrationChatResultKind {
    UPDATED,
    CONFIRM_REQUEST,
    SAVE_REQUESTED,
    CANCEL,
    REJECTED,
    UNRELATED
}
