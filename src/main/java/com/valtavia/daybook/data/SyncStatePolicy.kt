/*
 * Pure state transitions that turn the stored sync row and the server's SyncGeneration into the
 * next row to save. Any epoch drift blocks the row with RECOVERY_REQUIRED, an operator stop blocks
 * it with TERMINAL_BLOCKED, and only a server confirmation returns it to IDLE. allowsNewWrites
 * then gates writing on that status and on matching epochs.
 */
package com.valtavia.daybook.data

object SyncStatePolicy {
    const val RECOVERY_REQUIRED = "RECOVERY_REQUIRED"
    const val TERMINAL_BLOCKED = "TERMINAL_BLOCKED"
    const val GENERATION_MISMATCH = "SYNC_GENERATION_MISMATCH"

    /**
     * Null or any unlisted code falls through to the generic generation-change message.
     */
    fun terminalMessage(code: String?): String = when (code) {
        "DEVICE_SUSPENDED" -> "운영자가 이 기기의 사용을 정지해 새 기록을 입력할 수 없습니다. 기존 장부는 그대로 볼 수 있습니다. 고객지원에 문의해 주세요."
        "DEVICE_REVOKED" -> "운영자가 이 기기의 사용권을 종료해 새 기록을 입력할 수 없습니다. 기존 장부는 그대로 볼 수 있습니다. 고객지원에 문의해 주세요."
        "WRITER_REPLACED" -> "다른 기기가 현재 작성 기기로 지정되어 이 기기의 새 기록을 차단했습니다."
        "DEVICE_NOT_ACTIVE" -> "이 기기는 현재 사용 승인 상태가 아니어서 새 기록을 입력할 수 없습니다. 고객지원에 문의해 주세요."
        "RESTORE_REVIEW_REQUIRED" -> "복구 검토가 필요해 새 기록과 동기화를 차단했습니다. 관리자 확인이 필요합니다."
        else -> "기기 인증 세대가 변경되어 새 기록과 동기화를 차단했습니다. 관리자 확인이 필요합니다."
    }

    /**
     * A missing row is seeded from the server with IDLE status. Example: only writerEpoch differs,
     * so lastError ends "writer generation changed; manual recovery is required".
     */
    fun reconcile(current: SyncStateEntity?, online: SyncGeneration): SyncStateEntity {
        if (current == null) {
            return SyncStateEntity(
                datasetEpoch = online.datasetEpoch,
                writerEpoch = online.writerEpoch,
                authEpoch = online.authEpoch,
            )
        }
        // Differing epochs are named in fixed dataset, writer, auth order, e.g. "dataset,auth".
        val changed = listOfNotNull(
            "dataset".takeIf { current.datasetEpoch != online.datasetEpoch },
            "writer".takeIf { current.writerEpoch != online.writerEpoch },
            "auth".takeIf { current.authEpoch != online.authEpoch },
        )
        // Returning the row unchanged keeps any earlier block in place.
        if (changed.isEmpty()) return current
        return current.copy(
            status = RECOVERY_REQUIRED,
            lastError = "$GENERATION_MISMATCH: ${changed.joinToString(",")} generation changed; manual recovery is required",
        )
    }

    /**
     * Adopts all three server epochs and clears status and error. No other function here moves a
     * row out of a blocked status.
     */
    fun confirmedByServer(
        current: SyncStateEntity?,
        online: SyncGeneration,
        nowMillis: Long,
    ): SyncStateEntity = (current ?: SyncStateEntity(
        datasetEpoch = online.datasetEpoch,
        writerEpoch = online.writerEpoch,
        authEpoch = online.authEpoch,
    )).copy(
        datasetEpoch = online.datasetEpoch,
        writerEpoch = online.writerEpoch,
        authEpoch = online.authEpoch,
        status = "IDLE",
        lastSuccessAt = nowMillis,
        lastError = null,
    )

    fun stoppedByOperator(
        current: SyncStateEntity?,
        online: SyncGeneration?,
        code: String?,
    ): SyncStateEntity? {
        // With neither a stored row nor a generation, returns null and there is nothing to save.
        val target = current ?: online?.let {
            SyncStateEntity(
                datasetEpoch = it.datasetEpoch,
                writerEpoch = it.writerEpoch,
                authEpoch = it.authEpoch,
            )
        } ?: return null
        return target.copy(
            status = TERMINAL_BLOCKED,
            lastError = terminalMessage(code),
        )
    }

    /**
     * A missing row or generation yields false, even if everything else matches.
     */
    fun allowsNewWrites(state: SyncStateEntity?, online: SyncGeneration?): Boolean =
        state != null &&
            online != null &&
            state.status !in setOf(RECOVERY_REQUIRED, TERMINAL_BLOCKED) &&
            state.datasetEpoch == online.datasetEpoch &&
            state.writerEpoch == online.writerEpoch &&
            state.authEpoch == online.authEpoch
}
