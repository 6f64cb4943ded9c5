package com.valtavia.daybook.ui.screens

/** 부가가치세 신고서의 사업자 구분. */
enum class JoytaxVatBusinessType(val wire: String) {
    INDIVIDUAL("개인"),
    CORPORATION("법인");

    /**
     * A null argument also matches no wire value, so it yields INDIVIDUAL.
     */
    companion object {
        /** 일치하는 값이 없으면 개인으로 본다. */
        fun fromWire(value: String?): JoytaxVatBusinessType =
            entries.firstOrNull { it.wire == value } ?: INDIVIDUAL
    }
}
