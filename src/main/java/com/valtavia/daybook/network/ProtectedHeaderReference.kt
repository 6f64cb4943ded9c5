/*
 * Same adapter: each invocation calls header(name, value) on the wrapped Request.Builder.
 */
package com.valtavia.daybook.network

import okhttp3.Request

private class ProtectedHeaderReference(
    private val receiver: Request.Builder,
) : (String, String) -> Unit {
    override fun invoke(name: String, value: String) {
        receiver.header(name, value)
    }
}
