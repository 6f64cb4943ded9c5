/*
 * Stands in for the Daybook backend (the routes LocalOnlyNetworkPolicy lets leave the device) and
 * for the app's update host, on 127.0.0.1 at a port the run chooses. Sign-in and device identity
 * are in Identity; the licence is always refused; private processing (the AI answer and document
 * OCR) answers plainly, saying it comes from this stand-in and guessing no field; speech comes
 * from Speech (espeak-ng); speech-to-text is unavailable; ONEL credits are unpaid (never linked);
 * SMS messages are recorded, not sent; the migration export is the empty ledger every account made
 * here has; the update host describes the running version (no update).
 *
 * Start: mvn -q -o test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.valtavia.daybook.stubs.StandInServer [-Dexec.arguments=--port,8080,…]
 * It prints the port and serves until killed; tests call start(…) and stop() in-process.
 * Options: --port N (0, the default: any free port); --api-base URL, the app's API base URL (the
 * API is served under its path); --update-base URL, the app's public update base (the metadata is
 * served under its path, and the download URLs the metadata names start with it); both default to
 * the client's built-in values. --certificate-sha256 HEX, the installed app's signing-certificate
 * digest; --apk FILE, the package the metadata describes (default target/resources.apk, which the
 * build writes). Without a digest or a package the update route answers 503.
 * In-process, serveHttps(port, tls) also serves every route over HTTPS (a release build reads its
 * update host only over HTTPS).
 */
