package com.valtavia.daybook.ui.screens

/** 종합소득세 화면 섹션 하나(예: 사업소득 계산) — 제목·설명과 포함된 필드 목록을 묶는다. */
data class JoytaxIncomeTaxSection(
    val title: String,
    val subtitle: String,
    val fields: List<JoytaxIncomeTaxField>,
)
