package com.valtavia.daybook.data

import android.content.Context
import androidx.room.withTransaction
import com.valtavia.daybook.sync.OnlineWriteRejectedException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LedgerRepository(
    context: Context,
    private val onlineSubmit: (suspend (List<OutboxEntity>) -> Unit)? = null,
    private val localOnly: Boolean = false,
) {
    private val db = LedgerDatabase.getInstance(context)
    private val dao: LedgerDao = db.ledgerDao()
    private val writeMutex = Mutex()
    private var pendingOnline: PreparedWrite? = null

    // Thrown out of the transaction to roll it back while carrying the prepared result and outbox rows.
    private class PreparedWrite(
        val key: List<Any?>,
        val result: Any?,
        val rows: List<OutboxEntity>,
        val actions: List<AssistantActionExecutionEntity>,
    ) : RuntimeException(null, null, false, false)

    private suspend fun <T> writeTransaction(
        key: List<Any?>,
        block: suspend () -> T,
    ): T {
        if (localOnly) return db.withTransaction {
            // Pending rows must be empty here, so the commit below only applies rows this block
            // wrote, in the same transaction.
            check(dao.pending().isEmpty()) { "이전 로컬 장부 변경을 먼저 복구해야 합니다." }
            block().also {
                LocalLedgerCommitter(db).commit(
                    dao.pending().sortedWith(
                        compareBy<OutboxEntity> { it.createdAt }
                            .thenBy { it.entityId }
                            .thenBy { it.mutationId }
                    )
                )
            }
        }
        val submit = onlineSubmit ?: return db.withTransaction { block() }
        return writeMutex.withLock {
            // A write whose submit failed without a rejection is retried before anything else. If
            // its key matches, the stored result is returned and the block is not run again.
            pendingOnline?.let { prepared ->
                try {
                    submit(prepared.rows)
                } catch (e: OnlineWriteRejectedException) {
                    // A rejection drops the pending write. Any other failure keeps it for the next
                    // call.
                    pendingOnline = null
                    throw e
                }
                rememberConfirmedActions(prepared)
                pendingOnline = null
                if (prepared.key == key) {
                    @Suppress("UNCHECKED_CAST")
                    return@withLock prepared.result as T
                }
            }
            val prepared = try {
                db.withTransaction {
                    // The outbox must start empty, so the rows read after the block come only from
                    // this block.
                    check(dao.allOutbox().isEmpty()) {
                        "이전 버전의 미전송 장부는 복구 확인 후 전환해야 합니다."
                    }
                    val result = block()
                    val rows = dao.allOutbox().sortedWith(
                        compareBy<OutboxEntity> { it.createdAt }.thenBy { it.mutationId }
                    )
                    val actions = dao.assistantActionExecutions()
                        .filter { action -> rows.any { it.mutationId == action.actionId } }
                    // Throwing rolls back the transaction, so the database keeps none of these
                    // changes; the result and outbox rows leave only inside the exception.
                    throw PreparedWrite(key, result, rows, actions)
                }
            } catch (e: PreparedWrite) {
                e
            }
            if (prepared.rows.isNotEmpty()) {
                pendingOnline = prepared
                try {
                    submit(prepared.rows)
                } catch (e: OnlineWriteRejectedException) {
                    pendingOnline = null
                    throw e
                }
                rememberConfirmedActions(prepared)
                pendingOnline = null
            }
            @Suppress("UNCHECKED_CAST")
            prepared.result as T
        }
    }

}
