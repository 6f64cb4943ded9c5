/*
 * Only ACCEPTED and FAILED count as terminal in MessagingSendResult.
 */
package com.valtavia.daybook.network

enum class MessagingRequestStatus { ACCEPTED, FAILED, UNKNOWN, PENDING }
