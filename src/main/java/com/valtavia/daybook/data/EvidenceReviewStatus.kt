/*
 * Review state with two values; the review event row defaults to REVIEWED.
 */
package com.valtavia.daybook.data

enum class EvidenceReviewStatus {
    UNREVIEWED,
    REVIEWED,
}
