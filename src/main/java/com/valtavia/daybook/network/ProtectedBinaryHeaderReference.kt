/*
 * Adapts a Request.Builder into a two-argument function that sets a header, replacing existing
 * values.
 */
package com.valtavia.daybook.network

import okhttp3.Request

private class ProtectedBinaryHeaderReference(
    private val receiver: Request.Builder,
) : (String, String) -> Unit {
    override fun invoke(name: String, value: String) {
        receiver.header(name, value)
    }
}
