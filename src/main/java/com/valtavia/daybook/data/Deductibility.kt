package com.valtavia.daybook.data

/** Review state of a deductibility decision. */
enum class Deductibility { UNREVIEWED, ELIGIBLE, INELIGIBLE }
