/*
 * Maps each record type to a JSON string under a fixed key, or under a key built from a caller's
 * scope, through the shared read, write and remove helpers. Getters return null when the key is
 * absent and throw JSONException when the text is not JSON or a required field is missing. Pending
 * mutation ids for one scope share a prefix so they can be dropped together, while business
 * recognition records use their own prefix and survive that sweep. The class implements
 * UserSessionStorage, the interface through which SecureLogoutCoordinator clears the user session
 * after a successful revoke.
 */
package com.valtavia.daybook.security

import android.content.Context
import com.valtavia.daybook.network.BusinessRegistrationRecognitionRecovery
import java.util.UUID
import org.json.JSONObject

/**
 * Keeps the device enrollment, the device and user sessions, the licence lease and the pending
 * request records in the app's private preferences file, one JSON record a key. Writes use
 * commit(), so a record is on disk before the caller's next step.
 */
class SecureSessionStore(context: Context) : UserSessionStorage {
    /**
     * The application context keeps the store from holding on to an activity; MODE_PRIVATE limits
     * the file to this app.
     */
    private val preferences = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Only registrationId and registrationEpoch may be absent; any other missing field makes the
     * read throw.
     */
    fun enrollment(): EnrollmentSnapshot? = read(ENROLLMENT) {
        EnrollmentSnapshot(
            requestId = getString("request_id"),
            deviceId = getString("device_id"),
            shopId = getString("shop_id"),
            thumbprint = getString("thumbprint"),
            status = getString("status"),
            registrationId = nullableString("registration_id"),
            registrationEpoch = nullableString("registration_epoch"),
        )
    }

    /**
     * JSONObject.put with a null value removes the key, and nullableString reads a missing key
     * back as null, so null fields round-trip.
     */
    fun saveEnrollment(value: EnrollmentSnapshot) = write(
        ENROLLMENT,
        JSONObject()
            .put("request_id", value.requestId)
            .put("device_id", value.deviceId)
            .put("shop_id", value.shopId)
            .put("thumbprint", value.thumbprint)
            .put("status", value.status)
            .put("registration_id", value.registrationId)
            .put("registration_epoch", value.registrationEpoch),
    )

    /**
     * Every field is required, so a record missing any of them throws on read.
     */
    fun session(): SessionSnapshot? = read(SESSION) {
        SessionSnapshot(
            accessToken = getString("access_token"),
            expiresAtEpoch = getLong("expires_at_epoch"),
            deviceId = getString("device_id"),
            shopId = getString("shop_id"),
            writerEpoch = getLong("writer_epoch"),
            datasetEpoch = getString("dataset_epoch"),
            authEpoch = getString("auth_epoch"),
            serverEpoch = getLong("server_epoch"),
            elapsedRealtimeAtServer = getLong("elapsed_realtime_at_server"),
            bootCount = getInt("boot_count"),
        )
    }

    fun saveSession(value: SessionSnapshot) = write(
        SESSION,
        JSONObject()
            .put("access_token", value.accessToken)
            .put("expires_at_epoch", value.expiresAtEpoch)
            .put("device_id", value.deviceId)
            .put("shop_id", value.shopId)
            .put("writer_epoch", value.writerEpoch)
            .put("dataset_epoch", value.datasetEpoch)
            .put("auth_epoch", value.authEpoch)
            .put("server_epoch", value.serverEpoch)
            .put("elapsed_realtime_at_server", value.elapsedRealtimeAtServer)
            .put("boot_count", value.bootCount),
    )

    /**
     * email, displayName, username and accountEpoch may be null; the other ten fields must be
     * present.
     */
    override fun userSession(): UserSessionSnapshot? = read(USER_SESSION) {
        UserSessionSnapshot(
            accessToken = getString("access_token"),
            accessExpiresAtEpoch = getLong("access_expires_at_epoch"),
            refreshToken = getString("refresh_token"),
            refreshExpiresAtEpoch = getLong("refresh_expires_at_epoch"),
            userId = getString("user_id"),
            shopId = getString("shop_id"),
            deviceId = getString("device_id"),
            membershipId = getString("membership_id"),
            role = getString("role"),
            email = nullableString("email"),
            displayName = nullableString("display_name"),
            validatedAtEpoch = getLong("validated_at_epoch"),
            username = nullableString("username"),
            accountEpoch = nullableString("account_epoch"),
        )
    }

