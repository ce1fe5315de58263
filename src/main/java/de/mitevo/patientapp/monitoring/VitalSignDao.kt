package de.mitevo.patientapp.monitoring

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VitalSignDao {
    @Insert
    suspend fun insert(vital: VitalSignEntity)

    /** Unsent rows, oldest first; emits again whenever the table changes. */
    @Query("SELECT * FROM vital_signs WHERE isSent = 0 ORDER BY timestamp, id")
    fun getUnsentVitals(): Flow<List<VitalSignEntity>>

    @Query("UPDATE vital_signs SET isSent = 1 WHERE id = :id")
    suspend fun markAsSent(id: Long)

    /** Deletes sent rows older than [olderThan] (ms); unsent rows stay. */
    @Query("DELETE FROM vital_signs WHERE isSent = 1 AND timestamp < :olderThan")
    suspend fun clearOldSentData(olderThan: Long)
}
