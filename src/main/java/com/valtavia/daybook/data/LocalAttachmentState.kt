/*
 * Lists the states LocalAttachmentEntity.state can hold; LOCAL_PENDING is its default.
 */
package com.valtavia.daybook.data

enum class LocalAttachmentState {
    LOCAL_PENDING,
    UPLOADING,
    READY,
    FAILED
}