package com.valtavia.daybook.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    public static final String DEFAULT_API_BASE_URL = "https://api.example/daybook";
    public static final String DEFAULT_UPDATE_BASE_URL = "https://updates.example/daybook";
    public static final Path DEFAULT_APK = Path.of("target", "resources.apk");

    /** The running app version, which the update host offers, so no update is found. */
    private static final int VERSION_CODE = 66;
    private static final String VERSION_NAME = "0.3.30";

    private static final String UUID_TEXT = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final Pattern SPEECH = Pattern.compile("/api/v1/assistant/speech/(" + UUID_TEXT + ")");
    private static final Pattern LINK_STATUS = Pattern.compile("/api/v1/onel/link/status/(" + UUID_TEXT + ")");
    private static final Pattern MESSAGE = Pattern.compile("/api/v1/messaging/requests/(" + UUID_TEXT + ")");
    private static final Pattern ATTACHMENT = Pattern.compile("/api/v1/privacy/attachments/" + UUID_TEXT + "/content");
    private static final Pattern MOBILE = Pattern.compile("01[016789][0-9]{7,8}");
    private static final List<String> CORE_TABLES = List.of("customers", "documents", "document_lines",
        "document_evidence", "evidence_review_events", "receivable_accounts", "payment_events");
    private static final List<String> ARCHIVE_TABLES = List.of("opening_details", "collection_groups",
        "recurring_templates", "recurring_template_revisions", "recurring_occurrences", "tax_snapshots",
        "payment_request_events", "recognition_jobs", "import_batches", "ledger_audit_events",
        "assistant_preferences", "assistant_chats", "assistant_actions");

    /** A refused request: the HTTP status and the {"code": …} the client maps. */
    static final class Refusal extends RuntimeException {
        final int status;
        final String code;

        Refusal(int status, String code) {
            super(status + " " + code);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer http;
    private HttpsServer https;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final String apiPath;
    private final String updatePath;
    private final String updateBaseUrl;
    private final String certificateSha256;
    private final Path apk;
    private final Identity identity = new Identity();
    /** ONEL link flows by flow id: the owning user id and when the flow expires. */
    private final Map<String, JSONObject> linkFlows = new HashMap<>();
    /** Recorded SMS requests by request id, with the owning user id. */
    private final Map<String, JSONObject> messages = new HashMap<>();

    private StandInServer(int port, String apiBaseUrl, String updateBaseUrl, String certificateSha256, Path apk)
        throws IOException {
        this.apiPath = URI.create(apiBaseUrl).getPath().replaceAll("/+$", "");
        this.updatePath = URI.create(updateBaseUrl).getPath().replaceAll("/+$", "");
        this.updateBaseUrl = updateBaseUrl.replaceAll("/+$", "");
        this.certificateSha256 = certificateSha256;
        this.apk = apk;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(workers);
        http.start();
    }

    /**
     * Serves on 127.0.0.1 at the port (0: any free port). The API is served under the path of
     * apiBaseUrl and the update metadata under the path of updateBaseUrl; the metadata names the
     * download page and package under updateBaseUrl itself.
     */
    public static StandInServer start(int port, String apiBaseUrl, String updateBaseUrl, String certificateSha256,
        Path apk) throws IOException {
        return new StandInServer(port, apiBaseUrl, updateBaseUrl, certificateSha256, apk);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Also serves on 127.0.0.1 at the port (0: any free port) over TLS; returns that port. */
    public int serveHttps(int port, SSLContext tls) throws IOException {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.setExecutor(workers);
        https.start();
        return https.getAddress().getPort();
    }

    public void stop() {
        if (https != null) https.stop(0);
        http.stop(0);
        workers.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--port", "0", "--api-base", DEFAULT_API_BASE_URL,
            "--update-base", DEFAULT_UPDATE_BASE_URL, "--certificate-sha256", "", "--apk", DEFAULT_APK.toString()));
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!options.containsKey(args[i])) throw new IllegalArgumentException("unknown option " + args[i]);
            options.put(args[i], args[i + 1]);
        }
        StandInServer server = start(Integer.parseInt(options.get("--port")), options.get("--api-base"),
            options.get("--update-base"), options.get("--certificate-sha256"), Path.of(options.get("--apk")));
        System.out.println(server.port());
        System.out.flush();
        Thread.currentThread().join();
    }

    // --- HTTP ---

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (method.equals("GET") && path.equals(updatePath + "/updates/latest")) {
                    send(exchange, 200, updateMetadata(exchange.getRequestURI().getQuery()));
                } else if (path.startsWith(apiPath + "/api/v1/")) {
                    JSONObject reply = route(exchange, method, path.substring(apiPath.length()), body);
                    if (reply != null) send(exchange, 200, reply);
                } else {
                    throw new Refusal(404, "NOT_FOUND");
                }
            } catch (Refusal refusal) {
                send(exchange, refusal.status, refusal.code);
            } catch (JSONException malformed) {
                send(exchange, 400, "INVALID_REQUEST");
            } catch (RuntimeException failure) {
                failure.printStackTrace();
                send(exchange, 500, "INTERNAL_ERROR");
            }
        }
    }

    /** Answers one API route; null when the route wrote its own response. */
    private JSONObject route(HttpExchange exchange, String method, String route, byte[] raw)
        throws IOException, JSONException {
        switch (method + " " + route) {
            case "POST /api/v1/provisioning/challenges": return identity.provisioningChallenge(json(raw));
            case "POST /api/v1/provisioning/requests": return identity.provisioningRequest(json(raw));
            case "POST /api/v1/device-registrations/challenges": return identity.cardChallenge(json(raw));
            case "POST /api/v1/device-registrations/complete": return identity.cardComplete(json(raw));
            case "POST /api/v1/device-registrations/auth/challenges": return identity.registrationChallenge(json(raw));
            case "POST /api/v1/accounts/signup": return identity.accountSignup(json(raw));
            case "POST /api/v1/accounts/login": return identity.accountLogin(json(raw));
            case "POST /api/v1/device-auth/challenges": return identity.deviceChallenge(json(raw));
            case "POST /api/v1/device-auth/sessions": return identity.deviceSession(json(raw));
            // No run ever holds a licence lease: the renewal is always refused.
            case "POST /api/v1/licenses/renew": throw new Refusal(403, "DEVICE_NOT_ACTIVE");
            case "POST /api/v1/users/login": return identity.usersLogin(device(exchange), json(raw));
            case "POST /api/v1/users/signup":
                device(exchange);
                // Nothing here issues invitations, so no invitation token is valid.
                throw new Refusal(400, "SIGNUP_INVITE_INVALID");
            case "POST /api/v1/users/refresh": return identity.usersRefresh(device(exchange), json(raw));
            case "GET /api/v1/users/me": return identity.me(user(exchange));
            case "POST /api/v1/users/logout": return identity.logout(user(exchange));
            case "GET /api/v1/private-processing/status":
                user(exchange);
                return new JSONObject().put("provider", "TALKDOCU").put("enabled", true)
                    .put("service_mode", "FREE_BETA").put("configuration_version", 1).put("room_label", "대체 서버");
            case "POST /api/v1/private-processing/query": return query(user(exchange), json(raw));
            case "POST /api/v1/private-processing/recognize": return recognize(user(exchange), json(raw));
            case "GET /api/v1/assistant/transcriptions/status":
                user(exchange);
                return new JSONObject().put("available", false);
            case "GET /api/v1/onel/wallet":
                user(exchange);
                throw new Refusal(409, "ONEL_ACCOUNT_NOT_LINKED");
            case "POST /api/v1/onel/link/start": return startLink(user(exchange));
            case "POST /api/v1/onel/credits/consent":
                user(exchange);
                return new JSONObject().put("accepted", true)
                    .put("policy_version", text(json(raw), "policy_version"));
            case "DELETE /api/v1/onel/link":
                user(exchange);
                return new JSONObject().put("unlinked", true)
                    .put("manage_url", "https://auth.account-service.example/account/security")
                    .put("central_consent_retained", false);
            case "GET /api/v1/messaging/status":
                user(exchange);
                return new JSONObject().put("enabled", true).put("available", true).put("provider", "SOLAPI");
            case "POST /api/v1/messaging/send": return sendMessage(user(exchange), json(raw));
            case "GET /api/v1/privacy/export": return export(user(exchange));
            default: break;
        }
        Matcher match;
        if (method.equals("POST") && (match = SPEECH.matcher(route)).matches()) {
            user(exchange);
            String text = text(json(raw), "text");
            if (text.length() > 3_500) throw new Refusal(400, "INVALID_REQUEST");
            byte[] pcm;
            try {
                pcm = Speech.pcm(text);
            } catch (IOException unavailable) {
                throw new Refusal(503, "SPEECH_UNAVAILABLE");
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("X-Audio-Sample-Rate", String.valueOf(Speech.SAMPLE_RATE));
            exchange.getResponseHeaders().set("X-Audio-Channels", "1");
            exchange.getResponseHeaders().set("X-Audio-Encoding", "pcm_s16le");
            exchange.sendResponseHeaders(200, pcm.length);
            exchange.getResponseBody().write(pcm);
            return null;
        }
        if (method.equals("GET") && (match = LINK_STATUS.matcher(route)).matches()) {
            return linkStatus(user(exchange), match.group(1));
        }
        if (method.equals("GET") && (match = MESSAGE.matcher(route)).matches()) {
            return message(user(exchange), match.group(1));
        }
        if (method.equals("GET") && ATTACHMENT.matcher(route).matches()) {
            user(exchange);
            // Accounts made here have no server attachments.
            throw new Refusal(404, "ATTACHMENT_NOT_FOUND");
        }
        throw new Refusal(404, "NOT_FOUND");
    }

    // --- private processing ---

    private JSONObject query(Identity.UserSession user, JSONObject request) throws JSONException {
        String question = text(request, "question");
        int responseVersion = request.optInt("response_version", 2);
        return new JSONObject().put("retention", "TRANSIENT").put("request_id", text(request, "request_id"))
            .put("chat_id", text(request, "local_chat_id"))
            .put("answer", "대체 서버의 답변입니다. 질문: " + question)
            .put("intent", "GENERAL_QUESTION").put("facts", new JSONArray()).put("period", JSONObject.NULL)
            .put("data_as_of", Identity.now().toString()).put("limitations", new JSONArray())
            .put("source_links", new JSONArray()).put("sources", new JSONArray()).put("cards", new JSONArray())
            .put("proposed_actions", new JSONArray()).put("clarification", JSONObject.NULL)
            .put("suggested_screen", "ASSISTANT").put("provider", "TALKDOCU").put("service_mode", "FREE_BETA")
            .put("configuration_version", request.optInt("configuration_version", 1))
            .put("response_version", responseVersion == 1 ? 1 : 2);
    }

    private JSONObject recognize(Identity.UserSession user, JSONObject request) throws JSONException {
        String kind = text(request, "kind");
        String sha256 = text(request, "sha256");
        byte[] content;
        try {
            content = Base64.getDecoder().decode(text(request, "content_base64"));
        } catch (IllegalArgumentException malformed) {
            throw new Refusal(400, "INVALID_REQUEST");
        }
        if (!HexFormat.of().formatHex(Identity.sha256(content)).equals(sha256)) {
            throw new Refusal(400, "INVALID_REQUEST");
        }
        // Nothing here reads documents: the draft holds no field, only the note that says so.
        JSONObject draft = new JSONObject().put("schema_version", 1).put("review_required", true)
            .put("source_sha256", sha256).put("document_type", "UNKNOWN")
            .put("warnings", new JSONArray().put("대체 서버는 문서를 읽지 않았습니다. 내용을 직접 입력하세요."));
        if (kind.equals("OCR_RECEIPT")) {
            draft.put("draft_type", "OCR_RECEIPT_DRAFT");
        } else if (kind.equals("OCR_BUSINESS_REGISTRATION")) {
            draft.put("draft_type", "OCR_BUSINESS_REGISTRATION_DRAFT").put("target_type", "SHOP_PROFILE")
                .put("target_shop_id", user.account.shop.id).put("requested_by_user_id", user.account.userId)
                .put("requested_by_device_id", user.device.id);
        } else {
            throw new Refusal(400, "INVALID_REQUEST");
        }
        return new JSONObject().put("request_id", text(request, "request_id")).put("kind", kind)
            .put("source_sha256", sha256).put("retention", "TRANSIENT").put("draft", draft);
    }

    // --- ONEL credits (never linked here) ---

    private JSONObject startLink(Identity.UserSession user) throws JSONException {
        String flowId = Identity.uuid();
        JSONObject flow = new JSONObject().put("flow_id", flowId).put("status", "PENDING")
            .put("authorization_url", "https://auth.account-service.example/account/link/" + flowId)
            .put("expires_at", Identity.now().plus(Duration.ofMinutes(10)).toString());
        synchronized (linkFlows) {
            linkFlows.put(flowId, new JSONObject().put("user_id", user.account.userId).put("flow", flow));
        }
        return flow;
    }

    private JSONObject linkStatus(Identity.UserSession user, String flowId) throws JSONException {
        JSONObject flow;
        synchronized (linkFlows) {
            flow = linkFlows.get(flowId);
        }
        if (flow == null || !flow.getString("user_id").equals(user.account.userId)) {
            throw new Refusal(404, "NOT_FOUND");
        }
        // No account service completes the link here, so the flow stays pending.
        JSONObject started = flow.getJSONObject("flow");
        return new JSONObject().put("flow_id", flowId).put("status", "PENDING")
            .put("expires_at", started.getString("expires_at"));
    }

    // --- messaging (recorded, not sent) ---

    private JSONObject sendMessage(Identity.UserSession user, JSONObject request) throws JSONException {
        String requestId = text(request, "request_id");
        String to = text(request, "to");
        String text = text(request, "text");
        if (!requestId.matches(UUID_TEXT) || !MOBILE.matcher(to).matches() || !request.optBoolean("confirmed")) {
            throw new Refusal(400, "INVALID_REQUEST");
        }
        synchronized (messages) {
            JSONObject recorded = messages.get(requestId);
            if (recorded == null) {
                recorded = new JSONObject().put("user_id", user.account.userId).put("to", to).put("text", text)
                    .put("reply", new JSONObject().put("request_id", requestId).put("status", "ACCEPTED")
                        .put("message_type", smsBytes(text) <= 90 ? "SMS" : "LMS")
                        .put("provider_message_id", UUID.randomUUID().toString()));
                messages.put(requestId, recorded);
            } else if (!recorded.getString("user_id").equals(user.account.userId)
                || !recorded.getString("to").equals(to) || !recorded.getString("text").equals(text)) {
                throw new Refusal(409, "INVALID_REQUEST");
            }
            return recorded.getJSONObject("reply");
        }
    }

    private JSONObject message(Identity.UserSession user, String requestId) throws JSONException {
        synchronized (messages) {
            JSONObject recorded = messages.get(requestId);
            if (recorded == null || !recorded.getString("user_id").equals(user.account.userId)) {
                throw new Refusal(404, "NOT_FOUND");
            }
            return recorded.getJSONObject("reply");
        }
    }

    /** The SMS byte count: one byte for ASCII, two for any other character. */
    private static int smsBytes(String text) {
        return text.codePoints().map(c -> c < 0x80 ? 1 : 2).sum();
    }

    // --- migration export: every account made here has an empty server ledger ---

    private JSONObject export(Identity.UserSession user) throws JSONException {
        Identity.Shop shop = user.account.shop;
        JSONObject upserts = new JSONObject();
        for (String table : CORE_TABLES) upserts.put(table, new JSONArray());
        JSONObject archives = new JSONObject();
        for (String table : ARCHIVE_TABLES) archives.put(table, new JSONArray());
        JSONObject counts = new JSONObject();
        JSONObject coverage = new JSONObject();
        for (List<String> tables : List.of(CORE_TABLES, ARCHIVE_TABLES, List.of("attachments", "assistant_chat_turns"))) {
            for (String table : tables) {
                counts.put(table, 0);
                coverage.put(table, new JSONObject().put("stored", 0).put("exported", 0).put("status", "COMPLETE"));
            }
        }
        // The export is one snapshot event (seq 1) holding the ledger's rows, here none.
        JSONObject snapshot = new JSONObject().put("seq", 1).put("mutation_id", Identity.uuid())
            .put("changes", new JSONObject().put("upserts", upserts).put("tombstones", new JSONObject()));
        JSONObject profile = new JSONObject().put("id", shop.id).put("name", shop.name)
            .put("business_type", "UNKNOWN").put("ledger_start_date", shop.opened.toString())
            .put("default_tax_category", "UNKNOWN").put("version", 1);
        return new JSONObject().put("schema_version", 1).put("export_kind", "LOCAL_MIGRATION")
            .put("storage_mode", "LOCAL_ONLY").put("frozen", true).put("user_id", user.account.userId)
            .put("shop_id", shop.id).put("profile", profile).put("events", new JSONArray().put(snapshot))
            .put("counts", counts).put("coverage", coverage).put("archives", archives)
            .put("attachments", new JSONObject().put("manifest", new JSONArray()))
            .put("watermark", new JSONObject().put("committed_seq", 0).put("shop_version", 1));
    }

    // --- update host ---

    private JSONObject updateMetadata(String query) throws JSONException {
        if (!"schema=2".equals(query)) throw new Refusal(404, "NOT_FOUND");
        byte[] pkg;
        try {
            pkg = Files.readAllBytes(apk);
        } catch (IOException missing) {
            throw new Refusal(503, "UPDATE_METADATA_UNAVAILABLE");
        }
        if (!certificateSha256.matches("[0-9a-fA-F]{64}")) throw new Refusal(503, "UPDATE_METADATA_UNAVAILABLE");
        return new JSONObject().put("schema_version", 2).put("package_name", "com.valtavia.daybook")
            .put("version_code", VERSION_CODE).put("version_name", VERSION_NAME).put("min_sdk", 31)
            .put("target_sdk", 36).put("download_page_url", updateBaseUrl + "/download")
            .put("apk_url", updateBaseUrl + "/downloads/daybook-" + VERSION_NAME + "-production-release.apk")
            .put("size_bytes", pkg.length).put("sha256", HexFormat.of().formatHex(Identity.sha256(pkg)))
            .put("certificate_sha256", certificateSha256.toLowerCase(java.util.Locale.ROOT)).put("release_notes", "");
    }

    // --- helpers ---

    private Identity.Device device(HttpExchange exchange) {
        return identity.device(exchange.getRequestHeaders().getFirst("Authorization"),
            exchange.getRequestHeaders().getFirst("X-Device-Proof"));
    }

    private Identity.UserSession user(HttpExchange exchange) {
        return identity.user(exchange.getRequestHeaders().getFirst("Authorization"),
            exchange.getRequestHeaders().getFirst("X-Device-Proof"),
            exchange.getRequestHeaders().getFirst("X-User-Authorization"));
    }

    private static JSONObject json(byte[] raw) throws JSONException {
        return new JSONObject(new String(raw, StandardCharsets.UTF_8));
    }

    /** A required, non-blank string field, or 400 INVALID_REQUEST. */
    static String text(JSONObject body, String key) {
        Object value = body.opt(key);
        if (!(value instanceof String) || ((String) value).isBlank()) throw new Refusal(400, "INVALID_REQUEST");
        return (String) value;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An error reply: {"code": …}. */
    private static void send(HttpExchange exchange, int status, String code) throws IOException {
        send(exchange, status, ("{\"code\":" + JSONObject.quote(code) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, json.length);
        exchange.getResponseBody().write(json);
    }
}
