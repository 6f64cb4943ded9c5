package com.valtavia.daybook.ui.screens

/** 목록 항목의 기본 contentType으로 항상 null을 돌려준다. */
private object NoContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?) = null
}
