/*
 * Waits for a still-active purchase-data job before processing purchases, so processing never
 * starts while that job runs; a null job is skipped.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.Job

private suspend fun BillingManager.LaunchProcessPurchasesLambda(
    purchaseDataJob: Job?,
    purchases: List<Purchase>,
    restore: Boolean
) {
    if (purchaseDataJob?.isActive == true) {
        purchaseDataJob.join()
    }
    processPurchases(purchases, restore)
}
