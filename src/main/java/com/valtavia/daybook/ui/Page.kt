/*
 * Lists the app's pages with Korean display labels. primary holds every entry except SETTINGS in
 * declaration order, so AI is included.
 */
package com.valtavia.daybook.ui

internal enum class Page(val label: String) {
    HOME("홈"),
    SALES("오늘 장사"),
    EXPENSES("쓴 돈 관리"),
    CREDIT("외상 장부"),
    VAT("부가세 미리보기"),
    FORM("신고서 계산기"),
    INCOME("종합소득세"),
    AI("AI 장사 도우미"),
    TOOLS("자료 · 자동화"),
    SETTINGS("설정 및 기기 보관"),
    ;

    companion object {
        val primary: List<Page> = entries.filter { it != SETTINGS }
    }
}
