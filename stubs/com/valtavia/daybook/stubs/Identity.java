/*
 * Stands in for Daybook's sign-in and device-identity service: activation-card registration,
 * legacy provisioning requests, account signup and login, device sessions and user sessions.
 * A plain in-memory stand-in that lets the client run: accounts, devices and sessions live only
 * as long as the process, ids, nonces and tokens are random, and it verifies no attestation
 * chain and no signature.
 */
package com.valtavia.daybook.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.json.JSONException;
import org.json.JSONObject;

final class Identity {
    /** The audience the client requires on registration-authentication challenges: its public origin. */
    static final String AUDIENCE = "https://daybook-server.example";
    private static final Duration CHALLENGE_TTL = Duration.ofMinutes(5);
    private static final Duration DEVICE_TOKEN_TTL = Duration.ofHours(1);
    private static final Duration USER_TOKEN_TTL = Duration.ofHours(1);
    private static final Duration REFRESH_TTL = Duration.ofDays(30);
    /** Client tickets this long or longer are legacy tickets that carry their own asset reference. */
    private static final int LEGACY_TICKET_LENGTH = 32;

    static final class Shop {
        final String id = uuid();
        final String name;
        final String datasetEpoch = uuid();
        final LocalDate opened = LocalDate.now(ZoneId.of("Asia/Seoul"));

        Shop(String name) {
            this.name = name;
        }
    }

    static final class Device {
        final String id = uuid();
        final String thumbprint;
        /** Card registrations are active at once; provisioning requests stay pending. */
        final boolean active;
        final String registrationId;
        final String registrationEpoch = "1";
        final String authEpoch = uuid();
        Shop shop;

        Device(String thumbprint, boolean active, String registrationId, Shop shop) {
            this.thumbprint = thumbprint;
            this.active = active;
            this.registrationId = registrationId;
            this.shop = shop;
        }
    }

    static final class Account {
        final String userId = uuid();
        final String membershipId = uuid();
        final String accountEpoch = "1";
        final String email;
        final String displayName;
        final byte[] salt = random(16);
        final byte[] passwordHash;
        final Shop shop;

        Account(String email, String displayName, String password, Shop shop) {
            this.email = email;
            this.displayName = displayName;
            this.passwordHash = hash(password, salt);
            this.shop = shop;
        }
    }

    static final class UserSession {
        final String accessToken = token();
        final String refreshToken = token();
        final Instant accessExpires = now().plus(USER_TOKEN_TTL);
        final Instant refreshExpires = now().plus(REFRESH_TTL);
        final Account account;
        final Device device;
        boolean revoked;

        UserSession(Account account, Device device) {
            this.account = account;
            this.device = device;
        }
    }

    private static final class Challenge {
        final String id = uuid();
        final String nonce = B64.encodeToString(random(32));
        final Instant expires = now().plus(CHALLENGE_TTL);
        final String purpose;
        final String subject;

        Challenge(String purpose, String subject) {
            this.purpose = purpose;
            this.subject = subject;
        }
    }

    private static final class DeviceSession {
        final String token = token();
        final Instant expires = now().plus(DEVICE_TOKEN_TTL);
        final Device device;

        DeviceSession(Device device) {
            this.device = device;
        }
    }

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Device> registrations = new HashMap<>();
    /** Card registrations by the client's request_id, so a retried complete gets the same answer. */
    private final Map<String, Device> registrationRequests = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, DeviceSession> deviceSessions = new HashMap<>();
    private final Map<String, UserSession> userSessions = new HashMap<>();
    private final Map<String, UserSession> refreshTokens = new HashMap<>();
    /** Refresh answers by the client's request_id, so a retried refresh gets the same tokens. */
    private final Map<String, JSONObject> refreshRequests = new HashMap<>();

    // --- public routes ---

    synchronized JSONObject cardChallenge(JSONObject body) throws JSONException {
        Challenge challenge = issue("CARD_REGISTRATION", StandInServer.text(body, "card_code"));
        return new JSONObject().put("nonce", challenge.nonce).put("aud", AUDIENCE)
            .put("challenge_id", challenge.id);
    }

