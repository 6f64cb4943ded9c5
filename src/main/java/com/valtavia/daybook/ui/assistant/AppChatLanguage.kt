/*
 * Classifies short Korean chat replies as confirmation, cancellation, hesitation or a change
 * request, using exact phrase sets on compacted text and keyword patterns on the raw text, and
 * builds labeled JSON facts.
 */
package com.valtavia.daybook.ui.assistant

import org.json.JSONObject

internal object AppChatLanguage {
    /**
     * Trims, removes all whitespace and strips trailing '.', '!' and '。', so "확인 하고 저장." becomes
     * "확인하고저장" before the exact set lookup.
     */
    fun compact(text: String): String = text.trim().replace(Regex("\\s+"), "").trimEnd('.', '!', '。')

    fun isConfirm(text: String): Boolean {
        // Matching is exact, so a reply with any extra words is not treated as a confirmation.
        return compact(text) in setOf(
            "확인하고저장",
            "확인하고등록",
            "확인하고실행",
            "확인하고변경",
            "확인하고반영",
            "확인하고취소",
            "확인",
            "응",
            "네",
            "예",
            "맞아",
            "좋아",
            "저장해줘",
            "등록해줘",
            "실행해줘",
            "변경해줘",
            "이대로저장",
            "이대로등록",
        )
    }

    fun isCancel(text: String): Boolean {
        return compact(text) in setOf(
            "취소",
            "취소해",
            "취소해줘",
            "초안취소",
            "등록취소",
            "저장취소",
            "그만",
            "그만해",
            "안할래",
        )
    }

    /**
     * Substring search on the raw text, so a question mark of either width anywhere in it counts.
     */
    fun isNegativeOrQuestion(text: String): Boolean {
        return Regex(
            """하지\s*마|말아|말고|않|아니|나중|아직|보류|[?？]|될까|되나|할까|추천|어때""",
        ).containsMatchIn(text)
    }

    fun isExplicitChange(text: String): Boolean {
        // The negative-or-question check runs first and vetoes any change verb, so "변경하지 마" is not
        // an explicit change.
        return !isNegativeOrQuestion(text) && Regex(
            """해줘|해주세요|바꿔|바꾸|변경|설정|등록|저장|기록|추가|수정|기억|지워|삭제|비워|초기화|해제|크게|작게|밝게|진하게""",
        ).containsMatchIn(text)
    }

    /**
     * unit is TEXT unless the caller passes another.
     */
    fun fact(id: String, label: String, value: String, unit: String = "TEXT"): JSONObject =
        JSONObject().put("id", id).put("label", label).put("value", value).put("unit", unit)
}
