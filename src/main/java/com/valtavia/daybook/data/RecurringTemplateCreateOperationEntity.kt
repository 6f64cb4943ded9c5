package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 반복 템플릿 생성 요청을 보관하는 로컬 행.
 * 필드는 생성 후 변경하지 않는다.
 */
@Entity(tableName = "recurring_template_create_operations", indices = [Index(value = ["payloadHash"], unique = true)])
data class RecurringTemplateCreateOperationEntity(
    @PrimaryKey val templateId: String,
    val payloadHash: String,
    val payloadJson: String,
    val createdAt: Long = System.currentTimeMillis(),
)
