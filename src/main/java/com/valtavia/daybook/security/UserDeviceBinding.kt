/*
 * Pairs a device id with its shop id; instances are compared by value.
 */
package com.valtavia.daybook.security

data class UserDeviceBinding(
    val deviceId: String,
    val shopId: String,
)
