/*
 * Lists how a review was carried out: none, by attachment, or manually.
 */
package com.valtavia.daybook.data

enum class EvidenceReviewMethod {
    NONE,
    ATTACHMENT,
    MANUAL,
}
