package com.valtavia.daybook.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.SQLiteStatement;

// Room implementation of LedgerDao. The constructor builds the insert adapters
// that write each entity type to its table, with the conflict strategy used by
// each query.
@SuppressWarnings({"unchecked", "deprecation"})
public final class LedgerDao_Impl implements LedgerDao {
  // Database handed in by Room. Nothing else in this class reads it besides this assignment.
  private final RoomDatabase __db;

  // One converter instance shared by every adapter below. Each enum-like field goes through it to
  // text before binding. Whenever the converter returns null, the column gets SQL NULL, whatever
  // the entity held.
  private final LedgerConverters __ledgerConverters = new LedgerConverters();

  // The adapters without a suffix insert with OR ABORT. If a row clashes with an existing key or
  // unique constraint, the statement fails and the existing row stays as it was. The _1 adapters
  // for the same entity types use OR REPLACE instead, so the caller picks between failing on a
  // duplicate and overwriting it.
  private final EntityInsertAdapter<DocumentEntity> __insertAdapterOfDocumentEntity;

  private final EntityInsertAdapter<CustomerEntity> __insertAdapterOfCustomerEntity;

  private final EntityInsertAdapter<PaymentEntity> __insertAdapterOfPaymentEntity;

  private final EntityInsertAdapter<ReceivableEntity> __insertAdapterOfReceivableEntity;

  private final EntityInsertAdapter<DocumentLineEntity> __insertAdapterOfDocumentLineEntity;

  private final EntityInsertAdapter<DocumentEvidenceEntity> __insertAdapterOfDocumentEvidenceEntity;

  private final EntityInsertAdapter<EvidenceReviewEventEntity> __insertAdapterOfEvidenceReviewEventEntity;

  private final EntityInsertAdapter<OutboxEntity> __insertAdapterOfOutboxEntity;

  private final EntityInsertAdapter<PendingChangeEntity> __insertAdapterOfPendingChangeEntity;

  private final EntityInsertAdapter<PendingReceivableEffectEntity> __insertAdapterOfPendingReceivableEffectEntity;

  private final EntityInsertAdapter<PendingCustomerEditEntity> __insertAdapterOfPendingCustomerEditEntity;

  // Same table and column list as __insertAdapterOfDocumentEntity, but with OR REPLACE. SQLite
  // deletes the clashing row and then inserts the new one. The stored row becomes exactly the
  // bound values, and nothing from the old row is kept.
  private final EntityInsertAdapter<DocumentEntity> __insertAdapterOfDocumentEntity_1;

  private final EntityInsertAdapter<CustomerEntity> __insertAdapterOfCustomerEntity_1;

  private final EntityInsertAdapter<PaymentEntity> __insertAdapterOfPaymentEntity_1;

  private final EntityInsertAdapter<ReceivableEntity> __insertAdapterOfReceivableEntity_1;

  private final EntityInsertAdapter<DocumentLineEntity> __insertAdapterOfDocumentLineEntity_1;

  private final EntityInsertAdapter<DocumentEvidenceEntity> __insertAdapterOfDocumentEvidenceEntity_1;

  private final EntityInsertAdapter<EvidenceReviewEventEntity> __insertAdapterOfEvidenceReviewEventEntity_1;

  // local_attachments has only an OR REPLACE adapter, so writing an attachment with an existing
  // key always overwrites it.
  private final EntityInsertAdapter<LocalAttachmentEntity> __insertAdapterOfLocalAttachmentEntity;

  // recurring_template_create_operations is written with OR IGNORE. A clashing row is silently
  // skipped and the row written first stays. A later call with the same key but a different
  // payload never changes what is stored.
  private final EntityInsertAdapter<RecurringTemplateCreateOperationEntity> __insertAdapterOfRecurringTemplateCreateOperationEntity;

  // assistant_action_executions has only an OR ABORT adapter, so an execution row already recorded
  // can't be overwritten through this class. A second insert with the same key fails instead.
  private final EntityInsertAdapter<AssistantActionExecutionEntity> __insertAdapterOfAssistantActionExecutionEntity;

  // sync_state and confirmed_origins have only OR REPLACE adapters, so each write replaces any
  // clashing row whole.
  private final EntityInsertAdapter<SyncStateEntity> __insertAdapterOfSyncStateEntity;

  private final EntityInsertAdapter<ConfirmedOriginEntity> __insertAdapterOfConfirmedOriginEntity;

