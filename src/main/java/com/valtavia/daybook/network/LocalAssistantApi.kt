/*
 * Serves the assistant's HTTP-style endpoints on the device, returning null for any path it does
 * not handle. Chats live as one JSON array under "archive:assistant_chats", each element holding a
 * "chat" header and its "turns"; other state is stored as JSON strings under prefixed keys in the
 * private-state DAO. A query first replays a stored reply for its request id, then tries attached
 * app tools, then local preference and income answers, and only then records a pending marker and
 * forwards the request through `process`. Query, chat and action handling run under one mutex, and
 * every read-modify-write of the archive runs inside a Room transaction.
 */
package com.valtavia.daybook.network

import androidx.room.withTransaction

import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LocalPrivateStateEntity
import com.valtavia.daybook.ui.assistant.AppChatPrivacy
import com.valtavia.daybook.ui.assistant.AppChatTool
import com.valtavia.daybook.ui.assistant.AppChatToolHost

import java.io.IOException
import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * `process` forwards a prepared query and returns its reply JSON; `status` fetches the current
 * assistant status, and its failures are tolerated only as described below.
 */
class LocalAssistantApi(
    private val db: LedgerDatabase,
    private val process: suspend (JSONObject) -> JSONObject,
    private val status: suspend () -> JSONObject,
) {
    private val state = db.privateDao()
    /**
     * Serializes queries, chat and action handling and `pauseTools`, so reading the whole chats
     * array, changing it and saving it never interleaves. Status and preference reads do not take
     * it.
     */
    private val gate = Mutex()

    /**
     * A null result means the path is not served here. That covers paths outside the assistant
     * prefix, transcription and speech paths, and unmatched paths under the prefix.
     */
    suspend fun handle(path: String, method: String, body: String?): JSONObject? {
        val apiPath = path.substringBefore('?')
        if (!apiPath.startsWith("/api/v1/assistant/") || apiPath.contains("/transcriptions/") || apiPath.contains("/speech/")) return null
        // On success the status is cached under "assistant-status". An IOException or an
        // ApiException with status 500 or above returns the cached copy, or a built-in default if
        // nothing is cached. Any other exception, such as an ApiException with status 404, is
        // rethrown.
        if (apiPath == "/api/v1/assistant/status") return try {
            status().also { state.put(LocalPrivateStateEntity("assistant-status", it.toString(), 1)) }
        } catch (error: Exception) {
            if (error !is IOException && (error !is ApiException || error.status < 500)) throw error
            state.value("assistant-status")?.valueJson?.let(::JSONObject) ?: JSONObject()
                .put("provider", "DETERMINISTIC").put("enabled", true).put("service_mode", "FREE_BETA")
                .put("configuration_version", 0).put("room_label", "기기 도우미")
        }
        // Only the first archived entry counts. `updated_at` is reported only when
        // `payment_method` is non-null, so after a reset or with no archive both fields are null.
        if (apiPath == "/api/v1/assistant/preferences") {
            val first = state.value("archive:assistant_preferences")?.valueJson?.let(::JSONArray)?.optJSONObject(0)
            return JSONObject().put("payment_method", first?.opt("payment_method") ?: JSONObject.NULL)
                .put("updated_at", if (first?.isNull("payment_method") == false) first.opt("updated_at") ?: JSONObject.NULL else JSONObject.NULL)
        }
        // The plain and stream paths are handled the same way and return one JSON reply; a missing
        // body fails `requireNotNull`.
        if (apiPath in setOf("/api/v1/assistant/query", "/api/v1/assistant/query/stream")) {
            return gate.withLock { queryWithOptionalChat(JSONObject(requireNotNull(body))) }
        }
        return gate.withLock { db.withTransaction {
            val chats = chats()
            // The list holds only chat headers, without turns, sorted descending by the string
            // value of `updated_at`. There is no paging, so `next_cursor` is always null.
            if (apiPath == "/api/v1/assistant/chats" && method == "GET") return@withTransaction JSONObject()
                .put("chats", JSONArray((0 until chats.length()).map { chats.getJSONObject(it).getJSONObject("chat") }.sortedByDescending { it.getString("updated_at") }))
                .put("next_cursor", JSONObject.NULL)
            // Creation is idempotent by `chat_id`: an existing chat's header is returned unchanged
            // even if the requested `configuration_version` differs. A new chat starts with zero
            // turns.
            if (apiPath == "/api/v1/assistant/chats" && method == "POST") {
                val request = JSONObject(requireNotNull(body))
                val id = request.getString("chat_id")
                // Only the canonical lowercase UUID text passes, because `toString()` re-renders
                // the parsed value; an uppercase id therefore fails the comparison.
                require(UUID.fromString(id).toString() == id)
                (0 until chats.length()).map { chats.getJSONObject(it) }
                    .firstOrNull { it.getJSONObject("chat").getString("id") == id }?.let { return@withTransaction it.getJSONObject("chat") }
                val now = Instant.now().toString()
                val chat = JSONObject().put("id", id).put("title", "새 대화").put("created_at", now)
                    .put("updated_at", now).put("turn_count", 0).put("configuration_version", request.getInt("configuration_version"))
                chats.put(JSONObject().put("chat", chat).put("turns", JSONArray())); save(chats); return@withTransaction chat
            }
            // Returns the full stored entry with its turns. `next_cursor` is added only to the
            // returned object and is not saved; an unknown id throws from `find`.
            if (apiPath.startsWith("/api/v1/assistant/chats/") && method == "GET") return@withTransaction find(chats, apiPath.substringAfterLast('/'))
                .put("next_cursor", JSONObject.NULL)
            if (!apiPath.startsWith("/api/v1/assistant/actions/")) return@withTransaction null
            // For "/api/v1/assistant/actions/abc/cancel" this yields "abc".
            val actionId = apiPath.removePrefix("/api/v1/assistant/actions/").substringBefore('/')
            val action = findAction(chats, actionId)
            // Cancelling requires the body's payload hash to equal the stored one and no recorded
            // execution; the CANCELLED status is saved. For any other request, an executed action
            // is reported as CONFIRMED without saving that status.
            if (method == "POST" && apiPath.endsWith("/cancel")) {
                require(action.getString("canonical_payload_hash") == JSONObject(requireNotNull(body)).getString("canonical_payload_hash"))
                check(db.dao().assistantActionExecution(actionId) == null) { "이미 기기에 저장한 기록은 장부에서 정정하세요." }
                action.put("status", "CANCELLED"); save(chats)
            } else if (db.dao().assistantActionExecution(actionId) != null) {
                action.put("status", "CONFIRMED")
            }
            action
        } }
    }

    /**
     * Walks chats, then turns, then each reply's `proposed_actions` lazily and stops at the first
     * match. Replies without that array are skipped, but every turn must have a `reply` object.
     */
    private fun findAction(rows: JSONArray, id: String): JSONObject = (0 until rows.length()).asSequence()
        .map { rows.getJSONObject(it).getJSONArray("turns") }
        .flatMap { turns -> (0 until turns.length()).asSequence().map { turns.getJSONObject(it) } }
        .mapNotNull { it.getJSONObject("reply").optJSONArray("proposed_actions") }
        .flatMap { actions -> (0 until actions.length()).asSequence().map { actions.getJSONObject(it) } }
        .firstOrNull { it.getString("action_id") == id }
        ?: error("기기에 저장된 AI 초안을 찾을 수 없습니다.")

    /**
     * Maps each payment code to its keywords; a code counts when any of its words occurs in the
     * question.
     */
    private val preferencePayments = mapOf("CASH" to listOf("현금"), "CARD" to listOf("카드"), "TRANSFER" to listOf("계좌이체", "이체"))

    /**
     * Returns ("SET", code), ("RESET", null) or null for questions that are not preference
     * commands. Whitespace is removed first, so spacing variants match the same literals. Without
     * the literal 기본결제수단, the question needs 앞으로 plus either 결제수단 or a single payment match, and
     * any listed sales or expense word rejects it. The question-or-negation list is checked before
     * the reset words, so a negated reset is ignored. SET also needs one of the action words.
     */
    private fun preferenceCommand(question: String): Pair<String, String?>? {
        val normalized = question.replace(Regex("\\s+"), "")
        // Only an unambiguous single payment method counts.
        val payment = preferencePayments.filterValues { words -> words.any(normalized::contains) }.keys.singleOrNull()
        if (!normalized.contains("기본결제수단")) {
            if (!normalized.contains("앞으로") || !normalized.contains("결제수단") && payment == null) return null
            if (listOf("매출", "판매", "팔았", "지출", "경비", "매입", "썼", "구매", "샀").any(normalized::contains)) return null
        }
        if (listOf("?", "？", "좋을까", "괜찮을까", "추천", "어때", "맞을까", "지마", "지말", "지않", "말아", "필요없", "아니야").any(normalized::contains)) return null
        if (listOf("잊어", "초기화", "지워", "삭제", "없애", "해제").any(normalized::contains)) return "RESET" to null
        payment?.let { value ->
            if (listOf("기록", "설정", "사용", "해줘", "할게").any(normalized::contains)) return "SET" to value
        }
        return null
    }

    /**
     * Works on a copy, so the caller's object is not changed. Without a `chat_id`, the
     * `request_id` itself becomes the id of a hidden chat. The original and normalized inputs are
     * stored under "assistant-standalone:", so a retry with identical input reuses the same
     * normalized request, while changed input is rejected.
     */
    private suspend fun queryWithOptionalChat(original: JSONObject): JSONObject {
            val input = JSONObject(original.toString()).put("question", AppChatPrivacy.safeQuestion(original.getString("question")))
            if (!input.isNull("chat_id")) return query(input)
            val requestId = input.getString("request_id")
            require(UUID.fromString(requestId).toString() == requestId)
            val normalized = state.value("assistant-standalone:$requestId")?.valueJson?.let(::JSONObject)
                ?.also { require(it.getString("original") == input.toString()) { "동일 AI 요청의 내용이 바뀌었습니다." } }
                ?.getJSONObject("normalized")
                ?: run {
                    // Here only IOException falls back, to the cached status version or 0; other
                    // failures from `status()` propagate.
                    val version = if (!input.isNull("configuration_version")) input.getInt("configuration_version") else try {
                        status().getInt("configuration_version")
                    } catch (error: IOException) {
                        state.value("assistant-status")?.valueJson?.let(::JSONObject)?.getInt("configuration_version") ?: 0
                    }
                    val normalized = JSONObject(input.toString()).put("chat_id", requestId).put("configuration_version", version)
                    // Creating the chat and writing the standalone record commit together, so a
                    // retry finds either both or neither.
                    db.withTransaction {
                        val chats = chats()
                        val now = Instant.now().toString()
                        chats.put(JSONObject().put("chat", JSONObject().put("id", requestId).put("title", "장부 참고 조회")
                            .put("created_at", now).put("updated_at", now).put("turn_count", 0).put("configuration_version", version)).put("turns", JSONArray()))
                        save(chats)
                        state.put(LocalPrivateStateEntity(
                            "assistant-standalone:$requestId",
                            JSONObject().put("original", input.toString()).put("normalized", normalized).toString(),
                            1,
                        ))
                    }
                    normalized
                }
            // The reply's `chat_id` is nulled because the caller supplied none; the copy leaves
            // the object returned by `query` untouched.
            return JSONObject(query(normalized).toString()).put("chat_id", JSONObject.NULL)
    }

    private suspend fun query(input: JSONObject): JSONObject {
            val requestId = input.getString("request_id")
            val chatId = input.getString("chat_id")
            require(UUID.fromString(requestId).toString() == requestId && UUID.fromString(chatId).toString() == chatId)
            val key = "assistant-request:$requestId"
            // A request id that was already handled replays its stored reply.
            state.value(key)?.valueJson?.let(::JSONObject)?.let { pending ->
                require(pending.getString("input") == input.toString()) { "동일 AI 요청의 내용이 바뀌었습니다." }
                // A stored entry without a reply means a request was marked pending before
                // forwarding but its result was never recorded. Such a request id is then refused
                // with 409, and the caller has to start a new request.
                return pending.optJSONObject("reply") ?: throw ApiException(409, "ASSISTANT_REQUEST_UNCERTAIN", null, "이전 AI 처리 결과를 확인하지 못했습니다. 새 요청으로 다시 시도하세요.")
            }
            // `chats` is the single matching chat entry; its `configuration_version` must equal
            // the request's.
            val chats = find(chats(), chatId)
            require(chats.getJSONObject("chat").getInt("configuration_version") == input.getInt("configuration_version"))
            // The forwarded copy drops the local chat fields and carries the chat id as
            // `local_chat_id` instead.
            val forward = JSONObject(input.toString())
            forward.remove("chat_id")
            forward.remove("conversation_id")
            forward.remove("voice_direct_recording")
            forward.put("local_chat_id", chatId)
            val history = JSONArray()
            // History uses only turns answered by provider TALKDOCU, at most the last six of them
            // in order. Questions are cut to 2000 characters and answers to 4000, and a pair is
            // added only while the running total stays within 16000. For example, six pairs of
            // 2000+4000 characters: the first two add up to 12000, and each later pair would reach
            // 18000, so it is skipped.
            var characters = 0
            chats.getJSONArray("turns").let { turns -> (0 until turns.length()).map { turns.getJSONObject(it) } }
                .filter { it.getJSONObject("reply").getString("provider") == "TALKDOCU" }
                .takeLast(6).forEach { turn ->
                val turnQuestion = turn.getString("question").take(2000)
                val answer = turn.getJSONObject("reply").getString("answer").take(4000)
                if (turnQuestion.length + characters + answer.length <= 16000) {
                    history.put(JSONObject().put("role", "user").put("content", turnQuestion))
                        .put(JSONObject().put("role", "assistant").put("content", answer)); characters += turnQuestion.length + answer.length
                }
            }
            forward.put("history", history)
            // Voice defaults apply only to a direct recording presented as VOICE. The stored
            // payment method is added only when it is non-null.
            if (input.optBoolean("voice_direct_recording", false) && input.optString("presentation_mode") == "VOICE") {
                forward.put("use_voice_defaults", true)
                state.value("archive:assistant_preferences")?.valueJson?.let(::JSONArray)?.optJSONObject(0)
                    ?.takeIf { !it.isNull("payment_method") }?.let {
                        forward.put("preferred_payment_method", it.getString("payment_method"))
                    }
            }
            // Passes the last turn, or null when the chat has none, so a follow-up can be
            // rewritten from the previous reply.
            resolveFollowup(forward, chats.getJSONArray("turns").optJSONObject(chats.getJSONArray("turns").length() - 1))
            // The stored reply is checked again inside this transaction, so the check and the
            // writes below commit together. A null result means neither an app tool nor a local
            // answer applied.
            val fallback = db.withTransaction {
                state.value(key)?.valueJson?.let(::JSONObject)?.let { pending ->
                    require(pending.getString("input") == input.toString()) { "동일 AI 요청의 내용이 바뀌었습니다." }
                    return@withTransaction pending.optJSONObject("reply") ?: throw ApiException(409, "ASSISTANT_REQUEST_UNCERTAIN", null, "이전 AI 처리 결과를 확인하지 못했습니다. 새 요청으로 다시 시도하세요.")
                }
                // Tool replies with options carry an "app_tool" clarification, which
                // `resolveFollowup` leaves for the tool to handle. Like every local reply, the
                // tool reply goes through `AssistantReply.parse` and is persisted before it is
                // returned.
                appTools?.handle(AssistantClarificationPolicy.displayText(input.getString("question")), chatId, requestId)?.let { (tool, result) ->
                    return@withTransaction JSONObject()
                        .put("answer", result.answer).put("intent", "APP_TOOL_$tool").put("request_id", requestId).put("chat_id", chatId)
                        .put("configuration_version", input.getInt("configuration_version")).put("response_version", 2).put("service_mode", "FREE_BETA").put("provider", "DETERMINISTIC")
                        .put("facts", result.facts).put("cards", result.cards).put("period", JSONObject.NULL)
                        .put("data_as_of", Instant.now().toString()).put("limitations", JSONArray()).put("sources", JSONArray()).put("source_links", JSONArray())
                        .put("proposed_actions", JSONArray()).put("suggested_screen", result.suggestedScreen).also { reply ->
                            if (result.options.isNotEmpty()) reply.put("clarification", JSONObject()
                                .put("field", "app_tool").put("question", result.answer).put("choices", JSONArray(result.options)))
                            result.uiRequest?.let { reply.put("local_ui_request", it) }
                            AssistantReply.parse(reply); persistReply(input, reply, input.getString("question"))
                        }
                }
                localFallbackReply(input, forward)
            }
            if (fallback != null) {
                // The UI callback runs only after the transaction has committed. The same request
                // is also stored as PENDING by `persistReply`, so `pendingUiRequests` can deliver
                // it again.
                fallback.optJSONObject("local_ui_request")?.let { onUiRequest(it) }
                return fallback
            }
            db.withTransaction {
                state.value(key)?.valueJson?.let(::JSONObject)?.let { pending ->
                    require(pending.getString("input") == input.toString()) { "동일 AI 요청의 내용이 바뀌었습니다." }
                    return@withTransaction pending.optJSONObject("reply") ?: throw ApiException(409, "ASSISTANT_REQUEST_UNCERTAIN", null, "이전 AI 처리 결과를 확인하지 못했습니다. 새 요청으로 다시 시도하세요.")
                }
                // The pending marker holds the input but no reply and is committed before
                // `process` runs. If forwarding fails, later retries with this id get the 409
                // described above instead of resending.
                state.put(LocalPrivateStateEntity(key, JSONObject().put("input", input.toString()).toString(), 1))
                null
            }?.let { return it }
            // The remote call runs outside any transaction. Its reply must declare TRANSIENT
            // retention and echo both ids before it is parsed and persisted.
            val reply = process(forward)
            require(reply.optString("retention") == "TRANSIENT") { "서버의 일시 처리 보장을 확인하지 못했습니다." }
            require(reply.getString("request_id") == requestId && reply.getString("chat_id") == chatId)
            if (reply.optString("intent") == "LOCAL_LEDGER_QUERY_REQUIRED")
                LocalAssistantReads(db).resolve(reply)
            AssistantReply.parse(reply)
            // The rewritten forward question is kept as the clarification context, so a later
            // clarification answer is merged onto it.
            db.withTransaction { persistReply(input, reply, forward.getString("question")) }
            return reply
    }

    /**
     * Runs inside the caller's transaction. It answers a preference command, or else whatever
     * `LocalIncomeReference` returns for the question, or returns null. The common reply fields
     * are added afterwards, so both sources share them.
     */
    private suspend fun localFallbackReply(input: JSONObject, forward: JSONObject): JSONObject? {
        val question = forward.getString("question")
        val preference = preferenceCommand(question)
        val source = preference?.let {
            JSONObject().put("answer", if (it.first == "RESET") "기본 결제수단을 기기에서 지웠습니다." else "기본 결제수단을 기기에 기억했습니다. 저장 전 초안에서 확인해 주세요.")
                .put("intent", "ASSISTANT_PREFERENCE_UPDATED").put("facts", JSONArray()).put("period", JSONObject.NULL)
                .put("data_as_of", Instant.now().toString()).put("limitations", JSONArray()).put("source_links", JSONArray())
                .put("suggested_screen", "ASSISTANT").put("provider", "DETERMINISTIC")
        } ?: LocalIncomeReference(db).answer(forward.getString("question")) ?: return null
        source.put("request_id", input.getString("request_id")).put("chat_id", input.getString("chat_id"))
            .put("configuration_version", input.getInt("configuration_version"))
            .put("response_version", 2).put("service_mode", "FREE_BETA").put("sources", JSONArray()).put("cards", JSONArray())
            .put("proposed_actions", JSONArray())
        AssistantReply.parse(source)
        // The preference archive is a one-element array; RESET stores null for both the method and
        // `updated_at`.
        if (preference != null) state.put(LocalPrivateStateEntity("archive:assistant_preferences", JSONArray().put(
            JSONObject().put("payment_method", preference.second ?: JSONObject.NULL)
                .put("updated_at", if (preference.second == null) JSONObject.NULL else Instant.now().toString()),
        ).toString(), 1))
        persistReply(input, source, forward.getString("question"))
        return source
    }

    /**
     * Rewrites `forward`'s question in place from the previous turn and does nothing when there is
     * none. A non-tool clarification merges its stored context, or else the earlier question, with
     * this answer.
     */
    private fun resolveFollowup(forward: JSONObject, last: JSONObject?) {
        val reply = last?.getJSONObject("reply") ?: return
        val intent = reply.getString("intent")
        reply.optJSONObject("clarification")?.takeIf { it.getString("field") == "app_tool" }?.let { return }
        reply.optJSONObject("clarification")?.let { clarification ->
            val base = last.optString("clarification_context", last.getString("question"))
            val answer = AssistantClarificationPolicy.displayText(forward.getString("question"))
            forward.put("question", AssistantClarificationPolicy.merge(base, clarification.getString("field"), answer))
            return
        }
        val question = forward.getString("question")
        // Strips whitespace, the listed punctuation and one leading connective word before
        // matching.
        val trimmed = question.replace(Regex("[\\s?!？。.!]"), "")
            .replace(Regex("^(그럼|그러면|그렇다면|그리고|이번에는)"), "")
        val metric = mapOf(
            "SALES" to "매출", "SALES_MONTH_COMPARISON" to "매출", "EXPENSES" to "지출",
            "RECORDED_RESULT" to "기록상 수지", "RECEIPTS" to "수납액", "NET_RECEIPTS" to "순수납액",
        )[intent]
        // Applies only to intents with a listed metric. After a SALES reply, "지난달은?" trims to
        // "지난달은" and becomes "지난달매출 알려줘". A bare metric question inherits the previous reply's
        // period unless the request already set one.
        metric?.let { subject ->
            Regex("^(오늘|어제|이번주|지난주|이번달|이달|지난달|전월)(은|는)?(얼마야|알려줘|알려주세요)?$").matchEntire(trimmed)?.let { match ->
                forward.put("question", match.groupValues[1] + subject + " 알려줘"); return
            }
            if (Regex("^(매출|지출|경비|쓴돈|외상|외상잔액|수납액|순수납액|기록상수지|남는돈)(은|는)?(얼마야|알려줘)?$").matches(trimmed) && forward.isNull("period_start") && forward.isNull("period_end")) {
                reply.optJSONObject("period")?.let { forward.put("period_start", it.getString("start")).put("period_end", it.getString("end")) }
            }
            if (Regex("^(소득세|종합소득세|종소세)(는|은)?(얼마야|알려줘)?$").matches(trimmed)) forward.put("question", "내 장부로 종합소득세 계산해줘")
        }
        // For income intents, an explanation request replays the previous question. A question
        // with a listed metric word and an amount ending in 원, such as "매출이 5000만원이면", is sent as
        // a scenario.
        if (!intent.startsWith("INCOME_")) return
        if (Regex("^(왜그렇게나와|왜그렇게나왔어|어떻게계산했어|계산근거는?|다시설명해줘)$").matches(trimmed)) {
            forward.put("question", last.getString("question")); return
        }
        if (!Regex("매출|지출|경비|과세표준|공제|기납부|소득").containsMatchIn(trimmed)) return
        if (!Regex("[0-9일이삼사오육칠팔구십백천만억]+원").containsMatchIn(trimmed)) return
        forward.put("question", "내 장부 종합소득세 계산 시나리오: ${forward.getString("question")}")
    }

    /**
     * Must run inside a transaction, and every caller wraps it in one. It appends the turn and
     * retitles the chat with the first 80 characters of the latest question. Saving the chats
     * before writing the request record completes the idempotency entry with its reply.
     */
    private suspend fun persistReply(input: JSONObject, reply: JSONObject, clarificationContext: String) {
        val requestId = input.getString("request_id")
        val chatId = input.getString("chat_id")
        val chats = chats()
        val chat = find(chats, chatId)
        val turns = chat.getJSONArray("turns")
        val now = Instant.now().toString()
        turns.put(JSONObject().put("request_id", requestId).put("question", input.getString("question"))
            .put("reply", reply).put("created_at", now).also {
                if (reply.optJSONObject("clarification") != null) it.put("clarification_context", clarificationContext)
            })
        chat.getJSONObject("chat").put("updated_at", now).put("turn_count", turns.length())
            .put("title", input.getString("question").take(80))
        reply.optJSONObject("local_ui_request")?.let { uiRequest ->
            state.put(LocalPrivateStateEntity("app-chat-ui:$requestId", JSONObject()
                .put("request_id", requestId).put("chat_id", chatId).put("payload", uiRequest)
                .put("status", "PENDING").toString(), 1))
        }
        save(chats)
        state.put(LocalPrivateStateEntity("assistant-request:$requestId", JSONObject()
            .put("input", input.toString()).put("reply", reply).toString(), 1))
    }

    /**
     * Both stay as a no-op and null until `attachTools` runs, so the tool step is skipped before
     * then.
     */
    private var onUiRequest: (JSONObject) -> Unit = {}
    private var appTools: AppChatToolHost? = null

    internal fun attachTools(tools: List<AppChatTool>, onUiRequest: (JSONObject) -> Unit = {}) {
        appTools = AppChatToolHost(db, tools)
        this.onUiRequest = onUiRequest
    }

    /**
     * Without attached tools this does nothing and yields null.
     */
    suspend fun pauseTools(chatId: String) = gate.withLock { db.withTransaction { appTools?.pause(chatId) } }

    /**
     * Reads without taking the mutex. Keys containing the U+001F character are excluded, and only
     * PENDING or DISPATCHING entries are returned.
     */
    suspend fun pendingUiRequests(): List<JSONObject> = state.keys()
        .filter { it.startsWith("app-chat-ui:") && !it.contains('\u001F') }
        .mapNotNull { state.value(it)?.valueJson?.let(::JSONObject) }
        .filter { it.optString("status") in setOf("PENDING", "DISPATCHING") }

    /**
     * Rewrites only the status field and keeps the payload and ids; an unknown id is ignored.
     */
    suspend fun markUiRequest(id: String, status: String) {
        require(status in setOf("PENDING", "DISPATCHING", "COMPLETED", "CANCELLED"))
        db.withTransaction {
            val key = "app-chat-ui:$id"
            val current = state.value(key) ?: return@withTransaction
            state.put(current.copy(valueJson = JSONObject(current.valueJson).put("status", status).toString()))
        }
    }

    /**
     * Parses the whole archive on every call; a missing archive yields an empty array.
     */
    private suspend fun chats(): JSONArray = state.value("archive:assistant_chats")?.valueJson?.let(::JSONArray) ?: JSONArray()

    /**
     * Replaces the entire archive, so the caller must hold the array it read in the same
     * transaction.
     */
    private suspend fun save(rows: JSONArray) {
        state.put(LocalPrivateStateEntity("archive:assistant_chats", rows.toString(), 1))
    }

    /**
     * Returns the array's own element, so changes made to it are persisted by a later
     * `save(rows)`.
     */
    private fun find(rows: JSONArray, id: String): JSONObject =
        (0 until rows.length()).map { rows.getJSONObject(it) }.firstOrNull { it.getJSONObject("chat").getString("id") == id }
            ?: error("기기에 저장된 대화를 찾을 수 없습니다.")
}