    synchronized JSONObject cardComplete(JSONObject body) throws JSONException {
        String requestId = StandInServer.text(body, "request_id");
        String thumbprint = thumbprint(body.optJSONObject("public_jwk"), "REGISTRATION_PROOF_INVALID");
        Device device = registrationRequests.get(requestId);
        if (device == null) {
            take(body.optString("challenge_id"), "CARD_REGISTRATION", body.optString("card_code"),
                "REGISTRATION_PROOF_INVALID");
            StandInServer.text(body, "key_ownership_proof");
            device = new Device(thumbprint, true, uuid(), null);
            devices.put(device.id, device);
            registrations.put(device.registrationId, device);
            registrationRequests.put(requestId, device);
        } else if (!device.thumbprint.equals(thumbprint)) {
            throw new StandInServer.Refusal(409, "REGISTRATION_PROOF_INVALID");
        }
        return new JSONObject().put("registration_id", device.registrationId)
            .put("registration_epoch", device.registrationEpoch).put("status", "ACTIVE")
            .put("public_key_thumbprint", device.thumbprint);
    }

    synchronized JSONObject registrationChallenge(JSONObject body) throws JSONException {
        Device device = registrations.get(StandInServer.text(body, "registration_id"));
        if (device == null) throw new StandInServer.Refusal(403, "DEVICE_NOT_ACTIVE");
        Challenge challenge = issue("ACCOUNT_SESSION", device.registrationId);
        return new JSONObject().put("registration_id", device.registrationId).put("aud", AUDIENCE)
            .put("registration_epoch", device.registrationEpoch).put("challenge_id", challenge.id)
            .put("nonce", challenge.nonce);
    }

    synchronized JSONObject accountSignup(JSONObject body) throws JSONException {
        Device device = registered(body);
        String email = StandInServer.text(body, "email").toLowerCase(Locale.ROOT);
        String password = StandInServer.text(body, "password");
        String displayName = StandInServer.text(body, "display_name");
        if (accounts.containsKey(email)) throw new StandInServer.Refusal(409, "USERNAME_UNAVAILABLE");
        int length = password.codePointCount(0, password.length());
        if (length < 12 || length > 256) throw new StandInServer.Refusal(400, "PASSWORD_POLICY_FAILED");
        // Without a shop name the shop takes the owner's display name, so its profile has a name.
        String shopName = body.isNull("shop_name") ? "" : body.optString("shop_name").trim();
        Account account = new Account(email, displayName, password,
            new Shop(shopName.isEmpty() ? displayName : shopName));
        accounts.put(email, account);
        return accountSession(device, account);
    }

    synchronized JSONObject accountLogin(JSONObject body) throws JSONException {
        Device device = registered(body);
        Account account = accounts.get(StandInServer.text(body, "login").toLowerCase(Locale.ROOT));
        if (account == null || !matches(account, body.optString("password"))) {
            throw new StandInServer.Refusal(401, "ACCOUNT_AUTH_FAILED");
        }
        return accountSession(device, account);
    }

    synchronized JSONObject provisioningChallenge(JSONObject body) throws JSONException {
        String ticket = StandInServer.text(body, "ticket");
        Challenge challenge = issue("PROVISIONING", ticket);
        JSONObject reply = new JSONObject().put("nonce", challenge.nonce).put("aud", AUDIENCE)
            .put("challenge_id", challenge.id);
        // A short code names no asset; the service issues the reference for it.
        if (ticket.length() < LEGACY_TICKET_LENGTH) {
            reply.put("asset_reference", "ASSET-" + uuid().substring(0, 8).toUpperCase(Locale.ROOT));
        }
        return reply;
    }

    synchronized JSONObject provisioningRequest(JSONObject body) throws JSONException {
        String thumbprint = thumbprint(body.optJSONObject("public_jwk"), "PROVISIONING_PROOF_INVALID");
        take(body.optString("challenge_id"), "PROVISIONING", body.optString("ticket"), "PROVISIONING_PROOF_INVALID");
        StandInServer.text(body, "key_ownership_proof");
        StandInServer.text(body, "asset_reference");
        // The request's shop; nothing here approves the request, so its profile is never served.
        Device device = new Device(thumbprint, false, null, new Shop(null));
        devices.put(device.id, device);
        return new JSONObject().put("request_id", uuid()).put("device_id", device.id)
            .put("shop_id", device.shop.id).put("status", "PENDING")
            .put("public_key_thumbprint", device.thumbprint).put("attestation_review_status", "PENDING");
    }

