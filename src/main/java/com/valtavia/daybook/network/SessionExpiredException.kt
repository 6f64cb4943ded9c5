package com.valtavia.daybook.network

/**
 * Signals an expired online session; the internal constructor limits creation to this module.
 */
class SessionExpiredException internal constructor() :
    IllegalStateException("online session expired")
