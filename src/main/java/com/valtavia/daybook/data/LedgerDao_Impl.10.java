package com.valtavia.daybook.data;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/*
 * Suspending write operations for the ledger tables (outbox, pending changes, local
 * confirmations, customers, receivables, documents and payments), each run through the
 * database connection, plus the static list of required converters.
 */
public final class LedgerDao_Impl implements LedgerDao {
  private final RoomDatabase __db;

  /**
   * Turns OutboxStatus and PendingStatus values into the text stored in the status columns.
   */
  private final LedgerConverters __ledgerConverters = new LedgerConverters();

  @Override
  public Object deleteRecurringTemplateCreateOperation(final String templateId,
      final Continuation<? super Unit> $completion) {
    // The flags ask for a writable connection and a transaction, so each statement in this class
    // commits or rolls back as a unit.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM recurring_template_create_operations WHERE templateId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null id binds SQL NULL, and templateId=NULL is never true, so nothing is deleted. The
        // same holds for every null key bound in this class.
        if (templateId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, templateId);
        }
        // A single step runs the statement. The number of affected rows is not returned, so
        // callers cannot tell a miss from a hit.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Every call adds one to attempts whatever the new status is; for example, 2 becomes 3.
   * lastError is overwritten, so a null error clears the previous message.
   */
  @Override
  public Object updateOutbox(final String id, final OutboxStatus status, final String error,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE outbox SET status=?,attempts=attempts+1,lastError=? WHERE mutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final String _tmp = __ledgerConverters.outbox(status);
        // If the converter yields null, the status column is set to NULL.
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, _tmp);
        }
        _argIndex = 2;
        if (error == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, error);
        }
        _argIndex = 3;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * All four text values overwrite their columns, so passing null clears a column instead of
   * keeping its old value. updatedAt is always set to now.
   */
  @Override
  public Object updatePendingChange(final String id, final PendingStatus status,
      final String reason, final String action, final String response, final long now,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE pending_changes SET status=?,reason=?,recommendedAction=?,responseJson=?,updatedAt=? WHERE mutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final String _tmp = __ledgerConverters.pending(status);
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, _tmp);
        }
        _argIndex = 2;
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, reason);
        }
        _argIndex = 3;
        if (action == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, action);
        }
        _argIndex = 4;
        if (response == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, response);
        }
        _argIndex = 5;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 6;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Only a row in ACKNOWLEDGED moves to CONFIRMED. Rows in any other status, and unknown ids, are
   * left alone, so a second call does nothing. reason and responseJson keep their values.
   */
  @Override
  public Object markConfirmed(final String id, final long now,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE pending_changes SET status='CONFIRMED',updatedAt=? WHERE mutationId=? AND status='ACKNOWLEDGED'";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Moves only rows still in PENDING or PUSHING; attempts is untouched and lastError is cleared.
   * These literals must match the text __ledgerConverters.outbox writes for the same statuses, or
   * no row matches.
   */
  @Override
  public Object acknowledgeLocalOutbox(final String id,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE outbox SET status='ACKNOWLEDGED',lastError=NULL WHERE mutationId=? AND status IN ('PENDING','PUSHING')";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Unlike markConfirmed, this confirms whatever the current status is. It clears reason and
   * recommendedAction and stores the given response.
   */
  @Override
  public Object confirmLocalChange(final String id, final String response, final long now,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE pending_changes SET status='CONFIRMED',reason=NULL,recommendedAction=NULL,responseJson=?,updatedAt=? WHERE mutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (response == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, response);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Every document tagged with mutationId gets seq, a version step and a cleared tag. Because the
   * tag is cleared, a repeat call with the same mutationId matches nothing.
   */
  @Override
  public Object confirmLocalDocuments(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // serverVersion restarts at 1 when it is NULL or below 1, and otherwise grows by one. So
      // NULL becomes 1, 0 becomes 1, and 4 becomes 5.
      final String _sql = "UPDATE documents SET confirmedSeq=?,serverVersion=CASE WHEN serverVersion IS NULL OR serverVersion<1 THEN 1 ELSE serverVersion+1 END,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object confirmLocalPayments(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE payments SET confirmedSeq=?,serverVersion=CASE WHEN serverVersion IS NULL OR serverVersion<1 THEN 1 ELSE serverVersion+1 END,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Unlike documents and payments, version is only raised to a floor of 1 and never incremented: 0
   * becomes 1, and 3 stays 3. A NULL version stays NULL, since NULL<1 is not true. Clearing
   * localMutationId hides these rows from bumpLocalCustomersForNewReceivables, so that bump must
   * run first for the same mutationId.
   */
  @Override
  public Object confirmLocalReceivables(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE receivables SET confirmedSeq=?,version=CASE WHEN version<1 THEN 1 ELSE version END,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Lines carry no version, so only seq is set and the tag cleared. As with documents, a repeat
   * call matches nothing.
   */
  @Override
  public Object confirmLocalDocumentLines(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE document_lines SET confirmedSeq=?,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object confirmLocalDocumentEvidence(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE document_evidence SET confirmedSeq=?,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object confirmLocalEvidenceReviews(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE evidence_review_events SET confirmedSeq=?,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Both version and receivablesVersion are floored at 1 but not incremented: 0 becomes 1, and 2
   * stays 2.
   */
  @Override
  public Object confirmLocalCustomers(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE customers SET confirmedSeq=?,version=CASE WHEN version<1 THEN 1 ELSE version END,receivablesVersion=CASE WHEN receivablesVersion<1 THEN 1 ELSE receivablesVersion END,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Copies the pending edit row for mutationId onto its customer and adds one to version. If no
   * edit row exists, the WHERE subquery yields NULL and no customer changes, so this must run
   * before deleteLocalCustomerEdit.
   */
  @Override
  public Object applyLocalCustomerEdit(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // name, normalizedName, phone, note and archived are always replaced, so a NULL in the edit
      // row clears them. industryCategory and businessRegistrationNumber are replaced only when
      // their matching Set flag is 1. With the flag at 1, a NULL value clears the column; with any
      // other flag value, the old value stays.
      final String _sql = "UPDATE customers SET\n"
              + "  name=(SELECT name FROM pending_customer_edits WHERE mutationId=?),\n"
              + "  normalizedName=(SELECT normalizedName FROM pending_customer_edits WHERE mutationId=?),\n"
              + "  phone=(SELECT phone FROM pending_customer_edits WHERE mutationId=?),\n"
              + "  note=(SELECT note FROM pending_customer_edits WHERE mutationId=?),\n"
              + "  archived=(SELECT archived FROM pending_customer_edits WHERE mutationId=?),\n"
              + "  industryCategory=CASE WHEN (SELECT industryCategorySet FROM pending_customer_edits WHERE mutationId=?)=1 THEN (SELECT industryCategory FROM pending_customer_edits WHERE mutationId=?) ELSE industryCategory END,\n"
              + "  businessRegistrationNumber=CASE WHEN (SELECT businessRegistrationNumberSet FROM pending_customer_edits WHERE mutationId=?)=1 THEN (SELECT businessRegistrationNumber FROM pending_customer_edits WHERE mutationId=?) ELSE businessRegistrationNumber END,\n"
              + "  version=version+1,confirmedSeq=?\n"
              + "  WHERE id=(SELECT customerId FROM pending_customer_edits WHERE mutationId=?)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Placeholders 1 to 9 and 11 all take mutationId, and 10 takes seq. Adding a column to the
        // statement shifts these indexes.
        int _argIndex = 1;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 3;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 4;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 5;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 6;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 7;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 8;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 9;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 10;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 11;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Once the edit row is gone, applyLocalCustomerEdit changes nothing for this mutationId.
   */
  @Override
  public Object deleteLocalCustomerEdit(final String mutationId,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM pending_customer_edits WHERE mutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Each customer owning at least one receivable tagged with mutationId gets receivablesVersion
   * raised by exactly one, however many such receivables it has. For example, three new
   * receivables across two customers bump each of those two once. Receivables without a customer
   * are skipped.
   */
  @Override
  public Object bumpLocalCustomersForNewReceivables(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE customers SET receivablesVersion=receivablesVersion+1,confirmedSeq=?\n"
              + "  WHERE id IN (SELECT customerId FROM receivables WHERE localMutationId=? AND customerId IS NOT NULL)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Reads pending_receivable_effects, so it must run before deleteLocalReceivableEffects for the
   * same mutationId, or no customer is bumped.
   */
  @Override
  public Object bumpLocalCustomersForReceivableEffects(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE customers SET receivablesVersion=receivablesVersion+1,confirmedSeq=?\n"
              + "  WHERE id IN (SELECT r.customerId FROM receivables r JOIN pending_receivable_effects e ON e.receivableAccountId=r.id WHERE e.mutationId=? AND r.customerId IS NOT NULL)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Adds the four deltas of each effect row to the matching receivable and raises its version by
   * one. For example, receivableAmount 10000 with receivableDelta -3000 becomes 7000. Effect rows
   * are not removed here, so a second call adds the deltas again. A NULL delta turns the column
   * NULL, since NULL plus a number is NULL.
   */
  @Override
  public Object applyLocalReceivableEffects(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE receivables SET\n"
              + "  receivableAmount=receivableAmount+(SELECT e.receivableDelta FROM pending_receivable_effects e WHERE e.mutationId=? AND e.receivableAccountId=receivables.id),\n"
              + "  netSaleAmount=netSaleAmount+(SELECT e.netSaleDelta FROM pending_receivable_effects e WHERE e.mutationId=? AND e.receivableAccountId=receivables.id),\n"
              + "  netOpeningAmount=netOpeningAmount+(SELECT e.netOpeningDelta FROM pending_receivable_effects e WHERE e.mutationId=? AND e.receivableAccountId=receivables.id),\n"
              + "  netReceivedAmount=netReceivedAmount+(SELECT e.netReceivedDelta FROM pending_receivable_effects e WHERE e.mutationId=? AND e.receivableAccountId=receivables.id),\n"
              + "  version=version+1,confirmedSeq=?\n"
              + "  WHERE id IN (SELECT receivableAccountId FROM pending_receivable_effects WHERE mutationId=?)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Placeholders 1 to 4 and 6 take mutationId, and 5 takes seq.
        int _argIndex = 1;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 3;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 4;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 5;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 6;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * After this, applyLocalReceivableEffects and bumpLocalCustomersForReceivableEffects find
   * nothing for this mutationId. These rows also stop blocking deleteConfirmedReceivable.
   */
  @Override
  public Object deleteLocalReceivableEffects(final String mutationId,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM pending_receivable_effects WHERE mutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Deletes the document only when it has no unconfirmed local change; a row still tagged with a
   * mutation survives.
   */
  @Override
  public Object deleteConfirmedDocument(final String id, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM documents WHERE id=? AND localMutationId IS NULL";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * A customer is kept while it has a local tag. It is also kept while any of its edits belongs to
   * a pending change in QUEUED, PUSHING or ACKNOWLEDGED. Edits whose change is CONFIRMED, or has
   * any other status, do not block the delete.
   */
  @Override
  public Object deleteConfirmedCustomer(final String id, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM customers WHERE id=? AND localMutationId IS NULL AND NOT EXISTS(SELECT 1 FROM pending_customer_edits e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.customerId=? AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Both placeholders take the same id: one for the row and one for the edit check.
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Same guard as deleteConfirmedCustomer, applied to receivables and their effect rows instead of
   * customer edits.
   */
  @Override
  public Object deleteConfirmedReceivable(final String id, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM receivables WHERE id=? AND localMutationId IS NULL AND NOT EXISTS(SELECT 1 FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=? AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteConfirmedPayment(final String id, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM payments WHERE id=? AND localMutationId IS NULL";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Removes every line of the document, including lines that still carry a local tag, unlike
   * deleteConfirmedDocumentLine.
   */
  @Override
  public Object deleteLinesForDocument(final String documentId,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM document_lines WHERE documentId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (documentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, documentId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Removes all evidence of the document regardless of its local tag, unlike
   * deleteConfirmedDocumentEvidence.
   */
  @Override
  public Object deleteEvidenceForDocument(final String documentId,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM document_evidence WHERE documentId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (documentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, documentId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * A line still tagged with a local mutation is kept.
   */
  @Override
  public Object deleteConfirmedDocumentLine(final String id,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM document_lines WHERE id=? AND localMutationId IS NULL";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteConfirmedDocumentEvidence(final String id,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM document_evidence WHERE id=? AND localMutationId IS NULL";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
