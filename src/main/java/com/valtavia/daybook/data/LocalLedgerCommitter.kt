/*
 * Applies pending outbox mutations directly to the local ledger database instead of sending them
 * anywhere. commit orders a batch, and each row is then re-read and checked: it must be pending,
 * use a supported operation and carry a verified evidence file where it has one. Each row gets a
 * fresh local confirmed sequence number and its operation-specific effects are applied. Every
 * related local record is then stamped with that number, and the outbox row is acknowledged with a
 * local receipt and a confirmed origin.
 */
package com.valtavia.daybook.data

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class LocalLedgerCommitter(private val db: LedgerDatabase) {
  private val dao = db.dao()

  /**
   * Rows are committed one at a time in sorted order, so a row that throws stops the rows after it
   * from being attempted.
   */
  suspend fun commit(rows: List<OutboxEntity>) {
    // Independent changes first, then oldest first, with the mutation id as a stable tie-breaker.
    rows
      .sortedWith(compareBy<OutboxEntity> { it.dependsOn != null }.thenBy { it.createdAt }.thenBy { it.mutationId })
      .forEach { commitOne(it) }
  }

  private suspend fun commitOne(request: OutboxEntity) {
    // The stored row is used rather than the caller's copy, so its status, operation and payload
    // are the current ones.
    val row = dao.outboxById(request.mutationId)
      ?: throw IllegalArgumentException("로컬 장부 감사 기록을 찾을 수 없습니다.")
    require(row.status == OutboxStatus.PENDING) { "로컬 장부 변경이 이미 처리되었습니다." }
    require(row.operation in SUPPORTED_OPERATIONS) { "지원하지 않는 로컬 장부 작업입니다: ${row.operation}" }
    validateAttachment(row)
    // This single sequence number is shared by the effect calls and by every confirmation stamp
    // below.
    val seq = dao.nextLocalConfirmedSeq()
    require(seq > 0) { "로컬 장부 순번을 만들 수 없습니다." }
    when (row.operation) {
      "UPSERT_CUSTOMER" -> {
        dao.applyLocalCustomerEdit(row.mutationId, seq)
        dao.deleteLocalCustomerEdit(row.mutationId)
      }
      "UPDATE_SHOP_PROFILE" -> commitShopProfile(row)
      "POST_SALE", "POST_OPENING_RECEIVABLE" -> dao.bumpLocalCustomersForNewReceivables(row.mutationId, seq)
      "REVERSE_SALE", "COLLECT_CUSTOMER_RECEIVABLE", "REVERSE_COLLECTION", "REVERSE_OPENING_RECEIVABLE" -> {
        dao.bumpLocalCustomersForReceivableEffects(row.mutationId, seq)
        dao.applyLocalReceivableEffects(row.mutationId, seq)
        dao.deleteLocalReceivableEffects(row.mutationId)
      }
    }
    // These stamps run for every operation, including POST_EXPENSE, REVERSE_EXPENSE and
    // REVIEW_DOCUMENT_EVIDENCE, which have no branch in the when.
    dao.confirmLocalDocuments(row.mutationId, seq)
    dao.confirmLocalPayments(row.mutationId, seq)
    dao.confirmLocalReceivables(row.mutationId, seq)
    dao.confirmLocalDocumentLines(row.mutationId, seq)
    dao.confirmLocalDocumentEvidence(row.mutationId, seq)
    dao.confirmLocalEvidenceReviews(row.mutationId, seq)
    dao.confirmLocalCustomers(row.mutationId, seq)
    dao.acknowledgeLocalOutbox(row.mutationId)
    dao.confirmLocalChange(row.mutationId, LOCAL_RECEIPT, System.currentTimeMillis())
    dao.insertConfirmedOrigin(
      ConfirmedOriginEntity(row.mutationId, row.mutationId, null, seq, row.originalWriterEpoch, row.originalDatasetEpoch, LOCAL_RECEIPT),
    )
  }

  private suspend fun commitShopProfile(row: OutboxEntity) {
    // The expected shop version must equal the stored one; for example, expected 3 against stored
    // 3 passes and writes version 4.
    val current = requireNotNull(db.privateDao().value(SHOP_PROFILE_KEY)) { "로컬 매장 정보를 먼저 안전하게 가져와야 합니다." }
    // A missing "shop" entry becomes Long.MIN_VALUE, so the check fails unless the stored version
    // has that same value.
    val expected = JSONObject(row.expectedVersionsJson).optLong("shop", Long.MIN_VALUE)
    require(expected == current.version) { "매장 정보가 변경되었습니다. 최신 값을 다시 확인하세요." }
    val patch = JSONObject(row.payloadJson)
    require(patch.keys().asSequence().all { it in SHOP_PROFILE_FIELDS }) { "지원하지 않는 매장 정보가 포함되어 있습니다." }
    val next = JSONObject(current.valueJson)
    // The start date may change only while no document exists anywhere in the widest date range.
    if (patch.has("ledger_start_date") && patch.getString("ledger_start_date") != next.getString("ledger_start_date") &&
      dao.exportDocuments("0001-01-01", "9999-12-31").isNotEmpty()
    ) throw IllegalArgumentException("장부 기록이 있으면 장부 시작일을 바꿀 수 없습니다.")
    // Patched keys overwrite existing fields, fields outside the patch keep their values, and the
    // new version is stored both in the JSON and on the entity.
    patch.keys().forEach { next.put(it, patch.get(it)) }
    // addExact throws ArithmeticException instead of wrapping when the version is already
    // Long.MAX_VALUE.
    val version = Math.addExact(current.version, 1)
    next.put("version", version)
    db.privateDao().put(LocalPrivateStateEntity(SHOP_PROFILE_KEY, next.toString(), version))
  }

  private suspend fun validateAttachment(row: OutboxEntity) {
    if (row.operation !in setOf("POST_SALE", "POST_EXPENSE", "REVIEW_DOCUMENT_EVIDENCE")) return
    val payload = JSONObject(row.payloadJson)
    val idKey = if (row.operation == "REVIEW_DOCUMENT_EVIDENCE") "attachment_id" else "evidence_attachment_id"
    // An absent or JSON-null attachment id skips every check below.
    if (!payload.has(idKey) || payload.isNull(idKey)) return
    val attachment = dao.localAttachment(payload.getString(idKey))
      ?: throw IllegalArgumentException("기기에 보관된 증빙 파일이 없습니다.")
    require(
      attachment.state == LocalAttachmentState.READY &&
        attachment.purpose == "LEDGER_EVIDENCE",
    ) { "장부 증빙으로 검증된 파일이 필요합니다." }
    val hashKey = if (row.operation == "REVIEW_DOCUMENT_EVIDENCE") "reviewed_content_sha256" else "evidence_content_sha256"
    // A payload hash is optional, but when present it must equal the hash stored for the
    // attachment.
    require(!payload.has(hashKey) || payload.isNull(hashKey) || payload.getString(hashKey) == attachment.sha256) {
      "검토한 증빙 파일과 해시가 다릅니다."
    }
    // Resolving the canonical path collapses relative segments before the parent directory name is
    // compared.
    val file = File(attachment.localPath).canonicalFile
    val migrationMarker = db.privateDao().value("local-migration-complete")
    if (migrationMarker != null) {
      // After migration, attachments must live in the current account's scope directory.
      val marker = JSONObject(migrationMarker.valueJson)
      val ownerScope = LocalAccountScope.key(marker.getString("user_id"), marker.getString("shop_id"))
      require(file.parentFile?.name == ownerScope)
    }
    require(file.isFile && file.length() == attachment.byteSize) { "증빙 원본이 없거나 크기가 다릅니다." }
    val digest = MessageDigest.getInstance("SHA-256")
    // The file is hashed in 64 KiB chunks, and the lowercase hex digest is compared with the
    // stored hash.
    file.inputStream().use { input -> val buffer = ByteArray(65_536); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    require(actual == attachment.sha256) { "증빙 원본이 변경되었습니다." }
  }

  companion object {
    const val SHOP_PROFILE_KEY = "shop-profile"
    private const val LOCAL_RECEIPT = "{\"status\":\"LOCAL_APPLIED\"}"
    private val SUPPORTED_OPERATIONS = setOf(
      "UPSERT_CUSTOMER",
      "POST_SALE",
      "POST_EXPENSE",
      "POST_OPENING_RECEIVABLE",
      "COLLECT_CUSTOMER_RECEIVABLE",
      "REVERSE_COLLECTION",
      "REVERSE_SALE",
      "REVERSE_OPENING_RECEIVABLE",
      "REVERSE_EXPENSE",
      "REVIEW_DOCUMENT_EVIDENCE",
      "UPDATE_SHOP_PROFILE",
    )
    private val SHOP_PROFILE_FIELDS = setOf(
      "name",
      "business_type",
      "ledger_start_date",
      "default_tax_category",
      "owner_name",
      "business_registration_number",
      "bank_name",
      "bank_account_number",
      "bank_account_holder",
    )
  }
}
