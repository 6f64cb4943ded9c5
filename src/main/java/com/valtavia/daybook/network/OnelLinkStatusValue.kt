/*
 * The lifecycle states of a link flow; a newly started flow must be PENDING.
 */
package com.valtavia.daybook.network

enum class OnelLinkStatusValue { PENDING, LINKED, FAILED, EXPIRED }
