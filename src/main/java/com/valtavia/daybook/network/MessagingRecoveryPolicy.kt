/*
 * Offers a same-id resubmit when the stage is CONFIRMED, or for any stage when
 * serverVerifiedNotFound is true.
 */
package com.valtavia.daybook.network

object MessagingRecoveryPolicy {
    fun canOfferSameIdResubmit(
        stage: PendingMessagingStage,
        serverVerifiedNotFound: Boolean,
    ): Boolean = stage == PendingMessagingStage.CONFIRMED || serverVerifiedNotFound
}
