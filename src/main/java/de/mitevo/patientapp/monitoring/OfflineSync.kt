package de.mitevo.patientapp.monitoring

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun collectUnsentVitals(dao: VitalSignDao, service: CameraServerService) {
    dao.getUnsentVitals().collect(OfflineSyncCollector(service, dao))
}

/** Time between two cleanups of sent vitals: one day. */
private const val DB_CLEANUP_INTERVAL_MS = 24 * 60 * 60 * 1000L
private const val DB_SENT_RETENTION_MS = 7 * 24 * 60 * 60 * 1000L

// Once a day, clears sent vitals older than a week
suspend fun CoroutineScope.clearOldSentDataPeriodically(dao: VitalSignDao) {
    while (isActive) {
        val oneWeekAgo = System.currentTimeMillis() - DB_SENT_RETENTION_MS
        dao.clearOldSentData(oneWeekAgo)
        // Clears before waiting, so the first cleanup runs immediately.
        delay(DB_CLEANUP_INTERVAL_MS)
    }
}
