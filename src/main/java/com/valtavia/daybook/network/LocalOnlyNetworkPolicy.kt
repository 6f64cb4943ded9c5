/*
 * Decides whether an outgoing request, given by its path and HTTP method, may leave the device.
 * allowed strips any query string and then checks the route against a fixed list of identity
 * endpoints, explicit method-and-route pairs and a few ID-bearing route patterns. It rejects
 * everything else, and requireAllowed turns a rejection into a LocalDataOnlyException.
 */
package com.valtavia.daybook.network

object LocalOnlyNetworkPolicy {
    private val identityPaths = setOf(
        "/api/v1/accounts/login",
        "/api/v1/accounts/signup",
        "/api/v1/users/login",
        "/api/v1/users/signup",
        "/api/v1/users/logout",
        "/api/v1/users/me",
        "/api/v1/users/refresh",
        "/api/v1/device-auth/challenges",
        "/api/v1/device-auth/sessions",
        "/api/v1/device-registrations/auth/challenges",
        "/api/v1/device-registrations/challenges",
        "/api/v1/device-registrations/complete",
        "/api/v1/provisioning/challenges",
        "/api/v1/provisioning/requests",
        "/api/v1/licenses/renew",
    )

    fun allowed(path: String, method: String, migrating: Boolean = false): Boolean {
        val route = path.substringBefore('?')
        if (route in identityPaths) {
            // && binds tighter than ||, so every identity route accepts POST and only users/me
            // also accepts GET. For example, GET /api/v1/users/login returns false. Method names
            // are compared case-sensitively.
            return method == "POST" || route == "/api/v1/users/me" && method == "GET"
        }
        if (
            method == "GET" &&
            route in setOf(
                "/api/v1/private-processing/status",
                "/api/v1/assistant/transcriptions/status",
            )
        ) {
            return true
        }
        if (
            method == "POST" &&
            route in setOf(
            "/api/v1/private-processing/query",
            "/api/v1/private-processing/recognize",
        )
        ) return true
        if (method == "GET" && route == "/api/v1/messaging/status") return true
        // This pattern accepts any 36 lowercase hex digits or hyphens. The link-status pattern
        // below is stricter: it requires the hyphen layout, a version digit from 1 to 5 and a
        // variant of 8, 9, a or b.
        if (method == "GET" && Regex("""/api/v1/messaging/requests/[0-9a-f-]{36}""").matches(route)) return true
        if (method == "POST" && route == "/api/v1/messaging/send") return true
        if (method == "POST" && route == "/api/v1/onel/link/start") return true
        if (method == "GET" && Regex("""/api/v1/onel/link/status/[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}""").matches(route)) return true
        if (method == "GET" && route == "/api/v1/onel/wallet") return true
        if (method == "GET" && route == "/api/v1/onel/credits/policy") return true
        if (method == "POST" && route == "/api/v1/onel/credits/consent") return true
        if (method == "DELETE" && route == "/api/v1/onel/link") return true
        if (method == "POST" && Regex("""/api/v1/assistant/(transcriptions|speech)/[0-9a-f-]{36}""").matches(route)) {
            return true
        }
        // Export and attachment downloads can be reached only while migrating and only by GET. The
        // flag opens no other route.
        if (migrating && method == "GET") {
            return route == "/api/v1/privacy/export" ||
                Regex("""/api/v1/privacy/attachments/[0-9a-f-]{36}/content""").matches(route)
        }
        return false
    }

    fun requireAllowed(path: String, method: String, migrating: Boolean = false) {
        if (!allowed(path, method, migrating)) throw LocalDataOnlyException()
    }
}
