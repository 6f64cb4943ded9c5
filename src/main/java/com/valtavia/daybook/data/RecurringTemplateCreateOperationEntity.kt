package com.valtavia.daybook.data

/**
 * 반복 템플릿 생성 요청을 보관하는 로컬 행.
 * 필드는 생성 후 변경하지 않는다.
 */
data class RecurringTemplateCreateOperationEntity(
    val templateId: String,
    val payloadHash: String,
    val payloadJson: String,
    val createdAt: Long = System.currentTimeMillis(),
)
