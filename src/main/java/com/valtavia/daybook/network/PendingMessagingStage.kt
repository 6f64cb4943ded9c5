/*
 * Progress of a pending message, from confirmation to an attempted post.
 */
package com.valtavia.daybook.network

enum class PendingMessagingStage {
    CONFIRMED,
    POST_ATTEMPTED,
}
