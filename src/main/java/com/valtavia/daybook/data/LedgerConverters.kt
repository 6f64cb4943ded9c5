/*
 * Room type converters that store each enum column as its constant name and read it back with
 * valueOf. Each pair overloads one name, and Room picks a converter by its parameter and return
 * types. Because valueOf throws IllegalArgumentException on an unknown name, renaming or removing
 * a constant makes existing rows that hold the old name fail to load.
 */
package com.valtavia.daybook.data

import androidx.room.TypeConverter

class LedgerConverters {
    /**
     * Matching is case-sensitive, so the stored text must equal the constant name exactly.
     */
    @TypeConverter
    fun documentKind(v: String): DocumentKind = DocumentKind.valueOf(v)
    @TypeConverter
    fun documentKind(v: DocumentKind): String = v.name
    @TypeConverter
    fun paymentMethod(v: String): PaymentMethod = PaymentMethod.valueOf(v)
    @TypeConverter
    fun paymentMethod(v: PaymentMethod): String = v.name
    @TypeConverter
    fun paymentKind(v: String): PaymentKind = PaymentKind.valueOf(v)
    @TypeConverter
    fun paymentKind(v: PaymentKind): String = v.name
    /**
     * Only the expense bucket is nullable: a null column maps to a null bucket and back, while
     * every other converter here takes non-null values.
     */
    @TypeConverter
    fun bucket(v: String?): ExpenseBucket? = v?.let(ExpenseBucket::valueOf)
    @TypeConverter
    fun bucket(v: ExpenseBucket?): String? = v?.name
    @TypeConverter
    fun evidence(v: String): EvidenceType = EvidenceType.valueOf(v)
    @TypeConverter
    fun evidence(v: EvidenceType): String = v.name
    @TypeConverter
    fun tax(v: String): TaxCategory = TaxCategory.valueOf(v)
    @TypeConverter
    fun tax(v: TaxCategory): String = v.name
    @TypeConverter
    fun reviewStatus(v: String): EvidenceReviewStatus = EvidenceReviewStatus.valueOf(v)
    @TypeConverter
    fun reviewStatus(v: EvidenceReviewStatus): String = v.name
    @TypeConverter
    fun reviewMethod(v: String): EvidenceReviewMethod = EvidenceReviewMethod.valueOf(v)
    @TypeConverter
    fun reviewMethod(v: EvidenceReviewMethod): String = v.name
    @TypeConverter
    fun deductibility(v: String): Deductibility = Deductibility.valueOf(v)
    @TypeConverter
    fun deductibility(v: Deductibility): String = v.name
    @TypeConverter
    fun outbox(v: String): OutboxStatus = OutboxStatus.valueOf(v)
    @TypeConverter
    fun outbox(v: OutboxStatus): String = v.name
    @TypeConverter
    fun pending(v: String): PendingStatus = PendingStatus.valueOf(v)
    @TypeConverter
    fun pending(v: PendingStatus): String = v.name
    @TypeConverter
    fun attachmentState(v: String): LocalAttachmentState = LocalAttachmentState.valueOf(v)
    @TypeConverter
    fun attachmentState(v: LocalAttachmentState): String = v.name
}
