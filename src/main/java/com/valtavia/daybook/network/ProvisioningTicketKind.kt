/*
 * Lists two provisioning ticket kinds: a short code and a legacy ticket.
 */
package com.valtavia.daybook.network

enum class ProvisioningTicketKind { SHORT_CODE, LEGACY_TICKET }