    override fun saveUserSession(value: UserSessionSnapshot) = write(
        USER_SESSION,
        JSONObject()
            .put("access_token", value.accessToken)
            .put("access_expires_at_epoch", value.accessExpiresAtEpoch)
            .put("refresh_token", value.refreshToken)
            .put("refresh_expires_at_epoch", value.refreshExpiresAtEpoch)
            .put("user_id", value.userId)
            .put("shop_id", value.shopId)
            .put("device_id", value.deviceId)
            .put("membership_id", value.membershipId)
            .put("role", value.role)
            .put("email", value.email)
            .put("display_name", value.displayName)
            .put("validated_at_epoch", value.validatedAtEpoch)
            .put("username", value.username)
            .put("account_epoch", value.accountEpoch),
    )

    /**
     * Removes only the user session; the device session, enrollment and lease stay on disk.
     */
    override fun clearUserSession() = remove(USER_SESSION)

    /**
     * Holds a single refresh attempt; saving a new one replaces whatever was stored.
     */
    override fun pendingRefreshRequest(): PendingRefreshRequest? = read(PENDING_REFRESH) {
        PendingRefreshRequest(getString("request_id"), getString("refresh_token_binding"))
    }

    override fun savePendingRefreshRequest(value: PendingRefreshRequest) = write(
        PENDING_REFRESH,
        JSONObject().put("request_id", value.requestId).put("refresh_token_binding", value.refreshTokenBinding),
    )

    /**
     * A stored request with another id stays, so a late success cannot clear a newer refresh.
     */
    override fun clearPendingRefreshRequest(requestId: String) {
        // With r2 stored, clearing r1 leaves it and clearing r2 removes it; with nothing stored,
        // the comparison is false and nothing is written.
        if (pendingRefreshRequest()?.requestId == requestId) remove(PENDING_REFRESH)
    }

    /**
     * The lease has no public getter; it is read back only through writeAccess.
     */
    fun saveLease(value: LeaseSnapshot) = write(
        LEASE,
        JSONObject()
            .put("compact", value.compact)
            .put("expires_at_epoch", value.expiresAtEpoch)
            .put("issued_at_epoch", value.issuedAtEpoch)
            .put("device_id", value.deviceId)
            .put("shop_id", value.shopId)
            .put("writer_epoch", value.writerEpoch)
            .put("auth_epoch", value.authEpoch)
            .put("key_thumbprint", value.keyThumbprint)
            .put("trusted_server_epoch", value.trustedServerEpoch)
            .put("max_observed_utc", value.maxObservedUtc)
            .put("elapsed_realtime_at_trust", value.elapsedRealtimeAtTrust)
            .put("boot_count", value.bootCount),
    )

    fun clearLease() = remove(LEASE)

    /**
     * Private so that callers reach lease data only through the ACTIVE or non-ACTIVE answer of
     * writeAccess.
     */
    private fun lease(): LeaseSnapshot? = read(LEASE) {
        LeaseSnapshot(
            compact = getString("compact"),
            expiresAtEpoch = getLong("expires_at_epoch"),
            issuedAtEpoch = getLong("issued_at_epoch"),
            deviceId = getString("device_id"),
            shopId = getString("shop_id"),
            writerEpoch = getLong("writer_epoch"),
            authEpoch = getString("auth_epoch"),
            keyThumbprint = getString("key_thumbprint"),
            trustedServerEpoch = getLong("trusted_server_epoch"),
            maxObservedUtc = getLong("max_observed_utc"),
            elapsedRealtimeAtTrust = getLong("elapsed_realtime_at_trust"),
            bootCount = getInt("boot_count"),
        )
    }

    /**
     * ACTIVE only while a stored lease names this device key's thumbprint.
     */
    fun writeAccess(thumbprint: String): WriteAccess = WriteAccessPolicy.evaluate(lease()?.keyThumbprint, thumbprint)

    /**
     * Every field is required; a partly written record cannot be read back.
     */
    fun pendingCardRegistration(): PendingCardRegistration? = read(PENDING_CARD_REGISTRATION) {
        PendingCardRegistration(
            requestId = getString("request_id"),
            thumbprint = getString("thumbprint"),
            codeFingerprint = getString("code_fingerprint"),
            challengeId = getString("challenge_id"),
            publicJwkJson = getString("public_jwk_json"),
            keyOwnershipProof = getString("key_ownership_proof"),
            attestationJson = getString("attestation_json"),
            appVersion = getString("app_version"),
        )
    }

    fun savePendingCardRegistration(value: PendingCardRegistration) = write(
        PENDING_CARD_REGISTRATION,
        JSONObject()
            .put("request_id", value.requestId)
            .put("thumbprint", value.thumbprint)
            .put("code_fingerprint", value.codeFingerprint)
            .put("challenge_id", value.challengeId)
            .put("public_jwk_json", value.publicJwkJson)
            .put("key_ownership_proof", value.keyOwnershipProof)
            .put("attestation_json", value.attestationJson)
            .put("app_version", value.appVersion),
    )

