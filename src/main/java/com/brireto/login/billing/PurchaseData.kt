/*
 * Holds one purchase record parsed by Gson from the billing service's JSON, ordered only by
 * purchaseTime so lists can be sorted by recency.
 */
package com.brireto.login.billing

data class PurchaseData(
        val orderId: String,
        val productId: String,
        val purchaseTime: Long,
        val purchaseState: Int,
        val purchaseToken: String,
        val autoRenewing: Boolean) : Comparable<PurchaseData> {
    override fun compareTo(other: PurchaseData): Int = when {
        this.purchaseTime < other.purchaseTime -> -1
        this.purchaseTime == other.purchaseTime -> 0
        else -> 1
    }
}
