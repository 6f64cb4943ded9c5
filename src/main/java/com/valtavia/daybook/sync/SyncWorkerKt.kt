/*
 * Enqueues and cancels one uniquely named periodic job that runs SyncWorker every 15 minutes while
 * a network connection is available; both functions use the name "daybook-sync", so cancelling
 * reaches exactly the work that scheduling enqueued.
 */
@file:JvmName("SyncWorkerKt")

package com.valtavia.daybook.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

public fun schedulePeriodicSync(context: Context): Operation {
    val workRequest = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build(),
        )
        .build()

    // UPDATE keeps an existing job with this name and applies the new request to it, so repeated
    // calls don't add a duplicate.
    return WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "daybook-sync",
        ExistingPeriodicWorkPolicy.UPDATE,
        workRequest,
    )
}

public fun cancelPeriodicSync(context: Context): Operation {
    return WorkManager.getInstance(context).cancelUniqueWork("daybook-sync")
}
