package com.valtavia.daybook.sync

// 아무 작업도 하지 않는 suspend 블록.
internal suspend fun SyncCoordinator.syncCoordinatorNoOp() { Unit }
