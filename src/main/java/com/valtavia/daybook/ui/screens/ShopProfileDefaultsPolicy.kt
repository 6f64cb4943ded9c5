/*
 * Computes ShopProfileDefaultsState values as loads of a shop's default tax category start,
 * succeed or fail, with no side effects. A caller starts from initial and calls loading before
 * each fetch, which bumps requestGeneration. It then passes that generation to loaded or failed,
 * so replies for another shop or a superseded request leave the state unchanged. loaded throws
 * IllegalArgumentException when the shop id, category or version is invalid, and it ignores
 * versions older than the one already held.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.TaxCategory
import org.json.JSONObject

/**
 * Pure matching and error policy for shop profile default loads.
 */
internal object ShopProfileDefaultsPolicy {
    fun initial(shopId: String): ShopProfileDefaultsState = ShopProfileDefaultsState(
        shopId = shopId,
        defaultCategory = null,
        profileVersion = null,
        loading = true,
        errorMessage = null,
    )

    /**
     * The same shop keeps its category and version while it reloads. Another shop starts fresh at
     * generation 1: if the state holds generation 3 for shop A, loading B gives generation 1.
     */
    fun loading(previous: ShopProfileDefaultsState, shopId: String): ShopProfileDefaultsState =
        if (previous.shopId == shopId) previous.copy(
            loading = true,
            errorMessage = null,
            requestGeneration = previous.requestGeneration + 1L,
        ) else initial(shopId).copy(requestGeneration = 1L)

    fun loaded(
        previous: ShopProfileDefaultsState,
        expectedShopId: String,
        profile: JSONObject,
        requestGeneration: Long? = null,
    ): ShopProfileDefaultsState {
        if (previous.shopId != expectedShopId) return previous
        // A null generation skips this check. Otherwise a reply tagged 2 is dropped once loading
        // has moved the state to 3.
        if (requestGeneration != null && previous.requestGeneration != requestGeneration) return previous
        // id wins over shop_id, and an id that is present but null falls through to shop_id.
        val returnedShopId = when {
            profile.has("id") && !profile.isNull("id") -> profile.getString("id")
            profile.has("shop_id") && !profile.isNull("shop_id") -> profile.getString("shop_id")
            else -> throw IllegalArgumentException("shop profile id is missing")
        }
        if (returnedShopId != expectedShopId) {
            throw IllegalArgumentException("shop profile scope does not match the active account")
        }
        val rawCategory = when {
            // An absent field is read as the name UNKNOWN, but an explicit null is rejected.
            !profile.has("default_tax_category") -> "UNKNOWN"
            profile.isNull("default_tax_category") ->
                throw IllegalArgumentException("default tax category is null")
            else -> profile.getString("default_tax_category")
        }
        val category = runCatching { TaxCategory.valueOf(rawCategory) }
            .getOrElse { throw IllegalArgumentException("unsupported default tax category") }
        val version = profile.getLong("version")
        if (version <= 0L) throw IllegalArgumentException("shop profile version must be positive")
        val currentVersion = previous.profileVersion
        // An older version never overwrites newer data. For example, if 5 is held and 4 arrives, a
        // tagged reply only clears loading and the error.
        if (currentVersion != null && version < currentVersion) {
            return if (requestGeneration == null) previous else previous.copy(
                loading = false,
                errorMessage = null,
            )
        }
        val previousCategory = previous.defaultCategory
        // The same version with a different category is a conflict, so the call throws rather than
        // pick one.
        if (
            currentVersion != null &&
            currentVersion == version &&
            previousCategory != null &&
            previousCategory != category
        ) {
            throw IllegalArgumentException("same shop profile version returned different tax default")
        }
        // Untagged results advance the generation, which makes any tagged reply still in flight
        // stale.
        val nextGeneration = if (requestGeneration == null) {
            previous.requestGeneration + 1L
        } else {
            previous.requestGeneration
        }
        return ShopProfileDefaultsState(
            shopId = expectedShopId,
            defaultCategory = category,
            profileVersion = version,
            loading = false,
            errorMessage = null,
            requestGeneration = nextGeneration,
        )
    }

    fun failed(
        previous: ShopProfileDefaultsState,
        shopId: String,
        requestGeneration: Long? = null,
    ): ShopProfileDefaultsState {
        // These are the same guards as in loaded: another shop or a superseded generation leaves
        // the state as it is.
        if (previous.shopId != shopId) return previous
        if (requestGeneration != null && previous.requestGeneration != requestGeneration) return previous
        val nextGeneration = if (requestGeneration == null) {
            previous.requestGeneration + 1L
        } else {
            previous.requestGeneration
        }
        return previous.copy(
            loading = false,
            errorMessage = LOAD_ERROR,
            requestGeneration = nextGeneration,
        )
    }

    private const val LOAD_ERROR = "기본 세금 구분을 불러오지 못했습니다. 다시 시도해 주세요."
}
