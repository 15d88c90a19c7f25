package ru.tortatec.ifranktalesoftheeurope.processing

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Waits for a still-running job, then pauses before reprocessing purchases from an empty list.
 */
internal suspend fun BillingManager.updatePurchases(job: Job?, delayMillis: Long) {
    // Дождаться завершения задания, если оно ещё выполняется
    if (job?.isActive == true) {
        job.join()
    }
    delay(delayMillis)
    processPurchases(ArrayList(), false)
}