    synchronized JSONObject deviceChallenge(JSONObject body) throws JSONException {
        Device device = devices.get(StandInServer.text(body, "device_id"));
        if (device == null || !device.active || device.shop == null) {
            throw new StandInServer.Refusal(403, "DEVICE_NOT_ACTIVE");
        }
        Challenge challenge = issue("SESSION", device.id);
        return new JSONObject().put("aud", AUDIENCE).put("challenge_id", challenge.id)
            .put("nonce", challenge.nonce).put("auth_epoch", device.authEpoch);
    }

    synchronized JSONObject deviceSession(JSONObject body) throws JSONException {
        String id = StandInServer.text(body, "challenge_id");
        StandInServer.text(body, "proof");
        Challenge known = challenges.get(id);
        Device device = devices.get(take(id, "SESSION", known == null ? "" : known.subject, "DEVICE_PROOF_INVALID").subject);
        DeviceSession session = new DeviceSession(device);
        deviceSessions.put(session.token, session);
        return new JSONObject().put("access_token", session.token).put("expires_at", session.expires.toString())
            .put("device_id", device.id).put("shop_id", device.shop.id).put("writer_epoch", 1L)
            .put("dataset_epoch", device.shop.datasetEpoch).put("auth_epoch", device.authEpoch)
            .put("server_time", now().toString());
    }

    // --- device- and user-protected routes ---

    /** The device of a live device session named by "Authorization: Bearer …". */
    synchronized Device device(String authorization, String proof) {
        DeviceSession session = deviceSessions.get(bearer(authorization));
        if (session == null || !now().isBefore(session.expires)) {
            throw new StandInServer.Refusal(401, "INVALID_SESSION");
        }
        if (proof == null || proof.isBlank()) throw new StandInServer.Refusal(401, "DEVICE_PROOF_REQUIRED");
        return session.device;
    }

    /** The user session named by "X-User-Authorization: Bearer …", on the calling device. */
    synchronized UserSession user(String authorization, String proof, String userAuthorization) {
        Device device = device(authorization, proof);
        UserSession session = userSessions.get(bearer(userAuthorization));
        if (session == null || session.revoked || session.device != device || !now().isBefore(session.accessExpires)) {
            throw new StandInServer.Refusal(401, "INVALID_USER_SESSION");
        }
        return session;
    }

    synchronized JSONObject usersLogin(Device device, JSONObject body) throws JSONException {
        Account account = accounts.get(StandInServer.text(body, "email").toLowerCase(Locale.ROOT));
        if (account == null || !matches(account, body.optString("password"))) {
            throw new StandInServer.Refusal(401, "USER_AUTH_FAILED");
        }
        if (account.shop != device.shop) throw new StandInServer.Refusal(403, "USER_SHOP_MISMATCH");
        return userTokens(open(account, device));
    }

    synchronized JSONObject usersRefresh(Device device, JSONObject body) throws JSONException {
        String requestId = StandInServer.text(body, "request_id");
        String refreshToken = StandInServer.text(body, "refresh_token");
        JSONObject replay = refreshRequests.get(requestId);
        if (replay != null && replay.getString("previous_refresh_token").equals(refreshToken)) {
            return replay.getJSONObject("reply");
        }
        UserSession old = refreshTokens.get(refreshToken);
        if (old == null || old.revoked || old.device != device || !now().isBefore(old.refreshExpires)) {
            throw new StandInServer.Refusal(401, "INVALID_USER_SESSION");
        }
        revoke(old);
        JSONObject reply = userTokens(open(old.account, device));
        refreshRequests.put(requestId, new JSONObject().put("previous_refresh_token", refreshToken).put("reply", reply));
        return reply;
    }

    JSONObject me(UserSession session) throws JSONException {
        Account account = session.account;
        return new JSONObject().put("user_id", account.userId).put("email", account.email)
            .put("display_name", account.displayName).put("username", JSONObject.NULL)
            .put("account_epoch", account.accountEpoch).put("shop_id", account.shop.id)
            .put("device_id", session.device.id).put("membership_id", account.membershipId).put("role", "OWNER");
    }

