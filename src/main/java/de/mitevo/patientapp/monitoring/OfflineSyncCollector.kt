/*
 * Publishes the size of each emitted list of unsent vitals, then sends them one by one, marking
 * each delivered vital as sent.
 */
package de.mitevo.patientapp.monitoring

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class OfflineSyncCollector(
    private val service: CameraServerService,
    private val dao: VitalSignDao
) : FlowCollector<List<VitalSignEntity>> {
    override suspend fun emit(unsent: List<VitalSignEntity>) {
        withContext(Dispatchers.Main) {
            VitalSignRepository.dbQueueSize.value = unsent.size
        }

        if (unsent.isEmpty()) return

        Timber.d("Found ${unsent.size} unsent vitals in DB. Attempting sync...")

        for (vital in unsent) {
            val success = service.trySendToServer(vital)
            if (success) {
                dao.markAsSent(vital.id)
            } else {
                // The first failure ends the pass: if the second of five fails, only the first is
                // marked, and the rest stay unmarked.
                break
            }
        }
    }
}
