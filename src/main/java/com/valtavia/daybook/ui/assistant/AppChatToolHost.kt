/*
 * Keeps each chat's tool state as one JSON document in the private key-value store. The document
 * holds an active tool key, a single paused key, a drafts object keyed by tool key, and a backlog
 * array of key/state entries for drafts pushed aside. handle loads the document and routes the
 * message to a resumed draft, the active tool, or the first tool in list order that returns a
 * result. It then moves drafts between active, paused and backlog and writes the whole document
 * back. pause only demotes the active draft to paused.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LocalPrivateStateEntity
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class AppChatToolHost(
    private val db: LedgerDatabase,
    private val tools: List<AppChatTool>
) {
    /**
     * Tool keys double as keys in the drafts object and the backlog, so duplicate keys fail
     * construction with IllegalArgumentException.
     */
    init { require(tools.map { it.key }.distinct().size == tools.size) }

    // Read-only tools keep no draft that could be paused and resumed.
    private fun resumable(key: String) = key !in setOf("READ", "CALCULATOR")
    private fun sameDraft(first: JSONObject, second: JSONObject): Boolean {
        // Drafts gain a _chat_draft_id once handle stores them; if either side lacks one, equality
        // falls back to comparing the full serialized JSON.
        val firstId = first.optString("_chat_draft_id")
        val secondId = second.optString("_chat_draft_id")
        return if (firstId.isNotBlank() && secondId.isNotBlank()) firstId == secondId else first.toString() == second.toString()
    }

    /**
     * A draft is skipped if an equal one is already queued under the same key, so repeated pauses
     * don't pile up; the queued state is a reparsed copy, unaffected by later edits to the live
     * draft.
     */
    private fun queueDraft(backlog: JSONArray, key: String, draft: JSONObject) {
        for (index in 0 until backlog.length()) {
            val item = backlog.getJSONObject(index)
            if (item.optString("key") == key &&
                item.optJSONObject("state")?.let { sameDraft(draft, it) } == true
            ) return
        }
        backlog.put(JSONObject().put("key", key).put("state", JSONObject(draft.toString())))
    }

    private fun removeQueuedDraft(backlog: JSONArray, key: String, draft: JSONObject) {
        // Walks from the end so that removing an entry doesn't shift indices still to be visited;
        // every match is removed.
        for (index in backlog.length() - 1 downTo 0) {
            val item = backlog.getJSONObject(index)
            if (item.optString("key") == key &&
                item.optJSONObject("state")?.let { sameDraft(draft, it) } == true
            ) backlog.remove(index)
        }
    }

    suspend fun pause(chatId: String) {
        val stateKey = "app-chat-state:$chatId"
        // With no stored state there is nothing to pause, and nothing is written.
        val current = db.privateDao().value(stateKey) ?: return
        val root = JSONObject(current.valueJson)
        val active = root.optString("active")
        val drafts = root.optJSONObject("drafts") ?: JSONObject().also { root.put("drafts", it) }
        val backlog = root.optJSONArray("backlog") ?: JSONArray().also { root.put("backlog", it) }
        val activeDraft = drafts.optJSONObject(active)
        // Only one key can be paused: with paused=A and active=B holding a draft, A's draft is
        // queued and paused becomes B.
        if (resumable(active) && activeDraft != null) {
            val paused = root.optString("paused")
            if (paused.isNotBlank() && paused != active) {
                drafts.optJSONObject(paused)?.let { queueDraft(backlog, paused, it) }
            }
            root.put("paused", active)
        }
        root.put("active", "")
        db.privateDao().put(current.copy(valueJson = root.toString()))
    }

    suspend fun handle(text: String, chatId: String, requestId: String): Pair<String, AppChatToolResult>? {
        val stateKey = "app-chat-state:$chatId"
        val currentState = db.privateDao().value(stateKey)
        // A missing state starts as an empty document, which is saved at the end even if no tool
        // answers.
        val root = currentState?.let { JSONObject(it.valueJson) } ?: JSONObject()
        val drafts = root.optJSONObject("drafts") ?: JSONObject().also { root.put("drafts", it) }
        val backlog = root.optJSONArray("backlog") ?: JSONArray().also { root.put("backlog", it) }
        val activeKey = root.optString("active")
        val request = AppChatToolInput(text, chatId, requestId)
        var selectedTool: AppChatTool? = null
        var result: AppChatToolResult? = null
        var resumedDraft: JSONObject? = null
        // Phrases asking to continue a previously paused draft.
        val resumeRequested = setOf("이전작업계속", "작성하던거계속", "작성하던작업계속", "이어서작성", "초안계속")
            .contains(AppChatLanguage.compact(text))
        if (resumeRequested) {
            // The paused key is preferred over the active one; if neither names a resumable tool
            // with a draft, the newest backlog entry is popped and written into drafts, replacing
            // any draft under that key.
            val targetKey = root.optString("paused").ifBlank { activeKey }
            val hasTarget = resumable(targetKey) && drafts.optJSONObject(targetKey) != null
            var backupItem: JSONObject? = null
            if (!hasTarget && backlog.length() > 0) {
                backupItem = backlog.getJSONObject(backlog.length() - 1)
                backlog.remove(backlog.length() - 1)
            }
            val effectiveKey = backupItem?.getString("key") ?: targetKey
            if (backupItem != null) drafts.put(effectiveKey, backupItem.getJSONObject("state"))
            // The tool receives empty text with the draft as pending, after queued copies of that
            // draft are dropped.
            val resumeTool = tools.firstOrNull { it.key == effectiveKey && resumable(it.key) }
            val resumeDraft = drafts.optJSONObject(effectiveKey)
            if (resumeTool != null && resumeDraft != null) {
                selectedTool = resumeTool
                resumedDraft = resumeDraft
                removeQueuedDraft(backlog, effectiveKey, resumeDraft)
                result = resumeTool.handle(request.copy(text = "", pending = resumeDraft))
            }
            // A resume phrase never falls through to ordinary tool matching.
            if (result == null) return "HELP" to AppChatToolResult("이 대화에서 이어 쓸 작업이 없습니다. 하시려는 작업을 말씀해 주세요.")
        } else {
            // If the active tool returns null with its draft, every tool is tried in list order
            // without a draft, the active one included.
            val activeTool = tools.firstOrNull { it.key == activeKey }
            if (activeTool != null) {
                resumedDraft = drafts.optJSONObject(activeTool.key)
                result = activeTool.handle(request.copy(pending = resumedDraft))
            }
            if (result != null) selectedTool = activeTool else {
                resumedDraft = null
                for (tool in tools) {
                    result = tool.handle(request)
                    if (result != null) {
                        selectedTool = tool
                        break
                    }
                }
            }
        }
        // Leaving an active tool that holds a resumable draft makes it the paused one; the earlier
        // paused draft is queued unless this call is resuming it.
        if (selectedTool?.key != activeKey && resumable(activeKey) && drafts.optJSONObject(activeKey) != null) {
            val paused = root.optString("paused")
            val isResuming = resumeRequested &&
                selectedTool?.key == paused && resumedDraft != null
            if (paused.isNotBlank() && paused != activeKey && !isResuming) {
                drafts.optJSONObject(paused)?.let { queueDraft(backlog, paused, it) }
            }
            root.put("paused", activeKey)
        }
        root.put("active", "")
        selectedTool?.let { tool ->
            val activeDraft = drafts.optJSONObject(tool.key)
            val pending = result?.pending
            // A confirm or cancel reply finishes a draft only if a draft was passed to the tool in
            // this call.
            val confirming = resumedDraft != null &&
                (AppChatLanguage.isConfirm(text) || AppChatLanguage.isCancel(text))
            if (pending != null) {
                // A pending draft whose id differs from the stored one is a new draft, so the old
                // one is queued instead of lost.
                if (activeDraft != null && resumable(tool.key) && !confirming &&
                    pending.optString("_chat_draft_id") != activeDraft.optString("_chat_draft_id")
                ) queueDraft(backlog, tool.key, activeDraft)
                if (!pending.has("_chat_draft_id")) pending.put("_chat_draft_id", UUID.randomUUID().toString())
                drafts.put(tool.key, pending)
                root.put("active", tool.key)
                if (root.optString("paused") == tool.key) root.remove("paused")
            } else if (confirming) {
                resumedDraft?.let { removeQueuedDraft(backlog, tool.key, it) }
                drafts.remove(tool.key)
                if (root.optString("paused") == tool.key) root.remove("paused")
            } else if (activeDraft != null && resumable(tool.key)) {
                val paused = root.optString("paused")
                if (paused.isNotBlank() && paused != tool.key) {
                    drafts.optJSONObject(paused)?.let { queueDraft(backlog, paused, it) }
                }
                removeQueuedDraft(backlog, tool.key, activeDraft)
                root.put("paused", tool.key)
            }
        }
        db.privateDao().put(LocalPrivateStateEntity(stateKey, root.toString(), 1L))
        // The state has already been saved here, so the cleared active key persists even when no
        // tool matched.
        val chosen = selectedTool ?: return null
        return chosen.key to requireNotNull(result)
    }
}
