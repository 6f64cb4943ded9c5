/*
 * Signals a session that failed the binding check, as an IllegalStateException.
 */
package com.valtavia.daybook.security

class UserSessionRejected(message: String = "user session rejected") : IllegalStateException(message)
