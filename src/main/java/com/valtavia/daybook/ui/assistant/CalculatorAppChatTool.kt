/*
 * Handles calculator chat input with ChatCalculator, passing the earlier result saved under
 * "result" in pending state. It returns null when the calculator gives no answer.
 */
package com.valtavia.daybook.ui.assistant

import org.json.JSONArray
import org.json.JSONObject

internal class CalculatorAppChatTool : AppChatTool {
    override val key = "CALCULATOR"

    override suspend fun handle(input: AppChatToolInput): AppChatToolResult? {
        val calculation = ChatCalculator.answer(input.text, input.pending?.optString("result")) ?: return null
        return AppChatToolResult(
            answer = calculation.message,
            pending = calculation.result.takeIf { calculation.error == null }?.let { JSONObject().put("result", it) },
            facts = if (calculation.error == null) JSONArray().put(AppChatLanguage.fact("calculation", "계산 결과", calculation.result)) else JSONArray(),
        )
    }
}
