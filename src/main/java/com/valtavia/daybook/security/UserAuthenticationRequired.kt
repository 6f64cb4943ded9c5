/*
 * Signals that a user must sign in; it is an IllegalStateException.
 */
package com.valtavia.daybook.security

class UserAuthenticationRequired(
    message: String = "user authentication required",
) : IllegalStateException(message)
