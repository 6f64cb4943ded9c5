/*
 * Thrown when no private key entry exists under the device alias.
 */
package com.valtavia.daybook.security

class DeviceKeyUnavailableException :
    IllegalStateException("approved device key is unavailable")
