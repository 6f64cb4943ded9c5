/*
 * Decides when a legacy enrollment may be reenrolled and turns approvals or new provisioning
 * results into snapshots. mayReenroll allows only a PENDING snapshot with no registrationId.
 * activateIfCurrentPending marks the captured snapshot ACTIVE only while the current stored one
 * still matches it. pendingReplacement checks a provisioning result before making a new PENDING
 * snapshot.
 */
package com.valtavia.daybook.ui

import com.valtavia.daybook.network.ProvisioningResult
import com.valtavia.daybook.security.EnrollmentSnapshot

/**
 * Activation approved by one legacy reenrollment request may only repair
 * that same request, installation, shop, and already pinned device key.
 */
internal object LegacyEnrollmentReenrollmentPolicy {
    fun mayReenroll(enrollment: EnrollmentSnapshot?): Boolean =
        enrollment?.status == "PENDING" && enrollment.registrationId == null

    fun activateIfCurrentPending(
        current: EnrollmentSnapshot?,
        captured: EnrollmentSnapshot,
    ): EnrollmentSnapshot? =
        captured.takeIf {
            // Example: captured and current both PENDING for the same request, device, shop and
            // thumbprint give an ACTIVE copy of captured. A replaced request, an already ACTIVE
            // current or a null current gives null. Only captured's registrationId is checked.
            mayReenroll(it) && current?.status == "PENDING" &&
                current.requestId == it.requestId &&
                current.deviceId == it.deviceId &&
                current.shopId == it.shopId &&
                current.thumbprint == it.thumbprint
        }?.copy(status = "ACTIVE")

    fun pendingReplacement(result: ProvisioningResult): EnrollmentSnapshot {
        require(result.status == "PENDING") { "새 등록 요청이 대기 상태가 아닙니다." }
        // A blank deviceId is rejected like a missing one. Every failed check throws
        // IllegalArgumentException.
        val deviceId = result.deviceId?.takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("새 등록 요청의 기기 정보가 없습니다.")
        require(result.requestId.isNotBlank()) { "새 등록 요청 ID가 없습니다." }
        require(result.shopId.isNotBlank()) { "새 등록 요청의 매장 정보가 없습니다." }
        require(result.thumbprint.isNotBlank()) { "새 등록 요청의 기기 키 지문이 없습니다." }
        return EnrollmentSnapshot(
            result.requestId,
            deviceId,
            result.shopId,
            result.thumbprint,
            "PENDING",
        )
    }
}
