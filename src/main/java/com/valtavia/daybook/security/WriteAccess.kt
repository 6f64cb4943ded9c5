/*
 * Result of WriteAccessPolicy: writing is either active or still pending.
 */
package com.valtavia.daybook.security

enum class WriteAccess { ACTIVE, PENDING }
