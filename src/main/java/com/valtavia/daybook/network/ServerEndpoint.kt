package com.valtavia.daybook.network

import com.valtavia.daybook.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The base URL of a host, with the public origin and path prefix that signed requests and update
 * checks name. The JVM system properties daybook.apiBaseUrl and daybook.updateBaseUrl, read only
 * here, point the API and the update host elsewhere (a run or a test on this machine); without
 * them the API is BuildConfig's and the update host the release one. A moved API keeps
 * BuildConfig's public origin and prefix, which the device proofs sign (CanonicalRequestUri takes
 * an https origin only); a moved update host takes its origin and prefix from its URL.
 */
internal class ServerEndpoint(val baseUrl: String, val publicOrigin: String, val pathPrefix: String) {
    companion object {
        const val API_BASE_URL_PROPERTY = "daybook.apiBaseUrl"
        const val UPDATE_BASE_URL_PROPERTY = "daybook.updateBaseUrl"

        fun api(): ServerEndpoint = ServerEndpoint(
            System.getProperty(API_BASE_URL_PROPERTY)?.takeIf(String::isNotBlank)?.trimEnd('/')
                ?: BuildConfig.API_BASE_URL,
            BuildConfig.PUBLIC_ORIGIN,
            BuildConfig.API_PATH_PREFIX,
        )

        fun update(): ServerEndpoint = fromProperty(UPDATE_BASE_URL_PROPERTY)
            ?: ServerEndpoint("https://updates.example/daybook", "https://updates.example", "/daybook")

        // "https://localhost:8443/daybook" gives origin "https://localhost:8443" and prefix "/daybook".
        private fun fromProperty(name: String): ServerEndpoint? {
            val url = System.getProperty(name)?.takeIf(String::isNotBlank)?.toHttpUrl() ?: return null
            val origin = url.newBuilder().encodedPath("/").query(null).build().toString().trimEnd('/')
            val prefix = url.encodedPath.trimEnd('/')
            return ServerEndpoint(origin + prefix, origin, prefix)
        }
    }
}
