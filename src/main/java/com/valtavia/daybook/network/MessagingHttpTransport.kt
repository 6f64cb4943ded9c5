/*
 * Derives two OkHttp clients from one base client: a read client that retries after connection
 * failures, and a send client with its own pool and retry settings.
 */
package com.valtavia.daybook.network

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

object MessagingHttpTransport {
    /**
     * Redirects are turned off in both clients, so a 3xx response reaches the caller instead of
     * being followed.
     */
    fun readClient(base: OkHttpClient): OkHttpClient = base.newBuilder()
        .retryOnConnectionFailure(true)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    // No pooled connections and no automatic retry for sends.
    fun sendClient(base: OkHttpClient): OkHttpClient = base.newBuilder()
        .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
}
