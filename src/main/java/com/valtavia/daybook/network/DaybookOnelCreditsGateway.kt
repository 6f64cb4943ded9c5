/*
 * Implements OnelCreditsGateway by forwarding each call directly to DaybookApi, with no caching,
 * retries or shared state, so api results and exceptions reach callers unchanged.
 */
package com.valtavia.daybook.network

class DaybookOnelCreditsGateway(
    private val api: DaybookApi,
) : OnelCreditsGateway {
    override suspend fun wallet(): OnelWallet = api.onelWallet()

    override suspend fun startLink(): OnelLinkFlow = api.startOnelLink()

    override suspend fun linkStatus(flowId: String): OnelLinkStatus = api.onelLinkStatus(flowId)

    override suspend fun unlink(): OnelUnlinkResult = api.unlinkOnelAccount()

    /**
     * The block body makes this override return Unit, whatever consentOnelCredits yields.
     */
    override suspend fun consent(policyVersion: String) {
        api.consentOnelCredits(policyVersion)
    }
}
