/*
 * Builds an AssistantSource from a JSON object: title is required, and each other field is kept
 * only when its key is present, not JSON null and meaningful, otherwise it becomes null.
 */
package com.valtavia.daybook.network

import org.json.JSONException
import org.json.JSONObject

data class AssistantSource(
    val title: String,
    val url: String?,
    val excerpt: String?,
    val citationId: Int? = null,
    val page: Int? = null,
    val kind: String? = null,
) {
    companion object {
        /**
         * Only the title lookup throws, when the key is absent; for example citation_id 0 and page
         * -1 both become null, while page 0 is kept.
         */
        @Throws(JSONException::class)
        fun parse(value: JSONObject): AssistantSource = AssistantSource(
            title = value.getString("title"),
            url = value.optString("url").takeIf { value.has("url") && !value.isNull("url") && it.isNotBlank() },
            excerpt = value.optString("excerpt").takeIf { value.has("excerpt") && !value.isNull("excerpt") && it.isNotBlank() },
            citationId = value.optInt("citation_id").takeIf { value.has("citation_id") && !value.isNull("citation_id") && it > 0 },
            page = value.optInt("page").takeIf { value.has("page") && !value.isNull("page") && it >= 0 },
            kind = value.optString("kind").takeIf { value.has("kind") && !value.isNull("kind") && it.isNotBlank() },
        )
    }
}