    /**
     * Removes the whole pending card registration in one commit.
     */
    fun clearPendingCardRegistration() = remove(PENDING_CARD_REGISTRATION)

    /**
     * A stored id that is not a canonical UUID counts as absent.
     */
    fun pendingTemplateId(scope: String, hash: String): String? =
        preferences.getString(pendingTemplateKey(scope, hash), null)?.takeIf(::isCanonicalUuid)

    /**
     * The id is stored as given; only the read side checks that it is a canonical UUID.
     */
    fun savePendingTemplateId(scope: String, hash: String, id: String) {
        preferences.edit().putString(pendingTemplateKey(scope, hash), id).commit()
    }

    /**
     * Removes a single template id; clearPendingMutationIds removes it along with every other id
     * in the same scope.
     */
    fun clearPendingTemplateId(scope: String, hash: String) = remove(pendingTemplateKey(scope, hash))

    /**
     * Drops every pending mutation id kept for this scope.
     */
    fun clearPendingMutationIds(scope: String) {
        // The prefix ends with a slash, so scope shop1 gives pending_mutation/shop1/ and does not
        // match keys of scope shop10.
        val prefix = pendingMutationPrefix(scope)
        val editor = preferences.edit()
        // Template ids share this prefix and are dropped as well; every removal goes into one
        // editor and is written in a single commit.
        preferences.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
        editor.commit()
    }

    /**
     * Keyed outside the pending mutation prefix, so clearPendingMutationIds for the same scope
     * leaves this record in place.
     */
    fun pendingBusinessRegistrationRecognition(scope: String): BusinessRegistrationRecognitionRecovery? =
        read(BUSINESS_RECOGNITION + scope) {
            BusinessRegistrationRecognitionRecovery(
                requestId = getString("request_id"),
                attachmentId = getString("attachment_id"),
                jobId = nullableString("job_id"),
            )
        }

    /**
     * A null jobId removes the key, which nullableString reads back as null.
     */
    fun savePendingBusinessRegistrationRecognition(scope: String, value: BusinessRegistrationRecognitionRecovery) = write(
        BUSINESS_RECOGNITION + scope,
        JSONObject()
            .put("request_id", value.requestId)
            .put("attachment_id", value.attachmentId)
            .put("job_id", value.jobId),
    )

    /**
     * Returns null only for a missing key; unreadable JSON or a missing required field throws
     * rather than returning null.
     */
    private fun <T> read(key: String, parse: JSONObject.() -> T): T? =
        preferences.getString(key, null)?.let { JSONObject(it).parse() }

    /**
     * Replaces the whole record; fields are never merged with what was stored before.
     */
    private fun write(key: String, value: JSONObject) {
        preferences.edit().putString(key, value.toString()).commit()
    }

    private fun remove(key: String) {
        preferences.edit().remove(key).commit()
    }

    /**
     * isNull is true both for a JSON null and for a missing key, so either reads back as null.
     */
    private fun JSONObject.nullableString(name: String): String? = if (isNull(name)) null else getString(name)

    /**
     * Scope s gives pending_mutation/s/.
     */
    private fun pendingMutationPrefix(scope: String) = "$PENDING_MUTATION$scope/"

    /**
     * Scope s and hash h give pending_mutation/s/template/h, inside the mutation prefix.
     */
    private fun pendingTemplateKey(scope: String, hash: String) = pendingMutationPrefix(scope) + "template/" + hash

    /**
     * Changing a key name or FILE_NAME makes records saved earlier unreadable, because reads look
     * only at these names.
     */
    private companion object {
        const val FILE_NAME = "daybook_secure_session"
        const val ENROLLMENT = "enrollment"
        const val SESSION = "session"
        const val USER_SESSION = "user_session"
        const val PENDING_REFRESH = "pending_refresh"
        const val LEASE = "lease"
        const val PENDING_CARD_REGISTRATION = "pending_card_registration"
        /**
         * The trailing slash keeps a scope from running into the fixed key name.
         */
        const val PENDING_MUTATION = "pending_mutation/"
        const val BUSINESS_RECOGNITION = "pending_business_recognition/"
    }
}

/**
 * The string must equal its own parsed form: an uppercase UUID parses but prints in lowercase, so
 * it fails, and text that does not parse fails through getOrDefault.
 */
private fun isCanonicalUuid(value: String): Boolean = runCatching {
    UUID.fromString(value).toString() == value
}.getOrDefault(false)
