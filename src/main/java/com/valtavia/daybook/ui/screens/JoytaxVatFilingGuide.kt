package com.valtavia.daybook.ui.screens

import java.time.LocalDate

/** 부가세 반기별 신고 기한 안내. */
data class JoytaxVatFilingGuide(
    val half: Int,
    val dueStart: LocalDate,
    val dueEnd: LocalDate,
    val dueLabel: String,
    val dueWhen: String,
)