  // Builds every insert adapter once. Each adapter's SQL text and bind order are fixed for the
  // life of this object.
  public LedgerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfDocumentEntity = new EntityInsertAdapter<DocumentEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here sets the placeholder numbers. id is 1 and localMutationId is 16,
        // and every bind index below must use the same order. The OR REPLACE twin at
        // __insertAdapterOfDocumentEntity_1 repeats this list, so a column change has to be made
        // in both.
        return "INSERT OR ABORT INTO `documents` (`id`,`kind`,`businessDate`,`grossAmount`,`memo`,`customerId`,`customerName`,`expenseBucket`,`evidenceType`,`taxCategory`,`postedAt`,`serverVersion`,`confirmedSeq`,`originalDocumentId`,`reason`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds the entity into the statement from createQuery. Index n is the nth column named
      // there, so reordering either side shifts every value into the wrong column.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DocumentEntity entity) {
        // A null reference field becomes SQL NULL. Whether the insert then fails depends on the
        // column's NOT NULL rule in the schema, not on this code.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        // The converted text, not the raw field, decides NULL. A null kind and a kind the
        // converter maps to null both store NULL.
        final String _tmp = __ledgerConverters.documentKind(entity.getKind());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, _tmp);
        }
        if (entity.getBusinessDate() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getBusinessDate());
        }
        // grossAmount is bound without a null check, so this adapter never writes NULL to that
        // column.
        statement.bindLong(4, entity.getGrossAmount());
        if (entity.getMemo() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMemo());
        }
        if (entity.getCustomerId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getCustomerId());
        }
        if (entity.getCustomerName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getCustomerName());
        }
        final String _tmp_1 = __ledgerConverters.bucket(entity.getExpenseBucket());
        if (_tmp_1 == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, _tmp_1);
        }
        final String _tmp_2 = __ledgerConverters.evidence(entity.getEvidenceType());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_2);
        }
        if (entity.getTaxCategory() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getTaxCategory());
        }
        // postedAt is always bound as a number, never NULL.
        statement.bindLong(11, entity.getPostedAt());
        // A null serverVersion stays NULL instead of becoming 0, so "no version" and version 0 are
        // stored differently. confirmedSeq below follows the same rule.
        if (entity.getServerVersion() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getServerVersion());
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getConfirmedSeq());
        }
        if (entity.getOriginalDocumentId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getOriginalDocumentId());
        }
        if (entity.getReason() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getReason());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getLocalMutationId());
        }
      }
    };
    // customers has 12 columns. archived sits at index 9, between note and localMutationId, so
    // binds after it must keep that offset.
    this.__insertAdapterOfCustomerEntity = new EntityInsertAdapter<CustomerEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order here defines the bind indices in the method below. The OR REPLACE twin at
        // __insertAdapterOfCustomerEntity_1 repeats the list, so both must change together.
        return "INSERT OR ABORT INTO `customers` (`id`,`name`,`normalizedName`,`version`,`receivablesVersion`,`confirmedSeq`,`phone`,`note`,`archived`,`localMutationId`,`industryCategory`,`businessRegistrationNumber`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CustomerEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getNormalizedName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getNormalizedName());
        }
        // version and receivablesVersion are always bound as numbers and never stored as NULL.
        // confirmedSeq, at index 6, can be NULL.
        statement.bindLong(4, entity.getVersion());
        statement.bindLong(5, entity.getReceivablesVersion());
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getConfirmedSeq());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getPhone());
        }
        if (entity.getNote() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getNote());
        }
        // SQLite has no boolean type, so archived is stored as 1 for true and 0 for false. It is
        // never NULL.
        final int _tmp = entity.getArchived() ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getLocalMutationId());
        }
        if (entity.getIndustryCategory() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getIndustryCategory());
        }
        if (entity.getBusinessRegistrationNumber() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getBusinessRegistrationNumber());
        }
      }
    };
    // payments has 13 columns. method and kind go through converters, and everything else binds
    // directly or as NULL.
    this.__insertAdapterOfPaymentEntity = new EntityInsertAdapter<PaymentEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order matches the bind indices below and the OR REPLACE twin at
        // __insertAdapterOfPaymentEntity_1.
        return "INSERT OR ABORT INTO `payments` (`id`,`documentId`,`amount`,`method`,`kind`,`businessDate`,`collectionGroupId`,`receivableAccountId`,`serverVersion`,`confirmedSeq`,`sourcePaymentEventId`,`reason`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PaymentEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        // amount is bound without a null check, so a payment row always has a numeric amount.
        statement.bindLong(3, entity.getAmount());
        // method and kind each use their own converter. A null result from either stores NULL, not
        // an empty string.
        final String _tmp = __ledgerConverters.paymentMethod(entity.getMethod());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp);
        }
        final String _tmp_1 = __ledgerConverters.paymentKind(entity.getKind());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmp_1);
        }
        if (entity.getBusinessDate() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getBusinessDate());
        }
        if (entity.getCollectionGroupId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getCollectionGroupId());
        }
        if (entity.getReceivableAccountId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReceivableAccountId());
        }
        // serverVersion and confirmedSeq are nullable numbers. Null is kept as NULL, which is
        // different from 0.
        if (entity.getServerVersion() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getServerVersion());
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getConfirmedSeq());
        }
        if (entity.getSourcePaymentEventId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getSourcePaymentEventId());
        }
        if (entity.getReason() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getReason());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLocalMutationId());
        }
      }
    };
    // receivables has 12 columns. Positions 6 to 10 hold the four amounts and version, all bound
    // directly.
    this.__insertAdapterOfReceivableEntity = new EntityInsertAdapter<ReceivableEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order matches the bind indices below and the OR REPLACE twin at
        // __insertAdapterOfReceivableEntity_1.
        return "INSERT OR ABORT INTO `receivables` (`id`,`sourceDocumentId`,`customerId`,`customerName`,`sourceDate`,`netSaleAmount`,`netOpeningAmount`,`netReceivedAmount`,`receivableAmount`,`version`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ReceivableEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getSourceDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getSourceDocumentId());
        }
        if (entity.getCustomerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getCustomerId());
        }
        if (entity.getCustomerName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getCustomerName());
        }
        if (entity.getSourceDate() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getSourceDate());
        }
        // These four amounts and version are bound without null checks, so none of them is ever
        // NULL in rows written here. bindLong keeps the sign, so negative amounts are stored as
        // given.
        statement.bindLong(6, entity.getNetSaleAmount());
        statement.bindLong(7, entity.getNetOpeningAmount());
        statement.bindLong(8, entity.getNetReceivedAmount());
        statement.bindLong(9, entity.getReceivableAmount());
        statement.bindLong(10, entity.getVersion());
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getLocalMutationId());
        }
      }
    };
    // document_lines has 13 columns. lineNo, grossAmount and the tax category come first, followed
    // by three nullable amounts.
    this.__insertAdapterOfDocumentLineEntity = new EntityInsertAdapter<DocumentLineEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order matches the bind indices below and the OR REPLACE twin at
        // __insertAdapterOfDocumentLineEntity_1.
        return "INSERT OR ABORT INTO `document_lines` (`id`,`documentId`,`lineNo`,`label`,`grossAmount`,`taxCategory`,`supplyAmount`,`vatAmount`,`exemptAmount`,`taxRuleVersion`,`originalLineId`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DocumentLineEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        // lineNo is always bound as a number. This adapter never stores a NULL line number.
        statement.bindLong(3, entity.getLineNo());
        if (entity.getLabel() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getLabel());
        }
        statement.bindLong(5, entity.getGrossAmount());
        // The line's tax category goes through the tax converter. In the documents adapter, the
        // document's taxCategory is bound as plain text, so the two columns can hold differently
        // shaped values.
        final String _tmp = __ledgerConverters.tax(entity.getTaxCategory());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp);
        }
        // supplyAmount, vatAmount and exemptAmount are nullable. A missing amount is stored as
        // NULL, not 0, so "not computed" stays distinct from zero.
        if (entity.getSupplyAmount() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getSupplyAmount());
        }
        if (entity.getVatAmount() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getVatAmount());
        }
        if (entity.getExemptAmount() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getExemptAmount());
        }
        if (entity.getTaxRuleVersion() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getTaxRuleVersion());
        }
        if (entity.getOriginalLineId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getOriginalLineId());
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLocalMutationId());
        }
      }
    };
    // document_evidence has 12 columns. Four of them are converter outputs: evidenceType,
    // reviewStatus, reviewMethod and deductibility.
    this.__insertAdapterOfDocumentEvidenceEntity = new EntityInsertAdapter<DocumentEvidenceEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order matches the bind indices below and the OR REPLACE twin at
        // __insertAdapterOfDocumentEvidenceEntity_1.
        return "INSERT OR ABORT INTO `document_evidence` (`id`,`documentId`,`evidenceType`,`reference`,`attachmentId`,`reviewStatus`,`reviewedAt`,`reviewedContentSha256`,`reviewMethod`,`deductibility`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DocumentEvidenceEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        // The same evidence converter as documents.evidenceType. Changing its text mapping changes
        // what both tables store.
        final String _tmp = __ledgerConverters.evidence(entity.getEvidenceType());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, _tmp);
        }
        if (entity.getReference() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getReference());
        }
        if (entity.getAttachmentId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAttachmentId());
        }
        // Each of the three converters below is checked on its own. Any combination of NULLs can
        // be stored.
        final String _tmp_1 = __ledgerConverters.reviewStatus(entity.getReviewStatus());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp_1);
        }
        if (entity.getReviewedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getReviewedAt());
        }
        if (entity.getReviewedContentSha256() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReviewedContentSha256());
        }
        final String _tmp_2 = __ledgerConverters.reviewMethod(entity.getReviewMethod());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_2);
        }
        final String _tmp_3 = __ledgerConverters.deductibility(entity.getDeductibility());
        if (_tmp_3 == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp_3);
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getLocalMutationId());
        }
      }
    };
    // evidence_review_events has the document_evidence columns plus revision at index 3. Every
    // later index is one higher than in the document_evidence adapter, for example reviewStatus is
    // 7 here and 6 there. Code copied between the two must shift the indices.
    this.__insertAdapterOfEvidenceReviewEventEntity = new EntityInsertAdapter<EvidenceReviewEventEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order matches the bind indices below and the OR REPLACE twin at
        // __insertAdapterOfEvidenceReviewEventEntity_1.
        return "INSERT OR ABORT INTO `evidence_review_events` (`id`,`documentId`,`revision`,`evidenceType`,`reference`,`attachmentId`,`reviewStatus`,`reviewedAt`,`reviewedContentSha256`,`reviewMethod`,`deductibility`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EvidenceReviewEventEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        // revision is bound without a null check, so every review event row carries a numeric
        // revision.
        statement.bindLong(3, entity.getRevision());
        final String _tmp = __ledgerConverters.evidence(entity.getEvidenceType());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp);
        }
        if (entity.getReference() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getReference());
        }
        if (entity.getAttachmentId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getAttachmentId());
        }
        final String _tmp_1 = __ledgerConverters.reviewStatus(entity.getReviewStatus());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_1);
        }
        if (entity.getReviewedAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReviewedAt());
        }
        if (entity.getReviewedContentSha256() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getReviewedContentSha256());
        }
        final String _tmp_2 = __ledgerConverters.reviewMethod(entity.getReviewMethod());
        if (_tmp_2 == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp_2);
        }
        final String _tmp_3 = __ledgerConverters.deductibility(entity.getDeductibility());
        if (_tmp_3 == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, _tmp_3);
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLocalMutationId());
        }
      }
    };
    // outbox is keyed by its first column, mutationId. This adapter uses OR ABORT, so writing an
    // outbox entry whose key already exists fails and leaves the queued entry unchanged.
    this.__insertAdapterOfOutboxEntity = new EntityInsertAdapter<OutboxEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // 12 columns. Column order matches the bind indices below.
        return "INSERT OR ABORT INTO `outbox` (`mutationId`,`schemaVersion`,`operation`,`payloadJson`,`expectedVersionsJson`,`dependsOn`,`originalWriterEpoch`,`originalDatasetEpoch`,`createdAt`,`status`,`attempts`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final OutboxEntity entity) {
        if (entity.getMutationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMutationId());
        }
        // schemaVersion is always bound as a number and never NULL.
        statement.bindLong(2, entity.getSchemaVersion());
        if (entity.getOperation() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getOperation());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getPayloadJson());
        }
        if (entity.getExpectedVersionsJson() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getExpectedVersionsJson());
        }
        if (entity.getDependsOn() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getDependsOn());
        }
        // originalWriterEpoch is numeric and always bound. originalDatasetEpoch, at index 8, is
        // text and may be NULL, so the two epochs have different types and null rules.
        statement.bindLong(7, entity.getOriginalWriterEpoch());
        if (entity.getOriginalDatasetEpoch() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getOriginalDatasetEpoch());
        }
        // createdAt is always bound. status is converted through the outbox converter, and a null
        // result stores NULL.
        statement.bindLong(9, entity.getCreatedAt());
        final String _tmp = __ledgerConverters.outbox(entity.getStatus());
        if (_tmp == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp);
        }
        // attempts is always bound, so a new entry stores whatever count the entity holds rather
        // than a database default.
        statement.bindLong(11, entity.getAttempts());
        if (entity.getLastError() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getLastError());
        }
      }
    };
    // pending_changes uses OR ABORT, so writing a pending change that clashes with an existing row
    // fails instead of replacing it.
    this.__insertAdapterOfPendingChangeEntity = new EntityInsertAdapter<PendingChangeEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Nine columns. The order matches the bind indices below.
        return "INSERT OR ABORT INTO `pending_changes` (`mutationId`,`operation`,`entityIdsJson`,`status`,`reason`,`recommendedAction`,`responseJson`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PendingChangeEntity entity) {
        if (entity.getMutationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMutationId());
        }
        if (entity.getOperation() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getOperation());
        }
        if (entity.getEntityIdsJson() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getEntityIdsJson());
        }
        // status uses the pending converter, which is separate from the outbox converter used for
        // outbox.status.
        final String _tmp = __ledgerConverters.pending(entity.getStatus());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp);
        }
        if (entity.getReason() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getReason());
        }
        if (entity.getRecommendedAction() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getRecommendedAction());
        }
        if (entity.getResponseJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getResponseJson());
        }
        // createdAt and updatedAt are always bound as numbers and never NULL.
        statement.bindLong(8, entity.getCreatedAt());
        statement.bindLong(9, entity.getUpdatedAt());
      }
    };
    // pending_receivable_effects uses OR ABORT. Writing an effect that clashes with an existing
    // row fails instead of overwriting the stored deltas.
    this.__insertAdapterOfPendingReceivableEffectEntity = new EntityInsertAdapter<PendingReceivableEffectEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Six columns. The four deltas take indices 3 to 6.
        return "INSERT OR ABORT INTO `pending_receivable_effects` (`mutationId`,`receivableAccountId`,`receivableDelta`,`netSaleDelta`,`netOpeningDelta`,`netReceivedDelta`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PendingReceivableEffectEntity entity) {
        if (entity.getMutationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMutationId());
        }
        if (entity.getReceivableAccountId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getReceivableAccountId());
        }
        // All four deltas are bound without null checks. bindLong keeps the sign, so negative
        // deltas are stored as given.
        statement.bindLong(3, entity.getReceivableDelta());
        statement.bindLong(4, entity.getNetSaleDelta());
        statement.bindLong(5, entity.getNetOpeningDelta());
        statement.bindLong(6, entity.getNetReceivedDelta());
      }
    };
    // pending_customer_edits uses OR REPLACE. A new edit that clashes with a stored one replaces
    // it whole, so no field from the earlier edit is merged in.
    this.__insertAdapterOfPendingCustomerEditEntity = new EntityInsertAdapter<PendingCustomerEditEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // 11 columns. The two *Set flags come last, at 10 and 11.
        return "INSERT OR REPLACE INTO `pending_customer_edits` (`customerId`,`mutationId`,`name`,`normalizedName`,`phone`,`note`,`archived`,`industryCategory`,`businessRegistrationNumber`,`industryCategorySet`,`businessRegistrationNumberSet`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PendingCustomerEditEntity entity) {
        if (entity.getCustomerId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getCustomerId());
        }
        if (entity.getMutationId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getMutationId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getName());
        }
        if (entity.getNormalizedName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getNormalizedName());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPhone());
        }
        if (entity.getNote() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getNote());
        }
        // archived is stored as 1 or 0, never NULL.
        final int _tmp = entity.getArchived() ? 1 : 0;
        statement.bindLong(7, _tmp);
        if (entity.getIndustryCategory() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getIndustryCategory());
        }
        if (entity.getBusinessRegistrationNumber() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getBusinessRegistrationNumber());
        }
        // Both *Set flags are written as 1 or 0 regardless of their values. A NULL
        // industryCategory or businessRegistrationNumber is stored the same way whether or not its
        // flag is set, so only the flag tells those rows apart. Example: a NULL at index 8 with 1
        // at index 10 differs from a NULL at index 8 with 0 at index 10.
        final int _tmp_1 = entity.getIndustryCategorySet() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        final int _tmp_2 = entity.getBusinessRegistrationNumberSet() ? 1 : 0;
        statement.bindLong(11, _tmp_2);
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfDocumentEntity. The bind code is the same, so
    // both must change together.
    this.__insertAdapterOfDocumentEntity_1 = new EntityInsertAdapter<DocumentEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 16 columns in the same order as the OR ABORT documents query.
        return "INSERT OR REPLACE INTO `documents` (`id`,`kind`,`businessDate`,`grossAmount`,`memo`,`customerId`,`customerName`,`expenseBucket`,`evidenceType`,`taxCategory`,`postedAt`,`serverVersion`,`confirmedSeq`,`originalDocumentId`,`reason`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DocumentEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        final String _tmp = __ledgerConverters.documentKind(entity.getKind());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, _tmp);
        }
        if (entity.getBusinessDate() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getBusinessDate());
        }
        statement.bindLong(4, entity.getGrossAmount());
        if (entity.getMemo() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMemo());
        }
        if (entity.getCustomerId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getCustomerId());
        }
        if (entity.getCustomerName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getCustomerName());
        }
        final String _tmp_1 = __ledgerConverters.bucket(entity.getExpenseBucket());
        if (_tmp_1 == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, _tmp_1);
        }
        final String _tmp_2 = __ledgerConverters.evidence(entity.getEvidenceType());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_2);
        }
        if (entity.getTaxCategory() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getTaxCategory());
        }
        statement.bindLong(11, entity.getPostedAt());
        if (entity.getServerVersion() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getServerVersion());
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getConfirmedSeq());
        }
        if (entity.getOriginalDocumentId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getOriginalDocumentId());
        }
        if (entity.getReason() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getReason());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getLocalMutationId());
        }
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfCustomerEntity. Replacing a customer overwrites
    // version and receivablesVersion with the bound values.
    this.__insertAdapterOfCustomerEntity_1 = new EntityInsertAdapter<CustomerEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 12 columns in the same order as the OR ABORT customers query.
        return "INSERT OR REPLACE INTO `customers` (`id`,`name`,`normalizedName`,`version`,`receivablesVersion`,`confirmedSeq`,`phone`,`note`,`archived`,`localMutationId`,`industryCategory`,`businessRegistrationNumber`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CustomerEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getNormalizedName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getNormalizedName());
        }
        statement.bindLong(4, entity.getVersion());
        statement.bindLong(5, entity.getReceivablesVersion());
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getConfirmedSeq());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getPhone());
        }
        if (entity.getNote() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getNote());
        }
        final int _tmp = entity.getArchived() ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getLocalMutationId());
        }
        if (entity.getIndustryCategory() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getIndustryCategory());
        }
        if (entity.getBusinessRegistrationNumber() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getBusinessRegistrationNumber());
        }
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfPaymentEntity, with the same binding.
    this.__insertAdapterOfPaymentEntity_1 = new EntityInsertAdapter<PaymentEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 13 columns in the same order as the OR ABORT payments query.
        return "INSERT OR REPLACE INTO `payments` (`id`,`documentId`,`amount`,`method`,`kind`,`businessDate`,`collectionGroupId`,`receivableAccountId`,`serverVersion`,`confirmedSeq`,`sourcePaymentEventId`,`reason`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PaymentEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        statement.bindLong(3, entity.getAmount());
        final String _tmp = __ledgerConverters.paymentMethod(entity.getMethod());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp);
        }
        final String _tmp_1 = __ledgerConverters.paymentKind(entity.getKind());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmp_1);
        }
        if (entity.getBusinessDate() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getBusinessDate());
        }
        if (entity.getCollectionGroupId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getCollectionGroupId());
        }
        if (entity.getReceivableAccountId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReceivableAccountId());
        }
        if (entity.getServerVersion() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getServerVersion());
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getConfirmedSeq());
        }
        if (entity.getSourcePaymentEventId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getSourcePaymentEventId());
        }
        if (entity.getReason() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getReason());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLocalMutationId());
        }
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfReceivableEntity. A replaced row takes all four
    // amounts and version from the new entity.
    this.__insertAdapterOfReceivableEntity_1 = new EntityInsertAdapter<ReceivableEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 12 columns in the same order as the OR ABORT receivables query.
        return "INSERT OR REPLACE INTO `receivables` (`id`,`sourceDocumentId`,`customerId`,`customerName`,`sourceDate`,`netSaleAmount`,`netOpeningAmount`,`netReceivedAmount`,`receivableAmount`,`version`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ReceivableEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getSourceDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getSourceDocumentId());
        }
        if (entity.getCustomerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getCustomerId());
        }
        if (entity.getCustomerName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getCustomerName());
        }
        if (entity.getSourceDate() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getSourceDate());
        }
        statement.bindLong(6, entity.getNetSaleAmount());
        statement.bindLong(7, entity.getNetOpeningAmount());
        statement.bindLong(8, entity.getNetReceivedAmount());
        statement.bindLong(9, entity.getReceivableAmount());
        statement.bindLong(10, entity.getVersion());
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getLocalMutationId());
        }
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfDocumentLineEntity, with the same binding.
    this.__insertAdapterOfDocumentLineEntity_1 = new EntityInsertAdapter<DocumentLineEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 13 columns in the same order as the OR ABORT document_lines query.
        return "INSERT OR REPLACE INTO `document_lines` (`id`,`documentId`,`lineNo`,`label`,`grossAmount`,`taxCategory`,`supplyAmount`,`vatAmount`,`exemptAmount`,`taxRuleVersion`,`originalLineId`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DocumentLineEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        statement.bindLong(3, entity.getLineNo());
        if (entity.getLabel() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getLabel());
        }
        statement.bindLong(5, entity.getGrossAmount());
        final String _tmp = __ledgerConverters.tax(entity.getTaxCategory());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp);
        }
        if (entity.getSupplyAmount() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getSupplyAmount());
        }
        if (entity.getVatAmount() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getVatAmount());
        }
        if (entity.getExemptAmount() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getExemptAmount());
        }
        if (entity.getTaxRuleVersion() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getTaxRuleVersion());
        }
        if (entity.getOriginalLineId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getOriginalLineId());
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLocalMutationId());
        }
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfDocumentEvidenceEntity, with the same binding.
    this.__insertAdapterOfDocumentEvidenceEntity_1 = new EntityInsertAdapter<DocumentEvidenceEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 12 columns in the same order as the OR ABORT document_evidence query.
        return "INSERT OR REPLACE INTO `document_evidence` (`id`,`documentId`,`evidenceType`,`reference`,`attachmentId`,`reviewStatus`,`reviewedAt`,`reviewedContentSha256`,`reviewMethod`,`deductibility`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DocumentEvidenceEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        final String _tmp = __ledgerConverters.evidence(entity.getEvidenceType());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, _tmp);
        }
        if (entity.getReference() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getReference());
        }
        if (entity.getAttachmentId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAttachmentId());
        }
        final String _tmp_1 = __ledgerConverters.reviewStatus(entity.getReviewStatus());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp_1);
        }
        if (entity.getReviewedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getReviewedAt());
        }
        if (entity.getReviewedContentSha256() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReviewedContentSha256());
        }
        final String _tmp_2 = __ledgerConverters.reviewMethod(entity.getReviewMethod());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_2);
        }
        final String _tmp_3 = __ledgerConverters.deductibility(entity.getDeductibility());
        if (_tmp_3 == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp_3);
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getLocalMutationId());
        }
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfEvidenceReviewEventEntity. revision stays at
    // index 3, as in that adapter.
    this.__insertAdapterOfEvidenceReviewEventEntity_1 = new EntityInsertAdapter<EvidenceReviewEventEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 13 columns in the same order as the OR ABORT evidence_review_events query.
        return "INSERT OR REPLACE INTO `evidence_review_events` (`id`,`documentId`,`revision`,`evidenceType`,`reference`,`attachmentId`,`reviewStatus`,`reviewedAt`,`reviewedContentSha256`,`reviewMethod`,`deductibility`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EvidenceReviewEventEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        statement.bindLong(3, entity.getRevision());
        final String _tmp = __ledgerConverters.evidence(entity.getEvidenceType());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp);
        }
        if (entity.getReference() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getReference());
        }
        if (entity.getAttachmentId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getAttachmentId());
        }
        final String _tmp_1 = __ledgerConverters.reviewStatus(entity.getReviewStatus());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_1);
        }
        if (entity.getReviewedAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReviewedAt());
        }
        if (entity.getReviewedContentSha256() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getReviewedContentSha256());
        }
        final String _tmp_2 = __ledgerConverters.reviewMethod(entity.getReviewMethod());
        if (_tmp_2 == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp_2);
        }
        final String _tmp_3 = __ledgerConverters.deductibility(entity.getDeductibility());
        if (_tmp_3 == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, _tmp_3);
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLocalMutationId());
        }
      }
    };
    // Writes a local_attachments row, replacing any clashing one.
    this.__insertAdapterOfLocalAttachmentEntity = new EntityInsertAdapter<LocalAttachmentEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // 12 columns. purpose is last, at index 12, after the two timestamps.
        return "INSERT OR REPLACE INTO `local_attachments` (`id`,`localPath`,`displayName`,`mimeType`,`byteSize`,`sha256`,`state`,`serverId`,`errorCode`,`createdAt`,`updatedAt`,`purpose`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LocalAttachmentEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getLocalPath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getLocalPath());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDisplayName());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getMimeType());
        }
        // byteSize is always bound as a number, and sha256 below may be NULL. A row can record a
        // size without a digest.
        statement.bindLong(5, entity.getByteSize());
        if (entity.getSha256() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getSha256());
        }
        // state goes through the attachmentState converter, and a null result stores NULL.
        final String _tmp = __ledgerConverters.attachmentState(entity.getState());
        if (_tmp == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp);
        }
        if (entity.getServerId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getServerId());
        }
        if (entity.getErrorCode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getErrorCode());
        }
        // createdAt and updatedAt are always bound. Under OR REPLACE, a rewrite keeps the entity's
        // createdAt, not the old row's.
        statement.bindLong(10, entity.getCreatedAt());
        statement.bindLong(11, entity.getUpdatedAt());
        if (entity.getPurpose() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getPurpose());
        }
      }
    };
    // Four columns. Under OR IGNORE, a clashing row is skipped, not updated.
    this.__insertAdapterOfRecurringTemplateCreateOperationEntity = new EntityInsertAdapter<RecurringTemplateCreateOperationEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `recurring_template_create_operations` (`templateId`,`payloadHash`,`payloadJson`,`createdAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final RecurringTemplateCreateOperationEntity entity) {
        if (entity.getTemplateId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getTemplateId());
        }
        if (entity.getPayloadHash() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPayloadHash());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPayloadJson());
        }
        // createdAt is always bound as a number.
        statement.bindLong(4, entity.getCreatedAt());
      }
    };
    // assistant_action_executions has 21 columns, and the bind indices 1 to 21 below follow the
    // query order exactly.
    this.__insertAdapterOfAssistantActionExecutionEntity = new EntityInsertAdapter<AssistantActionExecutionEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order matches the bind indices below.
        return "INSERT OR ABORT INTO `assistant_action_executions` (`actionId`,`requestId`,`actionType`,`canonicalPayloadHash`,`canonicalPayloadJson`,`finalPayloadHash`,`finalPayloadJson`,`mutationId`,`confirmationMethod`,`confirmationEvidence`,`shopId`,`userId`,`deviceId`,`chatId`,`writerEpoch`,`datasetEpoch`,`authEpoch`,`configurationVersion`,`actionCreatedAt`,`actionExpiresAt`,`confirmedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final AssistantActionExecutionEntity entity) {
        if (entity.getActionId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getActionId());
        }
        if (entity.getRequestId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getRequestId());
        }
        if (entity.getActionType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getActionType());
        }
        // The canonical and final payloads are each stored as a hash plus JSON text. All four
        // values are nullable and bound independently, so nothing here checks that a hash matches
        // its JSON.
        if (entity.getCanonicalPayloadHash() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getCanonicalPayloadHash());
        }
        if (entity.getCanonicalPayloadJson() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getCanonicalPayloadJson());
        }
        if (entity.getFinalPayloadHash() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getFinalPayloadHash());
        }
        if (entity.getFinalPayloadJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getFinalPayloadJson());
        }
        if (entity.getMutationId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getMutationId());
        }
        if (entity.getConfirmationMethod() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getConfirmationMethod());
        }
        if (entity.getConfirmationEvidence() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getConfirmationEvidence());
        }
        if (entity.getShopId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getShopId());
        }
        if (entity.getUserId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getUserId());
        }
        if (entity.getDeviceId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getDeviceId());
        }
        if (entity.getChatId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getChatId());
        }
        // writerEpoch and configurationVersion are numeric and always bound. datasetEpoch and
        // authEpoch are text and may be NULL.
        statement.bindLong(15, entity.getWriterEpoch());
        if (entity.getDatasetEpoch() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getDatasetEpoch());
        }
        if (entity.getAuthEpoch() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getAuthEpoch());
        }
        statement.bindLong(18, entity.getConfigurationVersion());
        // actionCreatedAt and actionExpiresAt are stored as text and may be NULL. confirmedAt, at
        // index 21, is numeric and always bound.
        if (entity.getActionCreatedAt() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getActionCreatedAt());
        }
        if (entity.getActionExpiresAt() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getActionExpiresAt());
        }
        statement.bindLong(21, entity.getConfirmedAt());
      }
    };
    // Writes the sync_state row, replacing any row with the same id.
    this.__insertAdapterOfSyncStateEntity = new EntityInsertAdapter<SyncStateEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Nine columns. The order matches the bind indices below.
        return "INSERT OR REPLACE INTO `sync_state` (`id`,`cursor`,`datasetEpoch`,`writerEpoch`,`authEpoch`,`status`,`pendingCount`,`lastSuccessAt`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SyncStateEntity entity) {
        // id is bound without a null check, so every sync_state row written here has a numeric id.
        statement.bindLong(1, entity.getId());
        if (entity.getCursor() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getCursor());
        }
        if (entity.getDatasetEpoch() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDatasetEpoch());
        }
        // writerEpoch is always numeric. datasetEpoch and authEpoch are text and may be NULL, the
        // same split as in assistant_action_executions.
        statement.bindLong(4, entity.getWriterEpoch());
        if (entity.getAuthEpoch() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAuthEpoch());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getStatus());
        }
        // pendingCount is always bound as a number, so it is stored as given and never NULL.
        statement.bindLong(7, entity.getPendingCount());
        // lastSuccessAt is a nullable number. NULL means no time is recorded, which is different
        // from 0.
        if (entity.getLastSuccessAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getLastSuccessAt());
        }
        if (entity.getLastError() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getLastError());
        }
      }
    };
    // Writes a confirmed_origins row, replacing any clashing one.
    this.__insertAdapterOfConfirmedOriginEntity = new EntityInsertAdapter<ConfirmedOriginEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Eight columns. The order matches the bind indices below.
        return "INSERT OR REPLACE INTO `confirmed_origins` (`mutationId`,`entityId`,`entityVersion`,`seq`,`originalWriterEpoch`,`originalDatasetEpoch`,`receiptJson`,`confirmedAt`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ConfirmedOriginEntity entity) {
        if (entity.getMutationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMutationId());
        }
        if (entity.getEntityId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getEntityId());
        }
        // entityVersion and seq are nullable numbers. NULL is kept and is different from 0.
        if (entity.getEntityVersion() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getEntityVersion());
        }
        if (entity.getSeq() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getSeq());
        }
        // originalWriterEpoch is numeric and always bound, and originalDatasetEpoch is text and
        // may be NULL. These are the same types and null rules as the matching outbox columns.
        statement.bindLong(5, entity.getOriginalWriterEpoch());
        if (entity.getOriginalDatasetEpoch() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getOriginalDatasetEpoch());
        }
        if (entity.getReceiptJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getReceiptJson());
        }
        // confirmedAt is always bound as a number and never NULL.
        statement.bindLong(8, entity.getConfirmedAt());
      }
    };
  }

}
