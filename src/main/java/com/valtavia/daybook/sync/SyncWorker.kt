/*
 * A WorkManager coroutine worker whose doWork reports success immediately without doing any other
 * work.
 */
package com.valtavia.daybook.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

public class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = Result.success()
}