    synchronized JSONObject logout(UserSession session) throws JSONException {
        revoke(session);
        return new JSONObject().put("revoked", true);
    }

    // --- helpers ---

    private JSONObject accountSession(Device device, Account account) throws JSONException {
        // The registration joins the account's shop, so its device sessions belong to that shop.
        device.shop = account.shop;
        DeviceSession deviceSession = new DeviceSession(device);
        deviceSessions.put(deviceSession.token, deviceSession);
        UserSession user = open(account, device);
        return new JSONObject().put("registration_id", device.registrationId)
            .put("registration_epoch", device.registrationEpoch)
            .put("device_access_token", deviceSession.token)
            .put("device_access_expires_at", deviceSession.expires.toString())
            .put("device_id", device.id).put("shop_id", account.shop.id).put("writer_epoch", 1L)
            .put("dataset_epoch", account.shop.datasetEpoch).put("auth_epoch", device.authEpoch)
            .put("server_time", now().toString())
            .put("user_access_token", user.accessToken).put("user_access_expires_at", user.accessExpires.toString())
            .put("refresh_token", user.refreshToken).put("refresh_expires_at", user.refreshExpires.toString())
            .put("user_id", account.userId).put("membership_id", account.membershipId).put("role", "OWNER")
            .put("email", account.email).put("display_name", account.displayName)
            .put("username", JSONObject.NULL).put("account_epoch", account.accountEpoch);
    }

    private JSONObject userTokens(UserSession session) throws JSONException {
        return new JSONObject().put("access_token", session.accessToken)
            .put("access_expires_at", session.accessExpires.toString())
            .put("refresh_token", session.refreshToken).put("refresh_expires_at", session.refreshExpires.toString())
            .put("user_id", session.account.userId).put("shop_id", session.account.shop.id)
            .put("device_id", session.device.id).put("membership_id", session.account.membershipId)
            .put("role", "OWNER");
    }

    private UserSession open(Account account, Device device) {
        UserSession session = new UserSession(account, device);
        userSessions.put(session.accessToken, session);
        refreshTokens.put(session.refreshToken, session);
        return session;
    }

    private void revoke(UserSession session) {
        session.revoked = true;
        userSessions.remove(session.accessToken);
        refreshTokens.remove(session.refreshToken);
    }

    /** The card registration whose account-session challenge this body answers. */
    private Device registered(JSONObject body) {
        String id = StandInServer.text(body, "registration_challenge_id");
        StandInServer.text(body, "registration_proof");
        Challenge known = challenges.get(id);
        return registrations.get(take(id, "ACCOUNT_SESSION", known == null ? "" : known.subject,
            "REGISTRATION_PROOF_INVALID").subject);
    }

    private Challenge issue(String purpose, String subject) {
        Challenge challenge = new Challenge(purpose, subject);
        challenges.put(challenge.id, challenge);
        return challenge;
    }

    /** Uses up a live challenge of this purpose for this subject, or refuses with the code. */
    private Challenge take(String id, String purpose, String subject, String code) {
        Challenge challenge = challenges.remove(id);
        if (challenge == null || !challenge.purpose.equals(purpose) || !challenge.subject.equals(subject)
            || !now().isBefore(challenge.expires)) {
            throw new StandInServer.Refusal(400, code);
        }
        return challenge;
    }

    /** RFC 7638 thumbprint of a P-256 public JWK, as the client computes it. */
    private static String thumbprint(JSONObject jwk, String code) {
        if (jwk == null || !"EC".equals(jwk.optString("kty")) || !"P-256".equals(jwk.optString("crv"))
            || jwk.optString("x").isEmpty() || jwk.optString("y").isEmpty()) {
            throw new StandInServer.Refusal(400, code);
        }
        String canonical = "{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":" + JSONObject.quote(jwk.optString("x"))
            + ",\"y\":" + JSONObject.quote(jwk.optString("y")) + "}";
        return B64.encodeToString(sha256(canonical.getBytes(StandardCharsets.UTF_8)));
    }

    private static boolean matches(Account account, String password) {
        return MessageDigest.isEqual(account.passwordHash, hash(password, account.salt));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String bearer(String header) {
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String token() {
        return B64.encodeToString(random(32));
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }
}
