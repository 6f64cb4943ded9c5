package com.valtavia.daybook.ui.screens

/** 종합소득세 입력 항목 하나. */
data class JoytaxIncomeTaxField(
    val key: String,
    val label: String,
    val help: String,
)
