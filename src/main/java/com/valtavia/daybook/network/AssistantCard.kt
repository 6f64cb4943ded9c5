/*
 * Turns one JSON object into an AssistantCard, throwing rather than returning a partial card.
 * Table rows are first normalized into lists of strings. Chart labels and values then come from
 * point objects, or else from parallel arrays. Size limits are checked only after that
 * normalization. Optional text fields map blank values to null.
 */
package com.valtavia.daybook.network

import org.json.JSONArray
import org.json.JSONObject

/** Structured answer card: a fact table, a series chart or a navigation hint. */
data class AssistantCard(
    val type: String,
    val title: String?,
    val columns: List<String>,
    val rows: List<List<String>>,
    val labels: List<String>,
    val values: List<String>,
    val unit: String? = null,
    val screen: String? = null,
) {
    companion object {
        /**
         * Rows may be label/value/unit objects or plain string arrays; chart
         * data may be date/value points or parallel label and value arrays.
         */
        fun parse(value: JSONObject): AssistantCard {
            val type = value.getString("type")
            // Any other type throws IllegalArgumentException; nothing below branches on the type.
            require(type in setOf("fact_table", "series_chart", "navigation"))
            // An object row becomes three cells (label, value, unit), and a missing unit gives an
            // empty string. Any other element is cast to JSONArray, so a bare string or number row
            // throws ClassCastException.
            val tableRows = value.optJSONArray("rows")
                ?.let { array ->
                    List(array.length()) { index ->
                        when (val item = array.get(index)) {
                            is JSONObject -> listOf(
                                item.getString("label"),
                                item.getString("value"),
                                item.optString("unit"),
                            )
                            else -> (item as JSONArray).let { cells ->
                                List(cells.length()) { itemIndex ->
                                    cells.getString(itemIndex)
                                }
                            }
                        }
                    }
                }
                .orEmpty()
            val chartPoints = value.optJSONArray("points")?.let { array ->
                List(array.length()) { index -> array.getJSONObject(index) }
            }.orEmpty()
            // A non-empty points array takes precedence, and any labels or values arrays are then
            // ignored.
            val labels = if (chartPoints.isNotEmpty()) {
                chartPoints.map { it.getString("date") }
            } else {
                value.parseStrings("labels")
            }
            val values = if (chartPoints.isNotEmpty()) {
                chartPoints.map { it.getString("value") }
            } else {
                value.parseStrings("values")
            }
            // Limits count cells after normalization, so an object row always counts as three
            // cells.
            require(tableRows.size <= 100)
            require(tableRows.all { it.size <= 12 })
            require(labels.size <= 366)
            require(values.size <= 366)
            // Parallel arrays must match, e.g. 3 labels and 2 values throws, while point data
            // always passes because both lists come from the same points.
            require(labels.size == values.size)
            // Title falls back to the label key and screen to suggested_screen; an empty result
            // becomes null.
            return AssistantCard(
                type = type,
                title = value.optString("title", value.optString("label")).ifBlank { null },
                columns = value.parseStrings("columns"),
                rows = tableRows,
                labels = labels,
                values = values,
                unit = value.optString("unit").ifBlank { null },
                screen = value.optString("screen", value.optString("suggested_screen"))
                    .ifBlank { null },
            )
        }

        private fun JSONObject.parseStrings(key: String): List<String> =
            optJSONArray(key)?.let { array ->
                List(array.length()) { index -> array.getString(index) }
            }.orEmpty()
    }
}
