/*
 * Suspend calls for the wallet, linking, link status and unlinking. Consent throws
 * UnsupportedOperationException unless an implementation overrides it.
 */
package com.valtavia.daybook.network

import org.json.JSONException

interface OnelCreditsGateway {
    suspend fun wallet(): OnelWallet
    suspend fun startLink(): OnelLinkFlow
    suspend fun linkStatus(flowId: String): OnelLinkStatus
    suspend fun unlink(): OnelUnlinkResult

    @Throws(JSONException::class)
    suspend fun consent(policyVersion: String) {
        throw UnsupportedOperationException("호환용 크레딧 상태 갱신 API는 현재 사용하지 않습니다.")
    }
}
